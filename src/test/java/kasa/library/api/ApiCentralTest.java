package kasa.library.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kasa.plugin.Extdoklad;
import kasa.swing.TngMsgException;

/**
 * Volania centraly proti jej zastupcovi stubs/central (spusteny na volnom porte 127.0.0.1).
 */
class ApiCentralTest
{
  private static Process central;
  private static String url;

  @BeforeAll
  static void startCentral() throws Exception
  {
    String h2 = Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    central = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", h2,
                                 "stubs/central/CentralServer.java", "0", "stubs/central/seed.sql").redirectErrorStream(true).start();
    String line = new BufferedReader(new InputStreamReader(central.getInputStream())).readLine();
    assertTrue(line != null && line.contains("http://127.0.0.1:"), String.valueOf(line));
    url = line.substring(line.indexOf("http"));
  }

  @AfterAll
  static void stopCentral()
  {
    central.destroy();
  }

  @Test
  void extdokladLoadsFromCentral() throws Exception
  {
    Api api = new Api(url, "pckasa", "pckasa", "K01");
    Extdoklad e = new Extdoklad();
    e.load(api, "ED1");
    assertTrue(e.exists);
    assertEquals("EXT-2026-015", e.cislo);
    assertEquals(Date.from(LocalDate.of(2026, 12, 9).atStartOfDay(ZoneId.systemDefault()).toInstant()), e.datum);
    e.load(api, "ED9");
    assertFalse(e.exists);
  }

  @Test
  void refusalIsMessageAndNoConnectionIsOffline() throws Exception
  {
    assertThrows(TngMsgException.class, () -> new Api(url, "pckasa", "zle", "K01").loadInfo());
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Api api = new Api("http://127.0.0.1:" + port + "/api", "pckasa", "pckasa", "K01");
    assertFalse(api.isOffline());
    assertThrows(Exception.class, api::loadInfo);
    assertTrue(api.isOffline());
  }
}
