/*
 * Holds the receipt print options and the order of the four item fields, and moves them to and
 * from a TngPrmTree. Saving writes each field's 1-based position. Loading puts fields at those
 * positions and fills the gaps with the rest in default order, so a missing, duplicate or
 * out-of-range position never loses a field.
 */
package kasa;

import kasa.library.TngPrmTree;

/**
 * Nastavenie tlače účtenky: čo sa tlačí v hlavičke a v texte položiek.
 */
public class VoucherPrint
{
  public boolean tlacZlavaZakaznik;
  public boolean tlacZlavaSuma;
  public boolean tlacPoznamka = true;
  /** 0 = netlačiť zákazníka, 1 = kód karty, 2 = karta a adresa, 3 = adresa len pri odberateľovi s EVČ liehu */
  public int tlacZakaznik = 2;
  public boolean tlacLenZlavnenaCena;
  public boolean tlacNazovPlu;

  /** údaje textu položky v poradí tlače */
  public VoucherPrintItem[] items = createDefaultItems();

  /**
   * Builds a new array on each call, so loadFromParams can use it as scratch space.
   */
  private static VoucherPrintItem[] createDefaultItems()
  {
    return new VoucherPrintItem[] {
      new VoucherPrintItem(VoucherPrintItem.KOD, false, false),
      new VoucherPrintItem(VoucherPrintItem.EAN, false, false),
      new VoucherPrintItem(VoucherPrintItem.NAZOV, true, true),
      new VoucherPrintItem(VoucherPrintItem.VYRCISLO, true, false),
    };
  }

  public void loadFromParams(TngPrmTree params)
  {
    tlacZlavaZakaznik = params.getBoolean("ZlavaZakaznik", false);
    tlacZlavaSuma = params.getBoolean("ZlavaSuma", false);
    tlacPoznamka = params.getBoolean("Poznamka", true);
    tlacZakaznik = params.getInt("Zakaznik", 2);
    tlacLenZlavnenaCena = params.getBoolean("LenZlavnenaCena", false);
    tlacNazovPlu = params.getBoolean("NazovPlu", false);

    VoucherPrintItem[] def = createDefaultItems();
    VoucherPrintItem[] loaded = new VoucherPrintItem[def.length];
    int free = 0;
    for (VoucherPrintItem item : def)
    {
      TngPrmTree p = params.getSubParams(item.name);
      item.print = p.getBoolean("Tlacit", item.print);
      item.lineBreak = p.getBoolean("NovyRiadok", item.lineBreak);
      // Positions are stored 1-based; a missing Pozicia reads as 0, becomes -1 and sends the field
      // to the leftovers.
      int pos = p.getInt("Pozicia", 0) - 1;
      // The first field to claim a slot keeps it. If Kod and Ean both say 1, Kod takes slot 0 and
      // Ean becomes a leftover. free never passes the loop index, so reusing def does not
      // overwrite unread entries.
      if (pos >= 0 && pos < loaded.length && loaded[pos] == null) loaded[pos] = item;
      else def[free++] = item;
    }
    // Each field either took a slot or became a leftover, so the leftovers exactly fill the empty
    // slots, in default order.
    for (int i = 0, j = 0; i < loaded.length; i++)
    {
      if (loaded[i] == null) loaded[i] = def[j++];
    }
    items = loaded;
  }

  public void saveToParams(TngPrmTree params)
  {
    // Clears first so no keys from an earlier save remain.
    params.clear();
    params.setBoolean("ZlavaZakaznik", tlacZlavaZakaznik);
    params.setBoolean("ZlavaSuma", tlacZlavaSuma);
    params.setBoolean("Poznamka", tlacPoznamka);
    params.setInt("Zakaznik", tlacZakaznik);
    params.setBoolean("LenZlavnenaCena", tlacLenZlavnenaCena);
    params.setBoolean("NazovPlu", tlacNazovPlu);
    for (int i = 0; i < items.length; i++)
    {
      TngPrmTree p = params.getSubParams(items[i].name);
      p.setBoolean("Tlacit", items[i].print);
      p.setBoolean("NovyRiadok", items[i].lineBreak);
      p.setInt("Pozicia", i + 1);
    }
  }
}
