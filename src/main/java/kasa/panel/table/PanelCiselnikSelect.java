/*
 * Selection dialog over any local table with columns xx and nazov. run loads the rows, moves to
 * the current code and returns the code chosen on OK.
 */
package kasa.panel.table;

import kasa.KasaShare;
import kasa.WindowDialog;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Výber kódu z číselníka lokálnej databázy (tabuľka so stĺpcami xx, nazov).
 */
@SuppressWarnings("serial")
class PanelCiselnikSelect extends PanelTableSelectSql {

  private static final int IDX_XX = 0;

  /**
   * The table name is inserted into the SQL text as given.
   */
  private final String table;
  private String selected;

  PanelCiselnikSelect(String table, String title) {
    super(KasaShare.connectionLocal, true, false, new TngColumn[]{new TngColumn(Nat.x("Kód"), "xx"), new TngColumn(Nat.x("Názov"), "nazov")});
    this.table = table;
    setTitle(title);
  }

  @Override
  protected String createSql() {
    String h = getFilterText();
    // Text matches code or name; with no text all rows are listed, ordered by code.
    String filter = h == null ? "" : " WHERE " + Filter.containsInsensitive("xx", h) + " OR " + Filter.containsInsensitive("nazov", h);
    return "SELECT xx,nazov FROM " + table + filter + " ORDER BY xx";
  }

  @Override
  public boolean doSave() throws Exception {
    selected = getTable().getSelectedColumnValueAsString(IDX_XX);
    if (TngUtilities.isEmpty(selected)) {
      return TngSwing.msgNovalid(Nat.x("Nie je zvolená žiadna položka"));
    }
    return true;
  }

  /**
   * @return zvoleny kod alebo null
   */
  String run(String current) {
    try {
      tableRefresh();
      // Every row equal to current is visited, so with duplicates the last one is selected; a null
      // current skips the loop.
      for (int i = 0; current != null && i < getTable().getRowCount(); i++) {
        if (current.equals(getTable().getModel().getValueAt(i, IDX_XX))) {
          getTable().toRow(i);
        }
      }
      // selected is set only by an accepted doSave; cancel yields null.
      return WindowDialog.runModal(this, 19 + 64) ? selected : null;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }
}
