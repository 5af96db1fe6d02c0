package kasa.panel.table;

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
}
