/*
 * Reads a customer card over HTTP. StandIn.start runs a server script, and its port goes into a
 * parameter tree. PanelConfigWebTalos.apply turns that tree into the service URL, and
 * Zakaznik.load then queries it. reset clears the URL so later tests do not call the stopped
 * server.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kasa.device.StandIn;
import kasa.library.TngPrmTree;
import kasa.panel.config.PanelConfigWebTalos;

/**
 * Karta zakaznika zo sluzby WebTalos (zastupca stubs/webtalos) nastavenej v Kasa/WebTalos.
 */
class WebTalosStandInTest
{
  @AfterEach
  void reset()
  {
    WebTalos.setUrl(null);
  }

  @Test
  void cardIsReadFromServiceAndUnknownCardRefused() throws Exception
  {
    try (StandIn stub = StandIn.start(null, "stubs/webtalos/WebTalosServer.java")) {
      TngPrmTree p = new TngPrmTree(KasaShare.PARAMS_WEB_TALOS);
      p.setString("Url", "http://127.0.0.1:" + stub.port + "/");
      PanelConfigWebTalos.apply(p);

      Zakaznik z = new Zakaznik();
      // A known card fills the name, discount, payment mode, e-mail and expiry fields.
      assertTrue(z.load(KasaShare.connectionLocal, "2000000000015"));
      assertTrue(z.kartaExists);
      assertEquals("Jana Nováková", z.kartaMeno);
      assertEquals(0, new BigDecimal(5).compareTo(z.kartaZlava));
      assertEquals(Zakaznik.TALOS_REZIM_PLATBA, z.kartaTalosRezim);
      assertEquals("jana@example.sk", z.kartaEmail);
      // Formatting with yyyy-MM-dd drops the time of day, so only the expiry day is compared.
      assertEquals("2027-12-31", new SimpleDateFormat("yyyy-MM-dd").format(z.kartaPlatnostDo));

      // For an unknown card, load returns false and kartaExists is false, but the scanned code is
      // still kept in kartaKod.
      assertFalse(z.load(KasaShare.connectionLocal, "2000000000099"));
      assertFalse(z.kartaExists);
      assertEquals("2000000000099", z.kartaKod);
    }
  }
}
