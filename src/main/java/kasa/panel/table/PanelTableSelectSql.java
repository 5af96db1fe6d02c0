package kasa.panel.table;

import kasa.library.TngColumn;
import kasa.library.TngConnection;
import kasa.swing.table.TngTableModel;

/**
 * Okno so zoznamom z lokálnej databázy; potomok vracia príkaz SELECT (createSql, podľa filtra).
 */
@SuppressWarnings("serial")
public abstract class PanelTableSelectSql extends PanelTableSelect {

  private final TngTableModel tableModel;

  protected PanelTableSelectSql(TngConnection connection, boolean select, boolean markable, TngColumn[] columns) {
    super(select, markable);
    tableModel = new TngTableModelSql(connection, this::createSql, this::tableRowValues);
    tableModel.setColumns(columns);
    setTableModel(tableModel);
  }

  /** Prikaz SELECT so stlpcami pomenovanymi ako TngColumn, null = prazdny zoznam */
  protected abstract String createSql();

  public TngTableModel getTableModel() {
    return tableModel;
  }
}
