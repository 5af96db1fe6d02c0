package kasa.library.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.library.dm.Version;
import kasa.swing.TngMsgException;

/**
 * Pripojenie na centralu: kazde volanie je POST url/sluzba s telom JSON, odpoved je JSON (subor ako bajty).
 * Pri chybe spojenia je centrala nepripojena, az kym nepride odpoved (napr. loadInfo z prace na pozadi).
 */
public class Api
{
  private static final int CONNECT_TIMEOUT = 5000;
  private static final int READ_TIMEOUT = 60000;
  static final JsonFactory jsonFactory = new JsonFactory();

  /** Kod pokladnice, za ktoru sa s centralou komunikuje. */
  public final String clientName;
  private final String url;
  private final String authorization;
  private volatile boolean offline = false;

  public Api(String url, String user, String password, String clientName)
  {
    this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    this.clientName = clientName == null ? "" : clientName;
    String up = (user == null ? "" : user) + ":" + (password == null ? "" : password);
    this.authorization = "Basic " + Base64.getEncoder().encodeToString(up.getBytes(StandardCharsets.UTF_8));
  }

  /** Centrala nie je pripojena (posledne volanie zlyhalo na spojeni). */
  public boolean isOffline()
  {
    return offline;
  }

  /** Cas a verzia centraly. */
  public DataInfo loadInfo() throws Exception
  {
    try (JsonParser json = post("info", null)) {
      Values v = JsonUtils.jsonValues(json);
      DataInfo info = new DataInfo();
      info.oracleTime = v.getDateTimeCanNull("oracleTime");
      if (info.oracleTime == null)
        throw new Exception(Nat.x("Chýba hodnota %1", "oracleTime"));
      info.version = new Version(v.getStrNotNull("version"));
      return info;
    }
  }

  // ---- volania sluzieb ----

  /** Zapis tela poziadavky (objekt uz je otvoreny). */
  interface Body
  {
    void write(JsonGenerator g) throws Exception;
  }

  /** Telo z mapy retazcov. */
  static Body body(Map<String, String> parameters)
  {
    return g -> {
      for (Map.Entry<String, String> e : parameters.entrySet())
        g.writeStringField(e.getKey(), e.getValue());
    };
  }

  /** Zavola sluzbu, odpoved JSON. */
  JsonParser post(String service, Body body) throws Exception
  {
    return jsonFactory.createParser(postBytes(service, body));
  }

  /** Zavola sluzbu, cela odpoved ako bajty. */
  byte[] postBytes(String service, Body body) throws Exception
  {
    HttpURLConnection con = send(service, body);
    try (InputStream is = con.getInputStream()) {
      return is.readAllBytes();
    }
    finally {
      con.disconnect();
    }
  }

  /** Zavola sluzbu, vracia spojenie s odpovedou 200; pri inej odpovedi vyhodi chybu s textom centraly. */
  HttpURLConnection send(String service, Body body) throws Exception
  {
    HttpURLConnection con;
    int code;
    try {
      con = (HttpURLConnection) new URI(url + "/" + service).toURL().openConnection();
      con.setRequestMethod("POST");
      con.setConnectTimeout(CONNECT_TIMEOUT);
      con.setReadTimeout(READ_TIMEOUT);
      con.setUseCaches(false);
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      con.setRequestProperty("Authorization", authorization);
      try (OutputStream os = con.getOutputStream(); JsonGenerator g = jsonFactory.createGenerator(os, JsonEncoding.UTF8)) {
        g.writeStartObject();
        g.writeStringField("client", clientName);
        if (body != null)
          body.write(g);
        g.writeEndObject();
      }
      code = con.getResponseCode();
    }
    catch (IOException e) {
      offline = true;
      throw new Exception(Nat.x("Centrála nie je pripojená") + " (" + url + ")", e);
    }
    offline = false;
    if (code == HttpURLConnection.HTTP_OK)
      return con;
    String text;
    try (InputStream es = con.getErrorStream()) {
      text = es == null ? "" : errorText(es);
    }
    finally {
      con.disconnect();
    }
    if (code >= 400 && code < 500 && !text.isEmpty())
      throw new TngMsgException(text); // odmietnutie centralou (neznama karta, nedostatok kreditu, ...)
    throw new Exception(Nat.x("Centrála vrátila chybu %1 pri volaní %2", code, service) + (text.isEmpty() ? "" : ":\n" + text));
  }

  /** Text chyby z odpovede {"error":"..."}, inak cela odpoved. */
  private static String errorText(InputStream es) throws Exception
  {
    String s = TngUtilities.readString(es, StandardCharsets.UTF_8);
    try {
      String e = JsonNodeParser.jsonToNode(s).getStrCanNull("error");
      return e == null ? s : e;
    }
    catch (Exception e) {
      return s;
    }
  }
}
