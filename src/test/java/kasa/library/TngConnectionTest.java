/*
 * Before each test, opens a TngConnection on a database in a per-test temp directory and reads the
 * schema info; after each test, closes it. The tests check prepared inserts with a ROWNUM query,
 * whether a second session sees committed rows, and the unique-violation flag. The static open
 * helper is also used by TngPrmSqlTest.
 */
package kasa.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.library.dm.SchemaAccessorSql;

class TngConnectionTest
{
    @TempDir
    Path dir;
    private TngConnection connection;

    /**
     * Every session opened on the same directory with these settings reaches the same data, as
     * secondSessionSeesCommittedData shows.
     */
    static TngConnection open(File dir, String name) throws Exception
    {
        TngConnection c = new TngConnection(name);
        c.setHost("h2:" + dir.getAbsolutePath());
        c.setService("kasa");
        c.setSchema("eko");
        c.setUser("eko");
        c.setPassword("eko");
        c.connect();
        return c;
    }

    @BeforeEach
    void setUp() throws Exception
    {
        connection = open(dir.toFile(), "Local session");
        SchemaAccessorSql.readSchemaInfo(connection);
    }

    @AfterEach
    void tearDown()
    {
        connection.close();
    }

    @Test
    void oracleRownumStatementOfTerminalUtilities() throws Exception
    {
        PreparedStatement st = connection.prepareStatement("INSERT INTO pckasaterminal(cas,urcenie,dokument,xx) VALUES(?,?,?,?)");
        try
        {
            for (int i = 1; i <= 3; i++)
            {
                // The rows differ only in the day of the month, 1 to 3, so the newest row is doc3.
                st.setTimestamp(1, TngConnection.getSqlDateTime(new GregorianCalendar(2024, 5, i, 10, 0).getTime()));
                st.setString(2, "A");
                st.setString(3, "doc" + i);
                st.setString(4, TngConnection.getNewXx());
                connection.executeUpdate(st);
            }
        }
        finally
        {
            // The statement is closed through the connection even when an insert throws.
            connection.close(st);
        }
        connection.commit();
        // The subquery sorts newest first and rownum=1 keeps the first row, so this query form
        // must work on this database.
        assertEquals("doc3", connection.queryObject("SELECT dokument FROM(SELECT dokument FROM pckasaterminal ORDER BY cas DESC,urcenie DESC) WHERE rownum=1"));
        // COUNT(*) comes back as a BigDecimal, so the expected value is BigDecimal 3.
        assertEquals(BigDecimal.valueOf(3), connection.queryObject("SELECT COUNT(*) FROM pckasaterminal"));
    }

    @Test
    void secondSessionSeesCommittedData() throws Exception
    {
        connection.exec("INSERT INTO c_sklady(xx,nazov) VALUES('S1','Sklad')");
        // Committed before the second session opens, so that session's count can see the row.
        connection.commit();
        TngConnection backworks = open(dir.toFile(), "Backworks session");
        try
        {
            assertEquals(1, backworks.queryInt("SELECT COUNT(*) FROM c_sklady WHERE " + Filter.equals("xx", "S1")));
            // MAX over an empty table is returned as 0 by queryInt.
            assertEquals(0, backworks.queryInt("SELECT MAX(cdok) FROM pckasadokh"));
        }
        finally
        {
            backworks.close();
        }
    }

    @Test
    void duplicateKeyIsUniqueViolation() throws Exception
    {
        connection.exec("INSERT INTO tovary(xx,nazov) VALUES('T1','A')");
        // The second insert with the same key must throw a TngSqlException flagged as a unique
        // violation.
        TngSqlException e = assertThrows(TngSqlException.class, () -> connection.exec("INSERT INTO tovary(xx,nazov) VALUES('T1','B')"));
        assertTrue(e.isUniqueViolation());
        // Rolls back the first insert, which was never committed.
        connection.rollback();
    }
}
