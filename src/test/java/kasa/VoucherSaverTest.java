/*
 * Saves one receipt from start to finish. openDb supplies the database, and a training fiscal
 * device prints to a text file. Static KasaShare fields pass the connection, the device and the
 * cashier to VoucherSaver. The test then checks the stored header row and the printed file.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.device.FiskalTraining;
import kasa.device.PrinterText;
import kasa.library.TngConnection;

class VoucherSaverTest
{
  private TngConnection c;

  /**
   * Resets the static KasaShare state after each test, so later tests do not see this database or
   * device. connectionLocal gets a new, unconnected session in place of the closed one.
   */
  @AfterEach
  void close()
  {
    KasaShare.fiskal = null;
    if (c != null) c.close();
    KasaShare.connectionLocal = new TngConnection("Local session");
  }

  @Test
  void receiptIsSavedPrintedAndQueuedForExport(@TempDir Path dir) throws Exception
  {
    c = VoucherCenaTest.openDb(dir);
    KasaShare.connectionLocal = c;
    File out = dir.resolve("fiskal.txt").toFile();
    PrinterText printer = new PrinterText();
    printer.setOutput(out.getPath());
    FiskalTraining fiskal = new FiskalTraining();
    fiskal.setPrinter(printer);
    fiskal.open();
    KasaShare.fiskal = fiskal;
    KasaShare.setPokladnik(new Pokladnik("EVA", "Eva", "x", "PREDAJ"));

    Voucher v = new Voucher();
    // 2 pieces at 1.55 make a total of 3.10. The same amount is expected in the p_hotovost column,
    // since the whole receipt is paid in cash.
    v.add(VoucherTest.item("CHLIEB", "10", "2", "1.55"));
    assertTrue(VoucherSaver.saveVoucher(v, true));

    Object[] h = c.queryObjects("SELECT typdokladu,suma,flgstav,dandoklad,p_hotovost FROM pckasadokh WHERE xx='" + v.xx + "'");
    assertEquals("A", h[0]);
    assertEquals(0, new BigDecimal("3.10").compareTo((BigDecimal) h[1]));
    assertEquals(String.valueOf(Voucher.FLGSTAV_WAIT_EXPORT), h[2]); // vytlačený, čaká na export
    assertTrue(((BigDecimal) h[3]).signum() > 0);
    assertEquals(0, new BigDecimal("3.10").compareTo((BigDecimal) h[4]));
    // The file is read as ISO-8859-1, and the product code must appear on the printed receipt.
    assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1).contains("CHLIEB"));
  }
}
