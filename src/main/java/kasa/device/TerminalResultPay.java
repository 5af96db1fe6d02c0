/*
 * Card payment or refund outcome that extends the command result. clear resets the inherited
 * fields and every field added here, and pinUsed returns to null, meaning unknown.
 */
package kasa.device;

import java.math.BigDecimal;

/**
 * Vysledok platby (vratenia) kartou
 */
public class TerminalResultPay extends TerminalResultCmd
{
  public String terminalId;
  public String authCode;
  public String cardBrand;
  public String cardCode;
  public Boolean pinUsed; // null = neznamy
  public BigDecimal amount;

  @Override
  public void clear()
  {
    super.clear();
    terminalId = null;
    authCode = null;
    cardBrand = null;
    cardCode = null;
    pinUsed = null;
    amount = null;
  }
}
