/*
 * Dialog form that edits a PanelTovarForm.BarcodeTag in place. runModal loads the tag into the
 * fields. doSave validates the entered code and writes code, note and packaging flag back into
 * that same tag, which the caller then reads.
 */
package kasa.panel.table;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngCheckBox;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;

/**
 * Čiarový kód tovaru (nový / oprava): kód, poznámka, kód balenia.
 */
@SuppressWarnings("serial")
public class PanelBarcodeForm extends TngPanel {

  private final TngLabel jLabelEan = new TngLabel();
  private final TngTextField jEan = new TngTextField(40);
  private final TngLabel jLabelPoznamka = new TngLabel();
  private final TngTextField jPoznamka = new TngTextField(100);
  private final TngCheckBox jBalenie = new TngCheckBox();

  /**
   * Tag being edited, set by setData before the dialog opens; doSave writes into it, so it must
   * not be null.
   */
  private PanelTovarForm.BarcodeTag barcode;

  public PanelBarcodeForm() {
    setLayout(new GridBagLayout());
    setTitle(Nat.x("Čiarový kód"));
    jLabelEan.setText(Nat.x("Čiarový kód"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    jBalenie.setText(Nat.x("Kód balenia"));
    jEan.setColumns(20);
    jPoznamka.setColumns(30);
    add(jLabelEan, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jEan, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    add(jBalenie, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  private void setData(PanelTovarForm.BarcodeTag barcode) {
    this.barcode = barcode;
    // Null tag values are shown as empty fields.
    jEan.setText(barcode.ean == null ? "" : barcode.ean);
    jPoznamka.setText(barcode.poznamka == null ? "" : barcode.poznamka);
    jBalenie.setSelected(barcode.balenie);
  }

  @Override
  public boolean doSave() throws Exception {
    // The entry is trimmed; an empty entry yields null and is refused, with focus returned to the
    // code field.
    String ean = jEan.getTextTrimOrNull();
    if (ean == null) {
      return TngSwing.msgNovalid(Nat.x("Zadajte čiarový kód"), jEan);
    }
    // After trimming only inner spaces remain, so a code like 123 456 is refused, while
    // surrounding spaces are simply dropped.
    if (ean.contains(" ")) {
      return TngSwing.msgNovalid(Nat.x("Čiarový kód nemôže obsahovať medzery"), jEan);
    }
    // The tag changes only after both checks pass, so a refused entry leaves it as it was.
    barcode.ean = ean;
    // An empty note is stored as null.
    barcode.poznamka = jPoznamka.getTextTrimOrNull();
    barcode.balenie = jBalenie.isSelected();
    return true;
  }

  /**
   * @return true ak bol kod potvrdeny (zmeneny v barcode)
   */
  public static boolean runModal(PanelTovarForm.BarcodeTag barcode) {
    PanelBarcodeForm p = new PanelBarcodeForm();
    p.setData(barcode);
    return WindowDialog.runModal(p, 19);
  }
}
