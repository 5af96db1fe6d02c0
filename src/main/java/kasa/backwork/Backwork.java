package kasa.backwork;

import kasa.library.TngConnection;
import kasa.library.api.Api;

/**
 * Práca na pozadí, ktorú opakovane spúšťa {@link Backworks}.
 */
public interface Backwork {

  /**
   * Jedno vykonanie práce; api môže byť null (centrála nie je nakonfigurovaná),
   * connection je vlastné pripojenie prác na pozadí na lokálnu databázu.
   */
  void work(Api api, TngConnection connection) throws InterruptedException;

  /** Zruší chybu a spustí prácu čo najskôr. */
  void restart();

  BackworkStatus getStatus();

}
