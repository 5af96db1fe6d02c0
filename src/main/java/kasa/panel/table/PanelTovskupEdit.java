package kasa.panel.table;

import kasa.library.Nat;

/**
 * Tovarové skupiny použité v tovaroch (tovary.druh); pri výbere vráti zvolenú skupinu.
 */
@SuppressWarnings("serial")
public class PanelTovskupEdit extends PanelTovaryHodnotaEdit {

  public PanelTovskupEdit(boolean select) {
    super(select, "druh", Nat.x("Tovarová skupina"), Nat.x("Tovarové skupiny"), Nat.x("Nie je zvolená tovarová skupina"));
  }

  public String getTovskup() {
    return getHodnota();
  }
}
