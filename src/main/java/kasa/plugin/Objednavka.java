/*
 * Holds a received order from the central server. load reads the header from orders_view by xx
 * after clearing all fields, so exists reflects the last load. insertToVoucher adds the remaining
 * quantities of the order lines to a voucher through loadRows, skipping lines already on it.
 * createAndPrintVoucher builds a new voucher that way and saves it. changeRsstavWithChoose lets
 * the cashier pick a status and writes it to the central server.
 */
package kasa.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherSaver;
import kasa.Zakaznik;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiPckasa;
import kasa.library.api.ApiSql;
import kasa.library.api.RecordProcess;
import kasa.library.api.Values;
import kasa.swing.TngSwing;

/**
 * Prijatá objednávka (OBP) z centrály.
 */
public final class Objednavka {

  /** Stavy vybavenia objednávky, ktoré môže nastaviť pokladník. */
  public static final String[] RSSTAVY = {"N", "P", "V"};

  /**
   * Unknown codes are returned unchanged, and null stays null.
   */
  public static String getRsstavNazov(String rsstav) {
    if ("N".equals(rsstav)) return Nat.x("Nová");
    if ("P".equals(rsstav)) return Nat.x("Pripravená");
    if ("V".equals(rsstav)) return Nat.x("Vydaná");
    return rsstav;
  }

  public boolean exists;
  public String xx;
  public String doklad;
  public Date datum;
  public String firma;
  public String pobocka;
  public String meno;
  public String telefon;
  /** Predajňa, na ktorú je objednávka. */
  public String xp;
  public String rsstav;
  public boolean vybavena;
  /** Spôsob úhrady: 'V' vystaviť doklad z objednávky, inak položky na účtenku. */
  public char sp_uhrady;
  public BigDecimal suma;
  public String poznamka;

  /**
   * xx is kept so reload can load the same order again.
   */
  public void init() {
    exists = false;
    doklad = null;
    datum = null;
    firma = null;
    pobocka = null;
    meno = null;
    telefon = null;
    xp = null;
    rsstav = null;
    vybavena = false;
    sp_uhrady = '\0';
    suma = null;
    poznamka = null;
  }

  public void load(Api api, String xx) throws Exception {
    init();
    this.xx = xx;

    HashMap<String, String> parameters = PckasaScript.params("orders_view", Filter.equals("xx", xx), "xx");
    Values values = ApiSql.selectOneRow(api, parameters);
    if (values == null) return;

    doklad = values.getStrNotNull("doklad");
    datum = values.getDateOnlyNotNull("datum");
    firma = values.getStrCanNull("firma");
    pobocka = values.getStrCanNull("pobocka");
    meno = values.getStrCanNull("meno");
    telefon = values.getStrCanNull("telefon");
    xp = values.getStrCanNull("xp");
    rsstav = values.getStrCanNull("rsstav");
    // Only "A" marks the order as done; null or any other value gives false.
    vybavena = "A".equals(values.getStrCanNull("vybavena"));
    // An empty value gives '\0'.
    sp_uhrady = TngUtilities.strFirstChar(values.getStrCanNull("sp_uhrady"), '\0');
    suma = values.getNumberCanNull("suma");
    poznamka = TngUtilities.strCrLf2Lf(values.getStrCanNull("poznamka"));
    exists = true;
  }

  /**
   * Uses the xx from the last load; before any load it is null.
   */
  public void reload(Api api) throws Exception {
    load(api, xx);
  }

  /** XX riadkov objednávok, ktoré už sú v doklade. */
  public static List<String> createListObpxx(Voucher voucher) {
    // Collects, in voucher order, the order line xx of every row that came from an order; passed
    // back as listObpxx so those lines are not added twice.
    List<String> list = new ArrayList<>();
    for (int i = 0; i < voucher.count(); i++) {
      String obpXx = voucher.get(i).obpXx;
      if (obpXx != null) list.add(obpXx);
    }
    return list;
  }

  /**
   * Vloží do dokladu nevydané množstvá riadkov objednávky, okrem riadkov už v doklade;
   * prázdnemu dokladu nastaví zákazníka objednávky.
   */
  public void insertToVoucher(Api api, Voucher voucher, List<String> listObpxx) throws Exception {
    // Rows are created with the voucher's price group so their prices match the rest of the
    // voucher.
    List<VoucherItem> rows = loadRows(api, listObpxx, voucher.censkup);
    if (rows.isEmpty()) {
      TngSwing.msgWarning(Nat.x("Z objednávky nie je možné pridať žiadnu položku do predaja"));
      return;
    }
    // The customer is set only on an empty voucher with no customer and only when the firm is
    // found locally. Otherwise the rows are still added without it.
    if (voucher.count() == 0 && voucher.getZakaznik() == null && !TngUtilities.isEmpty(firma)) {
      Zakaznik z = new Zakaznik();
      if (z.firma.load(KasaShare.connectionLocal, firma, pobocka)) voucher.setZakaznik(z);
    }
    for (VoucherItem vi : rows) voucher.add(vi);
  }

  private List<VoucherItem> loadRows(Api api, List<String> listObpxx, String censkup) throws Exception {
    List<VoucherItem> rows = new ArrayList<>();
    RecordProcess rp = (count, row, values) -> {
      String rxx = values.getStrNotNull("xx");
      BigDecimal mnzost = values.getNumberCanNull("mnzost");
      // Skips lines already on the voucher and lines whose remaining quantity is missing, zero or
      // negative.
      if (listObpxx.contains(rxx) || mnzost == null || mnzost.signum() <= 0) return;

      VoucherItem vi = VoucherItem.create(values.getStrNotNull("kod"), mnzost, censkup);
      vi.obpXx = rxx;
      // The line description becomes the item note, cut to 250 characters.
      vi.poznamka = TngUtilities.strLeft(values.getStrCanNull("popis"), 250);
      vi.str = values.getStrCanNull("str");
      vi.zak = values.getStrCanNull("zak");
      vi.kp = values.getStrCanNull("kp");
      BigDecimal cena = values.getNumberCanNull("cenasdph");
      // A binding price is used only when flagged "A" and present. The net price comes from the
      // gross as cena * 100 / (100 + sadzba) to 4 decimals, e.g. 12.10 at 21 gives 10.0000.
      if ("A".equals(values.getStrCanNull("zavazna")) && cena != null) {
        BigDecimal sadzba = vi.tovar.sadzbaDph;
        BigDecimal bdph = cena.multiply(new BigDecimal(100)).divide(new BigDecimal(100).add(sadzba), 4, RoundingMode.HALF_UP);
        vi.setCenaZavazna(cena, bdph, sadzba);
      }
      // adjust runs after all fields, including a binding price, are set.
      vi.adjust();
      rows.add(vi);
    };

    // Lines are filtered by the order xx in R.xh and read in R.xn order.
    HashMap<String, String> parameters = PckasaScript.params("order_view", Filter.equals("R.xh", xx), "R.xn");
    ApiSql.select(api, parameters, rp);
    return rows;
  }

  /**
   * Vystaví a vytlačí doklad z položiek objednávky (spôsob úhrady 'V').
   */
  public boolean createAndPrintVoucher(Api api) throws Exception {
    Voucher voucher = new Voucher();
    // The exclusion list is empty, so every line with a remaining quantity is added, and the new
    // empty voucher can receive the order's customer.
    insertToVoucher(api, voucher, new ArrayList<>());
    // When nothing could be added, the warning has already been shown and nothing is saved.
    if (voucher.count() == 0) return false;
    voucher.poznamka = Nat.x("Objednávka %1", doklad);
    // Prices not yet known are recalculated from the local database before saving.
    voucher.recalcCenyUnknown(KasaShare.connectionLocal);
    return VoucherSaver.saveVoucher(voucher, false);
  }

  /**
   * Ponúkne stavy vybavenia a zvolený stav zapíše na centrálu; false pri zrušení.
   */
  public boolean changeRsstavWithChoose(Api api) throws Exception {
    String[] nazvy = new String[RSSTAVY.length];
    // Names are built in the same order as RSSTAVY, so the index of the chosen name maps back to
    // its code.
    for (int i = 0; i < RSSTAVY.length; i++) nazvy[i] = getRsstavNazov(RSSTAVY[i]);
    Object sel = JOptionPane.showInputDialog(TngSwing.mainWindow, Nat.x("Stav objednávky %1", doklad), Nat.x("Zmena stavu objednávky"),
      JOptionPane.QUESTION_MESSAGE, null, nazvy, getRsstavNazov(rsstav));
    // A cancelled dialog returns null and nothing is written.
    if (sel == null) return false;
    String novy = RSSTAVY[Arrays.asList(nazvy).indexOf(sel)];
    // Choosing the current status writes nothing and returns false.
    if (novy.equals(rsstav)) return false;
    ApiPckasa.changeOrderRsstav(api, xx, novy);
    return true;
  }

}
