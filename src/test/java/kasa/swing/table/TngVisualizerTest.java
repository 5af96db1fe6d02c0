/*
 * Pins the text each visualizer makes: decimal commas, prices with two decimals, and quantities
 * and percents without trailing zeros. Non-numbers pass through unchanged, yes() gives empty text
 * for N, and a line break with the space after it becomes one space.
 */
package kasa.swing.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class TngVisualizerTest
{
  @Test
  void formatsPriceQuantityPercentAndFlag()
  {
    assertEquals("12,50", new TngVisualizerCena().toText(new BigDecimal("12.5")));
    assertEquals("2,5", new TngVisualizerMnozstvo().toText(new BigDecimal("2.500")));
    assertEquals("3", new TngVisualizerMnozstvo().toText(new BigDecimal("3.000")));
    assertEquals("20 %", new TngVisualizerPercent().toText(new BigDecimal("20.00")));
    assertEquals("?", new TngVisualizerMnozstvo().toText("?"));
    assertEquals("1,25", new TngVisualizerBase().toText(new BigDecimal("1.25")));
    assertEquals("", TngVisualizerBase.yes().toText("N"));
    assertEquals("a b", new TngVisualizerText().toText("a\r\n b"));
  }
}
