/*
 * Shared static helpers for the cash-register program, called from panels, printing and idle
 * handlers. They cover money arithmetic and cash rounding by country, card-code parsing, access to
 * the central API and the master database with clock checks, schema version checks, report row and
 * header maps, and periodic checks for unprinted or unsent vouchers. Periodic work is throttled by
 * the public and private Stopwatch fields. Most helpers read KasaShare.config and
 * KasaShare.connectionLocal, so KasaShare must be set up before they are called. Failures are
 * mostly shown to the user or logged instead of being thrown, and results such as null or false
 * tell the caller to stop.
 */
package kasa;

import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kasa.backwork.BackworkApi;
import kasa.library.CommandLine;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.ReportFile;
import kasa.library.Stopwatch;
import kasa.library.TngConnection;
import kasa.library.TngCrypt;
import kasa.library.TngSmtp;
import kasa.library.TngSqlException;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiPckasa;
import kasa.library.api.DataInfo;
import kasa.library.dm.SchemaAccessorSql;
import kasa.library.dm.SchemaInfo;
import kasa.library.dm.Version;
import kasa.panel.PanelBarcodes;
import kasa.panel.PanelMailRecipeints;
import kasa.panel.PanelMsgDelay;
import kasa.panel.PanelServisneHeslo;
import kasa.panel.config.PanelConfigUpdate;
import kasa.panel.table.PanelCennikSelect;
import kasa.panel.table.PanelDokladyView;
import kasa.plugin.Camarero;
import kasa.plugin.Coop;
import kasa.plugin.Food;
import kasa.plugin.Nike;
import kasa.plugin.Ucet;
import kasa.print.PrintFakturaPredaj;
import kasa.swing.TngMsgException;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class KasaUtilities {

  /**
   * Marker string exposed to callers of the barcode handling; nothing in this class reads it.
   */
  public static final String BARCODE_PREFIX = "#";

  /**
   * Day-month-year and hour-minute pattern, used by infoDokladDelay to show when the oldest
   * unprinted voucher was made.
   */
  public static final SimpleDateFormat fmtDateHm = new SimpleDateFormat("dd.MM.yyyy HH:mm");

  /**
   * Zero with scale 2 (0.00), so comparisons and output keep the two-decimal money form.
   */
  public static final BigDecimal SUMA_ZERO = BigDecimal.ZERO.movePointLeft(2);

  /**
   * These stopwatches throttle repeated work: the master clock warning, time updates from the
   * central server and the licence check are each tested against a minute threshold before they
   * run again.
   */
  public static final Stopwatch stopwatchMasterTime = new Stopwatch();
  public static final Stopwatch stopwatchActualizeTime = new Stopwatch();
  public static final Stopwatch stopwatchLicenceCheck = new Stopwatch();

  public static final Stopwatch stopwatchDeleteOldLogs = new Stopwatch();

  /**
   * Restarted on every successful service password check, so a password entered once covers a
   * short window of later checks.
   */
  private static final Stopwatch stopwatchVerifyServicePassword = new Stopwatch();

  /**
   * Set to false after the first failed time update, so onIdleActualizeTime never retries for the
   * rest of the process lifetime.
   */
  private static boolean canActualizeTime = true;

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  private KasaUtilities() {
  }

//-----------------------------------------------------------------------------
// ZELEZNY KOD
//-----------------------------------------------------------------------------

  public static boolean isCzech() {
    return KasaShare.config.krajina == Config.KRAJINA_CR;
  }

  public static String getCurrencyCode() {
    return isCzech() ? "CZK" : "EUR";
  }

  /**
   * Rounds to zero decimals and compares numerically, so scale is ignored: 2.00 rounds to 2 and
   * compares equal (true), while 2.5 rounds to 3 (false).
   */
  public static boolean isInteger(BigDecimal value) {
    if (value == null) return false;
    return value.setScale(0, RoundingMode.HALF_UP).compareTo(value) == 0;
  }

  /**
   * Normalises a money amount to two decimals with half-up rounding, for example 3.999 becomes
   * 4.00; null stays null.
   */
  public static BigDecimal sumaDecimals(BigDecimal suma) {
    if (suma == null) return null;
    return suma.setScale(2, RoundingMode.HALF_UP);
  }

  /**
   * A zero or null limit means the limit is off and gives false. Otherwise the sign of suma is
   * ignored, so -150 against 100 gives true.
   */
  public static boolean isAbsSumaAbove(BigDecimal suma, BigDecimal point) {
    if (suma == null || point == null || point.signum() == 0) return false;
    suma = suma.abs();
    return suma.compareTo(point) > 0;
  }

  /**
   * zeroToNull and nullToZero turn numeric zero (any scale) and null into each other for storage
   * or arithmetic; nullToZero returns the scale-0 BigDecimal.ZERO.
   */
  public static BigDecimal zeroToNull(BigDecimal value) {
    if (value != null && value.signum() == 0) return null;
    return value;
  }

  public static BigDecimal nullToZero(BigDecimal value) {
    if (value == null) return BigDecimal.ZERO;
    return value;
  }

  public static String resolveCardCodeOrMsg(String code, boolean isBarcode) {
    return resolveCardCode(code, isBarcode, true);
  }

  public static String resolveCardCodeSilent(String code, boolean isBarcode) {
    return resolveCardCode(code, isBarcode, false);
  }

  /**
   * Returns the customer card code to use, or null when it cannot be used; the msg flag only
   * controls whether a warning is shown. Scanned barcodes are allowed only when EAN cards are
   * enabled in the config, and the code is cut by the 1-based position and length from the config.
   */
  public static String resolveCardCode(String code, boolean isBarcode, boolean msg) {
    if (code == null || code.isEmpty()) return null;

    if (isBarcode) {
      if (!KasaShare.config.zakaznikEan) {
        if (msg) TngSwing.msgWarning(Nat.x("Zákaznícka karta musí byť načítaná skenerom čipových kariet"));
        return null;
      }
      // Worked example with position 3 and length 4: pos becomes 2, so "1234567890" gives
      // substring(2, 6) = "3456". If position or length is not positive, the whole scanned code is
      // kept.
      int pos = KasaShare.config.zakaznikEanPozicia - 1;
      int len = KasaShare.config.zakaznikEanDlzka;
      if (pos < 0 || len <= 0) {
        //ostal by cely ean kod, nic nemenim
      }
      else {
        // A start position past the end of the scan means the code is too short to be a card.
        if (pos >= code.length()) {
          if (msg) TngSwing.msgWarning(Nat.x("Načítaný kód je príliš krátky, nie je to zákaznícka karta"));
          return null;
        }
        else if (pos + len >= code.length()) {
          return code.substring(pos);
        }
        else {
          code = code.substring(pos, pos + len);
        }
      }
    }

    // Codes longer than 20 characters are rejected, both for typed codes and for cut barcodes.
    if (code.length() > 20) {
      if (msg) TngSwing.msgWarning(Nat.x("Načítaný kod zákazníckej karty %1 má viac ako 20 znakov", code));
      return null;
    }

    return code;
  }

  /**
   * Returns the connected master connection used for basket sales and open accounts, or throws a
   * TngMsgException whose text starts with the caller's operationImpossible phrase.
   */
  public static TngConnection getMasterOrException(String operationImpossible) throws Exception {
    TngConnection connection = KasaShare.getMasterUnsafe();
    if (connection == null) {
      throw new TngMsgException(operationImpossible + ".\n" + Nat.x("Pripojenie pre košíkový predaj a otvorené účty nie je nakonfigurované") + ".");
    }

    Date d;
    try {
      // Connects only when needed, then reads the database time from Oracle's dual table. Any
      // failure while connecting or querying is logged and turned into one user-facing message.
      if (!connection.isConnected()) {
        connection.connect();
      }
      d = (Date) connection.queryObject("SELECT SYSDATE FROM dual");
    }
    catch (Throwable e) {
      TngUtilities.exceptionLog(e);
      throw new TngMsgException(operationImpossible + ".\n" + Nat.x("Nie je možné vytvoriť pripojenie pre košíkový predaj a otvorené účty") + ".");
    }

    // The clock mismatch warning needs a difference above 60 seconds (see isDifferentTime) and
    // also depends on the stopwatch check with 60 minutes, which limits how often it can appear.
    if (isDifferentTime(d.getTime()) && stopwatchMasterTime.overMinutesAndStart(60)) {
      TngSwing.msgWarning(Nat.x("Dátum a čas na tomto počítači je iný ako v databáze pre košíkový predaj a otvorené účty"));
    }

    return connection;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static Api getApiOrException(String operationImpossible) throws Exception {
    Api api = KasaShare.getApi();
    if (api == null) {
      throw new TngMsgException(operationImpossible + ".\n" + Nat.x("Centrála nie je nakonfigurovaná") + ".");
    }
    if (api.isOffline()) {
      throw new TngMsgException(operationImpossible + ".\n" + Nat.x("Centrála nie je pripojená") + ".");
    }
    return api;
  }

  public static Api getApiOrWarning(String operationImpossible) {
    Api api = KasaShare.getApi();
    if (api == null) {
      TngSwing.msgWarning(operationImpossible + ".\n" + Nat.x("Centrála nie je nakonfigurovaná") + ".");
      return null;
    }
    if (api.isOffline()) {
      TngSwing.msgWarning(operationImpossible + ".\n" + Nat.x("Centrála nie je pripojená") + ".");
      return null;
    }
    return api;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static Version getVersionCentralaOrMsg() {
    Api api = KasaShare.getApi();
    if (api == null) {
      TngSwing.msgWarning(Nat.x("Centrála nie je nakonfigurovaná"));
      return null;
    }

    Version version = BackworkApi.getVersionCentrala();
    if (version == null) {
      TngSwing.msgWarning(Nat.x("Verzia centrálnej databázy ešte nebola zistená"));
      return null;
    }

    return version;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static Version readSchemaVersion(TngConnection connection, String project) throws Exception {
    SchemaInfo schemaInfo = SchemaAccessorSql.readSchemaInfo(connection);

    if (!project.equals(schemaInfo.project)) {
      throw new Exception(Nat.x("Databáza %1/%2 je určená pre projekt %3 a nie pre projekt %4", connection.getHost(), connection.getSchema(), schemaInfo.project, project));
    }

    return schemaInfo.version;
  }

  /**
   * The compareTo sign decides the branch. A program older than the schema opens the program
   * update panel and returns false. A newer program upgrades the schema and then archives the
   * config. Equal versions return true at once.
   */
  public static boolean upgradeSchemaOrActualizeAndRestart(Version schemaVersion, Version appVersion) {
    int cmp = appVersion.compareTo(schemaVersion);

    if (cmp < 0) {
      TngSwing.msgInfo(Nat.x("Verzia databázy je %1, program má verziu %2.\nJe potrebné vykonať aktualizáciu programu.", schemaVersion, appVersion));
      PanelConfigUpdate.runModal(false);
      return false;
    }

    if (cmp > 0) {
      // A 60 is passed to the delay panel along with the conversion notice, before
      // UpgradeSchema.upgrade runs.
      PanelMsgDelay.runModalInfo(Nat.x("Verzia databázy je %1, program má verziu %2.\nJe potrebné vykonať konverziu databázy.", schemaVersion, appVersion), 60);

      // A failed upgrade returns false before Archiver.cfgArchive, so the config is archived only
      // after a successful conversion.
      if (!UpgradeSchema.upgrade(schemaVersion, appVersion)) {
        return false;
      }

      Archiver.cfgArchive();

      return true;
    }

    return true;
  }

  /**
   * Returns null only when the schema version equals needVersion exactly; a mismatch or any read
   * error, including the wrong-project exception, comes back as message text.
   */
  public static String checkSchemaVersion(TngConnection connection, String project, Version needVersion) {
    try {
      Version schemaVersion = readSchemaVersion(connection, project);

      if (needVersion.compareTo(schemaVersion) == 0) return null; // ok

      return Nat.x("Verzia databázy je %1, požaduje sa verzia %2", schemaVersion, needVersion);
    }
    catch (Throwable e) {
      return Nat.x("Chyba pri zisťovaní verzie databázy:") + "\n" + TngUtilities.exceptionText(e);
    }
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static String createHitkeyText(int keyCode, int keyModifiers) {
    if (keyCode == 0) return null;

    String h;

    h = KeyEvent.getKeyText(keyCode);

    if (keyModifiers != 0) {
      h = KeyEvent.getKeyModifiersText(keyModifiers) + "+" + h;
    }

    return h;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static BigDecimal calcCenaBd5(BigDecimal cena, int dph) {
    return calcCenaBd5(cena, new BigDecimal(dph));
  }

  /**
   * Removes VAT from a gross price by dividing by (100 + rate) / 100. Example: 120 with rate 20
   * gives 120 / 1.20 = 100.00000, then TngUtilities.trimDecimals is called with bounds 2 and 5. A
   * zero price or zero rate returns the price unchanged.
   */
  public static BigDecimal calcCenaBd5(BigDecimal cena, BigDecimal dph) {
    if (cena == null || dph == null) return null;
    if (cena.signum() == 0 || dph.signum() == 0) return cena;

    BigDecimal ret;

    ret = dph.add(new BigDecimal(100));
    ret = ret.movePointLeft(2);
    ret = cena.divide(ret, 5, RoundingMode.HALF_UP);
    ret = TngUtilities.trimDecimals(ret, 2, 5);

    return ret;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static void checkConfig() {
    // Only warns and never blocks: a small screen with the touch panel on, and a country setting
    // that differs from the fiscal module. Each plugin then runs its own config check.
    if (Design.height <= 600 && KasaShare.config.touchPanel) {
      TngSwing.msgWarning(Nat.x("V konfigurácii je povolený dotykový displej a rozlíšenie monitora je príliš malé, niektoré okná nebudu zobrazené celé"));
    }

    //fiskalne podmienky musia byt rovnake ako fiskalny modul
    boolean fiskalCzech = KasaShare.fiskal.isCzech();
    if (isCzech() && !fiskalCzech) {
      TngSwing.msgWarning(Nat.x("Pokladnica má nastavené fiškálne podmienky pre Českú republiku, ale fiškálny modul je pre Slovenskú republiku"));
    }
    if (!isCzech() && fiskalCzech) {
      TngSwing.msgWarning(Nat.x("Pokladnica má nastavené fiškálne podmienky pre Slovenskú republiku, ale fiškálny modul je pre Českú republiku"));
    }

    Food.checkConfig();
    Ucet.checkConfig();
    Camarero.checkConfig();
    Nike.checkConfig();
    Coop.checkConfig();
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static boolean saveZrusenyDoklad(Voucher voucher) {
    try {
      voucher.typdokladu = 'A';
      voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
      voucher.zmazany = true;
      voucher.dandoklad = -1;
      voucher.suma = BigDecimal.ZERO;
      voucher.vystup = Voucher.VYSTUP_NO;
      voucher.saveAndCommit(KasaShare.connectionLocal);
      return true;
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static BarcodeItem findBarcode(String barcode, Voucher voucher) throws Exception {
    ArrayList<BarcodeItem> bis = new ArrayList<>();
    try {
      Barcode.findTovary(KasaShare.connectionLocal, barcode, bis);
    }
    catch (Throwable e) {
      String text = TngUtilities.exceptionText(e);
      TngSwing.msgError(text + ".\n" + Nat.x("Naskenovaný kód: %1", Barcode.getBarcodeShow(barcode)));
      return null;
    }

    if (bis.isEmpty()) {
      TngSwing.msgWarning(Nat.x("Nenájdený tovar pre čiarový kód %1", Barcode.getGtinSafe(barcode)));
      return null;
    }

    return PanelBarcodes.selectFromBarcodes(bis, voucher);
  }

  /**
   * Opens the price list chooser. An empty code turns the filter on when the panel shows, and
   * kodIsEan selects whether the code filters the "Ean" or the "Kod" column. Prices are taken for
   * the voucher's price group, accounting date, firm, branch and customer mail.
   */
  public static String cennik(Voucher voucher, String kodForFilter, boolean kodIsEan) {
    boolean filterOnShow = TngUtilities.isEmpty(kodForFilter);
    String filterField = kodIsEan ? "Ean" : "Kod";
    String filterValue = kodForFilter;
    String firma = voucher.getFirmaKodForCeny();
    String pobocka = voucher.getPobockaKodForCeny();
    return PanelCennikSelect.runModal(KasaShare.connectionLocal, Nat.x("Výber tovaru"), true, filterOnShow, true, voucher.censkup, voucher.getDateUct(), firma, pobocka, voucher.getZakaznikMail(), filterField, filterValue, null, false);
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static BigDecimal calcSumaItem(BigDecimal cena, BigDecimal mnozstvo) {
    if (cena == null || mnozstvo == null) return null;
    BigDecimal suma = cena.multiply(mnozstvo);
    return sumaDecimals(suma);
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static void setReportDodavatel(HashMap<String, Object> header) {
    Adresa adresaCentrala = KasaShare.config.adresaCentrala;
    header.put("DodavatelNazov", adresaCentrala.format(1));
    header.put("DodavatelInfo", getDodavatelInfo(adresaCentrala, KasaShare.config.adresaPobocka));
  }

  /**
   * Penale is set to zero first so every report header has the key, even with no customer. A firm
   * customer fills name, info, registration number and its own Penale when set; a card customer
   * adds the card line.
   */
  public static void setReportOdberatel(HashMap<String, Object> header, Zakaznik zakaznik) {
    header.put("Penale", BigDecimal.ZERO);

    if (zakaznik == null) return;

    if (zakaznik.isFirma()) {
      Firma odberatel = zakaznik.firma;
      header.put("OdberatelNazov", odberatel.formatHeadquarters(1));
      header.put("OdberatelInfo", getOdberatelInfo(odberatel));
      header.put("Evidcis", odberatel.evidcis);
      if (odberatel.penale != null) {
        header.put("Penale", odberatel.penale);
      }
    }

    if (zakaznik.isKarta()) {
      String kartaInfo = Nat.x("Karta: %1", zakaznik.kartaKod);
      kartaInfo = TngUtilities.strExt(zakaznik.kartaMeno, "\n", kartaInfo);
      header.put("OdberatelKarta", kartaInfo);
    }
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static void addReportRowExpand0(List<HashMap<String, Object>> rows, VoucherItem vi) {
    // A missing catalogue price counts as zero, so sumaSd is never null here and signum is safe.
    BigDecimal cenaCennikSd = KasaUtilities.nullToZero(vi.cennik);
    BigDecimal sumaSd = KasaUtilities.calcSumaItem(cenaCennikSd, vi.mnozstvo);

    if (vi.suma.signum() == 0 && sumaSd.signum() != 0) {
      BigDecimal cenaCennikBd = KasaUtilities.nullToZero(vi.cennikBezDph);
      BigDecimal sumaBd = KasaUtilities.calcSumaItem(cenaCennikBd, vi.mnozstvo);

      VoucherItem viItemPure = new VoucherItem();
      viItemPure.tovar = vi.tovar;
      viItemPure.predavac = vi.predavac;
      viItemPure.censkup = vi.censkup;
      viItemPure.akcia = vi.akcia;
      viItemPure.sadzbaDph = vi.sadzbaDph;
      viItemPure.flgDph = vi.flgDph;
      viItemPure.mnozstvo = vi.mnozstvo;
      viItemPure.suma = sumaSd;
      viItemPure.cennik = cenaCennikSd;
      viItemPure.cena_t = cenaCennikSd;
      viItemPure.cena = cenaCennikSd;
      viItemPure.sumaBezDph = sumaBd;
      viItemPure.cennikBezDph = cenaCennikBd;
      viItemPure.cena_tBezDph = cenaCennikBd;
      viItemPure.cenaBezDph = cenaCennikBd;
      viItemPure.znazov = vi.znazov;
      viItemPure.poznamka = vi.poznamka;
      viItemPure.zaruka = vi.zaruka;
      viItemPure.vyrcislo = vi.vyrcislo;
      rows.add(createReportRow(viItemPure));

      // The discount row gets a fresh goods record, so only code, name and PLU name are set; its
      // other goods fields stay unset.
      VoucherItem viItemZlava = new VoucherItem();
      VoucherTovar tovar = new VoucherTovar();
      tovar.kod = Nat.x("Zľava");
      tovar.nazov = vi.tovar.nazov;
      tovar.nazovPlu = vi.tovar.nazovPlu;
      viItemZlava.tovar = tovar;
      viItemZlava.predavac = vi.predavac;
      viItemZlava.censkup = vi.censkup;
      viItemZlava.akcia = vi.akcia;
      viItemZlava.sadzbaDph = vi.sadzbaDph;
      viItemZlava.flgDph = vi.flgDph;
      viItemZlava.mnozstvo = vi.mnozstvo;
      viItemZlava.suma = sumaSd.negate();
      viItemZlava.cennik = cenaCennikSd.negate();
      viItemZlava.cena_t = cenaCennikSd.negate();
      viItemZlava.cena = cenaCennikSd.negate();
      viItemZlava.sumaBezDph = sumaBd.negate();
      viItemZlava.cennikBezDph = cenaCennikBd.negate();
      viItemZlava.cena_tBezDph = cenaCennikBd.negate();
      viItemZlava.cenaBezDph = cenaCennikBd.negate();
      rows.add(createReportRow(viItemZlava));
    }
    else {
      rows.add(createReportRow(vi));
    }
  }

  /**
   * Maps one voucher item to the field names the report templates use. The Sd keys hold prices
   * with VAT and the Bd keys prices without VAT. Text fields are turned from null into empty
   * strings, while numeric fields are passed as they are, so they may be null.
   */
  public static HashMap<String, Object> createReportRow(VoucherItem vi) {
    HashMap<String, Object> row = new HashMap<>();

    row.put("Kod", vi.tovar.kod);
    row.put("Ean", TngUtilities.nullToEmpty(vi.tovar.ean));
    row.put("Nazov", TngUtilities.nullToEmpty(vi.getNazov(false)));
    row.put("SadzbaDph", vi.sadzbaDph);
    row.put("FlgDph", Character.toString(vi.flgDph));
    row.put("Zaruka", vi.tovar.zaruka);
    row.put("Mnozstvo", vi.mnozstvo);
    row.put("Mj", TngUtilities.nullToEmpty(vi.tovar.mj));
    row.put("CenaCennikovaSd", vi.cennik);
    row.put("CenaJednotkovaSd", vi.cena_t);
    row.put("CenaZlavnenaSd", vi.cena);
    row.put("SumaZlavnenaSd", vi.suma);
    row.put("CenaCennikovaBd", vi.cennikBezDph);
    row.put("CenaJednotkovaBd", vi.cena_tBezDph);
    row.put("CenaZlavnenaBd", vi.cenaBezDph);
    row.put("SumaZlavnenaBd", vi.sumaBezDph);
    row.put("Zlava", vi.zlava);
    row.put("Vyrcislo", TngUtilities.nullToEmpty(vi.vyrcislo));
    row.put("Expiracia", vi.zaruka);
    row.put("RecyklacnyPoplatok", vi.tovar.recyklacnyPoplatok);
    row.put("ColnySadzobnik", vi.tovar.colnySadzobnik);

    return row;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  private static String getDodavatelInfo(Adresa adresaCentrala, Adresa adresaPobocka) {
    if (adresaCentrala == null) return null;
    if (adresaPobocka == null) {
      return adresaCentrala.format(14);
    }

    String h;
    String centrala = adresaCentrala.format(10);
    String pobocka = adresaPobocka.format(7);

    h = centrala + "\n\n";
    h += Nat.x("Pobočka:") + "\n";
    h += pobocka;
    return h;
  }

  private static String getOdberatelInfo(Firma odberatel) {
    if (odberatel == null || !odberatel.isFirma()) return null;
    if (!odberatel.isPobocka()) {
      return odberatel.formatHeadquarters(14);
    }

    String h;
    String hquarters = odberatel.formatHeadquarters(10);
    String delivery = odberatel.formatDelivery(7);

    h = hquarters + "\n\n";
    h += Nat.x("Pobočka:") + "\n";
    h += delivery;
    return h;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static void restart() {
    restart(null);
  }

  /**
   * Closes the program (failures there are only logged), writes restart.bat, opens it through the
   * desktop and always exits in finally, even when writing the script fails.
   */
  public static void restart(List<String> removeFiles) {
    try {
      Kasa.getInstance().closeAllBeforeExit();
    }
    catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }

    try {
      File bat = new File("restart.bat");
      PrintStream s = new PrintStream(new FileOutputStream(bat, false));
      s.println("@title Restart programu PCKASA");
      s.println("@echo Pockajte prosim, prebieha restart programu PCKASA");
      // Pinging localhost six times waits about five seconds, giving this process time to exit
      // before the listed files are deleted and kasa.exe starts again with the current screen
      // width and height; the script then deletes itself.
      s.println("@ping 127.0.0.1 -n 6 -w 1000 > nul");
      if (removeFiles != null) {
        for (int i = 0; i < removeFiles.size(); i++) {
          s.println("@del " + removeFiles.get(i));
        }
      }
      s.println("@cmd /C kasa.exe width=" + Design.width + " height=" + Design.height);
      s.println("@del restart.bat");
      s.flush();
      s.close();

      Desktop.getDesktop().open(bat);
    }
    catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
    finally {
      System.exit(0);
    }
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static boolean showWeb(String url) {
    try {
      URI uri = new URI(url);
      Desktop desktop = Desktop.getDesktop();
      desktop.browse(uri);
      return true;
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(new Exception(Nat.x("Nie je možné zobraziť WEB stránku %1", url), e));
      return false;
    }
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static List<String> loadPoznamky() {
    ArrayList<String> poznamky = new ArrayList<>();
    try {
      KasaShare.connectionLocal.addQueryRows(poznamky, "SELECT popis FROM c_popisy WHERE kod='ECR' AND popis IS NOT NULL ORDER BY popis");
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return poznamky;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static boolean tovarySelector(TngConnection connection, String filter, List<VoucherItem> source, List<VoucherItem> selected) throws Exception {
    selected.clear();
    if (filter == null || filter.isEmpty() || filter.equals("1=1")) return true;

    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("SELECT null FROM tovary WHERE xx=? and (" + filter + ")");
      for (int i = 0; i < source.size(); i++) {
        VoucherItem vi = source.get(i);
        st.setString(1, vi.tovar.kod);
        ResultSet rs = connection.executeQuery(st);
        if (rs.next()) {
          selected.add(vi);
        }
      }
    }
    finally {
      connection.close(st);
    }

    return false;
  }

  /**
   * Both checks run the pasted filter against a condition no row can meet (1=0 for goods, xx='xx'
   * for firms), so only the SQL's validity is tested. An empty filter counts as valid, and any
   * error gives false.
   */
  public static boolean checkFilterTovary(TngConnection connection, String filter) {
    if (TngUtilities.isEmpty(filter)) return true;

    try {
      connection.exec("SELECT COUNT(*) FROM TOVARY WHERE 1=0 and (" + filter + ")");
      return true;
    }
    catch (Throwable e) {
      return false;
    }
  }

  public static boolean checkFilterFirmy(TngConnection connection, String filter) {
    if (TngUtilities.isEmpty(filter)) return true;

    try {
      connection.exec("SELECT COUNT(*) FROM FIRMY WHERE xx='xx' and (" + filter + ")");
      return true;
    }
    catch (Throwable e) {
      return false;
    }
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static boolean sendMail(String title, String defaultRecipients, String subject, String message, List<File> files) {
    TngSmtp smtp = KasaShare.createSmtp();
    if (smtp == null) {
      TngSwing.msgWarning(Nat.x("Odosielanie mailov nie je povolené"));
      return false;
    }

    String recipients = PanelMailRecipeints.runModal(title, defaultRecipients, true);
    if (recipients == null) return false;
    smtp.addRecipients(recipients);

    smtp.setSubject(subject);

    smtp.setMessage(message);

    smtp.addFiles(files);

    try {
      WindowWorker.execute(Nat.x("Odosielanie mailu"), () -> smtp.post());
      return true;
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }

    return false;
  }

  /**
   * The report locale is always Slovak, whatever the country setting; USER is taken from the
   * current cashier.
   */
  public static HashMap<String, Object> createReportParams() {
    HashMap<String, Object> params = new HashMap<>();
    params.put("PROGRAM", AppInfo.APPLICATION_VERSION);
    params.put("USER", KasaShare.getPokladnik().meno);
    params.put("REPORT_LOCALE", new Locale("sk", "SK"));
    return params;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static boolean verifyServicePassword() {
    try {
      if (stopwatchVerifyServicePassword.getMinutes() < 3) {
        stopwatchVerifyServicePassword.start();
        return true;
      }

      if (!PanelServisneHeslo.runModal()) {
        return false;
      }

      stopwatchVerifyServicePassword.start();
      return true;
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static void onIdleActualizeTime() {
    if (!canActualizeTime) return;

    Api api = KasaShare.getApi();
    if (api == null) return;

    if (KasaShare.getPokladnik().isNobody()) return;

    if (!BackworkApi.isTimeDifferent()) return;

    if (!stopwatchActualizeTime.overMinutesAndStart(60)) return;

    String title = Nat.x("Aktualizácia systémového času podľa centrály");

    long timeCentrala;
    long oldTime;
    long startPoint;

    try {
      TngWaitCursor.setOn();

      String h = Nat.x("Dátum a čas na tomto počítači je iný ako na centrále.\nŽeláte si spustiť aktualizáciu času?");
      if (!PanelMsgDelay.runModalAsk(title, h, 180)) {
        MessageUtilities.saveAndCommit("DATUM_CAS", 1, title, Nat.x("Zamietnutá používateľom"), true);
        return;
      }

      // Central time is read from the API, then the local wall clock and a nanoTime start point
      // are saved before the date and time commands run, each with a 20-second limit. Date is set
      // before time.
      DataInfo info = api.loadInfo();
      timeCentrala = info.oracleTime.getTime();

      oldTime = System.currentTimeMillis();
      startPoint = System.nanoTime();

      String cmdTime = "cmd /C time " + TngUtilities.dateTimeToStr(timeCentrala, new SimpleDateFormat("HH:mm:ss"));
      String cmdDate = "cmd /C date " + TngUtilities.dateTimeToStr(timeCentrala, new SimpleDateFormat("dd-MM-yyyy"));
      CommandLine c = new CommandLine();
      c.runProcessAndWait(cmdDate, 20, TimeUnit.SECONDS);
      c.runProcessAndWait(cmdTime, 20, TimeUnit.SECONDS);

    }
    catch (Throwable e) {
      canActualizeTime = false; // uz viac nebudem skusat

      MessageUtilities.saveAndCommit("DATUM_CAS", 2, title, TngUtilities.exceptionText(e), true);
      TngSwing.exceptionShow(e);
      return;
    }
    finally {
      TngWaitCursor.setOff();
    }

    // The expected current time is the central time plus the time spent since the start point,
    // measured with nanoTime so that the clock change itself does not affect it. If the local
    // clock still differs by more than 60 seconds, the change is treated as failed and not
    // retried.
    long newTime = timeCentrala + (System.nanoTime() - startPoint) / 1_000_000;

    if (isDifferentTime(newTime)) {
      canActualizeTime = false; // uz viac nebudem skusat

      MessageUtilities.saveAndCommit("DATUM_CAS", 2, title, Nat.x("Zmena systémového času neprebehla"), true);
      TngSwing.msgError(Nat.x("Zmena systémového času neprebehla. Skontrolujte či máte požadované oprávnenie."));
      return;
    }

    String info = Nat.x("Zmena dátumu a času z %1 na %2", TngUtilities.dateTimeToStr(oldTime), TngUtilities.dateTimeToStr(timeCentrala));

    MessageUtilities.saveAndCommit("DATUM_CAS", 0, title, info, true);
  }

  /**
   * Difference in whole seconds, truncated and taken as absolute: 61500 ms gives 61, so true;
   * 60999 ms gives 60, so false.
   */
  public static boolean isDifferentTime(long serverTime) {
    long localTime = System.currentTimeMillis();
    long diff = (localTime - serverTime) / 1000;
    diff = diff < 0 ? -diff : diff;
    return diff > 60; // diferencia v sekundach
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static boolean licenceCheckWithExpireCome() {
    stopwatchLicenceCheck.start();

    String h;

    h = KasaShare.checkLicence();
    if (h != null) {
      TngSwing.msgWarning(h);
      String details = Nat.x("Program je v DEMO režime");
      MessageUtilities.saveAndCommit("LICENCIA", 1, h, details, true);
      return false;
    }

    h = KasaShare.getLicence().checkExpireCome();
    if (h != null) {
      TngSwing.msgWarning(h);
      String details = Nat.x("Po skončení platnosti licenčného kľúča bude program v DEMO režime");
      MessageUtilities.saveAndCommit("LICENCIA", 1, h, details, true);
    }

    return true;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static void checkAfterNewVoucher() {
    try {
      TngWaitCursor.setOn();

      checkSilentForCentrala();
      checkLicence();

      if (EetUtilities.stopwatchVerified.overMinutesAndStart(30)) {
        checkNeodoslaneDokladyIfNeedAndShow();
      }

      checkNevytlaceneDokladyAndShow();
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    finally {
      TngWaitCursor.setOff();
    }
  }

  /**
   * The check before the daily overview also shows open accounts and unsent vouchers every time.
   * It returns false only when the user chose to view unprinted vouchers; errors return true so
   * the overview can go on.
   */
  public static boolean checkBeforePrehladDen() {
    try {
      TngWaitCursor.setOn();

      checkSilentForCentrala();
      checkLicence();

      checkUctyIfNeedAndShow();

      checkNeodoslaneDokladyIfNeedAndShow();
      return checkNevytlaceneDokladyAndShow();
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return true;
    }
    finally {
      TngWaitCursor.setOff();
    }
  }

  /**
   * Holds when the silent checks last ran; null before the first run.
   */
  private static Date lastCheckForCentrala = null;

  /**
   * Runs at most once per calendar date, as decided by TngUtilities.dateCompare. It logs KONTROLA
   * messages with toYesterday set, so only vouchers before today's accounting date count.
   */
  private static void checkSilentForCentrala() {
    Date currentDate = new Date();
    if (TngUtilities.dateCompare(KasaUtilities.lastCheckForCentrala, currentDate) == 0) return;
    KasaUtilities.lastCheckForCentrala = currentDate;

    boolean toYesterday = true;

    if (Ucet.isEnabled()) {
      checkMessage(Ucet.checkUcty(toYesterday), Nat.x("Kontrola otvorených účtov"), Nat.x("Žiaden otvorený účet"));
    }

    if (KasaShare.fiskal.useEet()) {
      checkMessage(EetUtilities.checkNeodoslaneDoklady(toYesterday), Nat.x("Kontrola neodoslaných dokladov"), Nat.x("Doklady sú odoslané"));
    }

    checkMessage(checkNevytlaceneDoklady(toYesterday), Nat.x("Kontrola nevytlačených dokladov"), Nat.x("Doklady sú vytlačené"));
  }

  /**
   * A null result is logged as success at level 0 with successDetail; otherwise the result text is
   * logged at level 1.
   */
  private static void checkMessage(CheckResult r, String title, String successDetail) {
    if (r == null) {
      MessageUtilities.saveAndCommit("KONTROLA", 0, title, successDetail, true);
    }
    else {
      MessageUtilities.saveAndCommit("KONTROLA", 1, title, r.text, true);
    }
  }

  /**
   * Runs the full licence check when the stopwatch shows 24 hours passed.
   */
  private static void checkLicence() {
    if (stopwatchLicenceCheck.overMinutesAndStart(24 * 60)) {
      licenceCheckWithExpireCome();
    }
  }

  private static void checkUctyIfNeedAndShow() {
    if (!Ucet.isEnabled()) return;
    CheckResult r = Ucet.checkUcty(false);
    if (r != null) r.show();
  }

  private static void checkNeodoslaneDokladyIfNeedAndShow() {
    if (!KasaShare.fiskal.useEet()) return;
    CheckResult r = EetUtilities.checkNeodoslaneDoklady(false);
    if (r != null) r.show();
  }

  /**
   * Returns true to let the caller continue when there is nothing unprinted, when the query failed
   * (the error is shown), or when the user declines to view. It returns false after the
   * unprinted-voucher view has been opened from the oldest accounting date.
   */
  private static boolean checkNevytlaceneDokladyAndShow() {
    CheckResult r = checkNevytlaceneDoklady(false);
    if (r == null) return true;

    if (r.error != null) {
      TngSwing.exceptionShow(r.error);
      return true;
    }

    if (!TngSwing.msgAsk(r.text + ".\n" + Nat.x("Želáte si zobraziť nevytlačené doklady?"))) return true;

    PanelDokladyView.runModalViewUnprinted(r.minDateUct);
    return false;
  }

  /**
   * Counts headers from the accounting date minus the configured check days that are neither
   * deleted nor marked, with dandoklad 0. A count of zero gives null; a query error comes back
   * inside a CheckResult rather than being thrown.
   */
  private static CheckResult checkNevytlaceneDoklady(boolean toYesterday) {
    TngConnection connection = KasaShare.connectionLocal;
    PreparedStatement st = null;
    try {
      int kontrolaDni = KasaShare.config.getKontrolaDni();

      Date dateUct = calcDateUctAcutal();
      Date dateKontrola = TngUtilities.dateAddDays(dateUct, -kontrolaDni);

      String sql = "SELECT COUNT(*),MIN(datum),MIN(xid),SUM(suma) FROM pckasadokh H WHERE H.datum>=? AND H.zmazany IS NULL AND H.dandoklad=0";
      // With toYesterday, the second bind excludes the current accounting day, so parameter 2 is
      // set only in that case.
      if (toYesterday) sql += " AND datum<?";
      st = connection.prepareStatement(sql);
      st.setDate(1, TngConnection.getSqlDateOnly(dateKontrola));
      if (toYesterday) st.setDate(2, TngConnection.getSqlDateOnly(dateUct));
      ResultSet rs = connection.executeQuery(st);

      rs.next();

      int count = rs.getInt(1);
      if (count == 0) return null;

      // MIN(datum) is the earliest accounting date, used to open the view; MIN(xid) is read as a
      // timestamp and used as the oldest voucher's real time in the message.
      Date minDateUct = rs.getTimestamp(2);
      Date minTimeReal = rs.getTimestamp(3);
      BigDecimal sum = rs.getBigDecimal(4);

      String x = infoDokladDelay(minTimeReal);

      String h;
      h = Nat.x("Nevytlačené doklady od %1, počet %2 v sume %3", TngUtilities.dateToStr(dateKontrola), count, TngUtilities.numberToString(sum, 2)) + ", ";
      h += x;

      return new CheckResult(h, minTimeReal, minDateUct);
    }
    catch (Throwable e) {
      return new CheckResult(Nat.x("Chyba pri zisťovaní nevytlačených dokladov"), e);
    }
    finally {
      connection.close(st);
    }
  }

  /**
   * Describes how long ago the oldest voucher was made, both as a date-time and as a spelled-out
   * delay.
   */
  public static String infoDokladDelay(Date minDokladTime) {
    int minutes = TngUtilities.dateDifferenceMinutes(System.currentTimeMillis(), minDokladTime.getTime());
    String datetime = TngUtilities.dateTimeToStr(minDokladTime, KasaUtilities.fmtDateHm);
    String delayInfo = minutyToStrExt(minutes);
    return Nat.x("najstarší doklad %1 (%2)", datetime, delayInfo);
  }

  /**
   * Splits minutes into days, hours and minutes and skips zero parts. Example: 1565 minutes gives
   * 1 day, 125 minutes left, then 2 hours and 5 minutes, so "1 deň a 2 hodiny a 5 minút". Under
   * one minute gives a fixed text instead.
   */
  private static String minutyToStrExt(int minutes) {
    if (minutes < 1) {
      return Nat.x("necelá minúta");
    }

    int dd = minutes / (24 * 60);
    int minday = minutes - dd * 60 * 24;
    int hh = minday / 60;
    int mm = minday - hh * 60;

    StringBuilder h = new StringBuilder();

    if (dd > 0) {
      h.append(regionalNumber(dd, Nat.x("deň"), Nat.x("dni"), Nat.x("dní")));
    }

    if (hh > 0) {
      if (h.length() != 0) h.append(" a ");
      h.append(regionalNumber(hh, Nat.x("hodina"), Nat.x("hodiny"), Nat.x("hodín")));
    }

    if (mm > 0) {
      if (h.length() != 0) h.append(" a ");
      h.append(regionalNumber(mm, Nat.x("minúta"), Nat.x("minúty"), Nat.x("minút")));
    }

    return h.toString();
  }

  /**
   * Chooses the noun form by count: 1 gets the singular, 2 to 4 the second form, and every other
   * value the third.
   */
  private static String regionalNumber(int value, String one, String from2To4, String up4) {
    if (value == 1) return Integer.toString(value) + " " + one;
    else if (value >= 2 && value <= 4) return Integer.toString(value) + " " + from2To4;
    else return Integer.toString(value) + " " + up4;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static Date calcDateUctAcutal() {
    int posunMinutes = KasaShare.config.obchodnyDenZaciatok;
    long time = System.currentTimeMillis();
    if (posunMinutes != 0) time -= (long) posunMinutes * 60 * 1000;
    return TngUtilities.dateOnly(new Date(time));
  }

  /**
   * Same shift as calcDateUctAcutal, with a further beforeMinutes taken off before the date is
   * cut.
   */
  public static Date calcDateUctBack(int beforeMinutes) {
    int posunMinutes = KasaShare.config.obchodnyDenZaciatok;
    long time = System.currentTimeMillis();
    if (posunMinutes != 0) time -= (long) posunMinutes * 60 * 1000;
    time -= (long) beforeMinutes * 60 * 1000;
    return TngUtilities.dateOnly(new Date(time));
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static boolean needRoundHotovost(boolean ifo) {
    if (ifo) return false;
    if (isCzech()) return true;
    return KasaShare.config.zaokruhlenieNa5Centov;
  }

  public static BigDecimal roundHotovost(BigDecimal suma, boolean ifo) {
    return isCzech() ? roundHotovostCz(suma, ifo) : roundHotovostSk(suma, ifo);
  }

  /**
   * Czech cash is rounded to whole units with half up on the absolute value, and the sign is put
   * back afterwards. A nonzero amount never rounds to zero: 0.40 gives 1.00 and -0.30 gives -1.00,
   * while 12.49 gives 12.00.
   */
  private static BigDecimal roundHotovostCz(BigDecimal suma, boolean ifo) {
    if (suma == null || suma.signum() == 0) return suma;
    if (ifo) return suma;

    boolean negative = suma.signum() < 0;
    if (negative) suma = suma.negate();

    suma = suma.setScale(0, RoundingMode.HALF_UP);
    if (suma.signum() == 0) suma = BigDecimal.ONE;
    if (negative) suma = suma.negate();

    suma = suma.setScale(2, RoundingMode.HALF_UP);

    return suma;
  }

  /**
   * Step used for Slovak cash rounding.
   */
  private static final BigDecimal CENT_5 = new BigDecimal("0.05");

  /**
   * Rounds the absolute value to the nearest 0.05 by dividing, rounding the quotient half up and
   * multiplying back: 1.23 / 0.05 = 24.6, rounded to 25, gives 1.25. A small nonzero amount such
   * as 0.02 becomes 0.05, not zero.
   */
  private static BigDecimal roundHotovostSk(BigDecimal suma, boolean ifo) {
    if (suma == null || suma.signum() == 0) return suma;
    if (ifo) return suma;
    if (!KasaShare.config.zaokruhlenieNa5Centov) return suma;

    boolean negative = suma.signum() < 0;
    if (negative) suma = suma.negate();

    BigDecimal divided = suma.divide(CENT_5, 0, BigDecimal.ROUND_HALF_UP);
    suma = divided.multiply(CENT_5);
    if (suma.signum() == 0) suma = CENT_5;

    if (negative) suma = suma.negate();

    suma = suma.setScale(2, RoundingMode.HALF_UP);

    return suma;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static boolean desktopPrintFile(File file) {
    if (!file.isFile()) {
      TngSwing.msgWarning(Nat.x("Nie je možné vytlačiť súbor %1, súbor neexistuje", file.getAbsolutePath()));
      return false;
    }

    try {
      if (!Desktop.isDesktopSupported()) {
        TngSwing.msgWarning(Nat.x("Nie je možné vytlačiť súbor %1, systém nepodporuje takúto operáciu", file.getAbsolutePath()));
        return false;
      }

      Desktop.getDesktop().print(file);
      return true;
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  private static final long MILIS_IN_DAY = 1000 * 60 * 60 * 24;

  /**
   * Appends one print line for each extra discount, with code, name, quantity, VAT rate and both
   * sums. The VAT flag comes from the voucher default, and price fields are left unset.
   */
  public static void addExtraZlavyToPrintItems(List<VoucherItem> printItems, Voucher voucher) {
    List<VoucherExtraZlava> extraZlavy = voucher.extraZlavy;
    for (int i = 0; i < extraZlavy.size(); i++) {
      VoucherExtraZlava extra = extraZlavy.get(i);

      VoucherItem vi = new VoucherItem();

      VoucherTovar tovar = new VoucherTovar();
      tovar.kod = extra.extraKod;
      tovar.nazov = extra.nazov;
      vi.tovar = tovar;

      vi.mnozstvo = extra.mnozstvo;
      vi.sadzbaDph = extra.sadzbaDph;
      vi.flgDph = voucher.getDefaultFlgDph();

      vi.suma = extra.sumaZlava;
      vi.sumaBezDph = extra.sumaZlavaBd;

      printItems.add(vi);
    }
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static String encryptPassword(String pswd) throws Exception {
    TngCrypt c = new TngCrypt();
    return c.encrypt(pswd);
  }

  /**
   * An empty stored value or a decryption failure falls back to defPswd; failures are logged.
   */
  public static String decryptPassword(String pswdCrypted, String defPswd) {
    try {
      if (pswdCrypted == null || pswdCrypted.isEmpty()) return defPswd;
      TngCrypt c = new TngCrypt();
      return c.decrypt(pswdCrypted);
    }
    catch (Throwable e) {
      TngUtilities.exceptionLog(e);
      return defPswd;
    }
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static boolean sendMailHotovostnaFaktura(Voucher voucher, boolean mandatory) {
    File filePdfTmp = null;

    try {
      TngSmtp smtp = KasaShare.createSmtp();
      if (smtp == null) {
        throw new Exception(Nat.x("Odosielanie mailov nie je v programe povolené"));
      }

      ReportFile rfile = PrintFakturaPredaj.selectReport(mandatory);
      if (rfile == null) return false;

      String namePdfInMail = "faktura_" + voucher.faktura + ".pdf";
      filePdfTmp = File.createTempFile("faktura_", null);
      File filePdfFinal = filePdfTmp;

      // Creating the PDF, filling the message and posting all run inside the WindowWorker task.
      WindowWorker.Task r = () -> {
        PrintFakturaPredaj.createPdfForce(rfile, filePdfFinal, voucher);

        smtp.addRecipients(voucher.getVoucherMail());

        smtp.setSubject(Nat.nox("HOTOVOSTNÍ FAKTURA %1", voucher.faktura));

        smtp.setMessage(Nat.nox("Dobrý den,\nv příloze zasíláme dokument hotovostní faktury."));

        smtp.addFile(filePdfFinal, namePdfInMail);

        smtp.post();
      };

      WindowWorker.execute(Nat.x("Odosielanie mailu"), r);
      return true;
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
    finally {
      // The temporary PDF is deleted in finally on every path after it has been created.
      if (filePdfTmp != null) filePdfTmp.delete();
    }
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static String filterTovaryNazovAliasT(String value) {
    if (value == null || value.isEmpty()) return null;

    String filter;

    filter = Filter.containsInsensitive("T.nazov", value);

    if (KasaShare.voucherPrint.tlacNazovPlu) {
      filter = "(" + filter + " or " + Filter.containsInsensitive("T.nazovplu", value) + ")";
    }

    return filter;
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static void sendException(Throwable e) {
    Api api = KasaShare.getApi();
    if (api == null || api.isOffline()) return;

    int i = 0;
    while (e != null && i < 50) {
      if (e instanceof TngSqlException) {
        TngSqlException er = (TngSqlException) e;
        ApiPckasa.sendError(api, er.getShortText(), new Date());
        break;
      }
      else if (e instanceof SQLException) {
        ApiPckasa.sendError(api, e.toString(), new Date());
        break;
      }
      e = e.getCause();
      i++;
    }
  }

//-----------------------------------------------------------------------------
//
//-----------------------------------------------------------------------------

  public static void onIdleDeleteOldLogs() {
    // Runs at most every 2 hours, removing up to 20 log files older than 365 days on each run.
    if (!stopwatchDeleteOldLogs.overMinutesAndStart(2 * 60)) {
      return;
    }

    deleteOldLogs(365, 20);
  }

  private static void deleteOldLogs(int daysBack, int maxFiles) {
    try {
      // Windows under 3 days are ignored.
      if (daysBack < 3) return;

      long maxModifiedTime = System.currentTimeMillis() - (long) daysBack * MILIS_IN_DAY;
      FileFilter filter = file -> {
        String name = file.getName().toLowerCase();
        return name.endsWith(".log") && file.lastModified() < maxModifiedTime;
      };

      File[] files = TngUtilities.LOG_DIR.listFiles(filter);
      if (files == null || files.length == 0) return;

      // Oldest files are deleted first, so the per-run limit removes the oldest ones; a file that
      // cannot be deleted is logged and the loop moves on.
      Arrays.sort(files, Comparator.comparingLong(File::lastModified));

      for (int i = 0; i < files.length && i < maxFiles; i++) {
        File f = files[i];
        try {
          Files.delete(f.toPath());
        }
        catch (Throwable e) {
          TngUtilities.exceptionLog(new Exception(Nat.x("Nie je možné zmazať starý LOG súbor %1", f.getAbsolutePath()), e));
        }
      }
    }
    catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
  }

}
