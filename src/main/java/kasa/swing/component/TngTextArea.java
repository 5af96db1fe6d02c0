/*
 * Multi-line text area that wraps at word boundaries; read-only mode also takes it out of focus
 * traversal.
 */
package kasa.swing.component;

import javax.swing.JTextArea;

/**
 * Viacriadkové textové pole so zalamovaním slov
 */
@SuppressWarnings("serial")
public class TngTextArea extends JTextArea
{
  public TngTextArea()
  {
    setLineWrap(true);
    setWrapStyleWord(true);
  }

  public void setReadOnly(boolean readOnly)
  {
    setEditable(!readOnly);
    setFocusable(!readOnly);
  }
}
