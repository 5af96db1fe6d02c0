/*
 * Right-aligned renderer passing BigDecimal values to TngUtilities.numberToStringShrinkDecimals
 * with argument 0; other values and null fall back to the base text.
 */
package kasa.swing.table;

import java.math.BigDecimal;

import javax.swing.SwingConstants;

import kasa.library.TngUtilities;

/**
 * Množstvo: bez zbytočných desatinných núl, zarovnané vpravo
 */
@SuppressWarnings("serial")
public class TngVisualizerMnozstvo extends TngVisualizerBase
{
  public TngVisualizerMnozstvo()
  {
    super(SwingConstants.RIGHT);
  }

  @Override
  public String toText(Object value)
  {
    if (value instanceof BigDecimal)
      return TngUtilities.numberToStringShrinkDecimals((BigDecimal) value, 0);
    return super.toText(value);
  }
}
