/*
 * Customer display model that only supplies its name; all behaviour comes from Display.
 */
package kasa.device;

/**
 * Zakaznicky displej DSP-800
 */
public class DisplayDsp800 extends Display
{
  public static final String NAME = "DSP-800";

  @Override
  public String getName()
  {
    return NAME;
  }
}
