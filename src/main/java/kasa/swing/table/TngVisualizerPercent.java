package kasa.swing.table;

import java.math.BigDecimal;

import javax.swing.SwingConstants;

import kasa.library.TngUtilities;

/**
 * Percento (napr. sadzba DPH): číslo bez zbytočných desatinných núl so znakom %, zarovnané vpravo
 */
@SuppressWarnings("serial")
public class TngVisualizerPercent extends TngVisualizerBase
{
  public TngVisualizerPercent()
  {
    super(SwingConstants.RIGHT);
  }

  @Override
  public String toText(Object value)
  {
    if (value instanceof BigDecimal)
      return TngUtilities.numberToStringShrinkDecimals((BigDecimal) value, 0) + " %";
    return super.toText(value);
  }
}
