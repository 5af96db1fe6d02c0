/*
 * Checks FiskalHotovostCz printing. The voucher call is given true, and the printed file shows its
 * items stay off paper, while the next printText does print. The printer and the document come
 * from FiskalTrainingTest, and the SMTP accessor returns null.
 */
package kasa.device;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FiskalHotovostCzTest
{
  @TempDir
  Path dir;

  @Test
  void textAfterReceiptWithoutPrintIsPrinted() throws Exception
  {
    File out = dir.resolve("printer.txt").toFile();
    FiskalHotovostCz fiskal = new FiskalHotovostCz();
    fiskal.setPrinter(FiskalTrainingTest.printer(out));
    fiskal.setAccessorSmtpServer(() -> null);
    fiskal.open();

    fiskal.voucher(FiskalTrainingTest.doc(new BigDecimal("15.00")), true, new FiskalDocResult());
    fiskal.printText("K01", "Jana", "Vklad do pokladnice", 4);

    String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII);
    // Chlieb is missing from the file, so the receipt was not printed; only the text that follows
    // appears.
    assertFalse(printed.contains("Chlieb"), printed);
    assertTrue(printed.contains("Vklad do pokladnice"), printed);
  }
}
