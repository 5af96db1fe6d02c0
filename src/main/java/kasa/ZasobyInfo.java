/*
 * Keeps an ordered list of stock locations read from the local c_sklady table, each with a
 * visibility flag, and saves the order and flags under each stock's code in a TngPrmTree.
 * loadFromParams must run first, since it fills the shared stocks array that every other instance
 * method reads. loadSkladyAll reads the rows and loadFromParams places them by their saved
 * positions. saveToParams writes the order back, and loadVisibleValues copies the visible stocks
 * and fills in their central quantities.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kasa.library.TngConnection;
import kasa.library.TngPrmTree;
import kasa.library.TngUtilities;

public class ZasobyInfo {

  // ------------------------------------------------------------------------
  // ---- Stock ----
  // ------------------------------------------------------------------------

  public static class Stock {
    private final String code;
    private final String descr;
    public final String label;
    public boolean visible;
    public BigDecimal value;

    public Stock(String code, String descr) {
      this.code = code;
      this.descr = descr;
      // With an empty descr, code "01" gives the label "(01)". With descr "Main" it gives "Main
      // (01)". A new stock starts hidden until loadStockFromParam reads its saved flag.
      this.label = TngUtilities.isEmpty(descr) ? "(" + code + ")" : descr + " (" + code + ")";
      this.visible = false;
    }

    public Stock(String code, String descr, String label, boolean visible) {
      this.code = code;
      this.descr = descr;
      this.label = label;
      this.visible = visible;
    }

    /**
     * The copy has a null value, so loadVisibleValues fills quantities into copies and leaves the
     * shared stocks array unchanged.
     */
    private Stock duplicateWithUnknownValue() {
      return new Stock(code, descr, label, visible);
    }

    @Override
    public String toString() {
      return label;
    }
  }

  /**
   * This is null until loadFromParams runs; count, getItems and the other instance methods would
   * throw on it before then.
   */
  private Stock[] stocks;

  // ------------------------------------------------------------------------
  // ---- static utilities ----
  // ------------------------------------------------------------------------

  public static boolean isEnabled() {
    // Enabled only when the configured stock mode is not STAV_ZASOB_NONE and KasaShare.isApi() is
    // true.
    return (KasaShare.config.stavZasob != Config.STAV_ZASOB_NONE) && KasaShare.isApi();
  }

  // ------------------------------------------------------------------------
  // ---- interface ----
  // ------------------------------------------------------------------------

  public int count(){
    return stocks.length;
  }

  public Stock[] getItems() {
    return stocks;
  }

  public boolean changePosition(int oldPosition, int newPosition) {
    if (oldPosition < 0 || oldPosition >= stocks.length) return false;
    if (newPosition < 0 || newPosition >= stocks.length) return false;
    // This swaps two entries rather than shifting the others. Swapping 0 and 2 in [A,B,C] gives
    // [C,B,A]. An index out of range returns false and changes nothing.
    if (oldPosition == newPosition) return true;
    Stock temp = stocks[newPosition];
    stocks[newPosition] = stocks[oldPosition];
    stocks[oldPosition] = temp;
    return true;
  }

  public void setVisibleAll(boolean visible) {
    for (int i = 0; i < stocks.length; i++) {
      stocks[i].visible =  visible;
    }
  }

  public boolean isAnyVisible() {
    for (int i = 0; i < stocks.length; i++) {
      if (stocks[i].visible) return true;
    }
    return false;
  }

  public void saveToParams(TngPrmTree params) {
    // Clearing first means a code that is no longer listed keeps no stale entry.
    params.clear();
    for (int i = 0; i < stocks.length; i++) {
      saveStockToParams(params, stocks[i], i);
    }
  }

  private void saveStockToParams(TngPrmTree params, Stock stock, int pozicia) {
    TngPrmTree p = params.getSubParams(stock.code);
    p.setBoolean("Zobrazit", stock.visible);
    // Positions are stored 1-based, because 0 is the default that loadStockFromParam returns when
    // nothing was saved.
    p.setInt("Pozicia", pozicia + 1);
  }

  public void loadFromParams(TngPrmTree params) throws Exception {
    ArrayList<Stock> all = loadSkladyAll();
    int count = all.size();
    Stock[] newStocks = new Stock[count];
    Stock[] badStocks = new Stock[count];
    int bads = 0;
    // Each stock goes either to its saved slot, if that slot is in range and still free, or to
    // badStocks. For example, A saved at 1, B also at 1 and C unsaved put A in slot 0 and send B
    // and C to badStocks.
    for (int i = 0; i < count; i++) {
      Stock stock = all.get(i);
      int position = loadStockFromParam(params, stock) - 1;
      if (position >= 0 && position < count && newStocks[position] == null) {
        newStocks[position] = stock;
      } else {
        badStocks[bads++] = stock;
      }
    }
    bads = 0;
    // The empty slots equal the leftovers in number, so they fill in database order. In the
    // example, slots 1 and 2 get B and C.
    for (int i = 0; i < count; i++) {
      if (newStocks[i] == null) newStocks[i] = badStocks[bads++];
    }
    stocks = newStocks;
    // When nothing is visible, for example on first use with empty params, every stock is shown so
    // the list never starts blank.
    if (!isAnyVisible()) setVisibleAll(true);
  }

  private int loadStockFromParam(TngPrmTree params, Stock stock) {
    TngPrmTree p = params.getSubParams(stock.code);
    // A missing key keeps the current flag, which is false from the constructor.
    stock.visible = p.getBoolean("Zobrazit", stock.visible);
    int position = p.getInt("Pozicia", 0);
    return position;
  }

  private ArrayList<Stock> loadSkladyAll() throws Exception {
    ArrayList<Stock> sklady = new ArrayList<Stock>();
    TngConnection connection = KasaShare.connectionLocal;
    PreparedStatement st = null;
    try {
      // Rows with a null code are skipped. The order by name, then code, decides where stocks
      // without a valid saved position end up.
      st = connection.prepareStatement("SELECT xx,nazov FROM c_sklady WHERE xx IS NOT NULL ORDER BY nazov,xx");
      ResultSet rs = connection.executeQuery(st);
      while (rs.next()) {
        String sklad = rs.getString(1);
        String nazov = rs.getString(2);
        Stock stock = new Stock(sklad, nazov);
        sklady.add(stock);
      }
      return sklady;
    } finally {
      connection.close(st);
    }
  }

  public List<Stock> loadVisibleValues(String kodTovaru) throws Exception {
    ArrayList<Stock> loaded = new ArrayList<Stock>();
    for (int i = 0; i < stocks.length; i++) {
      Stock stock = stocks[i];
      if (stock.visible) loaded.add(stock.duplicateWithUnknownValue());
    }
    // When no stock is visible, no central lookups are made.
    if (loaded.isEmpty()) return loaded;
    for (int i = 0; i < loaded.size(); i++) {
      Stock stock = loaded.get(i);
      stock.value = StavyUtilities.findStavCentrala(kodTovaru, stock.code);
    }
    return loaded;
  }

  public boolean hasAnyDecimals(List<Stock> stocks) {
    for (int i = 0; i < stocks.size(); i++) {
      Stock stock = stocks.get(i);
      // Null values are ignored, and the first non-integer value, such as 2.5, returns true.
      if (stock.value != null && !TngUtilities.isInteger(stock.value)) return true;
    }
    return false;
  }

}
