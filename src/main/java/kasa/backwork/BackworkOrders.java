/*
 * Background job, run every minute while the central server is online, that asks it through a
 * named SQL query for this store's number of pending orders and keeps the result in a static field
 * for the status bar. Whenever the count can't be obtained it becomes Integer.MIN_VALUE, meaning
 * unknown.
 */
package kasa.backwork;

import java.util.HashMap;

import kasa.KasaShare;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.api.Api;
import kasa.library.api.ApiSql;
import kasa.library.api.Values;

/**
 * Zisťuje z centrály počet nevybavených objednávok predajne pre stavový riadok.
 */
public final class BackworkOrders implements Backwork {

  private static final BackworkStatus status = new BackworkStatus(Nat.x("Počet objednávok"), 1, true);

  /**
   * Written by the job thread and read by the UI, hence volatile.
   */
  private static volatile int count = Integer.MIN_VALUE;

  /** Počet nevybavených objednávok, Integer.MIN_VALUE ak nie je známy. */
  public static int getCount() {
    return count;
  }

  public static void pause() {
    status.pause();
  }

  public static void unpause() {
    status.unpause();
    // Waking after unpause refreshes the count at once instead of after the rest of the one-minute
    // interval.
    status.wakeup();
  }

  protected BackworkOrders() {
  }

  @Override
  public void work(Api api, TngConnection connection) throws InterruptedException {
    if (!status.start(api)) {
      // No API or an offline server makes the count unknown rather than keeping a stale value.
      count = Integer.MIN_VALUE;
      return;
    }
    try {
      HashMap<String, String> parameters = new HashMap<>();
      parameters.put("name", "orders_count");
      parameters.put("folder", "pckasa");
      parameters.put("xp", KasaShare.config.predajnaKod);
      Values values = ApiSql.selectOneRow(api, parameters);
      // No row counts as zero orders; a missing column also gives 0.
      count = values == null ? 0 : values.getInt("pocet", 0);
      status.endSuccess(Nat.x("Nevybavené objednávky, počet: %1", count));
    } catch (Throwable e) {
      count = Integer.MIN_VALUE;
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
