/*
 * Dialog for one terminal payment. run stores the payment, sign, limit and vs, fills the amount
 * from vp.suma, shows the limit and opens the dialog modally. On OK, doSave checks the amount with
 * checkSuma, calls the subclass's transaction with the absolute amount and the cashback, and
 * writes amount, cashback and authorization into vp only when the transaction returns true. The
 * cashback row is added only when the constructor is given true.
 */
package kasa.panel.terminal;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.device.TerminalResultPay;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Platba cez platobný terminál: suma (najviac do zostávajúcej sumy dokladu), prípadne cashback;
 * OK vykoná transakciu na termináli a autorizáciu zapíše do platby.
 */
@SuppressWarnings("serial")
abstract class PanelPlatbaTerminal extends TngPanel {

  private final TngLabel jLabelSuma = new TngLabel();
  protected final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private final TngLabel jLimit = new TngLabel();
  private final TngLabel jLabelCashback = new TngLabel();
  protected final TngTextFieldBigDecimal jCashback = new TngTextFieldBigDecimal();

  /**
   * Set by run before the dialog opens; doSave uses vp, negative and sumaLimit, and subclasses
   * pass vs to the terminal.
   */
  protected VoucherPlatba vp;
  protected boolean negative;
  protected BigDecimal sumaLimit;
  protected String vs;

  PanelPlatbaTerminal(boolean cashback) {
    setLayout(new GridBagLayout());
    jLabelSuma.setText(Nat.x("Suma"));
    jLabelCashback.setText(Nat.x("Cashback"));
    // Unlike jCashback, jSuma gets the '±' option, matching refunds, where checkSuma requires a
    // negative amount.
    jSuma.setFieldSize('±', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    jCashback.setFieldSize(11, 2);
    jCashback.setMinDecimals(2);
    jCashback.setColumns(12);
    add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jLimit, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
    if (cashback) {
      add(jLabelCashback, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
      add(jCashback, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    }
  }

  /** Transakcia na terminali so sumou (v absolutnej hodnote) a cashbackom */
  protected abstract boolean transaction(BigDecimal suma, BigDecimal cashback, TerminalResultPay res);

  @Override
  public boolean doSave() throws Exception {
    BigDecimal suma = jSuma.getBigDecimal();
    String h = checkSuma(suma, negative, sumaLimit);
    if (h != null) {
      return TngSwing.msgNovalid(h, jSuma);
    }
    BigDecimal cashback = jCashback.getBigDecimal();
    TerminalResultPay res = new TerminalResultPay();
    // The terminal gets a positive amount even for a refund, while the sign stays in vp.suma; on
    // false the dialog stays open and vp is unchanged.
    if (!transaction(suma.abs(), cashback, res)) {
      return false;
    }
    // suma platby obsahuje cashback (VoucherPlatba.getSumaWithoutCashback), cashback sa vydá v hotovosti
    vp.cashback = cashback.signum() == 0 ? null : cashback;
    // Example: amount 20.00 and cashback 10.00 give vp.cashback 10.00 and vp.suma 30.00; cashback
    // 0 gives vp.cashback null and vp.suma 20.00; a refund of -15.00 gives vp.suma -15.00.
    vp.suma = vp.cashback == null ? suma : suma.add(cashback);
    vp.setTerminalAutorization(res);
    return true;
  }

  /**
   * Kontrola sumy: nenulova, so znamienkom dokladu a najviac do limitu; vrati text chyby alebo null.
   */
  static String checkSuma(BigDecimal suma, boolean negative, BigDecimal sumaLimit) {
    // Checks run in order: missing or zero, wrong sign, over the limit. With negative=false and a
    // limit of 50, an amount of -5 fails the sign check and 60 fails the limit check. The limit is
    // compared by absolute value, so a limit of -40 accepts -30.
    if (suma == null || suma.signum() == 0) {
      return Nat.x("Zadajte sumu");
    }
    if (negative != (suma.signum() < 0)) {
      return negative ? Nat.x("Pri vrátení musí byť suma záporná") : Nat.x("Suma platby musí byť kladná");
    }
    if (sumaLimit != null && suma.abs().compareTo(sumaLimit.abs()) > 0) {
      return Nat.x("Suma je vyššia ako zostávajúca suma %1", TngUtilities.price(sumaLimit));
    }
    return null;
  }

  /** Zobrazi okno pre platbu vp */
  boolean run(VoucherPlatba vp, boolean negative, BigDecimal sumaLimit, String vs) {
    this.vp = vp;
    this.negative = negative;
    this.sumaLimit = sumaLimit;
    this.vs = vs;
    // The amount starts at vp.suma; the limit label stays empty when there is no limit.
    setTitle(vp.getName());
    jSuma.setBigDecimal(vp.suma);
    jLimit.setText(sumaLimit == null ? "" : Nat.x("najviac %1", TngUtilities.price(sumaLimit)));
    setOptimalSize();
    return WindowDialog.runModal(this, 19);
  }
}
