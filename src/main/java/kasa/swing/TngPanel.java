package kasa.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Základ panelu dialógu. Dialóg (WindowDialog) zobrazí titulok panelu, tlačidlom OK volá dlgOkAction,
 * tlačidlom Zrušiť / Esc / zatvorením okna dlgCancelAction a po zobrazení doAfterShow.
 */
@SuppressWarnings("serial")
public class TngPanel extends JPanel
{
  private String title;
  private boolean dlgResult = false;
  private int optimalWidth = 0;

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getTitle()
  {
    return title;
  }

  /** Výsledok dialógu: true ak bol ukončený cez OK (doSave vrátil true) */
  public boolean getDlgResult()
  {
    return dlgResult;
  }


  /** Uloženie údajov pri OK, false = dialóg zostane otvorený */
  public boolean doSave() throws Exception
  {
    return true;
  }

  /** Kontrola pri zrušení dialógu, false = dialóg zostane otvorený */
  public boolean doCancel() throws Exception
  {
    return true;
  }

  /** Volá sa po zobrazení dialógu: kurzor do prvého vstupného poľa */
  public void doAfterShow()
  {
    Component first = findFirstInput(this);
    if (first != null)
      first.requestFocusInWindow();
  }

  private static Component findFirstInput(Container container)
  {
    for (Component c : container.getComponents()) {
      if (!c.isShowing() || !c.isEnabled())
        continue;
      if (c.isFocusable() && (c instanceof JTextComponent || c instanceof AbstractButton || c instanceof JComboBox
                              || c instanceof JTable || c instanceof JList))
        return c;
      if (c instanceof Container) {
        Component f = findFirstInput((Container) c);
        if (f != null)
          return f;
      }
    }
    return null;
  }


  /** Akcia OK: uloženie a zatvorenie dialógu */
  public void dlgOkAction()
  {
    try {
      TngWaitCursor.setOn();
      if (!doSave())
        return;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return;
    } finally {
      TngWaitCursor.setOff();
    }
    dlgClose(true);
  }

  /** Akcia Zrušiť: kontrola a zatvorenie dialógu */
  public void dlgCancelAction()
  {
    try {
      if (!doCancel())
        return;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return;
    }
    dlgClose(false);
  }

  private void dlgClose(boolean result)
  {
    dlgResult = result;
    Window w = SwingUtilities.getWindowAncestor(this);
    if (w != null)
      w.dispose();
  }


  /** Optimálna veľkosť panelu podľa obsahu (najviac veľkosť obrazovky), otvorené okno sa prispôsobí */
  public void setOptimalSize()
  {
    optimalWidth = 0;
    repackWindow();
  }

  /** Optimálna výška panelu pri zachovaní aktuálnej šírky (po zmene obsahu) */
  public void setOptimalHeight()
  {
    optimalWidth = getWidth();
    repackWindow();
  }

  @Override
  public Dimension getPreferredSize()
  {
    Dimension d = super.getPreferredSize();
    if (isPreferredSizeSet())
      return d;
    if (optimalWidth > 0)
      d.width = optimalWidth;
    return limitToScreen(d);
  }

  private static Dimension limitToScreen(Dimension d)
  {
    if (GraphicsEnvironment.isHeadless())
      return d;
    Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    return new Dimension(Math.min(d.width, screen.width - 40), Math.min(d.height, screen.height - 120));
  }

  private void repackWindow()
  {
    Window w = SwingUtilities.getWindowAncestor(this);
    if (w != null && w.isDisplayable()) {
      w.pack();
      TngSwing.windowCenter(w);
    }
  }
}
