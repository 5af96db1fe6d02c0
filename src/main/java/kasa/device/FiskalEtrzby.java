/*
 * Prints cash deposits, cash withdrawals, invoice payments, sales receipts and free text on a text
 * printer, registers invoice payments and sales with an Eet service, and keeps a daily text
 * journal of every document line. Each document method opens the drawer, starts a journal entry,
 * writes its lines through printLine, then calls finish and endJournal. printLine always appends
 * to the journal, but it sends to the printer only while voucherNoPrint is false. That flag is
 * raised for mailed or no-print documents and reset in finally blocks. Copies of documents and
 * mail attachments are rebuilt by reading a document back from the journal between its #START and
 * #END markers. Sending to the Eet service can be paused for a given number of minutes.
 */
package kasa.device;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kasa.library.Nat;
import kasa.library.TngSmtp;
import kasa.library.TngSmtpServer;
import kasa.library.TngUtilities;

/**
 * One instance holds the printer, the Eet object, the SMTP accessor, the open journal writer and
 * the last-document markers, so its document methods are meant to run one at a time.
 */
public class FiskalEtrzby extends Fiskal {

    public static final String NAME = Nat.nox("Etržby ČR");
    public static final String DEF_DODAVATEL = "";
    public static final boolean DEF_MAIL_POSSIBILITY = false;

    /**
     * Journal ID used for free-text prints; endJournal does not record entries with this ID as the
     * last document, so copyLastDocument never reprints a text print.
     */
    private static final String ID_NONFISCAL = "---";
    /**
     * Gives the yymmdd key that getJournalDir and getJournalName turn into the journal path; both
     * startJournal and readJournalDoc use it, so a document is found again by its creation date.
     */
    private static final SimpleDateFormat sdfYYMMDD = new SimpleDateFormat("yyMMdd");
    /**
     * Gives the year-month part of mail attachment names.
     */
    private static final SimpleDateFormat sdfYYYYMM = new SimpleDateFormat("yyyyMM");

    /**
     * Decimal limits passed to fixDecimals for item quantity and unit price; getInfo also reports
     * them.
     */
    private static final int QUANTITY_MAX_DECIMALS = 3;
    private static final int UNITPRICE_MAX_DECIMALS = 5;

    /**
     * The three non-zero rates that eetSetDataVats accepts; any other non-zero rate stops
     * registration with an error message. infoDphLayers lists them too.
     */
    private static final BigDecimal SADZBA1 = new BigDecimal("21");
    private static final BigDecimal SADZBA2 = new BigDecimal("15");
    private static final BigDecimal SADZBA3 = new BigDecimal("10");

    public static BigDecimal getDphDefault() {
      return SADZBA1;
    }
    private static final SimpleDateFormat sdfDatum = new SimpleDateFormat("dd.MM.yyyy");
    private static final SimpleDateFormat sdfCas = new SimpleDateFormat("HH:mm:ss");

    private static final long NANOS_IN_SECOND = 1000000000;

    /**
     * Reused buffer that strWrap and wrapSpecial refill; its contents are valid only until the
     * next wrap call.
     */
    private final List<String> wrappedLines = new ArrayList<String>();
    /**
     * Starts at 48 and is replaced by the printer's width in setPrinter; every centred, padded,
     * wrapped and separator line is laid out to this width.
     */
    private int width = 48;
    /**
     * Supplier text that writeHeader prints between separators, only when it is non-empty.
     */
    private String dodavatel = "";
    private boolean mailPossibility = false;

    private AccessorSmtpServer accessorSmtpServer;
    private PrinterText printer;
    private Eet eet;

    private boolean opened;
    /**
     * When true, printLine and finish skip the printer while journal lines are still written.
     */
    private boolean voucherNoPrint;

    /**
     * Set by startJournal for the entry now being written; endJournal copies these into the
     * last-document fields below.
     */
    private String journalStartId = null;
    private Date journalStartDate = null;

    /**
     * ID and date of the last completed non-text document since this object was created;
     * copyLastDocument needs them.
     */
    private String journaLastlId = null;
    private Date journalLastDate = null;

    /**
     * Open only between startJournal and endJournal or closeJournal; while it is null,
     * writeJournalLine does nothing.
     */
    private BufferedWriter journalWriter;

    /**
     * Together these make up the pause set by eetSetDisable; a delay of 0 means sending is
     * enabled.
     */
    private long disabledStartNanoTime = 0;
    private int disableDelayInSeconds = 0;

    @Override
    public String getName() {
      return NAME;
    }

    @Override
    public boolean isCzech() {
      return true;
    }

    @Override
    public boolean canVoucherNoPrint() {
      return true;
    }

    @Override
    public int canMails() {
      // Returns 2 when setMailPossibility enabled mailing, otherwise 0; getInfo treats any
      // non-zero value as enabled.
      return (mailPossibility ? 2 : 0);
    }

    @Override
    public boolean useEet() {
      return true;
    }

    @Override
    public void open() throws Exception {
      // The setters for Eet, printer and SMTP accessor must be called before open, or these checks
      // throw.
      Objects.requireNonNull(eet, Nat.nox("Eet is null"));
      Objects.requireNonNull(printer, Nat.nox("Printer is null"));
      Objects.requireNonNull(accessorSmtpServer, Nat.nox("AccessorSmtpServer is null"));

      // tlaciaren
      Throwable error = printer.checkOpen();
      if (error != null) {
        throw new Exception(Nat.x("Chyba inicializácie tlačiarne fiškálneho modulu %1", NAME), error);
      }

      // test pripojenia EET
      EetResponse r = null;
      try {
        r = eet.checkConnection();
      } catch(Throwable e) {
      } // nic
      if (r != null && r.isErrorFatal()) {
        throw new Exception(Nat.x("Test pripojenia EET prebehol úspešne, ale bola vrátená chyba") + "\n" + r.getError());
      }

      opened = true;
    }

    @Override
    public boolean isOpened() {
      return opened;
    }

    @Override
    public void close() {
      // Clearing the flag first and then closing the journal and printer leaves the object
      // reopenable through open.
      opened = false;
      unjoinInternal();
    }

    @Override
    protected void joinInternal() throws Exception {
      // Makes sure no suppression is left over from an earlier document when the device is joined.
      voucherNoPrint = false;
    }

    @Override
    protected void unjoinInternal() {
      closeJournal();
      if (printer != null) {
        printer.close();
      }
    }

    public String getPrevadzka() {
      // Returns null until setEet has been called.
      if (eet == null) {
        return null;
      }
      return eet.getId_provoz();
    }

    @Override
    public int getTextWidth() {
      return width;
    }

    @Override
    public String getInfo() throws Exception {
      String r;
      r = Nat.x("Názov: %1", NAME);
      r += "\n" + Nat.x("Odosielanie dokladov: %1", (eetIsDisabled() ? Nat.x("vypnuté") : Nat.x("zapnuté")));
      r += "\n" + Nat.x("Odosielanie mailov: %1", (canMails() == 0 ? Nat.x("vypnuté") : Nat.x("zapnuté")));
      r += "\n" + Nat.x("Počet znakov na riadok: %1", width);
      r += "\n" + Nat.x("Počet desatín v množstve: %1", QUANTITY_MAX_DECIMALS);
      r += "\n" + Nat.x("Počet desatín v cene: %1", UNITPRICE_MAX_DECIMALS);
      r += "\n" + Nat.x("Zaokrúhlenie: celé koruny na stred");
      r += "\n" + infoDphLayers();
      r += "\n" + Nat.x("Výstup: %1", printer.getOutput());
      return r;
    }

    @Override
    public void getWarnings(List<String> warnings) throws Exception {
    }

    @Override
    public boolean needItemStornoOrigdok() {
      return false;
    }

    private String infoDphLayers() {
      StringBuilder layers = new StringBuilder(Nat.x("Sadzby DPH:") + " ");
      layers.append(SADZBA1.toString() + "%, ");
      layers.append(SADZBA2.toString() + "%, ");
      layers.append(SADZBA3.toString() + "%, ");
      layers.append("0%");
      return layers.toString();
    }

    /**
     * Returns null for null or empty recipients, which callers read as "do not mail". It throws
     * when mail is requested but the accessor returns no server. Accessor failures are wrapped
     * with their own message.
     */
    private TngSmtp createSmtpIfNeed(String recipients) throws Exception {
      if ((recipients == null) || recipients.isEmpty()) {
        return null;
      }

      TngSmtpServer smtpServer;

      try {
        smtpServer = accessorSmtpServer.getSmtpServer();
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri zisťovaní konfigurácie mailového servera"), e);
      }

      if (smtpServer == null) {
        throw new Exception(Nat.x("Odosielanie mailov nie je v programe povolené"));
      }

      TngSmtp smtp = new TngSmtp(smtpServer);
      smtp.addRecipients(recipients);
      return smtp;
    }

    /**
     * Leaves fiskalized false; the document methods set it to true only after the last step
     * succeeds. canExists true later makes eetRegisterSend pass false as the first-sending flag.
     */
    private void initDocResult(FiskalDocResult res, String id, int cdok) {
      res.id = id;
      res.fiskalized = false;
      res.canExists = true;
      res.docNumber = cdok;
    }

    @Override
    public void cashIn(FiskalDocCashInOut doc, FiskalDocResult res) throws Exception {
      try {
        // The amount goes through fixDecimals with 2 decimals; signum() < 1 rejects zero as well
        // as negative amounts.
        BigDecimal amount = fixDecimals(Nat.x("Vklad"), doc.amount, 2);
        if (amount.signum() < 1) {
          throw new Exception(Nat.x("Suma vkladu je záporná"));
        }

        openDrawer();
        // startJournal first closes any writer left open by an earlier failed document, so each
        // entry starts cleanly.
        startJournal("CASH_IN", doc.created, doc.id, doc.cdok);

        writeLineCenter(Nat.nox("VKLAD č. %1", doc.cdok));
        writeHeader(doc.kasa, doc.cashier, doc.created);
        writeText(doc.headerText);
        printLine(Nat.nox("Vklad: %1", amount.toString()));
        writeFooter();
        initDocResult(res, doc.id, doc.cdok);
        finish(true);
        endJournal();
        // Set only after the journal entry is closed; any exception above leaves it false and is
        // rethrown with a document-specific message.
        res.fiskalized = true;
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri tlačení vkladu"), e);
      }
    }

    @Override
    public void cashOut(FiskalDocCashInOut doc, FiskalDocResult res) throws Exception {
      try {
        // The same checks as for a deposit: 2 decimals, and zero or negative amounts are rejected.
        BigDecimal amount = fixDecimals(Nat.x("Výber"), doc.amount, 2);
        if (amount.signum() < 1) {
          throw new Exception(Nat.x("Suma výberu je záporná"));
        }

        openDrawer();
        startJournal("CASH_OUT", doc.created, doc.id, doc.cdok);

        writeLineCenter(Nat.nox("VÝBĚR č. %1", doc.cdok));
        writeHeader(doc.kasa, doc.cashier, doc.created);
        writeText(doc.headerText);
        printLine(Nat.nox("Výběr: %1", amount.toString()));
        writeFooter();
        initDocResult(res, doc.id, doc.cdok);
        finish(true);
        endJournal();
        res.fiskalized = true;
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri tlačení výberu"), e);
      }
    }

    @Override
    public void invoice(FiskalDocInvoice doc, FiskalDocResult res) throws Exception {
      try {
        // When recipients are given, the document is mailed and not printed; its lines still reach
        // the journal, which the mail attachment is built from.
        TngSmtp smtp = createSmtpIfNeed(doc.mailRecipients);
        voucherNoPrint = (smtp != null);
        openDrawer();
        startJournal("INVOICE", doc.created, doc.id, doc.cdok);

        writeLineCenter(Nat.nox("ÚHRADA FAKTURY č. %1", doc.cdok));
        writeHeader(doc.kasa, doc.cashier, doc.created);
        writeText(doc.headerText);
        writeSeparator();
        printLine(Nat.nox("Faktura: %1", doc.faktura));

        // Uses res.vats as the caller filled it. No items are printed here, so the tax summary
        // must match amountPure and the payments must sum to amountWithRound.
        voucherVatsPaysAndTotal(res.vats, doc.pays, doc.amountPure, doc.amountRound, doc.amountWithRound);
        initDocResult(res, doc.id, doc.cdok);
        // Registration runs before the footer. If it throws, the journal entry is left without
        // #END, and readJournalDoc drops such an entry when the next #START follows.
        eetRegisterAndWrite(doc.kasa, doc.created, doc.cdok, doc.amountWithRound, res);
        writeFooter();
        finish(true);
        endJournal();
        // Mailing comes after endJournal because sendMailInvoice reads the finished entry back
        // from the flushed and closed journal file.
        if (smtp != null) {
          sendMailInvoice(smtp, doc);
        }
        res.fiskalized = true;
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri tlačení úhrady faktúry"), e);
      } finally {
        voucherNoPrint = false;
      }
    }

    @Override
    public void voucher(FiskalDocVoucher doc, boolean noPrint, FiskalDocResult res) throws Exception {
      try {
        TngSmtp smtp = createSmtpIfNeed(doc.mailRecipients);
        // Printing is suppressed when mailing, or when the caller asks for noPrint; either
        // condition alone is enough.
        voucherNoPrint = (smtp != null);
        if (noPrint) {
          voucherNoPrint = true;
        }
        openDrawer();
        startJournal("SALE", doc.created, doc.id, doc.cdok);

        writeLineCenter(Nat.nox("STVRZENKA - DAŇOVÝ DOKLAD č. %1", doc.cdok));
        writeHeader(doc.kasa, doc.cashier, doc.created);

        if ((doc.headerText != null) && !doc.headerText.isEmpty()) {
          writeText(doc.headerText);
          writeSeparator();
        }
        voucherItems(doc.items);
        // The tax groups are rebuilt from the items and replace whatever the caller put in
        // res.vats, so EET data always follows the printed items.
        res.vats = vatsFromItems(doc.items);

        voucherVatsPaysAndTotal(res.vats, doc.pays, doc.amountPure, doc.amountRound, doc.amountWithRound);

        initDocResult(res, doc.id, doc.cdok);
        eetRegisterAndWrite(doc.kasa, doc.created, doc.cdok, doc.amountWithRound, res);

        if ((doc.footerText != null) && !doc.footerText.isEmpty()) {
          writeSeparator();
          writeText(doc.footerText);
        }

        writeFooter();
        finish(true);
        endJournal();
        if (smtp != null) {
          sendMailVoucher(smtp, doc);
        }
        res.fiskalized = true;
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri tlačení účtenky"), e);
      } finally {
        voucherNoPrint = false;
      }
    }

    /**
     * Adds each item's price into a group for its rate and flag through FiskalVat.addSdphCz, then
     * sorts the groups so the summary prints in a stable order.
     */
    private List<FiskalVat> vatsFromItems(List<FiskalItem> items) throws Exception {
      List<FiskalVat> vats = new ArrayList();

      for(int i = 0; i < items.size(); i++) {
        FiskalItem item = items.get(i);
        FiskalVat.addSdphCz(vats, item.price, item.vatRate, item.flgVat);
      }
      FiskalVat.sort(vats);
      return vats;
    }

    /**
     * Discount items print as discount lines. Fully discounted items are split into a full-price
     * line plus a discount line. All other items print as one line.
     */
    private void voucherItems(List<FiskalItem> items) throws Exception {
      for(int i = 0; i < items.size(); i++) {
        FiskalItem item = items.get(i);
        if (item.isDiscount) {
          voucherDiscount(item);
        }
        else if (needExpand(item)) {
          voucherItemExpand(item);
        }
        else {
          voucherItemSingle(item);
        }
      }
    }

    /**
     * True when an item has a non-zero original unit price but a zero current unit price, meaning
     * the whole price was discounted away.
     */
    private boolean needExpand(FiskalItem item) throws Exception {
      BigDecimal orig = item.unitPriceOrig;
      BigDecimal price = item.unitPrice;
      return ((orig.signum() != 0) && (price.signum() == 0));
    }

    /**
     * For original unit price 50, quantity 2 and unit price 0: unitDiscount is -50, priceO is
     * 100.00 and priceD is -100.00. One line prints 2x50=100 and a discount line prints -100. Both
     * keep the item's rate and flag, so the tax groups stay consistent.
     */
    private void voucherItemExpand(FiskalItem item) throws Exception {
      BigDecimal orig = item.unitPriceOrig;
      BigDecimal unitDiscount = item.unitPrice.subtract(orig);
      BigDecimal priceO = orig.multiply(item.quantity).setScale(2, RoundingMode.HALF_UP);
      FiskalItem single = new FiskalItem(item.name, item.unit, item.quantity, item.ekasaKtg, item.ekasaOrigdok,
        orig, orig, priceO, null, item.vatRate, item.flgVat);
      voucherItemSingle(single);
      String name = Nat.nox("Sleva");
      if (item.downRate != null) {
        name = Nat.nox("Sleva %1%", TngUtilities.numberToString(item.downRate));
      }
      BigDecimal priceD = unitDiscount.multiply(item.quantity).setScale(2, RoundingMode.HALF_UP);
      FiskalItem discount = new FiskalItem(name, item.quantity, item.ekasaOrigdok, unitDiscount, priceD, item.vatRate, item.flgVat);
      voucherDiscount(discount);
    }

    /**
     * Prints the wrapped item name first, then a second line with an empty left part and a right
     * part of the form quantity+unit x unit price = sum, followed by rate and flag. When downRate
     * is set, the right part is prefixed with "Sl." and the discount rate. Each value goes through
     * fixDecimals with its own limits, so values with too many decimals fail here.
     */
    private void voucherItemSingle(FiskalItem item) throws Exception {
      BigDecimal mn = fixDecimals(Nat.x("Množstvo"), item.quantity, 0, QUANTITY_MAX_DECIMALS);
      BigDecimal cena = fixDecimals(Nat.x("Cena"), item.unitPrice, 2, UNITPRICE_MAX_DECIMALS);
      BigDecimal suma = fixDecimals(Nat.x("Suma"), item.price, 2);
      BigDecimal dph = fixDecimals(Nat.x("Sadzba DPH"), item.vatRate, 0, 2);

      String mj = (item.unit == null ? "" : item.unit);
      String right = "";
      if (item.downRate != null) {
        right += Nat.nox("Sl.%1% ", TngUtilities.numberToString(item.downRate));
      }
      right += TngUtilities.numberToString(mn) + mj + "x" + TngUtilities.numberToString(cena) + "=" + TngUtilities.numberToString(suma);
      right += " " + formatDph(dph, item.flgVat);
      writeText(item.name);
      writeLineLeftRight("", right);
    }

    /**
     * A discount with a zero sum is only an informational line; otherwise the amount and rate go
     * on a second line, as for items.
     */
    private void voucherDiscount(FiskalItem item) throws Exception {
      String info = item.getNameWithMn();
      BigDecimal suma = fixDecimals(Nat.x("Suma"), item.price, 2);
      BigDecimal dph = fixDecimals(Nat.x("Sadzba DPH"), item.vatRate, 0, 2);

      if (suma.signum() == 0) { // len doplnkove info
        writeText(info);
      }
      else {
        String right = TngUtilities.numberToString(suma);
        right += " " + formatDph(dph, item.flgVat);
        writeText(info);
        writeLineLeftRight("", right);
      }
    }

    /**
     * The total of the tax summary must equal totalPure, the amount before rounding. The payments
     * must equal totalWithRound. For example, if the items total 99.60, round is 0.40 and
     * totalWithRound is 100.00, the payments must add up to 100.00. compareTo ignores scale, so
     * 100.0 and 100.00 count as equal.
     */
    private void voucherVatsPaysAndTotal(List<FiskalVat> vats, List<FiskalPay> pays, BigDecimal totalPure, BigDecimal round, BigDecimal totalWithRound) throws Exception {
      writeSeparator();
      BigDecimal vatsPure = writeRekapTax(vats);
      if (vatsPure.compareTo(totalPure) != 0) {
        throw new Exception(Nat.x("Nesedí rozpis DPH"));
      }

      writeSeparator();

      // The rounding line is printed only when the caller gives a rounding value.
      if (round != null) {
        writeLineLeftRight(Nat.nox("Zaokrouhlení v 0% sazbě DPH"), TngUtilities.numberToString(round));
      }

      writeLineLeftRight(Nat.nox("K ÚHRADĚ"), TngUtilities.numberToString(totalWithRound));
      writePlatby(pays,totalWithRound);
    }

    /**
     * The rate is padded to 2 characters, so one- and two-digit rates line up; this is followed by
     * "% " and the flag character, for example 21 and 'A' give 21% A.
     */
    private String formatDph(BigDecimal sadzba, char flgDph) {
      return TngUtilities.strPadRight(TngUtilities.numberToString(sadzba), 2) + "% " + flgDph;
    }

    /**
     * Prints a header row, one row per group and a total row from FiskalVat.calcTotal. It returns
     * the total including tax, which voucherVatsPaysAndTotal compares with the document total.
     */
    private BigDecimal writeRekapTax(List<FiskalVat> vats) throws Exception {
      writeLineCenter(Nat.nox("REKAPITULACE DPH"));
      writeTaxRow(Nat.nox("Sazba"), Nat.nox("DPH"), Nat.nox("Bez DPH"), Nat.nox("S DPH"));
      for(int i = 0; i < vats.size(); i++) {
        FiskalVat v = vats.get(i);
        writeTaxRow(formatDph(v.sadzba, v.flgDph), TngUtilities.numberToString(v.dan), TngUtilities.numberToString(v.bdph), TngUtilities.numberToString(v.sdph));
      }
      FiskalVat t = FiskalVat.calcTotal(vats);
      writeTaxRow(Nat.nox("Celkem"), TngUtilities.numberToString(t.dan), TngUtilities.numberToString(t.bdph), TngUtilities.numberToString(t.sdph));
      return t.sdph;
    }

    /**
     * Three columns of 10 characters separated by spaces take 32 characters, so at width 48 the
     * rate label has the remaining 16.
     */
    private void writeTaxRow(String sadzba, String dph, String bdph, String sdph) throws Exception {
      final int mainWidth = 10;

      String left = sadzba;
      String right = TngUtilities.strPadRight(dph, mainWidth) + " " +
      TngUtilities.strPadRight(bdph, mainWidth) + " " +
      TngUtilities.strPadRight(sdph, mainWidth);
      writeLineLeftRight(left, right);
    }

    /**
     * Each payment is fixed to 2 decimals before it is added up, so the comparison with the total
     * uses the printed amounts.
     */
    private void writePlatby(List<FiskalPay> pays, BigDecimal total) throws Exception {
      BigDecimal sum = BigDecimal.ZERO;
      for(int i = 0; i < pays.size(); i++) {
        FiskalPay p = pays.get(i);
        final String description = p.descritpion;
        BigDecimal amount = fixDecimals(Nat.x("Suma platby"), p.amount, 2);
        sum = sum.add(amount);
        writeTextWithAmount(description, amount);
      }

      if (total.compareTo(sum) != 0) {
        throw new Exception(Nat.x("Suma platieb %1 sa nerovná sume dokladu %2", TngUtilities.numberToString(sum), TngUtilities.numberToString(total)));
      }
    }

    @Override
    public void copyLastDocument() throws Exception {
      try {
        // The last-document fields live only in memory and skip text prints, so this fails until a
        // fiscal document has completed since startup.
        if (journalLastDate == null) {
          throw new Exception(Nat.x("Kópia posledného dokladu sa nemôže vytlačiť, od spustenia programu nebol vytlačený žiaden doklad"));
        }
        copyDocument(journalLastDate, journaLastlId);
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri tlačení kópie posledného dokladu"), e);
      }
    }

    @Override
    public void copyAnyDocument(Date created, int docNumber, String id) throws Exception {
      try {
        copyDocument(created, id);
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri tlačení kópie dokladu"), e);
      }
    }

    /**
     * Lines are printed through printLine. When no journal entry is open, writeJournalLine does
     * nothing, so the copy is printed without being added to the journal.
     */
    private void copyDocument(Date created, String id) throws Exception {
      List<String> docLines = loadDocument(created, id);
      for(int i = 0; i < docLines.size(); i++) {
        printLine(docLines.get(i));
      }

      finish(true);
    }

    /**
     * Turns a missing journal entry into an error naming the document ID and date.
     */
    private List<String> loadDocument(Date created, String id) throws Exception {
      List<String> docLines = new ArrayList();
      if (!readJournalDoc(created, id, docLines)) {
        throw new Exception(Nat.x("Doklad %1 zo dňa %2 nebol nájdený v žurnáli", id, TngUtilities.dateToStr(created)));
      }
      return docLines;
    }

    @Override
    public boolean canOpenDrawer() {
      return printer.isDrawer();
    }

    @Override
    public void openDrawer() throws Exception {
      // Printers without a drawer are skipped silently, so document methods can always call this.
      if (!printer.isDrawer()) {
        return;
      }

      try {
        printer.openDrawer();
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri otváraní zásuvky"), e);
      }
    }

    @Override
    public void printText(String kasa, String cashier, String text, int flags) throws Exception {
      try {
        // bit 1 = zasuvka, bit 2 = hlavicka, bit 4 = posun papiera
        boolean drawer = ((flags & 1) != 0);
        boolean header = ((flags & 2) != 0);
        boolean feed = ((flags & 4) != 0);

        if (drawer) {
          openDrawer();
        }

        // Free text is journaled under the non-fiscal ID with document number 0, so it can never
        // become the last document.
        startJournal("TEXT", new Date(), ID_NONFISCAL, 0);

        if (header) {
          writeHeader(kasa, cashier, new Date());
        }
        writeText(text);

        if (header) {
          writeFooter();
        }
        // Only free text lets the caller choose the feed; fiscal documents always finish with
        // feed.
        finish(feed);
        endJournal();
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri tlačení nefiškálneho dokladu"), e);
      }
    }

    /**
     * Fits the left and right parts into one line of the current width through strStretchCutLeft.
     */
    private void writeLineLeftRight(String left, String right) throws Exception {
      String h = TngUtilities.strStretchCutLeft(left, " ", right, width);
      printLine(h);
    }

    private void writeLineCenter(String line) throws Exception {
      printLine(TngUtilities.strPadCenter(line, width));
    }

    /**
     * Wraps to the current width and prints each piece, so each piece is also journaled.
     */
    private void writeText(String text) throws Exception {
      TngUtilities.strWrap(wrappedLines, text, width);
      for(int i = 0; i < wrappedLines.size(); i++) {
        printLine(wrappedLines.get(i));
      }
    }

    /**
     * The last wrapped line is limited to width - 1 - amount length, so the amount fits on the
     * same line after one space. At width 48 with a 7-character amount, 40 characters are left for
     * text.
     */
    private void writeTextWithAmount(String text, BigDecimal amount) throws Exception {
      String amountText = TngUtilities.numberToString(amount);
      String lastLine = TngUtilities.wrapSpecial(wrappedLines, text, width, width - 1 - amountText.length());
      for(int i = 0; i < wrappedLines.size(); i++) {
        printLine(wrappedLines.get(i));
      }
      writeLineLeftRight(lastLine, amountText);
    }

    /**
     * The journal gets every line first, even when printing is suppressed, which is what mail
     * attachments and copies rely on.
     */
    private void printLine(String line) throws Exception {
      writeJournalLine(line);
      if (voucherNoPrint) {
        return;
      }

      final String prefixEan = "<ean>";
      // A line starting with <ean> is printed as a barcode, and the rest of the line must be
      // exactly 13 characters. In the journal it stays as the raw tagged line, so copies print the
      // barcode again.
      if (line.startsWith(prefixEan)) {
        String ean = line.substring(prefixEan.length());
        if (ean.length() != 13) {
          throw new Exception(Nat.x("Chybný čiarový kód %1", ean));
        }
        printer.printEan(ean);
      }
      else {
        printer.printLine(line);
      }
    }

    /**
     * The first line shows the eet shop value with the date, the second the cash register with the
     * time, then the optional cashier and supplier, then a separator.
     */
    private void writeHeader(String kasa, String cashier, Date created) throws Exception {
      writeLineLeftRight(Nat.nox("Provozovna: %1", eet.getId_provoz()), sdfDatum.format(created));
      writeLineLeftRight(Nat.nox("Pokladna: %1", kasa), sdfCas.format(created));
      if ((cashier != null) && !cashier.isEmpty()) {
        printLine(Nat.nox("Pokladník: %1", cashier));
      }

      if ((dodavatel != null) && !dodavatel.isEmpty()) {
        writeSeparator();
        writeText(dodavatel);
      }
      writeSeparator();
    }

    private void writeFooter() throws Exception {
      printLine(TngUtilities.strRepeat('-', width));
    }

    private void writeSeparator() throws Exception {
      printLine(TngUtilities.strRepeat('-', width));
    }

    /**
     * Skipped when printing is suppressed, so mailed documents do not cut or feed paper.
     */
    private void finish(boolean feed) throws Exception {
      if (voucherNoPrint) {
        return;
      }
      printer.finish(feed);
    }

    public Eet getEet() {
      return eet;
    }

    public void setEet(Eet eet) {
      this.eet = eet;
    }

    public PrinterText getPrinter() {
      return printer;
    }

    /**
     * Takes the printer's width at once; a null printer throws here.
     */
    public void setPrinter(PrinterText printer) {
      this.printer = printer;
      width = printer.getWidth();
    }

    public AccessorSmtpServer getAccessorSmtpServer() {
      return accessorSmtpServer;
    }

    public void setAccessorSmtpServer(AccessorSmtpServer accessor) {
      accessorSmtpServer = accessor;
    }

    public void setDodavatel(String dodavatel) {
      this.dodavatel = dodavatel;
    }

    public void setMailPossibility(boolean possibility) {
      mailPossibility = possibility;
    }

    /**
     * For yymmdd YYMMDD this gives directory jrn/20YY and file jrn_20YYMMDD.txt, both relative to
     * the working directory.
     */
    private String getJournalDir(String yymmdd) {
      return "jrn/20" + yymmdd.substring(0, 2);
    }

    private String getJournalName(String yymmdd) {
      return "jrn" + "_20" + yymmdd + ".txt";
    }

    /**
     * Opens the day's journal in append mode with Windows-1250 encoding and writes a #START marker
     * with ID, document number and type. readJournalDoc searches for the "#START; ID:<id>;"
     * prefix, so this format must not change without changing the reader.
     */
    private void startJournal(String type, Date date, String id, int cdok) throws Exception {
      closeJournal();
      journalStartId = id;
      journalStartDate = date;

      String yymmdd = sdfYYMMDD.format(date);

      File dir = new File(getJournalDir(yymmdd));
      if (!dir.isDirectory()) {
        if (!dir.mkdirs()) {
          throw new Exception(Nat.x("Nie je možné vytvoriť adresár %1", dir.getAbsolutePath()));
        }
      }

      File file = new File(dir, getJournalName(yymmdd));
      try {
        journalWriter = TngUtilities.createBufferedWriter(file, TngUtilities.WINDOWS1250, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri otváraní žurnálu %1", file.getAbsolutePath()), e);
      }

      writeJournalLine("#START; ID:" + id + "; DOC:" + cdok + "; TYPE:" + type);
    }

    /**
     * Needs an open writer from startJournal. It writes #END, flushes and closes; only after that
     * is a non-text entry recorded as the last document.
     */
    private void endJournal() throws Exception {
      writeJournalLine("#END");
      try {
        journalWriter.flush();
        journalWriter.close();
        journalWriter = null;
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri zápise do žurnálu"), e);
      }

      if (!ID_NONFISCAL.equals(journalStartId)) {
        journaLastlId = journalStartId;
        journalLastDate = journalStartDate;
      }
    }

    private void writeJournalLine(String line) throws Exception {
      if (journalWriter == null) {
        return;
      }

      try {
        journalWriter.write(line);
        journalWriter.write('\n');
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri zápise do žurnálu"), e);
      }
    }

    /**
     * Closes any writer without writing #END, so an interrupted entry stays incomplete in the
     * file.
     */
    private void closeJournal() {
      TngUtilities.closeSafe(journalWriter);
      journalWriter = null;
    }

    /**
     * Reads the journal file for the given date. It collects lines after a matching #START until
     * #END. If another #START appears first, the collected lines are dropped and the search starts
     * again. If the file ends inside a matching entry, the partial lines are returned. Any read
     * failure is rethrown with the file path.
     */
    private boolean readJournalDoc(Date created, String id, List<String> docLines) throws Exception {
      docLines.clear();

      boolean exists = false;
      String startLine = "#START; ID:" + id + ";";
      String yymmdd = sdfYYMMDD.format(created);
      File file = new File(getJournalDir(yymmdd), getJournalName(yymmdd));

      BufferedReader reader = null;
      try {
        reader = TngUtilities.createBufferedReader(file, TngUtilities.WINDOWS1250);
        while(true) {
          String line = reader.readLine();
          if (line == null) {
            break;
          }

          if (exists) {
            if (line.equals("#END")) {
              break;
            }
            else if (line.startsWith("#START;")) { // nema byt, vynuluj
              exists = false;
              docLines.clear();
            }
            else { // polozka dokladu
              docLines.add(line);
            }
          }
          else { // hladam #START
            exists = line.startsWith(startLine);
          }
        }

        return exists;
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri čítaní žurnálu %1", file.getAbsolutePath()), e);
      } finally {
        TngUtilities.closeSafe(reader);
      }
    }

    /**
     * Codes are always created; sending may be paused or may only warn. The receipt prints the
     * code returned by the service, or the locally created PKP when none came back. Only a fatal
     * error stops the document.
     */
    private void eetRegisterAndWrite(String kasa, Date created, int cdok, BigDecimal amountWithZaokr, FiskalDocResult res) throws Exception {
      eetRegisterInit(kasa, created, cdok, amountWithZaokr, res);
      eetRegisterSend(res);
      if (res.eet_error != null) {
        throw new Exception(Nat.x("Doklad nie je možné zaregistrovať") + "\n" + res.eet_error);
      }

      String fikOrPkp = ((res.fik != null) ? "FIK" + '\u00a0' + res.fik : "PKP" + '\u00a0' + res.eet_pkp);
      writeText(Nat.nox("Režim tržby běžný"));
      writeText("BKP" + '\u00a0' + res.bkp);
      writeText(fikOrPkp);
    }

    /**
     * Must run before eetRegisterSend, because it fills the Eet data that send uses and stores the
     * BKP and PKP in the result.
     */
    public void eetRegisterInit(String kasa, Date created, int cdok, BigDecimal amountWithZaokr, FiskalDocResult res) throws Exception {
      try {
        eet.initDataAndCreatePkpAndBkp(kasa, created, Integer.toString(cdok), amountWithZaokr);
        res.bkp = eet.getBkp();
        res.eet_pkp = eet.getPkp();
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri vytváraní PKP a BKP"), e);
      }
    }

    /**
     * The same data setup as eetRegisterInit, returning only the PKP.
     */
    public String eetCreatePkp(String kasa, Date created, int cdok, BigDecimal sumaWithZaokr) throws Exception {
      try {
        eet.initDataAndCreatePkpAndBkp(kasa, created, Integer.toString(cdok), sumaWithZaokr);
        return eet.getPkp();
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri vytváraní PKP"), e);
      }
    }

    /**
     * Never throws. A fatal response, a missing FIK or a disallowed rate go to eet_error. A
     * non-fatal response or service warnings go to eet_warning. An exception is logged and stored
     * in eet_exception. When sending is paused, the result is left without a FIK.
     */
    public void eetRegisterSend(FiskalDocResult res) {
      if (eetIsDisabled()) {
        return;
      }

      try {
        eet.setData_overeni(false);
        eet.setData_prvni_zaslani(!res.canExists);
        res.eet_error = eetSetDataVats(res.vats);
        if (res.eet_error != null) {
          return;
        }

        EetResponse r = eet.send("ID:" + res.id);
        if (r.isError()) {
          if (r.isErrorFatal()) {
            res.eet_error = r.getError();
          }
          else {
            res.eet_warning = r.getError();
          }
          return;
        }

        if ((r.fik == null) || r.fik.isEmpty()) {
          res.eet_error = Nat.x("Nebol vrátený FIK ani chyba");
          return;
        }
        res.fik = r.fik;
        if (r.hasWarnings()) {
          res.eet_warning = r.warnings;
        }
      } catch(Throwable e) {
        TngUtilities.exceptionLog(e);
        res.eet_exception = e;
      }
    }

    /**
     * Groups rates into the three allowed buckets and a zero bucket. A group whose flag is not 'A'
     * is resent with rate TAX_ZERO, its total as the base and PRICE_ZERO as the tax. An unknown
     * rate returns a message instead of throwing, so eetRegisterSend can store it. Buckets with no
     * entries are not set on the Eet object.
     */
    private String eetSetDataVats(List<FiskalVat> vats) throws Exception {
      FiskalVat vat1 = null;
      FiskalVat vat2 = null;
      FiskalVat vat3 = null;
      FiskalVat vatZero = null;

      for(int i = 0; i < vats.size(); i++) {
        FiskalVat v = vats.get(i);

        // non taxable
        if (v.flgDph != 'A') {
          v = new FiskalVat(FiskalVat.TAX_ZERO, 'A', v.sdph, FiskalVat.PRICE_ZERO, v.sdph);
        }

        if (v.sadzba.compareTo(SADZBA1) == 0) {
          vat1 = vatCumulate(vat1, v);
        }
        else if (v.sadzba.compareTo(SADZBA2) == 0) {
          vat2 = vatCumulate(vat2, v);
        }
        else if (v.sadzba.compareTo(SADZBA3) == 0) {
          vat3 = vatCumulate(vat3, v);
        }
        else if (v.sadzba.signum() == 0) {
          vatZero = vatCumulate(vatZero, v);
        }
        else {
          return Nat.x("Nepovolená sadzba DPH %1%", v.sadzba);
        }
      }

      if (vat1 != null) {
        eet.setData_zakl_dan1(vat1.bdph);
        eet.setData_dan1(vat1.dan);
      }
      if (vat2 != null) {
        eet.setData_zakl_dan2(vat2.bdph);
        eet.setData_dan2(vat2.dan);
      }
      if (vat3 != null) {
        eet.setData_zakl_dan3(vat3.bdph);
        eet.setData_dan3(vat3.dan);
      }
      if (vatZero != null) {
        eet.setData_zakl_nepodl_dph(vatZero.bdph);
      }

      return null;
    }

    /**
     * The first entry is copied into a new object, so adding the later entries never changes the
     * caller's list.
     */
    private FiskalVat vatCumulate(FiskalVat dest, FiskalVat item) {
      if (dest == null) {
        return new FiskalVat(item.sadzba, 'A', item.bdph, item.dan, item.sdph);
      }

      dest.bdph = dest.bdph.add(item.bdph);
      dest.dan = dest.dan.add(item.dan);
      dest.sdph = dest.sdph.add(item.sdph);
      return dest;
    }

    /**
     * Stores the delay in seconds and the start time; for example, 5 minutes gives 300 seconds,
     * and 0 re-enables sending at once.
     */
    public void eetSetDisable(int minutes) {
      disableDelayInSeconds = minutes * 60;
      disabledStartNanoTime = System.nanoTime();
    }

    /**
     * Uses the monotonic nanoTime clock. Once the delay has passed, it resets the delay to 0, so
     * later calls return false at once.
     */
    public boolean eetIsDisabled() {
      if (disableDelayInSeconds == 0) {
        return false;
      }

      int seconds = (int)((System.nanoTime() - disabledStartNanoTime) / NANOS_IN_SECOND);
      if (seconds < disableDelayInSeconds) {
        return true;
      }

      disableDelayInSeconds = 0;
      return false;
    }

    /**
     * Returns null when the service reports no error, otherwise the error text; exceptions are
     * wrapped.
     */
    @Override
    public String checkConnection() throws Exception {
      try {
        EetResponse r = eet.checkConnection();
        if (!r.isError()) {
          return null;
        }
        return r.getError();
      } catch(Throwable e) {
        throw new Exception(Nat.x("Chyba pri testovaní pripojenia"), e);
      }
    }

    /**
     * Writes each line followed by CR LF in Windows-1250. After a successful close, writer is set
     * to null so closeSafe does not close it again.
     */
    private void writeDocumentToFile(File file, List<String> docLines) throws Exception {
      BufferedWriter writer = null;
      try {
        writer = TngUtilities.createBufferedWriter(file, TngUtilities.WINDOWS1250);
        for(int i = 0; i < docLines.size(); i++) {
          writer.write(docLines.get(i));
          writer.write(13);
          writer.write(10);
        }
        writer.flush();
        writer.close();
        writer = null;
      } finally {
        TngUtilities.closeSafe(writer);
      }
    }

    private void sendMail(TngSmtp smtp, String subject, String message, File file, String attachmentName) throws Exception {
      smtp.setSubject(subject);
      smtp.setMessage(message);
      smtp.addFile(file, attachmentName);
      smtp.post();
    }

    /**
     * Builds prefix_kasa_yyyyMM_number.txt, with the document number padded to 4 characters with
     * '0' by strPadRight.
     */
    private String createAttachmentName(String docprefix, String kasa, int cdok, Date created) {
      String cdok0000 = TngUtilities.strPadRight(Integer.toString(cdok), 4, '0');
      String name = docprefix + "_" + kasa + "_" + sdfYYYYMM.format(created) + "_" + cdok0000 + ".txt";
      return name;
    }

    /**
     * Needs the journal entry to be already ended. It copies the entry into a temporary file,
     * mails it under the built name, and deletes the file in finally even when sending fails.
     */
    private void sendMailInvoice(TngSmtp smtp, String kasa, int cdok, Date created, String id, String faktura) throws Exception {
      File fileTmp = File.createTempFile("etrzby", null);
      try {
        List<String> docLines = loadDocument(created, id);
        writeDocumentToFile(fileTmp, docLines);

        String attachmentName = createAttachmentName("uhr", kasa, cdok, created);
        String subject = Nat.nox("ÚHRADA FAKTURY %1", faktura);
        String message = Nat.nox("Dobrý den,\nv příloze zasíláme dokument úhrady faktury.");
        sendMail(smtp, subject, message, fileTmp, attachmentName);
      } finally {
        fileTmp.delete();
      }
    }

    /**
     * Like the invoice mail, but the subject carries the attachment name and not an invoice
     * number.
     */
    private void sendMailVoucher(TngSmtp smtp, String kasa, int cdok, Date created, String id) throws Exception {
      File fileTmp = File.createTempFile("etrzby", null);
      try {
        List<String> docLines = loadDocument(created, id);
        writeDocumentToFile(fileTmp, docLines);

        String attachmentName = createAttachmentName("uct", kasa, cdok, created);
        String subject = Nat.nox("STVRZENKA %1", attachmentName);
        String message = Nat.nox("Dobrý den,\nv příloze zasíláme dokument stvrzenky.");
        sendMail(smtp, subject, message, fileTmp, attachmentName);
      } finally {
        fileTmp.delete();
      }
    }

    private void sendMailInvoice(TngSmtp smtp, FiskalDocInvoice doc) throws Exception {
      sendMailInvoice(smtp, doc.kasa, doc.cdok, doc.created, doc.id, doc.faktura);
    }

    private void sendMailVoucher(TngSmtp smtp, FiskalDocVoucher doc) throws Exception {
      sendMailVoucher(smtp, doc.kasa, doc.cdok, doc.created, doc.id);
    }

    @Override
    public boolean canResendMail() {
      return true;
    }

    /**
     * An empty invoice value selects the receipt mail. Because both mails are rebuilt from the
     * journal, any document whose day file still exists can be sent again.
     */
    @Override
    public void resendMail(String recipients, String kasa, int cdok, Date created, String id, String faktura) throws Exception {
      TngSmtp smtp = createSmtpIfNeed(recipients);
      if (TngUtilities.isEmpty(faktura)) {
        sendMailVoucher(smtp, kasa, cdok, created, id);
      }
      else {
        sendMailInvoice(smtp, kasa, cdok, created, id, faktura);
      }
    }

    /**
     * Lets the SMTP configuration be read each time a mail is prepared, not once when the device
     * is set up.
     */
    @FunctionalInterface
    public interface AccessorSmtpServer {
      TngSmtpServer getSmtpServer() throws Exception;
    }


}
