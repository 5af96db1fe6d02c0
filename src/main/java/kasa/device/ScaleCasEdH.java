/*
 * Scale variant that only supplies its display name, CAS ED-H.
 */
package kasa.device;

/**
 * Vaha CAS ED-H
 */
public class ScaleCasEdH extends Scale
{
  public static final String NAME = "CAS ED-H";

  @Override
  public String getName()
  {
    return NAME;
  }
}
