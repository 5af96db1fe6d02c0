/*
 * Customer-display settings that reuse the DSP-800 item table, so both displays share the same
 * keys and fields.
 */
package kasa.panel.config;

import kasa.device.DisplayEd2500;
import kasa.library.Nat;

/**
 * Nastavenie zákazníckeho displeja ED-2500
 */
public class PanelConfigDisplayEd2500 extends PanelConfigBase
{
  public PanelConfigDisplayEd2500()
  {
    super(Nat.x("Zákaznícky displej %1", DisplayEd2500.NAME), PanelConfigDisplayDsp800.ITEMS);
    setOptimalSize();
  }
}
