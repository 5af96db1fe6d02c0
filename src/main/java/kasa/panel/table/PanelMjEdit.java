package kasa.panel.table;

import kasa.library.Nat;

/**
 * Merné jednotky použité v tovaroch (tovary.mj); pri výbere vráti zvolenú jednotku.
 */
@SuppressWarnings("serial")
public class PanelMjEdit extends PanelTovaryHodnotaEdit {

  public PanelMjEdit(boolean select) {
    super(select, "mj", Nat.x("Merná jednotka"), Nat.x("Merné jednotky"), Nat.x("Nie je zvolená merná jednotka"));
  }

  public String getMj() {
    return getHodnota();
  }
}
