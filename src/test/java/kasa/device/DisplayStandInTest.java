package kasa.device;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kasa.DisplayUtilities;
import kasa.KasaShare;

/**
 * Zakaznicky displej FL-2024MW (Latin 2) proti zastupcovi stubs/display cez dvojicu pseudoterminalov.
 */
class DisplayStandInTest
{
  @Test
  void paymentTotalIsShown() throws Exception
  {
    try (PtyStandIn stub = PtyStandIn.start("stubs/display/DisplayServer.java")) {
      DisplayFl2024 d = new DisplayFl2024();
      d.setComPort(stub.driverPort);
      d.setLatin2(true);
      d.setConfig("Vitajte", "Pokladňa 1", false);
      d.open();
      KasaShare.customerDisplay = d;
      try {
        // ako PanelPlatby pri prijatej hotovosti
        DisplayUtilities.displayLines("Spolu", "12.50", "Vydať", "7.50");
        assertTrue(stub.awaitLines(5000, "|Spolu          12.50|", "|Vydať           7.50|"), stub.output());
      } finally {
        KasaShare.customerDisplay = null;
        d.close();
      }
    }
  }
}
