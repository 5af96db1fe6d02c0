/*
 * Produces the register's receipts for this device: cash deposits, withdrawals, invoice payments,
 * sale vouchers and free text, printed on a text printer and recorded line by line in a daily
 * journal file. It does not use EET, and checkConnection reports that no connection is needed.
 * Each document method follows the same order: validate the amounts, optionally open the drawer,
 * start a journal entry, emit lines through printLine, finish the printer and close the entry with
 * endJournal. printLine always journals and prints only while voucherNoPrint is false, so mailed
 * or no-print documents exist only in the journal. Copies and mail attachments are rebuilt by
 * reading those #START/#END entries back. setPrinter and setAccessorSmtpServer must be called
 * before open.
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

@SuppressWarnings("EmptyMethod")
public class FiskalHotovostCz extends Fiskal {
  public static final String NAME = Nat.nox("Hotovosť ČR");
  public static final String DEF_DODAVATEL = "";
  public static final boolean DEF_MAIL_POSSIBILITY = false;

  /**
   * Journal ID for text printouts; endJournal never records this ID as the last document, so
   * copyLastDocument skips text printouts.
   */
  private static final String ID_NONFISCAL = "---";
  /**
   * Day key for the journal: its first two digits pick the year folder, and the whole key names
   * the daily file.
   */
  private static final SimpleDateFormat sdfYYMMDD = new SimpleDateFormat("yyMMdd");
  /**
   * Year and month part of mail attachment names.
   */
  private static final SimpleDateFormat sdfYYYYMM = new SimpleDateFormat("yyyyMM");
  /**
   * Quantity and unit price precision limits that voucherItemSingle passes to fixDecimals and
   * getInfo reports.
   */
  private static final int QUANTITY_MAX_DECIMALS = 3;
  private static final int UNITPRICE_MAX_DECIMALS = 5;

  /**
   * Looks up the SMTP server only when a mail is actually needed; a null result means mailing is
   * disabled, and createSmtpIfNeed turns that into an error.
   */
  @FunctionalInterface
  public interface AccessorSmtpServer {
    TngSmtpServer getSmtpServer() throws Exception;
  }

  /**
   * Scratch list that writeText and writeTextWithAmount fill with wrapped lines and print
   * immediately, so it holds nothing between calls.
   */
  private final List<String> wrappedLines = new ArrayList<>();
  /**
   * Defaults to 48 until setPrinter copies the printer's width; every centred, padded and wrapped
   * line uses it, and 48 is also the threshold for the long item layout.
   */
  private int width = 48;
  private String dodavatel = DEF_DODAVATEL;
  private boolean mailPossibility = DEF_MAIL_POSSIBILITY;

  private AccessorSmtpServer accessorSmtpServer;

  private PrinterText printer;
  private boolean opened;
  /**
   * While true, printLine only journals and finish skips the printer; voucher and invoice set it
   * per document and reset it in finally.
   */
  private boolean voucherNoPrint;

  /**
   * ID and date of the journal entry being written, copied to the "last" pair only when the entry
   * ends without error.
   */
  private String journalStartId = null;
  private Date journalStartDate = null;
  /**
   * Kept only in memory, so after a restart copyLastDocument has nothing to copy until a document
   * is printed again.
   */
  private String journaLastlId = null;
  private Date journalLastDate = null;
  /**
   * Non-null only between startJournal and endJournal or closeJournal; outside that window
   * writeJournalLine ignores lines, so reprinted copies are not journaled again.
   */
  private BufferedWriter journalWriter;

  @Override
  public String getName() { return NAME; }

  @Override
  public boolean isCzech() { return true; }

  @Override
  public boolean canVoucherNoPrint() { return true; }

  @Override
  public int canMails() { return mailPossibility ? 2 : 0; }

  @Override
  public boolean useEet() { return false; }

  @Override
  public void open() throws Exception {
    Objects.requireNonNull(printer, Nat.nox("Printer is null"));
    Objects.requireNonNull(accessorSmtpServer, Nat.nox("AccessorSmtpServer is null"));
    Throwable error = printer.checkOpen();
    if (error != null) throw new Exception(Nat.x("Chyba inicializácie tlačiarne fiškálneho modulu %1", NAME), error);
    opened = true;
  }

  @Override
  public boolean isOpened() { return opened; }

  @Override
  public void close() {
    opened = false;
    unjoinInternal();
  }

  @Override
  protected void joinInternal() throws Exception {
    voucherNoPrint = false;
  }

  @Override
  protected void unjoinInternal() {
    closeJournal();
    if (printer != null) printer.close();
  }

  @Override
  public int getTextWidth() { return width; }

  @Override
  public String getInfo() throws Exception {
    String info = Nat.x("Názov: %1", NAME);
    info += "\n" + Nat.x("Odosielanie mailov: %1", canMails() == 0 ? Nat.x("vypnuté") : Nat.x("zapnuté"));
    info += "\n" + Nat.x("Počet znakov na riadok: %1", width);
    info += "\n" + Nat.x("Počet desatín v množstve: %1", QUANTITY_MAX_DECIMALS);
    info += "\n" + Nat.x("Počet desatín v cene: %1", UNITPRICE_MAX_DECIMALS);
    info += "\n" + Nat.x("Zaokrúhlenie: celé koruny na stred");
    info += "\n" + Nat.x("Sadzby DPH: ľubovoľné");
    info += "\n" + Nat.x("Výstup: %1", printer.getOutput());
    return info;
  }

  @Override
  public void getWarnings(List<String> warnings) throws Exception {
  }

  @Override
  public boolean needItemStornoOrigdok() {
    return false;
  }

  /**
   * Returns null when there are no recipients, so the caller prints normally; otherwise it fails
   * before anything is printed or journaled if the server lookup throws or returns null.
   */
  private TngSmtp createSmtpIfNeed(String recipients) throws Exception {
    if (recipients == null || recipients.isEmpty()) return null;

    TngSmtpServer smtpServer;
    try {
      smtpServer = accessorSmtpServer.getSmtpServer();
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri zisťovaní konfigurácie mailového servera"), e);
    }
    if (smtpServer == null) throw new Exception(Nat.x("Odosielanie mailov nie je v programe povolené"));

    TngSmtp smtp = new TngSmtp(smtpServer);
    smtp.addRecipients(recipients);
    return smtp;
  }

  /**
   * Sets fiskalized to false; each caller sets it true only after printing, journaling and any
   * mailing have all succeeded.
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
      BigDecimal amount = fixDecimals(Nat.x("Vklad"), doc.amount, 2);
      if (amount.signum() < 1) throw new Exception(Nat.x("Suma vkladu je záporná"));
      openDrawer();

      startJournal("CASH_IN", doc.created, doc.id, doc.cdok);
      writeLineCenter(Nat.nox("VKLAD č. %1", doc.cdok));
      writeHeader(doc.kasa, doc.cashier, doc.created);
      writeText(doc.headerText);
      printLine(Nat.nox("Vklad: %1", amount.toString()));
      writeFooter();
      initDocResult(res, doc.id, doc.cdok);
      finish(true);
      endJournal();

      res.fiskalized = true;
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri tlačení vkladu"), e);
    }
  }

  @Override
  public void cashOut(FiskalDocCashInOut doc, FiskalDocResult res) throws Exception {
    try {
      BigDecimal amount = fixDecimals(Nat.x("Výber"), doc.amount, 2);
      if (amount.signum() < 1) throw new Exception(Nat.x("Suma výberu je záporná"));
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
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri tlačení výberu"), e);
    }
  }

  @Override
  public void invoice(FiskalDocInvoice doc, FiskalDocResult res) throws Exception {
    try {
      BigDecimal amountWithRound = fixDecimals(Nat.x("Úhrada faktúry"), doc.amountWithRound, 2);

      TngSmtp smtp = createSmtpIfNeed(doc.mailRecipients);
      voucherNoPrint = smtp != null;
      openDrawer();

      startJournal("INVOICE", doc.created, doc.id, doc.cdok);
      writeLineCenter(Nat.nox("ÚHRADA FAKTURY č. %1", doc.cdok));
      writeHeader(doc.kasa, doc.cashier, doc.created);
      writeText(doc.headerText);
      writeSeparator();
      printLine(Nat.nox("Faktura: %1", doc.faktura));
      if (doc.amountRound != null) {
        writeLineLeftRight(Nat.nox("Nezaokrouhlená částka"), TngUtilities.numberToString(doc.amountPure));
        writeLineLeftRight(Nat.nox("Zaokrouhlení"), TngUtilities.numberToString(doc.amountRound));
      }
      writeLineLeftRight(Nat.nox("K ÚHRADĚ"), TngUtilities.numberToString(amountWithRound));
      // Payments must add up to the rounded amount; otherwise this throws after the lines are
      // already printed, and res.fiskalized stays false.
      writePlatby(doc.pays, amountWithRound);
      initDocResult(res, doc.id, doc.cdok);
      writeFooter();
      finish(true);
      endJournal();
      if (smtp != null) sendMailInvoice(smtp, doc);

      res.fiskalized = true;
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri tlačení úhrady faktúry"), e);
    } finally {
      voucherNoPrint = false;
    }
  }

  @Override
  public void voucher(FiskalDocVoucher doc, boolean noPrint, FiskalDocResult res) throws Exception {
    try {
      TngSmtp smtp = createSmtpIfNeed(doc.mailRecipients);
      voucherNoPrint = smtp != null;
      if (noPrint) voucherNoPrint = true;
      openDrawer();

      startJournal("SALE", doc.created, doc.id, doc.cdok);
      writeLineCenter(Nat.nox("STVRZENKA - DAŇOVÝ DOKLAD č. %1", doc.cdok));
      writeHeader(doc.kasa, doc.cashier, doc.created);
      // The header text and its separator are printed only when there is header text.
      if (doc.headerText != null && !doc.headerText.isEmpty()) {
        writeText(doc.headerText);
        writeSeparator();
      }
      voucherItems(doc.items);
      res.vats = vatsFromItems(doc.items);
      voucherVatsPaysAndTotal(res.vats, doc.pays, doc.amountPure, doc.amountRound, doc.amountWithRound);
      initDocResult(res, doc.id, doc.cdok);
      if (doc.footerText != null && !doc.footerText.isEmpty()) {
        writeSeparator();
        writeText(doc.footerText);
      }
      writeFooter();
      finish(true);
      endJournal();
      if (smtp != null) sendMailVoucher(smtp, doc);

      res.fiskalized = true;
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri tlačení účtenky"), e);
    } finally {
      voucherNoPrint = false;
    }
  }

  /**
   * Feeds each item's price, VAT rate and flag into the list through FiskalVat.addSdphCz, then
   * sorts it for the recap.
   */
  private List<FiskalVat> vatsFromItems(List<FiskalItem> items) throws Exception {
    List<FiskalVat> vats = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      FiskalItem item = items.get(i);
      FiskalVat.addSdphCz(vats, item.price, item.vatRate, item.flgVat);
    }
    FiskalVat.sort(vats);
    return vats;
  }

  /**
   * Discount items print as discounts, fully discounted items are expanded, and everything else
   * prints as one line.
   */
  private void voucherItems(List<FiskalItem> items) throws Exception {
    for (int i = 0; i < items.size(); i++) {
      FiskalItem item = items.get(i);
      if (item.isDiscount) voucherDiscount(item);
      else if (needExpand(item)) voucherItemExpand(item);
      else voucherItemSingle(item);
    }
  }

  /**
   * True only for a 100% discount: for example, original 10 and final 0 expands, but original 10
   * and final 8 does not, and prints as one line with its discount rate.
   */
  private boolean needExpand(FiskalItem item) throws Exception {
    BigDecimal orig = item.unitPriceOrig;
    BigDecimal price = item.unitPrice;
    return (orig.signum() != 0 && price.signum() == 0);
  }

  /**
   * Prints the item at full price plus a matching negative discount line with the same VAT rate
   * and flag. For example, original 12.50 and quantity 3 give priceO 37.50 and unitDiscount
   * -12.50, so priceD is -37.50 and the pair sums to the item's zero price.
   */
  private void voucherItemExpand(FiskalItem item) throws Exception {
    BigDecimal orig = item.unitPriceOrig;
    BigDecimal unitDiscount = item.unitPrice.subtract(orig);
    BigDecimal priceO = orig.multiply(item.quantity).setScale(2, RoundingMode.HALF_UP);
    FiskalItem single = new FiskalItem(item.name, item.unit, item.quantity, item.ekasaKtg, item.ekasaOrigdok, orig, orig, priceO, null, item.vatRate, item.flgVat);
    voucherItemSingle(single);

    String name = Nat.nox("Sleva");
    if (item.downRate != null) name = Nat.nox("Sleva %1%", TngUtilities.numberToString(item.downRate));
    BigDecimal priceD = unitDiscount.multiply(item.quantity).setScale(2, RoundingMode.HALF_UP);
    FiskalItem discount = new FiskalItem(name, item.quantity, item.ekasaOrigdok, unitDiscount, priceD, item.vatRate, item.flgVat);
    voucherDiscount(discount);
  }

  /**
   * Quantity, unit price, total and VAT rate are normalised by fixDecimals, whose label names the
   * field in its error. The item name is wrapped on its own lines, and the quantity, price, total
   * and VAT go right-aligned on the next line.
   */
  private void voucherItemSingle(FiskalItem item) throws Exception {
    BigDecimal mn = fixDecimals(Nat.x("Množstvo"), item.quantity, 0, QUANTITY_MAX_DECIMALS);
    BigDecimal cena = fixDecimals(Nat.x("Cena"), item.unitPrice, 2, UNITPRICE_MAX_DECIMALS);
    BigDecimal suma = fixDecimals(Nat.x("Suma"), item.price, 2);
    BigDecimal dph = fixDecimals(Nat.x("Sadzba DPH"), item.vatRate, 0, 2);

    String mj = (item.unit == null ? "" : item.unit);
    String right = "";

    // The spaced layout "quantity+unit x price = total rate% flag" is used only on printers at
    // least 48 wide.
    if (width >= 48) {
      if (item.downRate != null) right += Nat.nox("Sleva: %1% ", TngUtilities.numberToString(item.downRate));
      right += TngUtilities.numberToString(mn) + mj + " x " + TngUtilities.numberToString(cena) + " = " + TngUtilities.numberToString(suma);
      right += " " + formatDph(dph, item.flgVat);
    }
    // Below width 48, right is still empty here, so the compact layout with "SL:" and no spaces is
    // used.
    if (right.isEmpty() || right.length() > width) {
      if (item.downRate != null) right += Nat.nox("SL:%1% ", TngUtilities.numberToString(item.downRate));
      right += TngUtilities.numberToString(mn) + mj + "x" + TngUtilities.numberToString(cena) + "=" + TngUtilities.numberToString(suma);
      right += " " + formatDph(dph, item.flgVat);
    }

    writeText(item.name);
    writeLineLeftRight("", right);
  }

  /**
   * A discount with a zero total prints only its name-and-quantity text; otherwise its amount and
   * VAT follow on a right-aligned line.
   */
  private void voucherDiscount(FiskalItem item) throws Exception {
    String info = item.getNameWithMn();
    BigDecimal suma = fixDecimals(Nat.x("Suma"), item.price, 2);
    BigDecimal dph = fixDecimals(Nat.x("Sadzba DPH"), item.vatRate, 0, 2);

    if (suma.signum() == 0) {
      writeText(info);
    } else {
      String right = TngUtilities.numberToString(suma);
      right += " " + formatDph(dph, item.flgVat);
      writeText(info);
      writeLineLeftRight("", right);
    }
  }

  /**
   * Two checks make the receipt consistent: the recap's gross total must equal totalPure, the
   * amount before rounding, and the payments must add up to totalWithRound. For example, items
   * 99.60 with rounding 0.40 need payments of 100.00.
   */
  private void voucherVatsPaysAndTotal(List<FiskalVat> vats, List<FiskalPay> pays, BigDecimal totalPure, BigDecimal round, BigDecimal totalWithRound) throws Exception {
    writeSeparator();
    BigDecimal vatsPure = writeRekapTax(vats);
    if (vatsPure.compareTo(totalPure) != 0) throw new Exception(Nat.x("Nesedí rozpis DPH"));
    writeSeparator();
    if (round != null) writeLineLeftRight(Nat.nox("Zaokrouhlení v 0% sazbě DPH"), TngUtilities.numberToString(round));
    writeLineLeftRight(Nat.nox("K ÚHRADĚ"), TngUtilities.numberToString(totalWithRound));
    writePlatby(pays, totalWithRound);
  }

  /**
   * Pads the rate text to two characters, so rate, percent sign and flag line up in item lines and
   * recap rows.
   */
  private String formatDph(BigDecimal sadzba, char flgDph) {
    return TngUtilities.strPadRight(TngUtilities.numberToString(sadzba), 2) + "% " + flgDph;
  }

  /**
   * Prints a header row, one row per rate and a total row built by FiskalVat.calcTotal. It returns
   * that total's gross amount, which the caller compares against the document total.
   */
  private BigDecimal writeRekapTax(List<FiskalVat> vats) throws Exception {
    writeLineCenter(Nat.nox("REKAPITULACE DPH"));
    writeTaxRow(Nat.nox("Sazba"), Nat.nox("DPH"), Nat.nox("Bez DPH"), Nat.nox("S DPH"));
    for (int i = 0; i < vats.size(); i++) {
      FiskalVat v = vats.get(i);
      writeTaxRow(formatDph(v.sadzba, v.flgDph), TngUtilities.numberToString(v.dan), TngUtilities.numberToString(v.bdph), TngUtilities.numberToString(v.sdph));
    }
    FiskalVat t = FiskalVat.calcTotal(vats);
    writeTaxRow(Nat.nox("Celkem"), TngUtilities.numberToString(t.dan), TngUtilities.numberToString(t.bdph), TngUtilities.numberToString(t.sdph));
    return t.sdph;
  }

  /**
   * The three amount columns are each padded to 10 characters and separated by spaces, giving 32
   * characters right-aligned against the rate label.
   */
  private void writeTaxRow(String sadzba, String dph, String bdph, String sdph) throws Exception {
    String left = sadzba;
    String right =
        TngUtilities.strPadRight(dph, 10) + " " +
            TngUtilities.strPadRight(bdph, 10) + " " +
            TngUtilities.strPadRight(sdph, 10);
    writeLineLeftRight(left, right);
  }

  /**
   * Each payment's amount is rounded to two decimals and printed on the last line of its wrapped
   * description. The sum is compared only after all payments are printed.
   */
  private void writePlatby(List<FiskalPay> pays, BigDecimal total) throws Exception {
    BigDecimal sum = BigDecimal.ZERO;
    for (int i = 0; i < pays.size(); i++) {
      FiskalPay pay = pays.get(i);
      String description = pay.descritpion;
      BigDecimal amount = fixDecimals(Nat.x("Suma platby"), pay.amount, 2);
      sum = sum.add(amount);
      writeTextWithAmount(description, amount);
    }
    if (total.compareTo(sum) != 0) throw new Exception(Nat.x("Suma platieb %1 sa nerovná sume dokladu %2", TngUtilities.numberToString(sum), TngUtilities.numberToString(total)));
  }

  @Override
  public void copyLastDocument() throws Exception {
    try {
      if (journalLastDate == null) throw new Exception(Nat.x("Kópia posledného dokladu sa nemôže vytlačiť, od spustenia programu nebol vytlačený žiaden doklad"));
      copyDocument(journalLastDate, journaLastlId);
    } catch (Throwable e) {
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
   * Reprints the stored lines through printLine. No journal entry is open here, so the copy is not
   * appended to the journal, and an "<ean>" line prints as a barcode again.
   */
  private void copyDocument(Date created, String id) throws Exception {
    List<String> docLines = loadDocument(created, id);
    for (int i = 0; i < docLines.size(); i++) {
      printLine(docLines.get(i));
    }
    finish(true);
  }

  /**
   * Throws when readJournalDoc finds no entry with that ID in the day's file.
   */
  private List<String> loadDocument(Date created, String id) throws Exception {
    List<String> docLines = new ArrayList<>();
    if (!readJournalDoc(created, id, docLines)) {
      throw new Exception(Nat.x("Doklad %1 zo dňa %2 nebol nájdený v žurnáli", id, TngUtilities.dateToStr(created)));
    }
    return docLines;
  }

  /**
   * Requires a printer to be set.
   */
  @Override
  public boolean canOpenDrawer() {
    return printer.isDrawer();
  }

  @Override
  public void openDrawer() throws Exception {
    if (!printer.isDrawer()) return;
    try {
      printer.openDrawer();
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri otváraní zásuvky"), e);
    }
  }

  @Override
  public void printText(String cashDesk, String cashier, String text, int flags) throws Exception {
    try {
      boolean drawer = (flags & 1) != 0;
      boolean header = (flags & 2) != 0;
      boolean feed = (flags & 4) != 0;
      if (drawer) openDrawer();
      startJournal("TEXT", new Date(), ID_NONFISCAL, 0);
      if (header) writeHeader(cashDesk, cashier, new Date());
      writeText(text);
      if (header) writeFooter();
      finish(feed);
      endJournal();
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri tlačení nefiškálneho dokladu"), e);
    }
  }

  private void writeLineLeftRight(String left, String right) throws Exception {
    String line = TngUtilities.strStretchCutLeft(left, " ", right, width);
    printLine(line);
  }

  private void writeLineCenter(String line) throws Exception {
    printLine(TngUtilities.strPadCenter(line, width));
  }

  private void writeText(String text) throws Exception {
    TngUtilities.strWrap(wrappedLines, text, width);
    for (int i = 0; i < wrappedLines.size(); i++) {
      printLine(wrappedLines.get(i));
    }
  }

  /**
   * The last wrapped line is limited to width - 1 - the amount's length, so the amount fits after
   * a space. For example, width 48 and amount text "125.50" leave 41 characters.
   */
  private void writeTextWithAmount(String text, BigDecimal amount) throws Exception {
    String amountText = TngUtilities.numberToString(amount);
    String lastLine = TngUtilities.wrapSpecial(wrappedLines, text, width, width - 1 - amountText.length());
    for (int i = 0; i < wrappedLines.size(); i++) {
      printLine(wrappedLines.get(i));
    }
    writeLineLeftRight(lastLine, amountText);
  }

  /**
   * The journal line is written first, so output suppressed by voucherNoPrint is still recorded. A
   * line starting with "<ean>" is printed as a barcode and must carry exactly 13 characters after
   * the marker.
   */
  private void printLine(String line) throws Exception {
    writeJournalLine(line);
    if (voucherNoPrint) return;

    if (line.startsWith("<ean>")) {
      String ean = line.substring("<ean>".length());
      if (ean.length() != 13) throw new Exception(Nat.x("Chybný čiarový kód %1", ean));
      printer.printEan(ean);
    } else {
      printer.printLine(line);
    }
  }

  /**
   * The cash desk and timestamp share the first line; the cashier line and the supplier block
   * between separators appear only when non-empty.
   */
  private void writeHeader(String cashDesk, String cashier, Date created) throws Exception {
    writeLineLeftRight(Nat.nox("Pokladna: %1", cashDesk), TngUtilities.dateTimeToStr(created));
    if (cashier != null && !cashier.isEmpty()) printLine(Nat.nox("Pokladník: %1", cashier));
    if (dodavatel != null && !dodavatel.isEmpty()) {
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
   * With voucherNoPrint set, the printer gets no finish call, since nothing was sent to it.
   */
  private void finish(boolean feed) throws Exception {
    if (voucherNoPrint) return;
    printer.finish(feed);
  }

  public PrinterText getPrinter() { return printer; }

  /**
   * Must be called with a non-null printer, because its width is read immediately; every later
   * layout uses that width.
   */
  public void setPrinter(PrinterText printer) {
    this.printer = printer;
    this.width = printer.getWidth();
  }

  public AccessorSmtpServer getAccessorSmtpServer() { return accessorSmtpServer; }

  public void setAccessorSmtpServer(AccessorSmtpServer accessor) {
    this.accessorSmtpServer = accessor;
  }

  public void setDodavatel(String dodavatel) { this.dodavatel = dodavatel; }

  public void setMailPossibility(boolean possibility) { this.mailPossibility = possibility; }

  /**
   * The journal folder is relative to the working directory and holds one folder per year, with
   * "20" prefixed to the two-digit year.
   */
  private String getJournalDir(String yymmdd) {
    return "jrn/20" + yymmdd.substring(0, 2);
  }

  private String getJournalName(String yymmdd) {
    return "jrn_20" + yymmdd + ".txt";
  }

  /**
   * Closes any entry left open by a failed document, then appends to the day's file in
   * Windows-1250. It creates the year folder when needed and writes the #START header that
   * readJournalDoc searches for.
   */
  private void startJournal(String type, Date date, String id, int cdok) throws Exception {
    closeJournal();

    journalStartId = id;
    journalStartDate = date;

    String yymmdd = sdfYYMMDD.format(date);
    File dir = new File(getJournalDir(yymmdd));
    if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception(Nat.x("Nie je možné vytvoriť adresár %1", dir.getAbsolutePath()));
    File file = new File(dir, getJournalName(yymmdd));
    try {
      journalWriter = TngUtilities.createBufferedWriter(file, TngUtilities.WINDOWS1250, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri otváraní žurnálu %1", file.getAbsolutePath()), e);
    }

    writeJournalLine("#START; ID:" + id + "; DOC:" + cdok + "; TYPE:" + type);
  }

  /**
   * Writes #END, flushes and closes the file so readers and mail attachments see the whole entry,
   * then records it as the last document unless it was a text printout.
   */
  private void endJournal() throws Exception {
    writeJournalLine("#END");
    try {
      journalWriter.flush();
      journalWriter.close();
      journalWriter = null;
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri zápise do žurnálu"), e);
    }

    if (!ID_NONFISCAL.equals(journalStartId)) {
      journaLastlId = journalStartId;
      journalLastDate = journalStartDate;
    }
  }

  /**
   * Lines end with a bare '\n'; readJournalDoc reads them back with readLine.
   */
  private void writeJournalLine(String line) throws Exception {
    if (journalWriter == null) return;
    try {
      journalWriter.write(line);
      journalWriter.write('\n');
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri zápise do žurnálu"), e);
    }
  }

  private void closeJournal() {
    TngUtilities.closeSafe(journalWriter);
    journalWriter = null;
  }

  /**
   * Looks for a line starting with "#START; ID:" + id + ";"; the trailing ';' keeps an ID from
   * matching a longer one that starts with it. Lines are collected until #END. If another #START
   * comes first, the unfinished entry is dropped and scanning goes on. The result is true while a
   * matching entry is being collected, so an entry cut off at end of file returns its partial
   * lines.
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
      while (true) {
        String line = reader.readLine();
        if (line == null) break;
        if (exists) {
          if (line.equals("#END")) break;
          if (line.startsWith("#START;")) {
            exists = false;
            docLines.clear();
            continue;
          }
          docLines.add(line);
        } else {
          exists = line.startsWith(startLine);
        }
      }
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri čítaní žurnálu %1", file.getAbsolutePath()), e);
    } finally {
      TngUtilities.closeSafe(reader);
    }

    return exists;
  }

  @SuppressWarnings("RedundantThrows")
  @Override
  public String checkConnection() throws Exception {
    return Nat.x("Fiškálny modul %1 nepotrebuje pripojenie", NAME);
  }

  /**
   * Writes the document with CRLF line endings in Windows-1250. The writer is set to null after a
   * normal close, so closeSafe in finally only acts after a failure.
   */
  private void writeDocumentToFile(File file, List<String> docLines) throws Exception {
    BufferedWriter writer = null;
    try {
      writer = TngUtilities.createBufferedWriter(file, TngUtilities.WINDOWS1250);
      for (int i = 0; i < docLines.size(); i++) {
        writer.write(docLines.get(i));
        writer.write('\r');
        writer.write('\n');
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
   * The document number is padded to four characters with '0' before being joined with the prefix,
   * cash desk and year-month.
   */
  private String createAttachmentName(String docprefix, String cashDesk, int cdok, Date created) {
    String cdokPadded = TngUtilities.strPadRight(Integer.toString(cdok), 4, '0');
    String name = docprefix + "_" + cashDesk + "_" + sdfYYYYMM.format(created) + "_" + cdokPadded + ".txt";
    return name;
  }

  /**
   * The attachment is rebuilt from the journal into a temp file, which is deleted in finally
   * whether or not sending succeeds.
   */
  private void sendMailInvoice(TngSmtp smtp, String cashDesk, int cdok, Date created, String id, String faktura) throws Exception {
    File fileTmp = File.createTempFile("etrzby", null);
    try {
      List<String> docLines = loadDocument(created, id);
      writeDocumentToFile(fileTmp, docLines);
      String attachmentName = createAttachmentName("uhr", cashDesk, cdok, created);
      String subject = Nat.nox("ÚHRADA FAKTURY %1", faktura);
      String message = Nat.nox("Dobrý den,\nv příloze zasíláme dokument úhrady faktury.");
      sendMail(smtp, subject, message, fileTmp, attachmentName);
    } finally {
      //noinspection ResultOfMethodCallIgnored
      fileTmp.delete();
    }
  }

  /**
   * Same as the invoice mail, but with the "uct" prefix and the attachment name used as the
   * subject.
   */
  private void sendMailVoucher(TngSmtp smtp, String cashDesk, int cdok, Date created, String id) throws Exception {
    File fileTmp = File.createTempFile("etrzby", null);
    try {
      List<String> docLines = loadDocument(created, id);
      writeDocumentToFile(fileTmp, docLines);
      String attachmentName = createAttachmentName("uct", cashDesk, cdok, created);
      String subject = Nat.nox("STVRZENKA %1", attachmentName);
      String message = Nat.nox("Dobrý den,\nv příloze zasíláme dokument stvrzenky.");
      sendMail(smtp, subject, message, fileTmp, attachmentName);
    } finally {
      //noinspection ResultOfMethodCallIgnored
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
  public boolean canResendMail() { return true; }

  /**
   * An empty invoice number selects the voucher mail; anything else resends as an invoice payment.
   */
  @Override
  public void resendMail(String recipients, String cashDesk, int cdok, Date created, String id, String faktura) throws Exception {
    TngSmtp smtp = createSmtpIfNeed(recipients);
    if (TngUtilities.isEmpty(faktura)) sendMailVoucher(smtp, cashDesk, cdok, created, id);
    else sendMailInvoice(smtp, cashDesk, cdok, created, id, faktura);
  }
}
