/*
 * Reads the DDL statements from the schema.sql resource on the classpath. createSchema runs all of
 * them on an empty database. upgrade matches each CREATE TABLE against the live database and adds
 * only the tables and columns that are absent. Both paths end by writing the schema template and a
 * version through SchemaAccessorSql and committing, and they roll back on failure. Existing tables
 * and columns are never changed or dropped.
 */
package kasa;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kasa.library.ColumnUtilities;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.dm.Column;
import kasa.library.dm.SchemaAccessorSql;
import kasa.library.dm.Version;
import kasa.swing.TngSwing;

/**
 * Schema lokalnej databazy z DDL zdroja schema.sql: vytvorenie prazdnej databazy a konverzia starsej verzie
 * (chybajuce tabulky sa vytvoria, chybajuce stlpce pridaju).
 */
public final class UpgradeSchema
{
    private static final String RESOURCE = "/schema.sql";
    /**
     * The whole statement must match, so a statement counts as a table only if it begins with
     * CREATE TABLE and ends with ')'. DOTALL lets group 2 span lines. For "CREATE TABLE t (\n a
     * INT,\n b INT\n)", group 1 is "t" and group 2 holds both column lines.
     */
    private static final Pattern CREATE_TABLE = Pattern.compile("^CREATE TABLE (\\w+) \\((.*)\\)$", Pattern.DOTALL);

    private UpgradeSchema()
    {
    }

    /** Prikazy DDL zdroja (oddelene ';' na konci riadka, bez poznamok). */
    static List<String> loadStatements() throws Exception
    {
        String text;
        try (InputStream in = UpgradeSchema.class.getResourceAsStream(RESOURCE))
        {
            if (in == null)
                throw new Exception(Nat.x("Chýba definícia schémy databázy %1", RESOURCE));
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\r?\n"))
        {
            // A line counts as a comment only when it starts with "--" after trimming. A trailing
            // "--" after SQL stays inside the statement.
            if (line.trim().startsWith("--") || line.trim().isEmpty())
                continue;
            sb.append(line).append('\n');
            // A statement ends only at a line whose last character is ';'. A semicolon in the
            // middle of a line does not split it. Text after the last such line stays in sb and is
            // dropped.
            if (line.trim().endsWith(";"))
            {
                String s = sb.toString().trim();
                // Removes the final semicolon, so "CREATE TABLE a (x INT);" becomes "CREATE TABLE
                // a (x INT)", which ends in ')' as CREATE_TABLE requires.
                result.add(s.substring(0, s.length() - 1).trim());
                sb.setLength(0);
            }
        }
        return result;
    }

    /** Vytvori tabulky prazdnej databazy a zapise projekt a verziu programu; potvrdi transakciu. */
    public static void createSchema(TngConnection connection) throws Exception
    {
        try
        {
            for (String sql : loadStatements())
                connection.exec(sql);
            SchemaAccessorSql.writeSchemaInfo(connection, AppInfo.SCHEMA_TEMPLATE, AppInfo.VERSION);
            connection.commit();
        }
        catch (Throwable e)
        {
            // Catching Throwable makes errors roll back as well; the same throwable is rethrown to
            // the caller.
            connection.rollback();
            throw e;
        }
    }

    /**
     * Konverzia lokalnej databazy z verzie from na verziu to: tabulky a stlpce zo schema.sql, ktore chybaju, sa doplnia.
     * @return true, ak konverzia prebehla
     */
    public static boolean upgrade(Version from, Version to)
    {
        TngConnection connection = KasaShare.connectionLocal;
        try
        {
            for (String sql : loadStatements())
            {
                Matcher m = CREATE_TABLE.matcher(sql);
                // Statements other than CREATE TABLE run only in createSchema and are skipped
                // during an upgrade.
                if (!m.matches())
                    continue;
                String table = m.group(1);
                if (!SchemaAccessorSql.existsTable(connection, table))
                {
                    connection.exec(sql);
                    continue;
                }
                List<Column> cols = ColumnUtilities.getColumns(connection, table);
                // Columns are split on a comma followed by a newline, so each definition must sit
                // on its own line. A comma inside a line, as in NUMERIC(10,2), does not split it.
                // The first word is taken as the column name.
                for (String def : m.group(2).split(",\n"))
                {
                    String d = def.trim();
                    String name = d.split("\\s+")[0];
                    // A missing column is added with its full definition, e.g. "ALTER TABLE t ADD
                    // (b INT)".
                    if (ColumnUtilities.findColumn(cols, name) == null)
                        connection.exec("ALTER TABLE " + table + " ADD (" + d + ")");
                }
            }
            // Records the target version, not AppInfo.VERSION as createSchema does.
            SchemaAccessorSql.writeSchemaInfo(connection, AppInfo.SCHEMA_TEMPLATE, to);
            connection.commit();
            return true;
        }
        catch (Throwable e)
        {
            connection.rollback();
            // Failures are shown to the user with the versions, and the method returns false
            // instead of throwing.
            TngSwing.exceptionShow(new Exception(Nat.x("Chyba pri konverzii databázy z verzie %1 na verziu %2", from, to), e));
            return false;
        }
    }
}
