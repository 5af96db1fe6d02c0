/*
 * Looks up customer cards in an HTTP service. setUrl stores a normalised base address in a static
 * field that every call reads. loadCardData requests /card with the URL-encoded code and copies
 * the returned fields into the Zakaznik; when a company is named, it is loaded from the local
 * database. get reads only a flat JSON object into a map of texts, treats 404 as a missing card
 * and any other non-200 status as an error.
 */
package kasa;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Klient služby WebTalos (zákaznícke karty). Adresa služby je z nastavení (Kasa/WebTalos);
 * bez adresy je služba vypnutá a karty sa hľadajú v lokálnej databáze.
 * Karta: GET {url}/card?kod=KOD, odpoveď JSON objekt s údajmi karty, 404 = karta neexistuje.
 */
public final class WebTalos
{
  /**
   * Used for both the connect timeout and the read timeout, so each step waits at most 10 seconds.
   */
  private static final int TIMEOUT_MS = 10000;
  /**
   * volatile so a change from setUrl is seen by other threads; null means the service is disabled.
   */
  private static volatile String url;


  private WebTalos()
  {
  }


  /** Nastaví adresu služby; prázdna adresa službu vypne */
  public static void setUrl(String urlNew)
  {
    // Trims the value and removes trailing slashes, so a value ending in "/api//" becomes "/api"
    // and paths that start with '/' do not double the slash.
    url = TngUtilities.isEmpty(urlNew) ? null : urlNew.trim().replaceAll("/+$", "");
  }


  public static boolean isEnabled()
  {
    return url != null;
  }


  /** Načíta údaje karty zákazníka (kartaKod je už nastavený), vráti či karta existuje */
  public static boolean loadCardData(Zakaznik z) throws Exception
  {
    // The card code is URL-encoded. A null map means the card does not exist, and z is left
    // unchanged.
    Map<String, String> v = get("/card?kod=" + URLEncoder.encode(z.kartaKod, StandardCharsets.UTF_8.name()));
    if (v == null)
      return false;
    z.kartaExists = true;
    z.kartaMeno = v.get("meno");
    z.kartaNarodeniny = date(v.get("narodeniny"));
    // A zero discount is stored as null. Text that is not a number throws NumberFormatException.
    z.kartaZlava = v.get("zlava") == null ? null : KasaUtilities.zeroToNull(new BigDecimal(v.get("zlava")));
    // Only the text "true" sets the flag. A JSON true qualifies, since its text is "true".
    z.kartaZrusitZlavy = "true".equals(v.get("zrusitZlavy"));
    z.kartaZaslatPonuky = "true".equals(v.get("zaslatPonuky"));
    z.kartaTalosRezim = TngUtilities.strFirstChar(v.get("talosRezim"), Zakaznik.TALOS_REZIM_NONE);
    z.kartaXp = v.get("xp");
    z.kartaTelefon = v.get("telefon");
    z.kartaEmail = v.get("email");
    z.kartaPoznamka = v.get("poznamka");
    z.kartaPlatnostOd = date(v.get("platnostOd"));
    z.kartaPlatnostDo = date(v.get("platnostDo"));
    z.kartaUlica = v.get("ulica");
    z.kartaPsc = v.get("psc");
    z.kartaMesto = v.get("mesto");
    z.kartaStat = v.get("stat");
    z.kartaAdresa = v.get("adresa");
    // Without a company the card counts as found. Otherwise the result is whether the company and
    // branch load locally.
    if (v.get("firma") == null)
      return true;
    return z.firma.load(KasaShare.connectionLocal, v.get("firma"), v.get("pobocka"));
  }


  /** GET a jednoduchý JSON objekt ako mapa textov; null pri 404 */
  private static Map<String, String> get(String path) throws Exception
  {
    // Read once into a local, so a concurrent setUrl cannot change the address partway through the
    // call.
    String base = url;
    if (base == null)
      throw new Exception(Nat.x("Služba WebTalos nie je nastavená"));
    HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
    try {
      c.setConnectTimeout(TIMEOUT_MS);
      c.setReadTimeout(TIMEOUT_MS);
      c.setRequestProperty("Accept", "application/json");
      int code = c.getResponseCode();
      if (code == HttpURLConnection.HTTP_NOT_FOUND)
        return null;
      if (code != HttpURLConnection.HTTP_OK)
        throw new Exception(Nat.x("Služba WebTalos vrátila chybu %1", code));
      Map<String, String> values = new HashMap<>();
      try (InputStream in = c.getInputStream(); JsonParser p = new JsonFactory().createParser(in)) {
        // Any response that is not a JSON object is an error.
        if (p.nextToken() != JsonToken.START_OBJECT)
          throw new Exception(Nat.x("Služba WebTalos vrátila nesprávnu odpoveď"));
        // The loop ends at the object's closing token. Nested objects and arrays are skipped. Null
        // values are left out, so the map returns null for them. Numbers and booleans are stored
        // as their text.
        while (p.nextToken() == JsonToken.FIELD_NAME) {
          String name = p.currentName();
          JsonToken t = p.nextToken();
          if (t.isStructStart())
            p.skipChildren();
          else if (t != JsonToken.VALUE_NULL)
            values.put(name, TngUtilities.emptyToNull(p.getText()));
        }
      }
      return values;
    } finally {
      // Disconnects on every path, including 404 and errors.
      c.disconnect();
    }
  }


  private static Date date(String s) throws Exception
  {
    // Dates must be yyyy-MM-dd; other text throws ParseException. A new formatter per call avoids
    // sharing SimpleDateFormat, which is not thread-safe.
    return s == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(s);
  }

}
