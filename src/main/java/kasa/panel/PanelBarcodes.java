/*
 * Lets the cashier pick one item when a barcode lookup returns several BarcodeItem entries.
 * selectFromBarcodes returns a lone entry directly. Otherwise it builds the panel, fills it
 * through setData and runs it as a modal dialog. When the dialog is confirmed, doSave copies the
 * chosen row's item into selected, and the static method returns it. List rows and the bis list
 * share indexes, so row i always describes bis.get(i).
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

import kasa.BarcodeItem;
import kasa.StavyUtilities;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;

/**
 * Výber tovaru, ak čiarovému kódu zodpovedá viac tovarov
 */
public class PanelBarcodes extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelInfo = new TngLabel();
  private final TngScrollPane jScrollPane1 = new TngScrollPane();
  private final JList<String> jList = new JList<>();

  /**
   * Kept so doSave can map the selected row index back to its item, because the rows are built in
   * this list's order.
   */
  private ArrayList<BarcodeItem> bis;
  /**
   * Set only by a successful doSave; it stays null when the dialog is cancelled.
   */
  private BarcodeItem selected;


  public PanelBarcodes () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Výber tovaru podľa čiarového kódu"));
    jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jScrollPane1.getViewport().add(jList, null);
    jScrollPane1.setPreferredSize(new Dimension(560, 220));
    add(jLabelInfo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                                          ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    add(jScrollPane1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                                            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  private void setData (ArrayList<BarcodeItem> bis) throws Exception
  {
    this.bis = bis;
    // A stock level is appended to a row only when StavyUtilities.barcodesStavy reports true for
    // this list and that item's stavZasob is non-null.
    boolean stavy = StavyUtilities.barcodesStavy(bis);
    String[] rows = new String[bis.size()];
    for (int i = 0; i < rows.length; i++) {
      BarcodeItem bi = bis.get(i);
      String h = bi.getTovar() + "  " + TngUtilities.strExt(bi.getNazov(), "  ", bi.getMj());
      if (stavy && bi.stavZasob != null)
        h += "  " + Nat.x("stav %1", TngUtilities.numberToString(bi.stavZasob));
      rows[i] = h;
    }
    jList.setListData(rows);
    // Preselects the first row so an immediate confirm picks it. The label below also reads
    // element 0, so the list must not be empty here.
    jList.setSelectedIndex(0);
    jLabelInfo.setText(Nat.x("Čiarový kód %1 má viac tovarov, vyberte jeden z nich", bis.get(0).getGtin()));
  }


  @Override
  public boolean doSave () throws Exception
  {
    int i = jList.getSelectedIndex();
    // A negative index means no row is selected; the result of msgNovalid is returned instead of
    // saving.
    if (i < 0)
      return TngSwing.msgNovalid(Nat.x("Vyberte tovar"), jList);
    selected = bis.get(i);
    return true;
  }


  /**
   * Vráti jediný nájdený tovar, pri viacerých ponúkne výber; null ak výber zrušený
   */
  public static BarcodeItem selectFromBarcodes (ArrayList<BarcodeItem> bis, Voucher voucher) throws Exception
  {
    // A single match needs no dialog and is returned as is.
    if (bis.size() == 1)
      return bis.get(0);
    PanelBarcodes p = new PanelBarcodes();
    p.setData(bis);
    // A false result from runModal counts as a cancel and yields null.
    if (!WindowDialog.runModal(p, 83))
      return null;
    return p.selected;
  }

}
