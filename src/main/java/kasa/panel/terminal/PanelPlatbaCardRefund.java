package kasa.panel.terminal;

import java.math.BigDecimal;

import kasa.TerminalUtilities;
import kasa.VoucherPlatba;
import kasa.device.TerminalResultPay;

/**
 * Vrátenie sumy na bankovú kartu cez platobný terminál (doklad so zápornou sumou).
 */
@SuppressWarnings("serial")
public class PanelPlatbaCardRefund extends PanelPlatbaTerminal {

  private PanelPlatbaCardRefund() {
    super(false);
  }

  @Override
  protected boolean transaction(BigDecimal suma, BigDecimal cashback, TerminalResultPay res) {
    return TerminalUtilities.refundToCard(suma, vs, res);
  }

  /**
   * @return true ak bolo vratenie vykonane (suma a autorizacia v vp)
   */
  public static boolean runModal(VoucherPlatba vp, BigDecimal sumaLimit, String vs) {
    return new PanelPlatbaCardRefund().run(vp, true, sumaLimit, vs);
  }
}
