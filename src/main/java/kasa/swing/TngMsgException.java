package kasa.swing;

/**
 * Chyba, ktorej text je určený používateľovi: zobrazí sa ako upozornenie bez technických detailov
 */
@SuppressWarnings("serial")
public class TngMsgException extends Exception
{
  public TngMsgException(String message)
  {
    super(message);
  }
}
