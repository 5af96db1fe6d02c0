package kasa.panel.terminal;

import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Údaje platby UniKasa (šek alebo PBS) uložené do poznámky dokladu.
 */
public class UnikasaInfo {

  /** doklad je mozne uhradit len bankovou kartou */
  public boolean payWithBankOnly;
  public String barcode;
  public String authCode;
  public String vydavatel;

  /**
   * Poznamka dokladu: vydavatel, ciarovy kod a autorizacny kod.
   */
  public String compose() {
    String h = Nat.x("UniKasa");
    h = TngUtilities.strExt(h, " ", vydavatel);
    h = TngUtilities.strExt(h, ", ", barcode);
    return TngUtilities.strExt(h, ", ", authCode == null || authCode.isEmpty() ? null : "AC:" + authCode);
  }
}
