/*
 * Builds the comma-separated column fragments for SQL statements from Column lists and reads a
 * table's structure from the database. getColumns runs a query that returns no rows only to get
 * result metadata. toColumn then maps each JDBC type onto a few Oracle-style names with size and
 * scale. The string helpers keep list order, so names from syntetizeColumns can line up with the
 * marks from marks(columns.size()).
 */
package kasa.library;

import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kasa.library.dm.Column;

/**
 * Zoznamy stlpcov pre skladanie SQL prikazov a struktura tabulky z databazy.
 */
public final class ColumnUtilities
{
    private ColumnUtilities()
    {
    }

    /** Mena stlpcov oddelene ciarkou. */
    public static String syntetizeColumns(List<Column> columns)
    {
        return syntetizeColumns("", columns);
    }

    /** Mena stlpcov s predponou (napr. alias "C.") oddelene ciarkou. */
    public static String syntetizeColumns(String prefix, List<Column> columns)
    {
        StringBuilder sb = new StringBuilder();
        for (Column c : columns)
        {
            // The comma goes only between items, so an empty list gives "". With prefix "C." and
            // columns A, B, the result is "C.A,C.B".
            if (sb.length() > 0)
                sb.append(',');
            sb.append(prefix).append(c.name);
        }
        return sb.toString();
    }

    /** {@code a=?,b=?} pre UPDATE. */
    public static String syntetizeColumnsForUpdate(List<Column> columns)
    {
        StringBuilder sb = new StringBuilder();
        for (Column c : columns)
        {
            if (sb.length() > 0)
                sb.append(',');
            // Columns A and B give "A=?,B=?", and the bind values must follow list order.
            sb.append(c.name).append("=?");
        }
        return sb.toString();
    }

    /** count otaznikov oddelenych ciarkou. */
    public static String marks(int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
            sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    /** Index stlpca podla mena (bez ohladu na velkost pismen) alebo -1. */
    public static int findColumnIndex(List<Column> columns, String name)
    {
        // When names differ only in case, the first one in the list wins.
        for (int i = 0; i < columns.size(); i++)
            if (columns.get(i).name.equalsIgnoreCase(name))
                return i;
        return -1;
    }

    public static Column findColumn(List<Column> columns, String name)
    {
        int i = findColumnIndex(columns, name);
        return i < 0 ? null : columns.get(i);
    }

    /** Mena stlpcov pre text (oddelene ciarkou a medzerou). */
    public static String getColumnsNames(List<Column> columns)
    {
        StringBuilder sb = new StringBuilder();
        for (Column c : columns)
        {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(c.name);
        }
        return sb.toString();
    }

    /** Stlpce tabulky v databaze s typmi ako v Oracle (VARCHAR2, NUMBER, DATE, CHAR, CLOB, BLOB). */
    public static List<Column> getColumns(TngConnection connection, String table) throws Exception
    {
        // WHERE 1=0 returns no rows but still yields metadata. The table name is inserted into the
        // SQL text, not bound as a parameter.
        Statement st = connection.execStatement("SELECT * FROM " + table + " WHERE 1=0");
        try
        {
            ResultSetMetaData md = st.getResultSet().getMetaData();
            List<Column> result = new ArrayList<>(md.getColumnCount());
            for (int i = 1; i <= md.getColumnCount(); i++)
                result.add(toColumn(md.getColumnName(i).toUpperCase(), md.getColumnType(i), md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i)));
            return result;
        }
        finally
        {
            // The finally block closes the statement through the connection even when reading
            // metadata throws.
            connection.close(st);
        }
    }

    private static Column toColumn(String name, int sqlType, String typeName, int precision, int scale)
    {
        // Character types keep their precision as size, dates and timestamps become DATE with size
        // 0, and any unlisted type falls through to NUMBER.
        switch (sqlType)
        {
            case Types.VARCHAR:
            case Types.NVARCHAR:
                return new Column(name, "VARCHAR2", precision, 0);
            case Types.CHAR:
            case Types.NCHAR:
                return new Column(name, "CHAR", precision, 0);
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return new Column(name, "DATE", 0, 0);
            case Types.CLOB:
            case Types.NCLOB:
                return new Column(name, "CLOB", 0, 0);
            case Types.BLOB:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return new Column(name, "BLOB", 0, 0);
            default:
                break;
        }
        // cisla: NUMBER bez presnosti (H2 DECFLOAT, Oracle precision 0) ma size 0
        if ("DECFLOAT".equalsIgnoreCase(typeName) || precision <= 0 || precision > 38)
            return new Column(name, "NUMBER", 0, 0);
        // Reached for every type not listed in the switch, numeric or not. For example, precision
        // 10 and scale 2 give size 10 and scale 2, and a negative scale such as -127 becomes 0.
        return new Column(name, "NUMBER", precision, Math.max(0, scale));
    }
}
