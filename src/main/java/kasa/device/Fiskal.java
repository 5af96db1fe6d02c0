package kasa.device;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Fiskalny modul: tlac a registracia dokladov
 */
public abstract class Fiskal
{
  public abstract String getName();

  /** Fiskalizacia vyzaduje cestinu */
  public abstract boolean isCzech();

  /** Podporuje uctovanie bez tlace dokladu */
  public abstract boolean canVoucherNoPrint();

  /** Objemove mailovanie dokladov: 0 nepodporuje */
  public abstract int canMails();

  /** Zaskrtavatko "Pouzit EET" */
  public abstract boolean useEet();

  public abstract void open() throws Exception;

  public abstract boolean isOpened();

  public abstract void close();

  /** Pripojenie k zariadeniu pocas prace (napr. otvorenie socketu) */
  protected abstract void joinInternal() throws Exception;

  protected abstract void unjoinInternal();

  /** Pocet znakov textu na riadok */
  public abstract int getTextWidth();

  public abstract String getInfo() throws Exception;

  /** Doplni informativne hlasky o nedostatkoch, ktore nebrania vystaveniu dokladu */
  public abstract void getWarnings(List<String> warnings) throws Exception;

  public abstract String checkConnection() throws Exception;

  /** Pri storne polozky treba uviest doklad, na ktory sa stornuje */
  public abstract boolean needItemStornoOrigdok();

  public abstract void cashIn(FiskalDocCashInOut doc, FiskalDocResult res) throws Exception;

  public abstract void cashOut(FiskalDocCashInOut doc, FiskalDocResult res) throws Exception;

  public abstract void invoice(FiskalDocInvoice doc, FiskalDocResult res) throws Exception;

  public abstract void voucher(FiskalDocVoucher doc, boolean noPrint, FiskalDocResult res) throws Exception;

  public abstract void copyLastDocument() throws Exception;

  public abstract void copyAnyDocument(Date created, int docNumber, String id) throws Exception;

  public abstract boolean canResendMail();

  public abstract void resendMail(String recipients, String kasa, int cdok, Date created, String id, String faktura) throws Exception;

  public abstract boolean canOpenDrawer();

  public abstract void openDrawer() throws Exception;

  /** Nefiskalny text; bity flags: 1 = zasuvka, 2 = hlavicka a paticka, 4 = posun papiera */
  public abstract void printText(String kasa, String cashier, String text, int flags) throws Exception;

  // Pripojenia viacerych pouzivatelov (obrazovka, kontrola neodoslanych dokladov)
  private final List<String> joined = new ArrayList<String>();

  /** Pripoji pouzivatela; pri prvom sa pripoji zariadenie */
  public synchronized void join(String who) throws Exception
  {
    if (joined.isEmpty()) joinInternal();
    joined.add(who);
  }

  /** Odpoji pouzivatela; pri poslednom sa odpoji zariadenie */
  public synchronized void unjoin(String who)
  {
    if (!joined.remove(who)) return;
    if (joined.isEmpty()) unjoinInternal();
  }

  protected BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws Exception
  {
    return fixDecimals(name, num, decimals, decimals);
  }

  /** Cislo s poctom desatin minDecimals az maxDecimals, inak vynimka */
  protected BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecimals) throws Exception
  {
    if (num == null) throw new Exception(Nat.x("Hodnota pre položku %1 nie je zadaná", name));
    num = TngUtilities.shrinkDecimals(num, minDecimals);
    if (num.scale() > maxDecimals)
      throw new Exception(Nat.x("Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3", num, name, maxDecimals));
    return num;
  }

  protected void checkMaxDecimals(String name, BigDecimal num, int maxDecimals) throws Exception
  {
    fixDecimals(name, num, 0, maxDecimals);
  }

  protected void notImplemented(String operation) throws Exception
  {
    throw new Exception(Nat.x("Fiškálny modul %1 nepodporuje operáciu %2", getName(), operation));
  }
}
