/*
 * Centred renderer showing a Date with TngUtilities.dateToStr instead of the base
 * dateOrDateTimeToStr; other values use the base text.
 */
package kasa.swing.table;

import java.util.Date;

import javax.swing.SwingConstants;

import kasa.library.TngUtilities;

/**
 * Dátum dd.mm.rrrr, zarovnaný na stred
 */
@SuppressWarnings("serial")
public class TngVisualizerDate extends TngVisualizerBase
{
  public TngVisualizerDate()
  {
    super(SwingConstants.CENTER);
  }

  @Override
  public String toText(Object value)
  {
    if (value instanceof Date)
      return TngUtilities.dateToStr((Date) value);
    return super.toText(value);
  }
}
