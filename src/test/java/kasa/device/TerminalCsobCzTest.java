package kasa.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Platba cez terminal CSOB (protokol B) proti zastupcovi stubs/terminal-csob.
 */
class TerminalCsobCzTest
{
  @Test
  void payIsVerifiedAndReceiptsRead() throws Exception
  {
    try (StandIn stub = StandIn.start(null, "stubs/terminal-csob/TerminalCsobServer.java")) {
      RecordingHandler h = new RecordingHandler();
      TerminalCsobCz t = new TerminalCsobCz();
      t.setHost("127.0.0.1");
      t.setPort(stub.port);
      t.setHandler(h);
      t.open();

      TerminalResultPay pay = new TerminalResultPay();
      t.cardPay(new BigDecimal("250.00"), null, "12345", pay, null);
      assertTrue(pay.success, h.errors.toString());
      assertEquals(new BigDecimal("250.00"), pay.amount);
      assertEquals("CSOB0001", pay.terminalId);
      // The first printed document must be the customer copy.
      assertTrue(h.printed.get(0).contains("Kopia zakaznika"), h.printed.toString());
      assertEquals(2, h.saved.size()); // obchodnik a zakaznik
      t.close();
    }
  }
}
