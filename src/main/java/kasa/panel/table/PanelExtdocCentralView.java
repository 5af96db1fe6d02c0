/*
 * Shows the lines of one external document held at the central server through the API view
 * extdoc_view, with a header line describing it. runModal loads the document header first, refuses
 * a missing document and opens the dialog. OK hands the document to Extdoklad.insertToVoucher with
 * a list built from the voucher, and its result decides whether the dialog closes.
 */
package kasa.panel.table;

import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngColumnApi;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.plugin.Extdoklad;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngLabel;
import kasa.swing.table.TngTableModelApi;
import kasa.swing.table.TngVisualizerMnozstvo;
import kasa.swing.table.TngVisualizerText;

/**
 * Položky centrálneho externého dokladu; OK vloží nepoužité položky do predaja.
 */
@SuppressWarnings("serial")
public class PanelExtdocCentralView extends PanelTableSelectApi {

  private static final int IDX_XX = 0;
  private static final int IDX_KOD = 1;
  private static final int IDX_NAZOV = 2;
  private static final int IDX_MN = 3;
  private static final int IDX_POZNAMKA = 4;
  private static final int COLUMNS = 5;

  private final TngLabel jHeader = new TngLabel();
  /**
   * Set by setData before the dialog opens; doSave needs all three.
   */
  private Api api;
  private Voucher voucher;
  private Extdoklad extdoklad;

  private PanelExtdocCentralView() {
    super(true, false);
    setTitle(Nat.x("Centrálny externý doklad"));
    setFilterVisible(false);
    jHeader.setHorizontalAlignment(TngLabel.LEFT);
    addInfoComponent(jHeader);
  }

  @Override
  protected void initTableModel() {
    super.initTableModel();
    TngColumn[] c = new TngColumn[COLUMNS];
    c[IDX_XX] = new TngColumnApi(Nat.nox("XX"), "xx").setHidden();
    c[IDX_KOD] = new TngColumnApi(Nat.x("Kód"), "kod");
    c[IDX_NAZOV] = new TngColumnApi(Nat.x("Názov"), "nazov");
    c[IDX_MN] = new TngColumnApi(Nat.x("Množstvo"), "mn", 4, new TngVisualizerMnozstvo());
    c[IDX_POZNAMKA] = new TngColumnApi(Nat.x("Poznámka"), "poznamka", 0, new TngVisualizerText());
    getTableModel().setColumns(c);
  }

  private void setData(Api api, Voucher voucher, Extdoklad extdoklad) {
    this.api = api;
    this.voucher = voucher;
    this.extdoklad = extdoklad;
    // The note is appended after a comma only when present.
    jHeader.setText(Nat.x("Doklad %1 zo dňa %2, zariadenie %3", extdoklad.cislo, TngUtilities.dateToStr(extdoklad.datum),
        TngUtilities.nullToEmpty(extdoklad.pda)) + (extdoklad.poznamka == null ? "" : ", " + extdoklad.poznamka));
    TngTableModelApi tm = setScript(api, "extdoc_view");
    // Lines are those whose R.xh equals the document id, ordered by R.xn.
    tm.setSqlFilterMain(Filter.equals("R.xh", extdoklad.xx));
    tm.setSqlOrder("R.xn");
  }

  @Override
  public boolean doSave() throws Exception {
    return extdoklad.insertToVoucher(api, voucher, Extdoklad.createListExtdocCentralxx(voucher));
  }

  /**
   * @return true ak boli polozky vlozene do predaja
   */
  public static boolean runModal(Voucher voucher, String extdocXx) {
    try {
      Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné zobraziť externý doklad"));
      Extdoklad ed = new Extdoklad();
      // The wait cursor is switched off in finally, so a failing load does not leave it on.
      try {
        TngWaitCursor.setOn();
        ed.load(api, extdocXx);
      } finally {
        TngWaitCursor.setOff();
      }
      // For a missing document the warning's result is returned and no dialog opens.
      if (!ed.exists) {
        return TngSwing.msgWarning(Nat.x("Externý doklad neexistuje"));
      }
      PanelExtdocCentralView p = new PanelExtdocCentralView();
      p.setData(api, voucher, ed);
      return WindowDialog.runModal(p, 19 + 64);
    } catch (Throwable e) {
      // Errors, including a missing API connection, are shown and reported as false.
      TngSwing.exceptionShow(e);
      return false;
    }
  }
}
