package kasa.panel.table;

import kasa.library.Nat;

/**
 * Výber strediska z číselníka c_str.
 */
public final class PanelStrSelect {

  private PanelStrSelect() {
  }

  /**
   * @param current aktuálny kód (nastaví sa naň výber)
   * @return zvolený kód alebo null
   */
  public static String runModal(String current) {
    return new PanelCiselnikSelect("c_str", Nat.x("Výber strediska")).run(current);
  }
}
