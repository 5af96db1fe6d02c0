/*
 * JTable that builds its columns from the TngColumn descriptions of a TngTableModel: hidden ones
 * are skipped, fixed or remembered widths are applied, and each column gets its visualizer as
 * renderer. Each column margin change stores the widths of non-fixed columns in user Preferences
 * under a node named after the owner given to setSettingName, but only while the table is showing.
 * A set of model row indexes holds rows marked with Space; the refresh methods clear it, reload
 * columns and/or data and pick a row. TngVisualizerBase reads the marks and getCellForeground
 * while painting.
 */
package kasa.swing.table;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

import kasa.library.TngColumn;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;

/**
 * Tabuľka nad TngTableModel: stĺpce podľa TngColumn (skryté, pevná šírka, zobrazenie hodnôt),
 * označovanie riadkov medzerníkom, šírky stĺpcov zapamätané pod menom nastavenia.
 */
@SuppressWarnings("serial")
public class TngTable extends JTable
{
  static final Color COLOR_MARKED = new Color(255, 240, 170);

  /**
   * Stored as model indexes so the marks stay on their rows if the view order differs from the
   * model.
   */
  private final Set<Integer> marked = new HashSet<>();
  private boolean rowMarkable = true;
  private String settingName;

  public TngTable()
  {
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setFillsViewportHeight(true);
    getTableHeader().setReorderingAllowed(false);
    // Row height follows the font: text height plus 6 pixels of padding.
    setRowHeight(getFontMetrics(getFont()).getHeight() + 6);
    // Enter patrí dialógu (OK), nie presunu na ďalší riadok
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
    getColumnModel().addColumnModelListener(new TableColumnModelListener()
    {
      public void columnMarginChanged(ChangeEvent e)
      {
        // Fires on every width change; saveWidths decides whether anything is stored.
        saveWidths();
      }

      public void columnAdded(TableColumnModelEvent e)
      {
      }

      public void columnRemoved(TableColumnModelEvent e)
      {
      }

      public void columnMoved(TableColumnModelEvent e)
      {
      }

      public void columnSelectionChanged(ListSelectionEvent e)
      {
      }
    });
  }

  public TngTableModel getTngModel()
  {
    return (TngTableModel) getModel();
  }

  /** Stĺpce tabuľky podľa TngColumn modelu: bez skrytých, so zobrazením a šírkou */
  @Override
  public void createDefaultColumnsFromModel()
  {
    if (!(getModel() instanceof TngTableModel)) {
      super.createDefaultColumnsFromModel();
      return;
    }
    // Every existing column is removed first, so this can run again on refresh or after
    // setSettingName without duplicating columns.
    while (getColumnModel().getColumnCount() > 0)
      getColumnModel().removeColumn(getColumnModel().getColumn(0));
    TngColumn[] columns = getTngModel().getColumns();
    Preferences prefs = prefs();
    for (int i = 0; i < columns.length; i++) {
      TngColumn c = columns[i];
      if (c.isHidden())
        continue;
      // The column keeps model index i, so hidden columns leave gaps: view column 1 may show model
      // column 2.
      TableColumn tc = new TableColumn(i);
      tc.setHeaderValue(c.getTitle());
      tc.setCellRenderer(c.getVisualizer() != null ? c.getVisualizer() : new TngVisualizerBase());
      // Fixed width takes precedence over a remembered one; min, max and preferred are all set, so
      // the user cannot resize it.
      if (c.getFixedWidth() > 0) {
        tc.setMinWidth(c.getFixedWidth());
        tc.setMaxWidth(c.getFixedWidth());
        tc.setPreferredWidth(c.getFixedWidth());
      } else if (prefs != null) {
        // A missing key or a stored 0 keeps the default width.
        int w = prefs.getInt(c.getName(), 0);
        if (w > 0)
          tc.setPreferredWidth(w);
      }
      addColumn(tc);
    }
  }

  /** Meno, pod ktorým sa pamätajú šírky stĺpcov (podľa triedy vlastníka) */
  public void setSettingName(Object owner)
  {
    // Example: an owner of class a.b.Dialog gives node name a_b_Dialog. Columns are rebuilt so
    // remembered widths apply at once.
    settingName = owner.getClass().getName().replace('.', '_');
    if (getModel() instanceof TngTableModel)
      createDefaultColumnsFromModel();
  }

  private Preferences prefs()
  {
    if (settingName == null)
      return null;
    // Each owner gets its own child of the user preferences node for this package.
    return Preferences.userNodeForPackage(TngTable.class).node(settingName);
  }

  private void saveWidths()
  {
    Preferences prefs = prefs();
    if (prefs == null || !(getModel() instanceof TngTableModel) || !isShowing())
      return;
    TngColumn[] columns = getTngModel().getColumns();
    for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
      TableColumn tc = getColumnModel().getColumn(i);
      // getModelIndex leads back to the TngColumn; hidden columns have no view column and are
      // never stored.
      TngColumn c = columns[tc.getModelIndex()];
      if (c.getFixedWidth() == 0)
        prefs.putInt(c.getName(), tc.getWidth());
    }
  }


  /** Nové načítanie stĺpcov aj údajov, výber prvého riadka */
  public void refreshAndFirstRow()
  {
    refresh(true);
    setRow(0);
  }

  /** Nové načítanie stĺpcov aj údajov, výber posledného riadka */
  public void refreshAndLastRow()
  {
    refresh(true);
    // With no rows this is setRow(-1), which only clears the selection.
    setRow(getRowCount() - 1);
  }

  /** Nové načítanie len údajov (stĺpce zostávajú), výber nastaví volajúci */
  public void refreshDataOnly()
  {
    refresh(false);
  }

  private void refresh(boolean columns)
  {
    try {
      TngWaitCursor.setOn();
      // Marks are cleared because after a reload the model indexes may point to other rows.
      marked.clear();
      if (columns)
        createDefaultColumnsFromModel();
      getTngModel().refresh();
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    } finally {
      TngWaitCursor.setOff();
    }
  }

  /** Výber riadka, index mimo rozsahu sa upraví na prvý/posledný */
  public void setRow(int row)
  {
    int count = getRowCount();
    if (count == 0) {
      clearSelection();
      return;
    }
    // Example: with 10 rows, 12 selects row 9 and -1 selects row 0.
    row = Math.max(0, Math.min(row, count - 1));
    setRowSelectionInterval(row, row);
    scrollRectToVisible(getCellRect(row, 0, true));
  }

  /** Presun na riadok a jeho zobrazenie v strede viditeľnej časti */
  public void toRow(int row)
  {
    if (row < 0 || row >= getRowCount())
      return;
    setRowSelectionInterval(row, row);
    java.awt.Rectangle r = getCellRect(row, 0, true);
    java.awt.Rectangle v = getVisibleRect();
    // The target rectangle starts half the free viewport height above the row and is one viewport
    // high, centring the row. Example: viewport 200, row height 20, row at y 500 gives y 410.
    r.y = Math.max(0, r.y - (v.height - r.height) / 2);
    r.height = v.height;
    scrollRectToVisible(r);
  }

  /** Hodnota stĺpca modelu (aj skrytého) vo vybranom riadku ako text, null ak nie je vybraný */
  public String getSelectedColumnValueAsString(int column)
  {
    int row = getSelectedRow();
    if (row < 0)
      return null;
    // column is a model index, so hidden columns can be read; the row is converted from view to
    // model.
    Object o = getModel().getValueAt(convertRowIndexToModel(row), column);
    return o == null ? null : o.toString();
  }


  /** Označovanie riadkov medzerníkom (predvolene zapnuté) */
  public void setRowMarkable(boolean markable)
  {
    rowMarkable = markable;
    if (!markable)
      marked.clear();
  }

  boolean isRowMarked(int row)
  {
    // The emptiness test skips the row conversion when nothing is marked.
    return !marked.isEmpty() && marked.contains(convertRowIndexToModel(row));
  }

  @Override
  protected void processKeyEvent(KeyEvent e)
  {
    // Only a bare Space press toggles a mark; the event is consumed even without a selected row,
    // so Space never reaches JTable's own handling.
    if (rowMarkable && e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_SPACE && e.getModifiersEx() == 0) {
      int row = getSelectedRow();
      if (row >= 0) {
        Integer m = convertRowIndexToModel(row);
        // remove returns false for an unmarked row, which is then added: a toggle. Selection then
        // moves down one row, so repeated Space marks consecutive rows.
        if (!marked.remove(m))
          marked.add(m);
        setRow(row + 1);
        repaint();
      }
      e.consume();
      return;
    }
    super.processKeyEvent(e);
  }

  /**
   * Presun výberu klávesmi hore/dole/stránka z iného komponentu (napr. poľa čiarového kódu)
   */
  public void listenerKeyPressed(KeyEvent e)
  {
    int row = getSelectedRow();
    // Page is the number of rows fitting the visible height minus one, at least 1. Example: 200
    // pixels with 20-pixel rows gives 9.
    int page = Math.max(1, getVisibleRect().height / Math.max(1, getRowHeight()) - 1);
    // With no selection row is -1, so Down selects row 0 and Up also lands on row 0 after
    // clamping.
    switch (e.getKeyCode()) {
      case KeyEvent.VK_UP:
        setRow(row - 1);
        break;
      case KeyEvent.VK_DOWN:
        setRow(row + 1);
        break;
      case KeyEvent.VK_PAGE_UP:
        setRow(row - page);
        break;
      case KeyEvent.VK_PAGE_DOWN:
        setRow(row + page);
        break;
      default:
        // Other keys stay unconsumed for the source component.
        return;
    }
    e.consume();
  }


  /** Farba textu bunky: farba stĺpca s prednosťou, inak farba riadka, inak farba stĺpca */
  Color getCellForeground(int row, int column)
  {
    if (!(getModel() instanceof TngTableModel))
      return null;
    TngTableRow r = getTngModel().getRow(convertRowIndexToModel(row));
    TngColumn c = getTngModel().getColumns()[convertColumnIndexToModel(column)];
    // A priority colour column with a colour wins; otherwise the row colour, then the column
    // colour. Null lets the renderer use the table foreground.
    if (c.isPriorityColorColumn() && c.foregroundColor != null)
      return c.foregroundColor;
    return r.foregroundColor != null ? r.foregroundColor : c.foregroundColor;
  }
}
