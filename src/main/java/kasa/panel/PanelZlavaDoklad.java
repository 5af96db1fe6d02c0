package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngComboBoxEditable;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Zmena dokladovej zľavy v percentách
 */
public class PanelZlavaDoklad extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelZlava = new TngLabel();
  private final TngTextFieldBigDecimal jZlava = new TngTextFieldBigDecimal();
  private final TngLabel jLabelPerc = new TngLabel();
  private final TngLabel jLabelPoznamka = new TngLabel();
  private final TngComboBoxEditable<String> jPoznamka = new TngComboBoxEditable<>();

  private Voucher voucher;
  private BigDecimal zlava;
  private String poznamka;


  public PanelZlavaDoklad ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Zľava na doklad"));
    jLabelZlava.setText(Nat.x("Zľava"));
    jLabelPerc.setText(Nat.nox("%"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    jZlava.setFieldSize(6, 2);
    jZlava.setColumns(8);
    jPoznamka.initModel(KasaUtilities.loadPoznamky().toArray(new String[0]));
    add(jLabelZlava, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jZlava, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 3), 0, 0));
    add(jLabelPerc, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  public void setData (Voucher voucher)
  {
    this.voucher = voucher;
    jZlava.setBigDecimal(voucher.getZlava());
    jPoznamka.setText(voucher.poznamka);
  }


  @Override
  public boolean doSave () throws Exception
  {
    BigDecimal z = jZlava.getBigDecimal();
    String h = PanelZlava.checkZlava(z);
    if (h != null)
      return TngSwing.msgNovalid(h, jZlava);
    String p = TngUtilities.emptyToNull(jPoznamka.getText().trim());
    if (p == null && KasaShare.config.povinnaPoznamkaPriZlave && voucher.isZlavaChanged(z))
      return TngSwing.msgNovalid(Nat.x("Doklad so zmenenou zľavou musí mať zadanú poznámku"), jPoznamka);
    zlava = z;
    poznamka = p;
    return true;
  }


  public BigDecimal getZlava ()
  {
    return zlava;
  }


  public String getPoznamka ()
  {
    return poznamka;
  }

}
