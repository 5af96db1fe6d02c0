/*
 * Shows a borderless window covering one chosen screen for the customer side. open sizes the
 * window to that screen's bounds and fills it with the idle panel. showComponent replaces the
 * single centered content, and close disposes the window. getSecondaryMonitorDefault picks a
 * number for open, counted from 1 in getScreenDevices order.
 */
package kasa.device;

import java.awt.BorderLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.swing.JComponent;
import javax.swing.JWindow;

import kasa.library.Nat;
import kasa.panel.PanelMonitorIdle;

/**
 * Prídavný (zákaznícky) monitor: okno cez celú plochu druhej obrazovky
 */
public class SecondaryMonitor
{
  private float scale = 1;
  private JWindow window;
  private PanelMonitorIdle panelIdle;

  /** Cislo prveho monitora okrem hlavneho (od 1), 0 ak nie je */
  public static int getSecondaryMonitorDefault()
  {
    if (GraphicsEnvironment.isHeadless()) return 0;
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] screens = ge.getScreenDevices();
    for (int i = 0; i < screens.length; i++) {
      // Returns the 1-based position of the first non-default screen. For example, [default,
      // other] gives 2, while a single screen gives 0, which open rejects.
      if (screens[i] != ge.getDefaultScreenDevice()) return i + 1;
    }
    return 0;
  }

  /** Zvacsenie pisma a prvkov na monitore */
  public void setScale(float scale)
  {
    this.scale = scale;
  }

  public float getScale()
  {
    return scale;
  }

  public void open(int monitorNumber) throws Exception
  {
    GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
    // Valid numbers are 1..screens.length; 0 or a number past the last screen throws before any
    // window exists.
    if (monitorNumber < 1 || monitorNumber > screens.length)
      throw new Exception(Nat.x("Monitor číslo %1 neexistuje", monitorNumber));
    window = new JWindow(screens[monitorNumber - 1].getDefaultConfiguration());
    window.setBounds(screens[monitorNumber - 1].getDefaultConfiguration().getBounds());
    window.getContentPane().setLayout(new BorderLayout());
    panelIdle = new PanelMonitorIdle(this);
    panelIdle.showIdle();
    // panelIdle must exist before showIdle, which places it, and window is already set, so
    // showComponent does not skip the call.
    showIdle();
    window.setVisible(true);
  }

  public boolean isOpened()
  {
    return window != null;
  }

  public void close()
  {
    if (window != null) window.dispose();
    window = null;
    panelIdle = null;
  }

  /** Zobrazi obrazky necinnosti */
  public void showIdle()
  {
    showComponent(panelIdle);
  }

  /** Zobrazi komponent cez cely monitor */
  public void showComponent(JComponent component)
  {
    // Before open or after close, nothing is shown and the call is ignored.
    if (window == null) return;
    window.getContentPane().removeAll();
    window.getContentPane().add(component, BorderLayout.CENTER);
    window.validate();
    window.repaint();
  }
}
