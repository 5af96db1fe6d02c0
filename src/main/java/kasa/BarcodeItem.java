/*
 * Carries an item found by barcode together with the values the barcode carried. Amount, price and
 * discount are optional, with null meaning absent, and each can be read raw or rounded half-up to
 * a scale the caller picks.
 */
package kasa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * Tovar nájdený podľa čiarového kódu spolu s údajmi, ktoré kód niesol
 * (množstvo/váha, cena, zľava, sériové číslo, záruka).
 */
public class BarcodeItem
{
  /**
   * Fixed at construction and may be null or empty, which hasGtin reports as false.
   */
  private final String gtin;
  private String tovar;
  private String nazov;
  private String mj;
  private BigDecimal amount;
  private boolean balenie;
  private String vyrcislo;
  private Date zaruka;
  private BigDecimal price;
  private BigDecimal discount;

  /** Stav zásob tovaru, ak sa zisťoval. */
  public BigDecimal stavZasob;

  public BarcodeItem(String gtin)
  {
    this.gtin = gtin;
  }

  public String getGtin()
  {
    return gtin;
  }

  public boolean hasGtin()
  {
    return gtin != null && !gtin.isEmpty();
  }

  public String getTovar()
  {
    return tovar;
  }

  public void setTovar(String tovar)
  {
    this.tovar = tovar;
  }

  public String getNazov()
  {
    return nazov;
  }

  public void setNazov(String nazov)
  {
    this.nazov = nazov;
  }

  public String getMj()
  {
    return mj;
  }

  public void setMj(String mj)
  {
    this.mj = mj;
  }

  /**
   * The has methods test only for null; passing null to a setter marks the value as absent again.
   */
  public boolean hasAmount()
  {
    return amount != null;
  }

  public BigDecimal getAmountFull()
  {
    return amount;
  }

  /** Množstvo zaokrúhlené na daný počet desatinných miest. */
  public BigDecimal getAmount(int decimals)
  {
    // For example, 1.2345 at 3 decimals gives 1.235 and at 0 gives 1; null stays null.
    return round(amount, decimals);
  }

  public void setAmount(BigDecimal amount)
  {
    this.amount = amount;
  }

  public boolean isBalenie()
  {
    return balenie;
  }

  public void setBalenie(boolean balenie)
  {
    this.balenie = balenie;
  }

  public String getVyrcislo()
  {
    return vyrcislo;
  }

  public void setVyrcislo(String vyrcislo)
  {
    this.vyrcislo = vyrcislo;
  }

  public Date getZaruka()
  {
    return zaruka;
  }

  public void setZaruka(Date zaruka)
  {
    this.zaruka = zaruka;
  }

  public boolean hasPrice()
  {
    return price != null;
  }

  public BigDecimal getPriceFull()
  {
    return price;
  }

  public BigDecimal getPrice(int decimals)
  {
    // Uses the same half-up rounding, so 2.005 at 2 decimals gives 2.01.
    return round(price, decimals);
  }

  public void setPrice(BigDecimal price)
  {
    this.price = price;
  }

  public boolean hasDiscount()
  {
    return discount != null;
  }

  public BigDecimal getDiscountFull()
  {
    return discount;
  }

  public BigDecimal getDiscount(int decimals)
  {
    return round(discount, decimals);
  }

  public void setDiscount(BigDecimal discount)
  {
    this.discount = discount;
  }

  private static BigDecimal round(BigDecimal value, int decimals)
  {
    // setScale may also widen the scale, so 5 at 2 decimals becomes 5.00.
    return value == null ? null : value.setScale(decimals, RoundingMode.HALF_UP);
  }

  @Override
  public String toString()
  {
    // Shows tovar followed by nazov, or tovar alone when nazov is null.
    return (nazov == null) ? tovar : tovar + " " + nazov;
  }
}
