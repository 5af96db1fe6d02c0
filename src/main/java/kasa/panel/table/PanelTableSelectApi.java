package kasa.panel.table;

import kasa.Firma;
import kasa.library.Filter;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.swing.table.TngTableModelApi;
import kasa.swing.table.TngTableRow;

/**
 * Okno so zoznamom z centrály (skript centrály cez TngTableModelApi).
 */
@SuppressWarnings("serial")
public abstract class PanelTableSelectApi extends PanelTableSelect {

  private TngTableModelApi tableModel;

  protected PanelTableSelectApi(boolean select, boolean markable) {
    super(select, markable);
    initTableModel();
    setTableModel(tableModel);
  }

  /** Vytvori model, potomok doplni stlpce */
  protected void initTableModel() {
    tableModel = new TngTableModelApi() {
      @Override
      protected void getRowValues(TngTableRow r) {
        super.getRowValues(r);
        tableRowValues(r);
      }
    };
  }

  public TngTableModelApi getTableModel() {
    return tableModel;
  }

  /** Nastavi model na skript centraly z priecinka pckasa */
  protected TngTableModelApi setScript(Api api, String script) {
    tableModel.setApi(api);
    tableModel.setScript(script);
    tableModel.setFolder("pckasa");
    return tableModel;
  }

  /** Filter dokladov firmy (a jej pobocky, ak je zadana); alias je prefix stlpcov, napr. "F." */
  static String filterFirma(String alias, Firma firma, String filter) {
    return Filter.and(Filter.equals(alias + "firma", firma.kodFirma),
        TngUtilities.isEmpty(firma.kodPobocka) ? null : Filter.equals(alias + "pobocka", firma.kodPobocka), filter);
  }
}
