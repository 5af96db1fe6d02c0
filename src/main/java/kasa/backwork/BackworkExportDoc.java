/*
 * Background job that uploads local receipts waiting in pckasadokh (flgstav 'E') to the central
 * API. It marks each one 'X' and stores the id that comes back in flgodpis. In the same pass it
 * sends pending fiscal codes (xuo 'FIK_NEEXPORTOVANY') and marks them 'FIK'. Each row is committed
 * on its own, so a failure leaves the earlier rows exported. The static status is shared, so
 * wakeup, pause and unpause can act on the job from elsewhere.
 */
package kasa.backwork;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngLogFile;
import kasa.library.api.Api;
import kasa.library.api.ApiPckasa;

public final class BackworkExportDoc implements Backwork {

  // ------------------------------------------------------------------------
  // ---- constants ----
  // ------------------------------------------------------------------------

  private static final BackworkStatus status = new BackworkStatus(Nat.x("Export dokladov do centrály"), 30, true);

  // ------------------------------------------------------------------------
  // ---- utilities ----
  // ------------------------------------------------------------------------

  public static void wakeup() {
    status.wakeup();
  }

  public static void pause() {
    status.pause();
  }

  public static void unpause() {
    status.unpause();
  }

  // ------------------------------------------------------------------------
  // ---- constructors ----
  // ------------------------------------------------------------------------

  protected BackworkExportDoc() {
  }

  // ------------------------------------------------------------------------
  // ---- Backwork ----
  // ------------------------------------------------------------------------

  @Override
  public void work(Api api, TngConnection connection) throws InterruptedException {
    // The version check and start both gate the pass, and either one returning false skips it.
    if (!status.checkVersionsBeforeStart(api)) return;
    if (!status.start(api)) return;
    try {
      // Fail early when the local database is down, before any API call is made.
      if (!connection.isConnected()) throw new Exception(Nat.x("Nepripojená lokálna databáza"));

      int exported = exportDocs(api, connection);
      // FIK updates run only if exportDocs did not throw, and the total below adds both counts.
      int fixed = updateFiks(api, connection);
      int total = exported + fixed;
      status.endSuccess(total == 0 ? Nat.x("Žiaden doklad pre export") :Nat.x("Vyexportované doklady, počet: %1", total));
    } catch (Throwable e) {
      status.endWithError(api, e);
    }
  }

  @Override
  public void restart() {
    status.restart();
  }

  @Override
  public BackworkStatus getStatus() {
    return status;
  }

  // ------------------------------------------------------------------------
  // ---- implementacia ----
  // ------------------------------------------------------------------------

  private int exportDocs(Api api, TngConnection connection) throws Exception {
    PreparedStatement stUpdate = null;
    Statement stSelect = null;
    int count = 0;
    int current = 0;
    TngLogFile log = null;
    try {
      stUpdate = connection.prepareStatement("UPDATE pckasadokh SET flgstav='X',flgodpis=? WHERE xx=?");
      // count(*) over() repeats the total on every row, so the first row supplies the denominator
      // for progress. Receipts are sent newest first, by date and number.
      stSelect = connection.execStatement("SELECT count(*) over(), xx FROM pckasadokh WHERE flgstav='E' ORDER BY datum DESC,cdok DESC");
      ResultSet rs = stSelect.getResultSet();

      while (true) {
        if (!rs.next()) break;
        // The log opens lazily on the first row, so an empty pass writes no export log.
        if (current == 0) {
          count = rs.getInt(1);
          log = new TngLogFile();
          log.setPureAppend(true);
          log.open("export");
        }
        String xx = rs.getString(2);
        status.setInfo(Nat.x("Export dokladu %1 z %2", ++current, count));
        log.write(Nat.x("Doklad %1", xx));
        // The central id returned by the export is saved into flgodpis on the same row.
        String dlxx = ApiPckasa.exportDoklad(api, connection, xx);
        stUpdate.setString(1, dlxx);
        stUpdate.setString(2, xx);
        connection.executeUpdate(stUpdate);
        // Committing per row keeps finished exports even if a later one fails.
        connection.commit();
        log.write(Nat.x("ok"));
        // The stop check comes after the commit, so a stopped pass leaves no row half-marked. The
        // return value counts the rows handled.
        if (status.needStop()) break;
      }
      return current;
    } catch (Throwable e) {
      // The error is logged, then rethrown so work can record it with endWithError.
      if (log != null) log.writeError(e);
      throw e;
    } finally {
      connection.close(stUpdate);
      connection.close(stSelect);
      if (log != null) log.close();
    }
  }

  private int updateFiks(Api api, TngConnection connection) throws Exception {
    PreparedStatement stUpdate = null;
    Statement stSelect = null;
    int count = 0;
    int current = 0;
    TngLogFile log = null;

    try {
      stUpdate = connection.prepareStatement("UPDATE pckasadokh SET xuo='FIK' WHERE xx=?");
      // Unlike receipts, fiscal codes go oldest first.
      stSelect = connection.execStatement("SELECT count(*) over(),xx,fik FROM pckasadokh WHERE xuo='FIK_NEEXPORTOVANY' ORDER BY datum,cdok");
      ResultSet rs = stSelect.getResultSet();

      while (true) {
        if (!rs.next()) break;
        if (current == 0) {
          count = rs.getInt(1);
          log = new TngLogFile();
          log.setPureAppend(true);
          log.open("export");
        }
        String xx = rs.getString(2);
        String fik = rs.getString(3);
        status.setInfo(Nat.x("Aktualizácia UID %1 z %2", ++current, count));
        log.write(Nat.x("UID dokladu %1", xx));
        // The code is sent before the local flag changes. If the update fails afterwards, the row
        // stays pending and is sent again on a later pass.
        ApiPckasa.updateFik(api, xx, fik);
        stUpdate.setString(1, xx);
        connection.executeUpdate(stUpdate);
        connection.commit();
        log.write(Nat.x("ok"));
        if (status.needStop()) break;
      }
      return current;
    } catch (Throwable e) {
      if (log != null) log.writeError(e);
      throw e;
    } finally {
      connection.close(stUpdate);
      connection.close(stSelect);
      if (log != null) log.close();
    }
  }

}
