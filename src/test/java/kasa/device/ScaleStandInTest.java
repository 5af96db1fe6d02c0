package kasa.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Vaha CAS ED proti zastupcovi stubs/scale cez dvojicu pseudoterminalov.
 */
class ScaleStandInTest
{
  @Test
  void goodsPutOnAfterOpenAreWeighed() throws Exception
  {
    try (PtyStandIn stub = PtyStandIn.start("stubs/scale/ScaleServer.java", "0")) {
      ScaleCasEd s = new ScaleCasEd();
      s.setPort(stub.driverPort);
      s.open();
      try {
        // The weight is put on only after open, as the test name requires.
        Thread.sleep(500);
        stub.send("1.235");
        assertTrue(stub.awaitLines(5000, "weight 1.235 kg"), stub.output());
        // ako PanelScale: vazi sa az po polozeni tovaru
        ScaleResult r = s.read();
        assertTrue(r.stable);
        // 1.235 kg is expected as exactly 1235 g. BigDecimal.equals also compares scale.
        assertEquals(new BigDecimal("1235"), r.getWeight("g"));
      } finally {
        s.close();
      }
    }
  }
}
