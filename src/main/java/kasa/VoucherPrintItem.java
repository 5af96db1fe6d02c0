/*
 * A field printed in a receipt item's text. Its name constant is the key VoucherPrint uses in
 * saved params. It carries a translated title and flags for printing and for a line break after
 * it.
 */
package kasa;

import kasa.library.Nat;

/**
 * Údaj tlačený v texte položky účtenky (kód, EAN, názov, sériové číslo).
 */
public class VoucherPrintItem
{
  public static final String KOD = "Kod";
  public static final String EAN = "Ean";
  public static final String NAZOV = "Nazov";
  public static final String VYRCISLO = "Vyrcislo";

  public final String name;
  public final String title;
  /** údaj sa tlačí */
  public boolean print;
  /** za údajom nasleduje nový riadok, inak medzera */
  public boolean lineBreak;

  public VoucherPrintItem(String name, boolean print, boolean lineBreak)
  {
    this.name = name;
    this.print = print;
    this.lineBreak = lineBreak;
    // Any name other than the first three gets the serial-number title, including names that match
    // no constant.
    if (KOD.equals(name)) title = Nat.x("Kód");
    else if (EAN.equals(name)) title = Nat.x("EAN");
    else if (NAZOV.equals(name)) title = Nat.x("Názov");
    else title = Nat.x("Sériové číslo");
  }

  public boolean isKod()
  {
    return KOD.equals(name);
  }

  public boolean isEan()
  {
    return EAN.equals(name);
  }

  public boolean isNazov()
  {
    return NAZOV.equals(name);
  }

  public boolean isVyrcislo()
  {
    return VYRCISLO.equals(name);
  }

  @Override
  public String toString()
  {
    // Returns the translated title rather than the name, so wherever the item is shown as text it
    // reads as its title.
    return title;
  }
}
