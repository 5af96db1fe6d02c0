package kasa;

import java.util.Date;

import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Výsledok kontroly (nevytlačené, neodoslané doklady, otvorené účty):
 * text pre obsluhu, najstarší čas a účtovný dátum, alebo chyba kontroly.
 */
public class CheckResult
{
  public final String text;
  public final Date minTimeReal;
  public final Date minDateUct;
  public final Throwable error;

  public CheckResult(String text, Date minTimeReal, Date minDateUct)
  {
    this.text = text;
    this.minTimeReal = minTimeReal;
    this.minDateUct = minDateUct;
    this.error = null;
  }

  public CheckResult(String text, Throwable error)
  {
    this.text = TngUtilities.strExt(text, ": ", TngUtilities.exceptionText(error));
    this.minTimeReal = null;
    this.minDateUct = null;
    this.error = error;
  }

  /** Zobrazí výsledok: chybu ako výnimku, inak upozornenie. */
  public void show()
  {
    if (error != null) TngSwing.exceptionShow(new Exception(text, error));
    else TngSwing.msgWarning(text);
  }
}
