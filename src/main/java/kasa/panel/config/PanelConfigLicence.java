/*
 * Edits the licence key in a one-field panel. Saving stores the key through the base class and
 * pushes it to KasaShare. It then checks the licence at once and reports the result in a dialog.
 */
package kasa.panel.config;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.library.Nat;
import kasa.library.TngPrmTree;
import kasa.swing.TngSwing;

/**
 * Licenčný kľúč pokladne (Kasa/Licencia)
 */
public class PanelConfigLicence extends PanelConfigBase
{
  private static final String[][] ITEMS = {
      {"Kluc", "S", "", Nat.x("Licenčný kľúč")},
  };


  public PanelConfigLicence()
  {
    super(Nat.x("Licencia"), ITEMS);
    setOptimalSize();
  }


  @Override
  public boolean doSave() throws Exception
  {
    // The base save runs only after the service password is verified; if either fails, nothing is
    // applied and false is returned.
    if (!KasaUtilities.verifyServicePassword() || !super.doSave())
      return false;
    // apply reads the key back from the just-saved params.
    apply(params);
    String msg = KasaShare.checkLicence();
    if (msg == null)
      TngSwing.msgInfo(Nat.x("Licencia je platná"));
    else
      TngSwing.msgWarning(msg);
    return true;
  }


  /** Nastaví licenčný kľúč podľa p */
  public static void apply(TngPrmTree p)
  {
    KasaShare.setLicenceKey(new Items(p, ITEMS).s("Kluc"));
  }


  public static void runModal()
  {
    runModal(PanelConfigLicence::new, KasaShare.PARAMS_LICENCE, 3);
  }
}
