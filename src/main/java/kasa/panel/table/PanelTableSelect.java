/*
 * Base for list dialogs: an optional info area, a search row with quick components on the right,
 * and a table below. Subclasses supply the model through setTableModel and handle OK in doSave.
 * Enter in the search field calls tableRefresh, and key presses there are also passed to the
 * table's key handler. The table loads on first show unless tableRefresh has already run. In
 * select mode double-click or Enter confirms through dlgOkAction; in markable mode Space toggles a
 * mark on the current row, and the marks are stored as model row indexes and cleared on every
 * refresh.
 */
package kasa.panel.table;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

import kasa.library.Nat;
import kasa.swing.KeyListenerPressed;
import kasa.swing.TngPanel;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextField;
import kasa.swing.table.TngTable;
import kasa.swing.table.TngTableModel;
import kasa.swing.table.TngTableRow;

/**
 * Okno so zoznamom (tabuľkou): informácie nad zoznamom, filter (Enter zoznam obnoví), rýchle tlačidlá.
 * Pri výbere (select) dvojklik alebo Enter v tabuľke potvrdí okno (doSave), pri označovaní (markable) medzerník označí riadok.
 */
@SuppressWarnings("serial")
public abstract class PanelTableSelect extends TngPanel {

  private static final Color COLOR_MARKED = new Color(0x00, 0x60, 0xC0);

  private final JPanel jPanelInfo = new JPanel(new GridBagLayout());
  private final JPanel jPanelQuick = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
  private final TngLabel jLabelFilter = new TngLabel();
  private final TngTextField jFilter = new TngTextField(60);
  private final TngScrollPane jScrollPane = new TngScrollPane();
  private final TngTable jTable = new TngTable();
  private final boolean select;
  private final boolean markable;
  /**
   * Model indexes, not view indexes, so a mark still points to the same row when the view order
   * differs; the TreeSet makes getMarkedRows return them in ascending order.
   */
  private final Set<Integer> marked = new TreeSet<>();
  /**
   * Lets doAfterShow skip the first load when tableRefresh has already been called before the
   * window was shown.
   */
  private boolean refreshed = false;

  protected PanelTableSelect(boolean select, boolean markable) {
    this.select = select;
    this.markable = markable;
    setLayout(new GridBagLayout());
    jPanelInfo.setOpaque(false);
    jPanelInfo.setVisible(false);
    jPanelQuick.setOpaque(false);
    jLabelFilter.setText(Nat.x("Hľadať"));
    jFilter.enterNotTransferFocus();
    jFilter.suppressActionOnLostFocus();
    jFilter.addActionListener(e -> tableRefresh());
    // Key presses in the search field also go to the table's key handler, so the table can react
    // to them while focus stays in the field.
    jFilter.addKeyListener(new KeyListenerPressed(jTable::listenerKeyPressed));
    // The table's own row marking is switched off; marking is done by toggleMark in this class.
    jTable.setRowMarkable(false);
    jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    jTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && PanelTableSelect.this.select) {
          dlgOkAction();
        }
      }
    });
    jTable.addKeyListener(new KeyListenerPressed(e -> {
      if (e.getKeyCode() == KeyEvent.VK_ENTER && PanelTableSelect.this.select) {
        // Consuming Enter keeps the table from also handling it, since a JTable by default moves
        // the selection down on Enter.
        e.consume();
        dlgOkAction();
      } else if (e.getKeyCode() == KeyEvent.VK_SPACE && PanelTableSelect.this.markable) {
        e.consume();
        toggleMark();
      }
    }));
    jScrollPane.getViewport().add(jTable, null);
    add(jPanelInfo, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
    add(jLabelFilter, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 6), 0, 0));
    add(jFilter, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 6), 0, 0));
    add(jPanelQuick, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
    // The internal padding of 600 by 300 enlarges the list's size in the grid, and it takes all
    // extra space in both directions.
    add(jScrollPane, new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 600, 300));
  }

  /**
   * Does nothing without a selected row. remove returns false when the row was not marked, so the
   * row is then added. Example: view row 2 maps to model row 5; the first Space marks 5 and
   * colours it, the second unmarks it and resets the colour to null. The selection then moves to
   * the next view row, so pressing Space again marks consecutive rows.
   */
  private void toggleMark() {
    int row = jTable.getSelectedRow();
    if (row < 0) {
      return;
    }
    int m = jTable.convertRowIndexToModel(row);
    if (!marked.remove(m)) {
      marked.add(m);
    }
    jTable.getTngModel().getRow(m).foregroundColor = marked.contains(m) ? COLOR_MARKED : null;
    jTable.setRow(row + 1);
    jTable.repaint();
  }

  /** Oznacene riadky modelu (medzernik), ak nie je ziaden oznaceny, tak vybrany riadok */
  protected List<Integer> getMarkedRows() {
    // When nothing is marked, the selected row is used instead; the list is empty when there is
    // neither a mark nor a selection.
    List<Integer> list = new ArrayList<>(marked);
    if (list.isEmpty() && jTable.getSelectedRow() >= 0) {
      list.add(jTable.convertRowIndexToModel(jTable.getSelectedRow()));
    }
    return list;
  }

  /** Model tabulky (nastavi sa po vytvoreni stlpcov) */
  protected void setTableModel(TngTableModel model) {
    jTable.setModel(model);
    jTable.setSettingName(this);
  }

  /** Hodnoty riadka doplnene po nacitani (farba, vypocitane stlpce) */
  protected void tableRowValues(TngTableRow r) {
  }

  public TngTable getTable() {
    return jTable;
  }

  public void setFilterVisible(boolean visible) {
    jLabelFilter.setVisible(visible);
    jFilter.setVisible(visible);
  }

  /** Text filtra alebo null */
  protected String getFilterText() {
    // A hidden search field yields null, so subclasses that build filters ignore any text it may
    // hold.
    return jFilter.isVisible() ? jFilter.getTextTrimOrNull() : null;
  }

  protected void setFilterText(String text) {
    jFilter.setText(text == null ? "" : text);
  }

  /** Komponent s informaciami nad zoznamom */
  public void addInfoComponent(Component c) {
    // Each info component goes into the next grid row; the panel starts hidden and appears once
    // the first component is added.
    jPanelInfo.add(c, new GridBagConstraints(0, jPanelInfo.getComponentCount(), 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanelInfo.setVisible(true);
  }

  /** Rychle tlacidlo (alebo pole) vpravo nad zoznamom, label moze byt null */
  public void addQuickComponent(String label, JComponent c) {
    if (label != null) {
      TngLabel l = new TngLabel();
      l.setText(label);
      jPanelQuick.add(l);
    }
    jPanelQuick.add(c);
  }

  /** Nove nacitanie zoznamu */
  public void tableRefresh() {
    refreshed = true;
    // Marks are model indexes of the old rows, so they are dropped before reloading.
    marked.clear();
    jTable.refreshAndFirstRow();
  }

  @Override
  public void doAfterShow() {
    // The list is loaded only on first show; focus then goes to the search field if it is visible,
    // otherwise to the table.
    if (!refreshed) {
      tableRefresh();
    }
    if (jFilter.isVisible()) {
      jFilter.requestFocusInWindow();
    } else {
      jTable.requestFocusInWindow();
    }
  }
}
