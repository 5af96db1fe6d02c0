package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.VoucherItem;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Zmena množstva položky
 */
public class PanelMnozstvo extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jTovar = new TngLabel();
  private final TngLabel jLabelMnozstvo = new TngLabel();
  private final TngTextFieldBigDecimal jMnozstvo = new TngTextFieldBigDecimal();
  private final TngLabel jMj = new TngLabel();

  private VoucherItem vi;
  private BigDecimal mnozstvo;


  public PanelMnozstvo () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Zmena množstva"));
    jLabelMnozstvo.setText(Nat.x("Množstvo"));
    jMnozstvo.setColumns(12);
    add(jTovar, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0
                                      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelMnozstvo, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                              ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jMnozstvo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                                         ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    add(jMj, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  private void setData (VoucherItem vi)
  {
    this.vi = vi;
    jTovar.setText(vi.toString());
    jMnozstvo.setFieldSize('±', 8, vi.tovar.lenCele ? 0 : 3);
    jMnozstvo.setBigDecimal(vi.mnozstvo);
    jMj.setText(vi.getMjNotNull());
  }


  @Override
  public boolean doSave () throws Exception
  {
    BigDecimal mn = jMnozstvo.getBigDecimal();
    if (mn == null || mn.signum() == 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte množstvo"), jMnozstvo);
    if (!vi.validateMn(mn))
      return false;
    // zmena na záporné množstvo je storno
    if (mn.signum() < 0 && vi.mnozstvo.signum() > 0 && !KasaShare.getAccess(Pokladnik.PRAVO_STORNO))
      return false;
    mnozstvo = mn;
    return true;
  }


  /**
   * Run as modal dialog, vráti nové množstvo alebo null
   */
  public static BigDecimal runModal (VoucherItem vi)
  {
    try {
      PanelMnozstvo p = new PanelMnozstvo();
      p.setData(vi);
      if (!WindowDialog.runModal(p, 19))
        return null;
      return p.mnozstvo;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }

}
