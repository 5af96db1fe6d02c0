package kasa.panel.table;

import kasa.library.Nat;

/**
 * Výber kalkulačnej položky z číselníka c_kp.
 */
public final class PanelKpSelect {

  private PanelKpSelect() {
  }

  /**
   * @param current aktuálny kód (nastaví sa naň výber)
   * @return zvolený kód alebo null
   */
  public static String runModal(String current) {
    return new PanelCiselnikSelect("c_kp", Nat.x("Výber kalkulačnej položky")).run(current);
  }
}
