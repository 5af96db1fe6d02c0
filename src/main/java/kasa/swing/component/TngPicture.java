/*
 * Paints an ImageIcon scaled to the component's inner area, keeping the aspect ratio, and places
 * it by horizontal and vertical alignment. Setting a new image revalidates because the preferred
 * size follows the image, while the other setters only repaint. Without grow, the image may shrink
 * but is never enlarged.
 */
package kasa.swing.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Obrázok prispôsobený veľkosti plochy so zachovaním pomeru strán
 */
@SuppressWarnings("serial")
public class TngPicture extends JComponent
{
  private ImageIcon image;
  private boolean grow = true;
  private int horizontalAlignment = SwingConstants.CENTER;
  private int verticalAlignment = SwingConstants.CENTER;

  public void setImage(ImageIcon image)
  {
    this.image = image;
    revalidate();
    repaint();
  }

  /** false = obrázok sa len zmenšuje, nezväčšuje nad svoju veľkosť */
  public void setGrow(boolean grow)
  {
    this.grow = grow;
    repaint();
  }

  public void setHorizontalAlignment(int alignment)
  {
    horizontalAlignment = alignment;
    repaint();
  }

  public void setVerticalAlignment(int alignment)
  {
    verticalAlignment = alignment;
    repaint();
  }

  @Override
  public Dimension getPreferredSize()
  {
    // With no image the inherited preferred size applies; otherwise it is the image's natural
    // size.
    if (isPreferredSizeSet() || image == null)
      return super.getPreferredSize();
    return new Dimension(image.getIconWidth(), image.getIconHeight());
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (image == null || image.getIconWidth() <= 0 || image.getIconHeight() <= 0)
      return;
    Insets in = getInsets();
    int aw = getWidth() - in.left - in.right;
    int ah = getHeight() - in.top - in.bottom;
    // The smaller ratio makes the image fit both ways: a 200x100 image in a 100x100 area gets
    // scale 0.5 and is drawn at 100x50.
    double scale = Math.min((double) aw / image.getIconWidth(), (double) ah / image.getIconHeight());
    if (!grow)
      scale = Math.min(scale, 1.0);
    int w = (int) (image.getIconWidth() * scale);
    int h = (int) (image.getIconHeight() * scale);
    // The spare space (50 pixels vertically in that example) goes before the image according to
    // the alignment: none, all of it, or half, so centered gives a y offset of 25.
    int x = in.left + offset(horizontalAlignment, aw - w);
    int y = in.top + offset(verticalAlignment, ah - h);
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage(image.getImage(), x, y, w, h, this);
  }

  private static int offset(int alignment, int free)
  {
    if (alignment == SwingConstants.LEFT || alignment == SwingConstants.TOP || alignment == SwingConstants.LEADING)
      return 0;
    if (alignment == SwingConstants.RIGHT || alignment == SwingConstants.BOTTOM || alignment == SwingConstants.TRAILING)
      return free;
    // Any other value, including CENTER, centers the image.
    return free / 2;
  }
}
