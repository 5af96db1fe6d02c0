/*
 * Shows a company's unpaid invoices from the central server in a select-only list and returns the
 * invoice the user confirms. runModal gets an Api, or throws with a message, and builds the panel.
 * setData points the table model at the "favs_view" script, filtered to the company (and its
 * branch when one is set) and to a positive remaining amount, ordered by date and then invoice
 * number. On OK, doSave loads the chosen invoice again by its hidden xx key and checks it before
 * storing it in faktura, which runModal returns; a cancelled dialog gives null.
 */
package kasa.panel.table;

import java.math.BigDecimal;

import kasa.Firma;
import kasa.KasaUtilities;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngColumnApi;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.plugin.Faktura;
import kasa.swing.TngSwing;
import kasa.swing.table.TngTableModelApi;
import kasa.swing.table.TngVisualizerCena;
import kasa.swing.table.TngVisualizerDate;

/**
 * Výber neuhradenej faktúry firmy z centrály.
 */
@SuppressWarnings("serial")
public class PanelFakturaSelect extends PanelTableSelectApi {

  /**
   * These indexes must follow the order of the columns array built in initTableModel; IDX_XX is
   * the hidden key that doSave reads back.
   */
  private static final int IDX_XX = 0;
  private static final int IDX_FAKTURA = 1;
  private static final int IDX_DATUM = 2;
  private static final int IDX_SPLATNOST = 3;
  private static final int IDX_VS = 4;
  private static final int IDX_SUMA = 5;
  private static final int IDX_ZOSTATOK = 6;
  private static final int IDX_MENA = 7;
  private static final int COLUMNS = 8;

  private Api api;
  private Faktura faktura;

  /**
   * select=true and markable=false, so double-click or Enter confirms and rows cannot be marked;
   * with the search field hidden, the list depends only on the filter set in setData.
   */
  private PanelFakturaSelect() {
    super(true, false);
    setTitle(Nat.x("Výber faktúry"));
    setFilterVisible(false);
  }

  @Override
  protected void initTableModel() {
    super.initTableModel();
    TngColumn[] c = new TngColumn[COLUMNS];
    c[IDX_XX] = new TngColumnApi(Nat.nox("XX"), "xx").setHidden();
    c[IDX_FAKTURA] = new TngColumnApi(Nat.x("Faktúra"), "faktura");
    c[IDX_DATUM] = new TngColumnApi(Nat.x("Dátum"), "datum", 2, new TngVisualizerDate());
    c[IDX_SPLATNOST] = new TngColumnApi(Nat.x("Splatnosť"), "splatnost", 2, new TngVisualizerDate());
    c[IDX_VS] = new TngColumnApi(Nat.x("VS"), "vs");
    c[IDX_SUMA] = new TngColumnApi(Nat.x("Suma"), "suma", 4, new TngVisualizerCena());
    c[IDX_ZOSTATOK] = new TngColumnApi(Nat.x("Zostatok"), "zostatok", 4, new TngVisualizerCena());
    c[IDX_MENA] = new TngColumnApi(Nat.x("Mena"), "mena");
    getTableModel().setColumns(c);
  }

  private void setData(Api api, Firma firma) {
    this.api = api;
    setTitle(Nat.x("Neuhradené faktúry firmy %1", firma.toString()));
    TngTableModelApi tm = setScript(api, "favs_view");
    // "F." prefixes each column name. For a firma with an empty kodPobocka only F.firma and
    // F.zostatok>0 are combined; with a branch, F.pobocka is added as well.
    tm.setSqlFilterMain(filterFirma("F.", firma, "F.zostatok>0"));
    tm.setSqlOrder("F.datum,F.faktura");
  }

  @Override
  public boolean doSave() throws Exception {
    String xx = getTable().getSelectedColumnValueAsString(IDX_XX);
    if (TngUtilities.isEmpty(xx)) {
      return TngSwing.msgNovalid(Nat.x("Nie je zvolená žiadna faktúra"));
    }
    Faktura fa = new Faktura();
    // The invoice is loaded again from the server by key, so the checks below use current data
    // rather than the values shown in the row.
    fa.load(api, xx);
    if (!fa.exists) {
      return TngSwing.msgNovalid(Nat.x("Faktúra %1 neexistuje", xx));
    }
    // A null zostatok passes; zero or below means the invoice is fully paid, and the dialog stays
    // open with a message.
    if (fa.zostatok != null && fa.zostatok.compareTo(BigDecimal.ZERO) <= 0) {
      return TngSwing.msgNovalid(Nat.x("Faktúra %1 je uhradená", fa.faktura));
    }
    faktura = fa;
    return true;
  }

  /**
   * @return zvolena faktura alebo null
   */
  public static Faktura runModal(Firma firma) throws Exception {
    Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné vyhľadať faktúry"));
    PanelFakturaSelect p = new PanelFakturaSelect();
    p.setData(api, firma);
    // On cancel null is returned; faktura is set only when doSave returned true.
    if (!WindowDialog.runModal(p, 19 + 64)) {
      return null;
    }
    return p.faktura;
  }
}
