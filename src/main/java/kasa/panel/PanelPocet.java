/*
 * Dialog for the number of pieces of a set. runModal pre-fills the given count and returns the new
 * one, using 0 to signal cancel. That is why doSave refuses 0, so the return value stays
 * unambiguous.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldInteger;

/**
 * Počet kusov sady
 */
public class PanelPocet extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelPocet = new TngLabel();
  private final TngTextFieldInteger jPocet = new TngTextFieldInteger();


  public PanelPocet ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Počet"));
    jLabelPocet.setText(Nat.x("Počet"));
    // '±' with 3 digits, so negative counts are accepted.
    jPocet.setFieldSize('±', 3);
    jPocet.setColumns(6);
    add(jLabelPocet, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPocet, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  @Override
  public boolean doSave () throws Exception
  {
    // Zero is refused because runModal returns 0 to mean cancelled.
    if (jPocet.getInteger() == 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte počet"), jPocet);
    return true;
  }


  /**
   * Run as modal dialog, vráti nový počet alebo 0 pri zrušení
   */
  public static int runModal (int pocet)
  {
    PanelPocet p = new PanelPocet();
    p.jPocet.setInteger(pocet);
    if (!WindowDialog.runModal(p, 19))
      return 0;
    // Read after acceptance, when doSave has ensured it is nonzero.
    return p.jPocet.getInteger();
  }

}
