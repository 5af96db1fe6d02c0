package kasa.swing.component;

import javax.swing.JScrollPane;

/**
 * Posuvný panel s rýchlejším posunom kolieskom myši
 */
@SuppressWarnings("serial")
public class TngScrollPane extends JScrollPane
{
  public TngScrollPane()
  {
    getVerticalScrollBar().setUnitIncrement(16);
    getHorizontalScrollBar().setUnitIncrement(16);
  }
}
