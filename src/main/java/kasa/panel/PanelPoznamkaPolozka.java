package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicReference;

import kasa.KasaUtilities;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngComboBoxEditable;
import kasa.swing.component.TngLabel;

/**
 * Zadanie: poznámka položky
 */
public class PanelPoznamkaPolozka extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jInfo = new TngLabel();
  private final TngLabel jLabelText = new TngLabel();
  private final TngComboBoxEditable<String> jText = new TngComboBoxEditable<>();

  private String mandatoryText;


  public PanelPoznamkaPolozka ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Poznámka položky"));
    jLabelText.setText(Nat.x("Poznámka"));
    jText.initModel(KasaUtilities.loadPoznamky().toArray(new String[0]));
    add(jInfo, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    add(jLabelText, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jText, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }


  @Override
  public boolean doSave () throws Exception
  {
    if (mandatoryText != null && TngUtilities.emptyToNull(jText.getText().trim()) == null)
      return TngSwing.msgNovalid(mandatoryText, jText);
    return true;
  }


  /**
   * Run as modal dialog, nový text vráti v text
   */
  public static boolean runModal (AtomicReference<String> text, String mandatoryText)
  {
    PanelPoznamkaPolozka p = new PanelPoznamkaPolozka();
    p.mandatoryText = mandatoryText;
    String h = mandatoryText;
    p.jInfo.setText(h == null ? "" : h);
    p.jInfo.setVisible(h != null);
    p.jText.setText(text.get());
    p.setOptimalSize();
    if (!WindowDialog.runModal(p, 19))
      return false;
    text.set(TngUtilities.emptyToNull(p.jText.getText().trim()));
    return true;
  }

}
