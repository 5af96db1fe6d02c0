/*
 * Paints the header as a vertical gradient, from a lighter blue at the top edge to a darker blue
 * at the bottom, over the whole panel on each repaint.
 */
package kasa.panel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import kasa.swing.TngPanel;

/**
 * Hlavička hlavného okna s farebným prechodom pod logom a informáciami
 */
public class PanelHeader extends TngPanel
{
  private static final Color COLOR_TOP = new Color(40, 70, 120);
  private static final Color COLOR_BOTTOM = new Color(10, 30, 60);


  @Override
  protected void paintComponent (Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g;
    // The gradient's end point follows getHeight(), so the colour change stretches over whatever
    // height the panel has.
    g2.setPaint(new GradientPaint(0, 0, COLOR_TOP, 0, getHeight(), COLOR_BOTTOM));
    g2.fillRect(0, 0, getWidth(), getHeight());
  }

}
