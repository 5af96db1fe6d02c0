package kasa.library.api;

import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Pomenovane SQL skripty centraly: parametre name, folder, filter, order a parametre skriptu.
 */
public final class ApiSql
{
  private ApiSql()
  {
  }

  /** Spusti skript a kazdy zaznam odovzda na spracovanie. */
  public static void select(Api api, Map<String, String> parameters, RecordProcess rp) throws Exception
  {
    try (JsonParser json = api.post("sql", Api.body(parameters))) {
      int count = JsonResultImport.parseRowsetCount(json);
      JsonResultImport.parseRowsetStructure(json);
      if (count != 0)
        JsonResultImport.parseRowsetRows(json, count, rp);
      JsonUtils.jsonNext(json, JsonToken.END_OBJECT);
    }
  }

  /** Prvy zaznam vysledku skriptu, null ak nie je ziaden. */
  public static Values selectOneRow(Api api, Map<String, String> parameters) throws Exception
  {
    Values[] first = new Values[1];
    select(api, parameters, (count, row, values) -> {
      if (row == 1)
        first[0] = values;
    });
    return first[0];
  }
}
