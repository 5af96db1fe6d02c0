/*
 * Cell renderer turning a value into text with toText (BigDecimal and Date through TngUtilities,
 * null as empty, others by toString) and colouring unselected cells of a TngTable with the colour
 * from getCellForeground and a highlight for marked rows. Subclasses change only the text by
 * overriding toText; the factory methods give centred variants, one showing a yes word for flag
 * values.
 */
package kasa.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Zobrazenie hodnoty v bunke tabuľky: text hodnoty, zarovnanie a farba podľa riadka/stĺpca
 */
@SuppressWarnings("serial")
public class TngVisualizerBase extends DefaultTableCellRenderer
{
  public TngVisualizerBase()
  {
    this(SwingConstants.LEFT);
  }

  protected TngVisualizerBase(int alignment)
  {
    setHorizontalAlignment(alignment);
  }

  /** Text zobrazený pre hodnotu: číslo s desatinnou čiarkou, dátum dd.mm.rrrr (s časom ak ho má) */
  public String toText(Object value)
  {
    if (value == null)
      return "";
    if (value instanceof BigDecimal)
      return TngUtilities.numberToString((BigDecimal) value);
    if (value instanceof Date)
      return TngUtilities.dateOrDateTimeToStr((Date) value);
    return value.toString();
  }

  /** Hodnota zarovnaná na stred */
  public static TngVisualizerBase onCenter()
  {
    return new TngVisualizerBase(SwingConstants.CENTER);
  }

  /** Príznak (A, 1, true) zobrazený ako "áno", inak prázdne */
  public static TngVisualizerBase yes()
  {
    return new TngVisualizerBase(SwingConstants.CENTER)
    {
      @Override
      public String toText(Object value)
      {
        String h = value == null ? "" : value.toString().trim().toUpperCase();
        // Case-insensitive after trimming: " a ", "1" and "true" show the yes text; anything else,
        // including null, shows an empty cell.
        return h.equals("A") || h.equals("1") || h.equals("TRUE") ? Nat.x("áno") : "";
      }
    };
  }

  @Override
  protected void setValue(Object value)
  {
    // The superclass calls setValue for each painted cell, so toText decides the shown text for
    // every subclass.
    setText(toText(value));
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (table instanceof TngTable) {
      TngTable t = (TngTable) table;
      // Selected cells keep the selection colours set by the superclass. Unselected cells get both
      // colours reset each time, because one renderer instance paints many cells and would
      // otherwise keep the previous cell's colours.
      if (!isSelected) {
        Color c = t.getCellForeground(row, column);
        setForeground(c != null ? c : table.getForeground());
        setBackground(t.isRowMarked(row) ? TngTable.COLOR_MARKED : table.getBackground());
      }
    }
    return this;
  }
}
