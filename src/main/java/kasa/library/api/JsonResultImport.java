/*
 * Reads a rowset in stream order: header, column structure, then rows. The parse methods consume
 * tokens in sequence on one parser, so they must be called in that order. The caller reads the
 * closing END_OBJECT afterwards, as ApiSql.select does.
 */
package kasa.library.api;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import kasa.library.Nat;
import kasa.library.dm.Column;

/**
 * Citanie vysledku (rowset) z centraly alebo z aktualizacneho suboru:
 * <pre>{"header":{"count":N,"modified":"yyyy-MM-dd HH:mm:ss"},
 *  "columns":[{"name":"XX","type":"VARCHAR2","size":40,"scale":0},...],
 *  "rows":[{"xx":"...",...},...]}</pre>
 * Pole rows je len pri N &gt; 0. Po nacitani casti vola volajuci JsonUtils.jsonNext(json, END_OBJECT).
 */
public final class JsonResultImport
{
  private JsonResultImport()
  {
  }

  /** Hlavicka: count, modified. */
  public static Values parseRowsetHeader(JsonParser json) throws Exception
  {
    JsonUtils.jsonNext(json, JsonToken.START_OBJECT);
    JsonUtils.jsonField(json, "header");
    // The header is read as a flat object of scalar values, with names looked up
    // case-insensitively.
    return JsonUtils.jsonValues(json);
  }

  public static int parseRowsetCount(JsonParser json) throws Exception
  {
    return parseRowsetHeader(json).getIntNotNull("count");
  }

  public static List<Column> parseRowsetStructure(JsonParser json) throws Exception
  {
    JsonUtils.jsonField(json, "columns");
    JsonUtils.jsonNext(json, JsonToken.START_ARRAY);
    List<Column> columns = new ArrayList<>();
    while (json.nextToken() == JsonToken.START_OBJECT) {
      Values v = JsonUtils.jsonObject(json);
      // Names and types are upper-cased, and a missing size or scale becomes 0.
      columns.add(new Column(v.getStrNotNull("name").toUpperCase(), v.getStrNotNull("type").toUpperCase(), v.getInt("size", 0), v.getInt("scale", 0)));
    }
    // The loop stops on the first token that is not START_OBJECT. Only END_ARRAY is a proper end;
    // anything else, such as a nested array, is reported.
    if (json.currentToken() != JsonToken.END_ARRAY)
      throw new Exception(Nat.x("Chybný JSON, očakáva sa %1, načítané %2 (%3)", JsonToken.START_OBJECT, json.currentToken(), json.currentLocation()));
    return columns;
  }

  /** Nacita records zaznamov a kazdy odovzda na spracovanie. */
  public static void parseRowsetRows(JsonParser json, int records, RecordProcess rp) throws Exception
  {
    JsonUtils.jsonField(json, "rows");
    JsonUtils.jsonNext(json, JsonToken.START_ARRAY);
    // Exactly records objects are read. If the array has fewer, jsonValues fails on END_ARRAY; if
    // it has more, the check below fails.
    for (int row = 1; row <= records; row++) {
      Values values = JsonUtils.jsonValues(json);
      rp.process(records, row, values);
    }
    if (json.nextToken() != JsonToken.END_ARRAY)
      throw new Exception(Nat.x("Počet záznamov nesedí s hlavičkou (%1)", records));
  }
}
