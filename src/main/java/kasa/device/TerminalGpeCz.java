/*
 * Payment terminal adapter that only checks that host:port accepts a TCP connection. open and
 * testLinkAC each open a socket and close it at once; no connection is kept between calls. Every
 * other operation taking a result object, except realize, goes to unsupported, which clears the
 * result and reports an error through the handler instead of throwing. setHandler must be called
 * first, because failures are passed to handler.doError.
 */
package kasa.device;

import java.math.BigDecimal;

import kasa.library.Nat;
import kasa.library.TngSocket;

/**
 * Platobny terminal GPE CZ na TCP porte. Overuje iba spojenie s terminalom, platobne operacie nepodporuje.
 */
public class TerminalGpeCz implements Terminal
{
  public static final String NAME = Nat.nox("GPE CZ");
  public static final int DEF_PORT = 20008;
  private static final int CONNECTION_TIMEOUT = 5000;

  private String host;
  private int port = DEF_PORT;
  private TerminalHandler handler;
  /**
   * Set only after testConnection succeeds in open, so a failed open leaves it false. close only
   * resets the flag.
   */
  private boolean opened;

  public void setHost(String host)
  {
    this.host = host;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public void setHandler(TerminalHandler handler)
  {
    this.handler = handler;
  }

  public void setLogging(boolean logging)
  {
    // Terminal nic nezapisuje do logu
  }

  @Override
  public String getName() { return NAME; }

  @Override
  public void open() throws Exception
  {
    testConnection();
    opened = true;
  }

  private void testConnection() throws Exception
  {
    try {
      // The socket is closed right away, so success proves only that the host accepted a
      // connection.
      new TngSocket(host, port, CONNECTION_TIMEOUT).close();
    } catch (Throwable e) {
      // Any Throwable, including a bad host or a timeout, is wrapped with the terminal name, and
      // the cause is kept.
      throw new Exception(Nat.x("Nie je možné vytvoriť spojenie s platobným terminálom %1", NAME), e);
    }
  }

  @Override
  public boolean isOpened() { return opened; }

  @Override
  public void close() { opened = false; }

  @Override
  public String getInfo() { return Nat.x("Platobný terminál: %1", NAME) + "\n" + Nat.x("Adresa: %1:%2", host, port); }

  /**
   * Reports true because the connection test is the only operation implemented. The other can*
   * methods return false so callers can leave those functions out.
   */
  @Override
  public boolean canLinkAC() { return true; }
  @Override
  public boolean canLinkAVAS() { return false; }
  @Override
  public boolean canCashback() { return false; }
  @Override
  public boolean canRefundSolo() { return false; }
  @Override
  public boolean canPayMeal() { return false; }
  @Override
  public boolean canUnikasa() { return false; }
  @Override
  public boolean canTopUp() { return false; }
  @Override
  public boolean canTopUpSolo() { return false; }
  @Override
  public boolean canLastTransaction() { return false; }
  @Override
  public boolean canActualize() { return false; }

  @Override
  public void testLinkAC(TerminalResultCmd res, Consolable console)
  {
    // Clearing first means a failed test leaves success false and info null.
    res.clear();
    try {
      if (console != null) console.addText(Nat.x("Test spojenia s terminálom %1", NAME));
      testConnection();
      res.success = true;
    } catch (Throwable e) {
      // The error goes to the handler and nothing propagates to the caller. console may be null.
      handler.doError(e);
    }
  }

  private void unsupported(TerminalResultCmd res)
  {
    // res may be null, but handler must be set; otherwise handler.doError throws
    // NullPointerException.
    if (res != null) res.clear();
    handler.doError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void testLinkAVAS(TerminalResultCmd res, Consolable console) { unsupported(res); }
  @Override
  public void actualize(TerminalResultCmd res, Consolable console) { unsupported(res); }
  @Override
  public void lastTransaction(TerminalResultCmd res, Consolable console) { unsupported(res); }
  @Override
  public void reportDX(TerminalResultCmd res, Consolable console) { unsupported(res); }
  @Override
  public void reportDZ(TerminalResultCmd res, Consolable console) { unsupported(res); }
  @Override
  public void cardPay(BigDecimal payWithCashback, BigDecimal cashback, String vs, TerminalResultPay res, Consolable console) { unsupported(res); }
  @Override
  public void cardRefund(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) { unsupported(res); }
  @Override
  public void cardRefundSolo(BigDecimal amount, TerminalResultPay res, Consolable console) { unsupported(res); }
  @Override
  public void cardRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) { unsupported(res); }
  @Override
  public void mealPay(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) { unsupported(res); }
  @Override
  public void mealRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) { unsupported(res); }
  @Override
  public void unikasaReserve(String barcode, TerminalResultUnikasa res, Consolable console) { unsupported(res); }
  @Override
  public void topUpReserve(String barcode, TerminalResultTopUp res, Consolable console) { unsupported(res); }
  @Override
  public void topUpRevert(String barcode, String authCode, TerminalResultCmd res, Consolable console) { unsupported(res); }
  @Override
  public void topUpSolo(String provider, BigDecimal amount, TerminalResultTopUp res, Consolable console) { unsupported(res); }

  @Override
  public boolean needRealize() { return false; }
  /**
   * needRealize returns false, yet realize still reports success without contacting the terminal.
   */
  @Override
  public void realize(TerminalResultCmd res, Consolable console) { res.clear(); res.success = true; }
  @Override
  public void unrealize(Consolable console) { }
  @Override
  public void endSession() { }
  @Override
  public void abortSession() { }
  @Override
  public void saveDocumentsAvas() { }
}
