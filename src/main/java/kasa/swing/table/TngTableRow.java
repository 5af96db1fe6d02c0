package kasa.swing.table;

import java.awt.Color;

/**
 * Riadok tabuľky: hodnoty stĺpcov a farba textu riadka
 */
public class TngTableRow
{
  private final int internalRow;
  /** Hodnoty v poradí stĺpcov modelu */
  public final Object[] values;
  /** Farba textu riadka, null = predvolená */
  public Color foregroundColor;

  public TngTableRow(int internalRow, int columns)
  {
    this.internalRow = internalRow;
    this.values = new Object[columns];
  }

  /** Poradie riadka v údajoch modelu (od 0) */
  public int getInternalRow()
  {
    return internalRow;
  }
}
