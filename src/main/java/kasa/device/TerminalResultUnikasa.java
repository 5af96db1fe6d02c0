package kasa.device;

import java.math.BigDecimal;

/**
 * Vysledok rezervacie poukazky UniKasa
 */
public class TerminalResultUnikasa extends TerminalResultCmd
{
  public String terminalId;
  public String authCode;
  public String issuer;
  public BigDecimal amount;
  public boolean unikasaBankOnly; // Doklad je mozne uhradit iba bankovou kartou

  @Override
  public void clear()
  {
    super.clear();
    terminalId = null;
    authCode = null;
    issuer = null;
    amount = null;
    unikasaBankOnly = false;
  }
}
