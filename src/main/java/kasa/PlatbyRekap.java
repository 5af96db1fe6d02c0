/*
 * Sums a document's payments into five groups chosen by payment kind. A group stays null when no
 * payment fell into it, so an absent group differs from a zero sum.
 */
package kasa;

import java.math.BigDecimal;
import java.util.List;

/**
 * Súčty platieb dokladu podľa skupín, ako sa ukladajú do hlavičky dokladu.
 */
public class PlatbyRekap
{
  public BigDecimal hotovostSuma;
  public BigDecimal bankaSuma;
  public BigDecimal strlistokSuma;
  public BigDecimal poukazkaSuma;
  public BigDecimal foodSuma;

  public void load(List<VoucherPlatba> platby)
  {
    hotovostSuma = null;
    bankaSuma = null;
    strlistokSuma = null;
    poukazkaSuma = null;
    foodSuma = null;

    for (VoucherPlatba vp : platby)
    {
      PlatbaDef pd = vp.platbaDef;
      BigDecimal s = vp.suma;
      // Payments without a sum are skipped; meal cards count with bank cards, and Talos, Coop and
      // other kinds all fall into poukazkaSuma.
      if (s == null) continue;
      if (pd.isHotovost()) hotovostSuma = add(hotovostSuma, s);
      else if (pd.isBankovaKarta() || pd.isStravnaKarta()) bankaSuma = add(bankaSuma, s);
      else if (pd.isStravnyListok()) strlistokSuma = add(strlistokSuma, s);
      else if (pd.isFood()) foodSuma = add(foodSuma, s);
      else poukazkaSuma = add(poukazkaSuma, s);
    }
  }

  private static BigDecimal add(BigDecimal a, BigDecimal b)
  {
    // The first value is taken as is, so null plus 2.50 gives 2.50.
    return a == null ? b : a.add(b);
  }
}
