package kasa.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

/**
 * Priesvitná vrstva nad oknom: kým je viditeľná, stmaví okno a zachytí myš aj klávesnicu
 */
@SuppressWarnings("serial")
public class Glass extends JComponent
{
  private static final Color SHADE = new Color(0, 0, 0, 96);

  public Glass()
  {
    setOpaque(false);
    addMouseListener(new MouseAdapter() {});
    addMouseMotionListener(new MouseAdapter() {});
    addKeyListener(new KeyAdapter() {});
    setFocusTraversalKeysEnabled(false);
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    g.setColor(SHADE);
    g.fillRect(0, 0, getWidth(), getHeight());
  }
}
