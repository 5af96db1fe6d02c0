package kasa.panel.table;

import kasa.KasaShare;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Tovarové skupiny použité v tovaroch (tovary.druh); pri výbere vráti zvolenú skupinu.
 */
@SuppressWarnings("serial")
public class PanelTovskupEdit extends PanelTableSelectSql {

  private String tovskup;

  public PanelTovskupEdit(boolean select) {
    super(KasaShare.connectionLocal, select, false, new TngColumn[]{new TngColumn(Nat.x("Tovarová skupina"), "druh"), new TngColumn(Nat.x("Počet tovarov"), "pocet")});
    setTitle(Nat.x("Tovarové skupiny"));
  }

  @Override
  protected String createSql() {
    String h = getFilterText();
    return "SELECT druh,COUNT(*) pocet FROM tovary WHERE druh IS NOT NULL" + (h == null ? "" : " AND " + Filter.containsInsensitive("druh", h))
        + " GROUP BY druh ORDER BY druh";
  }

  @Override
  public boolean doSave() throws Exception {
    tovskup = getTable().getSelectedColumnValueAsString(0);
    if (TngUtilities.isEmpty(tovskup)) {
      return TngSwing.msgNovalid(Nat.x("Nie je zvolená tovarová skupina"));
    }
    return true;
  }

  public String getTovskup() {
    return tovskup;
  }
}
