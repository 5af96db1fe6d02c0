/*
 * Pins PanelPlatbaTerminal.checkSuma for card amounts, where null accepts and anything else
 * refuses. For a sale, 10.00 against a 10.00 limit passes while 10.01, zero and -5 fail. For a
 * return, -5 against -10 passes and 5 fails.
 */
package kasa.panel.terminal;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class PanelPlatbaTerminalTest {

    @Test
    void cardAmountMustHaveSignOfDocumentAndStayWithinRemainder() {
        BigDecimal limit = new BigDecimal("10.00");
        assertNull(PanelPlatbaTerminal.checkSuma(new BigDecimal("10.00"), false, limit));
        assertNotNull(PanelPlatbaTerminal.checkSuma(new BigDecimal("10.01"), false, limit));
        assertNotNull(PanelPlatbaTerminal.checkSuma(BigDecimal.ZERO, false, limit));
        assertNotNull(PanelPlatbaTerminal.checkSuma(new BigDecimal("-5"), false, limit));   // platba kladná
        assertNull(PanelPlatbaTerminal.checkSuma(new BigDecimal("-5"), true, new BigDecimal("-10")));
        assertNotNull(PanelPlatbaTerminal.checkSuma(new BigDecimal("5"), true, new BigDecimal("-10"))); // vrátenie záporné
    }
}
