/*
 * Stand-in for the WebTalos customer-card service, the server behind kasa.WebTalos (Zakaznik.load... when the
 * service is set): answers the card data from its own small data below. JDK HttpServer on 127.0.0.1 only.
 *
 * Start: java stubs/webtalos/WebTalosServer.java [port]   (default 8093, 0 = any free port)
 * Prints "WebTalosServer listening on http://127.0.0.1:PORT" when ready.
 * Settings: Kasa/WebTalos Url = the printed address (WebTalos.setUrl).
 *
 * GET /card?kod=KOD -> JSON object of the card (meno, narodeniny, zlava, zrusitZlavy, zaslatPonuky, talosRezim, telefon,
 * email, platnostOd, platnostDo, ulica, psc, mesto, stat), 404 when the card does not exist.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebTalosServer
{
  static final String[] FIELDS = {"kod", "meno", "narodeniny", "zlava", "zrusitZlavy", "zaslatPonuky", "talosRezim", "telefon", "email",
    "platnostOd", "platnostDo", "ulica", "psc", "mesto", "stat"};
  /** One card a line, fields as FIELDS, ';'-separated */
  static final String DATA = String.join("\n",
    "2000000000015;Jana Nováková;1985-04-12;5;false;true;B;+421900111222;jana@example.sk;2024-01-01;2027-12-31;Hlavná 1;81101;Bratislava;SK",
    "2000000000022;Peter Kováč;1979-11-30;0;true;false;;;;2025-06-01;2026-05-31;Mlynská 8;04001;Košice;SK",
    "2000000000039;Firma Test s.r.o.;;10;false;false;A;+421255566677;fakturacie@example.sk;2024-01-01;2028-12-31;Priemyselná 3;01001;Žilina;SK");

  static final Map<String, String[]> cards = new LinkedHashMap<>();

  public static void main(String[] args) throws Exception
  {
    for (String line : DATA.split("\n"))
      cards.put(line.split(";", -1)[0], line.split(";", -1));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8093), 0);
    server.createContext("/card", WebTalosServer::handle);
    server.start();
    System.out.println("WebTalosServer listening on http://127.0.0.1:" + server.getAddress().getPort());
  }

  static void handle(HttpExchange ex)
  {
    try (ex) {
      String query = ex.getRequestURI().getRawQuery();
      String kod = query != null && query.startsWith("kod=") ? URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8) : "";
      String[] c = cards.get(kod);
      if (c == null) {
        ex.sendResponseHeaders(404, -1);
        return;
      }
      StringBuilder json = new StringBuilder("{");
      for (int i = 1; i < FIELDS.length; i++)
        json.append(i > 1 ? "," : "").append('"').append(FIELDS[i]).append("\":")
          .append(c[i].isEmpty() ? "null" : '"' + c[i].replace("\\", "\\\\").replace("\"", "\\\"") + '"');
      byte[] b = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(200, b.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(b);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
