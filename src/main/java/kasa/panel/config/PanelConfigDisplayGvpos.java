/*
 * Customer-display settings with only a serial-port field from ITEMS_COM_PORT.
 */
package kasa.panel.config;

import kasa.device.DisplayGvpos;
import kasa.library.Nat;

/**
 * Nastavenie zákazníckeho displeja GVPOS
 */
public class PanelConfigDisplayGvpos extends PanelConfigBase
{
  public PanelConfigDisplayGvpos()
  {
    super(Nat.x("Zákaznícky displej %1", DisplayGvpos.NAME), ITEMS_COM_PORT);
    setOptimalSize();
  }
}
