/*
 * Manages the archive directory and writes ZIP backups whose data.sql entry holds INSERT
 * statements rebuilt from table rows. migrate moves older archives from the working directory into
 * it, and cfgArchive backs up tn_prm plus config.ini. dbsRemoveData first writes a backup of
 * documents, their row tables and log messages up to a date, then deletes those rows in one
 * transaction while document export is paused.
 */
package kasa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kasa.backwork.BackworkExportDoc;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Archív v priečinku "archiv": záloha konfigurácie a zálohy vymazaných údajov.
 * Zálohy sú ZIP súbory so skriptom INSERT príkazov (data.sql), ktorým sa dajú údaje vrátiť.
 */
public final class Archiver
{
  /**
   * Relative path, so it resolves against the process working directory.
   */
  static File DIR = new File("archiv");

  /**
   * Row tables linked to pckasadokh through xh; they are selected and deleted through the header
   * filter.
   */
  private static final String[] DOC_ROWS = {"pckasadokr", "pckasadokp", "pckasadokd"};


  private Archiver()
  {
  }


  /**
   * Pri štarte: pripraví priečinok archívu a presunie doň archívy, ktoré ležia v priečinku programu.
   */
  public static void migrate()
  {
    // If the directory is missing and cannot be created, the method only warns and moves nothing.
    if (!DIR.isDirectory() && !DIR.mkdirs()) {
      TngSwing.msgWarning(Nat.x("Nie je možné vytvoriť priečinok archívu %1", DIR.getAbsolutePath()));
      return;
    }
    // Matches only names made of cfg or dbs, an underscore, eight digits, an underscore, six
    // digits and .zip. listFiles returns null on an I/O error.
    File[] old = new File(".").listFiles(f -> f.isFile() && f.getName().matches("(cfg|dbs)_\\d{8}_\\d{6}\\.zip"));
    if (old == null)
      return;
    for (File f : old) {
      try {
        // Files.move without options fails when the target already exists. The error is logged,
        // the file stays where it is, and the remaining files are still moved.
        Files.move(f.toPath(), new File(DIR, f.getName()).toPath());
      } catch (Throwable e) {
        TngUtilities.exceptionLog(e);
      }
    }
  }


  /**
   * Záloha konfigurácie (parametre TN_PRM a config.ini), napr. po konverzii databázy.
   * Chyba sa len zobrazí.
   */
  public static void cfgArchive()
  {
    TngConnection connection = KasaShare.connectionLocal;
    try {
      File file = newArchiveFile("cfg");
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
        zip.putNextEntry(new ZipEntry("data.sql"));
        // The writer wraps the zip stream and is never closed on its own; flushing it before
        // closeEntry pushes its buffered characters into the entry.
        Writer w = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
        // A null filter exports the whole table.
        writeInserts(connection, w, "tn_prm", null);
        w.flush();
        zip.closeEntry();
        File ini = new File("config.ini");
        if (ini.isFile()) {
          zip.putNextEntry(new ZipEntry(ini.getName()));
          zip.write(Files.readAllBytes(ini.toPath()));
          zip.closeEntry();
        }
      }
    } catch (Throwable e) {
      TngSwing.exceptionShow(new Exception(Nat.x("Chyba pri zálohovaní konfigurácie"), e));
    }
  }


  /**
   * Vymaže doklady a správy do dátumu vrátane; predtým ich zálohuje do archívu.
   */
  public static void dbsRemoveData(Date dateTo) throws Exception
  {
    TngConnection connection = KasaShare.connectionLocal;
    String fltDoc = Filter.dateTo("datum", dateTo);
    // Row tables are filtered by their header's xx, so the subquery still needs the headers to
    // exist. That is why headers are deleted only after the row tables.
    String fltRows = "xh IN (SELECT xx FROM pckasadokh WHERE " + fltDoc + ")";
    // Log rows are compared by the calendar day of cas, so every message from dateTo itself is
    // included.
    String fltLog = Filter.dateTo("TRUNC(cas)", dateTo);
    File file = newArchiveFile("dbs");
    // Pauses document export for both the backup and the delete; the finally block resumes it even
    // when either step fails.
    BackworkExportDoc.pause();
    try {
      // The ZIP is fully written and closed before any delete. If writing fails, the exception
      // propagates and nothing is deleted.
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
        zip.putNextEntry(new ZipEntry("data.sql"));
        Writer w = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
        writeInserts(connection, w, "pckasadokh", fltDoc);
        for (String t : DOC_ROWS)
          writeInserts(connection, w, t, fltRows);
        writeInserts(connection, w, "pckasalog", fltLog);
        w.flush();
        zip.closeEntry();
      }
      try {
        // All deletes share one transaction, rolled back and rethrown on any failure so no table
        // is left partly emptied.
        for (String t : DOC_ROWS)
          connection.exec("DELETE FROM " + t + " WHERE " + fltRows);
        connection.exec("DELETE FROM pckasadokh WHERE " + fltDoc);
        connection.exec("DELETE FROM pckasalog WHERE " + fltLog);
        connection.commit();
      } catch (Throwable e) {
        connection.rollback();
        throw e;
      }
    } finally {
      BackworkExportDoc.unpause();
    }
    // Records the removal and the backup path as a message only after the delete has committed.
    MessageUtilities.saveAndCommit("ARCHIV", 0, Nat.x("Vymazanie starých údajov"),
        Nat.x("Vymazané údaje do %1, záloha %2", TngUtilities.dateToStr(dateTo), file.getAbsolutePath()), true);
  }


  private static File newArchiveFile(String prefix)
  {
    DIR.mkdirs();
    // The name carries the prefix and a timestamp to the second, in the pattern yyyyMMdd_HHmmss.
    return new File(DIR, prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip");
  }


  /** Zapíše riadky tabuľky ako INSERT príkazy */
  static void writeInserts(TngConnection connection, Writer w, String table, String filter) throws Exception
  {
    Statement st = null;
    try {
      st = connection.execStatement("SELECT * FROM " + table + (filter == null ? "" : " WHERE " + filter));
      ResultSet rs = st.getResultSet();
      ResultSetMetaData md = rs.getMetaData();
      StringBuilder head = new StringBuilder("INSERT INTO ").append(table).append('(');
      // The column list comes from the result metadata once and is reused as the prefix of every
      // row's statement.
      for (int i = 1; i <= md.getColumnCount(); i++)
        head.append(i > 1 ? "," : "").append(md.getColumnName(i));
      head.append(") VALUES(");
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      while (rs.next()) {
        StringBuilder line = new StringBuilder(head);
        for (int i = 1; i <= md.getColumnCount(); i++) {
          Object v = rs.getObject(i);
          if (i > 1)
            line.append(',');
          // SQL nulls become NULL, and BigDecimal uses toPlainString so 1E+3 is written as 1000.
          // Dates, including timestamps, become TIMESTAMP literals to the second. Other values are
          // quoted with single quotes doubled, so it's becomes 'it''s'.
          if (v == null)
            line.append("NULL");
          else if (v instanceof Number)
            line.append(v instanceof BigDecimal ? ((BigDecimal)v).toPlainString() : v.toString());
          else if (v instanceof Date)
            line.append("TIMESTAMP '").append(fmt.format((Date)v)).append('\'');
          else
            line.append('\'').append(v.toString().replace("'", "''")).append('\'');
        }
        // Writes one statement per line, each ending in ";\n".
        w.write(line.append(");\n").toString());
      }
    } finally {
      connection.close(st);
    }
  }

}
