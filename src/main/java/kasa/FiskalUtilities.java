package kasa;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kasa.device.Fiskal;
import kasa.device.FiskalDocCashInOut;
import kasa.device.FiskalDocInvoice;
import kasa.device.FiskalDocResult;
import kasa.device.FiskalDocVoucher;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Volania fiškálneho modulu z programu: pripojenie, čakacie okno a zobrazenie chýb.
 */
public class FiskalUtilities
{
  private static final String JOIN_NAME = "SCREEN";

  private interface FiskalTask
  {
    void run(Fiskal fiskal) throws Exception;
  }

  /** Vykoná úlohu nad pripojeným fiškálnym modulom s čakacím oknom. */
  private static void execute(String title, FiskalTask task) throws Exception
  {
    final Fiskal fiskal = KasaShare.fiskal;
    if (fiskal == null || !fiskal.isOpened()) throw new Exception(Nat.x("Fiškálny modul nie je otvorený"));
    WindowWorker.execute(title, () -> {
      fiskal.join(JOIN_NAME);
      try
      {
        task.run(fiskal);
      }
      finally
      {
        fiskal.unjoin(JOIN_NAME);
      }
    });
  }

  /** Meno pokladníka pre doklad fiškálneho modulu. */
  public static String getFiskalCashier()
  {
    Pokladnik p = KasaShare.getPokladnik();
    return (p == null) ? null : p.getNameOrLogin();
  }

  /** FIK (UID) z výsledku, ak doklad bol zaregistrovaný. */
  public static String getResultFik(FiskalDocResult res)
  {
    if (res.eet_exception != null || res.eet_error != null) return null;
    return TngUtilities.emptyToNull(res.fik);
  }

  /** Pripraví výsledok na ďalšie odoslanie dokladu. */
  public static void eetInitResponse(FiskalDocResult res)
  {
    res.fik = null;
    res.bkp = null;
    res.eet_pkp = null;
    res.eet_error = null;
    res.eet_warning = null;
    res.eet_exception = null;
    res.warning = null;
  }

  public static void eetResultShowErrors(FiskalDocResult res)
  {
    if (res.eet_exception != null)
      TngSwing.exceptionShow(new Exception(Nat.x("Doklad nebol odoslaný"), res.eet_exception));
    else if (res.eet_error != null)
      TngSwing.msgWarning(Nat.x("Doklad nebol odoslaný") + ": " + res.eet_error);
    else if (res.eet_warning != null)
      TngSwing.msgWarning(res.eet_warning);
    if (res.warning != null) TngSwing.msgWarning(res.warning);
  }

  /** Zobrazí upozornenia fiškálneho modulu (napr. blížiaca sa expirácia certifikátu). */
  public static void fiskalShowWarnings()
  {
    try
    {
      List<String> warnings = new ArrayList<>();
      execute(Nat.x("Kontrola fiškálneho modulu"), fiskal -> fiskal.getWarnings(warnings));
      if (!warnings.isEmpty()) TngSwing.msgWarning(String.join("\n", warnings));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Nefiškálny text na tlačiarni fiškálneho modulu.
   * @param flags 1 = zásuvka, 2 = hlavička a pätička, 4 = posun papiera
   */
  public static boolean fiskalPrintText(String text, int flags)
  {
    try
    {
      execute(Nat.x("Tlač dokladu"), fiskal -> fiskal.printText(KasaShare.config.kasaKod, getFiskalCashier(), text, flags));
      return true;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  /** Vytlačí text v zadanom počte kópií; pri chybe zobrazí errorText a chybu. */
  public static boolean printText(String text, int vytlacky, String errorText)
  {
    try
    {
      execute(Nat.x("Tlač dokladu"), fiskal -> {
        for (int i = 0; i < vytlacky; i++) fiskal.printText(KasaShare.config.kasaKod, getFiskalCashier(), text, 4);
      });
      return true;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(new Exception(errorText, e));
      return false;
    }
  }

  /** Vklad alebo výber hotovosti dokladu voucher; výsledok v res, chyba sa zobrazí. */
  public static void fiskalizeCashInOut(Voucher voucher, String info, FiskalDocResult res)
  {
    BigDecimal suma = KasaUtilities.nullToZero(voucher.suma);
    boolean out = voucher.typdokladu == Voucher.TYP_VYBER || suma.signum() < 0;
    FiskalDocCashInOut doc = new FiskalDocCashInOut(KasaShare.config.kasaKod, getFiskalCashier(),
        voucher.xx, voucher.getTimeSaved(), voucher.cdok, suma.abs(), info);
    try
    {
      execute(out ? Nat.x("Tlač výberu") : Nat.x("Tlač vkladu"), fiskal -> {
        if (out) fiskal.cashOut(doc, res);
        else fiskal.cashIn(doc, res);
      });
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    res.canExists = true; // opakovaná tlač najprv overí, či doklad vo fiškálnom module nevznikol
    showResultWarnings(res);
  }

  /** Účtenka do fiškálneho modulu; výsledok v res, chyba sa zobrazí. */
  public static void fiskalizeVoucher(FiskalDocVoucher doc, FiskalDocResult res, boolean noPrint)
  {
    try
    {
      execute(Nat.x("Tlač účtenky"), fiskal -> fiskal.voucher(doc, noPrint, res));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    res.canExists = true;
    showResultWarnings(res);
  }

  /** Úhrada faktúry do fiškálneho modulu; výsledok v res, chyba sa zobrazí. */
  public static void fiskalizeInvoice(FiskalDocInvoice doc, FiskalDocResult res)
  {
    try
    {
      execute(Nat.x("Tlač úhrady faktúry"), fiskal -> fiskal.invoice(doc, res));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    res.canExists = true;
    showResultWarnings(res);
  }

  private static void showResultWarnings(FiskalDocResult res)
  {
    if (!res.fiskalized) return;
    if (res.eet_exception != null || res.eet_error != null || res.eet_warning != null || res.warning != null)
      eetResultShowErrors(res);
  }
}
