package kasa.backwork;

import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.api.Api;
import kasa.library.api.DataInfo;
import kasa.library.dm.Version;

/**
 * Overuje spojenie s centrálou, zisťuje verziu centrálnej databázy a rozdiel času voči centrále.
 */
public final class BackworkApi implements Backwork {

  private static final BackworkStatus status = new BackworkStatus(Nat.x("Spojenie s centrálou"), 5, false);

  /** Rozdiel času nad túto hranicu sa ponúka na aktualizáciu. */
  private static final long TIME_DIFFERENCE_MAX = 2 * 60 * 1000L;

  private static volatile Version versionCentrala = null;
  private static volatile long timeDifference = 0;

  public static void wakeup() {
    status.wakeup();
  }

  /** Verzia centrálnej databázy, null ak ešte nie je zistená. */
  public static Version getVersionCentrala() {
    return versionCentrala;
  }

  /** Čas tohto počítača sa líši od času centrály. */
  public static boolean isTimeDifferent() {
    return Math.abs(timeDifference) > TIME_DIFFERENCE_MAX;
  }

  protected BackworkApi() {
  }

  @Override
  public void work(Api api, TngConnection connection) throws InterruptedException {
    if (!status.start(api)) {
      versionCentrala = null;
      return;
    }
    boolean waiting = api.isOffline() || versionCentrala == null;
    try {
      long before = System.currentTimeMillis();
      DataInfo info = api.loadInfo();
      long after = System.currentTimeMillis();
      timeDifference = info.oracleTime.getTime() - (before + after) / 2;
      versionCentrala = info.version;
      status.endSuccess(Nat.x("Centrála je pripojená, verzia %1", versionCentrala));
      if (waiting) Backworks.getInstance().invokeRestart(); // prace cakajuce na centralu alebo jej verziu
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

}
