package kasa.library.api;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import kasa.library.Nat;

/**
 * Pomocky pre JSON: citanie prudom, zapis hodnot.
 */
public final class JsonUtils
{
  private JsonUtils()
  {
  }

  /** Nacita dalsi token a overi, ze je ocakavany. */
  public static void jsonNext(JsonParser json, JsonToken expected) throws Exception
  {
    JsonToken t = json.nextToken();
    if (t != expected)
      throw new Exception(Nat.x("Chybný JSON, očakáva sa %1, načítané %2 (%3)", expected, t, json.currentLocation()));
  }

  /** Nacita dalsi token, overi ze je to pole s menom name. */
  public static void jsonField(JsonParser json, String name) throws Exception
  {
    jsonNext(json, JsonToken.FIELD_NAME);
    if (!name.equals(json.currentName()))
      throw new Exception(Nat.x("Chybný JSON, očakáva sa pole %1, načítané %2", name, json.currentName()));
  }

  /** Text aktualnej jednoduchej hodnoty, null pre JSON null. */
  public static String jsonValue(JsonParser json) throws Exception
  {
    JsonToken t = json.currentToken();
    if (t == JsonToken.VALUE_NULL)
      return null;
    if (t == null || !t.isScalarValue())
      throw new Exception(Nat.x("Chybný JSON, očakáva sa jednoduchá hodnota, načítané %1 (%2)", t, json.currentLocation()));
    return json.getText();
  }

  /** Nacita objekt jednoduchych hodnot (od START_OBJECT po END_OBJECT). */
  public static Values jsonValues(JsonParser json) throws Exception
  {
    jsonNext(json, JsonToken.START_OBJECT);
    return jsonObject(json);
  }

  /** Nacita objekt jednoduchych hodnot, aktualny token je START_OBJECT. */
  public static Values jsonObject(JsonParser json) throws Exception
  {
    Values values = new Values();
    while (json.nextToken() == JsonToken.FIELD_NAME) {
      String name = json.currentName();
      json.nextToken();
      values.setStr(name, jsonValue(json));
    }
    return values;
  }

  /** Zapise pole: cislo ako cislo, datum ako text yyyy-MM-dd HH:mm:ss, ostatne ako text. */
  public static void jsonWrite(JsonGenerator g, String name, Object value) throws Exception
  {
    if (value == null)
      g.writeNullField(name);
    else if (value instanceof Number)
      g.writeNumberField(name, value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
    else if (value instanceof Date)
      g.writeStringField(name, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
    else
      g.writeStringField(name, value.toString());
  }
}
