/*
 * Shared base for text printer panels. It puts six printer fields in front of each subclass's own
 * items and checks the byte command fields before saving. Its static helpers build a PrinterText
 * from stored parameters and copy printer settings between trees. parseBytes is the one parser
 * used both when saving and when opening.
 */
package kasa.panel.config;

import java.util.Arrays;

import kasa.device.PrinterText;
import kasa.library.Nat;
import kasa.library.TngPrmTree;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Spoločné nastavenie textovej tlačiarne (výstup, šírka, kódová stránka, príkazy posunu papiera a zásuvky)
 * pre fiškálne moduly s tlačiarňou a kuchynskú tlačiareň.
 */
abstract class PanelConfigPrinter extends PanelConfigBase
{
  /**
   * Vystup must stay at index 0, because createItems replaces that row to insert each subclass's
   * default output.
   */
  private static final String[][] ITEMS_PRINTER = {
      {"Vystup", "S", "", Nat.x("Výstup (port alebo súbor, '+' na začiatku = pripájať)")},
      {"Sirka", "I", Integer.toString(PrinterText.DEF_WIDTH), Nat.x("Šírka riadku (znaky)")},
      {"Kodovanie", "C", "0", Nat.x("Kódová stránka") + "|" + String.join("|", PrinterText.getCodepages())},
      {"Jazyk", "C", "0", Nat.x("Príkazy tlačiarne") + "|" + Nat.x("Bežný text") + "|" + "ESC-POS"},
      {"Posun", "S", "", Nat.x("Posun papiera (bajty, napr. 27,100,5)")},
      {"Zasuvka", "S", "", Nat.x("Otvorenie zásuvky (bajty, napr. 27,112,0,50,250)")},
  };
  /** Dodávateľ v hlavičke dokladu */
  static final String[] ITEM_DODAVATEL = {"Dodavatel", "S", "", Nat.x("Dodávateľ v hlavičke dokladu")};
  /** Posielanie dokladov mailom */
  static final String[] ITEM_MAIL = {"Mail", "B", "0", Nat.x("Umožniť posielanie dokladov mailom")};


  protected PanelConfigPrinter(String title, String defOutput, String[]... items)
  {
    super(title, createItems(defOutput, items));
  }


  private static String[][] createItems(String defOutput, String[][] items)
  {
    // The new outer array shares the printer rows by reference. Row 0 is therefore replaced with a
    // fresh array rather than edited, which keeps ITEMS_PRINTER unchanged. Six printer rows plus
    // two extra items give eight rows.
    String[][] all = Arrays.copyOf(ITEMS_PRINTER, ITEMS_PRINTER.length + items.length);
    all[0] = new String[]{ITEMS_PRINTER[0][0], ITEMS_PRINTER[0][1], defOutput, ITEMS_PRINTER[0][3]};
    System.arraycopy(items, 0, all, ITEMS_PRINTER.length, items.length);
    return all;
  }


  @Override
  protected boolean save(TngPrmTree p) throws Exception
  {
    // Saves first into a throwaway tree, so the byte fields are parsed before anything reaches p.
    TngPrmTree test = new TngPrmTree("Test");
    if (!super.save(test))
      return false;
    try {
      parseBytes(test.getString("Posun"));
      parseBytes(test.getString("Zasuvka"));
    } catch (NumberFormatException e) {
      return TngSwing.msgWarning(Nat.x("Bajty príkazov zadajte ako čísla 0 až 255 oddelené čiarkou"));
    }
    return super.save(p);
  }


  /** Tlačiareň podľa nastavenia p; prázdny výstup = defOutput */
  static PrinterText createPrinter(TngPrmTree p, String defOutput)
  {
    PrinterText printer = new PrinterText();
    String output = TngUtilities.emptyToNull(p.getString("Vystup"));
    printer.setOutput(output == null ? defOutput : output);
    printer.setWidth(p.getInt("Sirka", PrinterText.DEF_WIDTH));
    printer.setCodepage(p.getInt("Kodovanie", PrinterText.CODEPAGE_ASCII));
    printer.setLanguage(p.getInt("Jazyk", PrinterText.LANGUAGE_UNKNOWN));
    printer.setFeed(parseBytes(p.getString("Posun")));
    printer.setDrawer(parseBytes(p.getString("Zasuvka")));
    return printer;
  }


  /** Bajty zapísané ako čísla oddelené čiarkou, napr. "27,112,0" */
  private static byte[] parseBytes(String text)
  {
    if (TngUtilities.isEmpty(text))
      return null;
    // For "27, 112,0" there are three parts, each trimmed and parsed, giving 27, 112 and 0. 250
    // becomes -6 after the cast. Empty text yields null; a non-number or a value outside 0..255
    // throws NumberFormatException.
    String[] parts = text.split(",");
    byte[] bytes = new byte[parts.length];
    for (int i = 0; i < parts.length; i++) {
      int b = Integer.parseInt(parts[i].trim());
      if (b < 0 || b > 255)
        throw new NumberFormatException(parts[i]);
      bytes[i] = (byte)b;
    }
    return bytes;
  }


  /** Skopíruje nastavenie tlačiarne a položky keys z from do to */
  static void copyPrinterParams(TngPrmTree from, TngPrmTree to, String... keys)
  {
    // Only keys present in from are copied, so values absent there leave those already in to
    // untouched.
    for (String[] item : ITEMS_PRINTER)
      if (from.getString(item[0]) != null)
        to.setString(item[0], from.getString(item[0]));
    for (String key : keys)
      if (from.getString(key) != null)
        to.setString(key, from.getString(key));
  }

}
