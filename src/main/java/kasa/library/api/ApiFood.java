/*
 * Wraps the central food services. credit and payment both write the shared transaction fields
 * through writeTransaction, post to their service and return the transaction number from the
 * reply. lockCard posts and ignores the reply body. The two load methods run a named server query
 * through ApiSql.select with a parameter map and build one data object per returned row.
 */
package kasa.library.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import kasa.plugin.FoodStatistic;

/**
 * Sluzby centraly pre stravovanie: transakcie FOOD karty, vydaje jedla a jedalny listok.
 */
public final class ApiFood
{
  private ApiFood()
  {
  }

  /** Nabitie kreditu karty, vracia cislo transakcie. */
  public static String credit(Api api, String device, String docid, Date date, int minutes, String osc, String card, String str, BigDecimal amount) throws Exception
  {
    return transaction(api, "food_credit", g -> {
      writeTransaction(g, device, docid, date, minutes, osc, card, str, amount);
    });
  }

  /** Platba kartou so statistikou jedal, vracia cislo transakcie. */
  public static String payment(Api api, String device, String docid, Date date, int minutes, String osc, String card, String str, BigDecimal amount, FoodStatistic s) throws Exception
  {
    return transaction(api, "food_payment", g -> {
      writeTransaction(g, device, docid, date, minutes, osc, card, str, amount);
      JsonUtils.jsonWrite(g, "amountFull", s.amountFull);
      JsonUtils.jsonWrite(g, "amountSubvence", s.amountSubvence);
      // The array order is the letter order. The loop names each field by adding the index to 'A';
      // for example, i = 2 writes countSubvenceC. Reordering the array would send counts under the
      // wrong letters.
      int[] counts = {s.countSubvenceA, s.countSubvenceB, s.countSubvenceC, s.countSubvenceD, s.countSubvenceE, s.countSubvenceF};
      for (int i = 0; i < counts.length; i++)
        g.writeNumberField("countSubvence" + (char) ('A' + i), counts[i]);
    });
  }

  /**
   * Shared by credit and payment. It reads the transaction field with getStrNotNull and closes the
   * parser when done.
   */
  private static String transaction(Api api, String service, Api.Body body) throws Exception
  {
    try (JsonParser json = api.post(service, body)) {
      return JsonUtils.jsonValues(json).getStrNotNull("transaction");
    }
  }

  /**
   * Both transaction kinds send the same leading fields. date and amount go through
   * JsonUtils.jsonWrite, while minutes is written as a plain number.
   */
  private static void writeTransaction(JsonGenerator g, String device, String docid, Date date, int minutes, String osc, String card, String str, BigDecimal amount) throws Exception
  {
    g.writeStringField("device", device);
    g.writeStringField("docid", docid);
    JsonUtils.jsonWrite(g, "date", date);
    g.writeNumberField("minutes", minutes);
    g.writeStringField("osc", osc);
    g.writeStringField("card", card);
    g.writeStringField("str", str);
    JsonUtils.jsonWrite(g, "amount", amount);
  }

  /** Zablokuje stratenu alebo ukradnutu kartu. */
  public static void lockCard(Api api, String card) throws Exception
  {
    // The reply body is discarded. Any error still arrives as an exception from Api.send, which
    // throws on replies other than 200.
    api.postBytes("food_lock", g -> g.writeStringField("card", card));
  }

  /** Dnesne vydaje jedla jedalne. */
  public static List<DataMeal> loadMealsActual(Api api, String jedalen) throws Exception
  {
    HashMap<String, String> parameters = new HashMap<>();
    // name and folder select the server-side query, and jedalen is its filter value; all three are
    // sent as string fields.
    parameters.put("name", "meals_actual");
    parameters.put("folder", "food");
    parameters.put("jedalen", jedalen);
    List<DataMeal> list = new ArrayList<>();
    ApiSql.select(api, parameters, (count, row, v) -> {
      DataMeal m = new DataMeal();
      m.code = v.getStrNotNull("kod");
      m.name = v.getStrCanNull("nazov");
      m.minutesStart = v.getIntNotNull("min_od");
      m.minutesEnd = v.getIntNotNull("min_do");
      m.notice = v.getStrCanNull("poznamka");
      // true only when aktualny is exactly "A"; a null or any other value gives false.
      m.actual = "A".equals(v.getStrCanNull("aktualny"));
      list.add(m);
    });
    return list;
  }

  /** Dnesny jedalny listok vydaja, zoradeny podla druhu jedla. */
  public static List<DataMenuRow> loadMenuRows(Api api, String jedalen, DataMeal meal) throws Exception
  {
    HashMap<String, String> parameters = new HashMap<>();
    parameters.put("name", "menu_rows");
    parameters.put("folder", "food");
    parameters.put("jedalen", jedalen);
    // The meal code is sent as vydaj, so only that meal's menu rows are returned.
    parameters.put("vydaj", meal.code);
    List<DataMenuRow> list = new ArrayList<>();
    ApiSql.select(api, parameters, (count, row, v) -> {
      DataMenuRow r = new DataMenuRow();
      r.pxCode = v.getStrNotNull("px");
      r.pxName = v.getStrCanNull("px_nazov");
      r.code = v.getStrCanNull("kod");
      r.name = v.getStrNotNull("nazov");
      list.add(r);
    });
    return list;
  }
}
