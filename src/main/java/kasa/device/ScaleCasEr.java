/*
 * Scale variant that only supplies its display name, CAS ER.
 */
package kasa.device;

/**
 * Vaha CAS ER
 */
public class ScaleCasEr extends Scale
{
  public static final String NAME = "CAS ER";

  @Override
  public String getName()
  {
    return NAME;
  }
}
