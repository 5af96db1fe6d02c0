/*
 * Checks that archiving by a cutoff day copies old documents, their rows and log messages into a
 * zip of SQL statements, deletes them from the database, and leaves newer data in place. The test
 * then replays the zipped statements to show the archive can restore what was removed.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.library.TngConnection;

class ArchiverTest
{
  @Test
  void dbsRemoveDataBacksUpAndDeletesOldDocumentsAndMessages(@TempDir Path dir) throws Exception
  {
    TngConnection c = VoucherCenaTest.openDb(dir);
    // Archiver.dbsRemoveData takes no connection, so the shared local connection is pointed at the
    // test database first.
    KasaShare.connectionLocal = c;
    // Redirecting the archive folder into the temporary directory makes the listFiles check below
    // see only this run's zip.
    Archiver.DIR = dir.resolve("archiv").toFile();
    c.exec("INSERT INTO pckasadokh(xx,datum,cdok,poznamka) VALUES('OLD',DATE '2024-01-10',1,'O''Brien')");
    c.exec("INSERT INTO pckasadokr(xx,xh,kod) VALUES('R1','OLD','PIVO')");
    c.exec("INSERT INTO pckasadokh(xx,datum,cdok) VALUES('NEW',DATE '2024-03-01',2)");
    // The message is timed in the evening of the cutoff day, yet it is expected to be removed, so
    // the cutoff includes that whole day.
    c.exec("INSERT INTO pckasalog(xx,cas,kod,uroven) VALUES('L1',TIMESTAMP '2024-01-31 18:00:00','START',0)");
    c.commit();

    Archiver.dbsRemoveData(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31"));

    assertEquals(1, c.queryInt("SELECT COUNT(*) FROM pckasadokh"));
    assertEquals(0, c.queryInt("SELECT COUNT(*) FROM pckasadokr"));
    assertEquals(0, c.queryInt("SELECT COUNT(*) FROM pckasalog WHERE xx='L1'"));
    File[] zips = Archiver.DIR.listFiles();
    assertEquals(1, zips.length);
    try (ZipFile zip = new ZipFile(zips[0])) {
      String sql = new String(zip.getInputStream(zip.getEntry("data.sql")).readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(sql.contains("'O''Brien'"));
      assertTrue(sql.contains("INSERT INTO pckasadokr"));
      // The newer document must not appear in the archive.
      assertFalse(sql.contains("'NEW'"));
      // záloha sa dá vrátiť
      for (String line : sql.split(";\n"))
        if (!line.isEmpty())
          c.exec(line);
    }
    // Replaying the archive restores the old header next to the kept new one, giving two.
    assertEquals(2, c.queryInt("SELECT COUNT(*) FROM pckasadokh"));
    c.close();
  }
}
