/*
 * Asks for mail recipients as one line of text and checks each address in it. runModal sets the
 * title, the default text and whether a blank entry is allowed. It returns null on cancel, an
 * empty string for an allowed blank entry, or the trimmed list as typed.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;

/**
 * Zadanie príjemcov mailu, adresy oddelené čiarkou alebo bodkočiarkou
 */
public class PanelMailRecipeints extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelRecipients = new TngLabel();
  private final TngTextField jRecipients = new TngTextField(500);

  /**
   * When true, a blank entry is refused instead of being accepted as no recipients.
   */
  private boolean mandatory;
  private String recipients;


  public PanelMailRecipeints ()
  {
    setLayout(gridBagLayout1);
    jLabelRecipients.setText(Nat.x("Príjemcovia"));
    jRecipients.setColumns(40);
    add(jLabelRecipients, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jRecipients, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  @Override
  public boolean doSave () throws Exception
  {
    String h = jRecipients.getTextTrimOrNull();
    if (h == null) {
      if (mandatory)
        return TngSwing.msgNovalid(Nat.x("Zadajte aspoň jedného príjemcu"), jRecipients);
      // An allowed blank entry gives "" rather than null, so callers can tell it from a cancel.
      recipients = "";
      return true;
    }
    String bad = findBadAddress(h);
    if (bad != null)
      return TngSwing.msgNovalid(Nat.x("Nesprávna mailová adresa %1", bad), jRecipients);
    recipients = h;
    return true;
  }


  /**
   * Prvá nesprávna adresa zo zoznamu oddeleného čiarkou alebo bodkočiarkou, null ak sú všetky správne
   */
  static String findBadAddress (String list)
  {
    for (String a : list.split("[,;]")) {
      String m = a.trim();
      int at = m.indexOf('@');
      if (m.isEmpty() || at < 1 || at != m.lastIndexOf('@') || m.indexOf('.', at) < at + 2 || m.endsWith(".") || m.contains(" "))
        return m;
    }
    return null;
  }


  /**
   * Run as modal dialog, vráti príjemcov alebo null pri zrušení; mandatory vyžaduje aspoň jedného príjemcu
   */
  public static String runModal (String title, String defaultRecipients, boolean mandatory)
  {
    PanelMailRecipeints p = new PanelMailRecipeints();
    p.setTitle(title);
    p.mandatory = mandatory;
    p.jRecipients.setText(defaultRecipients);
    if (!WindowDialog.runModal(p, 19))
      return null;
    return p.recipients;
  }

}
