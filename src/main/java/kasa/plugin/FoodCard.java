/*
 * Holds a meal card with its type, holder, price groups and a Stav with limits and month usage as
 * of a given date. load queries food_card by card number, personal number or both. reloadCard
 * reloads a card and keeps the old one on failure, and adjust resets the state of a card taken
 * from a saved voucher. The show methods format month usage, remaining amounts and meal counts,
 * adding the current voucher's amounts. Cash cards show no amounts.
 */
package kasa.plugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import kasa.KasaUtilities;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiSql;
import kasa.library.api.Values;
import kasa.swing.TngSwing;

/**
 * FOOD (stravovacia) karta s cenovými skupinami a stavom limitov v mesiaci dokladu.
 */
public final class FoodCard {

  /** Kreditná karta: stravník platí neskôr, predaj je nefiškálny. */
  public static final String TYP_KREDIT = "K";
  /** Debetná karta: predplatený účet, je možné ju dobiť. */
  public static final String TYP_DEBET = "D";
  /** Karta len na identifikáciu stravníka, platí sa v hotovosti. */
  public static final String TYP_CASH = "H";

  public String kartaId;
  public String typ;
  /** Osobné číslo stravníka. */
  public String osc;
  /** Stredisko stravníka. */
  public String str;
  public String meno;
  public String censkupTovar;
  public String censkupJedlo;
  public String censkupDotacia;
  public Stav stav = new Stav();

  /**
   * Stav karty: zostatky limitov a čerpanie v mesiaci; null limit znamená bez limitu.
   */
  public static final class Stav {
    /**
     * A Stav created with new stays fake; only load clears the flag after filling it from the
     * server.
     */
    private boolean fake = true;
    public BigDecimal limitAmountDay;
    public BigDecimal limitAmountMonth;
    public BigDecimal cerpanieMonth = BigDecimal.ZERO;
    /**
     * Number of subsidised type A meals used in the month.
     */
    public int cerpanieJedloA;
    /** Zostávajúci počet dotovaných jedál podľa druhu A až F. */
    private final int[] limitPx = new int[6];

    public boolean isFake() {
      return fake;
    }

    public int getLimitPx(char px) {
      // The letter is mapped to an index, e.g. 'C' gives 2. Letters outside A to F return 0
      // instead of throwing.
      int i = px - 'A';
      return (i < 0 || i >= limitPx.length) ? 0 : limitPx[i];
    }
  }

  /**
   * Načíta kartu podľa čísla karty alebo osobného čísla; null ak neexistuje.
   */
  public static FoodCard load(Api api, String kartaId, String osc, Date dateForLimits) throws Exception {
    HashMap<String, String> parameters = new HashMap<>();
    parameters.put("name", "food_card");
    parameters.put("folder", "food");
    // Only non-null identifiers are sent; the date chooses the month whose limits and usage are
    // returned.
    if (kartaId != null) parameters.put("card", kartaId);
    if (osc != null) parameters.put("osc", osc);
    parameters.put("date", TngUtilities.dateToStr(dateForLimits));
    Values v = ApiSql.selectOneRow(api, parameters);
    if (v == null) return null;

    FoodCard c = new FoodCard();
    c.kartaId = v.getStrCanNull("karta");
    c.typ = v.getStrNotNull("typ");
    c.osc = v.getStrNotNull("osc");
    c.str = v.getStrCanNull("str");
    c.meno = v.getStrCanNull("meno");
    c.censkupTovar = v.getStrCanNull("censkup_tovar");
    c.censkupJedlo = v.getStrCanNull("censkup_jedlo");
    c.censkupDotacia = v.getStrCanNull("censkup_dotacia");
    Stav s = c.stav;
    s.fake = false;
    s.limitAmountDay = v.getNumberCanNull("limit_den");
    s.limitAmountMonth = v.getNumberCanNull("limit_mesiac");
    BigDecimal cerpanie = v.getNumberCanNull("cerpanie_mesiac");
    // Missing month usage becomes zero so showCerpanieSuma can add to it.
    s.cerpanieMonth = cerpanie == null ? BigDecimal.ZERO : cerpanie;
    s.cerpanieJedloA = v.getInt("cerpanie_a", 0);
    for (int i = 0; i < s.limitPx.length; i++) {
      // Columns limit_a to limit_f fill indexes 0 to 5; a missing value becomes 0.
      s.limitPx[i] = v.getInt("limit_" + (char) ('a' + i), 0);
    }
    return c;
  }

  /**
   * Znovu načíta kartu (napr. po dobití kreditu); pri chybe ostáva pôvodná.
   */
  public static FoodCard reloadCard(FoodCard card, Date dateForLimits) {
    if (card == null) return null;
    try {
      Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné načítať FOOD kartu"));
      FoodCard c = load(api, card.kartaId, card.osc, dateForLimits);
      // A card that no longer exists is turned into an exception, so it is shown like any other
      // failure and the old card is returned.
      if (c == null) throw new Exception(Nat.x("FOOD karta %1 neexistuje", card.getOscAndMeno()));
      return c;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return card;
    }
  }

  /** Karta načítaná z uloženého dokladu: bez stavu a cenových skupín. */
  public void adjust() {
    stav = new Stav();
    // The old Stav is replaced by a fake one with no limits; an empty type becomes cash.
    if (TngUtilities.isEmpty(typ)) typ = TYP_CASH;
  }

  public boolean isKredit() {
    return TYP_KREDIT.equals(typ);
  }

  public boolean isDebet() {
    return TYP_DEBET.equals(typ);
  }

  public boolean isCash() {
    // Any type other than TYP_KREDIT or TYP_DEBET, including null, counts as cash.
    return !isKredit() && !isDebet();
  }

  public String getTypNazov() {
    if (isKredit()) return Nat.x("Kreditná");
    if (isDebet()) return Nat.x("Debetná");
    return Nat.x("Hotovostná");
  }

  public boolean isSumaOverflowDay(BigDecimal suma) {
    // Cash cards never overflow. A null limit means no limit, and an amount equal to the limit is
    // still allowed.
    return !isCash() && isOver(suma, stav.limitAmountDay);
  }

  public boolean isSumaOverflowMonth(BigDecimal suma) {
    return !isCash() && isOver(suma, stav.limitAmountMonth);
  }

  /**
   * Null limit or null amount gives false.
   */
  private static boolean isOver(BigDecimal suma, BigDecimal limit) {
    return limit != null && suma != null && suma.compareTo(limit) > 0;
  }

  /** Zostatok limitu pre displej: menší z denného a mesačného. */
  public String getLimit() {
    BigDecimal d = stav.limitAmountDay;
    BigDecimal m = stav.limitAmountMonth;
    // Takes the smaller of the two, ignoring a null one, e.g. day 5 and month 40 give 5. When both
    // are null, the no-limit text is returned.
    BigDecimal limit = (d == null) ? m : (m == null || d.compareTo(m) < 0) ? d : m;
    return limit == null ? Nat.x("bez limitu") : TngUtilities.price(limit);
  }

  public String showCerpanieSuma(BigDecimal correctSuma) {
    if (isCash()) return "";
    // Month usage plus the amount of the current voucher.
    return TngUtilities.price(stav.cerpanieMonth.add(correctSuma));
  }

  public String showZostatokSuma(BigDecimal correctSuma) {
    if (isCash() || stav.limitAmountMonth == null) return "";
    // Empty for cash cards or when there is no month limit; otherwise the month limit minus the
    // given amount.
    return TngUtilities.price(stav.limitAmountMonth.subtract(correctSuma));
  }

  public String showCerpanieJedloA(int correctPxA) {
    // Meal counts are shown only for cards with a subsidy price group.
    if (censkupDotacia == null) return "";
    return Integer.toString(stav.cerpanieJedloA + correctPxA);
  }

  public String showZostatokJedloA(int correctPxA) {
    if (censkupDotacia == null) return "";
    // Remaining type A meals minus those on the current voucher, e.g. 10 left and 2 on the voucher
    // give 8.
    return Integer.toString(stav.getLimitPx('A') - correctPxA);
  }

  public String getOscAndMeno() {
    return meno == null ? osc : osc + " - " + meno;
  }

  public String getStredisko() {
    return str;
  }

  @Override
  public String toString() {
    return getOscAndMeno();
  }

}
