package kasa.library.api;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;

/**
 * Sluzby centraly pre pokladnicu: export dokladov, sprav a potvrdeniek, prikazy, externe doklady, obaly, faktury.
 */
public final class ApiPckasa
{
  private ApiPckasa()
  {
  }

  /** Exportuje doklad (hlavicka, platby, riadky, doplnky); vracia xx dodacieho listu odpisu, alebo null. */
  public static String exportDoklad(Api api, TngConnection connection, String xx) throws Exception
  {
    try (JsonParser json = api.post("export_doklad", g -> {
      writeRows(g, connection, "pckasadokh", "xx", xx, true);
      writeRows(g, connection, "pckasadokp", "xh", xx, false);
      writeRows(g, connection, "pckasadokr", "xh", xx, false);
      writeRows(g, connection, "pckasadokd", "xh", xx, false);
    })) {
      return JsonUtils.jsonValues(json).getStrCanNull("dlxx");
    }
  }

  /** Doplni FIK (UID) dokladu ziskany dodatocne. */
  public static void updateFik(Api api, String xx, String fik) throws Exception
  {
    api.postBytes("update_fik", g -> {
      g.writeStringField("xx", xx);
      g.writeStringField("fik", fik);
    });
  }

  public static void exportPckasaLog(Api api, TngConnection connection, String xx) throws Exception
  {
    api.postBytes("export_log", g -> writeRows(g, connection, "pckasalog", "xx", xx, true));
  }

  public static void exportPckasaTerminal(Api api, TngConnection connection, String xx) throws Exception
  {
    api.postBytes("export_terminal", g -> writeRows(g, connection, "pckasaterminal", "xx", xx, true));
  }

  /** Potvrdi vykonanie prikazu z centraly (execError null = bez chyby). */
  public static void confirmCommand(Api api, String id, String execUser, String execError) throws Exception
  {
    api.postBytes("confirm_command", g -> {
      g.writeStringField("id", id);
      g.writeStringField("user", execUser);
      g.writeStringField("error", execError);
    });
  }

  /** Potvrdi pouzitie riadkov externych dokladov centraly. */
  public static void confirmExtdocs(Api api, List<String> rowsXx) throws Exception
  {
    api.postBytes("confirm_extdocs", g -> {
      g.writeArrayFieldStart("rows");
      for (String xx : rowsXx)
        g.writeString(xx);
      g.writeEndArray();
    });
  }

  /** Ak uz boli vratene obaly s barcode vyplatene, vracia kde a kedy, inak null. */
  public static DataUsedRetpck checkUsedRetpck(Api api, String barcode) throws Exception
  {
    try (JsonParser json = api.post("used_retpck", g -> g.writeStringField("barcode", barcode))) {
      Values v = JsonUtils.jsonValues(json);
      if (v.getStrCanNull("kasa") == null)
        return null;
      DataUsedRetpck r = new DataUsedRetpck();
      r.xp = v.getStrCanNull("xp");
      r.kasa = v.getStrNotNull("kasa");
      r.date = v.getDateTimeCanNull("date");
      return r;
    }
  }

  /** Vytvori na centrale fakturu z dodacich listov (xx oddelene ciarkou), vracia xx faktury. */
  public static String createFavFromDls(Api api, String store, String xp, String spuhrady, BigDecimal limit, String dlsxx) throws Exception
  {
    try (JsonParser json = api.post("create_fav", g -> {
      g.writeStringField("store", store);
      g.writeStringField("xp", xp);
      g.writeStringField("spuhrady", spuhrady);
      JsonUtils.jsonWrite(g, "limit", limit);
      g.writeStringField("dls", dlsxx);
    })) {
      return JsonUtils.jsonValues(json).getStrNotNull("faxx");
    }
  }

  /** Zmeni stav vybavenia objednavky (N nova, P pripravena, V vydana). */
  public static void changeOrderRsstav(Api api, String obpxx, String rsstav) throws Exception
  {
    api.postBytes("order_rsstav", g -> {
      g.writeStringField("xx", obpxx);
      g.writeStringField("rsstav", rsstav);
    });
  }

  /** Zmeni zostatok uctu karty Talos o amount (zaporna = platba), viaze sa na doklad; vracia autorizacny kod. */
  public static String talosTransact(Api api, String card, BigDecimal amount, String docid) throws Exception
  {
    try (JsonParser json = api.post("talos_transact", g -> {
      g.writeStringField("card", card);
      JsonUtils.jsonWrite(g, "amount", amount);
      g.writeStringField("docid", docid);
    })) {
      return JsonUtils.jsonValues(json).getStrNotNull("ac");
    }
  }

  /** Zrusi vsetky transakcie Talos dokladu. */
  public static void talosCancel(Api api, String docid) throws Exception
  {
    api.postBytes("talos_cancel", g -> g.writeStringField("docid", docid));
  }

  /** Zostatok karty Talos, null ak karta nema ucet. */
  public static BigDecimal talosBalance(Api api, String card) throws Exception
  {
    try (JsonParser json = api.post("talos_balance", g -> g.writeStringField("card", card))) {
      return JsonUtils.jsonValues(json).getNumberCanNull("balance");
    }
  }

  /** Posle text chyby na centralu; neuspech len zapise do logu. */
  public static void sendError(Api api, String text, Date date)
  {
    try {
      api.postBytes("send_error", g -> {
        g.writeStringField("text", text);
        JsonUtils.jsonWrite(g, "date", date);
      });
    }
    catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
  }

  /** Zapise pole table so zaznamami lokalnej tabulky, kde column=xx. */
  private static void writeRows(JsonGenerator g, TngConnection connection, String table, String column, String xx, boolean mustExist) throws Exception
  {
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("SELECT * FROM " + table + " WHERE " + column + "=?");
      st.setString(1, xx);
      ResultSet rs = connection.executeQuery(st);
      ResultSetMetaData md = rs.getMetaData();
      g.writeArrayFieldStart(table);
      int count = 0;
      while (rs.next()) {
        g.writeStartObject();
        for (int i = 1; i <= md.getColumnCount(); i++)
          JsonUtils.jsonWrite(g, md.getColumnName(i).toLowerCase(), rs.getObject(i));
        g.writeEndObject();
        count++;
      }
      g.writeEndArray();
      if (mustExist && count == 0)
        throw new Exception(Nat.x("Záznam %1 neexistuje v tabuľke %2", xx, table));
    }
    finally {
      connection.close(st);
    }
  }
}
