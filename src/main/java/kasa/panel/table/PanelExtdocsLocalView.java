/*
 * Lists external document headers from the local table extdokh, excluding those with stav '2',
 * filtered by number or device. OK reloads the chosen document from the local database and inserts
 * its lines into the voucher given to runModal. The insert's result decides whether the dialog
 * closes.
 */
package kasa.panel.table;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngUtilities;
import kasa.plugin.Extdoklad;
import kasa.swing.TngSwing;
import kasa.swing.table.TngVisualizerDate;
import kasa.swing.table.TngVisualizerText;

/**
 * Lokálne externé doklady (extdokh) na spracovanie; výber vloží nepoužité položky dokladu do predaja.
 */
@SuppressWarnings("serial")
public class PanelExtdocsLocalView extends PanelTableSelectSql {

  private static final int IDX_XX = 0;

  private Voucher voucher;

  private PanelExtdocsLocalView() {
    super(KasaShare.connectionLocal, true, false, new TngColumn[]{
        new TngColumn(Nat.nox("XX"), "xx").setHidden(),
        new TngColumn(Nat.x("Dátum"), "datum", new TngVisualizerDate()),
        new TngColumn(Nat.x("Doklad"), "cislo"),
        new TngColumn(Nat.x("Zariadenie"), "pda"),
        new TngColumn(Nat.x("Poznámka"), "poznamka", new TngVisualizerText())});
    setTitle(Nat.x("Externé doklady"));
  }

  @Override
  protected String createSql() {
    String h = getFilterText();
    // IS NULL is needed because stav<>'2' is not true for NULL in SQL, and such rows must still be
    // listed.
    String filter = "(stav IS NULL OR stav<>'2')";
    if (h != null) {
      // The text filter is ANDed in parentheses, so its OR cannot widen the stav condition.
      filter = Filter.and(filter, "(" + Filter.containsInsensitive("cislo", h) + " OR " + Filter.containsInsensitive("pda", h) + ")");
    }
    return "SELECT xx,datum,cislo,pda,poznamka FROM extdokh WHERE " + filter + " ORDER BY datum,cislo";
  }

  @Override
  public boolean doSave() throws Exception {
    String xx = getTable().getSelectedColumnValueAsString(IDX_XX);
    if (TngUtilities.isEmpty(xx)) {
      return TngSwing.msgNovalid(Nat.x("Nie je zvolený žiaden doklad"));
    }
    Extdoklad ed = new Extdoklad();
    // Reloaded by id from the local database; if the document no longer exists, the message is
    // shown and the dialog stays open.
    ed.load(KasaShare.connectionLocal, xx);
    if (!ed.exists) {
      return TngSwing.msgNovalid(Nat.x("Externý doklad neexistuje"));
    }
    return ed.insertToVoucher(KasaShare.connectionLocal, voucher, Extdoklad.createListExtdocLocalxx(voucher));
  }

  /**
   * @return true ak boli pridane polozky do predaja
   */
  public static boolean runModal(Voucher voucher) {
    try {
      PanelExtdocsLocalView p = new PanelExtdocsLocalView();
      p.voucher = voucher;
      return WindowDialog.runModal(p, 19 + 64);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }
}
