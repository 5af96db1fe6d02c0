/*
 * Models one extra receipt line tied to an akcia, such as a discount, a gift or a printed coupon,
 * identified by one of the brace-wrapped extraKod constants. The factory methods fill in the
 * amounts. Percentage lines go through recalcFromZlava, and fixed-sum lines set sumaZlava to the
 * negated base; both then derive the amount without VAT with calcBdFromSd and the unit prices with
 * recalcJednCeny. The full constructor instead takes stored values and normalises them with
 * adjust, and the static helpers test codes and build SQL IN and NOT IN conditions from the same
 * constants.
 */
package kasa;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kasa.akcie.AkciaNDef;
import kasa.library.TngUtilities;

/** Extra zlavy k akcii */
public class VoucherExtraZlava
{
  /**
   * isExtraKod, isExtraZlava and the two filter builders each list these codes by hand, so a new
   * code must be added to every one of them.
   */
  public static final String EXTRA_ZLAVA_SUMARNA = "{DSCNT}";  //sumarna zlava
  public static final String EXTRA_ZLAVA_TALOS = "{DSCCP}";    //Talos zlava
  public static final String EXTRA_ZLAVA_COOP = "{COOP}";   //COOP zlava
  public static final String EXTRA_ZLAVA_AKCIAN = "{N+1}";     //zlava N+1
  public static final String EXTRA_KUPON_OUT = "{CP_PRINT}";   //kupony tlacene
  public static final String EXTRA_KUPON_IN = "{CP_USED}";     //kupony zuctovane

  public final String extraKod;
  public final String nazov;
  public final String akcia;
  public BigDecimal mnozstvo;
  public BigDecimal zlava;
  public BigDecimal sadzbaDph;
  public BigDecimal sumaZaklad;
  public BigDecimal sumaZlava;
  public BigDecimal sumaZlavaBd;
  public BigDecimal cenaJedn;
  public BigDecimal cenaJednBd;
  public String ekasaOrigdok;
  public AkciaNDef kuponOutAkcia;
  public String kuponOut;

  /**
   * A negative mnozstvo marks a reversal; mnozstvo must be set first, because the three-argument
   * constructor leaves it null.
   */
  public boolean isStorno()
  {
    return mnozstvo.signum() < 0;
  }

  public static boolean isExtraKod(String kod)
  {
    return EXTRA_ZLAVA_SUMARNA.equals(kod) || EXTRA_ZLAVA_TALOS.equals(kod) || EXTRA_ZLAVA_AKCIAN.equals(kod) || EXTRA_KUPON_OUT.equals(kod) || EXTRA_KUPON_IN.equals(kod) || EXTRA_ZLAVA_COOP.equals(kod);
  }

  public static String getExtraKodyFilterNot(String field)
  {
    return field + " not in('" + EXTRA_ZLAVA_SUMARNA + "','" + EXTRA_ZLAVA_TALOS + "','" + EXTRA_ZLAVA_AKCIAN + "','" + EXTRA_KUPON_OUT + "','" + EXTRA_KUPON_IN + "','" + EXTRA_ZLAVA_COOP + "')";
  }

  /**
   * Unlike isExtraKod, this leaves out EXTRA_KUPON_IN, which matches getExtraZlavyFilter.
   */
  public static boolean isExtraZlava(String kod)
  {
    return EXTRA_ZLAVA_SUMARNA.equals(kod) || EXTRA_ZLAVA_TALOS.equals(kod) || EXTRA_ZLAVA_AKCIAN.equals(kod) || EXTRA_KUPON_OUT.equals(kod) || EXTRA_ZLAVA_COOP.equals(kod);
  }

  public static String getExtraZlavyFilter(String field)
  {
    return field + " in('" + EXTRA_ZLAVA_SUMARNA + "','" + EXTRA_ZLAVA_TALOS + "','" + EXTRA_ZLAVA_AKCIAN + "','" + EXTRA_KUPON_OUT  + "','" + EXTRA_ZLAVA_COOP + "')";
  }

  public boolean isKuponOut()
  {
    return EXTRA_KUPON_OUT.equals(extraKod);
  }

  public boolean isTalosZlava()
  {
    return EXTRA_ZLAVA_TALOS.equals(extraKod);
  }

  public boolean isCoopZlava()
  {
    return EXTRA_ZLAVA_COOP.equals(extraKod);
  }

  /**
   * Sets only the identity fields, with nazov passed through nullToEmpty; the factories fill in
   * the amounts afterwards.
   */
  public VoucherExtraZlava(String extraKod, String nazov, String akcia)
  {
    this.extraKod = extraKod;
    this.nazov = TngUtilities.nullToEmpty(nazov);
    this.akcia = akcia;
  }


  /**
   * Stores the given values without recalculating them; adjust then normalises the amounts but
   * leaves cenaJedn and cenaJednBd as passed.
   */
  public VoucherExtraZlava(String extraKod, String nazov, String akcia, String kuponOut, BigDecimal mnozstvo, BigDecimal zlava, BigDecimal sadzbaDph, BigDecimal sumaZaklad, BigDecimal sumaZlava, BigDecimal sumaZlavaBd, BigDecimal cenaJedn, BigDecimal cenaJednBd)
  {
    this.extraKod = extraKod;
    this.nazov = TngUtilities.nullToEmpty(nazov);
    this.akcia = akcia;
    this.kuponOut = kuponOut;
    this.kuponOutAkcia = null;
    this.mnozstvo = mnozstvo;
    this.zlava = zlava;
    this.sadzbaDph = sadzbaDph;
    this.sumaZaklad = sumaZaklad;
    this.sumaZlava = sumaZlava;
    this.sumaZlavaBd = sumaZlavaBd;
    this.cenaJedn = cenaJedn;
    this.cenaJednBd = cenaJednBd;
    adjust();
  }
  
  /**
   * Example: sumaZaklad 12.00 with bonusZlava 25 gives sumaZlava -3.00. At sadzbaDph 20,
   * sumaZlavaBd is -3.00 / 1.20 = -2.50, and with pocet 2, cenaJedn is -1.50 and cenaJednBd is
   * -1.25. A pocet of 0 makes recalcJednCeny divide by zero.
   */
  public static VoucherExtraZlava createZlavaPerc(AkciaNDef akcia, int pocet, BigDecimal sumaZaklad, BigDecimal sadzbaDph)
  {
    VoucherExtraZlava z = new VoucherExtraZlava(EXTRA_ZLAVA_AKCIAN, akcia.nazov, akcia.kodAkcie);
    z.mnozstvo = new BigDecimal(pocet);
    z.zlava = akcia.bonusZlava;
    z.sadzbaDph = sadzbaDph;
    z.sumaZaklad = sumaZaklad;
    z.recalcFromZlava();
    return z;
  }

  /**
   * The VAT rate comes before the base here, the reverse of createZlavaPerc. The whole sumaZaklad
   * is discounted, so sumaZlava is its negation.
   */
  public static VoucherExtraZlava createZlavaSuma(AkciaNDef akcia, int pocet, BigDecimal sadzbaDph, BigDecimal sumaZaklad)
  {
    VoucherExtraZlava z = new VoucherExtraZlava(EXTRA_ZLAVA_AKCIAN, akcia.nazov, akcia.kodAkcie);
    z.mnozstvo = new BigDecimal(pocet);
    z.sadzbaDph = sadzbaDph;
    z.sumaZaklad = sumaZaklad;
    z.sumaZlava = sumaZaklad.negate();
    z.sumaZlavaBd = calcBdFromSd(z.sumaZlava, sadzbaDph);
    z.recalcJednCeny();
    return z;
  }

  /**
   * All amounts are zero and no recalculation runs, so kusov is never used as a divisor.
   */
  public static VoucherExtraZlava createDarcek(AkciaNDef akcia, int kusov)
  {
    VoucherExtraZlava z = new VoucherExtraZlava(EXTRA_ZLAVA_AKCIAN, akcia.nazov, akcia.kodAkcie);
    z.mnozstvo = new BigDecimal(kusov);
    z.sadzbaDph = BigDecimal.ZERO;
    z.sumaZaklad = KasaUtilities.SUMA_ZERO;
    z.sumaZlava = KasaUtilities.SUMA_ZERO;
    z.sumaZlavaBd = KasaUtilities.SUMA_ZERO;
    z.cenaJedn = KasaUtilities.SUMA_ZERO;
    z.cenaJednBd = KasaUtilities.SUMA_ZERO;
    return z;
  }
  
  /**
   * Keeps the akcia in kuponOutAkcia and records one unit with all amounts zero.
   */
  public static VoucherExtraZlava createKuponOut(AkciaNDef akcia)
  {
    VoucherExtraZlava z = new VoucherExtraZlava(EXTRA_KUPON_OUT, akcia.nazov, akcia.kodAkcie);
    z.kuponOutAkcia = akcia;
    z.mnozstvo = BigDecimal.ONE;
    z.sadzbaDph = BigDecimal.ZERO;
    z.sumaZaklad = KasaUtilities.SUMA_ZERO;
    z.sumaZlava = KasaUtilities.SUMA_ZERO;
    z.sumaZlavaBd = KasaUtilities.SUMA_ZERO;
    z.cenaJedn = KasaUtilities.SUMA_ZERO;
    z.cenaJednBd = KasaUtilities.SUMA_ZERO;
    return z;
  }

  /** zlava z platby - aplikuje sa plna */
  public static VoucherExtraZlava createFromPlatba(String extraKod, String nazov, String akcia, BigDecimal sadzbaDph, BigDecimal sumaZaklad)
  {
    // Works like createZlavaSuma with mnozstvo 1, except that the caller supplies extraKod.
    VoucherExtraZlava z = new VoucherExtraZlava(extraKod, nazov, akcia);
    z.mnozstvo = BigDecimal.ONE;
    z.sadzbaDph = sadzbaDph;
    z.sumaZaklad = sumaZaklad;
    z.sumaZlava = sumaZaklad.negate();
    z.sumaZlavaBd = calcBdFromSd(z.sumaZlava, sadzbaDph);
    z.recalcJednCeny();
    return z;
  }  
  
  
  private void recalcFromZlava()
  {
    sumaZlava = calcSumaZlava(sumaZaklad, zlava).negate();
    sumaZlavaBd = calcBdFromSd(sumaZlava, sadzbaDph);
    recalcJednCeny();
  }
  
  /**
   * Divides both totals by mnozstvo to KasaShare.config.zlavnenaCenaDesatiny places with HALF_UP,
   * so mnozstvo must not be zero.
   */
  private void recalcJednCeny()
  {
    int decimals = KasaShare.config.zlavnenaCenaDesatiny;
    cenaJedn = sumaZlava.divide(mnozstvo, decimals, RoundingMode.HALF_UP);
    cenaJedn = TngUtilities.trimDecimals(cenaJedn, 2, decimals);
    cenaJednBd = sumaZlavaBd.divide(mnozstvo, decimals, RoundingMode.HALF_UP);
    cenaJednBd = TngUtilities.trimDecimals(cenaJednBd, 2, decimals);
  }

  
  /** suma zlavy pre cenu a zlavu */
  public static BigDecimal calcSumaZlava(BigDecimal cena, BigDecimal zlava)
  {
    if (cena == null)
      return null;
    if (cena.signum() == 0 || zlava == null || zlava.signum() == 0)
      return KasaUtilities.SUMA_ZERO;
    BigDecimal ret = zlava.movePointLeft(2);
    ret = cena.multiply(ret);
    ret = KasaUtilities.sumaDecimals(ret);
    return ret;
  }
  
  /** prepocet zlavnenej ceny SD na BD */
  private static BigDecimal calcBdFromSd(BigDecimal sdph, BigDecimal sadzbaDph)
  {
    if (sdph == null || sadzbaDph == null)
      return null;
    if (sdph.signum() == 0 || sadzbaDph.signum() == 0)
      return sdph;
    BigDecimal bdph = sadzbaDph.movePointLeft(2);
    bdph = bdph.add(BigDecimal.ONE);
    bdph = sdph.divide(bdph, 2, RoundingMode.HALF_UP);
    return bdph;
  }
  
  /**
   * nullToZero runs before trimDecimals and shrinkDecimals, so those calls get non-null values;
   * zlava goes the other way, through zeroToNull.
   */
  private void adjust()
  {
    kuponOut = TngUtilities.emptyToNull(kuponOut);

    sadzbaDph = KasaUtilities.nullToZero(sadzbaDph);
    sumaZaklad = KasaUtilities.nullToZero(sumaZaklad);
    sumaZlava = KasaUtilities.nullToZero(sumaZlava);
    sumaZlavaBd = KasaUtilities.nullToZero(sumaZlavaBd);
    zlava = KasaUtilities.zeroToNull(zlava);
    
    sadzbaDph = TngUtilities.trimDecimals(sadzbaDph, 0, 2);
    sumaZaklad = TngUtilities.shrinkDecimals(sumaZaklad, 2);
    sumaZlava = TngUtilities.shrinkDecimals(sumaZlava, 2);
    sumaZlavaBd = TngUtilities.shrinkDecimals(sumaZlavaBd, 2);
    zlava = TngUtilities.trimDecimals(zlava, 0, 2);
  }
  
}
