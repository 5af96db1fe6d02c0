/*
 * Shows a message with a countdown that a Swing timer lowers once a second, confirming the dialog
 * itself when it reaches zero. The timer starts just before the modal dialog opens. It is stopped
 * on confirmation, on timeout and in a finally block once the dialog returns. The two entry points
 * differ in dialog flags and title, and only the question returns its outcome.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Timer;

import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextArea;

/**
 * Správa s odpočítavaním: po uplynutí času sa dialóg sám potvrdí
 */
public class PanelMsgDelay extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngTextArea jText = new TngTextArea();
  private final TngLabel jDelay = new TngLabel();

  /**
   * A Swing timer fires on the event thread, so tick can update labels and confirm the dialog
   * directly.
   */
  private final Timer timer = new Timer(1000, e -> tick());
  private int seconds;


  public PanelMsgDelay (String title, String text, int seconds)
  {
    this.seconds = seconds;
    setLayout(gridBagLayout1);
    setTitle(title);
    jText.setText(text);
    jText.setReadOnly(true);
    jText.setWrapStyleWord(true);
    jText.setLineWrap(true);
    jText.setOpaque(false);
    jText.setPreferredSize(new Dimension(430, 80));
    showDelay();

    add(jText, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                     ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
    add(jDelay, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                                      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  private void showDelay ()
  {
    jDelay.setText(Nat.x("Automatické pokračovanie o %1 s", seconds));
  }


  private void tick ()
  {
    // Starting from 3, the label shows 2, 1 and then 0, and at 0 the timer stops and the dialog
    // confirms; a start of 0 or less confirms on the first tick, one second in.
    seconds--;
    showDelay();
    if (seconds <= 0) {
      timer.stop();
      dlgOkAction();
    }
  }


  @Override
  public boolean doSave () throws Exception
  {
    // Stops the countdown on a manual confirmation so a later tick cannot confirm a second time.
    timer.stop();
    return true;
  }


  private boolean run (int flags)
  {
    timer.start();
    try {
      // The finally block also stops the timer after a cancel or an exception.
      return WindowDialog.runModal(this, flags);
    }
    finally { timer.stop(); }
  }


  /**
   * Informácia, ktorá sa po zadanom počte sekúnd sama zatvorí
   */
  public static void runModalInfo (String text, int seconds)
  {
    new PanelMsgDelay(TngUtilities.applicationTitle, text, seconds).run(17);
  }


  /**
   * Otázka, ktorá sa po zadanom počte sekúnd sama potvrdí; false ak ju používateľ zrušil
   */
  public static boolean runModalAsk (String title, String text, int seconds)
  {
    // True when confirmed by the user or by the timeout, false when cancelled.
    return new PanelMsgDelay(title, text, seconds).run(19);
  }

}
