package kasa.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kasa.device.StandIn;

/**
 * Kontrola Coop karty zakaznika proti zastupcovi Coop Bonus servera stubs/coop.
 */
class CoopStandInTest
{
  @AfterEach
  void reset()
  {
    Coop.coopEnabled = false;
    Coop.bonusEnabled = false;
    Coop.testMode = false;
    Coop.serverUrl = null;
  }

  @Test
  void memberCardIsReadWithBalances() throws Exception
  {
    try (StandIn stub = StandIn.start(null, "stubs/coop/CoopServer.java")) {
      Coop.coopEnabled = true;
      Coop.bonusEnabled = true;
      Coop.testMode = true;
      Coop.serverUrl = stub.firstLine.substring(stub.firstLine.indexOf("http"));

      CoopCard card = Coop.cardScannedWithWait("9990000000017");

      assertEquals("Jana Nováková", card.meno);
      assertEquals("Členská", card.typ);
      assertEquals(new BigDecimal("12.50"), card.zostatokZlava);
      assertEquals(new BigDecimal("30.00"), card.zostatokPodiel);
      assertEquals(CoopCard.SAVE_MODE_COOP_OR_PRINTER, card.getSaveMode());
    }
  }
}
