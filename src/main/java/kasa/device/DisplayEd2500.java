/*
 * Customer display model that only supplies its name; all behaviour comes from Display.
 */
package kasa.device;

/**
 * Zakaznicky displej ED-2500
 */
public class DisplayEd2500 extends Display
{
  public static final String NAME = "ED-2500";

  @Override
  public String getName()
  {
    return NAME;
  }
}
