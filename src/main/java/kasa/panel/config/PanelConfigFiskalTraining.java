/*
 * Printer-based settings for the training fiscal module, and a base for subclasses that append
 * their own items after the supplier item.
 */
package kasa.panel.config;

import kasa.device.FiskalTraining;
import kasa.library.Nat;
import kasa.library.TngPrmTree;

/**
 * Nastavenie tréningového fiškálneho modulu (doklady do súboru alebo na tlačiareň)
 */
public class PanelConfigFiskalTraining extends PanelConfigPrinter
{
  public PanelConfigFiskalTraining()
  {
    this(FiskalTraining.NAME);
  }


  protected PanelConfigFiskalTraining(String name, String[]... items)
  {
    super(Nat.x("Fiškálny modul %1", name), FiskalTraining.DEF_OUTPUT, concat(ITEM_DODAVATEL, items));
    setOptimalSize();
  }


  /**
   * Puts first ahead of the varargs rows. ITEM_DODAVATEL plus one extra row gives a two-row table,
   * and with no extra rows the table holds only first.
   */
  private static String[][] concat(String[] first, String[][] items)
  {
    String[][] all = new String[items.length + 1][];
    all[0] = first;
    System.arraycopy(items, 0, all, 1, items.length);
    return all;
  }


  /** Nastaví fiškálny modul podľa p */
  public static void initializeFiskal(FiskalTraining fiskal, TngPrmTree p)
  {
    fiskal.setPrinter(createPrinter(p, FiskalTraining.DEF_OUTPUT));
    fiskal.setDodavatel(p.getString("Dodavatel", FiskalTraining.DEF_DODAVATEL));
  }
}
