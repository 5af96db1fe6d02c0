/*
 * Wraps a Consumer as a KeyListener that reacts only to key presses; typed and released events
 * fall to KeyAdapter's empty methods.
 */
package kasa.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

/**
 * Listener len na stlačenie klávesu
 */
public class KeyListenerPressed extends KeyAdapter
{
  private final Consumer<KeyEvent> action;

  public KeyListenerPressed(Consumer<KeyEvent> action)
  {
    this.action = action;
  }

  @Override
  public void keyPressed(KeyEvent e)
  {
    action.accept(e);
  }
}
