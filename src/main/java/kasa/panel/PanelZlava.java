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
import kasa.swing.component.TngComboBoxEditable;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Zmena tovarovej zľavy položky v percentách
 */
public class PanelZlava extends TngPanel
{
  /** Nová zľava, typ zľavy a poznámka */
  public static class Data
  {
    public BigDecimal zlava;
    public char zlavaTyp;
    public String poznamka;
  }

  private static final BigDecimal BIG_100 = new BigDecimal(100);

  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jTovar = new TngLabel();
  private final TngLabel jLabelZlava = new TngLabel();
  private final TngTextFieldBigDecimal jZlava = new TngTextFieldBigDecimal();
  private final TngLabel jLabelPerc = new TngLabel();
  private final TngLabel jLabelPoznamka = new TngLabel();
  private final TngComboBoxEditable<String> jPoznamka = new TngComboBoxEditable<>();

  private VoucherItem vi;
  private Data data;


  public PanelZlava () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Zmena zľavy"));
    jLabelZlava.setText(Nat.x("Zľava"));
    jLabelPerc.setText(Nat.nox("%"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    jZlava.setFieldSize(6, 2);
    jZlava.setColumns(8);
    jPoznamka.initModel(KasaUtilities.loadPoznamky().toArray(new String[0]));
    add(jTovar, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelZlava, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jZlava, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 3), 0, 0));
    add(jLabelPerc, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  private void setData (VoucherItem vi)
  {
    this.vi = vi;
    jTovar.setText(vi.toString());
    jZlava.setBigDecimal(vi.zl_t);
    jPoznamka.setText(vi.poznamka);
  }


  @Override
  public boolean doSave () throws Exception
  {
    BigDecimal zlava = jZlava.getBigDecimal();
    String h = checkZlava(zlava);
    if (h != null)
      return TngSwing.msgNovalid(h, jZlava);
    String poznamka = TngUtilities.emptyToNull(jPoznamka.getText().trim());
    if (poznamka == null && KasaShare.config.povinnaPoznamkaPriZlave)
      return TngSwing.msgNovalid(Nat.x("Položka so zmenenou zľavou musí mať zadanú poznámku"), jPoznamka);

    data = new Data();
    data.zlava = zlava;
    data.zlavaTyp = vi.canChangeZlava() ? vi.zlavaTyp : vi.zlavaTypCennik;
    data.poznamka = poznamka;
    return true;
  }


  /**
   * Kontrola percenta zľavy, vráti text chyby alebo null
   */
  static String checkZlava (BigDecimal zlava)
  {
    if (zlava == null)
      return null;
    if (zlava.signum() < 0 || zlava.compareTo(BIG_100) > 0)
      return Nat.x("Zľava musí byť od 0 do 100 %");
    return null;
  }


  /**
   * Run as modal dialog, vráti novú zľavu alebo null
   */
  public static Data runModal (VoucherItem vi)
  {
    try {
      PanelZlava p = new PanelZlava();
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
