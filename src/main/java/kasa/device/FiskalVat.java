/*
 * Keeps a VAT recapitulation as a list with one entry per pair of VAT flag and rate. addSdph and
 * addSdphCz find or append the entry, add the gross amount, then recompute tax and base from the
 * accumulated gross, so rounding happens once per rate rather than once per item. sort orders the
 * entries, calcTotal sums them, and adjust normalizes values loaded with nulls or extra decimals.
 */
package kasa.device;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Rekapitulacia DPH jednej sadzby: zaklad, dan a suma s DPH
 */
public class FiskalVat
{
  public static final BigDecimal TAX_ZERO = BigDecimal.ZERO;
  public static final BigDecimal PRICE_ZERO = new BigDecimal("0.00");

  private static final BigDecimal HUNDRED = new BigDecimal(100);

  public BigDecimal sadzba;
  public char flgDph;
  public BigDecimal bdph;
  public BigDecimal dan;
  public BigDecimal sdph;

  public FiskalVat(BigDecimal sadzba, char flgDph, BigDecimal bdph, BigDecimal dan, BigDecimal sdph)
  {
    this.sadzba = sadzba;
    this.flgDph = flgDph;
    this.bdph = bdph;
    this.dan = dan;
    this.sdph = sdph;
  }

  /** Upravi pocet desatin po nacitani z databazy: sadzba bez nul navyse, sumy na 2 desatiny */
  public void adjust()
  {
    sadzba = TngUtilities.shrinkDecimals(sadzba == null ? TAX_ZERO : sadzba, 0);
    bdph = TngUtilities.shrinkDecimals(bdph == null ? PRICE_ZERO : bdph, 2);
    dan = TngUtilities.shrinkDecimals(dan == null ? PRICE_ZERO : dan, 2);
    sdph = TngUtilities.shrinkDecimals(sdph == null ? PRICE_ZERO : sdph, 2);
  }

  /** Pripocita sumu s DPH k sadzbe, dan sa pocita z celej sumy sadzby */
  public static void addSdph(List<FiskalVat> vats, BigDecimal sdph, BigDecimal sadzba, char flgDph)
  {
    FiskalVat v = findOrAdd(vats, sadzba, flgDph);
    v.sdph = v.sdph.add(sdph);
    // For rate 20 with accumulated sdph 12.00, dan = 12.00*20/120 = 2.00 and bdph = 10.00; flags
    // other than A carry no tax, so bdph equals sdph.
    v.dan = (flgDph == 'A') ? v.sdph.multiply(v.sadzba).divide(v.sadzba.add(HUNDRED), 2, RoundingMode.HALF_UP) : PRICE_ZERO;
    v.bdph = v.sdph.subtract(v.dan);
  }

  /** Ako addSdph, ale dan podla ceskeho koeficientu zaokruhleneho na 4 desatinne miesta */
  public static void addSdphCz(List<FiskalVat> vats, BigDecimal sdph, BigDecimal sadzba, char flgDph)
  {
    FiskalVat v = findOrAdd(vats, sadzba, flgDph);
    v.sdph = v.sdph.add(sdph);
    if (flgDph == 'A') {
      // The coefficient is rounded to 4 places first: rate 21 gives 21/121 = 0.1736, so sdph
      // 121.00 yields dan 21.0056 rounded to 21.01 and bdph 99.99, where addSdph would give 21.00.
      BigDecimal koef = v.sadzba.divide(v.sadzba.add(HUNDRED), 4, RoundingMode.HALF_UP);
      v.dan = v.sdph.multiply(koef).setScale(2, RoundingMode.HALF_UP);
    } else {
      v.dan = PRICE_ZERO;
    }
    v.bdph = v.sdph.subtract(v.dan);
  }

  private static FiskalVat findOrAdd(List<FiskalVat> vats, BigDecimal sadzba, char flgDph)
  {
    if (sadzba == null) sadzba = TAX_ZERO;
    for (FiskalVat v : vats) {
      // compareTo ignores scale, so rates 20 and 20.00 share one entry; a null rate is treated as
      // zero.
      if (v.flgDph == flgDph && v.sadzba.compareTo(sadzba) == 0) return v;
    }
    FiskalVat v = new FiskalVat(sadzba, flgDph, PRICE_ZERO, PRICE_ZERO, PRICE_ZERO);
    vats.add(v);
    return v;
  }

  /** Zoradi podla priznaku DPH a potom od najvyssej sadzby */
  public static void sort(List<FiskalVat> vats)
  {
    // Flags ascend (A before B) and rates descend within a flag, for example A 20, A 10, B 0.
    vats.sort((a, b) -> a.flgDph != b.flgDph ? Character.compare(a.flgDph, b.flgDph) : b.sadzba.compareTo(a.sadzba));
  }

  /** Sucet vsetkych sadzieb */
  public static FiskalVat calcTotal(List<FiskalVat> vats)
  {
    // The total's zero rate and flag A are only placeholders; the rates and flags of the summed
    // entries are not used.
    FiskalVat t = new FiskalVat(TAX_ZERO, 'A', PRICE_ZERO, PRICE_ZERO, PRICE_ZERO);
    for (FiskalVat v : vats) {
      t.bdph = t.bdph.add(v.bdph);
      t.dan = t.dan.add(v.dan);
      t.sdph = t.sdph.add(v.sdph);
    }
    return t;
  }

  public static String getTextFlgDph(char flgDph)
  {
    switch (flgDph) {
      case 'A': return Nat.x("Bežná DPH");
      case 'B': return Nat.x("Prenos daňovej povinnosti");
      case 'C': return Nat.x("Prenos daňovej povinnosti s nulovou sadzbou");
      case 'D': return Nat.x("Oslobodené od DPH");
      default: return Nat.x("Neznámy príznak DPH %1", flgDph);
    }
  }
}
