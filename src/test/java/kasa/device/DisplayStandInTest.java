/*
 * Sends lines to a customer display through DisplayUtilities. PtyStandIn starts a script behind a
 * pair of pseudo terminals, and DisplayFl2024 opens the driver end. KasaShare.customerDisplay
 * points at the display while lines are sent. awaitScreens then waits for every expected line in
 * order.
 */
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
  void everyTextReachesTheDisplay() throws Exception
  {
    try (PtyStandIn stub = PtyStandIn.start("stubs/display/DisplayServer.java")) {
      DisplayFl2024 d = new DisplayFl2024();
      d.setComPort(stub.driverPort);
      d.setLatin2(true);
      // The two configured greeting lines are the first screens expected after open.
      d.setConfig("Vitajte", "Pokladňa 1", false);
      d.open();
      KasaShare.customerDisplay = d;
      try {
        // ako predaj a PanelPlatby: polozky, suma dokladu, po zadani hotovosti vydavok
        DisplayUtilities.displayLines("Rožok", null, "4 x 0.10", "0.40");
        DisplayUtilities.displayLines("Mlieko 1l", null, "1 x 1.10", "1.10");
        DisplayUtilities.displayLines("Spolu", "1.50", "Doplatiť", "1.50");
        DisplayUtilities.displayLines("Spolu", "1.50", "Vydať", "3.50");
        // Each left and right text pair becomes one 20-character line padded with spaces. For
        // example, "4 x 0.10" (8) + 8 spaces + "0.40" (4) = 20. A null right part shows only the
        // left text, as for "Rožok". The wait lasts at most 5000 ms, and the script's output is
        // shown on failure.
        assertTrue(stub.awaitScreens(5000, "Vitajte", "Pokladňa 1", "Rožok", "4 x 0.10        0.40", "Mlieko 1l", "1 x 1.10        1.10",
          "Spolu           1.50", "Doplatiť        1.50", "Spolu           1.50", "Vydať           3.50"), stub.output());
      } finally {
        // The shared display is cleared before close, so later code cannot write to a closed
        // device.
        KasaShare.customerDisplay = null;
        d.close();
      }
    }
  }
}
