/*
 * Changes an item's quantity by entering a number of packages of tovar.balenie pieces each.
 * runModal refuses items without a positive package size. setData shows the current quantity as
 * whole packages, and readMnozstvo turns the entered count back into a quantity.
 */
package kasa.panel;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kasa.VoucherItem;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngSwing;
import kasa.swing.component.TngTextFieldInteger;

/**
 * Zmena množstva položky zadaním počtu balení
 */
public class PanelBalenie extends PanelMnozstvoBase<TngTextFieldInteger>
{

  public PanelBalenie () throws Exception
  {
    super(Nat.x("Počet balení"), Nat.x("Počet balení"), new TngTextFieldInteger());
    jHodnota.setFieldSize('±', 5);
    jHodnota.setColumns(8);
    jbInit();
  }


  private void setData (VoucherItem vi)
  {
    this.vi = vi;
    jTovar.setText(vi.toString());
    jMj.setText(Nat.x("po %1 %2", vi.tovar.balenie, vi.getMjNotNull()));
    // Partial packages are truncated: a quantity of 25 with balenie 12 shows 2.
    jHodnota.setInteger(vi.mnozstvo.divide(new BigDecimal(vi.tovar.balenie), 0, RoundingMode.DOWN).intValue());
  }


  @Override
  BigDecimal readMnozstvo ()
  {
    int pocet = jHodnota.getInteger();
    // A count of zero gets a message, and null is returned instead of a quantity.
    if (pocet == 0) {
      TngSwing.msgNovalid(Nat.x("Zadajte počet balení"), jHodnota);
      return null;
    }
    // For example, 3 packages of 12 give a quantity of 36, and a negative count gives a negative
    // quantity.
    return new BigDecimal(pocet).multiply(new BigDecimal(vi.tovar.balenie));
  }


  /**
   * Run as modal dialog, vráti nové množstvo (počet balení krát kusov v balení) alebo null
   */
  public static BigDecimal runModal (VoucherItem vi)
  {
    try {
      // Checking balenie first also keeps setData from dividing by zero.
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
