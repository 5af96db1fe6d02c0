/*
 * Blocks a FOOD card through the Api after the user confirms, with the card number coming from a
 * reader or typed in. Only users with the PRAVO_MANAZER right can open it. The reader callback
 * only fills the field, so the user still confirms explicitly.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.WindowDialog;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.library.api.Api;
import kasa.library.api.ApiFood;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldUpperCase;

/**
 * Zablokovanie stratenej alebo odcudzenej FOOD karty na centrále
 */
public class PanelFoodLock extends TngPanel implements ReadersListener
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelKarta = new TngLabel();
  private final TngTextFieldUpperCase jKarta = new TngTextFieldUpperCase(30);


  public PanelFoodLock ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Zablokovanie FOOD karty"));
    jLabelKarta.setText(Nat.x("Číslo karty"));
    jKarta.setColumns(20);
    add(jLabelKarta, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jKarta, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  @Override
  public void codeReaded (String code, boolean isBarcode)
  {
    // A read code only fills the field; locking still needs OK and the confirmation question.
    jKarta.setText(code);
  }


  @Override
  public boolean doSave () throws Exception
  {
    String karta = jKarta.getTextTrimOrNull();
    if (karta == null)
      return TngSwing.msgNovalid(Nat.x("Priložte kartu alebo zadajte jej číslo"), jKarta);
    // Declining the question returns false without contacting the Api.
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zablokovať FOOD kartu %1?", karta)))
      return false;
    try {
      TngWaitCursor.setOn();
      // The finally block resets the wait cursor even when getting the Api or locking throws; in
      // that case the success message is skipped.
      Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné zablokovať FOOD kartu"));
      ApiFood.lockCard(api, karta);
    }
    finally { TngWaitCursor.setOff(); }
    TngSwing.msgInfo(Nat.x("FOOD karta %1 bola zablokovaná", karta));
    return true;
  }


  /**
   * Run as modal dialog
   */
  public static void runModal ()
  {
    // The access check comes first; without PRAVO_MANAZER no dialog opens.
    if (!KasaShare.getAccess(Pokladnik.PRAVO_MANAZER))
      return;
    WindowDialog.runModal(new PanelFoodLock(), 19);
  }

}
