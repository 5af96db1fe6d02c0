/*
 * Reads a weight from the connected scale inside a modal dialog and returns it converted to the
 * item's unit. runModal first checks that the scale is open and that the unit can be weighed, then
 * shows the panel. doAfterShow triggers the first read, and the F5 button repeats it. Each read
 * stores a ScaleResult in result, which doSave checks for being stable and positive before the
 * dialog may close. Because runModal converts the accepted result with getWeight(mj), mj has to be
 * set before any read.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.WindowDialog;
import kasa.device.ScaleResult;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Váženie položky na pripojenej váhe
 */
public class PanelScale extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jTovar = new TngLabel();
  private final TngLabel jLabelWeight = new TngLabel();
  private final TngTextFieldBigDecimal jWeight = new TngTextFieldBigDecimal();
  private final TngLabel jMj = new TngLabel();
  private final TngLabel jStav = new TngLabel();
  private final ToolsButtonDefault jBtnRead = new ToolsButtonDefault();

  /**
   * Unit of the item, set by runModal before the dialog is shown; read() passes it to getWeight.
   */
  private String mj;
  /**
   * Last reading. It is null before the first read and after a failed one.
   */
  private ScaleResult result;


  public PanelScale ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Váženie"));
    jLabelWeight.setText(Nat.x("Hmotnosť"));
    jWeight.setMinDecimals(3);
    jWeight.setColumns(10);
    jWeight.setReadOnly(true);
    jBtnRead.setText(Nat.x("Odvážiť"));
    jBtnRead.setHitKey(KeyEvent.VK_F5);
    jBtnRead.addActionListener(e -> read());
    add(jTovar, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelWeight, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jWeight, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    add(jMj, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jBtnRead, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(jStav, new GridBagConstraints(0, 2, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  /**
   * Prečíta hmotnosť z váhy
   */
  private void read ()
  {
    // Clearing the previous result first means a failed read leaves null rather than an older
    // weight, so doSave cannot accept a stale value.
    result = null;
    jWeight.setEmpty();
    jStav.setText("");
    try {
      TngWaitCursor.setOn();
      result = KasaShare.scale.read();
      jWeight.setBigDecimal(result.getWeight(mj));
      jStav.setText(result.stable ? Nat.x("Hmotnosť je ustálená") : Nat.x("Hmotnosť nie je ustálená, odvážte znova"));
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    } finally {
      TngWaitCursor.setOff();
    }
  }


  @Override
  public void doAfterShow ()
  {
    super.doAfterShow();
    read();
  }


  @Override
  public boolean doSave () throws Exception
  {
    // If the user confirms before any successful read, one more read is attempted; if that fails
    // too, the dialog stays open.
    if (result == null)
      read();
    if (result == null)
      return false;
    if (!result.stable)
      return TngSwing.msgNovalid(Nat.x("Hmotnosť nie je ustálená, odvážte znova"), jBtnRead);
    // A zero or negative weight, such as an empty platform reading 0.000, is refused even when
    // stable.
    if (result.weight.signum() <= 0)
      return TngSwing.msgNovalid(Nat.x("Na váhe nie je žiadny tovar"), jBtnRead);
    return true;
  }


  /**
   * Run as modal dialog, vráti hmotnosť v mernej jednotke tovaru alebo null
   */
  public static BigDecimal runModal (String nazov, String mj)
  {
    if (!KasaShare.isScaleOpened()) {
      TngSwing.msgWarning(Nat.x("Váha nie je pripojená"));
      return null;
    }
    if (ScaleResult.getWeightUnit(mj) == null) {
      TngSwing.msgWarning(Nat.x("Položka %1 s mernou jednotkou %2 sa neváži", nazov, mj));
      return null;
    }
    PanelScale p = new PanelScale();
    p.mj = mj;
    p.jTovar.setText(nazov);
    p.jMj.setText(mj);
    if (!WindowDialog.runModal(p, 19))
      return null;
    // result is non-null here because doSave returns true only after a stable, positive reading.
    return p.result.getWeight(mj);
  }

}
