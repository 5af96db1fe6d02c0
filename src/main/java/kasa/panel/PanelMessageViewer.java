/*
 * Shows the program's messages, one per line, in a read-only scrolling text area. runModal loads
 * the text before the dialog opens, and loading marks the messages as read. Any failure is shown
 * instead of the dialog.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.MessageUtilities;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextArea;

/**
 * Prehľad správ programu; zobrazením sa správy označia ako prečítané
 */
public class PanelMessageViewer extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngScrollPane jScrollPane1 = new TngScrollPane();
  private final TngTextArea jText = new TngTextArea();


  public PanelMessageViewer () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Správy"));
    jText.setReadOnly(true);
    jScrollPane1.getViewport().add(jText, null);
    jScrollPane1.setPreferredSize(new Dimension(700, 400));
    add(jScrollPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  private void load () throws Exception
  {
    StringBuilder h = new StringBuilder();
    for (String line : MessageUtilities.loadMessages())
      h.append(line).append('\n');
    // An empty list shows a placeholder rather than blank text, and caret 0 keeps the view at the
    // first message.
    jText.setText(h.length() == 0 ? Nat.x("Žiadne správy") : h.toString());
    jText.setCaretPosition(0);
    // Marked as read only after the text is set, so a failure while loading leaves the messages
    // unread.
    MessageUtilities.setReaded();
  }



  /**
   * Run as modal dialog
   */
  public static void runModal ()
  {
    try {
      PanelMessageViewer p = new PanelMessageViewer();
      p.load();
      WindowDialog.runModal(p, 96);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

}
