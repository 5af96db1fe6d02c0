/*
 * Record with final fields for a cash deposit or withdrawal; unlike FiskalDocBase it carries a
 * single amount with no payments, rounding or mail recipients.
 */
package kasa.device;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Fiskalny doklad - vklad alebo vyber hotovosti
 */
public class FiskalDocCashInOut
{
  public final String kasa;
  public final String cashier;
  public final String id;
  public final Date created;
  public final int cdok;
  public final BigDecimal amount;
  public final String headerText;

  public FiskalDocCashInOut(String kasa, String cashier, String id, Date created, int cdok, BigDecimal amount, String headerText)
  {
    this.kasa = kasa;
    this.cashier = cashier;
    this.id = id;
    this.created = created;
    this.cdok = cdok;
    this.amount = amount;
    this.headerText = headerText;
  }
}
