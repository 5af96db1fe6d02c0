/*
 * One payment line of a document, with final fields set once in the constructor.
 */
package kasa.device;

import java.math.BigDecimal;

/**
 * Platba fiskalneho dokladu
 */
public class FiskalPay
{
  public final String descritpion;
  public final BigDecimal amount;
  public final char type; // Druh platby, '$' hotovost

  public FiskalPay(String descritpion, BigDecimal amount, char type)
  {
    this.descritpion = descritpion;
    this.amount = amount;
    this.type = type;
  }
}
