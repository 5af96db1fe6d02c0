/*
 * Saves a parameter tree to the database and loads it into a new tree. After one subtree is
 * cleared and saved again, the keys it lost must be gone from the stored data, while the other
 * branches are still read back.
 */
package kasa.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.library.dm.SchemaAccessorSql;

class TngPrmSqlTest
{
    @TempDir
    Path dir;

    @Test
    void treeRoundTripAndRemovedKeysDeleted() throws Exception
    {
        TngConnection c = TngConnectionTest.open(dir.toFile(), "Local session");
        try
        {
            SchemaAccessorSql.readSchemaInfo(c);
            TngPrmTree root = new TngPrmTree("Kasa");
            TngPrmTree p = root.getSubParams("Predajna");
            p.setString("PredajnaKod", "P01");
            p.setInt("Infix", 7);
            // A name containing a slash gives two nesting levels, which is why the load below
            // reads Fiskal and then Trening.
            root.getSubParams("Zariadenia").getSubParams("Fiskal/Trening").setString("Scale", "0,5");
            // "0,5" is stored as text with a decimal comma and must come back as the BigDecimal
            // 0.5.
            TngPrmSql.saveWithCommit(c, root, true);
            // A single key can be loaded by its full slash-separated path.
            assertEquals("P01", TngPrmSql.load(c, "Kasa/Predajna/PredajnaKod"));

            p.clear();
            p.setBoolean("Zobrazit", true);
            // Saving only subtree p after clear() must delete PredajnaKod and Infix and store
            // Zobrazit.
            TngPrmSql.saveWithCommit(c, p, true);

            TngPrmTree loaded = new TngPrmTree("Kasa");
            TngPrmSql.load(c, loaded);
            assertNull(loaded.getSubParams("Predajna").getString("PredajnaKod"));
            // Infix is no longer stored, so the default -1 comes back.
            assertEquals(-1, loaded.getSubParams("Predajna").getInt("Infix", -1));
            assertTrue(loaded.getSubParams("Predajna").getBoolean("Zobrazit", false));
            assertEquals(new BigDecimal("0.5"), loaded.getSubParams("Zariadenia").getSubParams("Fiskal").getSubParams("Trening").getBigDecimal("Scale", BigDecimal.ONE));
        }
        finally
        {
            c.close();
        }
    }
}
