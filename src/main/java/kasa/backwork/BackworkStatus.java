package kasa.backwork;

import kasa.AppInfo;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.dm.Version;

/**
 * Stav práce na pozadí: plánovanie (interval, prebudenie, pozastavenie),
 * priebeh a výsledok posledného vykonania pre stavový riadok.
 */
public final class BackworkStatus {

  private final String name;
  private final long intervalMillis;
  private final boolean needOnline;

  /** Program končí: práce dokončia rozpracované a skončia. */
  private static volatile boolean stopping = false;

  private boolean wakeup = true; // prvé vykonanie hneď po štarte
  private boolean paused = false;

  private volatile String info = "";
  private volatile String error = null;
  /** Čas konca posledného vykonania, 0 počas behu. */
  private volatile long endMillis = 0;

  /**
   * @param name názov práce
   * @param intervalMinutes po koľkých minútach sa práca opakuje
   * @param needOnline práca sa spúšťa len pri pripojenej centrále
   */
  public BackworkStatus(String name, int intervalMinutes, boolean needOnline) {
    this.name = name;
    this.intervalMillis = intervalMinutes * 60000L;
    this.needOnline = needOnline;
  }

  // ------------------------------------------------------------------------
  // ---- planovanie ----
  // ------------------------------------------------------------------------

  public synchronized void wakeup() {
    wakeup = true;
    notifyAll();
  }

  public synchronized void pause() {
    paused = true;
  }

  public synchronized void unpause() {
    paused = false;
    notifyAll();
  }

  private synchronized boolean isPaused() {
    return paused;
  }

  public void restart() {
    error = null;
    wakeup();
  }

  /**
   * Čaká na prebudenie alebo uplynutie intervalu; počas pozastavenia nepustí.
   */
  synchronized void waitForNextRun() throws InterruptedException {
    long end = System.currentTimeMillis() + intervalMillis;
    while (true) {
      if (stopping) throw new InterruptedException();
      long now = System.currentTimeMillis();
      if (!paused && (wakeup || now >= end)) break;
      wait(paused ? 0 : end - now);
    }
    wakeup = false;
  }

  // ------------------------------------------------------------------------
  // ---- priebeh ----
  // ------------------------------------------------------------------------

  /**
   * Overí, že je známa verzia centrály a že centrála poskytuje API, ktoré program vyžaduje.
   */
  public boolean checkVersionsBeforeStart(Api api) {
    if (api == null) return start(api);
    Version version = BackworkApi.getVersionCentrala();
    if (version == null) {
      setInfo(Nat.x("Čaká sa na zistenie verzie centrály"));
      BackworkApi.wakeup();
      return false;
    }
    if (version.compareTo(AppInfo.API_VERSION) < 0) {
      error = Nat.x("Centrála má verziu %1, program vyžaduje verziu aspoň %2", version, AppInfo.API_VERSION);
      setEnd(error);
      return false;
    }
    return true;
  }

  /**
   * Začiatok vykonania; false, ak práca teraz nemôže bežať (nie je centrála).
   */
  public boolean start(Api api) {
    if (api == null) {
      error = null;
      setEnd(Nat.x("Centrála nie je nakonfigurovaná"));
      return false;
    }
    if (needOnline && api.isOffline()) {
      setEnd(Nat.x("Centrála nie je pripojená"));
      return false;
    }
    setInfo(Nat.x("Prebieha"));
    return true;
  }

  public void setInfo(String info) {
    endMillis = 0;
    this.info = info;
  }

  private void setEnd(String info) {
    this.info = info;
    endMillis = System.currentTimeMillis();
  }

  /** Práca má skončiť čím skôr (pozastavenie alebo ukončenie programu). */
  public boolean needStop() {
    return stopping || isPaused();
  }

  static void stopAll() {
    stopping = true;
  }

  public void endSuccess(String info) {
    error = null;
    setEnd(info);
  }

  public void endWithError(Api api, Throwable e) {
    TngUtilities.exceptionLog(e);
    error = TngUtilities.exceptionText(e);
    setEnd(error);
    if (api != null && needOnline) BackworkApi.wakeup(); // overit spojenie s centralou
  }

  // ------------------------------------------------------------------------
  // ---- stav pre zobrazenie ----
  // ------------------------------------------------------------------------

  public String getName() {
    return name;
  }

  /** Text posledného výsledku s časom, počas behu jeho priebeh. */
  public String getInfo() {
    long t = endMillis;
    return t == 0 ? info : TngUtilities.dateTimeToStr(t) + "  " + info;
  }

  public boolean isError() {
    return error != null;
  }

}
