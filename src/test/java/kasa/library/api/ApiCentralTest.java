package kasa.library.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.ImportTableDef;
import kasa.ImportUtilities;
import kasa.KasaShare;
import kasa.UpgradeSchema;
import kasa.library.TngConnection;
import kasa.plugin.Extdoklad;
import kasa.swing.TngMsgException;
import kasa.swing.TngProgressable;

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
    // The jar or directory holding org.h2.Driver, passed as classpath so that the server script
    // can use H2.
    String h2 = Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    central = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", h2,
                                 "stubs/central/CentralServer.java", "0", "stubs/central/seed.sql").redirectErrorStream(true).start();
    String line = new BufferedReader(new InputStreamReader(central.getInputStream())).readLine();
    assertTrue(line != null && line.contains("http://127.0.0.1:"), String.valueOf(line));
    // Everything from "http" to the end of the line is the base URL.
    url = line.substring(line.indexOf("http"));
  }

  @AfterAll
  static void stopCentral()
  {
    // central stays null if starting the process threw.
    if (central != null)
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
    // An unknown id leaves exists false instead of throwing.
    e.load(api, "ED9");
    assertFalse(e.exists);
  }

  @Test
  void refusalIsMessageAndNoConnectionIsOffline() throws Exception
  {
    // A wrong password is a refusal reported as TngMsgException, not an offline state.
    assertThrows(TngMsgException.class, () -> new Api(url, "pckasa", "zle", "K01").loadInfo());
    int port;
    // Binds a free port and releases it at once, so no server is expected there when Api connects.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Api api = new Api("http://127.0.0.1:" + port + "/api", "pckasa", "pckasa", "K01");
    // isOffline becomes true only after a call fails to connect.
    assertFalse(api.isOffline());
    assertThrows(Exception.class, api::loadInfo);
    assertTrue(api.isOffline());
  }

  @Test
  void importUtilitiesUpdatesLocalDataFromCentralFile(@TempDir Path dir) throws Exception
  {
    TngConnection c = new TngConnection("test");
    c.setHost("h2:" + dir);
    c.setService("kasa");
    c.setSchema("EKO");
    c.setUser("sa");
    c.setPassword("");
    c.connect();
    // Saved so the finally block can restore the global state for other tests.
    TngConnection savedConnection = KasaShare.connectionLocal;
    String savedKasa = KasaShare.config.kasaKod;
    try {
      UpgradeSchema.createSchema(c);
      // A product absent from the central data, which the update must delete.
      c.exec("INSERT INTO tovary(xx,xid,nazov) VALUES('9999',DATE '2020-01-01','Starý tovar')");
      c.commit();
      KasaShare.connectionLocal = c;
      KasaShare.config.kasaKod = "K01";
      File file = dir.resolve("data_pckasa.zip").toFile();
      ApiFiles.download(new Api(url, "pckasa", "pckasa", "K01"), "update_pckasa", file.getName(), file);
      // Looked up reflectively and called as a static method (null target), with a progress
      // callback that ignores every call.
      Method update = ImportUtilities.class.getDeclaredMethod("update", TngConnection.class, File.class, TngProgressable.class);
      update.setAccessible(true);
      TngProgressable progress = new TngProgressable()
      {
        public void start(String status) { }
        public void setMax(int max) { }
        public void setProgress(int position) { }
        public void setStatus(String status) { }
        public void end() { }
      };

      update.invoke(null, c, file, progress);
      assertEquals(0, c.queryInt("SELECT COUNT(*) FROM tovary WHERE xx='9999'"));
      assertEquals(6, c.queryInt("SELECT COUNT(*) FROM tovary"));
      assertEquals(6, c.queryInt("SELECT COUNT(*) FROM tovceny")); // bez cenovej skupiny VO
      // kazda tabulka importu je v subore centraly, s poctom nahratych riadkov (zoznam pokladnic a nastavenia sa nepocitaju)
      StringBuilder counts = new StringBuilder();
      // For each import table: "?" when its JSON entry is missing from the archive, nothing for
      // PCKASALIST and TN_PRM, otherwise the local row count after the import.
      try (ZipFile zip = new ZipFile(file)) {
        for (ImportTableDef t : ImportTableDef.createTableDefs())
          counts.append(t.table).append(zip.getEntry(t.table + ".json") == null ? "?" : t.isTable("PCKASALIST") || t.isTable("TN_PRM") ? "" : "=" + c.queryInt("SELECT COUNT(*) FROM " + t.table)).append(' ');
      }
      assertEquals("PCKASALIST TOVARY=6 TOVBARCODE=4 TOVCENY=6 TN_PRM PCKASAHOTH=4 PCKASAHOTR=5 POKLADNICI=2 C_PLATBY=7 AKCIEN=2 AKCIENR=2"
                   + " FIRMY=1 ADRESA=0 ECR_ZAK=2 SKDISP=0 SKZLAV=0 EXTDOKH=1 EXTDOKR=2 C_STATY=0 C_POPISY=0 C_RVM=1 C_SKLADY=2 C_SKZARZLAV=0"
                   + " C_STR=0 C_ZAK=0 C_KP=0", counts.toString().trim());
      assertEquals(1, c.queryInt("SELECT COUNT(*) FROM tovbarcode WHERE kod='1002' AND barcode='8580000010029'"));

      // A local change with an xud date; a second run of the same update must still bring back the
      // central name.
      c.exec("UPDATE tovary SET nazov='zmenený',xud=DATE '2026-12-01' WHERE xx='1001'");
      c.commit();
      update.invoke(null, c, file, progress);
      assertEquals("Rožok biely 40g", c.queryObject("SELECT nazov FROM tovary WHERE xx='1001'"));
    }
    finally {
      // Restored even when an assertion fails.
      KasaShare.connectionLocal = savedConnection;
      KasaShare.config.kasaKod = savedKasa;
      c.close();
    }
  }
}
