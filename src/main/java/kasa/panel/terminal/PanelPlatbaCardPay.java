package kasa.panel.terminal;

import java.math.BigDecimal;

import kasa.TerminalUtilities;
import kasa.VoucherPlatba;
import kasa.device.TerminalResultPay;

/**
 * Platba bankovou kartou cez platobný terminál (s cashbackom, ak ho terminál podporuje).
 */
@SuppressWarnings("serial")
public class PanelPlatbaCardPay extends PanelPlatbaTerminal {

  private PanelPlatbaCardPay() {
    super(TerminalUtilities.canCashback());
  }

  @Override
  protected boolean transaction(BigDecimal suma, BigDecimal cashback, TerminalResultPay res) {
    return TerminalUtilities.payFromCard(suma.add(cashback), cashback, vs, res);
  }

  /**
   * @return true ak bola platba vykonana (suma a autorizacia v vp)
   */
  public static boolean runModal(VoucherPlatba vp, BigDecimal sumaLimit, String vs) {
    return new PanelPlatbaCardPay().run(vp, false, sumaLimit, vs);
  }
}
