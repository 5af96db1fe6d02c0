package kasa.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Platba cez terminal protokolu AXA proti zastupcovi stubs/terminal-axa.
 */
class TerminalAxaTest
{
  @Test
  void payRefundAndClosing() throws Exception
  {
    try (StandIn stub = StandIn.start(null, "stubs/terminal-axa/TerminalAxaServer.java")) {
      RecordingHandler h = new RecordingHandler();
      TerminalAxa t = open(stub, h);

      TerminalResultPay pay = new TerminalResultPay();
      t.cardPay(new BigDecimal("20.00"), null, null, pay, null);
      assertTrue(pay.success, h.errors.toString());
      assertEquals(new BigDecimal("20.00"), pay.amount);
      TerminalResultPay refund = new TerminalResultPay();
      t.cardRefund(new BigDecimal("3.50"), null, refund, null);
      assertTrue(refund.success, h.errors.toString());
      TerminalResultCmd res = new TerminalResultCmd();
      // realize runs after both operations and before the closing report.
      t.realize(res, null);
      assertTrue(res.success, h.errors.toString());

      t.reportDZ(res, null);
      assertTrue(res.success, h.errors.toString());
      // The closing is the last printed document, and its total is the payment minus the refund:
      // 20.00 - 3.50 = 16.50.
      assertTrue(h.printed.get(h.printed.size() - 1).contains("Spolu: 16.50 EUR"), h.printed.toString());
      t.close();
    }
  }

  @Test
  void unikasaAndTopUpAreRealizedAndBookedInClosing() throws Exception
  {
    try (StandIn stub = StandIn.start(null, "stubs/terminal-axa/TerminalAxaServer.java")) {
      RecordingHandler h = new RecordingHandler();
      TerminalAxa t = open(stub, h);

      TerminalResultUnikasa cheque = new TerminalResultUnikasa();
      t.unikasaReserve("8001234500024507", cheque, null);
      assertTrue(cheque.success, h.errors.toString());
      assertEquals(new BigDecimal("24.50"), cheque.amount);
      assertEquals("Vydavatel 80", cheque.issuer);
      TerminalResultTopUp topUp = new TerminalResultTopUp();
      t.topUpReserve("2000001010006", topUp, null);
      assertTrue(topUp.success, h.errors.toString());
      assertEquals(new BigDecimal("10.00"), topUp.amount);
      TerminalResultCmd res = new TerminalResultCmd();
      t.realize(res, null);
      assertTrue(res.success, h.errors.toString());
      // Index 1 assumes exactly one document was printed before the PIN slip.
      assertTrue(h.printed.get(1).contains("PIN: "), h.printed.toString());

      t.reportDZ(res, null);
      // The closing must be the third printed document and must count one top-up and one cheque
      // with their amounts.
      String closing = h.printed.get(2);
      assertTrue(closing.contains("Dobitia: 1 / 10.00 EUR") && closing.contains("UniKasa: 1 / 24.50 EUR"), closing);
      t.close();
    }
  }

  @Test
  void besteronPay() throws Exception
  {
    try (StandIn stub = StandIn.start(null, "stubs/terminal-axa/TerminalAxaServer.java")) {
      RecordingHandler h = new RecordingHandler();
      TerminalBesteron t = new TerminalBesteron();
      t.setHost("127.0.0.1");
      t.setPort(stub.port);
      t.setApplicationId("PCKASA");
      t.setTerminalId("B0001");
      t.setHandler(h);
      t.open();

      TerminalResultPay pay = new TerminalResultPay();
      t.cardPay(new BigDecimal("7.80"), null, null, pay, null);
      assertTrue(pay.success, h.errors.toString());
      assertEquals(new BigDecimal("7.80"), pay.amount);
      t.close();
    }
  }

  /** Terminal AXA na porte zastupcu, s kodom AXAPAY pre UniKasa */
  private static TerminalAxa open(StandIn stub, RecordingHandler h) throws Exception
  {
    TerminalAxa t = new TerminalAxa();
    t.setHost("127.0.0.1");
    t.setPort(stub.port);
    t.setApplicationId("PCKASA");
    t.setTerminalId("A0001");
    t.setAxapayCode("AXAPAY");
    t.setHandler(h);
    t.open();
    return t;
  }
}
