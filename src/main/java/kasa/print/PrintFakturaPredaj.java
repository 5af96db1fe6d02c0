/*
 * Produces a cash sale invoice as a PDF from a plain-text template. selectReport resolves the
 * configured template file. createPdfForce reads that template, builds a header map from the
 * voucher and one field map per printed item, and passes them to fillTemplate. fillTemplate
 * substitutes ${Name} fields and repeats the #ROWS…#END block once per item map. createPdf then
 * lays the resulting lines out as a minimal multi-page Courier PDF, which overwrites the target
 * file.
 */
package kasa.print;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherPlatba;
import kasa.device.FiskalVat;
import kasa.library.Nat;
import kasa.library.ReportFile;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Hotovostná faktúra predaja ako PDF podľa textovej zostavy (config tlacFaReportFile).
 * Zostava je text v UTF-8 s poľami ${Meno}; riadky medzi #ROWS a #END sa opakujú
 * pre každú položku s poľami riadku (Kod, Nazov, Mnozstvo, Mj, CenaZlavnenaSd, SumaZlavnenaSd, ...).
 */
public class PrintFakturaPredaj
{
  /**
   * Markers are compared after trimming, so they may be indented; the marker lines themselves
   * never reach the output.
   */
  private static final String ROWS_BEGIN = "#ROWS";
  private static final String ROWS_END = "#END";

  /**
   * Zostava faktúry z konfigurácie.
   * @param mandatory ak zostava nie je nastavená, zobrazí upozornenie
   * @return null ak zostava nie je nastavená alebo neexistuje
   */
  public static ReportFile selectReport(boolean mandatory)
  {
    // An empty setting returns null, and mandatory only decides whether the user is warned. A path
    // that is not an existing file always warns.
    String name = KasaShare.config.tlacFaReportFile;
    if (TngUtilities.isEmpty(name))
    {
      if (mandatory) TngSwing.msgWarning(Nat.x("Nie je nastavená zostava faktúry"));
      return null;
    }
    File file = new File(name.trim());
    if (!file.isFile())
    {
      TngSwing.msgWarning(Nat.x("Zostava faktúry %1 neexistuje", file.getAbsolutePath()));
      return null;
    }
    return new ReportFile(file);
  }

  /** Vytvorí PDF faktúry dokladu voucher, existujúci súbor prepíše. */
  public static void createPdfForce(ReportFile rfile, File pdf, Voucher voucher) throws Exception
  {
    String template = new String(Files.readAllBytes(rfile.file.toPath()), StandardCharsets.UTF_8);
    List<String> lines = fillTemplate(template, createHeader(voucher), createRows(voucher));
    // Opening with append set to false truncates any existing PDF before writing.
    try (OutputStream os = new FileOutputStream(pdf, false))
    {
      os.write(createPdf(lines));
    }
  }

  /**
   * Keys of this map are the ${...} names usable outside the row block.
   */
  static HashMap<String, Object> createHeader(Voucher voucher)
  {
    HashMap<String, Object> header = new HashMap<>();
    KasaUtilities.setReportDodavatel(header);
    KasaUtilities.setReportOdberatel(header, voucher.getZakaznik());
    header.put("Faktura", voucher.faktura);
    header.put("Vs", voucher.faktvs);
    header.put("Datum", voucher.getDateUct());
    header.put("Vystavena", voucher.getTimeSaved());
    header.put("Doklad", voucher.cdok);
    header.put("Kasa", KasaShare.config.kasaKod);
    header.put("Pokladnik", voucher.pokladnik == null ? null : voucher.pokladnik.getNameOrLogin());
    header.put("Suma", voucher.suma);
    header.put("Zaokruhlenie", voucher.zaokruhlenie);
    header.put("SumaSpolu", voucher.getSumaWithZaokr());
    header.put("Poznamka", voucher.poznamka);

    // Platby and DphRekap hold one line per payment or VAT rate. Because fillTemplate splits its
    // output on newlines, one ${Platby} field expands into several output lines.
    StringBuilder platby = new StringBuilder();
    for (VoucherPlatba vp : voucher.platby)
      TngUtilities.appendLine(platby, TngUtilities.strExt(vp.getDescriptionPrint(), ": ", TngUtilities.price(vp.suma)));
    header.put("Platby", platby.toString());

    StringBuilder dph = new StringBuilder();
    for (FiskalVat v : voucher.createVatsWithFlgDph())
    {
      TngUtilities.appendLine(dph, Nat.x("DPH %1%: základ %2, daň %3, spolu %4", TngUtilities.numberToString(v.sadzba),
          TngUtilities.price(v.bdph), TngUtilities.price(v.dan), TngUtilities.price(v.sdph)));
    }
    header.put("DphRekap", dph.toString());
    return header;
  }

  static List<HashMap<String, Object>> createRows(Voucher voucher)
  {
    // Extra discounts are added to the print items first, so they also become rows of the block.
    List<VoucherItem> items = voucher.getItemsForPrint();
    KasaUtilities.addExtraZlavyToPrintItems(items, voucher);
    List<HashMap<String, Object>> rows = new ArrayList<>();
    for (VoucherItem vi : items) KasaUtilities.addReportRowExpand0(rows, vi);
    return rows;
  }

  /** Doplní polia zostavy a rozdelí výsledok na riadky. */
  static List<String> fillTemplate(String template, Map<String, Object> header, List<HashMap<String, Object>> rows)
  {
    // block is non-null while inside #ROWS…#END and collects that block's raw lines. A #ROWS seen
    // inside a block is kept as plain text, and lines after a #ROWS with no #END produce no
    // output.
    StringBuilder out = new StringBuilder();
    StringBuilder block = null;
    // CRLF is normalised first, and the limit -1 keeps empty lines, including trailing ones.
    for (String line : TngUtilities.strCrLf2Lf(template).split("\n", -1))
    {
      if (block == null && line.trim().equals(ROWS_BEGIN))
      {
        block = new StringBuilder();
      }
      else if (block != null && line.trim().equals(ROWS_END))
      {
        // Each row map fills its own copy of the block; an empty rows list makes the block vanish.
        for (Map<String, Object> row : rows) out.append(replaceFields(block.toString(), row));
        block = null;
      }
      else if (block != null)
      {
        block.append(line).append('\n');
      }
      else
      {
        out.append(replaceFields(line, header)).append('\n');
      }
    }
    // Trailing empty lines are dropped, so a template ending in a newline does not add a blank
    // last line.
    List<String> lines = new ArrayList<>();
    for (String l : out.toString().split("\n", -1)) lines.add(l);
    while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
    return lines;
  }

  /**
   * Scans for "${" and the next '}' and replaces the name between them with its formatted value,
   * and unknown names become "". With A=1, the text "${A}-${B" gives "1-${B", because an opening
   * with no closing brace is copied literally.
   */
  private static String replaceFields(String text, Map<String, Object> values)
  {
    StringBuilder h = new StringBuilder();
    int p = 0;
    while (true)
    {
      int b = text.indexOf("${", p);
      int e = (b < 0) ? -1 : text.indexOf('}', b);
      if (e < 0)
      {
        h.append(text.substring(p));
        return h.toString();
      }
      h.append(text, p, b);
      h.append(format(values.get(text.substring(b + 2, e))));
      p = e + 1;
    }
  }

  private static String format(Object value)
  {
    if (value == null) return "";
    if (value instanceof BigDecimal) return TngUtilities.numberToString((BigDecimal) value);
    if (value instanceof Date) return TngUtilities.dateOrDateTimeToStr((Date) value);
    return value.toString();
  }

  // --- jednoduché PDF: Courier, A4, znaky slovenčiny a češtiny cez vlastné kódovanie ---

  private static final String GLYPHS = "ÁAacute ÄAdieresis ČCcaron ĎDcaron ÉEacute ĚEcaron ÍIacute ĹLacute ĽLcaron ŇNcaron "
      + "ÓOacute ÔOcircumflex ŔRacute ŘRcaron ŠScaron ŤTcaron ÚUacute ŮUring ÝYacute ŽZcaron ÖOdieresis ÜUdieresis";
  /**
   * With 11 pt leading from y 800, the 66th line lands at 800 − 66 × 11 = 74, still on the
   * 842-pt-high page.
   */
  private static final int LINES_PER_PAGE = 66;

  static byte[] createPdf(List<String> lines) throws Exception
  {
    // Each GLYPHS entry adds its upper- then lowercase letter. The list index i maps to byte 128 +
    // i, and differences names the glyphs in the same order: 128 /Aacute /aacute /Adieresis …, so
    // 22 entries fill codes 128–171.
    List<Character> chars = new ArrayList<>();
    StringBuilder differences = new StringBuilder("128");
    for (String g : GLYPHS.split(" "))
    {
      chars.add(g.charAt(0));
      chars.add(Character.toLowerCase(g.charAt(0)));
      differences.append(" /").append(g.substring(1)).append(" /").append(Character.toLowerCase(g.charAt(1))).append(g.substring(2));
    }

    // The list index is the object number minus 1. The catalog (1), pages (2) and font (3) must
    // stay first, because the strings reference "2 0 R" and "3 0 R".
    List<String> objects = new ArrayList<>();
    objects.add("<< /Type /Catalog /Pages 2 0 R >>");
    objects.add(null); // stránky, doplní sa nakoniec
    objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding << /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [" + differences + "] >> >>");
    StringBuilder kids = new StringBuilder();
    // Ceiling division with at least one page: 67 lines give 2 pages, and no lines give one blank
    // page.
    int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
    for (int page = 0; page < pages; page++)
    {
      StringBuilder content = new StringBuilder("BT /F1 9 Tf 11 TL 40 800 Td\n");
      for (int i = page * LINES_PER_PAGE; i < Math.min(lines.size(), (page + 1) * LINES_PER_PAGE); i++)
      {
        content.append('(').append(encode(lines.get(i), chars)).append(") '\n");
      }
      content.append("ET");
      // Length counts chars, which equals bytes, because encode emits only ASCII.
      objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
      // After the add, the list size is the stream's object number; the page object added next
      // gets size + 1, which goes into kids.
      int contentId = objects.size();
      objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + contentId + " 0 R >>");
      kids.append(objects.size()).append(" 0 R ");
    }
    // The placeholder is filled only now, once every page object number is known.
    objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    List<Integer> offsets = new ArrayList<>();
    write(out, "%PDF-1.4\n");
    for (int i = 0; i < objects.size(); i++)
    {
      // The byte offset of each "n 0 obj" header, for the xref table.
      offsets.add(out.size());
      write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
    }
    int xref = out.size();
    // Entry 0 is the free-list head, followed by one fixed-width line per object in order, so Size
    // is the object count + 1.
    StringBuilder h = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
    for (int o : offsets) h.append(String.format("%010d 00000 n \n", o));
    h.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
    write(out, h.toString());
    return out.toByteArray();
  }

  /**
   * Escapes parentheses and backslashes and keeps printable ASCII. Mapped letters become octal
   * escapes: 'č' has index 5, so 128 + 5 = 133 becomes \205. A tab becomes two spaces and anything
   * else becomes '?'.
   */
  private static String encode(String line, List<Character> chars)
  {
    StringBuilder h = new StringBuilder();
    for (char c : line.toCharArray())
    {
      if (c == '(' || c == ')' || c == '\\') h.append('\\').append(c);
      else if (c >= 32 && c < 127) h.append(c);
      else if (chars.contains(c)) h.append('\\').append(Integer.toOctalString(128 + chars.indexOf(c)));
      else if (c == '\t') h.append("  ");
      else h.append('?');
    }
    return h.toString();
  }

  private static void write(ByteArrayOutputStream out, String s)
  {
    // ISO-8859-1 writes one byte per char; all content here is ASCII.
    byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
    out.write(b, 0, b.length);
  }
}
