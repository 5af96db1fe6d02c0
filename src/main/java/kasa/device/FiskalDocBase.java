/*
 * Holder with final fields for the data shared by receipts and invoice payments; subclasses add
 * their own fields and pass the rest through this package-private constructor.
 */
package kasa.device;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Fiskalny doklad s platbami - spolocne udaje uctenky a uhrady faktury
 */
abstract class FiskalDocBase
{
  public final String kasa;
  public final String cashier;
  public final String mailRecipients;
  public final String id;
  public final Date created;
  public final int cdok;
  public final BigDecimal amountPure; // Suma bez zaokruhlenia
  public final BigDecimal amountRound; // Zaokruhlenie, null ak nie je
  public final BigDecimal amountWithRound;
  public final int paragonCdok; // Cislo paragonu, 0 ak doklad nie je podla paragonu
  public final Date paragonDate;
  public final String headerText;
  public final List<FiskalPay> pays;

  FiskalDocBase(String kasa, String cashier, String mailRecipients, String id, Date created, int cdok,
      BigDecimal amountPure, BigDecimal amountRound, int paragonCdok, Date paragonDate,
      String headerText, List<FiskalPay> pays)
  {
    this.kasa = kasa;
    this.cashier = cashier;
    this.mailRecipients = mailRecipients;
    this.id = id;
    this.created = created;
    this.cdok = cdok;
    this.amountPure = amountPure;
    this.amountRound = amountRound;
    // Computed once here: pure 10.03 with rounding -0.03 gives 10.00, and a null rounding makes it
    // the same object as amountPure. A null amountPure with a non-null rounding throws
    // NullPointerException.
    this.amountWithRound = (amountRound == null) ? amountPure : amountPure.add(amountRound);
    this.paragonCdok = paragonCdok;
    this.paragonDate = paragonDate;
    this.headerText = headerText;
    this.pays = pays;
  }

  public boolean isParagon()
  {
    // Any positive paragonCdok counts; 0 or a negative value means the document is not based on a
    // paragon.
    return paragonCdok > 0;
  }
}
