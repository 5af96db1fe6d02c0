/*
 * Settings panel with a single numeric Scale item, default 1, that is handed to PanelConfigBase
 * together with the title.
 */
package kasa.panel.config;

import kasa.library.Nat;

/**
 * Nastavenie grafického zákazníckeho displeja (prídavný monitor)
 */
public class PanelConfigSecondaryMonitor extends PanelConfigBase
{
  private static final String[][] ITEMS = {
      {"Scale", "N", "1", Nat.x("Zväčšenie písma (1 = bez zmeny)")},
  };

  public PanelConfigSecondaryMonitor()
  {
    super(Nat.x("Prídavný monitor"), ITEMS);
    setOptimalSize();
  }
}
