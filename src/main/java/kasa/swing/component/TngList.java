package kasa.swing.component;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * Zoznam položiek s voliteľným farbením textu podľa položky
 */
@SuppressWarnings("serial")
public class TngList<E> extends JList<E>
{
  private final DefaultListModel<E> model = new DefaultListModel<>();

  /** Prázdny zoznam s jedným výberom */
  public void initModelEmpty()
  {
    model.clear();
    setModel(model);
  }

  /** Nové položky zoznamu a výber položky index */
  public void refreshItems(List<E> items, int index)
  {
    model.clear();
    model.addAll(items);
    if (index >= 0 && index < items.size()) {
      setSelectedIndex(index);
      ensureIndexIsVisible(index);
    }
  }

  /** Farba textu položky: (položka, je vybraná) -> farba, null = predvolená */
  public void setForegroundColoring(BiFunction<E, Boolean, Color> coloring)
  {
    setCellRenderer(new DefaultListCellRenderer()
    {
      @SuppressWarnings("unchecked")
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean hasFocus)
      {
        super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
        Color c = value == null ? null : coloring.apply((E) value, isSelected);
        if (c != null)
          setForeground(c);
        return this;
      }
    });
  }
}
