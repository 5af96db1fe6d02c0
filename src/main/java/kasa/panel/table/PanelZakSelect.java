package kasa.panel.table;

import kasa.library.Nat;

/**
 * Výber zákazky z číselníka c_zak.
 */
public final class PanelZakSelect {

  private PanelZakSelect() {
  }

  /**
   * @param current aktuálny kód (nastaví sa naň výber)
   * @return zvolený kód alebo null
   */
  public static String runModal(String current) {
    return new PanelCiselnikSelect("c_zak", Nat.x("Výber zákazky")).run(current);
  }
}
