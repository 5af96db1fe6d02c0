package kasa.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Platba cez terminal protokolu GP ECR2 proti zastupcovi stubs/terminal-ecr2.
 */
class TerminalGpEcr2Test
{
  @Test
  void payWithCashbackAndClosing() throws Exception
  {
    try (StandIn stub = StandIn.start(null, "stubs/terminal-ecr2/TerminalEcr2Server.java")) {
      RecordingHandler h = new RecordingHandler();
      TerminalGpEcr2 t = new TerminalGpEcr2();
      t.setHost("127.0.0.1");
      t.setPort(stub.port);
      t.setHandler(h);
      t.open();

      TerminalResultPay pay = new TerminalResultPay();
      t.cardPay(new BigDecimal("30.00"), new BigDecimal("10.00"), null, pay, null);
      assertTrue(pay.success, h.errors.toString());
      assertEquals(new BigDecimal("30.00"), pay.amount);
      // The leading newline requires the customer-copy heading to start a line after earlier text,
      // not the document itself.
      assertTrue(h.printed.get(0).contains("\nKopia zakaznika"), h.printed.toString());

      TerminalResultCmd res = new TerminalResultCmd();
      t.reportDZ(res, null);
      assertTrue(res.success, h.errors.toString());
      // Index 1 holds the closing because the payment printed exactly one document, at index 0.
      assertTrue(h.printed.get(1).contains("Platby: 30.00 EUR"), h.printed.get(1));
      t.close();
    }
  }

  @Test
  void topUpWithOperatorAndAmountAndClosing() throws Exception
  {
    try (StandIn stub = StandIn.start(null, "stubs/terminal-ecr2/TerminalEcr2Server.java")) {
      RecordingHandler h = new RecordingHandler();
      TerminalGpEcr2 t = new TerminalGpEcr2();
      t.setHost("127.0.0.1");
      t.setPort(stub.port);
      t.setHandler(h);
      t.open();

      TerminalResultTopUp topUp = new TerminalResultTopUp();
      // Operator and amount are passed directly, and the slip must list them in this order with
      // the PIN line right after.
      t.topUpSolo("ORANGE", new BigDecimal("10.00"), topUp, null);
      assertTrue(topUp.success, h.errors.toString());
      assertTrue(h.printed.get(0).contains("Operator: ORANGE\nSuma: 10.00 EUR\nPIN: "), h.printed.toString());

      TerminalResultCmd res = new TerminalResultCmd();
      t.reportDZ(res, null);
      // The closing counts one top-up with its amount.
      assertTrue(h.printed.get(1).contains("Dobitia: 1 / 10.00 EUR"), h.printed.get(1));
      t.close();
    }
  }
}
