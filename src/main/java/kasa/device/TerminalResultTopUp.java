/*
 * Mobile top-up outcome. clear resets the inherited success and info plus the terminal,
 * authorization, phone and amount fields.
 */
package kasa.device;

import java.math.BigDecimal;

/**
 * Vysledok dobitia mobilu
 */
public class TerminalResultTopUp extends TerminalResultCmd
{
  public String terminalId;
  public String authCode;
  public String phoneNumber;
  public BigDecimal amount;

  @Override
  public void clear()
  {
    super.clear();
    terminalId = null;
    authCode = null;
    phoneNumber = null;
    amount = null;
  }
}
