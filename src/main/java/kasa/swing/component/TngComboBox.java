package kasa.swing.component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Výber zo zoznamu
 */
@SuppressWarnings("serial")
public class TngComboBox<E> extends JComboBox<E>
{
  /** Naplnenie zoznamu položkami */
  public void initModel(E[] items)
  {
    setModel(new DefaultComboBoxModel<>(items));
  }

  @SuppressWarnings("unchecked")
  @Override
  public E getSelectedItem()
  {
    return (E) super.getSelectedItem();
  }

  /** Výber položky podľa indexu, mimo rozsahu sa vyberie defaultIndex */
  public void setSelectedIndex(int index, int defaultIndex)
  {
    setSelectedIndex(index >= 0 && index < getItemCount() ? index : defaultIndex);
  }

  /** Výber položky; ak v zozname nie je, vyberie sa defaultIndex a vráti false */
  public boolean setSelectedItem(Object item, int defaultIndex)
  {
    for (int i = 0; i < getItemCount(); i++) {
      if (getItemAt(i).equals(item)) {
        setSelectedIndex(i);
        return true;
      }
    }
    setSelectedIndex(defaultIndex);
    return false;
  }

  /** Text vybranej položky, "" ak nie je vybraná */
  public String getText()
  {
    Object o = super.getSelectedItem();
    return o == null ? "" : o.toString();
  }

  /** Výber položky s daným textom; ak v zozname nie je, pridá sa */
  @SuppressWarnings("unchecked")
  public void setText(String text)
  {
    if (text == null || text.isEmpty()) {
      setSelectedIndex(-1);
      return;
    }
    for (int i = 0; i < getItemCount(); i++) {
      if (text.equals(String.valueOf(getItemAt(i)))) {
        setSelectedIndex(i);
        return;
      }
    }
    addItem((E) text);
    setSelectedIndex(getItemCount() - 1);
  }
}
