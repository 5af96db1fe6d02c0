/*
 * Verifies and pays out a Nike prize against a server from StandIn. The server is opened in
 * try-with-resources, so it closes even when an assertion fails. The static Nike settings are set
 * inside the test and cleared after each one, and a second verify of the same code must throw a
 * TngMsgException.
 */
package kasa.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kasa.device.StandIn;
import kasa.swing.TngMsgException;

/**
 * Vyplatenie vyhry zrebu Nike proti zastupcovi stubs/nike.
 */
class NikeStandInTest
{
  @AfterEach
  void reset()
  {
    Nike.serverUrl = null;
    Nike.organization = null;
    Nike.key = null;
    Nike.limit = null;
  }

  @Test
  void prizeIsPaidOnce() throws Exception
  {
    try (StandIn stub = StandIn.start(null, "stubs/nike/NikeServer.java")) {
      Nike.serverUrl = stub.firstLine.substring(stub.firstLine.indexOf("http"));
      Nike.organization = "COOP01";
      Nike.key = "k3y-coop01";
      Nike.limit = Nike.DEF_LIMIT;

      // verify yields the prize amount, which is passed unchanged to payout.
      BigDecimal prize = Nike.verify("OP1", "1234567890123456");
      assertEquals(new BigDecimal("5.00"), prize);
      Nike.payout("OP1", "1234567890123456", prize);

      TngMsgException e = assertThrows(TngMsgException.class, () -> Nike.verify("OP1", "1234567890123456"));
      assertTrue(e.getMessage().contains("už bol vyplatený"), e.getMessage());
    }
  }
}
