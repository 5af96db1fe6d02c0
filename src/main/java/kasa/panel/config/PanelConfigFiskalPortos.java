/*
 * Training-module settings extended by a cash-register code text item. initializeFiskal applies
 * the training settings first, then the code.
 */
package kasa.panel.config;

import kasa.device.FiskalPortos;
import kasa.library.Nat;
import kasa.library.TngPrmTree;

/**
 * Nastavenie fiškálneho modulu Portos eKasa
 */
public class PanelConfigFiskalPortos extends PanelConfigFiskalTraining
{
  public PanelConfigFiskalPortos()
  {
    // The training constructor appends this extra item after the supplier item.
    super(FiskalPortos.NAME, new String[]{"KodPokladne", "S", "", Nat.x("Kód pokladnice eKasa")});
  }


  /** Nastaví fiškálny modul podľa p */
  public static void initializeFiskal(FiskalPortos fiskal, TngPrmTree p)
  {
    PanelConfigFiskalTraining.initializeFiskal(fiskal, p);
    fiskal.setCashRegisterCode(p.getString("KodPokladne"));
  }
}
