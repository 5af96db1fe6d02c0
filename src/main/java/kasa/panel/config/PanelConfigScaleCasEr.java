/*
 * Configures a CAS ER scale with the shared serial-port items from the base panel.
 */
package kasa.panel.config;

import kasa.device.ScaleCasEr;
import kasa.library.Nat;

/**
 * Nastavenie váhy CAS ER
 */
public class PanelConfigScaleCasEr extends PanelConfigBase
{
  public PanelConfigScaleCasEr()
  {
    super(Nat.x("Váha %1", ScaleCasEr.NAME), ITEMS_COM_PORT);
    setOptimalSize();
  }
}
