/*
 * Background job that asks the central API for pending commands for this register one row at a
 * time. It runs each command locally and confirms the outcome back. It stops when no row is
 * returned or a stop is requested. All instances share one static status, which reports progress
 * and the final message.
 */
package kasa.backwork;

import java.util.HashMap;

import kasa.Command;
import kasa.CommandUtilities;
import kasa.KasaShare;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiPckasa;
import kasa.library.api.ApiSql;
import kasa.library.api.Values;

public final class BackworkCommand implements Backwork {

  // ------------------------------------------------------------------------
  // ---- constants ----
  // ------------------------------------------------------------------------

  private static final BackworkStatus status = new BackworkStatus(Nat.x("Príjem príkazov z centrály"), 3, true);

  // ------------------------------------------------------------------------
  // ---- constructors ----
  // ------------------------------------------------------------------------

  protected BackworkCommand() {
  }

  // ------------------------------------------------------------------------
  // ---- Backwork ----
  // ------------------------------------------------------------------------

  @Override
  public void work(Api api, TngConnection connection) throws InterruptedException {
    // When start refuses, the whole pass is skipped.
    if (!status.start(api)) return;
    try {
      int countExecuted = 0;
      HashMap<String, String> parameters = new HashMap<String, String>();
      // The same query name, folder and register code are sent on every pass. The loop ends only
      // when selectOneRow returns null or status.needStop() is true.
      parameters.put("name", "command_actual");
      parameters.put("folder", "pckasa");
      parameters.put("kasa", KasaShare.config.kasaKod);

      do {
        Values values = ApiSql.selectOneRow(api, parameters);
        if (values == null) break;

        Command command = new Command(values);
        // Failures from running the command come back in command.execError, which is cut to 250
        // characters before it is confirmed.
        CommandUtilities.executeSafe(command, api, connection);

        countExecuted++;
        ApiPckasa.confirmCommand(api, command.id, command.execUser, TngUtilities.strTruncate(command.execError, 250));

      } while (!status.needStop());
      // The message counts the commands run in this pass, or says that there was none.
      status.endSuccess(countExecuted == 0 ? Nat.x("Žiaden nový príkaz") : Nat.x("Vykonané príkazy, počet: %1", countExecuted));
    } catch (Throwable e) {
      // Any Throwable, including API errors, ends the pass with an error status instead of
      // propagating.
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

}
