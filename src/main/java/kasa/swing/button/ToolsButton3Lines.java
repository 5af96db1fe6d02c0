/*
 * Wraps a button label into at most three centered HTML lines, breaking between words where a line
 * would exceed the usable width, and ends the last line with an ellipsis when the rest does not
 * fit.
 */
package kasa.swing.button;

import java.awt.FontMetrics;
import java.awt.Insets;

import kasa.swing.component.TngButton;

/**
 * Tlačidlo s textom zalomeným najviac do troch riadkov podľa šírky tlačidla (napr. názov jedla)
 */
@SuppressWarnings("serial")
public class ToolsButton3Lines extends TngButton
{
  private static final int MAX_LINES = 3;

  public ToolsButton3Lines()
  {
    setFocusable(false);
  }

  @Override
  public void setText(String text)
  {
    if (text == null || text.isEmpty() || getFont() == null) {
      super.setText(text);
      return;
    }
    FontMetrics fm = getFontMetrics(getFont());
    Insets in = getInsets();
    // Width comes from an explicit preferred size or else 150 pixels, minus the insets (which in
    // TngButton include the shortcut text) and a 12-pixel reserve.
    int width = (isPreferredSizeSet() ? getPreferredSize().width : 150) - in.left - in.right - 12;
    StringBuilder html = new StringBuilder("<html><center>");
    StringBuilder line = new StringBuilder();
    int lines = 1;
    for (String word : text.trim().split("\\s+")) {
      if (line.length() > 0 && fm.stringWidth(line + " " + word) > width) {
        // Four words that each need a line give word1, word2 and word3 followed by an ellipsis,
        // and word4 is dropped.
        if (lines == MAX_LINES) {
          line.append('\u2026');
          break;
        }
        html.append(escape(line.toString())).append("<br>");
        line.setLength(0);
        lines++;
      }
      if (line.length() > 0)
        line.append(' ');
      line.append(word);
    }
    html.append(escape(line.toString())).append("</center></html>");
    super.setText(html.toString());
  }

  private static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
