package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.math.RoundingMode;

import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.VoucherItem;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldInteger;

/**
 * Zmena množstva položky zadaním počtu balení
 */
public class PanelBalenie extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jTovar = new TngLabel();
  private final TngLabel jLabelPocet = new TngLabel();
  private final TngTextFieldInteger jPocet = new TngTextFieldInteger();
  private final TngLabel jBalenie = new TngLabel();

  private VoucherItem vi;
  private BigDecimal mnozstvo;


  public PanelBalenie () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Počet balení"));
    jLabelPocet.setText(Nat.x("Počet balení"));
    jPocet.setFieldSize('±', 5);
    jPocet.setColumns(8);
    add(jTovar, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0
                                      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelPocet, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                           ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPocet, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                                      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    add(jBalenie, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
                                        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  private void setData (VoucherItem vi)
  {
    this.vi = vi;
    jTovar.setText(vi.toString());
    jBalenie.setText(Nat.x("po %1 %2", vi.tovar.balenie, vi.getMjNotNull()));
    jPocet.setInteger(vi.mnozstvo.divide(new BigDecimal(vi.tovar.balenie), 0, RoundingMode.DOWN).intValue());
  }


  @Override
  public boolean doSave () throws Exception
  {
    int pocet = jPocet.getInteger();
    if (pocet == 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte počet balení"), jPocet);
    BigDecimal mn = new BigDecimal(pocet).multiply(new BigDecimal(vi.tovar.balenie));
    if (mn.signum() < 0 && vi.mnozstvo.signum() > 0 && !KasaShare.getAccess(Pokladnik.PRAVO_STORNO))
      return false;
    mnozstvo = mn;
    return true;
  }


  /**
   * Run as modal dialog, vráti nové množstvo (počet balení krát kusov v balení) alebo null
   */
  public static BigDecimal runModal (VoucherItem vi)
  {
    try {
      if (vi.tovar.balenie <= 0) {
        TngSwing.msgWarning(Nat.x("Položka %1 nemá zadaný počet kusov v balení", vi.toString()));
        return null;
      }
      PanelBalenie p = new PanelBalenie();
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
