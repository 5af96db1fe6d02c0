/*
 * Receipt document: the FiskalDocBase data plus footer text and the item list. Items and pays are
 * stored as passed, so later changes to those lists show through.
 */
package kasa.device;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Fiskalny doklad - uctenka
 */
public class FiskalDocVoucher extends FiskalDocBase
{
  public final String footerText;
  public final List<FiskalItem> items;

  public FiskalDocVoucher(String kasa, String cashier, String mailRecipients, String id, Date created, int cdok,
      BigDecimal amountPure, BigDecimal amountRound, int paragonCdok, Date paragonDate,
      String headerText, String footerText, List<FiskalItem> items, List<FiskalPay> pays)
  {
    super(kasa, cashier, mailRecipients, id, created, cdok, amountPure, amountRound, paragonCdok, paragonDate, headerText, pays);
    this.footerText = footerText;
    this.items = items;
  }
}
