/*
 * Scale variant that only supplies its display name, CAS ED.
 */
package kasa.device;

/**
 * Vaha CAS ED
 */
public class ScaleCasEd extends Scale
{
  public static final String NAME = "CAS ED";

  @Override
  public String getName()
  {
    return NAME;
  }
}
