package kasa;

import java.util.regex.Pattern;

/**
 * QR kód dokladu eKasa: online doklad nesie UID (O-32 hex znakov),
 * offline doklad OKP:kód pokladnice:dátum a čas:poradové číslo:suma.
 */
public class BarcodeEkasa
{
  private static final Pattern UID = Pattern.compile("O-[0-9A-Fa-f]{32}");
  private static final Pattern OKP = Pattern.compile("[0-9A-Fa-f]{8}(-[0-9A-Fa-f]{8}){4}");

  public final String uid;
  public final String okp;

  private BarcodeEkasa(String uid, String okp)
  {
    this.uid = uid;
    this.okp = okp;
  }

  /** Rozpozná QR kód eKasa; iný kód vráti null. */
  public static BarcodeEkasa createFromBarcode(String barcode)
  {
    if (barcode == null) return null;
    String h = barcode.trim();
    if (UID.matcher(h).matches()) return new BarcodeEkasa(h.toUpperCase(), null);
    String[] parts = h.split(":");
    if (parts.length == 5 && OKP.matcher(parts[0]).matches()) return new BarcodeEkasa(null, parts[0].toUpperCase());
    return null;
  }

  public boolean isOnline()
  {
    return uid != null;
  }
}
