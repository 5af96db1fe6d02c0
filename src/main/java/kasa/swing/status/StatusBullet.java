/*
 * Status-bar indicator painting an antialiased filled circle in the current colour, starting grey,
 * with a darker outline, centred in the component.
 */
package kasa.swing.status;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Farebná guľôčka stavu v stavovom riadku (napr. stav úloh na pozadí)
 */
@SuppressWarnings("serial")
public class StatusBullet extends JComponent
{
  private static final int SIZE = 16;
  private Color color = Color.GRAY;

  public StatusBullet()
  {
    setPreferredSize(new Dimension(SIZE + 8, SIZE + 4));
  }

  public void setColor(Color color)
  {
    // Repaints only on a real change; a null colour throws here.
    if (!color.equals(this.color)) {
      this.color = color;
      repaint();
    }
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Diameter is at most 16 and shrinks to the smaller side minus 2 so the outline fits; at the
    // preferred 24×20 size it is 16.
    int d = Math.min(SIZE, Math.min(getWidth(), getHeight()) - 2);
    int x = (getWidth() - d) / 2;
    int y = (getHeight() - d) / 2;
    g2.setColor(color);
    g2.fillOval(x, y, d, d);
    g2.setColor(color.darker());
    g2.drawOval(x, y, d, d);
  }
}
