/*
 * Dialog for editing the sum and note of an existing payment. Its static checkSuma holds the
 * common amount rule and is also used by PanelPlatbaInsert and PanelPlatbaKartaBase. runModal sets
 * the sign mode and limit before the dialog opens. It writes the edited values back only when the
 * dialog is accepted.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Úprava sumy a poznámky platby
 */
public class PanelPlatbaEdit extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelSuma = new TngLabel();
  private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private final TngLabel jLimit = new TngLabel();
  private final TngLabel jLabelPoznamka = new TngLabel();
  private final TngTextField jPoznamka = new TngTextField(100);

  /**
   * Set by runModal before the dialog opens and read by doSave; true means a refund, where sums
   * are negative.
   */
  private boolean negative;
  private BigDecimal sumaLimit;


  public PanelPlatbaEdit ()
  {
    setLayout(gridBagLayout1);
    jLabelSuma.setText(Nat.x("Suma"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    // '±' allows a minus sign, needed for refunds.
    jSuma.setFieldSize('±', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    jPoznamka.setColumns(24);
    add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jLimit, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }


  @Override
  public boolean doSave () throws Exception
  {
    String h = checkSuma(jSuma.getBigDecimal(), negative, sumaLimit);
    if (h != null)
      return TngSwing.msgNovalid(h, jSuma);
    return true;
  }


  /**
   * Kontrola sumy platby: nenulová, so znamienkom dokladu a najviac do limitu; vráti text chyby alebo null
   */
  static String checkSuma (BigDecimal suma, boolean negative, BigDecimal sumaLimit)
  {
    // Null and zero are both treated as missing input.
    if (suma == null || suma.signum() == 0)
      return Nat.x("Zadajte sumu");
    // The sum must carry the sign of the receipt: negative for a refund, positive otherwise.
    if (negative && suma.signum() > 0)
      return Nat.x("Pri vrátení musí byť suma záporná");
    if (!negative && suma.signum() < 0)
      return Nat.x("Suma platby musí byť kladná");
    // Absolute values are compared, so for a refund with limit -30.00 a sum of -40.00 is too high.
    // With a zero limit any nonzero sum exceeds it, hence the "already paid" message. A null limit
    // skips this check.
    if (sumaLimit != null && suma.abs().compareTo(sumaLimit.abs()) > 0)
      return sumaLimit.signum() == 0 ? Nat.x("Doklad je už uhradený")
                                     : Nat.x("Suma je vyššia ako zostávajúca suma %1", TngUtilities.price(sumaLimit));
    return null;
  }


  /**
   * Run as modal dialog, zmenenú sumu a poznámku zapíše do vp
   */
  public static boolean runModal (VoucherPlatba vp, boolean negative, BigDecimal sumaLimit)
  {
    PanelPlatbaEdit p = new PanelPlatbaEdit();
    p.setTitle(vp.getName());
    p.negative = negative;
    p.sumaLimit = sumaLimit;
    p.jSuma.setBigDecimal(vp.suma);
    p.jLimit.setText(Nat.x("najviac %1", TngUtilities.price(sumaLimit)));
    p.jPoznamka.setText(vp.getNotice());
    p.setOptimalSize();
    if (!WindowDialog.runModal(p, 19))
      return false;
    // Read only after acceptance, when doSave has already validated the sum.
    vp.suma = p.jSuma.getBigDecimal();
    vp.setNotice(p.jPoznamka.getTextTrimOrNull());
    return true;
  }

}
