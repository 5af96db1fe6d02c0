/*
 * Configures the kitchen text printer on the shared printer panel. openPrinter builds a
 * KitchenPrinter from saved parameters and opens it, writing to the log file DEF_OUTPUT when no
 * output is set.
 */
package kasa.panel.config;

import kasa.device.KitchenPrinter;
import kasa.library.Nat;
import kasa.library.TngPrmTree;

/**
 * Nastavenie kuchynskej tlačiarne
 */
public class PanelConfigKitchenPrinter extends PanelConfigPrinter
{
  private static final String DEF_OUTPUT = "+log/kitchen.txt";


  public PanelConfigKitchenPrinter()
  {
    super(Nat.x("Kuchynská tlačiareň"), DEF_OUTPUT);
    setOptimalSize();
  }


  /** Otvorí kuchynskú tlačiareň podľa nastavenia p */
  public static KitchenPrinter openPrinter(TngPrmTree p) throws Exception
  {
    KitchenPrinter kitchenPrinter = new KitchenPrinter();
    kitchenPrinter.setPrinter(createPrinter(p, DEF_OUTPUT));
    try {
      kitchenPrinter.open();
    } catch (Throwable e) {
      kitchenPrinter.close();
      throw e;
    }
    return kitchenPrinter;
  }
}
