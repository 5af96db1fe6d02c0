/*
 * Stand-in for the Coop Bonus service (kasa.plugin.Coop, CoopBonus): loyalty cards, gift cards ("darčekové karty"),
 * bonus codes and registered receipts, from its own small data below (kept in memory, changed by the calls).
 * JDK HttpServer on 127.0.0.1 only.
 *
 * Start: java stubs/coop/CoopServer.java [port]   (default 8091, 0 = any free port)
 * Prints "CoopServer listening on http://127.0.0.1:PORT/" when ready.
 * Settings: Kasa/Nastavenia/CoopServerUrl = http://127.0.0.1:PORT/ (Coop.serverUrl; requests go to <url>v16/<service>).
 * In test mode the register is TEST-CASH-REGISTER-CODE; its password is the code reversed, as for every register.
 *
 * Every call: POST /v16/<service>, JSON body, answer HTTP 200 JSON with "error" and "resNum" (0 = OK, negative = the
 * service's error codes). login gives the Bearer token the other calls need. CheckCard, CheckCode, releaseCode,
 * UpdateCardReserve/Commit/Cancel (discount or share balance), UpdateDCardReserve/Commit/Cancel (gift card balance),
 * RegisterOnline/RegisterOffline (receipt: the card's turnover grows, its bonus codes are used), CheckFSID, Upload,
 * CheckRegisterPWD.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoopServer
{
  /** C = loyalty card: code;name;role;region;turnover;discount balance;share balance;eDoklad;region mail type;status
   *  D = gift card: code;EAN;state (0 not activated, 2 active);balance;valid till;region
   *  B = bonus code: code;game;type;status;amount;name;goods code;valid till */
  static final String DATA = String.join("\n",
    "C;9990000000017;Jana Nováková;CLEN;Bratislava;1250.40;12.50;30.00;1;0;1",
    "C;9990000000024;Peter Kováč;ZAK;Košice;310.00;3.10;0;0;2;1",
    "C;9990000000031;Eva Malá;ZAK;Žilina;0;0;0;0;0;-1",
    "D;BONDK-0000-0000-0000-0000-0000-0000-0000-0001;8580000000011;2;50.00;2027-12-31T23:59:59;Bratislava",
    "D;BONDK-0000-0000-0000-0000-0000-0000-0000-0002;8580000000028;0;25.00;2027-12-31T23:59:59;Košice",
    "B;BON-0000-0000-0000-0000-0000-0000-000-01;KUPON-JESEN;1;1;5.00;Kupón 5 EUR;;2027-12-31T23:59:59",
    "B;BON-0000-0000-0000-0000-0000-0000-000-02;ZLAVA-10;7;1;10;Zľava 10 %;;2027-12-31T23:59:59",
    "B;BON-0000-0000-0000-0000-0000-0000-000-03;DARCEK-SALKA;2;0;0;Šálka;DAR001;2027-12-31T23:59:59");
  static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.eE]+|true|false|null)");

  static final Map<String, String[]> cards = new LinkedHashMap<>(), dcards = new LinkedHashMap<>(), bonuses = new LinkedHashMap<>();
  static final Set<String> tokens = new HashSet<>();
  /** Reservations: AC -> {card, amount (negative = spent), kind 3 discount / 8 share / D gift card} */
  static final Map<String, String[]> reservations = new HashMap<>();
  /** Registered receipts: FSID -> bonusId */
  static final Map<String, String> receipts = new HashMap<>();
  static int seq = 0;

  public static void main(String[] args) throws Exception
  {
    for (String line : DATA.split("\n")) {
      String[] f = line.split(";", -1);
      (f[0].equals("C") ? cards : f[0].equals("D") ? dcards : bonuses).put(f[1], f);
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8091), 0);
    server.createContext("/v16/", CoopServer::handle);
    server.start();
    System.out.println("CoopServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  static void handle(HttpExchange ex)
  {
    try (ex) {
      String service = ex.getRequestURI().getPath().substring("/v16/".length());
      Map<String, String> req = new HashMap<>();
      Matcher m = FIELD.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      while (m.find()) {
        String v = m.group(3) != null ? m.group(3) : m.group(2);
        req.putIfAbsent(m.group(1), v);
        if (m.group(1).equals("bonusCode"))
          req.merge("bonusCodes", v, (a, b) -> a + "\n" + b); // a receipt's bonusItems carry several
      }
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      String answer;
      synchronized (cards) {
        if (!service.equals("login") && !service.equals("CheckRegisterPWD")
            && (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))))
          answer = error(-302, "Chyba autentikacie");
        else
          answer = call(service, req);
      }
      byte[] b = answer.getBytes(StandardCharsets.UTF_8);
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

  static String call(String service, Map<String, String> r)
  {
    String register = r.getOrDefault("cashRegisterCode", "");
    switch (service) {
      case "login":
        if (!new StringBuilder(r.getOrDefault("username", "")).reverse().toString().equals(r.get("password")))
          return error(-301, "Chybne prihlasenie pokladne");
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return ok("\"token\":" + q(token));
      case "CheckRegisterPWD":
        return new StringBuilder(register).reverse().toString().equals(r.get("cashRegisterSecret")) ? ok("") : error(-203, null);
      case "CheckCard":
        return checkCard(r.getOrDefault("customerIdentity", ""));
      case "CheckCode": {
        String[] b = bonuses.get(r.get("bonusCode"));
        if (b == null)
          return error(-404, null);
        return ok("\"bonusItem\":[{\"bonusCode\":" + q(b[1]) + ",\"gameCode\":" + q(b[2]) + ",\"bonusType\":" + b[3] + ",\"bonusStatus\":" + b[4]
                  + ",\"validFrom\":\"2026-01-01T00:00:00\",\"validTill\":" + q(b[8]) + ",\"amount\":" + b[5] + ",\"bonusName\":" + q(b[6])
                  + ",\"goodsCode\":" + q(b[7]) + "}]");
      }
      case "releaseCode": {
        String[] b = bonuses.get(r.get("bonusCode"));
        if (b == null)
          return error(-404, null);
        use(b);
        return ok("\"bonusText\":" + q(b[6] + " - uplatnene"));
      }
      case "UpdateCardReserve":
      case "UpdateDCardReserve": {
        boolean gift = service.startsWith("UpdateD");
        String code = r.get(gift ? "dKartaCislo" : "customerIdentity");
        String[] c = (gift ? dcards : cards).get(code);
        if (c == null)
          return error(gift ? -502 : -201, null);
        String kind = gift ? "D" : r.getOrDefault("obratPohybType", "3");
        BigDecimal balance = balance(c, kind).add(new BigDecimal(r.getOrDefault("amount", "0")));
        for (String[] res : reservations.values())
          if (res[0].equals(code) && res[2].equals(kind))
            balance = balance.add(new BigDecimal(res[1]));
        if (balance.signum() < 0)
          return error(gift ? -505 : -1, "Nedostatocny zostatok na karte");
        reservations.put(r.get("cashRegisterSecret"), new String[]{code, r.getOrDefault("amount", "0"), kind});
        return ok("\"zostatokNaKarte\":" + balance);
      }
      case "UpdateCardCommit":
      case "UpdateDCardCommit": {
        String[] res = reservations.remove(r.get("cashRegisterSecret"));
        if (res == null)
          return error(service.startsWith("UpdateD") ? -506 : -606, "Rezervacia neexistuje");
        String[] c = (res[2].equals("D") ? dcards : cards).get(res[0]);
        int i = res[2].equals("D") ? 4 : res[2].equals("8") ? 7 : 6;
        c[i] = new BigDecimal(c[i]).add(new BigDecimal(res[1])).toString();
        return ok("");
      }
      case "UpdateCardCancel":
      case "UpdateDCardCancel":
        reservations.remove(r.get("cashRegisterSecret"));
        return ok("");
      case "RegisterOnline":
      case "RegisterOffline": {
        String fsid = r.get("fsid");
        if (fsid != null && receipts.containsKey(fsid))
          return error(-106, null);
        String bonusId = "BID" + (++seq);
        receipts.put(fsid == null ? bonusId : fsid, bonusId);
        for (String code : r.getOrDefault("bonusCodes", "").split("\n")) {
          String[] b = bonuses.get(code);
          if (b != null)
            use(b); // the bonus codes paid with
        }
        String[] c = cards.get(r.get("customerIdentity"));
        if (c != null && r.get("amount") != null)
          c[5] = new BigDecimal(c[5]).add(new BigDecimal(r.get("amount"))).toString();
        System.out.println("receipt " + r.get("receiptNumber") + " " + r.get("amount") + " card " + r.get("customerIdentity") + " -> " + bonusId);
        return ok("\"bonusId\":" + q(bonusId));
      }
      case "CheckFSID": {
        String bonusId = receipts.get(r.get("FSID"));
        return bonusId == null ? error(-101, null) : ok("\"bonusID\":" + q(bonusId));
      }
      case "Upload":
        return receipts.containsValue(r.get("bonusId")) ? ok("") : error(-101, null);
      default:
        return error(-204, "Neznama sluzba " + service);
    }
  }

  static BigDecimal balance(String[] c, String kind)
  {
    return new BigDecimal(kind.equals("D") ? c[4] : kind.equals("8") ? c[7] : c[6]);
  }

  /** Bonus status after use: gift handed over, coupon or discount used */
  static void use(String[] b)
  {
    b[4] = b[3].equals("2") ? "42" : "0";
  }

  static String checkCard(String code)
  {
    List<String> res = new ArrayList<>();
    String[] d = dcards.get(code);
    if (d != null || code.startsWith("BONDK-")) {
      res.add(result("Typ Karty", "1", null, null, null));
      res.add(result("Karta stav", d == null ? "-1" : d[3], null, null, null));
      if (d != null) {
        res.add(result("Zostatok Na Karte", null, null, d[4], null));
        res.add(result("Platnost Karty", null, null, null, d[5]));
        res.add(result("Karta Region", null, d[6], null, null));
        res.add(result("Karta EAN", null, d[2], null, null));
      }
      return ok("\"results\":[" + String.join(",", res) + "]");
    }
    String[] c = cards.get(code);
    res.add(result("Typ Karty", "0", null, null, null));
    res.add(result("Status Karty", c == null ? "0" : c[10], null, null, null));
    if (c == null)
      return "{\"error\":true,\"resNum\":-201,\"message\":\"Zakaznicka karta neexistuje\",\"results\":[" + String.join(",", res) + "]}";
    res.add(result("Rola Drzitela Karty", null, c[3], null, null));
    res.add(result("Region Zakaznik MailTyp", c[9], null, null, null));
    res.add(result("eDoklad", c[8], null, null, null));
    res.add(result("Meno Zakaznika", null, c[2], null, null));
    res.add(result("Karta Region", null, c[4], null, null));
    res.add(result("Obrat Ocisteny", null, null, c[5], null));
    res.add(result("Obrat Peniaze Suma Zostatok", null, null, c[6], null));
    res.add(result("Obrat Podiel Suma Zostatok", null, null, c[7], null));
    return ok("\"results\":[" + String.join(",", res) + "]");
  }

  static String result(String name, String i, String text, String dec, String date)
  {
    return "{\"resultName\":" + q(name) + ",\"resultStatus\":\"Info\",\"resultCode\":\"0\",\"resultIntValue\":" + (i == null ? "0" : i)
           + ",\"resultTextValue\":" + q(text == null ? "" : text) + ",\"resultDecValue\":" + (dec == null ? "0" : dec)
           + ",\"resultDateValue\":" + q(date == null ? "" : date) + "}";
  }

  static String ok(String fields)
  {
    return "{\"error\":false,\"resNum\":0" + (fields.isEmpty() ? "" : "," + fields) + "}";
  }

  static String error(int resNum, String message)
  {
    return "{\"error\":true,\"resNum\":" + resNum + (message == null ? "" : ",\"message\":" + q(message)) + "}";
  }

  static String q(String s)
  {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
