/*
 * Customer display model that only supplies its name; all behaviour comes from Display.
 */
package kasa.device;

/**
 * Zakaznicky displej GVPOS
 */
public class DisplayGvpos extends Display
{
  public static final String NAME = "GVPOS";

  @Override
  public String getName()
  {
    return NAME;
  }
}
