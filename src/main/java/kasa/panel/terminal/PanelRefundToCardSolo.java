/*
 * Collects an amount and, after the user confirms, sends it to the payment terminal as a card
 * refund that is not tied to any sale document. Call isPossible before showing the panel: it
 * checks the terminal, whether the terminal supports stand-alone refunds, and manager access.
 * doSave then validates the amount, asks for confirmation and returns the terminal call's boolean.
 */
package kasa.panel.terminal;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.TerminalUtilities;
import kasa.device.TerminalResultPay;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Samostatné vrátenie sumy na bankovú kartu (bez dokladu predaja), len s právom manažéra.
 */
@SuppressWarnings("serial")
public class PanelRefundToCardSolo extends TngPanel {

  private final TngLabel jLabelSuma = new TngLabel();
  private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

  public PanelRefundToCardSolo() {
    setLayout(new GridBagLayout());
    setTitle(Nat.x("Vrátenie sumy na bankovú kartu"));
    jLabelSuma.setText(Nat.x("Suma"));
    jSuma.setFieldSize(11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Overi terminal a pravo manazera.
   */
  public boolean isPossible() {
    if (!TerminalUtilities.checkTerminal()) {
      return false;
    }
    if (!TerminalUtilities.canRefundSolo()) {
      // When the terminal lacks stand-alone refunds, the method returns the result of the warning
      // dialog, and the manager check is never reached.
      return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje samostatné vrátenie sumy na kartu"));
    }
    // The manager right is asked for last, only after both terminal checks pass.
    return KasaShare.getAccess(Pokladnik.PRAVO_MANAZER);
  }

  @Override
  public boolean doSave() throws Exception {
    BigDecimal suma = jSuma.getBigDecimal();
    // Zero and negative amounts are rejected, so only a positive sum ever reaches the terminal.
    if (suma.signum() <= 0) {
      return TngSwing.msgNovalid(Nat.x("Zadajte sumu"), jSuma);
    }
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte vrátiť sumu %1 na bankovú kartu?", TngUtilities.price(suma)))) {
      return false;
    }
    // A new TerminalResultPay is created for this call and not kept, so the caller receives only
    // the boolean.
    return TerminalUtilities.refundToCardSolo(suma, new TerminalResultPay());
  }
}
