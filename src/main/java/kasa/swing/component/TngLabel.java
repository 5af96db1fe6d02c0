package kasa.swing.component;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Popis poľa, predvolene zarovnaný vpravo (k poľu)
 */
@SuppressWarnings("serial")
public class TngLabel extends JLabel
{
  public TngLabel()
  {
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  /** Písmo daného štýlu a veľkosti v bodoch */
  public void changeFontAbsolute(int style, int size)
  {
    setFont(getFont().deriveFont(style, (float) size));
  }

  /** Písmo daného štýlu, veľkosť násobkom aktuálnej */
  public void changeFontRelative(int style, float factor)
  {
    setFont(getFont().deriveFont(style, getFont().getSize2D() * factor));
  }
}
