/*
 * Collects barcodes into a map that counts repeats, shows one row per code and a running total of
 * pieces, and on confirmation adds each code to the voucher as one item. Codes come from a reader
 * through codeReaded, or are typed into the field and confirmed with Enter. In doSave the quantity
 * of each item is the scan count, multiplied by the code's amount or package size where one
 * applies. Codes that were added are removed from the map and any that remain are reported.
 * runModal sets the voucher before the dialog opens and reports whether anything was added.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JList;

import kasa.BarcodeItem;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherTovar;
import kasa.WindowDialog;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextField;

/**
 * Hromadné skenovanie: načítané čiarové kódy sa spočítajú a po potvrdení vložia do dokladu
 */
public class PanelHromadnySken extends TngPanel implements ReadersListener
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelBarcode = new TngLabel();
  private final TngTextField jBarcode = new TngTextField(50);
  private final TngScrollPane jScrollPane1 = new TngScrollPane();
  private final JList<String> jList = new JList<>();
  private final TngLabel jPocet = new TngLabel();

  /**
   * LinkedHashMap keeps the order of first scan for the list; each value is how many times that
   * code was scanned.
   */
  private final Map<String, Integer> barcodes = new LinkedHashMap<>();
  private Voucher voucher;
  /**
   * Count of distinct codes added to the voucher, summed over every doSave; runModal turns it into
   * its result.
   */
  private int inserted;


  public PanelHromadnySken ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Hromadné skenovanie"));
    jLabelBarcode.setText(Nat.x("Čiarový kód"));
    jBarcode.setColumns(20);
    // Enter adds the trimmed text and clears the field for the next code; addBarcode ignores blank
    // input.
    jBarcode.addActionListener(e -> {
      addBarcode(jBarcode.getTextTrimOrNull());
      jBarcode.setText("");
    });
    jScrollPane1.getViewport().add(jList, null);
    jScrollPane1.setPreferredSize(new Dimension(420, 240));
    add(jLabelBarcode, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 6, 10), 0, 0));
    add(jBarcode, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    add(jScrollPane1, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
    add(jPocet, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    showBarcodes();
    setOptimalSize();
  }


  @Override
  public void codeReaded (String code, boolean isBarcode)
  {
    addBarcode(code);
  }


  private void addBarcode (String barcode)
  {
    if (barcode == null || barcode.isEmpty())
      return;
    // A first scan stores 1 and each repeat adds 1, so scanning A, B, A gives A=2 and B=1.
    barcodes.merge(barcode, 1, Integer::sum);
    showBarcodes();
  }


  private void showBarcodes ()
  {
    List<String> rows = new ArrayList<>();
    int pocet = 0;
    for (Map.Entry<String, Integer> e : barcodes.entrySet()) {
      // One row per distinct code, such as "A  x 2"; with A=2 and B=1 the label shows 3 pieces.
      rows.add(e.getKey() + "  x " + e.getValue());
      pocet += e.getValue();
    }
    jList.setListData(rows.toArray(new String[0]));
    jPocet.setText(Nat.x("Naskenované kusy: %1", pocet));
  }


  /**
   * Vloží jeden čiarový kód v zadanom počte do dokladu
   */
  private boolean insert (String barcode, int pocet) throws Exception
  {
    // A false result, for an unknown code or goods that fail the sale check, leaves the code in
    // the map so doSave reports it as not added.
    BarcodeItem bi = KasaUtilities.findBarcode(barcode, voucher);
    if (bi == null)
      return false;
    VoucherTovar t = new VoucherTovar();
    if (!t.loadAndCheckForPredaj(bi.getTovar()))
      return false;
    // The quantity starts at the scan count. Three scans of a code with amount 0.5 give 1.5, and
    // three scans of a package code whose goods have balenie 12 give 36. A balenie of zero or less
    // leaves the plain count.
    BigDecimal mn = new BigDecimal(pocet);
    if (bi.hasAmount())
      mn = mn.multiply(bi.getAmount(3));
    else if (bi.isBalenie() && t.balenie > 0)
      mn = mn.multiply(new BigDecimal(t.balenie));
    VoucherItem vi = new VoucherItem(t, mn, voucher.censkup);
    vi.balenie = bi.isBalenie();
    vi.zaruka = bi.getZaruka();
    vi.vyrcislo = bi.getVyrcislo();
    // Without a price in the voucher's price group the item is not added, and the method returns
    // msgWarning's result.
    if (!voucher.findAndSetCena(KasaShare.connectionLocal, vi))
      return TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2", vi.toString(), vi.censkup));
    voucher.add(vi);
    return true;
  }


  @Override
  public boolean doSave () throws Exception
  {
    if (barcodes.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Naskenujte tovar"), jBarcode);
    List<String> done = new ArrayList<>();
    for (Map.Entry<String, Integer> e : barcodes.entrySet()) {
      // Only a true result counts toward inserted and removes the code afterwards.
      if (insert(e.getKey(), e.getValue())) {
        done.add(e.getKey());
        inserted++;
      }
    }
    // Removal happens after the loop, so the map is not changed while it is iterated; a later
    // confirmation retries only the codes that failed.
    barcodes.keySet().removeAll(done);
    // Codes that were not added are only reported; doSave still returns true.
    if (!barcodes.isEmpty())
      TngSwing.msgWarning(Nat.x("Do dokladu neboli vložené čiarové kódy: %1", String.join(", ", barcodes.keySet())));
    return true;
  }


  /**
   * Run as modal dialog, true ak bola do dokladu vložená aspoň jedna položka
   */
  public static boolean runModal (Voucher voucher)
  {
    // The voucher must be set before the dialog runs because doSave reads it; the result is true
    // if at least one code was added in any confirmation.
    PanelHromadnySken p = new PanelHromadnySken();
    p.voucher = voucher;
    WindowDialog.runModal(p, 3);
    return p.inserted > 0;
  }

}
