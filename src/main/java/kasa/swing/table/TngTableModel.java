package kasa.swing.table;

import javax.swing.table.AbstractTableModel;

import kasa.library.TngColumn;

/**
 * Model tabuľky nad stĺpcami TngColumn. Potomok pripraví údaje (prepareData vráti počet riadkov)
 * a naplní hodnoty riadka (getRowValues); riadky sa plnia až pri zobrazení.
 */
@SuppressWarnings("serial")
public abstract class TngTableModel extends AbstractTableModel
{
  private TngColumn[] columns = new TngColumn[0];
  private TngTableRow[] rows = new TngTableRow[0];

  /** Príprava údajov, vracia počet riadkov */
  protected abstract int prepareData() throws Exception;

  /** Hodnoty riadka r.getInternalRow() do r.values */
  protected abstract void getRowValues(TngTableRow r);

  public void setColumns(TngColumn[] columns)
  {
    this.columns = columns;
    // The cached rows are dropped but the row count is kept. Values are rebuilt for the new
    // columns when the rows are next read.
    rows = new TngTableRow[rows.length];
    fireTableStructureChanged();
  }

  public TngColumn[] getColumns()
  {
    return columns;
  }

  /** Nové načítanie údajov */
  public void refresh() throws Exception
  {
    int count = 0;
    try {
      count = prepareData();
    } finally {
      // This runs even when prepareData throws. The table is then emptied and listeners are
      // notified instead of showing stale rows, and the exception still propagates.
      rows = new TngTableRow[count];
      fireTableDataChanged();
    }
  }

  /** Riadok modelu s hodnotami */
  public TngTableRow getRow(int row)
  {
    // Rows are filled lazily, with getRowValues called once per row until the next refresh or
    // setColumns. An index out of range throws.
    TngTableRow r = rows[row];
    if (r == null) {
      r = new TngTableRow(row, columns.length);
      getRowValues(r);
      rows[row] = r;
    }
    return r;
  }

  @Override
  public int getRowCount()
  {
    return rows.length;
  }

  @Override
  public int getColumnCount()
  {
    return columns.length;
  }

  @Override
  public String getColumnName(int column)
  {
    return columns[column].getTitle();
  }

  @Override
  public Object getValueAt(int row, int column)
  {
    return getRow(row).values[column];
  }
}
