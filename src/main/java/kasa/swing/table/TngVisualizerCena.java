/*
 * Right-aligned renderer formatting BigDecimal values with TngUtilities.price; other values and
 * null fall back to the base text.
 */
package kasa.swing.table;

import java.math.BigDecimal;

import javax.swing.SwingConstants;

import kasa.library.TngUtilities;

/**
 * Cena / suma: dve desatinné miesta, zarovnaná vpravo
 */
@SuppressWarnings("serial")
public class TngVisualizerCena extends TngVisualizerBase
{
  public TngVisualizerCena()
  {
    super(SwingConstants.RIGHT);
  }

  @Override
  public String toText(Object value)
  {
    if (value instanceof BigDecimal)
      return TngUtilities.price((BigDecimal) value);
    return super.toText(value);
  }
}
