package kasa.library;

import java.util.ArrayList;
import java.util.List;

import kasa.library.dm.Column;
import kasa.library.dm.SchemaAccessorSql;

/**
 * X parametre: doplnkove stlpce tabuliek s predponou X_, ktorych strukturu urcuje centrala;
 * pri importe sa pridavaju a mazu podla prijatych udajov.
 */
public final class XParameters
{
    public static final String PREFIX = "X_";

    private XParameters()
    {
    }

    public static boolean isXparameter(Column column)
    {
        return column.name.toUpperCase().startsWith(PREFIX);
    }

    /** Rovnaky typ; pri textoch aj dlzka, pri cislach presnost a pocet desatinnych miest. */
    public static boolean isColumnDataEquals(Column a, Column b)
    {
        if (!a.type.equalsIgnoreCase(b.type))
            return false;
        if (a.type.equalsIgnoreCase("NUMBER"))
            return a.size == b.size && a.scale == b.scale;
        if (a.type.equalsIgnoreCase("VARCHAR2") || a.type.equalsIgnoreCase("CHAR"))
            return a.size == b.size;
        return true;
    }

    /** X parametre tabulky, ktore v prijatych udajoch nie su, alebo maju iny typ. */
    public static List<Column> getColsForDrop(List<Column> colsTable, List<Column> colsJson)
    {
        List<Column> result = new ArrayList<>();
        for (Column c : colsTable)
        {
            if (!isXparameter(c))
                continue;
            Column j = ColumnUtilities.findColumn(colsJson, c.name);
            if (j == null || !isColumnDataEquals(c, j))
                result.add(c);
        }
        return result;
    }

    /** X parametre prijatych udajov, ktore v tabulke nie su, alebo maju iny typ. */
    public static List<Column> getColsForAdd(List<Column> colsTable, List<Column> colsJson)
    {
        List<Column> result = new ArrayList<>();
        for (Column j : colsJson)
        {
            if (!isXparameter(j))
                continue;
            Column c = ColumnUtilities.findColumn(colsTable, j.name);
            if (c == null || !isColumnDataEquals(c, j))
                result.add(j);
        }
        return result;
    }

    /** {@code ALTER TABLE t DROP (a,b)} alebo null, ak nie je co mazat. */
    public static String getSqlAlterForDropColumns(String table, List<Column> columns)
    {
        if (columns == null || columns.isEmpty())
            return null;
        return "ALTER TABLE " + table + " DROP (" + ColumnUtilities.syntetizeColumns(columns) + ")";
    }

    /** {@code ALTER TABLE t ADD (a typ,b typ)} alebo null, ak nie je co pridat. */
    public static String getSqlAlterForAddColumns(String table, List<Column> columns)
    {
        if (columns == null || columns.isEmpty())
            return null;
        StringBuilder sb = new StringBuilder("ALTER TABLE ").append(table).append(" ADD (");
        for (int i = 0; i < columns.size(); i++)
        {
            if (i > 0)
                sb.append(',');
            SchemaAccessorSql.addColumnDDL(sb, columns.get(i));
        }
        return sb.append(')').toString();
    }
}
