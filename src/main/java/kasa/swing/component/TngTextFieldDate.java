package kasa.swing.component;

import java.util.Date;

import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngMsgException;

/**
 * Pole pre dátum v tvare dd.mm.rrrr
 */
@SuppressWarnings("serial")
public class TngTextFieldDate extends TngTextField
{
  public TngTextFieldDate()
  {
    super(10);
    setColumns(8);
  }

  /** Zadaný dátum, null pre prázdne pole; nesprávny dátum vyhodí TngMsgException */
  public Date getDate() throws TngMsgException
  {
    if (isEmpty())
      return null;
    Date date = parse(getText().trim());
    if (date == null)
      throw new TngMsgException(Nat.x("Nesprávny dátum %1, zadajte dátum v tvare dd.mm.rrrr", getText().trim()));
    return date;
  }

  @Override
  protected void focusLost()
  {
    Date date = parse(getText().trim());
    if (date != null)
      setText(TngUtilities.dateToStr(date));
    super.focusLost();
  }

  /** Dátum d.m.rrrr, null ak nie je platný */
  static Date parse(String text)
  {
    if (!text.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}"))
      return null;
    return TngUtilities.strToDate(text);
  }

  @Override
  protected boolean acceptText(String text)
  {
    return text.matches("[0-9.]*");
  }
}
