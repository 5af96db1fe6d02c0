package kasa.panel.config;

import kasa.library.Nat;

/**
 * Nastavenie RFID skenera TSS (číta sa ako skener na sériovom porte)
 */
public class PanelConfigRfidTss extends PanelConfigBase
{
  public PanelConfigRfidTss()
  {
    super(Nat.x("RFID skener %1", "TSS"), ITEMS_COM_PORT);
    setOptimalSize();
  }
}
