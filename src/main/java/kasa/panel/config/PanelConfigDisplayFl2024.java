/*
 * Customer-display settings made of the DSP-800 table plus a Latin 2 encoding flag.
 */
package kasa.panel.config;

import kasa.device.DisplayFl2024;
import kasa.library.Nat;

/**
 * Nastavenie zákazníckeho displeja FL-2024MW (aj kódovanie Latin 2)
 */
public class PanelConfigDisplayFl2024 extends PanelConfigBase
{
  /**
   * The shared rows are picked by index 0 to 3, so any row after index 3 in that table is not
   * included here.
   */
  private static final String[][] ITEMS_FL2024 = {
      PanelConfigDisplayDsp800.ITEMS[0], PanelConfigDisplayDsp800.ITEMS[1], PanelConfigDisplayDsp800.ITEMS[2], PanelConfigDisplayDsp800.ITEMS[3],
      {"Latin2", "B", "0", Nat.x("Kódovanie Latin 2")},
  };

  public PanelConfigDisplayFl2024()
  {
    super(Nat.x("Zákaznícky displej %1", DisplayFl2024.NAME), ITEMS_FL2024);
    setOptimalSize();
  }
}
