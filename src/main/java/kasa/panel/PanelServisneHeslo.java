/*
 * Asks for the service password in a modal dialog and compares it with
 * KasaShare.config.servisneHeslo. doSave keeps the dialog open on an empty entry or on a mismatch.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.KasaShare;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngPasswordField;

/**
 * Overenie servisného hesla
 */
public class PanelServisneHeslo extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelHeslo = new TngLabel();
  private final TngPasswordField jHeslo = new TngPasswordField();


  public PanelServisneHeslo () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Servisné heslo"));
    jLabelHeslo.setText(Nat.x("Zadajte servisné heslo"));
    jHeslo.setColumns(16);
    add(jLabelHeslo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                           ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jHeslo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                                      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  @Override
  public boolean doSave () throws Exception
  {
    String heslo = jHeslo.getPass();
    // Checked before the comparison so that an empty field gets its own message rather than the
    // wrong-password one.
    if (heslo == null || heslo.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Zadajte servisné heslo"), jHeslo);
    // String.equals compares exactly, so letter case and surrounding spaces matter; no trimming is
    // done here.
    if (!heslo.equals(KasaShare.config.servisneHeslo))
      return TngSwing.msgNovalid(Nat.x("Servisné heslo nie je správne"), jHeslo);
    return true;
  }


  /**
   * Run as modal dialog, true ak bolo zadané správne servisné heslo
   */
  public static boolean runModal () throws Exception
  {
    return WindowDialog.runModal(new PanelServisneHeslo(), 19);
  }

}
