package kasa.panel.terminal;

import java.math.BigDecimal;

import kasa.TerminalUtilities;
import kasa.VoucherPlatba;
import kasa.device.TerminalResultPay;
import kasa.library.Nat;
import kasa.swing.TngSwing;

/**
 * Platba stravnou kartou cez platobný terminál (vrátenie na stravnú kartu terminál nepodporuje).
 */
@SuppressWarnings("serial")
public class PanelPlatbaMealPay extends PanelPlatbaTerminal {

  private PanelPlatbaMealPay() {
    super(false);
  }

  @Override
  protected boolean transaction(BigDecimal suma, BigDecimal cashback, TerminalResultPay res) {
    return TerminalUtilities.payFromMeal(suma, vs, res);
  }

  /**
   * @return true ak bola platba vykonana (suma a autorizacia v vp)
   */
  public static boolean runModal(VoucherPlatba vp, boolean negative, BigDecimal sumaLimit, String vs) {
    if (negative) {
      return TngSwing.msgWarning(Nat.x("Na stravnú kartu nie je možné vrátiť sumu"));
    }
    return new PanelPlatbaMealPay().run(vp, false, sumaLimit, vs);
  }
}
