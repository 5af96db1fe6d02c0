/*
 * Configures the network address of an XR480 RFID reader in one text field whose label shows the
 * device's default port.
 */
package kasa.panel.config;

import kasa.device.RfidXr480;
import kasa.library.Nat;

/**
 * Nastavenie RFID skenera Motorola XR480 (adresa v sieti)
 */
public class PanelConfigRfidXr480 extends PanelConfigBase
{
  private static final String[][] ITEMS = {
      {"Host", "S", "", Nat.x("Adresa (host[:port], predvolený port %1)", RfidXr480.DEF_PORT)},
  };

  public PanelConfigRfidXr480()
  {
    super(Nat.x("RFID skener %1", "Motorola XR480"), ITEMS);
    setOptimalSize();
  }
}
