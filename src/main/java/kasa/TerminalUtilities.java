/*
 * Wraps each operation of the shared payment terminal in KasaShare.terminal behind static calls,
 * and reports outcomes through dialogs. Most command methods first check or open the device with
 * checkTerminal. They then run the device call inside WindowWorkerConsole.execute, filling a
 * result object the lambda captures, show any thrown error, and return that object's success flag.
 * Terminal receipts are written to and read back from the local pckasaterminal table. The top-up,
 * solo refund and realize-error paths chain these commands with voucher handling and message
 * logging.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kasa.backwork.BackworkExportTer;
import kasa.device.Terminal;
import kasa.device.TerminalDocument;
import kasa.device.TerminalResultCmd;
import kasa.device.TerminalResultPay;
import kasa.device.TerminalResultTopUp;
import kasa.device.TerminalResultUnikasa;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.panel.table.PanelCennikSelect;
import kasa.panel.terminal.PanelPotvrdenkyView;
import kasa.panel.terminal.PanelRefundToCardSolo;
import kasa.panel.terminal.PanelTopUp;
import kasa.panel.terminal.PanelTopUpSoloUloz;
import kasa.panel.terminal.PanelUnikasa;
import kasa.swing.TngSwing;

/**
 * Volania metod platobneho terminala. Zobrazuje UI pre platobny terminal a kontroluje platnost terminala.
 */
@SuppressWarnings("javadoc")
public final class TerminalUtilities 
{
  /**
   * Only static members are used; no instance is ever created.
   */
  private TerminalUtilities() {}

  /**
   * Card payment only needs a configured terminal; unlike the other capability checks it neither
   * asks the device nor checks that it is opened.
   */
  public static boolean canPayCard()
  {
    return KasaShare.terminal != null;
  }

  /**
   * Each capability query returns false when no terminal is configured and otherwise delegates to
   * the device; none of them opens the terminal.
   */
  public static boolean canPayMeal()
  {
    if (KasaShare.terminal == null) return false;
    return KasaShare.terminal.canPayMeal();
  }

  public static boolean canUnikasa()
  {
    if (KasaShare.terminal == null) return false;
    return KasaShare.terminal.canUnikasa();
  }

  public static boolean canRefundSolo()
  {
    if (KasaShare.terminal == null) return false;
    return KasaShare.terminal.canRefundSolo();
  }
  
  public static boolean canCashback()
  {
    if (KasaShare.terminal == null) return false;
    return KasaShare.terminal.canCashback();
  }

  public static boolean canLastTransaction()
  {
    if (KasaShare.terminal == null) return false;
    return KasaShare.terminal.canLastTransaction();
  }

  public static boolean canActualize()
  {
    if (KasaShare.terminal == null) return false;
    return KasaShare.terminal.canActualize();
  }

  public static boolean canTopUpAny()
  {
    if (KasaShare.terminal == null) return false;
    // True when either the panel-based top-up or the solo top-up is supported; topUpAny then picks
    // between the two.
    return KasaShare.terminal.canTopUp() || KasaShare.terminal.canTopUpSolo();
  }

  /**
   * Private split of canTopUpAny used by topUpAny, where canTopUp is tried before canTopUpSolo.
   */
  private static boolean canTopUp()
  {
    if (KasaShare.terminal == null) return false;
    return KasaShare.terminal.canTopUp();
  }

  private static boolean canTopUpSolo()
  {
    if (KasaShare.terminal == null) return false;
    return KasaShare.terminal.canTopUpSolo();
  }

  /**
   * Skontroluje terminal. Ak nie je otvoreny, otvori ho, alebo zobrazi chybu ako prerusenie
   */
  public static boolean checkTerminal()
  {
    Terminal terminal = KasaShare.terminal;
    // With no configured terminal, the warning dialog's return value becomes the result.
    if (terminal == null)
      return TngSwing.msgWarning(Nat.x("Platobný terminál nie je povolený v konfigurácii"));
    
    if (terminal.isOpened())
      return true;

    // The open runs in a worker window that swallows errors and returns nothing, so success is
    // read again from isOpened.
    tryOpenWithWorker(terminal);
    return terminal.isOpened();
  }

  public static void tryOpenWithWorker(Terminal terminal)
  {
    try
    {
      // Any Throwable from the worker is shown here instead of being propagated, so callers must
      // test isOpened afterwards.
      WindowWorker.execute(Nat.x("Inicializácia platobného terminálu"), () -> tryOpen(terminal));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Opatrne otvori terminal. Ak nie je zapnuty alebo nie je spravne pripojeny, spyta sa co dalej.
   */
  public static void tryOpen(Terminal terminal)
  {
    // A null or already opened terminal is left alone, so repeated calls cost nothing.
    if (terminal == null || terminal.isOpened())
      return;

    for (;;)
    {
      try
      {
        terminal.open();
      }
      catch (Throwable e)
      {
        // The terminal is closed before the error is shown, so the next attempt in the loop starts
        // from a closed device.
        terminal.close();
        TngSwing.exceptionShow(e);
      }
      
      if (KasaShare.terminal.isOpened())
        return;
      
      // The loop ends on a successful open or when the cashier declines a retry; declining leaves
      // the terminal closed, which checkTerminal detects.
      if (!TngSwing.msgAsk(Nat.x("Došlo k chybe pri otváraní platobného terminálu %1", KasaShare.terminal.getName()) + '.' + '\n' 
          + Nat.x("Skontrolujte či je platobný terminál zapnutý a či je správne pripojený") + '.' + '\n'
          + Nat.x("Želáte si zopakovať otvorenie platobného terminálu?")))
        return;
    }
  }
  
  public static boolean testLinkAC()
  {
    if (!checkTerminal())
      return false;
    
    Terminal terminal = KasaShare.terminal;
    // The capability is checked only after the terminal is open, so an unsupported test still
    // triggers the open attempt first.
    if (!terminal.canLinkAC())
      return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje test pripojenia autorizačného centra"));

    TerminalResultCmd res = new TerminalResultCmd();

    try
    {
      WindowWorkerConsole.execute(Nat.x("Test pripojenia autorizačného centra"), console -> KasaShare.terminal.testLinkAC(res,console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    // Only success gets a confirmation; a failed test adds no message here beyond a thrown error.
    if (res.success)
      TngSwing.msgInfo(Nat.x("Test pripojenia autorizačného centra prebehol úspešne"));

    return res.success;
  }

  public static boolean testLinkAVAS()
  {
    if (!checkTerminal())
      return false;
    
    Terminal terminal = KasaShare.terminal;
    if (!terminal.canLinkAVAS())
      return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje test pripojenia služby AVAS"));

    TerminalResultCmd res = new TerminalResultCmd();

    try
    {
      WindowWorkerConsole.execute(Nat.x("Test pripojenia služby AVAS"), console -> terminal.testLinkAVAS(res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    if (res.success)
      TngSwing.msgInfo(Nat.x("Test pripojenia služby AVAS prebehol úspešne"));

    return res.success;
  }

  public static boolean lastTransaction()
  {
    if (!checkTerminal())
      return false;
    
    Terminal terminal = KasaShare.terminal;
    if (!terminal.canLastTransaction())
      return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje zistenie stavu poslednej transakcie"));

    TerminalResultCmd res = new TerminalResultCmd();

    try
    {
      WindowWorkerConsole.execute(Nat.x("Stav poslednej transakcie"), console -> terminal.lastTransaction(res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    
    if (!res.success)
      return false;

    // A successful query that carries info text is shown as a warning, and that dialog's result is
    // returned instead of the success message.
    if (res.info != null)
      return TngSwing.msgWarning(res.info);

    TngSwing.msgInfo(Nat.x("Posledná transakcia bola úspešná"));
    
    return true;
  }

  public static boolean actualize()
  {
    // No canActualize check is made here; the method only ensures that the terminal is open.
    if (!checkTerminal())
      return false;

    TerminalResultCmd res = new TerminalResultCmd();

    try
    {
      WindowWorkerConsole.execute(Nat.x("Aktualizácia terminálu"), console -> KasaShare.terminal.actualize(res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    if (res.success)
      TngSwing.msgInfo(Nat.x("Aktualizácia terminálu prebehla úspešne"));

    return res.success;
  }

  /**
   * Unlike actualize, the closing reports show no confirmation and only return the device's
   * success flag.
   */
  public static boolean reportDX()
  {
    if (!checkTerminal())
      return false;

    TerminalResultCmd res = new TerminalResultCmd();

    try
    {
      WindowWorkerConsole.execute(Nat.x("Prehľadová uzávierka terminálu"), console -> KasaShare.terminal.reportDX(res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }

    return res.success;
  }

  public static boolean reportDZ()
  {
    if (!checkTerminal())
      return false;

    TerminalResultCmd res = new TerminalResultCmd();

    try
    {
      WindowWorkerConsole.execute(Nat.x("Denná uzávierka terminálu"), console -> KasaShare.terminal.reportDZ(res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }

    return res.success;
  }

  /**
   * The caller owns res and reads its fields afterwards; if the terminal cannot be opened, false
   * is returned without running the device call.
   */
  public static boolean payFromCard(BigDecimal payWithCashback, BigDecimal cashback, String vs, TerminalResultPay res)
  {
    if (!checkTerminal()) return false;
    try
    {
      WindowWorkerConsole.execute(Nat.x("Platba bankovou kartou"), console -> KasaShare.terminal.cardPay(payWithCashback, cashback, vs, res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Besides direct use, this is how zrusDokladAfterRealizeError cancels the single card payment of
   * a voucher whose confirmation failed.
   */
  public static boolean revertCard(String authCode, BigDecimal amount)
  {
    if (!checkTerminal()) return false;

    TerminalResultCmd res = new TerminalResultCmd();
    try
    {
      WindowWorkerConsole.execute(Nat.x("Zrušenie transakcie bankovou kartou"), console -> KasaShare.terminal.cardRevert(authCode, amount, res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }
  
  public static boolean refundToCard(BigDecimal amount, String vs, TerminalResultPay res)
  {
    if (!checkTerminal()) return false;
    try
    {
      WindowWorkerConsole.execute(Nat.x("Vrátenie sumy na bankovú kartu"), console -> KasaShare.terminal.cardRefund(amount, vs, res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  public static boolean refundToCardSolo(BigDecimal amount, TerminalResultPay res)
  {
    if (!checkTerminal()) return false;
    
    // The error is held back rather than shown at once, so the outcome is logged to messages
    // before the exception dialog appears.
    Throwable error = null;
    try
    {
      WindowWorkerConsole.execute(Nat.x("Samostatné vrátenie sumy na bankovú kartu"), console -> KasaShare.terminal.cardRefundSolo(amount, res, console));
    }
    catch (Throwable e)
    {
      error = e;
    }
    
    // The outcome is logged even when the call threw, with level 0 for success and 2 otherwise,
    // and the amount is formatted by TngUtilities.price. A terminal that cannot be opened returns
    // earlier and logs nothing.
    if (res.success)
      MessageUtilities.saveAndCommit("KARTA_REFUND", 0, 
          Nat.x("Samostatné vrátenie sumy na bankovú kartu"), 
          Nat.x("Vrátenie sumy %1 prebehlo úspešne", TngUtilities.price(amount)), 
          true);
    else
      MessageUtilities.saveAndCommit("KARTA_REFUND", 2, 
          Nat.x("Samostatné vrátenie sumy na bankovú kartu"), 
          Nat.x("Vrátenie sumy %1 neprebehlo úspešne", TngUtilities.price(amount)), 
          true);
    
    if (error != null)
      TngSwing.exceptionShow(error);
    
    return res.success;
  }
  
  public static boolean payFromMeal(BigDecimal amount, String vs, TerminalResultPay res)
  {
    if (!checkTerminal()) return false;
    try
    {
      WindowWorkerConsole.execute(Nat.x("Platba stravnou kartou"), console -> KasaShare.terminal.mealPay(amount, vs, res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  } 
  
  public static boolean revertMeal(String authCode, BigDecimal amount)
  {
    if (!checkTerminal()) return false;

    TerminalResultCmd res = new TerminalResultCmd();
    try
    {
      WindowWorkerConsole.execute(Nat.x("Zrušenie transakcie stravnou kartou"), console -> KasaShare.terminal.mealRevert(authCode, amount, res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }
  
  /**
   * The scanned barcode goes to the terminal and the reservation details land in the caller's res.
   */
  public static boolean reserveUnikasa(String barcode, TerminalResultUnikasa res)
  {
    if (!checkTerminal()) return false;
    
    try
    {
      WindowWorkerConsole.execute(Nat.x("UniKasa"), console -> KasaShare.terminal.unikasaReserve(barcode, res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    
    return res.success;
  }

  public static boolean reserveTopUp(String barcode, TerminalResultTopUp res)
  {
    if (!checkTerminal()) return false;
    
    try
    {
      WindowWorkerConsole.execute(Nat.x("Dobitie mobilu"), console -> KasaShare.terminal.topUpReserve(barcode, res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }

    return res.success;
  }

  public static boolean revertTopUp(String barcode, String authCode)
  {
    if (!checkTerminal()) return false;

    TerminalResultCmd res = new TerminalResultCmd();
    try
    {
      WindowWorkerConsole.execute(Nat.x("Zrušenie dobitia mobilu"), console -> KasaShare.terminal.topUpRevert(barcode, authCode, res, console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }

    return res.success;
  }
  
  /**
   * When both top-up modes are supported, the panel flow wins and the solo flow is never offered.
   */
  public static void topUpAny()
  {
    if (canTopUp())
      PanelTopUp.runModal();
    else if (canTopUpSolo())
      topUpSolo();
    else
      TngSwing.msgWarning(Nat.x("Platobný terminál nie je nakonfigurovaný alebo nepodporuje dobitie mobilov"));
  }
  
  public static void payCheque()
  {
    PanelUnikasa.runModal();
  }

  public static void refundCard()
  {
    PanelRefundToCardSolo p = new PanelRefundToCardSolo(); 
    // The dialog opens only when the panel reports the refund as possible.
    if (p.isPossible())
      WindowDialog.runModal(p, 19);
  }

  public static boolean needRealize()
  {
    if (KasaShare.terminal == null) return false;
    return KasaShare.terminal.needRealize();
  }
  
  public static void endSession()
  {
    if (KasaShare.terminal != null)
      KasaShare.terminal.endSession();
  }
  
  public static void abortSession()
  {
    if (KasaShare.terminal != null)
      KasaShare.terminal.abortSession();
  }
  
  /**
   * Unlike the other commands, realize and unrealize neither check nor open the terminal, so they
   * rely on KasaShare.terminal being set.
   */
  public static boolean realize()
  {
    TerminalResultCmd res = new TerminalResultCmd();

    try
    {
      WindowWorkerConsole.execute(Nat.x("Potvrdenie"), console -> KasaShare.terminal.realize(res,console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  public static void unrealize()
  {
    try
    {
      WindowWorkerConsole.execute(Nat.x("Zrušenie"), console -> KasaShare.terminal.unrealize(console));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  public static void saveDocumentsAvas()
  {
    try
    {
      // The device call runs directly, without a worker window; any error is only shown.
      KasaShare.terminal.saveDocumentsAvas();
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }
  
  public static void viewDocuments()
  {
    PanelPotvrdenkyView.runModal();    
  }

  public static void showInfo()
  {
    if (!checkTerminal()) return;
    String info = KasaShare.terminal.getInfo();
    // The device's info text is shown in a 600 by 600 text window.
    TngSwing.textShow(Nat.x("Platobný terminál"), info, 600, 600, false);
  }

  /**
   * First tries to undo the sale automatically, and returns true if that path handled it.
   * Otherwise it logs a level 2 message with the voucher number, sum and authorization codes,
   * warns the cashier to have the authorization centre mark the transaction confirmed, and returns
   * false.
   */
  public static boolean resolveRealizeError(Voucher voucher, String messageCode, String title, String authCodes)
  {
    try
    {
      // pri chybe potvrdzovania sa pokusi zrusit doklad
      if (zrusDokladAfterRealizeError(voucher, title))
        return true;
      
      // ak sa to nepodari ma byt manualne
      String  detail = Nat.x("Došlo k chybe pri potvrdzovaní transakcie, doklad: %1, suma: %2, AC: %3", voucher.cdok, voucher.suma, authCodes);
      MessageUtilities.saveAndCommit(messageCode, 2, title, detail, true);    
      
      TngSwing.msgWarning(title + '.' + '\n' + Nat.x("Je potrebné oznámiť autorizačnému centru, aby označili transakciu za potvrdenú."));
      return false;
    }
    finally
    {
      // The terminal session is ended on every path, including exceptions thrown by the undo
      // attempt.
      TerminalUtilities.endSession();
    }
  }

  /**
   * Pripad chyby pri potvrdzovani transakcii bankovou kartou.
   * Skusi zrusit doklad a stornovat doplatok platby bankovou kartou.
   */
  private static boolean zrusDokladAfterRealizeError(Voucher voucher, String title)
  {
    // zisti kolko platieb tu je bankovou kartou
    int countPayCard = 0;
    // Counts the voucher's terminal bank-card payments and keeps the last one. For example, cash
    // plus one card payment gives a count of 1 with lastPayCard set to that card payment, while
    // two card payments give 2 and the method gives up.
    VoucherPlatba lastPayCard = null;
    for (int i=0; i < voucher.platby.size(); i++)
    {
      VoucherPlatba vp = voucher.platby.get(i);
      if (vp.isTerminalBankCard())
      {
        countPayCard++;
        lastPayCard = vp;
      }
    }

    // ak je ich viac, tak to nevie urobit
    if (countPayCard > 1)
      return false;
    
    // ak ziadna, skusi iba zrusit doklad
    if (countPayCard == 0)
    {
      // ak sa to nepodari, ide s tym tiez do riti
      if (!voucher.zrusDokladForce()) 
        return false;
      
      // ale ak sa to podari, da to najavo
      TngSwing.msgWarning(title + '.' + '\n' + Nat.x("Doklad bol zrušený."));
      // Returning true here means resolveRealizeError skips its manual-confirmation message and
      // log entry.
      return true;
    }

    // ak je jedna, tak skusi stornovat doplatok bankovou kartou
    
    if (!revertCard(lastPayCard.getAuthCode(), lastPayCard.suma))
      return false;

    // ak sa to podarilo, doklad skusi zrusit
    if (!voucher.zrusDokladForce())
    {
      // Here the card payment was reversed but the voucher was not cancelled. True is still
      // returned, because the money side is settled, and the leftover voucher is logged by
      // voucher.xx for manual removal.
      TngUtilities.errorLog(Nat.x("Doklad %1 nebol zrušený ale storno platby prebehlo", voucher.xx));
      TngSwing.msgError(title + ". " + Nat.x("Automatické zrušenie dokladu nebolo úspešné, ale storno platby prebehlo. Je potrebné doklad ručne zrušiť alebo zmazať."));
      return true;
    }
    
    // ak sa to podari tak je vsetko ok
    TngSwing.msgWarning(title + ".\n" + Nat.x("Doklad bol zrušený, platba bankovou kartou bola stornovaná."));
    return true;
  }
  
  public static void printLastDocument()
  {
    try
    {
      // A null body means the table has no rows yet.
      String document = readLastDocumentBody();
      if (document == null)
      {
        TngSwing.msgInfo(Nat.x("Ešte nebola vytlačená žiadna potvrdenka"));
        return;
      }
      
        FiskalUtilities.fiskalPrintText(document, 4);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }
  
  /**
   * Stamps the current cashier and cash register code onto the given document, so the caller's
   * object is changed, then inserts one row and commits. Text columns are cut by strTruncate to
   * 50, 10, 20 and 2000 characters for operation, error, ac and body.
   */
  public static void saveDocumentAndCommit(TerminalDocument document) throws Exception
  {
    TngConnection connection = KasaShare.connectionLocal;
    
    PreparedStatement st = null;
    
    try
    {
      document.cashier = KasaShare.getPokladnik().login;
      document.kasaKod = KasaShare.config.kasaKod;
            
      String sql = "INSERT INTO pckasaterminal(cas,operacia,chyba,ac,dokument,urcenie,pokladnik,kasa,xx) VALUES(?,?,?,?,?,?,?,?,?)"; //NOI18N
      st = connection.prepareStatement(sql);
      st.setTimestamp(1,TngConnection.getSqlDateTime(document.datetime));
      st.setString(2,TngUtilities.strTruncate(document.operation, 50));
      st.setString(3,TngUtilities.strTruncate(document.error, 10));
      st.setString(4,TngUtilities.strTruncate(document.ac, 20));
      st.setString(5,TngUtilities.strTruncate(document.body, 2000));
      // The seller flag is stored as 'O' for true and 'Z' for false; loadDocument decodes only 'O'
      // back to true.
      st.setString(6,String.valueOf(document.seller?'O':'Z'));
      st.setString(7,document.cashier);
      st.setString(8,document.kasaKod);
      // Each row gets a fresh xx key from getNewXx, which loadDocument later uses to find it.
      st.setString(9,TngConnection.getNewXx());
      
      connection.executeUpdate(st);
      connection.commit();
    
      // The export worker is woken only after the commit, so the new row is already committed when
      // it runs.
      BackworkExportTer.wakeup();
    }
    finally
    {
      // The statement is closed on every path, but a failed insert is not rolled back here.
      connection.close(st);
    }
  }
  
  public static String readLastDocumentBody() throws Exception
  {
    TngConnection connection = KasaShare.connectionLocal;
    
    // Newest row first; rows with the same time sort by urcenie descending, so 'Z' comes before
    // 'O', and rownum=1 keeps just that row.
    String sql = "SELECT dokument FROM(SELECT dokument FROM pckasaterminal ORDER BY cas DESC,urcenie DESC) WHERE rownum=1"; //NOI18N
    return (String)connection.queryObject(sql);
  }
  
  public static TerminalDocument loadDocument(String xx) throws Exception
  {
    TngConnection connection = KasaShare.connectionLocal;
    
    PreparedStatement st = null;
    
    try
    {
      String sql = "SELECT cas,operacia,chyba,ac,dokument,urcenie,pokladnik,kasa,exportovane FROM pckasaterminal WHERE xx=?"; //NOI18N
      st = connection.prepareStatement(sql);
      st.setString(1, xx);
      
      ResultSet rs = connection.executeQuery(st);
      // An unknown xx yields null rather than an exception.
      if (!rs.next())
        return null;
      
      TerminalDocument document = new TerminalDocument();
      
      document.datetime = rs.getTimestamp(1);
      document.operation = rs.getString(2);
      document.error = rs.getString(3);
      document.ac = rs.getString(4);
      document.body = rs.getString(5);
      document.seller = "O".equals(rs.getString(6)); //NOI18N
      document.cashier = rs.getString(7);
      document.kasaKod = rs.getString(8);
      // Only 'A' in exportovane counts as exported; any other value, including null, gives false.
      document.exported = "A".equals(rs.getString(9)); //NOI18N
      
      return document;
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * Checks run in order: sales right, open terminal, top-up support, configured top-up product
   * group. The first failure stops the rest, and a missing right returns false without a message
   * here.
   */
  public static boolean isTopUpPossible()
  {
    if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ)) return false;
    if (!checkTerminal()) return false;
    if (!canTopUpAny()) 
      return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje dobitie mobilov"));
    if (TngUtilities.isEmpty(KasaShare.config.tovskupTopup)) 
      return TngSwing.msgWarning(Nat.x("Nie je nakonfigurovaná tovarová skupina dobitia mobilov"));
    
    return true;
  }
  
  private static boolean topUpSolo()
  {
    try
    {
      // The checks repeat before any voucher is built, so nothing is created when top-up is
      // unavailable.
      if (!isTopUpPossible()) return false;
      if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ)) return false;
      if (!checkTerminal()) return false;
      if (TngUtilities.isEmpty(KasaShare.config.tovskupTopup)) 
        return TngSwing.msgWarning(Nat.x("Nie je nakonfigurovaná tovarová skupina dobitia mobilov"));
      
      Voucher voucher = new Voucher();
      
      String lockedTovskup = KasaShare.config.tovskupTopup; 
      // The price-list dialog is locked to the configured top-up product group and priced for the
      // voucher's price group and accounting date; null means the cashier cancelled.
      String kod = PanelCennikSelect.runModal(KasaShare.connectionLocal, 
          Nat.x("Výber produktu dobitia mobilu"), 
          true, false, false, 
          voucher.censkup, voucher.getDateUct(), 
          null, null, null, null, null, 
          lockedTovskup, 
          false);
      if (kod == null)
        return false;
      
      VoucherTovar t = new VoucherTovar();
      if (!t.load(KasaShare.connectionLocal, kod))
        return TngSwing.msgWarning(Nat.x("Položka %1 neexistuje", kod));
      
      if (!t.isTopUp())
        return TngSwing.msgWarning(Nat.x("Položka %1 nie je určená pre dobitie mobilu", kod));
     
      // The operator is taken from znacka, so an item without it cannot be sent to the terminal.
      if (TngUtilities.isEmpty(t.znacka))
        return TngSwing.msgWarning(Nat.x("Položka %1 nemá telefónneho operátora v poli Značka", kod));
      
      VoucherCena cena = t.findCena(KasaShare.connectionLocal, voucher.censkup, voucher.getDateUct(), null, null);
      if (cena == null)
        return TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2", kod, voucher.censkup));
      
      // One unit at the gross price and VAT rate found for the voucher's price group.
      VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, cena.censkup);
      vi.setCenaForTopUp(cena.cenaSdph, cena.sadzbaDph);
      
      voucher.add(vi);
      // The type change and recalculation run before calcSuma, so the stored sum reflects the
      // recalculated item, and the VS is created last.
      voucher.clearBeforeSave();
      voucher.changeTypDokladuAndRecalcAll('K');
      voucher.suma = voucher.calcSuma();
      voucher.createNewVs();
      
      // The new voucher is handed to the save panel, whose result becomes this method's result.
      return PanelTopUpSoloUloz.runModalNew(voucher);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }
  
  /**
   * Vykona dobitie mobilu. V pripade chyby umoznuje zopakovat realizaciu.
   */
  public static void topUpSoloRealize(String provider, BigDecimal amount, TerminalResultTopUp res)
  {
    // Repeats the solo top-up until it succeeds or the cashier declines. Success returns at once
    // without a message, and the same res is passed to every attempt, so it holds the state of the
    // last attempt.
    for (;;)
    {
      try
      {
        WindowWorkerConsole.execute(Nat.x("Dobitie mobilu"), console -> KasaShare.terminal.topUpSolo(provider, amount, res, console));
        if (res.success)
          return;
      }
      catch (Throwable e)
      {
        TngSwing.exceptionShow(e);
      }
      
      if (!TngSwing.msgAsk(Nat.x("Dobitie mobilu neprebehlo úspešne. Opakovať?")))
        return;
    }
    
  }

}
