/*
 * Lists the distinct non-null values of one column of the local tovary table, with how many goods
 * use each value, narrowed by the search text. On OK it keeps the selected value, which subclasses
 * read through getHodnota. Subclasses pass the column name and the texts.
 */
package kasa.panel.table;

import kasa.KasaShare;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Hodnoty stĺpca tovarov (tovary.stlpec) s počtom tovarov; pri výbere vráti zvolenú hodnotu.
 */
@SuppressWarnings("serial")
abstract class PanelTovaryHodnotaEdit extends PanelTableSelectSql {

  private final String stlpec;
  private final String textNezvolena;
  private String hodnota;

  PanelTovaryHodnotaEdit(boolean select, String stlpec, String nazov, String title, String textNezvolena) {
    super(KasaShare.connectionLocal, select, false, new TngColumn[]{new TngColumn(nazov, stlpec), new TngColumn(Nat.x("Počet tovarov"), "pocet")});
    this.stlpec = stlpec;
    this.textNezvolena = textNezvolena;
    setTitle(title);
  }

  @Override
  protected String createSql() {
    // Example: for stlpec "mj" and search "ks" this builds SELECT mj,COUNT(*) pocet FROM tovary
    // WHERE mj IS NOT NULL AND a case-insensitive contains test on mj, then GROUP BY mj ORDER BY
    // mj; mj and pocet match the two column names.
    String h = getFilterText();
    return "SELECT " + stlpec + ",COUNT(*) pocet FROM tovary WHERE " + stlpec + " IS NOT NULL" + (h == null ? "" : " AND " + Filter.containsInsensitive(stlpec, h))
        + " GROUP BY " + stlpec + " ORDER BY " + stlpec;
  }

  @Override
  public boolean doSave() throws Exception {
    // Column 0 holds the value; with no selection textNezvolena is shown and the dialog stays
    // open.
    hodnota = getTable().getSelectedColumnValueAsString(0);
    if (TngUtilities.isEmpty(hodnota)) {
      return TngSwing.msgNovalid(textNezvolena);
    }
    return true;
  }

  String getHodnota() {
    return hodnota;
  }
}
