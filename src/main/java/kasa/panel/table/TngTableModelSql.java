/*
 * Table model that runs a SELECT on the local connection in each prepareData, copies all rows into
 * memory, and fills each table row from them by internal row index. The SQL comes from a supplier
 * called on every load, so it can follow the current search text. Result columns are matched to
 * the model's TngColumns by name, ignoring case.
 */
package kasa.panel.table;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kasa.library.TngColumn;
import kasa.library.TngConnection;
import kasa.swing.table.TngTableModel;
import kasa.swing.table.TngTableRow;

/**
 * Model tabuľky z lokálnej databázy: príkaz SELECT (pripravený pri každom obnovení), hodnoty stĺpcov podľa mena stĺpca.
 */
@SuppressWarnings("serial")
public class TngTableModelSql extends TngTableModel {

  private final TngConnection connection;
  private final Supplier<String> sql;
  private final Consumer<TngTableRow> rowValues;
  /**
   * One array per result row, in the order of getColumns.
   */
  private final List<Object[]> data = new ArrayList<>();

  /**
   * @param sql prikaz, null = ziadne riadky
   * @param rowValues doplnenie hodnot riadka, moze byt null
   */
  public TngTableModelSql(TngConnection connection, Supplier<String> sql, Consumer<TngTableRow> rowValues) {
    this.connection = connection;
    this.sql = sql;
    this.rowValues = rowValues;
  }

  @Override
  protected int prepareData() throws Exception {
    // Cleared first, so a null SQL or a failed query leaves no rows from the previous load.
    data.clear();
    String s = sql.get();
    if (s == null) {
      return 0;
    }
    TngColumn[] c = getColumns();
    Statement st = null;
    try {
      st = connection.execStatement(s);
      ResultSet rs = st.getResultSet();
      ResultSetMetaData md = rs.getMetaData();
      HashMap<String, Integer> names = new HashMap<>();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        // Keys are lower-cased labels; if two labels are equal, the later index replaces the
        // earlier one.
        names.put(md.getColumnLabel(i).toLowerCase(), i);
      }
      int[] index = new int[c.length];
      for (int i = 0; i < c.length; i++) {
        Integer n = names.get(c[i].getName().toLowerCase());
        // JDBC column indexes start at 1, so 0 marks a TngColumn with no matching result column,
        // and its cells stay null.
        index[i] = n == null ? 0 : n;
      }
      while (rs.next()) {
        Object[] v = new Object[c.length];
        for (int i = 0; i < c.length; i++) {
          if (index[i] > 0) {
            v[i] = rs.getObject(index[i]);
            // Numbers other than BigDecimal are converted through their text form, e.g. a COUNT(*)
            // value of 3 becomes BigDecimal 3, so numeric cells always hold BigDecimal.
            if (v[i] instanceof Number && !(v[i] instanceof java.math.BigDecimal)) {
              v[i] = new java.math.BigDecimal(v[i].toString());
            }
          }
        }
        data.add(v);
      }
    } finally {
      // The statement is closed in finally, also when the query or reading fails.
      connection.close(st);
    }
    return data.size();
  }

  @Override
  protected void getRowValues(TngTableRow r) {
    Object[] v = data.get(r.getInternalRow());
    // Copies up to the shorter of the two lengths; the rowValues hook can then replace values for
    // display.
    System.arraycopy(v, 0, r.values, 0, Math.min(v.length, r.values.length));
    if (rowValues != null) {
      rowValues.accept(r);
    }
  }
}
