/*
 * Invoice-payment document: the FiskalDocBase data plus faktura, which the constructor takes
 * between cdok and amountPure but stores itself after calling super.
 */
package kasa.device;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Fiskalny doklad - uhrada faktury
 */
public class FiskalDocInvoice extends FiskalDocBase
{
  public final String faktura;

  public FiskalDocInvoice(String kasa, String cashier, String mailRecipients, String id, Date created, int cdok,
      String faktura, BigDecimal amountPure, BigDecimal amountRound, int paragonCdok, Date paragonDate,
      String headerText, List<FiskalPay> pays)
  {
    super(kasa, cashier, mailRecipients, id, created, cdok, amountPure, amountRound, paragonCdok, paragonDate, headerText, pays);
    this.faktura = faktura;
  }
}
