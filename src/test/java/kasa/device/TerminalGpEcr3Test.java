package kasa.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Platby cez terminaly protokolu ECR3 / PRTC proti zastupcovi stubs/terminal-ecr3.
 */
class TerminalGpEcr3Test
{
  private static final String STUB = "stubs/terminal-ecr3/TerminalEcr3Server.java";

  @Test
  void payIsFinishedAndBookedInClosing() throws Exception
  {
    try (StandIn stub = StandIn.start(null, STUB)) {
      RecordingHandler h = new RecordingHandler();
      TerminalGpEcr3 t = open(stub, h);

      TerminalResultPay pay = new TerminalResultPay();
      t.cardPay(new BigDecimal("12.34"), null, "2026001", pay, null);
      assertTrue(pay.success, h.errors.toString());
      assertEquals(new BigDecimal("12.34"), pay.amount);
      // The payment stays pending after cardPay, and needRealize reports that.
      assertTrue(t.needRealize());
      // The receipt is already printed at payment time, before realize.
      assertTrue(h.printed.get(0).contains("12.34 EUR"), h.printed.toString());

      TerminalResultCmd res = new TerminalResultCmd();
      t.realize(res, null);
      assertTrue(res.success, h.errors.toString());
      // After realize, nothing is left pending.
      assertFalse(t.needRealize());

      t.reportDZ(res, null);
      assertTrue(res.success, h.errors.toString());
      // The closing counts one payment of 12.34.
      assertTrue(h.printed.get(1).contains("Platby: 1 / 12.34 EUR"), h.printed.get(1));
      t.close();
    }
  }

  @Test
  void topUpIsConfirmedWithPinSlipAndBookedInClosing() throws Exception
  {
    try (StandIn stub = StandIn.start(null, STUB)) {
      RecordingHandler h = new RecordingHandler();
      TerminalGpEcr3 t = open(stub, h);

      TerminalResultTopUp topUp = new TerminalResultTopUp();
      t.topUpReserve("2000001010006", topUp, null);
      assertTrue(topUp.success, h.errors.toString());
      assertEquals(new BigDecimal("10.00"), topUp.amount);

      TerminalResultCmd res = new TerminalResultCmd();
      t.realize(res, null);
      assertTrue(res.success, h.errors.toString());
      // The PIN slip must be the first printed document, checked after realize.
      assertTrue(h.printed.get(0).contains("PIN: "), h.printed.toString());

      t.reportDZ(res, null);
      assertTrue(h.printed.get(1).contains("Dobitia: 1 / 10.00 EUR"), h.printed.get(1));
      t.close();
    }
  }

  @Test
  void printecPayNotFinishedIsDroppedFromClosing() throws Exception
  {
    try (StandIn stub = StandIn.start(null, STUB)) {
      RecordingHandler h = new RecordingHandler();
      TerminalPrintecBase t = new TerminalPrintecBase();
      t.setHost("127.0.0.1");
      t.setPort(stub.port);
      t.setIdApplication("PCKASA");
      t.setIdTerminal("P0001");
      t.setHandler(h);
      t.open();

      TerminalResultPay pay = new TerminalResultPay();
      t.cardPay(new BigDecimal("5.00"), null, null, pay, null);
      assertTrue(pay.success, h.errors.toString());
      // unrealize, called with no result holder, drops the pending payment.
      t.unrealize(null);

      TerminalResultCmd res = new TerminalResultCmd();
      t.reportDZ(res, null);
      assertTrue(res.success, h.errors.toString());
      // The last printed document is the closing, which shows a count of zero and 0.00.
      assertTrue(h.printed.get(h.printed.size() - 1).contains("Platby: 0 / 0.00 EUR"), h.printed.toString());
      t.close();
    }
  }

  /** Terminal GP ECR3 na porte zastupcu */
  private static TerminalGpEcr3 open(StandIn stub, RecordingHandler h) throws Exception
  {
    TerminalGpEcr3 t = new TerminalGpEcr3();
    t.setHost("127.0.0.1");
    t.setPort(stub.port);
    t.setIdApplication("PCKASA");
    t.setIdTerminal("T0001");
    t.setHandler(h);
    t.open();
    return t;
  }
}
