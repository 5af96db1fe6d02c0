/*
 * Stand-in for the Niké scratch-ticket service ("žreby"), the server behind kasa.plugin.Nike: checks winning
 * tickets and pays them out, from its own small data below (kept in memory; a paid ticket stays paid).
 * JDK HttpServer on 127.0.0.1 only.
 *
 * Start: java stubs/nike/NikeServer.java [port]   (default 8092, 0 = any free port)
 * Prints "NikeServer listening on http://127.0.0.1:PORT/zreby/v1/" when ready.
 * Settings: Kasa/Nastavenia/NikeServerUrl = the printed address (Nike.serverUrl); organization and key of the data
 * below (e.g. COOP01 / k3y-coop01).
 *
 * POST /zreby/v1/<org>/test_connection/zreb/0, /zreby/v1/<org>/<operator>/zreb/<id> (check),
 * /zreby/v1/<org>/<operator>/vypzreb/<id> (payout); header X-nike-app-key (wrong org/key = 403, bad path = 404).
 * Answer {"id":"<id>","status":"valid|checked|aboveLimit|invalid","prize":"5.00"}; a payout of a valid ticket marks it
 * paid (then "checked"); prizes above the organization's limit are "aboveLimit".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NikeServer
{
  /** O = organization: id;key;payout limit    T = ticket: id;prize (0 = not winning);paid by (empty = not paid) */
  static final String DATA = String.join("\n",
    "O;COOP01;k3y-coop01;100.00",
    "O;JEDNOTA;k3y-jednota;50.00",
    "T;1234567890123456;5.00;",
    "T;1234567890123457;20.00;",
    "T;1234567890123458;0;",
    "T;1234567890123459;500.00;",
    "T;1234567890123460;2.00;OP7 2026-12-01 10:15");

  static final Map<String, String[]> orgs = new HashMap<>(), tickets = new HashMap<>();

  public static void main(String[] args) throws Exception
  {
    for (String line : DATA.split("\n")) {
      String[] f = line.split(";", -1);
      (f[0].equals("O") ? orgs : tickets).put(f[1], f);
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8092), 0);
    server.createContext("/zreby/v1/", NikeServer::handle);
    server.start();
    System.out.println("NikeServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/zreby/v1/");
  }

  static void handle(HttpExchange ex)
  {
    try (ex) {
      String[] p = ex.getRequestURI().getPath().substring("/zreby/v1/".length()).split("/");
      int status = 200;
      String answer = "";
      String[] org = p.length == 4 ? orgs.get(p[0]) : null;
      if (!"POST".equals(ex.getRequestMethod()) || p.length != 4 || !p[2].matches("zreb|vypzreb"))
        status = 404;
      else if (org == null || !org[2].equals(ex.getRequestHeaders().getFirst("X-nike-app-key")))
        status = 403;
      else if (!p[1].equals("test_connection"))
        synchronized (tickets) {
          answer = ticket(org, p[1], p[3], p[2].equals("vypzreb"));
        }
      byte[] b = answer.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
      if (b.length > 0)
        try (OutputStream out = ex.getResponseBody()) {
          out.write(b);
        }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  static String ticket(String[] org, String operator, String id, boolean payout)
  {
    String[] t = tickets.get(id);
    BigDecimal prize = t == null ? BigDecimal.ZERO : new BigDecimal(t[2]);
    String status;
    if (prize.signum() == 0)
      status = "invalid";
    else if (!t[3].isEmpty())
      status = "checked";
    else if (prize.compareTo(new BigDecimal(org[3])) > 0)
      status = "aboveLimit";
    else {
      status = "valid";
      if (payout) {
        t[3] = operator + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        System.out.println("payout " + id + " " + prize + " " + org[1] + " " + t[3]);
      }
    }
    return "{\"id\":\"" + id + "\",\"status\":\"" + status + "\",\"prize\":\"" + prize.setScale(2) + "\"}";
  }
}
