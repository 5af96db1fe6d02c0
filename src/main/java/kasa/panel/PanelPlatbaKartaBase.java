/*
 * Base dialog for paying with a card that has a balance: it shows card text, balance and an
 * editable sum. doSave validates the sum with the shared checkSuma rule and, for positive
 * payments, against the balance. Only then does it call reserve, which subclasses override to book
 * the amount on the card server. Fields are set through setData or directly by subclasses before
 * the dialog runs.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Spoločný základ platby kartou so zostatkom: karta, zostatok a suma, ktorá nesmie prekročiť zostatok
 */
abstract class PanelPlatbaKartaBase extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  /**
   * Package-visible so subclasses can fill or read these components directly.
   */
  final TngLabel jKarta = new TngLabel();
  private final TngLabel jLabelZostatok = new TngLabel();
  final TngTextFieldBigDecimal jZostatok = new TngTextFieldBigDecimal();
  private final TngLabel jLabelSuma = new TngLabel();
  final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

  /**
   * Null means no balance is known, which skips the balance cap and check.
   */
  BigDecimal zostatok;
  boolean negative;
  BigDecimal sumaLimit;


  /**
   * znamienko sets the sign mode of the sum field, e.g. '+' for positive only or '±' to also allow
   * refunds.
   */
  PanelPlatbaKartaBase (String labelZostatok, char znamienko)
  {
    setLayout(gridBagLayout1);
    jLabelZostatok.setText(labelZostatok);
    jLabelSuma.setText(Nat.x("Suma"));
    jZostatok.setMinDecimals(2);
    jZostatok.setColumns(12);
    // The balance is shown for information only.
    jZostatok.setReadOnly(true);
    jSuma.setFieldSize(znamienko, 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    add(jKarta, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelZostatok, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jZostatok, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelSuma, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }


  /**
   * Naplní dialóg; do poľa sumy dá sumu, pri kladnej platbe najviac zostatok karty
   */
  void setData (String title, String karta, BigDecimal zostatok, boolean negative, BigDecimal sumaLimit, BigDecimal suma)
  {
    this.zostatok = zostatok;
    this.negative = negative;
    this.sumaLimit = sumaLimit;
    setTitle(title);
    jKarta.setText(karta);
    jZostatok.setBigDecimal(zostatok);
    // Only positive payments are capped, e.g. balance 12.00 with 30.00 pre-filled gives 12.00. A
    // negative balance becomes 0 through max.
    if (!negative && zostatok != null && suma != null && zostatok.compareTo(suma) < 0)
      suma = zostatok.max(BigDecimal.ZERO);
    jSuma.setBigDecimal(suma);
    setOptimalSize();
  }


  /**
   * Text chyby, keď je suma vyššia ako zostatok
   */
  String textNadZostatok ()
  {
    return Nat.x("Suma je vyššia ako zostatok na karte");
  }


  /**
   * Po kontrole sumy: rezervácia sumy na serveri karty (ak sa robí)
   */
  void reserve (BigDecimal suma) throws Exception
  {
  }


  @Override
  public boolean doSave () throws Exception
  {
    BigDecimal suma = jSuma.getBigDecimal();
    String h = PanelPlatbaEdit.checkSuma(suma, negative, sumaLimit);
    if (h != null)
      return TngSwing.msgNovalid(h, jSuma);
    // Refunds are not checked against the balance.
    if (!negative && zostatok != null && suma.compareTo(zostatok) > 0)
      return TngSwing.msgNovalid(textNadZostatok(), jSuma);
    // Reserving comes last, so nothing is booked for a sum that failed validation.
    reserve(suma);
    return true;
  }

}
