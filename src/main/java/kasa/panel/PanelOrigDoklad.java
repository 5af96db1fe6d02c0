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
import kasa.swing.component.TngTextField;

/**
 * Zadanie: identifikátor originálneho dokladu pri vrátení tovaru
 */
public class PanelOrigDoklad extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jInfo = new TngLabel();
  private final TngLabel jLabelText = new TngLabel();
  private final TngTextField jText = new TngTextField(50);

  private String mandatoryText;


  public PanelOrigDoklad ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Originálny doklad"));
    jLabelText.setText(Nat.x("Originálny doklad"));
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
  public static boolean runModal (AtomicReference<String> text, String mandatoryText)
  {
    PanelOrigDoklad p = new PanelOrigDoklad();
    p.mandatoryText = mandatoryText;
    String h = mandatoryText;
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
