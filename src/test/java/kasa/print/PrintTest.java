/*
 * Prints through a PrinterText into files in a JUnit temporary folder and reads them back. The
 * kitchen test installs a KitchenPrinter in the global KasaShare.kitchenPrinter, which is cleared
 * after each test. The invoice test fills a text template from createHeader and createRows, then
 * renders the same template to a PDF and checks its xref offset.
 */
package kasa.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.Adresa;
import kasa.KasaShare;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherTovar;
import kasa.device.KitchenPrinter;
import kasa.device.PrinterText;
import kasa.library.ReportFile;

class PrintTest
{
  @TempDir
  Path dir;

  @AfterEach
  void close()
  {
    KasaShare.kitchenPrinter = null;
  }

  /**
   * Builds an item of quantity mn, with kod set to the upper-cased name and sadzbaDph set to 20.
   * Its price is set through changeCenaAndZlavaTyp with type 'B'.
   */
  private static VoucherItem item(String nazov, String mn, String cena)
  {
    VoucherTovar t = new VoucherTovar();
    t.kod = nazov.toUpperCase();
    t.nazov = nazov;
    t.mj = "ks";
    t.sadzbaDph = new BigDecimal("20");
    VoucherItem vi = new VoucherItem(t, new BigDecimal(mn), "CEN");
    vi.changeCenaAndZlavaTyp(new BigDecimal(cena), 'B');
    return vi;
  }

  @Test
  void kitchenSlipHasOnlyNewItems() throws Exception
  {
    File out = dir.resolve("kuchyna.txt").toFile();
    PrinterText printer = new PrinterText();
    printer.setOutput(out.getPath());
    printer.setWidth(32);
    KasaShare.kitchenPrinter = new KitchenPrinter();
    KasaShare.kitchenPrinter.setPrinter(printer);

    Voucher v = new Voucher();
    VoucherItem polievka = item("Polievka", "2", "1.80");
    polievka.poznamka = "bez soli";
    v.add(polievka);
    VoucherItem zUctu = item("Rezen", "1", "7.90");
    zUctu.ucetXx = "U1"; // už vytlačený pri uložení na účet
    v.add(zUctu);
    VoucherItem zrusena = item("Pivo", "1", "1.90");
    zrusena.zmazany = true;
    v.add(zrusena);

    // Only Polievka and its note are expected on the slip: the item with ucetXx set and the one
    // flagged zmazany are left out. The 12 passed in is expected somewhere in the text.
    PrintKitchen.print(v, 12);
    // ISO-8859-1 maps each byte to one char, so reading cannot fail on any byte the printer wrote.
    String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(text.contains("2 ks  Polievka"), text);
    assertTrue(text.contains("bez soli"), text);
    assertTrue(text.contains("12"), text);
    assertFalse(text.contains("Rezen"), text);
    assertFalse(text.contains("Pivo"), text);

    // bez nových položiek sa nič netlačí
    polievka.ucetXx = "U2";
    // The file is deleted first, so its absence after printing shows that nothing was written.
    Files.delete(out.toPath());
    PrintKitchen.print(v, 12);
    assertFalse(out.exists());
  }

  @Test
  void invoicePdfFromTemplate() throws Exception
  {
    KasaShare.config.adresaCentrala = new Adresa();
    KasaShare.config.adresaCentrala.nazov1 = "Potraviny Ďateľ";
    Voucher v = new Voucher();
    v.add(item("Chlieb", "2", "1.55"));
    v.add(item("Maslo", "1", "2.40"));
    v.faktura = "26000007";
    v.suma = v.calcSuma();

    File template = dir.resolve("faktura.txt").toFile();
    Files.write(template.toPath(), ("${DodavatelNazov}\nFaktúra ${Faktura}\n#ROWS\n${Nazov} ${Mnozstvo} ${SumaZlavnenaSd}\n#END\nSpolu ${Suma}\n")
        .getBytes(StandardCharsets.UTF_8));

    List<String> lines = PrintFakturaPredaj.fillTemplate(new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8),
        PrintFakturaPredaj.createHeader(v), PrintFakturaPredaj.createRows(v));
    // 2 × 1.55 = 3,10 and 1 × 2.40 = 2,40, giving Spolu 5,50. Amounts use decimal commas, and
    // whole quantities are shown without decimals.
    assertEquals(List.of("Potraviny Ďateľ", "Faktúra 26000007", "Chlieb 2 3,10", "Maslo 1 2,40", "Spolu 5,50"), lines);

    File pdf = dir.resolve("f.pdf").toFile();
    PrintFakturaPredaj.createPdfForce(new ReportFile(template), pdf, v);
    String p = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(p.startsWith("%PDF-1.4"));
    assertTrue(p.contains("(Maslo 1 2,40) '"));
    assertTrue(p.contains("/Dcaron"));
    // The number between startxref and %%EOF is the byte offset of the xref table. ISO-8859-1
    // keeps each char index equal to its byte offset, so startsWith at that index checks the
    // offset.
    int xref = Integer.parseInt(p.substring(p.indexOf("startxref\n") + 10, p.indexOf("\n%%EOF")));
    assertTrue(p.startsWith("xref", xref));
  }
}
