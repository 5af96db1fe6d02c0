/*
 * Dialog for manually overriding a voucher item's price. runModal builds the panel, loads the item
 * through setData and runs it modally. If the dialog is confirmed, it returns the Data built by
 * doSave: the new price, the discount type to apply and an optional note. The list price field is
 * read-only and shown only for reference. Neither setData nor doSave writes to the item, so
 * applying the returned Data is left to the caller. Any exception during setup or the dialog is
 * shown to the user and reported as null, the same as a cancel.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.VoucherItem;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngCheckBox;
import kasa.swing.component.TngComboBoxEditable;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Ručná zmena ceny položky
 */
public class PanelCena extends TngPanel
{
  /** Nová cena, typ zľavy a poznámka */
  public static class Data
  {
    public BigDecimal cena;
    /**
     * Holds the item's zlavaTypCennik when the discount checkbox is ticked, or 'A' when it is not;
     * see doSave.
     */
    public char zlavaTyp;
    /**
     * Trimmed note text, or null when the field is left empty.
     */
    public String poznamka;
  }

  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jTovar = new TngLabel();
  private final TngLabel jLabelCennik = new TngLabel();
  private final TngTextFieldBigDecimal jCennik = new TngTextFieldBigDecimal();
  private final TngLabel jLabelCena = new TngLabel();
  private final TngTextFieldBigDecimal jCena = new TngTextFieldBigDecimal();
  private final TngCheckBox jZlavy = new TngCheckBox();
  private final TngLabel jLabelPoznamka = new TngLabel();
  private final TngComboBoxEditable<String> jPoznamka = new TngComboBoxEditable<>();

  /**
   * Read again in doSave to take its zlavaTypCennik.
   */
  private VoucherItem vi;
  /**
   * Filled only by a successful doSave; null means there is no confirmed result.
   */
  private Data data;


  public PanelCena () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Zmena ceny"));
    jLabelCennik.setText(Nat.x("Cenníková cena"));
    jLabelCena.setText(Nat.x("Nová cena"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    jZlavy.setText(Nat.x("Uplatniť aj zľavy z cenníka"));
    jCennik.setFieldSize('±', 11, 5);
    jCennik.setMinDecimals(2);
    jCennik.setColumns(12);
    jCennik.setReadOnly(true);
    jCena.setFieldSize('+', 11, 5);
    jCena.setMinDecimals(2);
    jCena.setColumns(12);
    // Offers the notes from KasaUtilities.loadPoznamky as choices; the combo stays editable, so
    // free text is allowed too.
    jPoznamka.initModel(KasaUtilities.loadPoznamky().toArray(new String[0]));
    add(jTovar, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelCennik, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jCennik, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelCena, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jCena, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jZlavy, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  private void setData (VoucherItem vi)
  {
    this.vi = vi;
    jTovar.setText(vi.toString());
    jCennik.setBigDecimal(vi.cennik);
    jCena.setBigDecimal(vi.cena_t);
    // The box starts ticked only for an item whose price is already manual and whose zlavaTyp is
    // not 'A'. For any other item it starts unticked.
    jZlavy.setSelected(vi.isCenaRucna() ? vi.zlavaTyp != 'A' : false);
    // When zlavaTypCennik is 'A', both checkbox states give 'A' in doSave, and the box is
    // disabled.
    jZlavy.setEnabled(vi.zlavaTypCennik != 'A');
    jPoznamka.setText(vi.poznamka);
  }


  @Override
  public boolean doSave () throws Exception
  {
    BigDecimal cena = jCena.getBigDecimal();
    // Both a null value and an empty field are rejected, so a blank field fails while an explicit
    // zero passes.
    if (cena == null || jCena.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Zadajte cenu"), jCena);
    // Only negative prices are refused; zero is allowed.
    if (cena.signum() < 0)
      return TngSwing.msgNovalid(Nat.x("Cena nemôže byť záporná"), jCena);
    String poznamka = TngUtilities.emptyToNull(jPoznamka.getText().trim());
    // The note is required only when config.povinnaPoznamkaPriZlave is set. Whitespace-only input
    // counts as empty after trim and emptyToNull.
    if (poznamka == null && KasaShare.config.povinnaPoznamkaPriZlave)
      return TngSwing.msgNovalid(Nat.x("Položka so zmenenou cenou musí mať zadanú poznámku"), jPoznamka);

    data = new Data();
    data.cena = cena;
    // Example: with zlavaTypCennik 'B', a ticked box stores 'B' and an unticked box stores 'A'.
    data.zlavaTyp = jZlavy.isSelected() ? vi.zlavaTypCennik : 'A';
    data.poznamka = poznamka;
    return true;
  }


  /**
   * Run as modal dialog, vráti novú cenu alebo null
   */
  public static Data runModal (VoucherItem vi)
  {
    // Failures anywhere, including the constructor's loading of notes, are shown and returned as
    // null, so callers see the same result as for a cancel.
    try {
      PanelCena p = new PanelCena();
      p.setData(vi);
      if (!WindowDialog.runModal(p, 19))
        return null;
      return p.data;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }

}
