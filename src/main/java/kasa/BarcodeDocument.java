/*
 * Parses document barcodes of the form MODULE:id into a module code and an id, accepting only the
 * four known module codes. It also builds the basket label barcode, and the isModule methods test
 * the parsed code.
 */
package kasa;

/**
 * Čiarový kód dokumentu v tvare MODUL:id, napr. FAV:xx faktúry,
 * SKL:xx dodacieho listu, OBP:xx objednávky, KOS:štítok košíka.
 */
public class BarcodeDocument
{
  private static final String MODULE_FAV = "FAV";
  private static final String MODULE_SKL = "SKL";
  private static final String MODULE_OBP = "OBP";
  private static final String MODULE_KOSIK = "KOS";
  private static final String[] MODULES = {MODULE_FAV, MODULE_SKL, MODULE_OBP, MODULE_KOSIK};

  public final String module;
  public final String id;

  private BarcodeDocument(String module, String id)
  {
    this.module = module;
    this.id = id;
  }

  /** Rozpozná čiarový kód dokumentu; iný kód vráti null. */
  public static BarcodeDocument createFromBarcode(String barcode)
  {
    if (barcode == null) return null;
    int p = barcode.indexOf(':');
    // Rejects a missing colon or a colon at the first or last position. Only the first colon
    // splits, so "SKL:a:b" gives id "a:b".
    if (p <= 0 || p == barcode.length() - 1) return null;
    // Uppercasing lets "fav: 123 " match, giving module FAV and id "123". "FAV: " passes the check
    // above, but its trimmed id is empty, so it returns null.
    String module = barcode.substring(0, p).toUpperCase();
    String id = barcode.substring(p + 1).trim();
    for (String m : MODULES)
    {
      if (m.equals(module) && !id.isEmpty()) return new BarcodeDocument(m, id);
    }
    return null;
  }

  public static String createBarcodeKosikStitok(String kosikStitok)
  {
    // The label is not checked here; createFromBarcode reads the result back as KOS only if the
    // label is non-empty after trimming.
    return MODULE_KOSIK + ":" + kosikStitok;
  }

  public boolean isModuleFav()
  {
    return MODULE_FAV.equals(module);
  }

  public boolean isModuleSkl()
  {
    return MODULE_SKL.equals(module);
  }

  public boolean isModuleObp()
  {
    return MODULE_OBP.equals(module);
  }

  public boolean isModuleKosik()
  {
    return MODULE_KOSIK.equals(module);
  }
}
