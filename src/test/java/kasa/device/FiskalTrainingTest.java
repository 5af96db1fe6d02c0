/*
 * Checks FiskalTraining, which writes receipts to a text file. printer builds a 48-column
 * PrinterText that writes to a file. doc builds a two-item 15.00 receipt with one cash payment of
 * a chosen amount. The tests read the file back, and FiskalHotovostCzTest reuses printer and doc.
 */
package kasa.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FiskalTrainingTest
{
  @TempDir
  Path dir;

  /**
   * A width of 48 fixes the column layout that the regular expressions below rely on.
   */
  static PrinterText printer(File out)
  {
    PrinterText printer = new PrinterText();
    printer.setOutput(out.getPath());
    printer.setWidth(48);
    return printer;
  }

  private FiskalTraining open(File out) throws Exception
  {
    FiskalTraining fiskal = new FiskalTraining();
    fiskal.setPrinter(printer(out));
    fiskal.open();
    return fiskal;
  }

  /**
   * Bread is 2 × 1.50 = 3.00 at 10 %, and wine is 12.00 at 20 %, for a total of 15.00. paid sets
   * only the cash amount, so a mismatch can be tested.
   */
  static FiskalDocVoucher doc(BigDecimal paid)
  {
    List<FiskalItem> items = List.of(
        new FiskalItem("Chlieb", "ks", new BigDecimal(2), '\0', null, new BigDecimal("1.50"), new BigDecimal("1.50"), new BigDecimal("3.00"), null, new BigDecimal(10), 'A'),
        new FiskalItem("Vino", "ks", BigDecimal.ONE, '\0', null, new BigDecimal("12.00"), new BigDecimal("12.00"), new BigDecimal("12.00"), null, new BigDecimal(20), 'A'));
    List<FiskalPay> pays = List.of(new FiskalPay("Hotovost", paid, '$'));
    return new FiskalDocVoucher("K01", "Jana", null, "ID1", new Date(), 7, new BigDecimal("15.00"), null, 0, null,
        "Predajna Hlavna", "Dakujeme", items, pays);
  }

  @Test
  void voucherPrintsItemsVatsAndPayment() throws Exception
  {
    File out = dir.resolve("training.txt").toFile();
    FiskalTraining fiskal = open(out);
    FiskalDocResult res = new FiskalDocResult();

    fiskal.voucher(doc(new BigDecimal("15.00")), false, res);

    assertTrue(res.fiskalized);
    assertEquals("ID1", res.id);
    // id and docNumber are copied from the document: ID1 and 7.
    assertEquals(7, res.docNumber);
    assertEquals(2, res.vats.size());
    // The groups come out with 20 % first. Tax from gross: 12.00 × 20/120 = 2.00 and 3.00 × 10/110
    // = 0.27.
    assertEquals(new BigDecimal("2.00"), res.vats.get(0).dan); // 20 % z 12.00
    assertEquals(new BigDecimal("0.27"), res.vats.get(1).dan); // 10 % z 3.00
    String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII);
    assertTrue(printed.contains("Pokladna: K01"), printed);
    assertTrue(printed.contains("Chlieb"), printed);
    assertTrue(printed.contains("1ks x 12,00 = 12,00 20% A"), printed);
    // The recap line shows rate and letter, then tax, net and gross with decimal commas: 2,00 +
    // 10,00 = 12,00.
    assertTrue(printed.matches("(?s).*20% A +2,00 +10,00 +12,00.*"), printed);
    assertTrue(printed.matches("(?s).*Hotovost +15,00.*"), printed);
    assertTrue(printed.contains("Dakujeme"), printed);
  }

  @Test
  void paymentsNotMatchingTotalAreRejected() throws Exception
  {
    FiskalTraining fiskal = open(dir.resolve("training.txt").toFile());
    FiskalDocResult res = new FiskalDocResult();

    // A 10.00 payment against the 15.00 total is rejected. The cause's message names the total,
    // and the receipt stays unfiscalized.
    Exception e = assertThrows(Exception.class, () -> fiskal.voucher(doc(new BigDecimal("10.00")), false, res));

    assertTrue(e.getCause().getMessage().contains("15,00"), e.getCause().getMessage());
    assertTrue(!res.fiskalized);
  }
}
