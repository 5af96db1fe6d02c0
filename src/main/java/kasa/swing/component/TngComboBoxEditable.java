package kasa.swing.component;

/**
 * Výber zo zoznamu s možnosťou zapísať vlastnú hodnotu
 */
@SuppressWarnings("serial")
public class TngComboBoxEditable<E> extends TngComboBox<E>
{
  public TngComboBoxEditable()
  {
    setEditable(true);
  }

  /** Zapísaný text */
  @Override
  public String getText()
  {
    Object o = getEditor().getItem();
    return o == null ? "" : o.toString().trim();
  }

  @Override
  public void setText(String text)
  {
    setSelectedItem(text == null ? "" : text);
  }
}
