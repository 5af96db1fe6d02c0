package kasa.swing.button;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;

import kasa.swing.component.TngButton;

/**
 * Tlačidlo panelu nástrojov: neberie kurzor z polí, ovláda sa myšou alebo skratkou
 */
@SuppressWarnings("serial")
public class ToolsButtonDefault extends TngButton
{
  private JComponent heightBy;

  public ToolsButtonDefault()
  {
    setFocusable(false);
    setMargin(new Insets(2, 8, 2, 14));
  }

  /** Výška tlačidla podľa výšky komponentu (pole vedľa tlačidla) */
  public void setHightByComponent(JComponent component)
  {
    heightBy = component;
    revalidate();
  }

  @Override
  public Dimension getPreferredSize()
  {
    Dimension d = super.getPreferredSize();
    if (heightBy != null && !isPreferredSizeSet())
      d.height = heightBy.getPreferredSize().height;
    return d;
  }
}
