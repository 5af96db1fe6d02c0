/*
 * Modal panel that shows the status of each background job from Backworks as read-only text, with
 * buttons to reload it and to restart all jobs. runModal builds the panel, fills the text once,
 * then shows the dialog. refresh rebuilds the whole text from the current job list each time, and
 * restart restarts each job and then refreshes.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import kasa.WindowDialog;
import kasa.backwork.Backwork;
import kasa.backwork.BackworkStatus;
import kasa.backwork.Backworks;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextArea;

/**
 * Stav úloh bežiacich na pozadí
 */
public class PanelBackworks extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngScrollPane jScrollPane1 = new TngScrollPane();
  private final TngTextArea jText = new TngTextArea();
  private final ToolsButtonDefault jBtnRefresh = new ToolsButtonDefault();
  private final ToolsButtonDefault jBtnRestart = new ToolsButtonDefault();


  public PanelBackworks () throws Exception
  {
    jbInit();
  }


  private void jbInit () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Úlohy na pozadí"));
    jText.setReadOnly(true);
    jScrollPane1.getViewport().add(jText, null);
    jScrollPane1.setPreferredSize(new Dimension(600, 300));
    jBtnRefresh.setText(Nat.x("Obnoviť"));
    jBtnRefresh.setHitKey(KeyEvent.VK_F5);
    jBtnRefresh.addActionListener(e -> refresh());
    jBtnRestart.setText(Nat.x("Spustiť znova"));
    jBtnRestart.setHitKey(KeyEvent.VK_F6);
    jBtnRestart.addActionListener(e -> restart());

    // The text area spans three grid columns and takes all extra space; the buttons share the
    // bottom row.
    add(jScrollPane1, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0
                                            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
    add(jBtnRefresh, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                           ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
    // The restart button's horizontal weight of 1.0 absorbs the spare width, which keeps both
    // buttons packed to the left.
    add(jBtnRestart, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                                           ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  private void refresh ()
  {
    StringBuilder h = new StringBuilder();
    for (Backwork work : Backworks.getInstance().getWorks()) {
      BackworkStatus status = work.getStatus();
      // Each job gives two lines: a marker with its name, then its info indented by five spaces.
      // [!] marks a job whose status reports an error.
      h.append(status.isError() ? "[!] " : "[ok] ").append(status.getName()).append('\n');
      h.append("     ").append(status.getInfo()).append('\n');
    }
    jText.setText(h.toString());
    // Moving the caret to 0 scrolls back to the first job after the text is replaced.
    jText.setCaretPosition(0);
  }


  private void restart ()
  {
    try {
      // An exception from one job ends the loop, so later jobs are not restarted and the text is
      // not refreshed.
      for (Backwork work : Backworks.getInstance().getWorks())
        work.restart();
      refresh();
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }



  /**
   * Run as modal dialog
   */
  public static void runModal ()
  {
    try {
      PanelBackworks p = new PanelBackworks();
      p.refresh();
      WindowDialog.runModal(p, 96);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

}
