package kasa.device;

import java.util.Date;

/**
 * Potvrdenka platobneho terminalu
 */
public class TerminalDocument
{
  public Date datetime;
  public String operation;
  public String error;
  public String ac;
  public String body;
  public boolean seller; // true = pre obchodnika, false = pre zakaznika
  public String cashier;
  public String kasaKod;
  /**
   * Starts false for a new receipt until it is exported.
   */
  public boolean exported;
}
