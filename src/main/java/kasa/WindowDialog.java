/*
 * Shows a TngPanel in an application-modal dialog owned by the currently active window. The flag
 * bits passed to runModal choose the OK and Cancel/Close buttons and the Enter/Esc keys, and every
 * button, key and the window close box calls the panel's dlgOkAction or dlgCancelAction. Nothing
 * in this class hides the dialog, so the panel's actions must do it for runModal to return and
 * read the panel's getDlgResult. A static counter of open dialogs backs isAnyActive.
 */
package kasa;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;

/**
 * Modálne okno s panelom a tlačidlami OK / Zrušiť.
 * Druhý parameter runModal sú príznaky okna (súčet konštánt nižšie).
 */
public class WindowDialog extends JDialog
{
  /** tlačidlo OK */
  private static final int BTN_OK = 1;
  /** tlačidlo Zrušiť (aj Esc) */
  private static final int BTN_CANCEL = 2;
  /** Enter potvrdí okno */
  private static final int ENTER_OK = 16;
  /** tlačidlo Zavrieť (aj Esc) */
  private static final int BTN_CLOSE = 32;
  /** okno sa dá zväčšovať */
  private static final int RESIZABLE = 64;
  /** tlačidlo OK má nápis Tlačiť */
  private static final int OK_PRINT = 256;

  /**
   * Incremented before and decremented after each modal show, so a dialog opened over another
   * counts 2 while both are open.
   */
  private static final AtomicInteger active = new AtomicInteger();

  private final JPanel jButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
  private final JButton jOk = new JButton();
  public final JButton jCancel = new JButton();


  private WindowDialog(TngPanel panel, int flags)
  {
    // Owner is whichever window has focus at construction; with none, getActiveWindow returns null
    // and setLocationRelativeTo later centres the dialog on the screen.
    super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), panel.getTitle(), ModalityType.APPLICATION_MODAL);
    // The close box must not hide the dialog by itself; windowClosing routes it to the panel's
    // cancel action instead.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setResizable((flags & RESIZABLE) != 0);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e)
      {
        panel.doAfterShow();
      }
      @Override
      public void windowClosing(WindowEvent e)
      {
        panel.dlgCancelAction();
      }
    });

    // Flags are sums of bits, e.g. BTN_OK + BTN_CANCEL + ENTER_OK = 1 + 2 + 16 = 19 gives OK and
    // Cancel buttons with Enter and Esc bound.
    jOk.setText((flags & OK_PRINT) != 0 ? Nat.x("Tlačiť") : Nat.x("OK"));
    jOk.addActionListener(e -> panel.dlgOkAction());
    // Without BTN_CANCEL the button reads as Close (BTN_CLOSE, 32), but both labels trigger the
    // same cancel action.
    jCancel.setText((flags & BTN_CANCEL) != 0 ? Nat.x("Zrušiť") : Nat.x("Zavrieť"));
    jCancel.addActionListener(e -> panel.dlgCancelAction());
    if ((flags & BTN_OK) != 0)
      jButtons.add(jOk);
    if ((flags & (BTN_CANCEL | BTN_CLOSE)) != 0) {
      jButtons.add(jCancel);
      // Esc is bound only when a cancel or close button exists.
      bindKey(KeyEvent.VK_ESCAPE, "dlgCancel", panel::dlgCancelAction);
    }
    if ((flags & ENTER_OK) != 0)
      bindKey(KeyEvent.VK_ENTER, "dlgOk", panel::dlgOkAction);

    JPanel jContent = new JPanel(new BorderLayout(0, 10));
    jContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    jContent.add(panel, BorderLayout.CENTER);
    // With no buttons the south area stays empty instead of showing a blank row.
    if (jButtons.getComponentCount() > 0)
      jContent.add(jButtons, BorderLayout.SOUTH);
    setContentPane(jContent);
    // Packing first gives the final size, so centring on the owner uses it.
    pack();
    setLocationRelativeTo(getOwner());
  }


  private void bindKey(int key, String name, Runnable action)
  {
    // WHEN_IN_FOCUSED_WINDOW makes the key work whichever child has focus; the name links the
    // input-map entry to the action-map entry, so reusing a name replaces the earlier binding.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key, 0), name);
    getRootPane().getActionMap().put(name, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        action.run();
      }
    });
  }


  /**
   * Zobrazí panel v modálnom okne a počká na jeho zatvorenie.
   * @return true ak bolo okno potvrdené (doSave panelu vrátil true)
   */
  public static boolean runModal(TngPanel panel, int flags)
  {
    // Swing dialogs must be built and shown on the event dispatch thread, so other callers hop
    // there with invokeAndWait and block until it closes; on failure the error is shown and the
    // default false is returned.
    if (!SwingUtilities.isEventDispatchThread()) {
      boolean[] result = new boolean[1];
      try {
        SwingUtilities.invokeAndWait(() -> result[0] = runModal(panel, flags));
      } catch (Exception e) {
        TngSwing.exceptionShow(e);
      }
      return result[0];
    }
    WindowDialog dlg = new WindowDialog(panel, flags);
    active.incrementAndGet();
    try {
      // Blocks here while the modal dialog is visible; the finally keeps the counter right and
      // releases the window even if showing throws.
      dlg.setVisible(true);
    } finally {
      active.decrementAndGet();
      dlg.dispose();
    }
    return panel.getDlgResult();
  }


  /** Či je práve otvorené nejaké modálne okno */
  public static boolean isAnyActive()
  {
    return active.get() > 0;
  }

}
