/*
 * Dialog listing a firm's delivery notes from the central API view skldocs_view, restricted to
 * rows with null faxx and ordered by date and number. The user marks one or more rows. doSave
 * copies each marked row into a DodlistBase, and runModal returns that list, or null on cancel.
 */
package kasa.panel.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kasa.Firma;
import kasa.KasaUtilities;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngColumnApi;
import kasa.library.api.Api;
import kasa.plugin.DodlistBase;
import kasa.swing.TngSwing;
import kasa.swing.table.TngTableModelApi;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerCena;
import kasa.swing.table.TngVisualizerDate;

/**
 * Výber nevyfakturovaných dodacích listov firmy z centrály na úhradu (medzerník označí viac dodacích listov).
 */
@SuppressWarnings("serial")
public class PanelDodlistySelect extends PanelTableSelectApi {

  /**
   * Positions must match both the column array built in initTableModel and the row.values read in
   * doSave.
   */
  private static final int IDX_XX = 0;
  private static final int IDX_DOKLAD = 1;
  private static final int IDX_DATUM = 2;
  private static final int IDX_POBOCKA = 3;
  private static final int IDX_XP = 4;
  private static final int IDX_SUMABD = 5;
  private static final int IDX_SUMASD = 6;
  private static final int COLUMNS = 7;

  private final List<DodlistBase> dls = new ArrayList<>();

  private PanelDodlistySelect() {
    super(true, true);
    setTitle(Nat.x("Výber dodacích listov"));
    setFilterVisible(false);
  }

  @Override
  protected void initTableModel() {
    super.initTableModel();
    TngColumn[] c = new TngColumn[COLUMNS];
    // The id column is hidden but still loaded, since doSave puts it into DodlistBase.xx.
    c[IDX_XX] = new TngColumnApi(Nat.nox("XX"), "xx").setHidden();
    c[IDX_DOKLAD] = new TngColumnApi(Nat.x("Doklad"), "doklad");
    c[IDX_DATUM] = new TngColumnApi(Nat.x("Dátum"), "datum", 2, new TngVisualizerDate());
    c[IDX_POBOCKA] = new TngColumnApi(Nat.x("Pobočka"), "pobocka");
    c[IDX_XP] = new TngColumnApi(Nat.x("Predajňa"), "xp");
    c[IDX_SUMABD] = new TngColumnApi(Nat.x("Suma bez DPH"), "sumabd", 4, new TngVisualizerCena());
    c[IDX_SUMASD] = new TngColumnApi(Nat.x("Suma s DPH"), "sumasd", 4, new TngVisualizerCena());
    getTableModel().setColumns(c);
  }

  private void setData(Api api, Firma firma) {
    setTitle(Nat.x("Dodacie listy firmy %1 (medzerník označí viac dokladov)", firma.toString()));
    TngTableModelApi tm = setScript(api, "skldocs_view");
    // filterFirma joins the firm condition with faxx IS NULL.
    tm.setSqlFilterMain(filterFirma("", firma, "faxx IS NULL"));
    tm.setSqlOrder("datum,doklad");
  }

  @Override
  public boolean doSave() throws Exception {
    // Cleared first, so a repeated OK after a refused attempt does not keep earlier entries.
    dls.clear();
    // Marked rows are used as model row indexes, and their values are cast to the types the view
    // columns deliver.
    for (int r : getMarkedRows()) {
      TngTableRow row = getTableModel().getRow(r);
      DodlistBase d = new DodlistBase();
      d.xx = (String) row.values[IDX_XX];
      d.doklad = (String) row.values[IDX_DOKLAD];
      d.datum = (Date) row.values[IDX_DATUM];
      d.pobocka = (String) row.values[IDX_POBOCKA];
      d.xp = (String) row.values[IDX_XP];
      d.sumabd = (BigDecimal) row.values[IDX_SUMABD];
      d.sumasd = (BigDecimal) row.values[IDX_SUMASD];
      dls.add(d);
    }
    // With no marked row a message is shown and the dialog stays open.
    if (dls.isEmpty()) {
      return TngSwing.msgNovalid(Nat.x("Nie je zvolený žiaden dodací list"));
    }
    return true;
  }

  /**
   * @return zvolene dodacie listy alebo null
   */
  public static List<DodlistBase> runModal(Firma firma) throws Exception {
    // Without an API connection this throws with the given message; runModal does not catch it, so
    // its caller must.
    Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné vyhľadať dodacie listy"));
    PanelDodlistySelect p = new PanelDodlistySelect();
    p.setData(api, firma);
    if (!WindowDialog.runModal(p, 19 + 64)) {
      return null;
    }
    return p.dls;
  }
}
