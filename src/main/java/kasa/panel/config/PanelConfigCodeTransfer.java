/*
 * Edits a CodeTransform in place through three labelled fields: lower-bit count, fixed length and
 * character order. setData binds the object and copies its values into the fields. doSave
 * validates the order text and only then writes all three values back into the same object, so the
 * caller sees the change without any parameter tree.
 */
package kasa.panel.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.device.CodeTransform;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldInteger;

/**
 * Úprava kódu načítaného skenerom čipových kariet; uloží sa s konfiguráciou zariadení
 */
public class PanelConfigCodeTransfer extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelBits = new TngLabel();
  private final TngLabel jLabelFixLength = new TngLabel();
  private final TngLabel jLabelRepositions = new TngLabel();
  private final TngTextFieldInteger jBits = new TngTextFieldInteger();
  private final TngTextFieldInteger jFixLength = new TngTextFieldInteger();
  private final TngTextField jRepositions = new TngTextField();

  /**
   * Object that doSave changes; setData must bind it first.
   */
  private CodeTransform codeTransform;


  public PanelConfigCodeTransfer()
  {
    try {
      // Layout errors are shown to the user instead of failing construction.
      jbInit();
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }


  private void jbInit() throws Exception
  {
    setTitle(Nat.x("Úprava kódu karty"));
    setLayout(gridBagLayout1);
    jLabelBits.setText(Nat.x("Hexadecimálny kód, počet dolných bitov (0 = nie)"));
    jLabelFixLength.setText(Nat.x("Dĺžka kódu (0 = bez úpravy)"));
    jLabelRepositions.setText(Nat.x("Poradie znakov (napr. 7,8,5,6,3,4,1,2)"));
    jBits.setFieldSize('+', 3);
    jFixLength.setFieldSize('+', 3);
    add(jLabelBits, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jLabelFixLength, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jLabelRepositions, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jBits, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jFixLength, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jRepositions, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    setOptimalSize();
  }


  public void setData(CodeTransform c)
  {
    codeTransform = c;
    jBits.setInteger(c.bits);
    jFixLength.setInteger(c.fixLength);
    jRepositions.setText(c.repositions);
  }


  @Override
  public boolean doSave() throws Exception
  {
    String repositions = jRepositions.getTextTrimOrNull();
    // The order must be numbers separated by commas, with optional spaces around each comma. For
    // example "7, 8,5,6" passes, while "7;8" or "7," fails. On failure the object is left
    // unchanged.
    if (repositions != null && !repositions.matches("\\d+( *, *\\d+)*"))
      return TngSwing.msgNovalid(Nat.x("Poradie znakov zadajte ako čísla pozícií oddelené čiarkou"), jRepositions);
    codeTransform.bits = jBits.getInteger();
    codeTransform.fixLength = jFixLength.getInteger();
    // A blank order field is stored as an empty string, not null.
    codeTransform.repositions = TngUtilities.nullToEmpty(repositions);
    return true;
  }
}
