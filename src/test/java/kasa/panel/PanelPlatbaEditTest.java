/*
 * Pins PanelPlatbaEdit.checkSuma, which returns null to accept an amount and anything else to
 * refuse it. For a sale the amount must be above zero and at most the limit, so against 10.00 the
 * amount 10.00 passes while 10.01, 0 and -1 fail. For a return (flag true) the limit is negative,
 * so -4 passes against -5 while 4 and -6 fail.
 */
package kasa.panel;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class PanelPlatbaEditTest
{
  @Test
  void sumaMusiMatZnamienkoDokladuANajviacLimit ()
  {
    BigDecimal limit = new BigDecimal("10.00");
    assertNull(PanelPlatbaEdit.checkSuma(new BigDecimal("10.00"), false, limit));
    assertNotNull(PanelPlatbaEdit.checkSuma(new BigDecimal("10.01"), false, limit));
    assertNotNull(PanelPlatbaEdit.checkSuma(BigDecimal.ZERO, false, limit));
    assertNotNull(PanelPlatbaEdit.checkSuma(new BigDecimal("-1"), false, limit));
    // vrátenie: záporná suma, limit v absolútnej hodnote
    assertNull(PanelPlatbaEdit.checkSuma(new BigDecimal("-4"), true, new BigDecimal("-5")));
    assertNotNull(PanelPlatbaEdit.checkSuma(new BigDecimal("4"), true, new BigDecimal("-5")));
    assertNotNull(PanelPlatbaEdit.checkSuma(new BigDecimal("-6"), true, new BigDecimal("-5")));
    // uhradený doklad už platbu neprijme
    assertNotNull(PanelPlatbaEdit.checkSuma(BigDecimal.ONE, false, BigDecimal.ZERO));
  }
}
