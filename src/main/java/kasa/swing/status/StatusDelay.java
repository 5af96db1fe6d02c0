/*
 * Status-bar indicator drawing a pie slice that fills clockwise from the top as progress goes from
 * 0 to 1, with an outline circle; while progress is negative nothing is painted.
 */
package kasa.swing.status;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Ukazovateľ uplynutého času (napr. do automatického odhlásenia): výsek kruhu podľa priebehu 0..1
 */
@SuppressWarnings("serial")
public class StatusDelay extends JComponent
{
  private static final int SIZE = 16;
  private Color color = Color.GRAY;
  /**
   * -1 means no progress; setProgress clamps to 0..1, so only this start value and setProgressNone
   * make it negative.
   */
  private float progress = -1;

  public StatusDelay()
  {
    setPreferredSize(new Dimension(SIZE + 8, SIZE + 4));
  }

  public void setColor(Color color)
  {
    this.color = color;
    repaint();
  }

  /** Priebeh 0..1 */
  public void setProgress(float progress)
  {
    // Example: 1.3 becomes 1 and -0.2 becomes 0, giving a full or an empty disc rather than hiding
    // it.
    float p = Math.max(0f, Math.min(1f, progress));
    if (p != this.progress) {
      this.progress = p;
      repaint();
    }
  }

  /** Bez priebehu: nič sa nezobrazí */
  public void setProgressNone()
  {
    if (progress >= 0) {
      progress = -1;
      repaint();
    }
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    if (progress < 0)
      return;
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    int d = Math.min(SIZE, Math.min(getWidth(), getHeight()) - 2);
    int x = (getWidth() - d) / 2;
    int y = (getHeight() - d) / 2;
    g2.setColor(color);
    // Start angle 90 is twelve o'clock and the negative extent turns clockwise. Example: progress
    // 0.25 gives -90 degrees, a quarter slice to three o'clock.
    g2.fillArc(x, y, d, d, 90, -Math.round(360 * progress));
    g2.drawOval(x, y, d, d);
  }
}
