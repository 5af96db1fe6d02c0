/*
 * Fills a read-only subtotal dialog for a voucher: it counts the items, sums their amounts per VAT
 * rate and shows the voucher total, adding one label row per figure. The same total is sent to the
 * customer display. runModal fills the panel before it opens and shows any failure.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import kasa.DisplayUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;

/**
 * Medzisúčet dokladu: počet položiek, suma a rozpis podľa sadzieb DPH; suma sa zobrazí aj zákazníkovi
 */
public class PanelMedzisucet extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  /**
   * Next free grid row; addRow puts a label and a value there and moves it down one.
   */
  private int row;


  public PanelMedzisucet ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Medzisúčet"));
  }


  private void addRow (String label, String value)
  {
    TngLabel jLabel = new TngLabel();
    TngLabel jValue = new TngLabel();
    jLabel.setText(label);
    jValue.setText(value);
    add(jLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 20), 0, 0));
    add(jValue, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
    row++;
  }


  private void setData (Voucher voucher)
  {
    int polozky = 0;
    Map<BigDecimal, BigDecimal> dph = new TreeMap<>();
    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      // Items that are not allowed, set children and items with no amount are left out of both the
      // count and the VAT breakdown.
      if (!vi.isAllowed() || vi.isBlokChildSada() || vi.suma == null)
        continue;
      polozky++;
      // Items with no rate go under 0, and TreeMap sorts the rates upward: items of 10 and 5 at
      // rate 20 plus 3 with no rate give rows for 0 at 3 and 20 at 15.
      BigDecimal sadzba = vi.sadzbaDph == null ? BigDecimal.ZERO : vi.sadzbaDph;
      dph.merge(sadzba, vi.suma, BigDecimal::add);
    }
    // The total comes from calcSuma, separately from the per-rate sums that the loop built.
    BigDecimal suma = voucher.calcSuma();
    addRow(Nat.x("Počet položiek"), String.valueOf(polozky));
    for (Map.Entry<BigDecimal, BigDecimal> e : dph.entrySet())
      addRow(Nat.x("DPH %1 %", TngUtilities.numberToString(e.getKey())), TngUtilities.price(e.getValue()));
    addRow(Nat.x("Medzisúčet"), TngUtilities.price(suma));
    setOptimalSize();
    // The display gets the title, two empty lines and the total.
    DisplayUtilities.displayLines(Nat.x("Medzisúčet"), "", "", TngUtilities.price(suma));
  }



  /**
   * Run as modal dialog
   */
  public static void runModal (Voucher voucher)
  {
    try {
      PanelMedzisucet p = new PanelMedzisucet();
      p.setData(voucher);
      WindowDialog.runModal(p, 48);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

}
