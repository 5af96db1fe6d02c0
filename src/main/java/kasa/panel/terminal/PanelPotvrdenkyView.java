/*
 * Lists payment terminal receipts from the local pckasaterminal table, newest first, with a search
 * over operation, AC and document text. Confirming a row opens it in PanelPotvrdenkaView and
 * returns false, so the list stays open for further receipts. runModal shows any exception instead
 * of throwing it.
 */
package kasa.panel.terminal;

import kasa.KasaShare;
import kasa.WindowDialog;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngUtilities;
import kasa.panel.table.PanelTableSelectSql;
import kasa.swing.TngSwing;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerBase;
import kasa.swing.table.TngVisualizerDate;

/**
 * Potvrdenky platobného terminálu (pckasaterminal), najnovšie prvé; výber zobrazí potvrdenku (aj na tlač).
 */
@SuppressWarnings("serial")
public class PanelPotvrdenkyView extends PanelTableSelectSql {

  private static final int IDX_XX = 0;
  /**
   * Position of "urcenie" in the column array passed to the constructor: xx, cas, operacia, chyba,
   * ac, urcenie.
   */
  private static final int IDX_URCENIE = 5;

  private PanelPotvrdenkyView() {
    super(KasaShare.connectionLocal, true, false, new TngColumn[]{
        new TngColumn(Nat.nox("XX"), "xx").setHidden(),
        new TngColumn(Nat.x("Čas"), "cas", new TngVisualizerDate()),
        new TngColumn(Nat.x("Operácia"), "operacia"),
        new TngColumn(Nat.x("Chyba"), "chyba"),
        new TngColumn(Nat.x("AC"), "ac"),
        new TngColumn(Nat.x("Určenie"), "urcenie"),
        new TngColumn(Nat.x("Pokladník"), "pokladnik"),
        new TngColumn(Nat.x("Kasa"), "kasa"),
        new TngColumn(Nat.x("Exportovaná"), "exportovane", TngVisualizerBase.yes())});
    setTitle(Nat.x("Potvrdenky platobného terminálu"));
  }

  @Override
  protected String createSql() {
    String h = getFilterText();
    // The search text adds a WHERE clause with three OR tests; dokument is searched although it is
    // not one of the columns shown.
    String filter = h == null ? "" : " WHERE " + Filter.containsInsensitive("operacia", h) + " OR " + Filter.containsInsensitive("ac", h)
        + " OR " + Filter.containsInsensitive("dokument", h);
    return "SELECT xx,cas,operacia,chyba,ac,urcenie,pokladnik,kasa,exportovane FROM pckasaterminal" + filter + " ORDER BY cas DESC,urcenie DESC";
  }

  @Override
  protected void tableRowValues(TngTableRow r) {
    // "O" is shown as obchodník; any other value, including null, is shown as zákazník.
    r.values[IDX_URCENIE] = "O".equals(r.values[IDX_URCENIE]) ? Nat.x("obchodník") : Nat.x("zákazník");
  }

  @Override
  public boolean doSave() throws Exception {
    String xx = getTable().getSelectedColumnValueAsString(IDX_XX);
    if (TngUtilities.isEmpty(xx)) {
      return TngSwing.msgNovalid(Nat.x("Nie je zvolená žiadna potvrdenka"));
    }
    PanelPotvrdenkaView.runModal(xx);
    // false keeps the list open after viewing the receipt.
    return false;
  }

  public static void runModal() {
    try {
      WindowDialog.runModal(new PanelPotvrdenkyView(), 96);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }
}
