package kasa.backwork;

import java.util.ArrayList;
import java.util.List;

import kasa.KasaShare;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.library.api.Api;

/**
 * Spúšťa práce na pozadí, každú vo vlastnom vlákne, s vlastným pripojením na lokálnu databázu.
 * Práce s lokálnou databázou sa na pripojení striedajú, ostatné bežia súbežne.
 */
public final class Backworks {

  private static final Backworks instance = new Backworks();

  public static Backworks getInstance() {
    return instance;
  }

  /** Práce, ktoré pracujú s lokálnou databázou. */
  private final Backwork[] worksLocal = {
    new BackworkExportDoc(), new BackworkExportLog(), new BackworkExportTer(), new BackworkCommand()
  };

  /** Práce len s centrálou. */
  private final Backwork[] worksRemote = {
    new BackworkApi(), new BackworkDownload(), new BackworkOrders()
  };

  private final List<Thread> threads = new ArrayList<>();
  private TngConnection connection = new TngConnection("Backworks session");

  private Backworks() {
  }

  public synchronized void setConnection(TngConnection connection) {
    this.connection = connection;
  }

  private synchronized TngConnection getConnection() {
    return connection;
  }

  public synchronized void start() {
    if (!threads.isEmpty()) return;
    for (Backwork w : worksRemote) startThread(w, false);
    for (Backwork w : worksLocal) startThread(w, true);
  }

  private void startThread(Backwork w, boolean local) {
    Thread t = new Thread(() -> loop(w, local), "Backwork " + w.getClass().getSimpleName());
    t.setDaemon(true);
    threads.add(t);
    t.start();
  }

  private void loop(Backwork w, boolean local) {
    try {
      while (true) {
        w.getStatus().waitForNextRun();
        TngConnection c = getConnection();
        Api api = KasaShare.getApi();
        try {
          if (local) {
            synchronized (c) {
              w.work(api, c);
            }
          } else {
            w.work(api, c);
          }
        } catch (InterruptedException e) {
          throw e;
        } catch (Throwable e) {
          w.getStatus().endWithError(api, e);
        }
      }
    } catch (InterruptedException e) {
      // ukoncenie programu
    }
  }

  /** Zastaví vlákna a zatvorí pripojenie prác. */
  public void stop() {
    List<Thread> list;
    synchronized (this) {
      list = new ArrayList<>(threads);
      threads.clear();
    }
    // bez Thread.interrupt: prerusenie by zatvorilo subor lokalnej databazy
    BackworkStatus.stopAll();
    for (Backwork w : getWorks()) w.getStatus().wakeup();
    for (Thread t : list) {
      try {
        t.join(3000);
      } catch (InterruptedException e) {
        TngUtilities.exceptionLog(e);
        break;
      }
    }
    getConnection().closeSilent();
  }

  /** Zruší chyby a spustí všetky práce (napr. po zmene nastavenia centrály). */
  public void invokeRestart() {
    for (Backwork w : getWorks()) w.restart();
  }

  public boolean isErrorRunningWorks() {
    for (Backwork w : getWorks()) {
      if (w.getStatus().isError()) return true;
    }
    return false;
  }

  /** Všetky práce v poradí zobrazenia. */
  public List<Backwork> getWorks() {
    List<Backwork> list = new ArrayList<>();
    for (Backwork w : worksRemote) list.add(w);
    for (Backwork w : worksLocal) list.add(w);
    return list;
  }

}
