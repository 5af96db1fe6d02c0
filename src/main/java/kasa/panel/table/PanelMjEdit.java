package kasa.panel.table;

import kasa.KasaShare;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Merné jednotky použité v tovaroch (tovary.mj); pri výbere vráti zvolenú jednotku.
 */
@SuppressWarnings("serial")
public class PanelMjEdit extends PanelTableSelectSql {

  private String mj;

  public PanelMjEdit(boolean select) {
    super(KasaShare.connectionLocal, select, false, new TngColumn[]{new TngColumn(Nat.x("Merná jednotka"), "mj"), new TngColumn(Nat.x("Počet tovarov"), "pocet")});
    setTitle(Nat.x("Merné jednotky"));
  }

  @Override
  protected String createSql() {
    String h = getFilterText();
    return "SELECT mj,COUNT(*) pocet FROM tovary WHERE mj IS NOT NULL" + (h == null ? "" : " AND " + Filter.containsInsensitive("mj", h))
        + " GROUP BY mj ORDER BY mj";
  }

  @Override
  public boolean doSave() throws Exception {
    mj = getTable().getSelectedColumnValueAsString(0);
    if (TngUtilities.isEmpty(mj)) {
      return TngSwing.msgNovalid(Nat.x("Nie je zvolená merná jednotka"));
    }
    return true;
  }

  public String getMj() {
    return mj;
  }
}
