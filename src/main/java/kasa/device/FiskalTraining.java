/*
 * Implements a training fiscal device: it fiscalizes nothing and turns cash-in, cash-out,
 * invoice-payment and receipt documents into plain text lines sized to the printer width, sent
 * through a PrinterText. Each document method opens the drawer if one is configured, then writes a
 * centered title, a header, its body and a footer. It then calls finish on the printer, and only
 * after that marks the result as fiscalized. The width is taken from the printer in setPrinter, so
 * setPrinter must run before open and before any printing. Any failure inside a document method is
 * wrapped in a new Exception with a message specific to that document.
 */
package kasa.device;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngUtilities;

//=============================================================
public class FiskalTraining extends Fiskal {
//=============================================================

	public static final String NAME = Nat.nox("Training SK");
	public static final String DEF_OUTPUT = Nat.nox("+log/training.txt"); // Ak sa chce aby sa zapisovalo na port LPT nastavit napriklad na "LPT1"
	public static final String DEF_DODAVATEL = "";
	
	/**
	 * Starts at 48 but is replaced by the printer width in setPrinter; open rejects anything below
	 * 16, and every separator, centered line and left/right line is built to this width.
	 */
	private int width = 48;
	/**
	 * When non-empty, printed in every header between two separators.
	 */
	private String dodavatel = DEF_DODAVATEL;

	/**
	 * Upper decimal limits handed to fixDecimals for quantity and unit price in receipt item
	 * lines.
	 */
	private static final int QUANTITY_MAX_DECIMALS = 3;
	private static final int UNITPRICE_MAX_DECIMALS = 5;

	/**
	 * Set by open and cleared by close; the printing methods do not consult it.
	 */
	private boolean opened;

	public String getName() { return NAME; }

	public boolean isCzech() { return false; } // Cestina na fiskalizaciu sa nevyzaduje
	public boolean canVoucherNoPrint() { return false; } // Uctovanie bez tlace dokladu nie je podporovane
	public int canMails() { return 0; } // Objemove mailovanie nie je podporovane
	public boolean useEet() { return false; } // Zaskrtavatko na "Pouzit EET"

	
	
	public void open() throws Exception {
		// Checks run in order: printer present, width large enough, then a trial open of the
		// output; opened stays false if any of them fails.
		if (printer == null) throw new Exception(Nat.nox("Printer is null"));
		if (width < 16) throw new Exception(Nat.nox("Printer width is small"));
		Throwable t = printer.checkOpen();
		if (t != null) throw new Exception(Nat.x("Chyba inicializácie tlačiarne fiškálneho modulu %1", NAME), t);
		opened = true;
	}
	
	public boolean isOpened() { return opened; }

	/**
	 * The flag is cleared first, then the printer stream is closed without sending feed bytes.
	 */
	public void close() {
		opened = false;
		unjoinInternal();
	}

	protected void joinInternal() throws Exception {
		
	}
	
	protected void unjoinInternal() {
		if (printer != null) printer.close();
	}	
	
	public int getTextWidth() { return width; } // Pocet znakov, ktorym je mozne tlacit text na riadok.
	
	public String getInfo() throws Exception {
		String r = Nat.x("", NAME);
		r += "\n" + Nat.x("", width);

		r += "\n" + Nat.x("Počet desatín v množstve: %1", QUANTITY_MAX_DECIMALS);
		r += "\n" + Nat.x("Počet desatín v cene: %1", UNITPRICE_MAX_DECIMALS);
		
		r += "\n" + Nat.x("");
		r += "\n" + Nat.x("Výstup: %1", printer.getOutput());
		return r;
	} 
	
	public void getWarnings(List<String> warnings) throws Exception {
		// Vsetky informativne hlasky na nedostatky v nastaveni, ktore nebrania vystaveniu dokladu
	}

	public String checkConnection() throws Exception {	
		return Nat.x("Fiškálny modul %1 nepotrebuje pripojenie", NAME);
	}
	
	
	// Funkcie start fiskalizacie 
	public boolean needItemStornoOrigdok() { return false; } // Pri storne polozky nepotrebuje (a nemoze) znova uviest doklad, na ktory sa stornuje
	// KONIEC - Funkcie start fiskalizacie 

	private void initDocResult(FiskalDocResult res, String id, int cdok) {
		// Called only after every line of a document has been written, so a document that fails
		// mid-print leaves res unchanged apart from fields set earlier; fiskalized turns true only
		// once finish has returned.
		res.id = id;
		res.fiskalized = false; // Neskor nastavim na true
		res.canExists = true;
		res.docNumber = cdok;
	} 

	public void cashIn(FiskalDocCashInOut doc, FiskalDocResult res) throws Exception {		
		try {
			BigDecimal amount = fixDecimals(Nat.x("Vklad"), doc.amount, 2);
			// signum() < 1 rejects zero as well as negative amounts, so 0.00 throws before the
			// drawer opens or any line is printed.
			if (amount.signum() < 1) throw new Exception(Nat.x("Suma vkladu je záporná"));
			this.openDrawer();
			writeLineCenter(Nat.nox("VKLAD č. %1", doc.cdok));				
			writeHeader(doc.kasa, doc.cashier, doc.created);
			writeText(doc.headerText);
			printLine(Nat.nox("Vklad: %1", amount.toString()));
			writeFooter();
			
			initDocResult(res, doc.id, doc.cdok);
			// true asks the printer to send its configured feed bytes before it closes the stream.
			finish(true);
			res.fiskalized = true;
		} catch (Throwable e) {
			throw new Exception(Nat.x(""), e);
		}
	}
	
	public void cashOut(FiskalDocCashInOut doc, FiskalDocResult res) throws Exception { 
		try {
			BigDecimal amount = fixDecimals(Nat.x("Výber"), doc.amount, 2);
			if (amount.signum() < 1) throw new Exception(Nat.x("Suma výberu je záporná"));
			this.openDrawer();
			writeLineCenter(Nat.nox("", doc.cdok));				
			writeHeader(doc.kasa, doc.cashier, doc.created);
			writeText(doc.headerText);			
			printLine(Nat.nox("Výber: %1", amount.toString()));
			writeFooter();

			initDocResult(res, doc.id, doc.cdok);
			finish(true);			
			res.fiskalized = true;
		} catch (Throwable e) {
			throw new Exception(Nat.x("Chyba pri tlačení výberu"), e);
		}
	}
	
	public void invoice(FiskalDocInvoice doc, FiskalDocResult res) throws Exception { 
		try {
			BigDecimal amountWithRound = fixDecimals(Nat.x("Úhrada faktúry"), doc.amountWithRound, 2);				
			this.openDrawer();
			writeLineCenter(Nat.nox("", doc.cdok));				
			writeHeader(doc.kasa, doc.cashier, doc.created);
			writeText(doc.headerText);

			writeSeparator();
			printLine(Nat.nox("Faktúra: %1", doc.faktura));
						
			// The pure amount and the rounding lines appear only when a rounding amount exists;
			// otherwise only the total is shown.
			if (doc.amountRound != null) {
				writeLineLeftRight(Nat.nox(""), TngUtilities.numberToString(doc.amountPure));
				writeLineLeftRight(Nat.nox(""), TngUtilities.numberToString(doc.amountRound));
			}
			
			writeLineLeftRight(Nat.nox("K ÚHRADE"), TngUtilities.numberToString(amountWithRound));
			// Throws if the payments, each taken to two decimals, do not add up to
			// amountWithRound; by then the payment lines have already been written.
			writePlatby(doc.pays, amountWithRound);
			
			writeFooter();

			initDocResult(res, doc.id, doc.cdok);
			finish(true);
			res.fiskalized = true;
		} catch (Throwable e) {
			throw new Exception(Nat.x("Chyba pri tlačení úhrady faktúry"), e);
		}
	}
	
	public void voucher(FiskalDocVoucher doc, boolean noPrint, FiskalDocResult res) throws Exception {
		try {
			this.openDrawer();
			writeLineCenter(Nat.nox("", doc.cdok));				
			writeHeader(doc.kasa, doc.cashier, doc.created);
			
			// The header text and its separator are skipped entirely when the text is null or
			// empty.
			if (doc.headerText != null && !doc.headerText.isEmpty()) {
				writeText(doc.headerText);
				writeSeparator();									
			}
		
			voucherItems(doc.items);
			// res.vats is assigned before the totals are checked, so it can hold a VAT breakdown
			// even when a later step throws.
			res.vats = vatsFromItems(doc.items);
			// Throws when the VAT summary total differs from amountPure, or when the payments do
			// not match amountWithRound.
			voucherVatsPaysAndTotal(res.vats, doc.pays, doc.amountPure, doc.amountRound, doc.amountWithRound);
			
			if (doc.footerText != null && !doc.footerText.isEmpty()) {
				writeSeparator();
				writeText(doc.footerText);
			}
			
			writeFooter();

			
			initDocResult(res, doc.id, doc.cdok);
			finish(true);
			res.fiskalized = true;
		} catch (Throwable e) {
			throw new Exception(Nat.x("Chyba pri tlačení účtenky"), e);
		}
	}
	
	/**
	 * Builds the VAT breakdown from each item's gross price, rate and flag through
	 * FiskalVat.addSdph, then sorts it; discount items take part like any other item.
	 */
	private List<FiskalVat> vatsFromItems(final List<FiskalItem> items) throws Exception {
		List<FiskalVat> vats = new ArrayList<FiskalVat>();
		for (int i=0; i < items.size(); i++) {
			FiskalItem item = items.get(i);
			FiskalVat.addSdph(vats, item.price, item.vatRate, item.flgVat);
		}
		FiskalVat.sort(vats);
		return vats;
	}
	
	private void voucherItems(final List<FiskalItem> items) throws Exception {		
		for (int i=0; i < items.size(); i++) {
			FiskalItem item = items.get(i);
			this.voucherItem(item);
		}
	}

	private void voucherItem(final FiskalItem item) throws Exception {		
		// Discount items print only their name and amount; quantity and unit price are not shown
		// for them.
		if (item.isDiscount) {
			this.voucherDiscount(item.getNameWithMn(), item.price, item.vatRate, item.flgVat);
		} else {
			// Quantity may carry 0 to 3 decimals and unit price 2 to 5, while the line sum is
			// fixed at 2.
			BigDecimal mn = fixDecimals(Nat.x(""), item.quantity, 0, QUANTITY_MAX_DECIMALS);			
			BigDecimal cena = fixDecimals(Nat.x("Cena"), item.unitPrice, 2, UNITPRICE_MAX_DECIMALS);
			BigDecimal suma = fixDecimals(Nat.x("Suma"), item.price, 2);
			BigDecimal dph = fixDecimals(Nat.x(""), item.vatRate, 0, 2);
			char flgDph = item.flgVat;

			String mj = (item.unit == null) ? "" : item.unit;

			String right = "";
			
			// The spaced wide form is tried only when the width is at least 48; narrower printers
			// always get the compact form.
			if (width >= 48) {
				if (item.downRate != null) right += Nat.nox("Zľava: %1% ", TngUtilities.numberToString(item.downRate));				
				right += TngUtilities.numberToString(mn) + mj + " x " + TngUtilities.numberToString(cena) + " = " + TngUtilities.numberToString(suma);
				right += " " + this.formatDph(dph, item.flgVat);
			}
			// Example: at width 48, if the wide text comes out at 52 characters it is discarded
			// and rebuilt without spaces around x and =; the compact text is not checked against
			// the width again.
			if (right.isEmpty() || right.length() > width) {
				// Kompaktny tvar nahradza siroky, ktory sa nezmestil
				right = "";
				if (item.downRate != null) right += Nat.nox("", TngUtilities.numberToString(item.downRate));				
				right += TngUtilities.numberToString(mn) + mj + "x" + TngUtilities.numberToString(cena)+ "=" + TngUtilities.numberToString(suma);
				right += " " + this.formatDph(dph, flgDph);				
			}			
			
			// The item name is wrapped onto its own lines, and the quantity, price and VAT detail
			// follow on a separate right-aligned line with an empty left part.
			this.writeText(item.name);
			this.writeLineLeftRight("", right);			
		}
	}
	
	private void voucherDiscount(final String info, BigDecimal suma, BigDecimal dph, char flgDph) throws Exception {
		suma = fixDecimals(Nat.x("Suma"), suma, 2);
		dph = fixDecimals(Nat.x(""), dph, 0, 2);

		// A zero-amount discount prints only its description, with no amount or VAT line.
		if (suma.signum() == 0) {
			this.writeText(info);
		} else {
			String right = TngUtilities.numberToString(suma);
			right += " " + this.formatDph(dph, flgDph);				

			this.writeText(info);
			this.writeLineLeftRight("", right);			
		}
	}
	
	private void voucherVatsPaysAndTotal(final List<FiskalVat> vats, final List<FiskalPay> pays, BigDecimal totalPure, BigDecimal round, BigDecimal totalWithRound) throws Exception {
		writeSeparator();
		BigDecimal vatsPure = this.writeRekapTax(vats);
		// compareTo ignores scale, so 10.0 and 10.00 count as equal here.
		if (vatsPure.compareTo(totalPure) != 0) throw new Exception(Nat.x("Nesedí rozpis DPH"));
		
		writeSeparator();
		// The rounding line is printed only when a rounding amount is supplied.
		if (round != null) {
			writeLineLeftRight(Nat.nox(""), TngUtilities.numberToString(round));
		}
		writeLineLeftRight(Nat.nox("K ÚHRADE"), TngUtilities.numberToString(totalWithRound));
		writePlatby(pays, totalWithRound);
	}
	
	private String formatDph(BigDecimal sadzba, char flgDph) {
		// The rate text goes through strPadRight to length 2, followed by "% " and the flag
		// character, so rate 20 with flag A gives "20% A".
		return TngUtilities.strPadRight(TngUtilities.numberToString(sadzba), 2) + "% " + flgDph;
	}
	
	private BigDecimal writeRekapTax(final List<FiskalVat> vats) throws Exception {

		FiskalVat v;
		
		writeLineCenter(Nat.nox(""));
		writeTaxRow(Nat.nox(""), Nat.nox(""), Nat.nox(""), Nat.nox(""));
		for (int i = 0; i < vats.size(); i++) {
			v = vats.get(i);
			writeTaxRow(this.formatDph(v.sadzba, v.flgDph), TngUtilities.numberToString(v.dan), TngUtilities.numberToString(v.bdph), TngUtilities.numberToString(v.sdph));
		}
		
		// The closing "Spolu" row uses FiskalVat.calcTotal over the same list; its sdph is
		// returned so the caller can compare it with the document total.
		FiskalVat t = FiskalVat.calcTotal(vats);
		writeTaxRow(Nat.nox("Spolu"), TngUtilities.numberToString(t.dan), TngUtilities.numberToString(t.bdph), TngUtilities.numberToString(t.sdph));
		return t.sdph;
	}
	
	private void writeTaxRow(final String sadzba, final String dph, final String bdph, final String sdph) throws Exception{
		String left = sadzba;
		// Each of the three amount columns goes through strPadRight to 10 and is separated by one
		// space; the rate label is placed on the left of the line.
		String right = TngUtilities.strPadRight(dph, 10) + " " + TngUtilities.strPadRight(bdph, 10) + " " + TngUtilities.strPadRight(sdph, 10); 
		
		writeLineLeftRight(left, right);
	}
	
	private void writePlatby(List<FiskalPay> pays, BigDecimal total) throws Exception {
		String description;
		BigDecimal amount;
		BigDecimal sum = BigDecimal.ZERO;
				
		for (int i = 0; i < pays.size(); i++) {
			FiskalPay pay = pays.get(i);
			description = pay.descritpion;	
			// Each payment is taken to two decimals before it is added up, so the comparison below
			// uses the same rounded values that were printed.
			amount = fixDecimals(Nat.x("Suma platby"), pay.amount, 2);
			sum = sum.add(amount);
			this.writeTextWithAmount(description, amount);
		}
		// Checked only after every payment line has been printed.
		if (total.compareTo(sum) != 0) throw new Exception(Nat.x("Suma platieb %1 sa nerovná sume dokladu %2", TngUtilities.numberToString(sum), TngUtilities.numberToString(total)));
	}
	
	
	/**
	 * The copy and resend operations all delegate to notImplemented.
	 */
	public void copyLastDocument() throws Exception { notImplemented(Nat.x("Kópia posledného dokladu")); }
	public void copyAnyDocument(Date created, int docNumber, String id) throws Exception { notImplemented(Nat.x("Kópia dokladu")); }
	public boolean canResendMail() { return false; }
	public void resendMail(String recipients, String kasa, int cdok, Date created, String id, String faktura) throws Exception { notImplemented(Nat.x("Opätovné odoslanie dokladu na mail")); }	
	
	
	 // =============================================== Tlaciarne =====================================================

	private PrinterText printer;
	
	public boolean canOpenDrawer() {
		return printer.isDrawer();
	}
	
	public void openDrawer() throws Exception {
		// Returns quietly when no drawer bytes are configured, so document methods can call it
		// unconditionally.
		if (!printer.isDrawer()) return; 
		try {
			printer.openDrawer();
		} catch (Throwable e) {
			throw new Exception(Nat.x("Chyba pri otváraní zásuvky"), e);
		}		
	}
	
	public void printText(String kasa, String cashier, String text, int flags) throws Exception {
		try {
			// Bity flags: 1 = zasuvka, 2 = hlavicka a paticka, 4 = posun papiera
			boolean drawer = ((flags & 1) != 0);
			boolean header = ((flags & 2) != 0);
			boolean feed = ((flags & 4) != 0);
			
			if (drawer) this.openDrawer();
			// The header here is stamped with the current time, because no document date exists
			// for free text.
			if (header) writeHeader(kasa, cashier, new Date());
			writeText(text);
			if (header) writeFooter();		
			// finish is always called so the stream gets closed; feed bytes are sent only when bit
			// 4 is set.
			finish(feed);			
		} catch (Throwable e) {
			throw new Exception(Nat.x("Chyba pri tlačení nefiškálneho dokladu"), e);
		}
	}
	
	private void writeHeader(String kasa, String cashier, Date created) throws Exception {
		writeLineLeftRight(Nat.nox("Pokladňa: %1", kasa), TngUtilities.dateTimeToStr(created));		
		// The cashier line is omitted when the name is null or empty.
		if (cashier != null && !cashier.isEmpty()) printLine(Nat.nox("Pokladník: %1", cashier));
		
		if (dodavatel != null && !dodavatel.isEmpty()) {
			writeSeparator();
			writeText(dodavatel);
		}
		
		writeSeparator();
	}

	private void writeSeparator() throws Exception {
		printLine(TngUtilities.strRepeat('-', width));
	}
	
	private String footerLine = null;
	/**
	 * The footer is cached and rebuilt only when the width has changed since it was last built.
	 */
	private void writeFooter() throws Exception {
		if (footerLine == null || footerLine.length() != width) {
			footerLine = TngUtilities.strPadCenter("Acme Pos", width, '-');
		}
		printLine(footerLine);
	}
	
	private void writeLineLeftRight(final String left, final String right) throws Exception {
		// Left and right parts are merged into a single line of the current width by
		// strStretchCutLeft.
		String h = TngUtilities.strStretchCutLeft(left, " ", right, width);
		printLine(h);
	}
	
	private void writeLineCenter(final String line) throws Exception {
		printLine(TngUtilities.strPadCenter(line, width));
	}
	
	/**
	 * A single buffer is reused: strWrap and wrapSpecial refill it on every call, so its contents
	 * are valid only until the next wrap.
	 */
	private final List<String> wrappedLines = new ArrayList<String>(); 
	private void writeText(final String text) throws Exception {
		TngUtilities.strWrap(wrappedLines, text, width);
		for (int i = 0; i < wrappedLines.size(); i++) printLine(wrappedLines.get(i));
	}
	
	private void writeTextWithAmount(final String text, BigDecimal amount) throws Exception {
		String amountText = TngUtilities.numberToString(amount);

		// The last wrapped line is returned separately and limited so that one space and the
		// amount still fit; at width 48 with a five-character amount it may hold at most 42
		// characters.
		String lastLine = TngUtilities.wrapSpecial(wrappedLines, text, width, width - 1 - amountText.length());
		for (int i = 0; i < wrappedLines.size(); i++) printLine(wrappedLines.get(i));		
		writeLineLeftRight(lastLine, amountText);	
	}
	
	private void printLine(final String line) throws Exception {
		// Lines beginning with "<ean>" are sent as barcodes; the rest of the line must be exactly
		// 13 characters, or an exception is thrown before anything is sent.
		if (line.startsWith("<ean>")) {
			String ean = line.substring("<ean>".length());
			if (ean.length() != 13) throw new Exception(Nat.x("Chybný čiarový kód %1", ean));
			printer.printEan(ean);
		} else {
			printer.printLine(line);
		}
	}

	private void finish(boolean feed) throws Exception {
		printer.finish(feed);
	}

	/**
	 * The device width follows the printer's width at the moment of this call; later changes to
	 * the printer width are not picked up.
	 */
	public void setPrinter(PrinterText printer) {
		this.printer = printer;
		this.width = printer.getWidth(); // Implicitna sirka podla tlaciarne
	}

	public PrinterText getPrinter() {
		return printer;
	}

	public void setDodavatel(String dodavatel) {
		this.dodavatel = dodavatel;
	}
	
	
}
