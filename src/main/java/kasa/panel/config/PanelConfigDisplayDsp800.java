package kasa.panel.config;

import kasa.device.DisplayDsp800;
import kasa.library.Nat;

/**
 * Nastavenie zákazníckeho displeja DSP-800
 */
public class PanelConfigDisplayDsp800 extends PanelConfigBase
{
  /** Port, dva riadky pri nečinnosti a či sa zobrazia aj po ukončení programu */
  static final String[][] ITEMS = {
      {"ComPort", "E", "", Nat.x("Sériový port")},
      {"Riadok1", "S", "", Nat.x("1. riadok pri nečinnosti")},
      {"Riadok2", "S", "", Nat.x("2. riadok pri nečinnosti")},
      {"PriUkonceni", "B", "0", Nat.x("Zobraziť aj po ukončení programu")},
  };

  public PanelConfigDisplayDsp800()
  {
    super(Nat.x("Zákaznícky displej %1", DisplayDsp800.NAME), ITEMS);
    setOptimalSize();
  }
}
