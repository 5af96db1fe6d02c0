/*
 * Customer display with a latin2 switch: when it is set, text goes through unicodeToLatin2 instead
 * of Display's unicodeToAscii, so diacritics can be sent.
 */
package kasa.device;

import kasa.library.TngConversion;

/**
 * Zakaznicky displej FL-2024MW, volitelne s diakritikou v kodovani Latin 2
 */
public class DisplayFl2024 extends Display
{
  public static final String NAME = "FL-2024MW";

  /**
   * False by default, so ASCII conversion is used until setLatin2(true) is called.
   */
  private boolean latin2;

  @Override
  public String getName()
  {
    return NAME;
  }

  public void setLatin2(boolean latin2)
  {
    this.latin2 = latin2;
  }

  @Override
  protected String convert(String text)
  {
    return latin2 ? TngConversion.unicodeToLatin2(text) : TngConversion.unicodeToAscii(text);
  }
}
