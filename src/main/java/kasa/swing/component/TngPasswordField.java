package kasa.swing.component;

import javax.swing.JPasswordField;

/**
 * Pole pre heslo
 */
@SuppressWarnings("serial")
public class TngPasswordField extends JPasswordField
{
  /** Zadané heslo */
  public String getPass()
  {
    return new String(getPassword());
  }
}
