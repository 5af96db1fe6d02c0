/*
 * Builds a three-row TngTableModel inline over three columns, the first of them hidden, and checks
 * TngTable on it. refreshAndLastRow selects row 2, and setRow beyond the end is expected to leave
 * the selection there. Cell colors come from the row or the column.
 */
package kasa.swing.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.Test;

import kasa.library.TngColumn;

class TngTableTest
{
  @Test
  void hiddenColumnValueAndRowOrColumnColor()
  {
    List<String> data = List.of("A", "B", "C");
    TngTableModel tm = new TngTableModel()
    {
      @Override
      protected int prepareData()
      {
        return data.size();
      }

      @Override
      protected void getRowValues(TngTableRow r)
      {
        r.values[0] = "xx" + r.getInternalRow();
        r.values[1] = data.get(r.getInternalRow());
        r.values[2] = "s";
        if (r.getInternalRow() == 1)
          r.foregroundColor = Color.RED;
      }
    };
    TngColumn[] c = {new TngColumn("XX", "xx").setHidden(), new TngColumn("Kód", "kod"),
                     new TngColumn("Stav", "stav").setPriorityColorColumn()};
    c[2].foregroundColor = Color.GRAY;
    tm.setColumns(c);
    TngTable t = new TngTable();
    t.setModel(tm);
    t.refreshAndLastRow();

    assertEquals(2, t.getColumnCount());
    assertEquals(2, t.getSelectedRow());
    // Index 0 gives the hidden XX value, so this getter counts model columns, not visible ones.
    assertEquals("xx2", t.getSelectedColumnValueAsString(0));
    t.setRow(10);
    assertEquals(2, t.getSelectedRow());

    assertEquals(Color.RED, t.getCellForeground(1, 0));
    assertNull(t.getCellForeground(0, 0));
    // Visible column 1 is Stav, whose setPriorityColorColumn makes its GRAY win over the row's
    // RED.
    assertEquals(Color.GRAY, t.getCellForeground(1, 1));
  }
}
