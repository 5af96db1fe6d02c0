/*
 * Renderer showing text on one line, joining line breaks and the spaces around them into single
 * spaces, and putting the full text in an HTML tooltip.
 */
package kasa.swing.table;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Dlhší text (popis, poznámka): riadky spojené do jedného, celý text v bublinovej nápovede
 */
@SuppressWarnings("serial")
public class TngVisualizerText extends TngVisualizerBase
{
  @Override
  public String toText(Object value)
  {
    return value == null ? "" : value.toString().trim().replaceAll("\\s*[\\r\\n]+\\s*", " ");
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    String h = value == null ? "" : value.toString().trim();
    // & and < are escaped so the text shows literally in the HTML tooltip, where line breaks
    // become <br>; an empty text sets no tooltip.
    setToolTipText(h.isEmpty() ? null : "<html>" + h.replace("&", "&amp;").replace("<", "&lt;").replaceAll("\\r?\\n", "<br>") + "</html>");
    return this;
  }
}
