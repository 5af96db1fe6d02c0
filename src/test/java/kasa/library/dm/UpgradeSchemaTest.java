/*
 * Opens a TngConnection on H2 in a JUnit temporary folder, which starts empty, and expects the
 * first readSchemaInfo to create the schema: project EKO, version equal to AppInfo.VERSION, a
 * pckasadokh table and two c_platby rows. The connection is closed in finally, so a failed
 * assertion still releases the database.
 */
package kasa.library.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.AppInfo;
import kasa.library.TngConnection;

class UpgradeSchemaTest
{
    @TempDir
    Path dir;

    @Test
    void emptyDatabaseGetsSchemaProjectAndVersion() throws Exception
    {
        TngConnection c = new TngConnection("Local session");
        c.setHost("h2:" + dir.toFile().getAbsolutePath());
        c.setService("kasa");
        c.setSchema("eko");
        c.setUser("eko");
        c.setPassword("eko");
        c.connect();
        try
        {
            SchemaInfo info = SchemaAccessorSql.readSchemaInfo(c);
            assertEquals("EKO", info.project);
            assertEquals(0, info.version.compareTo(AppInfo.VERSION));
            assertTrue(SchemaAccessorSql.existsTable(c, "pckasadokh"));
            assertEquals(2, c.queryInt("SELECT COUNT(*) FROM c_platby"));
            // druhe citanie uz databazu nevytvara
            assertEquals("EKO", SchemaAccessorSql.readSchemaInfo(c).project);
        }
        finally
        {
            c.close();
        }
    }
}
