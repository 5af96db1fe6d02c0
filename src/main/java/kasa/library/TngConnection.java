/*
 * Wraps one JDBC connection with autocommit off and builds its URL for either an H2 database in
 * Oracle mode or the Oracle thin driver. connect opens and prepares the session once. Every other
 * call goes through conn(), which throws TngException before connect succeeds and after close. SQL
 * errors are rethrown as TngSqlException with the statement text, and statements returned by
 * execStatement must be released with close(Statement). Commits are explicit, and close rolls back
 * uncommitted work before closing.
 */
package kasa.library;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Spojenie na databazu (JDBC, autocommit vypnuty). Host v tvare {@code h2:<adresar>} otvori lokalnu
 * databazu H2 v rezime Oracle v subore {@code <adresar>/<service>}, inak sa pouzije Oracle thin URL.
 * Chyby SQL sa hlasia ako {@link TngSqlException}.
 */
public class TngConnection
{
    private static final String H2_PREFIX = "h2:";

    /**
     * Used only in error messages, to name which connection failed.
     */
    private final String sessionName;
    private String host;
    private String service;
    private String schema;
    private String user;
    private String password;
    private Connection connection;

    public TngConnection(String sessionName)
    {
        this.sessionName = sessionName;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getService()
    {
        return service;
    }

    public void setService(String service)
    {
        this.service = service;
    }

    public String getSchema()
    {
        return schema;
    }

    public void setSchema(String schema)
    {
        this.schema = schema;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /** JDBC URL podla hosta a sluzby. */
    String getUrl()
    {
        // A null host counts as empty and therefore falls through to the Oracle branch as
        // localhost.
        String h = host == null ? "" : host.trim();
        if (h.startsWith(H2_PREFIX))
        {
            String folder = h.substring(H2_PREFIX.length());
            // Only a plain folder (not tcp: or mem:) is a local file database; it gets an absolute
            // path and AUTO_SERVER, while tcp: and mem: targets are used as written.
            boolean local = !folder.startsWith("tcp:") && !folder.startsWith("mem:");
            if (local && !folder.startsWith("~"))
                folder = new java.io.File(folder).getAbsolutePath(); // H2 neprijme implicitne relativnu cestu
            // Example: host "h2:data" and service "KASA" give "jdbc:h2:" plus the absolute path of
            // data and "/KASA;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;AUTO_SERVER=TRUE".
            String url = "jdbc:h2:" + folder + "/" + service + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";
            // subor moze otvorit aj iny program na tomto pocitaci (napr. spolocna master databaza)
            return local ? url + ";AUTO_SERVER=TRUE" : url;
        }
        if (h.isEmpty())
            h = "localhost";
        // A host without a colon gets port 1521: "srv" with service "KASA" gives
        // "jdbc:oracle:thin:@//srv:1521/KASA", while "srv:1600" is kept as written.
        if (h.indexOf(':') < 0)
            h = h + ":1521";
        return "jdbc:oracle:thin:@//" + h + "/" + service;
    }

    private boolean isH2()
    {
        // Uses the same prefix test as getUrl, so schema setup always matches the kind of URL
        // chosen.
        return host != null && host.trim().startsWith(H2_PREFIX);
    }

    public synchronized void connect() throws Exception
    {
        // Calling connect while already connected does nothing; call close first to reconnect with
        // changed settings.
        if (connection != null)
            return;
        String url = getUrl();
        Connection c;
        try
        {
            c = DriverManager.getConnection(url, user, password);
        }
        catch (SQLException e)
        {
            // The driver's message becomes the detail under a user text naming host, schema and
            // session.
            throw new TngException(Nat.x("Nie je možné pripojiť sa k databáze %1/%2 (%3)", host, schema, sessionName), e.getMessage(), e);
        }
        try
        {
            c.setAutoCommit(false);
            // An empty schema leaves the session in its default schema.
            if (!TngUtilities.isEmpty(schema))
            {
                try (Statement st = c.createStatement())
                {
                    // H2 creates the schema if needed, so a new local file works at once; on
                    // Oracle, CURRENT_SCHEMA is changed only when the schema differs from the user
                    // name (ignoring case), since the session already starts in the user's own
                    // schema.
                    if (isH2())
                    {
                        st.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
                        st.execute("SET SCHEMA " + schema);
                    }
                    else if (!schema.equalsIgnoreCase(user))
                        st.execute("ALTER SESSION SET CURRENT_SCHEMA=" + schema);
                }
                // Commits the setup statements, so the first real transaction starts with nothing
                // pending.
                c.commit();
            }
        }
        catch (SQLException e)
        {
            // A failure during setup closes the half-prepared connection; the field stays null and
            // isConnected stays false.
            c.close();
            throw new TngSqlException(e, null);
        }
        // Assigned only after every setup step has succeeded.
        connection = c;
    }

    public synchronized boolean isConnected()
    {
        return connection != null;
    }

    /** JDBC spojenie (metadata schemy). */
    public Connection getJdbcConnection() throws TngException
    {
        return conn();
    }

    private Connection conn() throws TngException
    {
        // Reads the field once into a local variable, so the null check and the returned value
        // agree.
        Connection c = connection;
        if (c == null)
            throw new TngException(Nat.x("Databáza nie je pripojená (%1)", sessionName));
        return c;
    }

    /** Zatvori spojenie; chyba sa len zapise do logu. */
    public synchronized void close()
    {
        if (connection == null)
            return;
        try
        {
            // Uncommitted work is rolled back before closing; a failure is only logged, and the
            // field is cleared anyway so the next connect opens a fresh connection.
            connection.rollback();
            connection.close();
        }
        catch (Throwable e)
        {
            TngUtilities.exceptionLog(e);
        }
        connection = null;
    }

    /** Zatvori spojenie bez hlasenia chyb. */
    public synchronized void closeSilent()
    {
        if (connection == null)
            return;
        try
        {
            // Unlike close, this does not roll back first.
            connection.close();
        }
        catch (Throwable e)
        {
            // ignoruje sa
        }
        connection = null;
    }

    public void commit() throws Exception
    {
        try
        {
            conn().commit();
        }
        catch (SQLException e)
        {
            throw new TngSqlException(e, "COMMIT");
        }
    }

    /** Odvolanie transakcie; chyba sa len zapise do logu. */
    public void rollback()
    {
        // With no connection there is nothing to roll back, and no error is raised.
        Connection c = connection;
        if (c == null)
            return;
        try
        {
            c.rollback();
        }
        catch (Throwable e)
        {
            TngUtilities.exceptionLog(e);
        }
    }

    public PreparedStatement prepareStatement(String sql) throws Exception
    {
        try
        {
            return conn().prepareStatement(sql);
        }
        catch (SQLException e)
        {
            throw new TngSqlException(e, sql);
        }
    }

    public ResultSet executeQuery(PreparedStatement st) throws Exception
    {
        try
        {
            return st.executeQuery();
        }
        catch (SQLException e)
        {
            // The detail is the statement's toString, whose content depends on the driver.
            throw new TngSqlException(e, st.toString());
        }
    }

    public int executeUpdate(PreparedStatement st) throws Exception
    {
        try
        {
            return st.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new TngSqlException(e, st.toString());
        }
    }

    /** Vykona prikaz; vysledok sa cita cez {@code getResultSet()}. Statement sa zatvara cez {@link #close(Statement)}. */
    public Statement execStatement(String sql) throws Exception
    {
        // The caller owns the returned statement, with its result open. On failure it is closed
        // here before rethrowing; it may still be null if createStatement failed, which
        // close(Statement) ignores.
        Statement st = null;
        try
        {
            st = conn().createStatement();
            st.execute(sql);
            return st;
        }
        catch (SQLException e)
        {
            close(st);
            throw new TngSqlException(e, sql);
        }
    }

    /** Zatvori predchadzajuci statement a vykona novy prikaz. */
    public Statement execStatement(Statement previous, String sql) throws Exception
    {
        close(previous);
        return execStatement(sql);
    }

    /** Prikaz bez vysledku (DDL, DML). */
    public void exec(String sql) throws Exception
    {
        // Whatever execute returned is ignored, and the statement is closed at once.
        close(execStatement(sql));
    }

    /** Prvy stlpec prveho riadka alebo null; cele cisla ako BigDecimal (ako Oracle NUMBER). */
    public Object queryObject(String sql) throws Exception
    {
        Object[] row = queryObjects(sql);
        // Null both when there are no rows and when the first column is SQL NULL; callers cannot
        // tell these apart.
        return row == null ? null : row[0];
    }

    /** Prvy riadok ako pole alebo null. */
    public Object[] queryObjects(String sql) throws Exception
    {
        Statement st = execStatement(sql);
        try
        {
            ResultSet rs = st.getResultSet();
            if (!rs.next())
                return null;
            int n = rs.getMetaData().getColumnCount();
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++)
                row[i] = normalize(rs.getObject(i + 1));
            return row;
        }
        catch (SQLException e)
        {
            throw new TngSqlException(e, sql);
        }
        finally
        {
            close(st);
        }
    }

    private static Object normalize(Object o)
    {
        // Integer types returned by drivers such as H2 become BigDecimal, so callers see the same
        // Number type as for Oracle NUMBER: Long 5 becomes BigDecimal 5. BigDecimal, strings and
        // dates pass unchanged.
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
            return BigDecimal.valueOf(((Number) o).longValue());
        if (o instanceof BigInteger)
            return new BigDecimal((BigInteger) o);
        return o;
    }

    /** Cele cislo z prveho stlpca prveho riadka; prazdny vysledok alebo NULL je 0. */
    public int queryInt(String sql) throws Exception
    {
        Object o = queryObject(sql);
        // A non-numeric first column throws ClassCastException; BigDecimal 3.7 becomes 3 through
        // intValue.
        return o == null ? 0 : ((Number) o).intValue();
    }

    /** Prida prvy stlpec kazdeho riadka do zoznamu. */
    public void addQueryRows(List<String> target, String sql) throws Exception
    {
        Statement st = execStatement(sql);
        try
        {
            ResultSet rs = st.getResultSet();
            // Appends every row, including SQL NULL as null, without clearing the list first.
            while (rs.next())
                target.add(rs.getString(1));
        }
        catch (SQLException e)
        {
            throw new TngSqlException(e, sql);
        }
        finally
        {
            // Closing the statement also closes its result set.
            close(st);
        }
    }

    /** Zatvori statement (null sa ignoruje). */
    public void close(Statement st)
    {
        if (st == null)
            return;
        try
        {
            // A failure is only logged, so cleanup in finally blocks cannot hide an exception
            // already thrown.
            st.close();
        }
        catch (Throwable e)
        {
            TngUtilities.exceptionLog(e);
        }
    }

    /** Novy jedinecny kluc riadka (XX). */
    public static String getNewXx()
    {
        // The 36-character UUID text loses its four hyphens, leaving 32 uppercase hex characters.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /** Datum bez casu pre setDate; null zostava null. */
    public static java.sql.Date getSqlDateOnly(Date date)
    {
        return date == null ? null : new java.sql.Date(TngUtilities.dateOnly(date).getTime());
    }

    /** Datum a cas pre setTimestamp; null zostava null. */
    public static java.sql.Timestamp getSqlDateTime(Date date)
    {
        return date == null ? null : new java.sql.Timestamp(date.getTime());
    }
}
