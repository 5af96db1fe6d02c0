/*
 * Turns a Runnable into a listener for single clicks of the left mouse button.
 */
package kasa.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener na jednoduché kliknutie ľavým tlačidlom myši
 */
public class MouseListenerClickSingle extends MouseAdapter
{
  private final Runnable action;

  public MouseListenerClickSingle(Runnable action)
  {
    this.action = action;
  }

  @Override
  public void mouseClicked(MouseEvent e)
  {
    // A double click delivers counts 1 then 2, so the action runs once; other buttons are ignored.
    if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1)
      action.run();
  }
}
