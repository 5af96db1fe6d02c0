/*
 * Configures a CAS ED-H scale with the shared serial-port items from the base panel.
 */
package kasa.panel.config;

import kasa.device.ScaleCasEdH;
import kasa.library.Nat;

/**
 * Nastavenie váhy CAS ED-H
 */
public class PanelConfigScaleCasEdH extends PanelConfigBase
{
  public PanelConfigScaleCasEdH()
  {
    super(Nat.x("Váha %1", ScaleCasEdH.NAME), ITEMS_COM_PORT);
    setOptimalSize();
  }
}
