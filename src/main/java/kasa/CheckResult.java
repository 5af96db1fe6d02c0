package kasa;

import java.util.Date;

import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Výsledok kontroly (nevytlačené, neodoslané doklady, otvorené účty):
 * text pre obsluhu a najstarší účtovný dátum, alebo chyba kontroly.
 */
public class CheckResult
{
  public final String text;
  public final Date minDateUct;
  public final Throwable error;

  public CheckResult(String text, Date minTimeReal, Date minDateUct)
  {
    this.text = text;
    this.minDateUct = minDateUct;
    this.error = null;
  }

  public CheckResult(String text, Throwable error)
  {
    this.text = TngUtilities.strExt(text, ": ", TngUtilities.exceptionText(error));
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
