/*
 * Provides typed reads of named values on top of one abstract text lookup. Subclasses supply
 * getStrCanNull, and the string, number and int getters build on it. A missing or malformed value
 * becomes an exception whose message names the value.
 */
package kasa.library.api;

import java.math.BigDecimal;

import kasa.library.Nat;

/**
 * Citanie hodnot podla mena ako text, cislo alebo cele cislo (zaznam z centraly aj uzol JSON).
 */
public abstract class TypedValues
{
  public abstract String getStrCanNull(String name) throws Exception;

  public String getStrNotNull(String name) throws Exception
  {
    String s = getStrCanNull(name);
    if (s == null)
      throw new Exception(Nat.x("Chýba hodnota %1", name));
    return s;
  }

  public BigDecimal getNumberCanNull(String name) throws Exception
  {
    String s = getStrCanNull(name);
    // An empty string counts as missing, the same as null.
    if (s == null || s.isEmpty())
      return null;
    try {
      return new BigDecimal(s);
    }
    catch (NumberFormatException e) {
      throw new Exception(Nat.x("Hodnota %1 nie je číslo: %2", name, s));
    }
  }

  public BigDecimal getNumberNotNull(String name) throws Exception
  {
    BigDecimal n = getNumberCanNull(name);
    if (n == null)
      throw new Exception(Nat.x("Chýba hodnota %1", name));
    return n;
  }

  public int getIntNotNull(String name) throws Exception
  {
    return toInt(name, getNumberNotNull(name));
  }

  static int toInt(String name, BigDecimal n) throws Exception
  {
    try {
      // intValueExact rejects both fractions and out-of-range values: 2.5 and 3000000000 fail,
      // while 3.00 gives 3.
      return n.intValueExact();
    }
    catch (ArithmeticException e) {
      throw new Exception(Nat.x("Hodnota %1 nie je celé číslo: %2", name, n.toPlainString()));
    }
  }
}
