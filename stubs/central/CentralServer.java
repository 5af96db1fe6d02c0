/*
 * Stand-in for the central server ("centrála") of PC Kasa, the server behind kasa.library.api.
 * The real one cannot be had; this one answers every call the client makes by running it on its own H2 data
 * (seed.sql beside this file, loaded into memory at each start): named SQL scripts, files (the data update ZIP
 * is built from its tables), exports from the registers, commands, external documents, invoices, orders,
 * deposit packages, Talos and FOOD cards. An exported invoice payment lowers the invoice's balance, and an exported
 * deposit-return slip counts as paid out. Only 127.0.0.1.
 *
 * Start (JDK 17 + H2 jar): java -cp h2.jar stubs/central/CentralServer.java [port] [seed.sql]   (port 0 = any free)
 * It prints "CentralServer listening on http://127.0.0.1:PORT/api" when ready.
 * Protocol: POST /api/<service>, HTTP Basic user/password from API_POUZIVATELIA, body JSON object (with "client" =
 * register code), reply JSON; errors are {"error":"text"} with 4xx (refused) or 500.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CentralServer
{
  /** Tables in update_pckasa/data_pckasa.zip, as kasa.ImportTableDef lists them; PCKASALIST first. */
  static final String[] IMPORT_TABLES = {"PCKASALIST", "TOVARY", "TOVBARCODE", "TOVCENY", "TN_PRM", "PCKASAHOTH", "PCKASAHOTR",
    "POKLADNICI", "C_PLATBY", "AKCIEN", "AKCIENR", "FIRMY", "ADRESA", "ECR_ZAK", "SKDISP", "SKZLAV", "EXTDOKH", "EXTDOKR", "C_STATY",
    "C_POPISY", "C_RVM", "C_SKLADY", "C_SKZARZLAV", "C_STR", "C_ZAK", "C_KP"};
  /** Rows of a table the data update leaves out: the central external documents (TYP C) are read through the scripts. */
  static final Map<String, String> IMPORT_FILTERS = Map.of("EXTDOKH", "typ='L'", "EXTDOKR", "xh IN (SELECT xx FROM extdokh WHERE typ='L')");
  static final Pattern PARAM = Pattern.compile("(?<![\\w:]):([a-zA-Z_]\\w*)|\\{(\\w+)\\}");

  final Connection db;
  /** Other files: files/<folder>/<name> beside the seed (e.g. a program jar in files/update_pckasa, pictures in files/documents/ITEMS). */
  final Path files;
  final HttpServer server;
  final long dataTime = System.currentTimeMillis() / 1000 * 1000;
  int seq = 0;

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    Path seed = Path.of(args.length > 1 ? args[1] : "stubs/central/seed.sql");
    CentralServer s = new CentralServer(port, seed);
    System.out.println("CentralServer listening on http://127.0.0.1:" + s.getPort() + "/api");
  }

  public CentralServer(int port, Path seed) throws Exception
  {
    files = seed.toAbsolutePath().getParent().resolve("files");
    db = DriverManager.getConnection("jdbc:h2:mem:central" + System.nanoTime() + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH", "sa", "");
    try (Statement st = db.createStatement()) {
      for (String sql : Files.readString(seed).replaceAll("(?m)^--.*$", "").split(";\\s*\\n"))
        if (!sql.isBlank())
          st.execute(sql);
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/", this::handle);
    server.start();
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }

  /** A refusal sent to the client as {"error":text} with the given HTTP status. */
  static class Refused extends Exception
  {
    final int code;

    Refused(int code, String text)
    {
      super(text);
      this.code = code;
    }
  }

  void handle(HttpExchange ex)
  {
    int code = 200;
    byte[] out;
    String type = "application/json; charset=utf-8";
    try {
      String service = ex.getRequestURI().getPath().substring("/api/".length());
      if (!"POST".equals(ex.getRequestMethod()))
        throw new Refused(405, "Only POST");
      checkUser(ex.getRequestHeaders().getFirst("Authorization"));
      Object body = new JsonReader(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
      @SuppressWarnings("unchecked")
      Map<String, Object> p = (Map<String, Object>) body;
      if (service.equals("file_load")) {
        out = fileLoad(str(p, "folder"), str(p, "name"));
        type = "application/octet-stream";
      }
      else
        out = call(service, p).getBytes(StandardCharsets.UTF_8);
    }
    catch (Throwable e) {
      code = e instanceof Refused ? ((Refused) e).code : 500;
      out = ("{\"error\":" + q(e instanceof Refused ? e.getMessage() : e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
    }
    try (OutputStream os = ex.getResponseBody()) {
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(code, out.length);
      os.write(out);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void checkUser(String authorization) throws Exception
  {
    String[] up = authorization == null || !authorization.startsWith("Basic ") ? new String[]{"", ""}
      : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
    if (rows("SELECT 1 FROM api_pouzivatelia WHERE meno=? AND heslo=?", up[0], up.length > 1 ? up[1] : "").isEmpty())
      throw new Refused(401, "Neplatné meno alebo heslo pre centrálu");
  }

  String call(String service, Map<String, Object> p) throws Exception
  {
    String client = str(p, "client");
    switch (service) {
      case "info":
        return "{\"oracleTime\":" + q(fmt(new java.util.Date())) + ",\"version\":" + q((String) rows("SELECT verzia FROM centrala").get(0)[0]) + "}";
      case "sql":
        return script(p);
      case "file_info":
        if (isUpdateZip(str(p, "folder"), str(p, "name")))
          return "{\"time\":" + dataTime + "}";
        Path f = file(str(p, "folder"), str(p, "name"));
        return Files.isRegularFile(f) ? "{\"time\":" + Files.getLastModifiedTime(f).toMillis() + "}" : "{}";
      case "export_doklad": {
        boolean hasRows = !((List<?>) p.get("pckasadokr")).isEmpty();
        String dlxx = hasRows ? "DLK" + (++seq) : null;
        Map<?, ?> h = (Map<?, ?>) ((List<?>) p.get("pckasadokh")).get(0);
        String xx = str(h, "xx");
        if (update("DELETE FROM exporty WHERE druh='doklad' AND xx=?", xx) == 0) { // the first export: an invoice paid, deposit slips paid out
          if ("F".equals(str(h, "typdokladu")))
            update("UPDATE faktury SET zostatok=zostatok-? WHERE xx=?", h.get("suma"), str(h, "faktxx"));
          for (Object r : (List<?>) p.get("pckasadokr"))
            if (List.of("{RETS}", "{RETP}").contains(str((Map<?, ?>) r, "kod")))
              update("INSERT INTO retpck VALUES(?,?,?,SYSDATE)", str((Map<?, ?>) r, "vyr_cislo"), str(h, "xp"), client);
        }
        update("INSERT INTO exporty(druh,xx,kasa,cas,dlxx,udaje) VALUES('doklad',?,?,SYSDATE,?,?)", xx, client, dlxx, json(p));
        return "{\"dlxx\":" + q(dlxx) + "}";
      }
      case "update_fik":
        must(update("UPDATE exporty SET fik=? WHERE druh='doklad' AND xx=?", str(p, "fik"), str(p, "xx")), "Doklad " + str(p, "xx") + " nebol exportovaný");
        return "{}";
      case "export_log":
      case "export_terminal": {
        List<?> list = (List<?>) p.get(service.equals("export_log") ? "pckasalog" : "pckasaterminal");
        update("INSERT INTO exporty(druh,xx,kasa,cas,udaje) VALUES(?,?,?,SYSDATE,?)", service.substring(7), str((Map<?, ?>) list.get(0), "xx"), client, json(list.get(0)));
        return "{}";
      }
      case "confirm_command":
        must(update("UPDATE prikazy SET vykonane=SYSDATE,vykonal=?,chyba=? WHERE xx=? AND vykonane IS NULL", str(p, "user"), str(p, "error"), str(p, "id")), "Príkaz " + str(p, "id") + " neexistuje alebo už bol vykonaný");
        return "{}";
      case "confirm_extdocs":
        for (Object xx : (List<?>) p.get("rows")) {
          must(update("UPDATE extdokr SET pouzite=SYSDATE WHERE xx=? AND pouzite IS NULL", xx), "Riadok externého dokladu " + xx + " už bol použitý");
          update("UPDATE extdokh SET stav=2 WHERE xx=(SELECT xh FROM extdokr WHERE xx=?) AND NOT EXISTS (SELECT 1 FROM extdokr R WHERE R.xh=extdokh.xx AND R.pouzite IS NULL)", xx);
        }
        return "{}";
      case "used_retpck": {
        List<Object[]> r = rows("SELECT xp,kasa,datum FROM retpck WHERE barcode=?", str(p, "barcode"));
        return r.isEmpty() ? "{}" : "{\"xp\":" + q(r.get(0)[0]) + ",\"kasa\":" + q(r.get(0)[1]) + ",\"date\":" + q(fmt(r.get(0)[2])) + "}";
      }
      case "create_fav":
        return createFav(p);
      case "order_rsstav":
        must(update("UPDATE objednavky SET rsstav=?,vybavena=CASE WHEN ?='V' THEN 'A' END WHERE xx=?", str(p, "rsstav"), str(p, "rsstav"), str(p, "xx")), "Objednávka " + str(p, "xx") + " neexistuje");
        return "{}";
      case "talos_balance": {
        List<Object[]> r = rows("SELECT zostatok FROM talos_ucty WHERE karta=?", str(p, "card"));
        return "{\"balance\":" + (r.isEmpty() ? "null" : num(r.get(0)[0])) + "}";
      }
      case "talos_transact": {
        List<Object[]> r = rows("SELECT zostatok FROM talos_ucty WHERE karta=?", str(p, "card"));
        if (r.isEmpty())
          throw new Refused(404, "Karta Talos " + str(p, "card") + " nemá účet");
        BigDecimal amount = (BigDecimal) p.get("amount");
        if (((BigDecimal) r.get(0)[0]).add(amount).signum() < 0)
          throw new Refused(409, "Na karte Talos nie je dostatočný zostatok (" + num(r.get(0)[0]) + ")");
        String ac = "TA" + (++seq);
        update("UPDATE talos_ucty SET zostatok=zostatok+? WHERE karta=?", amount, str(p, "card"));
        update("INSERT INTO talos_trans VALUES(?,?,?,?,NULL)", ac, str(p, "card"), amount, str(p, "docid"));
        return "{\"ac\":" + q(ac) + "}";
      }
      case "talos_cancel":
        update("UPDATE talos_ucty U SET zostatok=zostatok-(SELECT NVL(SUM(suma),0) FROM talos_trans T WHERE T.karta=U.karta AND T.docid=? AND T.zrusena IS NULL)", str(p, "docid"));
        update("UPDATE talos_trans SET zrusena='A' WHERE docid=?", str(p, "docid"));
        return "{}";
      case "food_credit":
      case "food_payment": {
        String xx = "FT" + (++seq);
        Map<String, Object> stat = new LinkedHashMap<>(p);
        stat.keySet().retainAll(List.of("amountFull", "amountSubvence", "countSubvenceA", "countSubvenceB", "countSubvenceC", "countSubvenceD", "countSubvenceE", "countSubvenceF"));
        update("INSERT INTO food_trans VALUES(?,?,?,?,?,?,?,?,?,?,?)", xx, service.equals("food_credit") ? "K" : "P", str(p, "device"), str(p, "docid"),
               java.sql.Timestamp.valueOf(str(p, "date")), p.get("minutes"), str(p, "osc"), str(p, "card"), str(p, "str"), p.get("amount"), stat.isEmpty() ? null : json(stat));
        if (service.equals("food_credit")) // balance of a debit card
          update("UPDATE food_karty SET limit_mesiac=limit_mesiac+? WHERE osc=?", p.get("amount"), str(p, "osc"));
        else
          update("UPDATE food_karty SET cerpanie_mesiac=NVL(cerpanie_mesiac,0)+?1,limit_den=limit_den-?1,limit_mesiac=limit_mesiac-?1," +
                 "cerpanie_a=NVL(cerpanie_a,0)+?2,limit_a=limit_a-?2 WHERE osc=?3", p.get("amount"), p.get("countSubvenceA"), str(p, "osc"));
        return "{\"transaction\":" + q(xx) + "}";
      }
      case "food_lock":
        must(update("UPDATE food_karty SET zablokovana='A' WHERE karta=?", str(p, "card")), "FOOD karta " + str(p, "card") + " neexistuje");
        return "{}";
      case "send_error":
        update("INSERT INTO chyby VALUES(?,SYSDATE,?)", client, str(p, "text"));
        return "{}";
      default:
        throw new Refused(404, "Neznáma služba " + service);
    }
  }

  /** A named script: :param bound, {param} put in as SQL text. */
  String script(Map<String, Object> p) throws Exception
  {
    List<Object[]> r = rows("SELECT prikaz FROM api_skripty WHERE adresar=? AND nazov=?", str(p, "folder"), str(p, "name"));
    if (r.isEmpty())
      throw new Refused(404, "Skript " + str(p, "folder") + "/" + str(p, "name") + " neexistuje");
    List<Object> binds = new ArrayList<>();
    Matcher m = PARAM.matcher((String) r.get(0)[0]);
    StringBuilder sql = new StringBuilder();
    while (m.find()) {
      if (m.group(1) != null) {
        binds.add(str(p, m.group(1)));
        m.appendReplacement(sql, "?");
      }
      else {
        String v = str(p, m.group(2));
        m.appendReplacement(sql, Matcher.quoteReplacement(v != null ? v : m.group(2).equals("filter") ? "1=1" : m.group(2).equals("order") ? "1" : "NULL"));
      }
    }
    m.appendTail(sql);
    try (PreparedStatement st = prepare(sql.toString(), binds.toArray())) {
      return rowset(st.executeQuery(), null);
    }
  }

  String createFav(Map<String, Object> p) throws Exception
  {
    String[] dls = str(p, "dls").split(",");
    BigDecimal suma = BigDecimal.ZERO;
    String firma = null;
    for (String dl : dls) {
      List<Object[]> r = rows("SELECT sumasd,firma,faxx FROM skldokh WHERE xx=?", dl);
      if (r.isEmpty() || r.get(0)[2] != null)
        throw new Refused(409, "Dodací list " + dl + " neexistuje alebo už je fakturovaný");
      suma = suma.add((BigDecimal) r.get(0)[0]);
      firma = (String) r.get(0)[1];
    }
    BigDecimal limit = (BigDecimal) p.get("limit");
    if (limit != null && suma.compareTo(limit) > 0)
      throw new Refused(409, "Suma dodacích listov " + suma.toPlainString() + " prekračuje limit " + limit.toPlainString());
    String faxx = "FAK" + (++seq);
    update("INSERT INTO faktury(xx,faktura,vs,firma,datum,splatnost,mena,suma,zostatok,df,faktc,xp,sklad,spuhrady) " +
           "VALUES(?,?,?,?,TRUNC(SYSDATE),TRUNC(SYSDATE)+14,'EUR',?,?,'FAV',?,?,?,?)", faxx, faxx, faxx, firma, suma, suma, faxx, str(p, "xp"), str(p, "store"), str(p, "spuhrady"));
    update("INSERT INTO fakturyr(xh,sadzba,flgdph,bdph,dph,sdph) SELECT ?,R.sadzbadph,R.flgdph,SUM(R.mn*R.cenabd),SUM(R.mn*(R.cenasd-R.cenabd)),SUM(R.mn*R.cenasd) " +
           "FROM skldokr R WHERE R.xh IN (" + "?,".repeat(dls.length - 1) + "?) GROUP BY R.sadzbadph,R.flgdph", concat(faxx, dls));
    for (String dl : dls)
      update("UPDATE skldokh SET faxx=? WHERE xx=?", faxx, dl);
    return "{\"faxx\":" + q(faxx) + "}";
  }

  // ---- files ----

  static boolean isUpdateZip(String folder, String name)
  {
    return "update_pckasa".equals(folder) && "data_pckasa.zip".equals(name);
  }

  Path file(String folder, String name) throws Exception
  {
    Path f = files.resolve(folder).resolve(name).normalize();
    if (!f.startsWith(files))
      throw new Refused(403, "Súbor mimo priečinkov centrály");
    return f;
  }

  /** A file, or the data update: one rowset JSON per imported table. */
  byte[] fileLoad(String folder, String name) throws Exception
  {
    if (!isUpdateZip(folder, name)) {
      Path f = file(folder, name);
      if (!Files.isRegularFile(f))
        throw new Refused(404, "Súbor " + folder + "/" + name + " neexistuje");
      return Files.readAllBytes(f);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String t : IMPORT_TABLES) {
        zip.putNextEntry(new ZipEntry(t + ".json"));
        String modified = t.equals("PCKASALIST") ? null : fmt(rows("SELECT MAX(NVL(xud,xid)) FROM " + t).get(0)[0]);
        try (Statement st = db.createStatement()) {
          zip.write(rowset(st.executeQuery("SELECT * FROM " + t + " WHERE " + IMPORT_FILTERS.getOrDefault(t, "1=1") + " ORDER BY 1"), modified).getBytes(StandardCharsets.UTF_8));
        }
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  // ---- database ----

  PreparedStatement prepare(String sql, Object... args) throws Exception
  {
    PreparedStatement st = db.prepareStatement(sql);
    for (int i = 0; i < args.length; i++)
      st.setObject(i + 1, args[i]);
    return st;
  }

  List<Object[]> rows(String sql, Object... args) throws Exception
  {
    try (PreparedStatement st = prepare(sql, args); ResultSet rs = st.executeQuery()) {
      List<Object[]> list = new ArrayList<>();
      while (rs.next()) {
        Object[] r = new Object[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < r.length; i++)
          r[i] = rs.getObject(i + 1);
        list.add(r);
      }
      return list;
    }
  }

  int update(String sql, Object... args) throws Exception
  {
    try (PreparedStatement st = prepare(sql, args)) {
      return st.executeUpdate();
    }
  }

  static void must(int count, String text) throws Refused
  {
    if (count == 0)
      throw new Refused(404, text);
  }

  // ---- JSON ----

  /** {"header":{"count","modified"},"columns":[...],"rows":[...]} - rows only when count > 0. */
  static String rowset(ResultSet rs, String modified) throws Exception
  {
    ResultSetMetaData md = rs.getMetaData();
    StringBuilder cols = new StringBuilder();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      int t = md.getColumnType(i);
      boolean date = t == Types.DATE || t == Types.TIMESTAMP;
      boolean text = t == Types.VARCHAR || t == Types.CHAR || t == Types.CLOB;
      int size = date || (!text && (md.getPrecision(i) <= 0 || md.getPrecision(i) > 38)) ? 0 : md.getPrecision(i);
      cols.append(i > 1 ? "," : "").append("{\"name\":").append(q(md.getColumnLabel(i).toUpperCase()))
          .append(",\"type\":").append(q(date ? "DATE" : text ? "VARCHAR2" : "NUMBER"))
          .append(",\"size\":").append(size).append(",\"scale\":").append(date || text ? 0 : Math.max(0, md.getScale(i))).append('}');
    }
    StringBuilder rows = new StringBuilder();
    int count = 0;
    while (rs.next()) {
      rows.append(count++ > 0 ? "," : "").append('{');
      for (int i = 1; i <= md.getColumnCount(); i++)
        rows.append(i > 1 ? "," : "").append(q(md.getColumnLabel(i).toLowerCase())).append(':').append(value(rs.getObject(i)));
      rows.append('}');
    }
    rs.close();
    return "{\"header\":{\"count\":" + count + ",\"modified\":" + q(modified) + "},\"columns\":[" + cols + "]"
           + (count > 0 ? ",\"rows\":[" + rows + "]" : "") + "}";
  }

  static String value(Object v) throws Exception
  {
    if (v instanceof java.sql.Clob)
      v = ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length());
    return v instanceof Number ? num(v) : v instanceof java.util.Date ? q(fmt(v)) : q(v);
  }

  static String num(Object n)
  {
    return n == null ? "null" : new BigDecimal(n.toString()).toPlainString();
  }

  static String fmt(Object date)
  {
    return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
  }

  static String q(Object s)
  {
    if (s == null)
      return "null";
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toString().toCharArray())
      b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    return b.append('"').toString();
  }

  static String json(Object v)
  {
    if (v instanceof Map) {
      StringBuilder b = new StringBuilder("{");
      ((Map<?, ?>) v).forEach((k, x) -> b.append(b.length() > 1 ? "," : "").append(q(k)).append(':').append(json(x)));
      return b.append('}').toString();
    }
    if (v instanceof List) {
      StringBuilder b = new StringBuilder("[");
      ((List<?>) v).forEach(x -> b.append(b.length() > 1 ? "," : "").append(json(x)));
      return b.append(']').toString();
    }
    return v instanceof BigDecimal || v instanceof Boolean ? v.toString() : q(v);
  }

  static String str(Map<?, ?> p, String name)
  {
    Object v = p.get(name);
    return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
  }

  static Object[] concat(Object first, Object[] rest)
  {
    Object[] a = new Object[rest.length + 1];
    a[0] = first;
    System.arraycopy(rest, 0, a, 1, rest.length);
    return a;
  }

  /** Reads JSON into Map / List / String / BigDecimal / Boolean / null. */
  static class JsonReader
  {
    final String s;
    int i;

    JsonReader(String s)
    {
      this.s = s;
    }

    Object value()
    {
      skip();
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> m = new LinkedHashMap<>();
        i++;
        while (skip() != '}') {
          String k = (String) value();
          skip();
          i++; // :
          m.put(k, value());
          if (skip() == ',')
            i++;
        }
        i++;
        return m;
      }
      if (c == '[') {
        List<Object> l = new ArrayList<>();
        i++;
        while (skip() != ']') {
          l.add(value());
          if (skip() == ',')
            i++;
        }
        i++;
        return l;
      }
      if (c == '"') {
        StringBuilder b = new StringBuilder();
        for (i++; s.charAt(i) != '"'; i++) {
          char x = s.charAt(i);
          if (x == '\\') {
            x = s.charAt(++i);
            if (x == 'u') {
              x = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
              i += 4;
            }
            else
              x = x == 'n' ? '\n' : x == 't' ? '\t' : x == 'r' ? '\r' : x == 'b' ? '\b' : x == 'f' ? '\f' : x;
          }
          b.append(x);
        }
        i++;
        return b.toString();
      }
      int start = i;
      while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
        i++;
      String w = s.substring(start, i);
      return w.equals("null") ? null : w.equals("true") || w.equals("false") ? Boolean.valueOf(w) : new BigDecimal(w);
    }

    char skip()
    {
      while (Character.isWhitespace(s.charAt(i)))
        i++;
      return s.charAt(i);
    }
  }
}
