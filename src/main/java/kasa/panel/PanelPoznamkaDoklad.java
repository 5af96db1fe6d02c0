/*
 * Dialog for the receipt note and the original invoice reference, with the note chosen or typed in
 * an editable combo box filled from saved notes. If runModal receives a mandatory text, it is
 * shown above the fields and doSave then requires a non-blank note. Results go back through the
 * two AtomicReference arguments only when the dialog is accepted.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicReference;

import kasa.KasaUtilities;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngComboBoxEditable;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;

/**
 * Poznámka dokladu a pôvodná faktúra
 */
public class PanelPoznamkaDoklad extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jInfo = new TngLabel();
  private final TngLabel jLabelPoznamka = new TngLabel();
  private final TngComboBoxEditable<String> jPoznamka = new TngComboBoxEditable<>();
  private final TngLabel jLabelFaktpovodna = new TngLabel();
  private final TngTextField jFaktpovodna = new TngTextField(30);

  /**
   * Non-null makes the note required and is used both as the shown info and as the error text.
   */
  private String mandatoryText;


  public PanelPoznamkaDoklad ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Poznámka dokladu"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    jLabelFaktpovodna.setText(Nat.x("Pôvodná faktúra"));
    // Offers saved notes as suggestions; free text can still be typed.
    jPoznamka.initModel(KasaUtilities.loadPoznamky().toArray(new String[0]));
    jFaktpovodna.setColumns(16);
    add(jInfo, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelFaktpovodna, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jFaktpovodna, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }


  @Override
  public boolean doSave () throws Exception
  {
    // A note of only spaces counts as empty; the invoice field is never required.
    if (mandatoryText != null && TngUtilities.emptyToNull(jPoznamka.getText().trim()) == null)
      return TngSwing.msgNovalid(mandatoryText, jPoznamka);
    return true;
  }


  /**
   * Run as modal dialog; mandatoryText je dôvod povinnej poznámky alebo null
   */
  public static boolean runModal (String mandatoryText, AtomicReference<String> poznamka, AtomicReference<String> faktpovodna)
  {
    PanelPoznamkaDoklad p = new PanelPoznamkaDoklad();
    p.mandatoryText = mandatoryText;
    // The label gets an empty string rather than null, and is hidden when no note is required.
    p.jInfo.setText(mandatoryText == null ? "" : mandatoryText);
    p.jInfo.setVisible(mandatoryText != null);
    p.jPoznamka.setText(poznamka.get());
    p.jFaktpovodna.setText(faktpovodna.get());
    p.setOptimalSize();
    if (!WindowDialog.runModal(p, 19))
      return false;
    // Blank input is stored as null, not as an empty string.
    poznamka.set(TngUtilities.emptyToNull(p.jPoznamka.getText().trim()));
    faktpovodna.set(p.jFaktpovodna.getTextTrimOrNull());
    return true;
  }

}
