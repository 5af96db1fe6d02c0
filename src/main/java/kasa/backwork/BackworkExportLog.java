/*
 * Background job that sends unexported rows of pckasalog to the central API, oldest first, and
 * sets exportovane to 'A' on each. Every row is committed on its own, and progress and the result
 * go to a shared static status. wakeup lets other code prompt the job through that status.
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

public final class BackworkExportLog implements Backwork {

  // ------------------------------------------------------------------------
  // ---- constants ----
  // ------------------------------------------------------------------------

  private static final BackworkStatus status = new BackworkStatus(Nat.x("Export správ do centrály"), 30, true);

  // ------------------------------------------------------------------------
  // ---- utilities ----
  // ------------------------------------------------------------------------

  public static void wakeup() {
    status.wakeup();
  }

  // ------------------------------------------------------------------------
  // ---- constructors ----
  // ------------------------------------------------------------------------

  protected BackworkExportLog() {
  }

  // ------------------------------------------------------------------------
  // ---- Backwork ----
  // ------------------------------------------------------------------------

  @Override
  public void work(Api api, TngConnection connection) throws InterruptedException {
    // The pass runs only if the version check and then start both succeed.
    if (!status.checkVersionsBeforeStart(api)) return;
    if (!status.start(api)) return;
    try {
      // Stop before any upload when the local database is not connected.
      if (!connection.isConnected()) throw new Exception(Nat.x("Nepripojená lokálna databáza"));
      int exported = export(api, connection);
      status.endSuccess(exported == 0 ? Nat.x("Žiadna správa pre export") : Nat.x("Vyexportované správy, počet: %1", exported));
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

  private int export(Api api, TngConnection connection) throws Exception {
    PreparedStatement stUpdate = null;
    Statement stSelect = null;
    int count = 0;
    int current = 0;
    TngLogFile log = null;
    try {
      stUpdate = connection.prepareStatement("UPDATE pckasalog SET exportovane='A' WHERE xx=?");
      // A null exportovane marks pending rows. count(*) over() gives the total on every row for
      // the progress text.
      stSelect = connection.execStatement("SELECT count(*) over(), xx FROM pckasalog WHERE exportovane IS NULL ORDER BY cas");
      ResultSet rs = stSelect.getResultSet();

      while (true) {
        if (!rs.next()) break;
        // The log opens only when the first row exists, so an empty pass leaves no log.
        if (current == 0) {
          count = rs.getInt(1);
          log = new TngLogFile();
          log.setPureAppend(true);
          log.open("export");
        }
        String xx = rs.getString(2);
        status.setInfo(Nat.x("Export správy %1 z %2", ++current, count));
        log.write(Nat.x("Správa %1", xx));
        // The upload comes before the local flag. A failure between the two leaves the row
        // pending, and it is sent again next time.
        ApiPckasa.exportPckasaLog(api, connection, xx);
        stUpdate.setString(1, xx);
        connection.executeUpdate(stUpdate);
        // The per-row commit keeps completed exports if a later row fails.
        connection.commit();
        log.write(Nat.x("ok"));
        // Stopping is checked only after a row is committed.
        if (status.needStop()) break;
      }
      return current;
    } catch (Throwable e) {
      // The error is written to the log, then rethrown so work records it.
      if (log != null) log.writeError(e);
      throw e;
    } finally {
      connection.close(stUpdate);
      connection.close(stSelect);
      if (log != null) log.close();
    }
  }

}
