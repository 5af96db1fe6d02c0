/*
 * Dialog that creates new payments of a given kind. If the kind has no subtypes it shows one sum
 * field and a note; otherwise it shows one row per subtype, either a count of tickets with a known
 * value or a sum. doSave builds a VoucherPlatba for every filled row and checks the total with the
 * shared checkSuma rule. runModal hands the result to the caller only on acceptance.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kasa.PlatbaDef;
import kasa.PlatbaPoddruh;
import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;
import kasa.swing.component.TngTextFieldInteger;

/**
 * Nová platba; pri druhu s poddruhmi (napr. stravné lístky) sa zadá počet alebo suma za každý poddruh
 */
public class PanelPlatbaInsert extends TngPanel
{
  /** Riadok poddruhu: počet lístkov pri známej hodnote, inak suma */
  private static class Row
  {
    /**
     * Null for the single plain-sum row, which gets its note from jPoznamka instead.
     */
    PlatbaPoddruh poddruh;
    /**
     * Non-null means jValue holds a ticket count to be multiplied by this value; null means jValue
     * holds a sum.
     */
    BigDecimal hodnota;
    /**
     * Declared as the BigDecimal field type; the integer field assigned in addRow must therefore
     * be a subtype of it.
     */
    TngTextFieldBigDecimal jValue;
  }

  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLimit = new TngLabel();
  private final TngLabel jLabelPoznamka = new TngLabel();
  private final TngTextField jPoznamka = new TngTextField(100);
  private final List<Row> rows = new ArrayList<>();

  private PlatbaDef platbaDef;
  private boolean negative;
  private BigDecimal sumaLimit;
  /**
   * Rebuilt on every doSave attempt; runModal reads it after acceptance.
   */
  private final List<VoucherPlatba> platby = new ArrayList<>();


  public PanelPlatbaInsert (PlatbaDef platbaDef, boolean negative, BigDecimal suma, BigDecimal sumaLimit) throws Exception
  {
    this.platbaDef = platbaDef;
    this.negative = negative;
    this.sumaLimit = sumaLimit;
    setLayout(gridBagLayout1);
    setTitle(platbaDef.nazov);
    jLimit.setText(Nat.x("Zostáva uhradiť %1", TngUtilities.price(sumaLimit)));
    // The limit label takes row 0, and payment rows start at row 1.
    add(jLimit, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));

    List<PlatbaPoddruh> poddruhy = PlatbaPoddruh.getPoddruhy(platbaDef.druh);
    // Without subtypes the single sum row lands on row 1 and the note on row 2.
    if (poddruhy.isEmpty()) {
      addRow(null, Nat.x("Suma"), null).jValue.setBigDecimal(suma);
      jLabelPoznamka.setText(Nat.x("Poznámka"));
      jPoznamka.setColumns(24);
      add(jLabelPoznamka, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
      add(jPoznamka, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    } else {
      // A subtype whose resolved value is null gets a sum field instead of a count field.
      for (PlatbaPoddruh poddruh : poddruhy)
        addRow(poddruh, poddruh.nazov, poddruh.resolveParams().hodnota);
    }
    setOptimalSize();
  }


  private Row addRow (PlatbaPoddruh poddruh, String label, BigDecimal hodnota)
  {
    Row row = new Row();
    row.poddruh = poddruh;
    row.hodnota = hodnota;
    TngLabel jLabel = new TngLabel();
    TngLabel jUnit = new TngLabel();
    jLabel.setText(label);
    if (hodnota != null) {
      TngTextFieldInteger jPocet = new TngTextFieldInteger();
      // Counts are entered unsigned, and doSave applies the refund sign.
      jPocet.setFieldSize('+', 4);
      jUnit.setText(Nat.x("ks po %1", TngUtilities.price(hodnota)));
      row.jValue = jPocet;
    } else {
      row.jValue = new TngTextFieldBigDecimal();
      row.jValue.setFieldSize('±', 11, 2);
      row.jValue.setMinDecimals(2);
    }
    row.jValue.setColumns(10);
    // Grid row follows the number of rows already added, offset by the limit label on row 0.
    int y = rows.size() + 1;
    add(jLabel, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(row.jValue, new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jUnit, new GridBagConstraints(2, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    rows.add(row);
    return row;
  }


  @Override
  public boolean doSave () throws Exception
  {
    // Cleared so that a rejected save followed by a retry does not duplicate payments.
    platby.clear();
    BigDecimal total = BigDecimal.ZERO;
    for (Row row : rows) {
      BigDecimal suma = row.jValue.getBigDecimal();
      // Empty or zero rows produce no payment.
      if (suma == null || suma.signum() == 0)
        continue;
      if (row.hodnota != null) {
        // A count of 3 at 4.50 gives 13.50, negated to -13.50 for a refund. Sum rows are not
        // negated, so the user types their sign.
        suma = suma.multiply(row.hodnota);
        if (negative)
          suma = suma.negate();
      }
      VoucherPlatba vp = new VoucherPlatba(platbaDef, suma);
      // Subtype rows take the subtype name as note; the plain row takes the typed note.
      vp.setNotice(row.poddruh != null ? row.poddruh.nazov : jPoznamka.getTextTrimOrNull());
      platby.add(vp);
      total = total.add(suma);
    }
    // The total is checked, so if every row is empty the total is zero and the user is asked for a
    // sum.
    String h = PanelPlatbaEdit.checkSuma(total, negative, sumaLimit);
    if (h != null)
      return TngSwing.msgNovalid(h, rows.get(0).jValue);
    return true;
  }


  /**
   * Run as modal dialog, nové platby pridá do platbyNew
   */
  public static boolean runModal (PlatbaDef platbaDef, boolean negative, BigDecimal suma, BigDecimal sumaLimit,
                                  List<VoucherPlatba> platbyNew, List<VoucherPlatba> platbyInPanel)
  {
    try {
      PanelPlatbaInsert p = new PanelPlatbaInsert(platbaDef, negative, suma, sumaLimit);
      if (!WindowDialog.runModal(p, 19))
        return false;
      // Payments are appended only after acceptance.
      platbyNew.addAll(p.platby);
      return true;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

}
