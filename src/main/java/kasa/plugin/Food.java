/*
 * Static logic for the FOOD module of the cash register. Public static configuration fields, which
 * are not assigned in this class, decide what the mode checks (isKosik..., canMenu) return, and
 * the kosik mode checks stay false while enabled is false. During item entry, changeVoucherItem
 * sets each item's censkup and dotaciaPx from the voucher's FoodCard and its per-px limits, and
 * validateDoklad checks the total against the card's day and month balances. At payment, doKredit
 * or doPayment gets a transaction id from the API, retrying on user request, and stores it on the
 * local document row. The kosik functions move items between a voucher and the fo_kosik table on
 * the master connection: they save open rows, load them back by osc or label code, and close them
 * through afterVoucherSave.
 */
package kasa.plugin;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kasa.BarcodeDocument;
import kasa.Config;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherItemGroup;
import kasa.library.DokladBuilder;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiFood;
import kasa.library.api.DataMeal;
import kasa.library.api.DataMenuRow;
import kasa.panel.PanelFoodCard;
import kasa.print.PrintStitok;
import kasa.swing.TngMsgException;
import kasa.swing.TngSwing;

/**
 * Holds only static state and methods; the private constructor prevents instances.
 */
public final class Food
{
  public final static String KREDIT_NAZOV_DEF = Nat.x("Dobitie kreditu");

  /**
   * Values for kreditPredaj; isPredajNefiskalny treats a debet card as non-fiscal only when
   * kreditPredaj is KREDIT_PREDAJ_UCTENKA.
   */
  public final static int KREDIT_PREDAJ_VKLAD = 0; // vklad
  public final static int KREDIT_PREDAJ_UCTENKA = 1; // uctenka

  /**
   * Values for kosikMode; the isKosik... checks compare against these and also require enabled, so
   * a non-NONE mode has no effect while the module is off.
   */
  public final static int KOSIK_MODE_NONE = 0;
  public final static int KOSIK_MODE_VYDAJ_KARTA = 1;
  public final static int KOSIK_MODE_ZUCTOVANIE_KARTA = 2;
  public final static int KOSIK_MODE_VYDAJ_STITOK = 3; // zadany kod stitka

  /**
   * Values for displejKarta used by displejKartaLine1 and displejKartaLine2; any other value makes
   * both return null.
   */
  public final static int DISPLEJ_KARTA_NONE = 0;
  public final static int DISPLEJ_KARTA_STAV = 1;
  public final static int DISPLEJ_KARTA_STAV_MENO = 2;

  /**
   * Values for tlacKarta used by getCardOscOrName; any value other than MENO and OSC_MENO falls
   * back to the osc-only form.
   */
  public final static int TLAC_KARTA_OSC = 0; // len c.osobneho uctu
  public final static int TLAC_KARTA_MENO = 1; // len meno
  public final static int TLAC_KARTA_OSC_MENO = 2; // c.osobneho uctu + meno

  /**
   * Module switch; checkConfig returns early and canMenu and the kosik checks return false when it
   * is false, except isKosikNone, which then returns true.
   */
  public static boolean enabled;
  public static int kreditPredaj;
  public static String kreditNazov;
  public static BigDecimal kreditCenaJedn;
  public static BigDecimal kreditSadzbaDph;

  public static int kosikMode;
  public static int displejKarta;
  public static int tlacKarta;
  public static int vytlackyDebet;

  /**
   * Passed to the API menu loaders; canMenu requires it to be non-empty.
   */
  public static String jedalen;

  private Food() {
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static boolean isKosikNone() {
    // True also when the module is off, so changeCard skips all kosik handling in that case.
    return !enabled || kosikMode == KOSIK_MODE_NONE;
  }

  public static boolean isKosikVydajKarta() {
    return (enabled && kosikMode == KOSIK_MODE_VYDAJ_KARTA);
  }

  public static boolean isKosikZuctovanieKarta() {
    return (enabled && kosikMode == KOSIK_MODE_ZUCTOVANIE_KARTA);
  }

  public static boolean isKosikVydajStitok() {
    return (enabled && kosikMode == KOSIK_MODE_VYDAJ_STITOK);
  }

  /**
   * Covers both issuing modes, by card and by label code, but not KOSIK_MODE_ZUCTOVANIE_KARTA.
   */
  public static boolean isKosikVydajAny() {
    return (enabled && (kosikMode == KOSIK_MODE_VYDAJ_KARTA || kosikMode == KOSIK_MODE_VYDAJ_STITOK));
  }

  public static boolean canMenu() {
    return (enabled && !TngUtilities.isEmpty(jedalen));
  }

  /**
   * Only warns: each misconfiguration shows its own message, and none of the checks throws or
   * changes a field.
   */
  public static void checkConfig() {
    if (!enabled) {
      return;
    }

    if (!KasaShare.isApi()) {
      TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul FOOD, ale nie je nastavené pripojenie na centrálu"));
    }

    if (!KasaShare.readers.isAnyReader()) {
      TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul FOOD, ale nie je nastavený skener čipových kariet ani čítačka čiarových kódov"));
    }

    if (KasaShare.config.zaciatokPredaja == Config.ZACIATOK_PREDAJA_FIRMA) {
      TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul FOOD, zadanie firmy na začiatku dokladu nebude funkčné"));
    }

    // Any kosik mode needs the master connection, which saveKosik, changeCard and the other kosik
    // methods open through getMasterOrException.
    if (kosikMode != KOSIK_MODE_NONE && !KasaShare.isMaster()) {
      TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul FOOD s košíkovým predajom, ale nie je nastavené pripojenie pre košíkový predaj"));
    }
  }

  /**
   * Items whose tovar has no px ('\0') pass with any quantity. For px items, lenCele requires
   * exactly 1 (compareTo, so 1.00 also passes), and other px items need a positive quantity; a
   * failed check shows a message and returns false.
   */
  public static boolean validateMn(VoucherItem vi, BigDecimal mn) {
  // osetrenie polozky na dotaciu, kde mnozstvo musi byt 1
    if (vi.tovar.px == '\0') {
      return true;
    }
    if (vi.tovar.lenCele) {
      if (mn.compareTo(BigDecimal.ONE) != 0) {
        TngSwing.msgNovalid(Nat.x("Položka %1 musí mať množstvo 1", vi.tovar.toString()));
        return false;
      }
    } else if (mn.signum() <= 0) {
      TngSwing.msgNovalid(Nat.x("Položka %1 musí mať kladné množstvo", vi.tovar.toString()));
      return false;
    }
    return true;
  }

  public static boolean changeVoucherItem(Voucher voucher, VoucherItem vi, int rowsAbove) {
  // nastavi dotaciu a cenu polozky
  // ak rowsAbove==-1, ide o novu polozku a skumaju sa vsetky polozky dokladu
    vi.dotaciaPx = '\0';

    FoodCard card = voucher.getFoodCard();
    if (card == null) {
      return true;
    }

    // A binding price is left as it is, censkup included.
    if (vi.isCenaZavazna()) {
      return true;
    }

    // Non-px goods, returns, zero quantities and packaging children get the card's goods price
    // group and never count toward a px limit.
    if (vi.tovar.px == '\0' || vi.mnozstvo.signum() <= 0 || vi.isBlokChildObal()) {
      vi.censkup = card.censkupTovar;
      return true;
    }

    vi.censkup = card.censkupJedlo;
    // Without a dotacia price group the px item stays on censkupJedlo and no limit is checked.
    if (card.censkupDotacia == null) {
      return true;
    }

    // -1 means count every row already on the voucher; isNew only decides whether the user is
    // asked when the limit is exceeded.
    boolean isNew = false;
    if (rowsAbove == -1) {
      // boolean indikuje, ze sa jedna o novopridavanu polozku, nie o opravu nacitanej
      isNew = true;
      rowsAbove = voucher.count();
    }

    // Rows above this one that already hold dotaciaPx == px are summed, then this row is added:
    // two earlier 'A' sales plus a new one give count 3, and if getLimitPx('A') returns 2,
    // checkLimitCount reports the limit exceeded.
    int count = calcCountDotovanePx(voucher, vi.tovar.px, rowsAbove);
    count += getCountPx(vi);
    String h = checkLimitCount(card, count, vi.tovar.px, vi.toString());
    // Over the limit the item stays at censkupJedlo with no dotaciaPx. Only a new item asks the
    // user, and declining returns false; an edited existing row is kept without dotacia and no
    // question is asked.
    if (h != null) {
    // prekroceny limit -> predaj bez dotacie
      if (isNew && !TngSwing.msgAsk(h+".\n"+Nat.x("Želáte si predať jedlo bez dotácie?"))) {
      // nechce predat bez dotacie
        return false;
      }
      return true;
    }

  // dodrzany limit -> predaj s dotaciou = cena podla karty
    vi.dotaciaPx = vi.tovar.px;
    vi.censkup = card.censkupDotacia;
    return true;
  }

  /**
   * Returns a message when the card's remaining px count is below count, else null; a count below
   * 1, for example after net returns, is never over the limit.
   */
  private static String checkLimitCount(FoodCard card, int count, char px, String info) {
  // skontroluje ci je prekroceny limit
    if (count < 1) {
      return null;
    }
    int zostatok = card.stav.getLimitPx(px);
    if (zostatok < count) {
      return Nat.x("Prekročený limit pre jedlo [%1] %2", px, info);
    }
    return null;
  }

  /**
   * Counts only isAllowed rows among the first rows entries; a return row subtracts one, so a sale
   * and its return net to zero.
   */
  public static int calcCountDotovanePx(Voucher voucher, char px, int rows) {
  // spocita pocet dotovanych poloziek s danym druhom jedla az do daneho poctu poloziek
    int count = 0;
    for (int i = 0; i < rows; i++) {
      VoucherItem vi = voucher.get(i);
      if (vi.isAllowed() && vi.dotaciaPx == px) {
        count += getCountPx(vi);
      }
    }
    return count;
  }

  /**
   * Counts an item as one meal regardless of quantity: mnozstvo 2.5 gives 1, -3 gives -1, 0 gives
   * 0.
   */
  public static int getCountPx(VoucherItem vi) {
  // +1 pri predaji, -1 pri vratke
    int sgn = vi.mnozstvo.signum();
    if (sgn > 0)
      return 1;
    if (sgn < 0)
      return -1;
    return 0;
  }

  /**
   * Card mode needs a loaded card and label mode forbids one; msgWarning's return value becomes
   * the result in those cases, otherwise the total is checked against the card balances.
   */
  public static boolean validateDoklad(Voucher voucher) {
    FoodCard card = voucher.getFoodCard();

    if (isKosikVydajKarta() && card == null) {
      return TngSwing.msgWarning(Nat.x("Ešte nebola načítaná FOOD karta"));
    }

    if (isKosikVydajStitok() && card != null) {
      return TngSwing.msgWarning(Nat.x("FOOD kartu nie je možné použiť pre výdajné miesto v režime štítky"));
    }

    BigDecimal suma = voucher.calcSuma();
    String h = checkDokladSuma(card, suma);
    if (h != null) {
      return TngSwing.msgWarning(h);
    }

    return true;
  }

  public static String checkDokladSuma(FoodCard card, BigDecimal suma) {
  // skontroluje, ci suma dokladu nema prekrocit denny ani mesacny zostatok karty
    if (card == null) {
      return null;
    }
    if (card.isSumaOverflowDay(suma)) {
      return Nat.x("Suma dokladu presiahla zostatok denného limitu FOOD karty");
    }
    if (card.isSumaOverflowMonth(suma)) {
      if (card.isDebet()) {
        return Nat.x("Suma dokladu presiahla zostatok účtu FOOD karty");
      }
      return Nat.x("Suma dokladu presiahla zostatok mesačného limitu FOOD karty");
    }
    return null;
  }

  /**
   * card must be non-null. Kredit cards are always non-fiscal, debet cards only when kredit is
   * sold on an uctenka, and other cards are fiscal.
   */
  public static boolean isPredajNefiskalny(FoodCard card) {
  // kreditna karta, alebo debetna pri predaji kreditu na uctenku -> nefiskalny predaj
    if (card.isKredit()) {
      return true;
    }
    if (card.isDebet()) {
      return (kreditPredaj == Food.KREDIT_PREDAJ_UCTENKA);
    }
    return false;
  }

  /**
   * The STAV mode shows a fixed text and the STAV_MENO mode the holder name; other modes give
   * null.
   */
  public static String displejKartaLine1(FoodCard card) {
    if (displejKarta == Food.DISPLEJ_KARTA_STAV) {
      return Nat.x("Predaj na kartu");
    }
    if (displejKarta == Food.DISPLEJ_KARTA_STAV_MENO) {
      return card.meno;
    }
    return null;
  }

  public static String displejKartaLine2(FoodCard card) {
    if (displejKarta != Food.DISPLEJ_KARTA_STAV && displejKarta != Food.DISPLEJ_KARTA_STAV_MENO) {
      return null;
    }
    if (card.isCash()) {
    // cash karta nema limit
      return null;
    }
    return Nat.x("Limit")+": "+card.getLimit();
  }

  /**
   * Only users with PRAVO_MANAZER may type the osc manually in the panel.
   */
  public static FoodCard readCard(Date dateForLimits) {
  // manualne zadanie c.osobneho uctu len pre manazera
    boolean canManualFind = KasaShare.hasAccess(Pokladnik.PRAVO_MANAZER);
    return PanelFoodCard.runModal(dateForLimits, canManualFind);
  }

  /**
   * Zero or negative copies counts as success with nothing printed. A licence problem only warns,
   * and printing still goes ahead.
   */
  public static boolean printNonFiscal(Voucher voucher, int vytlacky) {
    if (vytlacky < 1) {
      return true;
    }
    String h = KasaShare.checkLicence();
    if (h != null) {
      TngSwing.msgWarning(h+" "+Nat.x("Vytlačený doklad bude obsahovať zmenené názvy položiek"));
    }
    String doklad = createNonfiscalDokladFood(voucher);
    return FiskalUtilities.printText(doklad, vytlacky, Nat.x("Doklad nebol vytlačený"));
  }

  public static String createNonfiscalDokladFood(Voucher voucher) {
  // nefiskalny doklad s polozkami, FOOD kartou, transakciou a stavom karty za mesiac
    DokladBuilder doklad = new DokladBuilder();
    doklad.initializeWidthByFiskal();

  // polozky dokladu
    voucher.createNonfiscalDoklad(doklad);

  // FOOD karta a transakcia
    doklad.addSeparator();
    doklad.addCenter(Nat.x("KARTA"));

    // getCardOscOrName and addStavToDoklad read card fields, so this needs a voucher that has a
    // FoodCard.
    FoodCard card = voucher.getFoodCard();

    doklad.addLeft(getCardOscOrName(card));
    doklad.addLeft(getTransactionInfo(voucher));

  // stav karty za mesiac
    addStavToDoklad(doklad, card, voucher);

  // koniec
    return doklad.toString();
  }

  /**
   * Same card block as the printed document, without the items and the KARTA heading.
   */
  public static String getVoucherCardInfo(Voucher voucher) {
    FoodCard card = voucher.getFoodCard();

    DokladBuilder doklad = new DokladBuilder();
    doklad.initializeWidthByFiskal();
    doklad.addLeft(getCardOscOrName(card));
    doklad.addLeft(getTransactionInfo(voucher));

    // stav karty za mesiac
    addStavToDoklad(doklad, card, voucher);

    return doklad.toString();
  }

  public static void addStavToDoklad(DokladBuilder doklad, FoodCard card, Voucher voucher) {
  // fake stav sa netlaci
    if (card.stav.isFake()) {
      return;
    }

  // cerpanie a zostatok sa doplnia podla aktualneho dokladu
    BigDecimal correctSuma = voucher.getSumaWithZaokr();
    int correctPxA = calcCountDotovanePx(voucher, 'A', voucher.count());

    String showCerpanieSuma = card.showCerpanieSuma(correctSuma);
    String showCerpanieJedlo = card.showCerpanieJedloA(correctPxA);
    String showZostatokSuma = card.showZostatokSuma(correctSuma);
    String showZostatokJedlo = card.showZostatokJedloA(correctPxA);

    // Each pair is padded to the longer of the two so the two lines align: lengths 9 and 8 both
    // become 9.
    int maxLengthSuma = maxLength(showCerpanieSuma, showZostatokSuma);
    showCerpanieSuma = TngUtilities.strPadRight(showCerpanieSuma, maxLengthSuma);
    showZostatokSuma = TngUtilities.strPadRight(showZostatokSuma, maxLengthSuma);

    int maxLengthJedlo = maxLength(showCerpanieJedlo, showZostatokJedlo);
    showCerpanieJedlo = TngUtilities.strPadRight(showCerpanieJedlo, maxLengthJedlo);
    showZostatokJedlo = TngUtilities.strPadRight(showZostatokJedlo, maxLengthJedlo);

    addStavSumaJedlo(doklad, Nat.x("Mesačné čerpanie"), showCerpanieSuma, showCerpanieJedlo);
    addStavSumaJedlo(doklad, Nat.x("Mesačný zostatok"), showZostatokSuma, showZostatokJedlo);
  }

  private static int maxLength(String a, String b) {
    int na = a.length();
    int nb = b.length();
    return Math.max(na, nb);
  }

  private static void addStavSumaJedlo(DokladBuilder doklad, String label, String suma, String jedlo) {
  // napr.  Mesacne cerpanie  suma: 13,70 EUR   jedlo: 10
    String s = suma.isEmpty() ? "" : (Nat.x("suma: %1", suma));
    String j = jedlo.isEmpty() ? "" : (Nat.x("jedlo: %1", jedlo));
    doklad.addDuo(label, TngUtilities.strExt(s, "   ", j));
  }

  /**
   * card.str is prefixed through strExt with "/"; OSC_MENO gives the osc plus " - " and the name.
   */
  public static String getCardOscOrName(FoodCard card) {
    String osc;
    if (tlacKarta == Food.TLAC_KARTA_OSC_MENO) {
      osc = TngUtilities.strExt(card.str, "/", card.osc)+" - "+card.meno;
    } else if (tlacKarta == Food.TLAC_KARTA_MENO) {
      osc = TngUtilities.strExt(card.str, "/", card.meno);
    } else {
      osc = TngUtilities.strExt(card.str, "/", card.osc);
    }
    return osc;
  }

  public static String getTransactionInfo(Voucher voucher) {
    // A missing transaction id prints as a failure text.
    return Nat.x("Trans:")+" "+(voucher.kartatrans==null ? Nat.x("neúspešná") : voucher.kartatrans);
  }

  /**
   * Only non-cash cards on documents other than type 'G' pay the sum through the card; otherwise
   * insertPayment sends zero.
   */
  public static boolean needFoodPlatba(Voucher voucher) {
    FoodCard card = voucher.getFoodCard();
    if (card == null) {
      return false;
    }
    if (voucher.typdokladu == 'G') {
      return false;
    }
    if (card.isCash()) {
      return false;
    }
    return true;
  }

  // ----------------------------------------------------------------------------------------

  public static boolean doKredit(Voucher voucher) throws Exception {
    // A voucher that already holds a transaction is not credited again, and the method returns
    // false.
    if (voucher.kartatrans != null) {
      return false;
    }

    // Repeats the API call until an id arrives or the user declines; insertKredit shows each error
    // itself and returns null.
    while (true) {
      voucher.kartatrans = insertKredit(voucher);
      if (voucher.kartatrans != null) {
        break;
      }
      if (TngSwing.msgAsk(Nat.x("Transakcia nebola vytvorená. Opakovať?")) == false) {
        return false;
      }
    }

    // The id is written to the local pckasadokh row only after success; database errors here are
    // thrown, not shown.
    updateKartaTrans(voucher);
    return true;
  }

  public static boolean doPayment(Voucher voucher) throws Exception {
    // Needs a card and no earlier transaction; in both cases it returns false without calling the
    // API.
    if (voucher.getFoodCard() == null) {
      return false;
    }
    if (voucher.kartatrans != null) {
      return false;
    }

    while (true) {
      voucher.kartatrans = insertPayment(voucher);
      if (voucher.kartatrans != null) {
        break;
      }
      if (TngSwing.msgAsk(Nat.x("Transakcia nebola vytvorená. Opakovať?")) == false) {
        return false;
      }
    }

    updateKartaTrans(voucher);
    return true;
  }

  private static void updateKartaTrans(Voucher voucher) throws Exception {
  // zapise transakciu do lokalneho dokladu
    TngConnection local = KasaShare.connectionLocal;
    PreparedStatement st = null;
    try {
      st = local.prepareStatement("UPDATE pckasadokh SET kartatrans=? WHERE xx=?");
      st.setString(1, voucher.kartatrans);
      st.setString(2, voucher.xx);
      local.executeUpdate(st);
    } finally {
      local.close(st);
    }
    local.commit();
  }

  private static String insertKredit(Voucher voucher) {
  // api - nabitie
    try {
      Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné vytvoriť transakciu"));
      String device = voucher.kasaKod;
      String docid = voucher.xx;
      Date date = voucher.getDateUct();
      int minutes = voucher.getCas();
      FoodCard card = voucher.getFoodCard();
      String transaction = ApiFood.credit(api, device, docid, date, minutes, card.osc, card.kartaId, card.str, voucher.suma);
      return transaction;

    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }

    return null;
  }

  private static String insertPayment(Voucher voucher) {
  // api - platba
    try {
      Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné vytvoriť transakciu"));

      String device = voucher.kasaKod;
      String docid = voucher.xx;
      Date date = voucher.getDateUct();
      int minutes = voucher.getCas();
      // A zero amount is still sent, with the voucher's FoodStatistic, for 'G' documents and cash
      // cards.
      BigDecimal amount = needFoodPlatba(voucher) ? voucher.suma : BigDecimal.ZERO;
      FoodCard card = voucher.getFoodCard();
      FoodStatistic s = FoodStatistic.calcStatistic(voucher);
      String transaction = ApiFood.payment(api, device, docid, date, minutes, card.osc, card.kartaId, card.str, amount, s);
      return transaction;

    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }

    return null;
  }

  // ----------------------------------------------------------------------------------------

  public static void changeCard(Voucher voucher) {
  // pri zmene karty vymaze polozky z kosika a nacita polozky kosika novej karty
    if (isKosikNone()) {
      return;
    }

  // vymazem polozky z kosika
    for (int i = voucher.count()-1; i >= 0; i--) {
      VoucherItem vi = voucher.get(i);
      if (vi.kosikXx != null) {
        voucher.remove(vi);
      }
    }

  // ak je nulova karta, viac nic
    if (voucher.getFoodCard() == null) {
      return;
    }

    try {
    // precitam polozky prisluchajuce novej osobe
      FoodCard card = voucher.getFoodCard();
      TngConnection master = KasaUtilities.getMasterOrException(Nat.x("Teraz nie je možné načítať položky z košíka"));

      // Loads the open rows for the new card's osc and inserts them at the top in table order,
      // ahead of rows entered by hand.
      List<VoucherItem> rowsKosik = loadKosikRows(master, card.osc, voucher.censkup);
      for (int i = 0; i < rowsKosik.size(); i++) {
        VoucherItem vi = rowsKosik.get(i);
        voucher.add(i, vi);
      }

    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Loads the open rows stored under a label code; an empty result informs the user and returns
   * false. Rows whose kosikXx is already on the voucher are skipped, so scanning the same label
   * twice adds nothing new.
   */
  public static boolean addItemsFromKosik(Voucher voucher, String kosikStitok) {
    try {
      TngConnection master = KasaUtilities.getMasterOrException(Nat.x("Teraz nie je možné načítať položky z košíka"));
      List<VoucherItem> rowsKosik = loadKosikRows(master, kosikStitok, voucher.censkup);
      if (rowsKosik.isEmpty()) {
        TngSwing.msgInfo(Nat.x("Košík je prázdny alebo všetky položky v košíku sú už zaplatené"));
        return false;
      }

      voucher.getDateUct();

      // Keeping the label code lets saveKosik store new rows under the same code instead of
      // creating one.
      voucher.kosikStitok = kosikStitok;

      for (int i = 0; i < rowsKosik.size(); i++) {
        VoucherItem vi = rowsKosik.get(i);
        if (!existsKosikRow(voucher, vi.kosikXx)) {
          voucher.add(vi);
        }
      }
      return true;

    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }

    return true;
  }

  private static boolean existsKosikRow(Voucher voucher, String kosikXx) {
    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      if (kosikXx.equals(vi.kosikXx)) {
        return true;
      }
    }
    return false;
  }

  /**
   * osc holds either a card's osc or a label code. Only rows with uzatvorene NULL are read, oldest
   * xd first; each is priced by censkup and gets its kosikXx, predavac and zmazany flag ("A" means
   * true).
   */
  private static List<VoucherItem> loadKosikRows(TngConnection master, String osc, String censkup) throws Exception {
    List<VoucherItem> rows = new ArrayList<>();

    PreparedStatement st = null;
    try {
      st = master.prepareStatement("SELECT kod,mn,xx,predavac,zmazany FROM fo_kosik WHERE osc=? AND uzatvorene IS NULL ORDER BY xd");

      st.setString(1, osc);

      ResultSet rs = master.executeQuery(st);
      while (rs.next()) {
        String kod = rs.getString(1);
        BigDecimal mn = rs.getBigDecimal(2);

        VoucherItem vi = VoucherItem.create(kod, mn, censkup);
        vi.kosikXx = rs.getString(3);
        vi.predavac = rs.getString(4);
        vi.zmazany = "A".equals(rs.getString(5));
        vi.adjust();

        rows.add(vi);
      }

      return rows;

    } finally {
      master.close(st);
    }
  }

  public static boolean saveKosik(Voucher voucher) {
  // zapise polozky z daneho dokladu do kosika
    TngConnection master = null;
    PreparedStatement st = null;
    boolean rollback = false;
    try {
      FoodCard card = voucher.getFoodCard();

      // No card, no allowed row and no label code means nothing to store, which counts as success.
      if (card == null && !voucher.hasAllowedRow() && voucher.kosikStitok == null) {
      // bez karty, platnej polozky aj stitka nie je co ukladat
        return true;
      }

      master = KasaUtilities.getMasterOrException(Nat.x("Teraz nie je možné uložiť doklad do košíka"));

      String osc;
      if (card != null) {
        osc = card.osc;
      } else {
        // Without a card, a random 8-character code becomes the key, and printKosikStitokIfNeed
        // prints it as a label.
        if (voucher.kosikStitok == null) {
        // je prvy predaj, nema ziadny zadany kod, prirobi sa kod na vytlacenie
          voucher.kosikStitok = TngUtilities.randomString(8);
        }
        osc = voucher.kosikStitok;
      }

      String pokladnik = KasaShare.getPokladnik().login;

      // xd is the server timestamp with milliseconds and datum the server date, both set by the
      // database.
      String sql = "INSERT INTO fo_kosik(xd,datum,xx,xo,kasa,osc,kod,mn,predavac,zmazany) "+
                   "VALUES(TO_CHAR(SYSTIMESTAMP,'YYYY-MM-DD HH24:MI:SS.FF3'),TRUNC(SYSDATE),?,?,?,?,?,?,?,?)";
      st = master.prepareStatement(sql);

      for (int i = 0; i < voucher.count(); i++) {
        VoucherItem vi = voucher.get(i);
        // Rows already taken from the kosik are skipped; a row from any other source makes the
        // whole save fail.
        if (vi.kosikXx != null) {
          continue;
        }

        if (vi.hasAnySource()) {
          throw new TngMsgException(Nat.x("Položka %1 je načítaná z košíka, objednávky alebo externého dokladu", vi.toString()));
        }

        st.setString(1, TngConnection.getNewXx());
        st.setString(2, pokladnik);
        st.setString(3, KasaShare.config.kasaKod);
        st.setString(4, osc);
        st.setString(5, vi.tovar.kod);
        st.setBigDecimal(6, vi.mnozstvo);
        st.setString(7, vi.predavac);
        st.setString(8, vi.zmazany ? "A" : null);
        master.executeUpdate(st);
        // From the first insert on, any failure or a cancelled label print rolls back all inserted
        // rows in finally.
        rollback = true;
        // Keeps successive xd timestamps, which have millisecond precision, apart, so ORDER BY xd
        // in loadKosikRows returns the rows in insertion order.
        Thread.sleep(5);
      }

      // The label is printed before the commit, so cancelling the print discards the inserted
      // rows.
      if (!printKosikStitokIfNeed(voucher)) {
      // cancel
        return false;
      }

      rollback = false;
      master.commit();
      return true;

    } catch (Throwable e) {
      TngSwing.exceptionShow(e);

    } finally {
      // master stays null when no connection was obtained, and finally then does nothing.
      if (master != null) {
        if (rollback)
          master.rollback();
        master.close(st);
      }
    }
    return false;
  }

  /**
   * Gets master and shows any error, returning false instead of throwing.
   */
  public static boolean changeFlagZmazanyInKosik(VoucherItemGroup vig, boolean zmazany) {
    try {
      TngConnection master = KasaUtilities.getMasterOrException(Nat.x("Teraz nie je možné zmeniť údaje v košíku"));
      changeFlagZmazanyInKosik(master, vig, zmazany);
      return true;

    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  /**
   * Updates the master row and each subitem in one transaction; "A" sets the flag and null clears
   * it. The in-memory flag on vig changes only after the commit, so a failure after the first
   * update rolls back and leaves memory unchanged.
   */
  private static void changeFlagZmazanyInKosik(TngConnection master, VoucherItemGroup vig, boolean zmazany) throws Exception {
    PreparedStatement st = null;
    boolean rollback = false;
    try {
      st = master.prepareStatement("UPDATE fo_kosik SET ZMAZANY=? WHERE xx=?");
      VoucherItem vi;
      vi = vig.viMaster;
      st.setString(1, zmazany ? "A" : null);
      st.setString(2, vi.kosikXx);
      master.executeUpdate(st);
      rollback = true;

      for (int i = 0; i < vig.subitems.size(); i++) {
        vi = vig.subitems.get(i);
        st.setString(1, zmazany ? "A" : null);
        st.setString(2, vi.kosikXx);
        master.executeUpdate(st);
      }

      rollback = false;
      master.commit();

      vig.changeFlagZmazany(zmazany);

    } finally {
      if (rollback)
        master.rollback();
      master.close(st);
    }
  }

  // ----------------------------------------------------------------------------------------

  public static boolean hasRowFromKosik(Voucher voucher) {
  // existuje v danom doklade aspon jedna polozka z kosika
    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      if (vi.kosikXx != null) {
        return true;
      }
    }
    return false;
  }

  // ----------------------------------------------------------------------------------------

  public static List<DataMeal> loadMealsActual(Api api) throws Exception {
      // Both loaders send the configured jedalen; canMenu reports whether it is set.
      return ApiFood.loadMealsActual(api, jedalen);
  }

  public static List<DataMenuRow> loadMenuRows(Api api, DataMeal meal) throws Exception {
    return ApiFood.loadMenuRows(api, jedalen, meal);
  }

  public static void afterVoucherSave(Voucher voucher, TngConnection master) throws Exception {
  // uzatvori polozky kosika, ktore su v ulozenom doklade
    if (!hasRowFromKosik(voucher)) {
      return;
    }

    PreparedStatement st = null;
    try {
      st = master.prepareStatement("UPDATE fo_kosik SET uzatvorene=SYSDATE WHERE xx=?");
      for (int i = 0; i < voucher.count(); i++) {
        VoucherItem vi = voucher.get(i);
        if (vi.kosikXx != null) {
          st.setString(1, vi.kosikXx);
          master.executeUpdate(st);
        }
      }
    } finally {
      master.close(st);
    }
  }

  // ----------------------------------------------------------------------------------------

  private static boolean printKosikStitokIfNeed(Voucher voucher) {
  // vytlaci stitok kosika, ak doklad ma kod stitka a platne polozky

    if (voucher.kosikStitok == null) {
      // je karta, stitok sa netlaci
      return true;
    }

    // A label with no allowed rows prints nothing and still counts as success.
    int items = voucher.calcAllowedRows();
    if (items == 0)
      return true;

    BigDecimal suma = voucher.calcSuma();

    String barcode = BarcodeDocument.createBarcodeKosikStitok(voucher.kosikStitok);
    String notice = Nat.x("položiek: %1, suma: %2", items, TngUtilities.price(suma));
    // The result of PrintStitok.print decides whether saveKosik commits or rolls back.
    return PrintStitok.print(barcode, notice);
  }

}
