package kasa.swing.component;

import javax.swing.JCheckBox;

/**
 * Zaškrtávacie pole bez vlastného pozadia
 */
@SuppressWarnings("serial")
public class TngCheckBox extends JCheckBox
{
  public TngCheckBox()
  {
    setOpaque(false);
  }
}
