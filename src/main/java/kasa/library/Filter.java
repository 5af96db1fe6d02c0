package kasa.library;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Casti SQL podmienky WHERE (hodnoty su vlozene ako literaly s escapovanim).
 */
public final class Filter
{
    /** Oracle pripusta najviac 1000 hodnot v IN(...). */
    private static final int IN_MAX = 1000;

    private Filter()
    {
    }

    /** SQL retazcovy literal ('' pre apostrof). */
    private static String sqlStr(String value)
    {
        return "'" + value.replace("'", "''") + "'";
    }

    /** Hodnota pre LIKE: escapuje %, _ a \. */
    private static String likeStr(String value)
    {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
    }

    /** {@code field=hodnota}, pre null {@code field IS NULL}. */
    public static String equals(String field, Object value)
    {
        if (value == null)
            return field + " IS NULL";
        if (value instanceof Number)
            return field + "=" + value;
        if (value instanceof Date)
            return field + "=" + sqlDateValue((Date) value);
        return field + "=" + sqlStr(value.toString());
    }

    /** {@code field IN(...)}; pre prazdny zoznam null. Viac ako 1000 hodnot sa rozdeli cez OR. */
    public static String in(String field, List<String> values)
    {
        if (values == null || values.isEmpty())
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i += IN_MAX)
        {
            if (i > 0)
                sb.append(" OR ");
            sb.append(field).append(" IN(").append(sqlStrValues(values.subList(i, Math.min(values.size(), i + IN_MAX)))).append(')');
        }
        return values.size() > IN_MAX ? "(" + sb + ")" : sb.toString();
    }

    /** Zoznam retazcovych literalov oddelenych ciarkou: {@code 'a','b'}. */
    public static String sqlStrValues(List<String> values)
    {
        StringBuilder sb = new StringBuilder();
        for (String v : values)
        {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(v == null ? "NULL" : sqlStr(v));
        }
        return sb.toString();
    }

    /** Spoji podmienky cez AND (null sa vynecha); ak nie je ziadna, vrati null. */
    public static String and(String... filters)
    {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String f : filters)
        {
            if (f == null || f.isEmpty())
                continue;
            if (n++ > 0)
                sb.append(" AND ");
            sb.append('(').append(f).append(')');
        }
        return n == 0 ? null : sb.toString();
    }

    /** {@code field LIKE 'hodnota%'}; pre prazdnu hodnotu {@code field IS NULL}. */
    public static String startsWith(String field, String value)
    {
        if (value == null || value.isEmpty())
            return field + " IS NULL";
        return field + " LIKE '" + likeStr(value) + "%' ESCAPE '\\'";
    }

    /** Obsahuje text bez ohladu na velke/male pismena. */
    public static String containsInsensitive(String field, String value)
    {
        return "UPPER(" + field + ") LIKE '%" + likeStr(value.toUpperCase()) + "%' ESCAPE '\\'";
    }

    /** Datum (bez casu) ako SQL hodnota {@code TO_DATE('dd.mm.yyyy','DD.MM.YYYY')}; null ako NULL. */
    public static String sqlDateValue(Date date)
    {
        if (date == null)
            return "NULL";
        return "TO_DATE('" + new SimpleDateFormat("dd.MM.yyyy").format(date) + "','DD.MM.YYYY')";
    }

    /** Pole s datumom (aj s casom) padne do dna date. */
    public static String dateEquals(String field, Date date)
    {
        if (date == null)
            return field + " IS NULL";
        String d = sqlDateValue(date);
        return "(" + field + ">=" + d + " AND " + field + "<" + d + "+1)";
    }

    /** Pole od dna date vratane. */
    public static String dateFrom(String field, Date date)
    {
        return field + ">=" + sqlDateValue(date);
    }

    /** Pole do dna date vratane (cely den). */
    public static String dateTo(String field, Date date)
    {
        return field + "<" + sqlDateValue(date) + "+1";
    }
}
