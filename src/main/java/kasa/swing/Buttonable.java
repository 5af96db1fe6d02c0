package kasa.swing;

import java.awt.Color;

/**
 * Objekt zobraziteľný ako tlačidlo: text, farba a klávesová skratka
 */
public interface Buttonable
{
  String getLabel();

  Color getColor();

  /** Kód klávesu (KeyEvent.VK_...) */
  int getKeyCode();

  /** Modifikátory klávesu (InputEvent...._MASK), 0 = bez modifikátora */
  int getKeyModifier();
}
