/*
 * Edits a single name: setData sets the starting text and whether a name is required, doSave trims
 * the entry and keeps it, and getNazov returns it afterwards.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;

/**
 * Zmena názvu (sady)
 */
public class PanelNazov extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelNazov = new TngLabel();
  private final TngTextField jNazov = new TngTextField(200);

  /**
   * When true, a blank name blocks the save.
   */
  private boolean povinny;
  private String nazov;


  public PanelNazov ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Názov"));
    jLabelNazov.setText(Nat.x("Názov"));
    jNazov.setColumns(36);
    add(jLabelNazov, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jNazov, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  /**
   * @param povinny názov musí byť zadaný
   */
  public void setData (String nazov, boolean povinny)
  {
    jNazov.setText(nazov);
    this.povinny = povinny;
  }


  @Override
  public boolean doSave () throws Exception
  {
    // Stored before the check, so an all-blank entry becomes null, which only a required name
    // refuses.
    nazov = jNazov.getTextTrimOrNull();
    if (povinny && nazov == null)
      return TngSwing.msgNovalid(Nat.x("Zadajte názov"), jNazov);
    return true;
  }


  /**
   * Null until doSave has run, and null after a blank optional entry.
   */
  public String getNazov ()
  {
    return nazov;
  }

}
