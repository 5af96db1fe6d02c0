/*
 * Dialog buttons get a width of at least 120 pixels, so that short labels line up with longer
 * ones.
 */
package kasa.swing.button;

import java.awt.Dimension;

/**
 * Tlačidlo dialógu (OK, Zrušiť, ...) s jednotnou najmenšou šírkou
 */
@SuppressWarnings("serial")
public class ToolsButtonDlg extends ToolsButtonDefault
{
  private static final int MIN_WIDTH = 120;

  @Override
  public Dimension getPreferredSize()
  {
    Dimension d = super.getPreferredSize();
    // Only the computed size is widened; an explicitly set preferred size is returned as set.
    if (!isPreferredSizeSet())
      d.width = Math.max(d.width, MIN_WIDTH);
    return d;
  }
}
