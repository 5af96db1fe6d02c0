/*
 * Wraps components into rows of a FlowLayout and sizes the container from those rows, so it grows
 * in height rather than width. The width used is that of the nearest container, or its nearest
 * ancestor, with a nonzero width. The minimum size is worked out from the components' minimum
 * sizes.
 */
package kasa.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * FlowLayout, ktorý zalamuje komponenty do riadkov a podľa toho počíta preferovanú výšku
 */
@SuppressWarnings("serial")
public class TngWrapLayout extends FlowLayout
{
  public TngWrapLayout(int align, int hgap, int vgap)
  {
    super(align, hgap, vgap);
  }

  @Override
  public Dimension preferredLayoutSize(Container target)
  {
    return layoutSize(target, true);
  }

  @Override
  public Dimension minimumLayoutSize(Container target)
  {
    Dimension d = layoutSize(target, false);
    d.width -= getHgap() + 1;
    return d;
  }

  private Dimension layoutSize(Container target, boolean preferred)
  {
    synchronized (target.getTreeLock()) {
      Container c = target;
      // Before the first layout the target may still be 0 wide; with no sized ancestor at all, the
      // width is unlimited and everything fits in one row.
      while (c.getSize().width == 0 && c.getParent() != null)
        c = c.getParent();
      int targetWidth = c.getSize().width;
      if (targetWidth == 0)
        targetWidth = Integer.MAX_VALUE;

      Insets insets = target.getInsets();
      int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);
      Dimension dim = new Dimension(0, 0);
      int rowWidth = 0;
      int rowHeight = 0;

      for (Component m : target.getComponents()) {
        if (!m.isVisible())
          continue;
        Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
        // The gap is not counted here. With maxWidth 300, hgap 5 and components 100 wide, rows
        // grow 100 then 205; the third gives 305 > 300 and starts a new row.
        if (rowWidth + d.width > maxWidth) {
          addRow(dim, rowWidth, rowHeight);
          rowWidth = 0;
          rowHeight = 0;
        }
        if (rowWidth != 0)
          rowWidth += getHgap();
        rowWidth += d.width;
        rowHeight = Math.max(rowHeight, d.height);
      }
      addRow(dim, rowWidth, rowHeight);

      dim.width += insets.left + insets.right + getHgap() * 2;
      dim.height += insets.top + insets.bottom + getVgap() * 2;

      Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
      // Under a scroll pane, a valid target reports a slightly narrower width.
      if (scrollPane != null && target.isValid())
        dim.width -= getHgap() + 1;
      return dim;
    }
  }

  private void addRow(Dimension dim, int rowWidth, int rowHeight)
  {
    dim.width = Math.max(dim.width, rowWidth);
    // Vgap is added only between rows. An empty first row (no visible components) adds zero
    // height.
    if (dim.height > 0)
      dim.height += getVgap();
    dim.height += rowHeight;
  }
}
