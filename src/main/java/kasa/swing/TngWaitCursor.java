package kasa.swing;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;

/**
 * Kurzor "čakaj" počas dlhšej operácie. Volania setOn/setOff sa môžu vnárať, kurzor sa vráti až po poslednom setOff.
 * V skrytom režime (dotykový displej bez kurzora myši) je kurzor neviditeľný.
 */
public final class TngWaitCursor
{
  private static int count = 0;
  private static int suspended = 0;
  private static boolean hiddenMode = false;
  private static Cursor hiddenCursor;

  private TngWaitCursor()
  {
  }

  public static synchronized void setOn()
  {
    count++;
    if (count == 1)
      applyAll();
  }

  public static synchronized void setOff()
  {
    if (count == 0)
      return;
    count--;
    if (count == 0)
      applyAll();
  }

  /** Skrytý kurzor myši pre dotykový displej */
  public static synchronized void setHiddenMode(boolean hidden)
  {
    hiddenMode = hidden;
    applyAll();
  }

  /** Aktivované okno dostane aktuálny kurzor */
  public static synchronized void windowActivated(Window window)
  {
    window.setCursor(current());
  }

  /** Počas zobrazenia hlásenia je kurzor normálny */
  static synchronized void suspend(boolean suspend)
  {
    suspended = Math.max(0, suspended + (suspend ? 1 : -1));
    applyAll();
  }

  private static Cursor current()
  {
    if (hiddenMode)
      return hidden();
    if (count > 0 && suspended == 0)
      return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    return Cursor.getDefaultCursor();
  }

  private static Cursor hidden()
  {
    if (hiddenCursor == null) {
      BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      hiddenCursor = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(0, 0), "hidden");
    }
    return hiddenCursor;
  }

  private static void applyAll()
  {
    if (GraphicsEnvironment.isHeadless())
      return;
    Cursor c = current();
    for (Window w : Window.getWindows()) {
      if (w.isDisplayable())
        w.setCursor(c);
    }
  }
}
