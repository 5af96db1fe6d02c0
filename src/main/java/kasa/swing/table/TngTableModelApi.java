/*
 * Table model loading its rows through ApiSql.select, sending the script name plus optional
 * folder, filter and order as request parameters. prepareData drops earlier rows, builds one
 * Object array per received row with the values of TngColumnApi columns read by name and type, and
 * returns the row count. getRowValues then copies a stored array into a TngTableRow; columns of
 * other types stay null for the caller to fill.
 */
package kasa.swing.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kasa.library.TngColumn;
import kasa.library.TngColumnApi;
import kasa.library.api.Api;
import kasa.library.api.ApiSql;
import kasa.library.api.Values;

/**
 * Model tabuľky s riadkami z centrály: skript (name) v priečinku (folder) s filtrom a triedením.
 * Hodnoty stĺpcov TngColumnApi sa čítajú podľa mena a typu stĺpca, ostatné stĺpce dopĺňa volajúci.
 */
@SuppressWarnings("serial")
public class TngTableModelApi extends TngTableModel
{
  private final List<Object[]> data = new ArrayList<>();
  private Api api;
  private String script;
  private String folder;
  private String sqlFilterMain;
  private String sqlOrder;

  public void setApi(Api api)
  {
    this.api = api;
  }

  public void setScript(String script)
  {
    this.script = script;
  }

  public void setFolder(String folder)
  {
    this.folder = folder;
  }

  /** Základný filter (podmienka SQL) */
  public void setSqlFilterMain(String sqlFilterMain)
  {
    this.sqlFilterMain = sqlFilterMain;
  }

  public void setSqlOrder(String sqlOrder)
  {
    this.sqlOrder = sqlOrder;
  }

  @Override
  protected int prepareData() throws Exception
  {
    data.clear();
    // Without an api or script the model is simply empty, not an error.
    if (api == null || script == null)
      return 0;
    HashMap<String, String> parameters = new HashMap<>();
    parameters.put("name", script);
    if (folder != null)
      parameters.put("folder", folder);
    // Empty filter or order strings are not sent at all.
    if (sqlFilterMain != null && !sqlFilterMain.isEmpty())
      parameters.put("filter", sqlFilterMain);
    if (sqlOrder != null && !sqlOrder.isEmpty())
      parameters.put("order", sqlOrder);
    // Columns are read once, so every row array has the length and order of the model columns.
    TngColumn[] c = getColumns();
    ApiSql.select(api, parameters, (count, row, values) -> {
      Object[] v = new Object[c.length];
      for (int i = 0; i < c.length; i++) {
        if (c[i] instanceof TngColumnApi)
          v[i] = readValue(values, (TngColumnApi) c[i]);
      }
      data.add(v);
    });
    return data.size();
  }

  private static Object readValue(Values values, TngColumnApi c) throws Exception
  {
    // Number and date columns use the matching CanNull getter; any other type is read as a string.
    switch (c.getType()) {
      case TngColumnApi.TYPE_NUMBER:
        return values.getNumberCanNull(c.getName());
      case TngColumnApi.TYPE_DATE:
        return values.getDateTimeCanNull(c.getName());
      default:
        return values.getStrCanNull(c.getName());
    }
  }

  @Override
  protected void getRowValues(TngTableRow r)
  {
    Object[] v = data.get(r.getInternalRow());
    // Copies only as many values as both arrays hold, so a row array built for another column
    // count cannot overflow.
    System.arraycopy(v, 0, r.values, 0, Math.min(v.length, r.values.length));
  }
}
