/*
 * Reads and writes schema metadata through JDBC DatabaseMetaData and plain SQL on a TngConnection.
 * readSchemaInfo uses existsTable and isEmpty, and both limit the lookup to the connection's
 * current schema. A database with no tables is first built by UpgradeSchema.createSchema; one with
 * tables but no TN_SCHEMA is rejected. addColumnDDL separately renders a Column as a DDL fragment.
 */
package kasa.library.dm;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

import kasa.UpgradeSchema;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngException;

/**
 * Informacie o scheme databazy: projekt a verzia (tabulka TN_SCHEMA), existencia tabuliek, DDL stlpcov.
 */
public final class SchemaAccessorSql
{
    public static final String TABLE_SCHEMA_INFO = "TN_SCHEMA";

    private SchemaAccessorSql()
    {
    }

    /**
     * Projekt a verzia schemy. Prazdnu databazu (bez tabuliek) najprv vytvori {@link UpgradeSchema#createSchema}.
     */
    public static SchemaInfo readSchemaInfo(TngConnection connection) throws Exception
    {
        if (!existsTable(connection, TABLE_SCHEMA_INFO))
        {
            if (!isEmpty(connection))
                throw new TngException(Nat.x("Databáza %1/%2 neobsahuje informácie o projekte a verzii", connection.getHost(), connection.getSchema()));
            UpgradeSchema.createSchema(connection);
        }
        Object[] row = connection.queryObjects("SELECT projekt,verzia FROM " + TABLE_SCHEMA_INFO);
        // A missing row or a null version is an error, while a null project passes through.
        if (row == null || row[1] == null)
            throw new TngException(Nat.x("Databáza %1/%2 neobsahuje informácie o projekte a verzii", connection.getHost(), connection.getSchema()));
        return new SchemaInfo((String) row[0], new Version((String) row[1]));
    }

    /** Zapise projekt a verziu schemy (bez commit). */
    public static void writeSchemaInfo(TngConnection connection, String project, Version version) throws Exception
    {
        // Deleting first keeps TN_SCHEMA to one row. Quotes in project are doubled for the SQL
        // literal, and the version is written as its toString text.
        connection.exec("DELETE FROM " + TABLE_SCHEMA_INFO);
        connection.exec("INSERT INTO " + TABLE_SCHEMA_INFO + "(projekt,verzia) VALUES('" + project.replace("'", "''") + "','" + version + "')");
    }

    /** Tabulka (aj docasna) v aktualnej scheme. */
    public static boolean existsTable(TngConnection connection, String table) throws Exception
    {
        DatabaseMetaData md = connection.getJdbcConnection().getMetaData();
        try (ResultSet rs = md.getTables(null, currentSchema(connection), table.toUpperCase(), null))
        {
            return rs.next();
        }
    }

    private static boolean isEmpty(TngConnection connection) throws Exception
    {
        DatabaseMetaData md = connection.getJdbcConnection().getMetaData();
        // Only the TABLE and BASE TABLE types are matched, so either type name a driver reports
        // counts, and views alone leave the database empty.
        try (ResultSet rs = md.getTables(null, currentSchema(connection), "%", new String[]{"TABLE", "BASE TABLE"}))
        {
            return !rs.next();
        }
    }

    private static String currentSchema(TngConnection connection) throws Exception
    {
        String s = connection.getJdbcConnection().getSchema();
        // The schema is upper-cased to match the upper-cased table names. A null schema leaves
        // getTables unrestricted by schema.
        return s == null ? null : s.toUpperCase();
    }

    /** Definicia stlpca pre CREATE/ALTER TABLE, napr. {@code NAZOV VARCHAR2(100)}, {@code SUMA NUMBER(12,2)}. */
    public static void addColumnDDL(StringBuilder ddl, Column column)
    {
        ddl.append(column.name).append(' ').append(column.type);
        String t = column.type.toUpperCase();
        // For example, VARCHAR2 with size 100 gives NAZOV VARCHAR2(100), and NUMBER with size 12
        // and scale 2 gives SUMA NUMBER(12,2). DATE, or a size of 0, adds no parentheses.
        if ((t.equals("VARCHAR2") || t.equals("CHAR")) && column.size > 0)
            ddl.append('(').append(column.size).append(')');
        else if (t.equals("NUMBER") && column.size > 0)
        {
            ddl.append('(').append(column.size);
            if (column.scale > 0)
                ddl.append(',').append(column.scale);
            ddl.append(')');
        }
    }
}
