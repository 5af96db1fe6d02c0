/*
 * Changes an item's quantity with a decimal field. setData fills the panel from the item,
 * readMnozstvo checks the entry for the inherited doSave, and runModal returns the new quantity,
 * or null on cancel or failure.
 */
package kasa.panel;

import java.math.BigDecimal;

import kasa.VoucherItem;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngSwing;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Zmena množstva položky
 */
public class PanelMnozstvo extends PanelMnozstvoBase<TngTextFieldBigDecimal>
{

  public PanelMnozstvo () throws Exception
  {
    super(Nat.x("Zmena množstva"), Nat.x("Množstvo"), new TngTextFieldBigDecimal());
    jHodnota.setColumns(12);
    jbInit();
  }


  private void setData (VoucherItem vi)
  {
    this.vi = vi;
    jTovar.setText(vi.toString());
    // A signed field eight characters wide, with no decimals for whole-unit goods and three for
    // the rest.
    jHodnota.setFieldSize('±', 8, vi.tovar.lenCele ? 0 : 3);
    jHodnota.setBigDecimal(vi.mnozstvo);
    jMj.setText(vi.getMjNotNull());
  }


  @Override
  BigDecimal readMnozstvo ()
  {
    BigDecimal mn = jHodnota.getBigDecimal();
    // Zero is refused in the same way as an empty field.
    if (mn == null || mn.signum() == 0) {
      TngSwing.msgNovalid(Nat.x("Zadajte množstvo"), jHodnota);
      return null;
    }
    // The item's own rule has the last word, and a rejection returns null so that doSave takes no
    // quantity.
    if (!vi.validateMn(mn))
      return null;
    return mn;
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
