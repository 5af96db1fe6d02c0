/*
 * Holds a headquarters address as public fields, with clear and copyFrom to reset or copy them and
 * TngUtilities-based rendering. The name renders as one line or as lines appended to a
 * StringBuilder; Adresa extends this class.
 */
package kasa;

import kasa.library.TngUtilities;

/**
 * Adresa sídla firmy (názov, ulica, PSČ mesto, štát).
 */
public class AddressHeadquarters
{
  public String nazov1;
  public String nazov2;
  public String ulica;
  public String mesto;
  public String psc;
  public String stat;

  public void clear()
  {
    nazov1 = null;
    nazov2 = null;
    ulica = null;
    mesto = null;
    psc = null;
    stat = null;
  }

  /**
   * Copies all six references from z, which must not be null; fields added by subclasses are not
   * copied here.
   */
  public void copyFrom(AddressHeadquarters z)
  {
    nazov1 = z.nazov1;
    nazov2 = z.nazov2;
    ulica = z.ulica;
    mesto = z.mesto;
    psc = z.psc;
    stat = z.stat;
  }

  public String getNameSingleLine()
  {
    return TngUtilities.strExt(nazov1, " ", nazov2);
  }

  public void formatName(StringBuilder h)
  {
    TngUtilities.appendLine(h, nazov1);
    TngUtilities.appendLine(h, nazov2);
  }

  public void formatAddress(StringBuilder h)
  {
    TngUtilities.appendLine(h, ulica);
    // The post code comes before the city on one line, the same order the delivery address uses.
    TngUtilities.appendLine(h, TngUtilities.strExt(psc, " ", mesto));
    TngUtilities.appendLine(h, stat);
  }
}
