package kasa.swing.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Tlačidlo s klávesovou skratkou (platí v celom okne), ktorej názov sa zobrazí v rohu tlačidla
 */
@SuppressWarnings("serial")
public class TngButton extends JButton
{
  private static final String HIT_KEY = "hitKey";

  /** Ľubovoľný objekt, ktorý tlačidlo reprezentuje */
  public Object userObject;

  private String hitKeyText;

  /** Skratka bez modifikátora, napr. KeyEvent.VK_F3 alebo 'A' */
  public void setHitKey(int keyCode)
  {
    setHitKey(keyCode, 0);
  }

  /** Skratka s modifikátorom, napr. (KeyEvent.VK_F4, KeyEvent.ALT_MASK) */
  public void setHitKey(int keyCode, int modifiers)
  {
    KeyStroke ks = KeyStroke.getKeyStroke(keyCode, modifiers);
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, HIT_KEY);
    getActionMap().put(HIT_KEY, new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (isEnabled() && isShowing())
          doClick();
      }
    });
    String mod = InputEvent.getModifiersExText(ks.getModifiers());
    setHitKeyText((mod.isEmpty() ? "" : mod + "+") + KeyEvent.getKeyText(keyCode));
  }

  /** Text skratky zobrazený v rohu tlačidla (bez priradenia klávesu) */
  public void setHitKeyText(String text)
  {
    hitKeyText = text;
    setToolTipText(text);
    repaint();
  }

  /** Vpravo je miesto pre text skratky */
  @Override
  public Insets getInsets()
  {
    Insets in = super.getInsets();
    if (hitKeyText != null && !hitKeyText.isEmpty() && getFont() != null)
      in.right += getFontMetrics(hitKeyFont()).stringWidth(hitKeyText);
    return in;
  }

  private Font hitKeyFont()
  {
    return getFont().deriveFont(Font.PLAIN, Math.max(9f, getFont().getSize2D() * 0.7f));
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (hitKeyText == null || hitKeyText.isEmpty())
      return;
    g.setFont(hitKeyFont());
    FontMetrics fm = g.getFontMetrics();
    g.setColor(isEnabled() ? Color.GRAY : Color.LIGHT_GRAY);
    g.drawString(hitKeyText, getWidth() - fm.stringWidth(hitKeyText) - 3, fm.getAscent() + 2);
  }
}
