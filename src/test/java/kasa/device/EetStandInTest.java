package kasa.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Registracia trzby v EET cez FiskalEtrzby proti zastupcovi stubs/eet (HTTPS na 127.0.0.1).
 * Zastupca zalozi v priecinku etrzby certifikat poplatnika a doveru k svojmu klucu; ak priecinok predtym
 * neexistoval, test ho na konci zmaze.
 */
class EetStandInTest
{
  @Test
  void saleGetsFik() throws Exception
  {
    // The StandIn server writes the taxpayer certificate and its own trust into this folder. The
    // folder is deleted at the end only if the test created it.
    File dir = new File("etrzby");
    boolean existed = dir.exists();
    try (StandIn stub = StandIn.start(null, "stubs/eet/EetServer.java", dir.getPath())) {
      Eet eet = new Eet();
      eet.setUrl(stub.firstLine.substring(stub.firstLine.indexOf("https://")));
      eet.setTimeoutConnection(5000);
      eet.setCertificate(Eet.DEF_CERTIFIKAT, Eet.DEF_HESLO);
      eet.setDic_popl(Eet.DEF_ICDPH);
      eet.setId_provoz(11);
      eet.setRezimOnline(true);
      FiskalEtrzby fiskal = new FiskalEtrzby();
      fiskal.setEet(eet);
      FiskalDocResult res = new FiskalDocResult();
      res.id = "ID-15";
      List<FiskalVat> vats = new ArrayList<>();
      // Gross 121.00 at 21 % gives a base of 100.00 and VAT of 21.00.
      FiskalVat.addSdphCz(vats, new BigDecimal("121.00"), new BigDecimal(21), 'A');
      res.vats = vats;

      fiskal.eetRegisterInit("K01", new Date(), 15, new BigDecimal("121.00"), res);
      fiskal.eetRegisterSend(res);

      assertNull(res.eet_exception);
      assertNull(res.eet_error);
      // The FIK is 36 hex digits and dashes followed by "-ff".
      assertTrue(res.fik != null && res.fik.matches("[0-9a-f-]{36}-ff"), res.fik);
      String first = res.fik;
      // canExists marks a second send of the same sale. The FIK returned must be the same as the
      // first one.
      res.canExists = true; // opakovane odoslanie tej istej trzby
      fiskal.eetRegisterSend(res);
      assertEquals(first, res.fik);
    }
    finally {
      if (!existed) {
        for (File f : dir.listFiles())
          f.delete();
        dir.delete();
      }
    }
  }
}
