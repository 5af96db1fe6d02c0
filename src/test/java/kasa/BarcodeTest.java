/*
 * Exercises barcode parsing at three levels. GS1 element strings are decoded into goods, amount,
 * expiry, batch and price. Weight barcodes are matched to goods through a registered prefix held
 * in the test database. Document labels and receipt codes are recognised by their text shape, and
 * any other barcode is rejected as null.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.library.TngConnection;
import kasa.library.TngUtilities;

class BarcodeTest
{
  /**
   * Character 29 is the GS1 group separator; it ends a variable-length field such as the batch, so
   * the price field after it can be read.
   */
  private static final String FNC = Character.toString((char) 29);

  @Test
  void gs1WeightExpiryBatchAndPrice() throws Exception
  {
    // The leading "]C1" is the GS1-128 symbology identifier, followed by application identifiers
    // 01 (GTIN), 3103 (net weight, 3 decimals), 17 (expiry), 10 (batch) and 392n (price).
    BarcodeItem bi = Barcode.createBarcodeItemFromGs1("]C1" + "0108586000000017" + "3103001250" + "17261200" + "10LOT42" + FNC + "3922199");
    assertEquals("8586000000017", bi.getGtin());
    // Weight 001250 with 3 implied decimals gives 1.250.
    assertEquals(new BigDecimal("1.250"), bi.getAmount(3));
    assertEquals(TngUtilities.dateCreate(2026, 12, 31), TngUtilities.dateOnly(bi.getZaruka())); // DD=00 je koniec mesiaca
    assertEquals("LOT42", bi.getVyrcislo());
    // compareTo ignores scale, so a price read as 1.990 or 1.99 both pass.
    assertEquals(0, new BigDecimal("1.99").compareTo(bi.getPrice(5)));
    assertFalse(bi.hasDiscount());
  }

  @Test
  void gs1WithoutGtinIsRejectedForGoods(@TempDir Path dir) throws Exception
  {
    TngConnection c = VoucherCenaTest.openDb(dir);
    List<BarcodeItem> bis = new ArrayList<>();
    // The code carries only a batch and an expiry with no identifier 01, so looking up goods is
    // expected to fail with a message naming the GTIN.
    Exception e = assertThrows(Exception.class, () -> Barcode.findTovary(c, "]C1" + "10LOT42" + FNC + "17261231", bis));
    assertTrue(e.getMessage().contains("GTIN"));
    c.close();
  }

  @Test
  void weightBarcodeFindsGoodsByPrefix(@TempDir Path dir) throws Exception
  {
    TngConnection c = VoucherCenaTest.openDb(dir);
    c.exec("INSERT INTO tovary(xx,nazov,mj) VALUES('SYR','Syr eidam','kg')");
    // Only the first seven digits are registered; the full weight barcode must be matched by this
    // prefix.
    c.exec("INSERT INTO tovbarcode(xx,barcode,kod) VALUES('B1','2123456','SYR')");
    c.commit();
    List<BarcodeItem> bis = new ArrayList<>();
    Barcode.findTovary(c, "2123456012345", bis); // 2 + 6 miest kód, váha 01234 g, kontrolná číslica
    assertEquals(1, bis.size());
    assertEquals("SYR", bis.get(0).getTovar());
    assertEquals("Syr eidam", bis.get(0).getNazov());
    assertEquals(new BigDecimal("1.234"), bis.get(0).getAmount(3));
    // A weighed item is expected not to be flagged as a package.
    assertFalse(bis.get(0).isBalenie());
    c.close();
  }

  @Test
  void documentAndEkasaCodes()
  {
    BarcodeDocument bd = BarcodeDocument.createFromBarcode("fav:8A1B");
    assertTrue(bd.isModuleFav());
    assertEquals("8A1B", bd.id);
    // A label generated for a basket must parse back as a basket document, so creating and reading
    // stay consistent.
    String stitok = BarcodeDocument.createBarcodeKosikStitok("QWERTYUI");
    assertTrue(BarcodeDocument.createFromBarcode(stitok).isModuleKosik());
    // An unknown prefix and a plain product barcode both give null rather than an error.
    assertNull(BarcodeDocument.createFromBarcode("XYZ:1"));
    assertNull(BarcodeDocument.createFromBarcode("8586000000017"));

    BarcodeEkasa online = BarcodeEkasa.createFromBarcode("O-7DBCC5F6FFEC4A1BBCC5F6FFEC9A1B9A");
    assertTrue(online.isOnline());
    // In the colon-separated offline form the first field becomes okp.
    BarcodeEkasa offline = BarcodeEkasa.createFromBarcode("11111111-22222222-33333333-44444444-5555AAAA:91822034567890001:101226123000:42:12.50");
    assertFalse(offline.isOnline());
    assertEquals("11111111-22222222-33333333-44444444-5555AAAA", offline.okp);
    assertNull(BarcodeEkasa.createFromBarcode("8586000000017"));
  }
}
