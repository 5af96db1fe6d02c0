/*
 * Lists this store's orders that are not yet handled, fetched from the central server by the
 * "orders_view" script, with a search field that matches document number, name or phone.
 * Confirming a row opens that order in PanelObjednavkaView. Its result decides whether this dialog
 * closes (voucher changed), the list reloads, or nothing happens. runModal reports through
 * voucherChanged whether the voucher was changed, and shows any exception instead of throwing it.
 */
package kasa.panel.table;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngColumnApi;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.plugin.Objednavka;
import kasa.swing.TngSwing;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerCena;
import kasa.swing.table.TngVisualizerDate;
import kasa.swing.table.TngVisualizerText;

/**
 * Nevybavené objednávky predajne z centrály; výber otvorí objednávku (PanelObjednavkaView).
 */
@SuppressWarnings("serial")
public class PanelObjednavkyView extends PanelTableSelectApi {

  private static final int IDX_XX = 0;
  private static final int IDX_DOKLAD = 1;
  private static final int IDX_DATUM = 2;
  private static final int IDX_FIRMA = 3;
  private static final int IDX_MENO = 4;
  private static final int IDX_TELEFON = 5;
  private static final int IDX_RSSTAV = 6;
  private static final int IDX_SUMA = 7;
  private static final int IDX_POZNAMKA = 8;
  private static final int COLUMNS = 9;

  /**
   * voucher is handed to every opened order; voucherChanged becomes true only when an opened order
   * returns VOUCHER_CHANGED.
   */
  private Voucher voucher;
  private boolean voucherChanged;

  private PanelObjednavkyView() {
    super(true, false);
    setTitle(Nat.x("Objednávky"));
  }

  @Override
  protected void initTableModel() {
    super.initTableModel();
    TngColumn[] c = new TngColumn[COLUMNS];
    c[IDX_XX] = new TngColumnApi(Nat.nox("XX"), "xx").setHidden();
    c[IDX_DOKLAD] = new TngColumnApi(Nat.x("Doklad"), "doklad");
    c[IDX_DATUM] = new TngColumnApi(Nat.x("Dátum"), "datum", 2, new TngVisualizerDate());
    c[IDX_FIRMA] = new TngColumnApi(Nat.x("Firma"), "firma");
    c[IDX_MENO] = new TngColumnApi(Nat.x("Meno"), "meno");
    c[IDX_TELEFON] = new TngColumnApi(Nat.x("Telefón"), "telefon");
    c[IDX_RSSTAV] = new TngColumnApi(Nat.x("Stav"), "rsstav");
    c[IDX_SUMA] = new TngColumnApi(Nat.x("Suma"), "suma", 4, new TngVisualizerCena());
    c[IDX_POZNAMKA] = new TngColumnApi(Nat.x("Poznámka"), "poznamka", 0, new TngVisualizerText());
    getTableModel().setColumns(c);
  }

  /**
   * Runs for each loaded row through the model hook in PanelTableSelectApi and replaces the raw
   * state code with its display name.
   */
  @Override
  protected void tableRowValues(TngTableRow r) {
    r.values[IDX_RSSTAV] = Objednavka.getRsstavNazov((String) r.values[IDX_RSSTAV]);
  }

  private void setData(Api api, Voucher voucher) {
    this.voucher = voucher;
    setScript(api, "orders_view").setSqlOrder("datum,doklad");
    refreshFilter();
  }

  /**
   * The base filter keeps rows whose xp is this store's code and whose vybavena is null. With
   * search text "123" it also requires doklad, meno or telefon to contain 123 regardless of case;
   * the parentheses keep the three ORs from breaking the AND.
   */
  private void refreshFilter() {
    String filter = Filter.and(Filter.equals("xp", KasaShare.config.predajnaKod), "vybavena IS NULL");
    String h = getFilterText();
    if (h != null) {
      filter = Filter.and(filter, "(" + Filter.containsInsensitive("doklad", h) + " OR " + Filter.containsInsensitive("meno", h)
          + " OR " + Filter.containsInsensitive("telefon", h) + ")");
    }
    getTableModel().setSqlFilterMain(filter);
  }

  /**
   * The filter is rebuilt before every reload so the current search text applies; Enter in the
   * search field calls this method.
   */
  @Override
  public void tableRefresh() {
    refreshFilter();
    super.tableRefresh();
  }

  @Override
  public boolean doSave() throws Exception {
    String xx = getTable().getSelectedColumnValueAsString(IDX_XX);
    if (TngUtilities.isEmpty(xx)) {
      return TngSwing.msgNovalid(Nat.x("Nie je zvolená žiadna objednávka"));
    }
    // The opened order returns VOUCHER_CHANGED, NO_ACTION or some other code.
    int r = PanelObjednavkaView.runModal(voucher, xx);
    if (r == PanelObjednavkaView.VOUCHER_CHANGED) {
      voucherChanged = true;
      // Returning true closes this dialog, and runModal then reports the change.
      return true;
    }
    // Any result other than NO_ACTION reloads the list; returning false keeps the dialog open for
    // another order.
    if (r != PanelObjednavkaView.NO_ACTION) {
      tableRefresh();
    }
    return false;
  }

  /**
   * @return true ak sa do predaja pridali polozky objednavky
   */
  public static boolean runModal(Voucher voucher) {
    try {
      Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné zobraziť objednávky"));
      PanelObjednavkyView p = new PanelObjednavkyView();
      p.setData(api, voucher);
      // The dialog's own result is not used; only voucherChanged is returned.
      WindowDialog.runModal(p, 96);
      return p.voucherChanged;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }
}
