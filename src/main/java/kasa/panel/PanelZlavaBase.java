/*
 * Builds the shared form for percentage discounts: an optional item label, the discount field
 * followed by a percent sign, and an editable note combo filled from stored notes. Subclasses fill
 * the package-visible fields and implement doSave.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.KasaUtilities;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.component.TngComboBoxEditable;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Spoločný základ zmeny zľavy v percentách: (tovar), zľava a poznámka
 */
abstract class PanelZlavaBase extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  final TngLabel jTovar = new TngLabel();
  private final TngLabel jLabelZlava = new TngLabel();
  final TngTextFieldBigDecimal jZlava = new TngTextFieldBigDecimal();
  private final TngLabel jLabelPerc = new TngLabel();
  private final TngLabel jLabelPoznamka = new TngLabel();
  final TngComboBoxEditable<String> jPoznamka = new TngComboBoxEditable<>();


  PanelZlavaBase (String title, boolean sTovarom)
  {
    setLayout(gridBagLayout1);
    setTitle(title);
    jLabelZlava.setText(Nat.x("Zľava"));
    jLabelPerc.setText(Nat.nox("%"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    jZlava.setFieldSize(6, 2);
    jZlava.setColumns(8);
    jPoznamka.initModel(KasaUtilities.loadPoznamky().toArray(new String[0]));
    // y is the first form row. With sTovarom the item label takes row 0, the discount moves to row
    // 1 and the note to row 2; otherwise they use rows 0 and 1.
    int y = 0;
    if (sTovarom)
      add(jTovar, new GridBagConstraints(0, y++, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelZlava, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jZlava, new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 3), 0, 0));
    // Only the percent label's column gets horizontal weight, so spare width goes to the right of
    // the discount field instead of stretching it.
    add(jLabelPerc, new GridBagConstraints(2, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(0, y + 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, y + 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

}
