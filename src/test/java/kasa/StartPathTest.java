/*
 * Follows program start-up end to end without a screen, talking to a head-office server run as a
 * separate Java process. Each stage depends on the previous one: schema upgrade, stored settings,
 * reloaded configuration and opened devices, then the data import, then the sale. Voucher, price
 * lookup and fiscal printing read the shared KasaShare state filled by the earlier stages. Cleanup
 * in close undoes the static state and stops the process.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.library.TngConnection;
import kasa.library.TngPrmTree;
import kasa.library.api.ApiFiles;
import kasa.library.dm.Version;
import kasa.panel.config.PanelConfigApi;
import kasa.panel.config.PanelConfigDevices;
import kasa.swing.TngProgressable;

/**
 * Cesta štartu bez obrazovky: prázdna databáza, nastavenia, údaje z centrály (zástupca stubs/central),
 * prvý predaj dvoch tovarov podľa čiarového kódu, uložený a vytlačený tréningovým fiškálnym modulom.
 */
class StartPathTest
{
  /**
   * The import and device calls need a progress sink; this one ignores every update.
   */
  private static final TngProgressable PROGRESS = new TngProgressable()
  {
    public void start(String status) { }
    public void setMax(int max) { }
    public void setProgress(int position) { }
    public void setStatus(String status) { }
    public void end() { }
  };

  /**
   * The child process serving head-office data is destroyed in close, even when the test fails.
   */
  private Process central;
  private TngConnection c;

  /**
   * Devices are closed and the API cleared before the connection closes. The shared connection is
   * then replaced with a fresh unconnected one, so later tests never reuse the closed one.
   */
  @AfterEach
  void close()
  {
    KasaShare.closeDevices();
    KasaShare.setApi(null);
    if (c != null) c.close();
    KasaShare.connectionLocal = new TngConnection("Local session");
    if (central != null) central.destroy();
  }

  @Test
  void emptyDatabaseImportFromCentralAndFirstSale(@TempDir Path dir) throws Exception
  {
    // Locates the H2 jar so the child Java process, which runs the server source file directly,
    // gets the driver on its classpath.
    String h2 = Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    central = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", h2,
                                 "stubs/central/CentralServer.java", "0", "stubs/central/seed.sql").redirectErrorStream(true).start();
    // The server's first output line announces its address; redirectErrorStream makes a start-up
    // error the line shown if the assertion fails.
    String line = new BufferedReader(new InputStreamReader(central.getInputStream())).readLine();
    assertTrue(line != null && line.contains("http://127.0.0.1:"), String.valueOf(line));
    // The URL is everything from "http" to the end of the line, which keeps the port the server
    // chose for argument 0.
    String url = line.substring(line.indexOf("http"));

    // štart na prázdnej databáze (ako KasaShare.initializeConnectionCanRestart): schéma a jej verzia
    c = new TngConnection("Local session");
    // The database lives in the temporary directory, so each run starts empty.
    c.setHost("h2:" + dir);
    c.setService("KASA");
    c.setSchema("EKO");
    c.setUser("eko");
    c.setPassword("eko");
    c.connect();
    KasaShare.connectionLocal = c;
    // The version is read before the upgrade, on the still empty schema.
    Version version = KasaUtilities.readSchemaVersion(c, "EKO");
    KasaShare.config.unsafeLoadOnStart();
    // After the upgrade the schema table must record the program version.
    assertTrue(KasaUtilities.upgradeSchemaOrActualizeAndRestart(version, AppInfo.VERSION));
    assertEquals(AppInfo.VERSION.toString(), c.queryObject("SELECT verzia FROM tn_schema WHERE projekt='EKO'"));

    // nastavenia, ako ich uložia okná Centrála, Predajňa, Program a nastavenie tréningového modulu
    TngPrmTree api = KasaShare.getSubParams(KasaShare.PARAMS_API);
    api.setBoolean("Enabled", true);
    api.setString("Url", url);
    api.setString("User", "pckasa");
    // The password is stored in encrypted form, as the settings window saves it.
    api.setString("Password", KasaUtilities.encryptPassword("pckasa"));
    KasaShare.saveParams(api);
    TngPrmTree predajna = KasaShare.getSubParams(KasaShare.PARAMS_PREDAJNA);
    predajna.setString("KasaKod", "K01");
    predajna.setString("Censkup", "MO");
    KasaShare.saveParams(predajna);
    KasaShare.getSubParams(KasaShare.PARAMS_SETTINGS).setBoolean("DownloadUpdate", true);
    KasaShare.saveParams(KasaShare.getSubParams(KasaShare.PARAMS_SETTINGS));
    File printed = dir.resolve("log").resolve("training.txt").toFile(); // priečinok ešte neexistuje
    TngPrmTree training = KasaShare.getSubParams(PanelConfigDevices.PARAMS_FISKAL_TRENING);
    // The fiscal training output is redirected to the file checked at the end.
    training.setString("Vystup", "+" + printed.getPath());
    KasaShare.saveParams(training);

    // načítanie nastavení a otvorenie zariadení ako pri štarte (KasaShare.loadAll)
    KasaShare.loadOnlyConfig(true);
    PanelConfigApi.apply(KasaShare.getSubParams(KasaShare.PARAMS_API));
    PanelConfigDevices.apply(KasaShare.getSubParams(KasaShare.PARAMS_DEVICES), PROGRESS);
    assertNotNull(KasaShare.getApi());
    // The training fiscal module must open even though its output folder does not exist yet.
    assertTrue(KasaShare.fiskal.isOpened());

    // aktualizácia údajov zo súboru centrály (BackworkDownload + ImportUtilities)
    File zip = dir.resolve("data_pckasa.zip").toFile();
    // The data package is downloaded from the server's update folder into the temporary directory.
    ApiFiles.download(KasaShare.getApi(), KasaShare.API_FOLDER_UPDATE, zip.getName(), zip);
    // update is not public, so it is reached by reflection and made accessible; null as the target
    // works because it is static.
    Method update = ImportUtilities.class.getDeclaredMethod("update", TngConnection.class, File.class, TngProgressable.class);
    update.setAccessible(true);
    update.invoke(null, c, zip, PROGRESS);
    // Configuration is reloaded so values from the import, such as the store and the receipt
    // footer, take effect.
    KasaShare.loadOnlyConfig(true);
    assertEquals("S01", KasaShare.config.sklad); // predajňa K01 zo zoznamu pokladníc
    assertEquals("Ďakujeme za nákup", KasaShare.config.patickaUctenky);

    // prvý predaj: dva tovary podľa čiarového kódu, zaplatené v hotovosti
    KasaShare.setPokladnik(Pokladnik.Anybody());
    Voucher v = new Voucher();
    for (String barcode : new String[] {"8580000010012", "9788000000017"})
    {
      BarcodeItem bi = KasaUtilities.findBarcode(barcode, v);
      VoucherTovar t = new VoucherTovar();
      assertTrue(t.loadAndCheckForPredaj(bi.getTovar()));
      VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, v.censkup);
      // The price is looked up for the voucher's price group; the barcode is the failure message,
      // showing which item had no price.
      assertTrue(v.findAndSetCena(c, vi), barcode);
      v.add(vi);
    }
    // Saving also prints through the training fiscal module into the file set above.
    assertTrue(VoucherSaver.saveVoucher(v, true));

    Object[] h = c.queryObjects("SELECT suma,flgstav,kasa,sklad FROM pckasadokh WHERE xx='" + v.xx + "'");
    // compareTo is used so the stored scale of the total does not matter.
    assertEquals(0, new BigDecimal("10.12").compareTo((BigDecimal) h[0]));
    // The state column holds the character form of the constant, hence String.valueOf.
    assertEquals(String.valueOf(Voucher.FLGSTAV_WAIT_EXPORT), h[1]);
    assertEquals("K01", h[2]);
    assertEquals("S01", h[3]);
    assertEquals(2, c.queryInt("SELECT COUNT(*) FROM pckasadokr WHERE xh='" + v.xx + "'"));
    // The printed file is read as ISO-8859-1. The test expects the footer without diacritics and
    // the total with a decimal comma.
    String text = new String(Files.readAllBytes(printed.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(text.contains("Kniha receptov") && text.contains("10,12") && text.contains("Dakujeme za nakup"), text);
  }
}
