package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicReference;

import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldUpperCase;

/**
 * Zadanie: výrobné číslo položky
 */
public class PanelVyrcislo extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jInfo = new TngLabel();
  private final TngLabel jLabelText = new TngLabel();
  private final TngTextFieldUpperCase jText = new TngTextFieldUpperCase(30);

  private String mandatoryText;


  public PanelVyrcislo ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Výrobné číslo"));
    jLabelText.setText(Nat.x("Výrobné číslo"));
    jText.setColumns(30);
    add(jInfo, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    add(jLabelText, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jText, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }


  @Override
  public boolean doSave () throws Exception
  {
    if (mandatoryText != null && jText.getTextTrimOrNull() == null)
      return TngSwing.msgNovalid(mandatoryText, jText);
    return true;
  }


  /**
   * Run as modal dialog, nový text vráti v text
   */
  public static boolean runModal (AtomicReference<String> text, boolean povinne, String info)
  {
    String mandatoryText = povinne ? Nat.x("Položka vyžaduje zadanie výrobného čísla") : null;
    PanelVyrcislo p = new PanelVyrcislo();
    p.mandatoryText = mandatoryText;
    String h = info != null ? info : mandatoryText;
    p.jInfo.setText(h == null ? "" : h);
    p.jInfo.setVisible(h != null);
    p.jText.setText(text.get());
    p.setOptimalSize();
    if (!WindowDialog.runModal(p, 19))
      return false;
    text.set(p.jText.getTextTrimOrNull());
    return true;
  }

}
