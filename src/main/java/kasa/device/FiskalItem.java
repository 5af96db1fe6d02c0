package kasa.device;

import java.math.BigDecimal;

import kasa.library.TngUtilities;

/**
 * Polozka fiskalneho dokladu
 */
public class FiskalItem
{
  /** eKasa kategorie polozky: ziadna, A vratny obal, B zlava, C zaloha */
  public static final char[] EKASA_KTG_ALL = {'\0', 'A', 'B', 'C'};

  public final String name;
  public final String unit;
  public final BigDecimal quantity;
  public final char ekasaKtg;
  public final String ekasaOrigdok; // Doklad, ku ktoremu je polozka opravou (storno)
  public final BigDecimal unitPriceOrig; // Jednotkova cena pred zlavou
  public final BigDecimal unitPrice; // Jednotkova cena po zlave
  public final BigDecimal price; // Suma polozky
  public final BigDecimal downRate; // Zlava v %, null ak sa netlaci
  public final BigDecimal vatRate;
  public final char flgVat;
  public final boolean isDiscount;

  public FiskalItem(String name, String unit, BigDecimal quantity, char ekasaKtg, String ekasaOrigdok,
      BigDecimal unitPriceOrig, BigDecimal unitPrice, BigDecimal price, BigDecimal downRate, BigDecimal vatRate, char flgVat)
  {
    this.name = name;
    this.unit = unit;
    this.quantity = quantity;
    this.ekasaKtg = ekasaKtg;
    this.ekasaOrigdok = ekasaOrigdok;
    this.unitPriceOrig = unitPriceOrig;
    this.unitPrice = unitPrice;
    this.price = price;
    this.downRate = downRate;
    this.vatRate = vatRate;
    this.flgVat = flgVat;
    this.isDiscount = false;
  }

  /** Zlava na doklad */
  public FiskalItem(String name, BigDecimal quantity, String ekasaOrigdok, BigDecimal unitPrice, BigDecimal price, BigDecimal vatRate, char flgVat)
  {
    this.name = name;
    this.unit = null;
    this.quantity = quantity;
    this.ekasaKtg = '\0';
    this.ekasaOrigdok = ekasaOrigdok;
    this.unitPriceOrig = unitPrice;
    this.unitPrice = unitPrice;
    this.price = price;
    this.downRate = null;
    this.vatRate = vatRate;
    this.flgVat = flgVat;
    this.isDiscount = true;
  }

  /** Nazov, pri mnozstve inom ako 1 s mnozstvom */
  public String getNameWithMn()
  {
    if (quantity == null || quantity.compareTo(BigDecimal.ONE) == 0) return name;
    return TngUtilities.numberToString(quantity) + " x " + name;
  }

  /** Sadzba DPH, pri priznaku inom ako A nulova */
  public BigDecimal getVatRateByFlg()
  {
    return (flgVat == 'A') ? vatRate : FiskalVat.TAX_ZERO;
  }
}
