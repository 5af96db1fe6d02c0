/*
 * Runs FiskalPro and TerminalFiskalPro against a server script that StandIn starts on a local
 * port. voucher opens the device and joins, sends the document, unjoins in finally and then
 * closes. The tests check a registered receipt, a return receipt and a card payment whose slip
 * reaches RecordingHandler.
 */
package kasa.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FiskalPRO (eKasa tlaciaren a platobny terminal) proti zastupcovi stubs/fiskalpro.
 */
class FiskalProTest
{
  private static final String STUB = "stubs/fiskalpro/FiskalProServer.java";

  @TempDir
  Path dir;

  @Test
  void receiptIsRegisteredWithOkpAndVatRecap() throws Exception
  {
    // The journal path is passed to the script, and the test later looks for the registered uid
    // and total in that file.
    Path journal = dir.resolve("journal.txt");
    try (StandIn stub = StandIn.start(null, STUB, journal.toString())) {
      // Bread is 2 × 1.50 = 3.00 at 5 %, and wine is 12.30 at 23 %, which makes the 15.30 total
      // paid in cash.
      List<FiskalItem> items = List.of(
          new FiskalItem("Chlieb", "ks", new BigDecimal(2), '\0', null, new BigDecimal("1.50"), new BigDecimal("1.50"), new BigDecimal("3.00"), null, new BigDecimal(5), 'A'),
          new FiskalItem("Vino", "ks", BigDecimal.ONE, '\0', null, new BigDecimal("12.30"), new BigDecimal("12.30"), new BigDecimal("12.30"), null, new BigDecimal(23), 'A'));
      FiskalDocVoucher doc = new FiskalDocVoucher("K01", "Jana", null, "UID-0001", new Date(), 7, new BigDecimal("15.30"), null, 0, null,
          null, "Dakujeme", items, List.of(new FiskalPay("Hotovost", new BigDecimal("15.30"), '$')));

      FiskalDocResult res = voucher(stub.port, doc);

      assertTrue(res.fiskalized);
      // The document number comes from the device (1), not the 7 given in the document.
      assertEquals(1, res.docNumber);
      assertTrue(res.fik.startsWith("O-"), res.fik);
      assertNotNull(res.bkp);
      assertEquals(null, res.warning);
      // The tax is taken from the gross amount: 12.30 × 23/123 = 2.30.
      assertEquals(new BigDecimal("2.30"), res.vats.get(0).dan); // 23 % z 12.30
      assertTrue(Files.readString(journal).contains("uid UID-0001 total 15.30"), Files.readString(journal));
    }
  }

  @Test
  void returnReceiptIsRegistered() throws Exception
  {
    try (StandIn stub = StandIn.start(null, STUB)) {
      // The negative quantity and total, together with the original receipt reference, form the
      // return of one piece.
      List<FiskalItem> items = List.of(new FiskalItem("Chlieb", "ks", new BigDecimal(-1), '\0', "O-ORIGINAL", new BigDecimal("1.50"),
          new BigDecimal("1.50"), new BigDecimal("-1.50"), null, new BigDecimal(5), 'A'));
      FiskalDocVoucher doc = new FiskalDocVoucher("K01", "Jana", null, "UID-0002", new Date(), 8, new BigDecimal("-1.50"), null, 0, null,
          null, null, items, List.of(new FiskalPay("Hotovost", new BigDecimal("-1.50"), '$')));

      assertTrue(voucher(stub.port, doc).fiskalized);
    }
  }

  /** Uctenka cez FiskalPRO na porte zastupcu */
  private static FiskalDocResult voucher(int port, FiskalDocVoucher doc) throws Exception
  {
    FiskalPro fiskal = new FiskalPro();
    fiskal.setHost("127.0.0.1");
    fiskal.setPort(port);
    fiskal.open();
    FiskalDocResult res = new FiskalDocResult();
    fiskal.join("TEST");
    try {
      fiskal.voucher(doc, false, res);
    }
    finally {
      // unjoin runs even if voucher throws.
      fiskal.unjoin("TEST");
    }
    fiskal.close();
    return res;
  }

  @Test
  void terminalPay() throws Exception
  {
    try (StandIn stub = StandIn.start(null, STUB)) {
      RecordingHandler h = new RecordingHandler();
      TerminalFiskalPro t = new TerminalFiskalPro();
      t.setHost("127.0.0.1");
      t.setPort(stub.port);
      t.setHandler(h);
      t.open();

      TerminalResultPay pay = new TerminalResultPay();
      // The assertion message shows any errors the handler recorded. The saved slip may show the
      // amount with a decimal comma or a decimal point.
      t.cardPay(new BigDecimal("9.99"), null, "4242", pay, null);
      assertTrue(pay.success, h.errors.toString());
      assertNotNull(pay.authCode);
      assertEquals(1, h.saved.size());
      assertTrue(h.saved.get(0).body.contains("Suma: 9,99") || h.saved.get(0).body.contains("9.99"), h.saved.get(0).body);
      t.close();
    }
  }
}
