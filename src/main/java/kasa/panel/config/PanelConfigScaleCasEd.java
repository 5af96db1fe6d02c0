/*
 * Configures a CAS ED scale with the shared serial-port items from the base panel.
 */
package kasa.panel.config;

import kasa.device.ScaleCasEd;
import kasa.library.Nat;

/**
 * Nastavenie váhy CAS ED
 */
public class PanelConfigScaleCasEd extends PanelConfigBase
{
  public PanelConfigScaleCasEd()
  {
    super(Nat.x("Váha %1", ScaleCasEd.NAME), ITEMS_COM_PORT);
    setOptimalSize();
  }
}
