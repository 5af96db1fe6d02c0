/*
 * Reads the current weight from a serial-port scale that streams text lines. read first discards
 * whatever is already buffered, then collects characters into lines and passes each complete line
 * to parse until one yields a weight or the time runs out. parse turns a line into kilograms and a
 * stability flag. open must precede read, and close resets the port so isOpened reports false.
 */
package kasa.device;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kasa.library.Nat;
import kasa.library.TngSerialPort;
import kasa.library.TngUtilities;

/**
 * Vaha na seriovom porte, ktora posiela hmotnost textovym riadkom (napr. "ST,GS,+  1.235kg")
 */
public abstract class Scale
{
  private static final int LINE_TIMEOUT = 2000;
  /**
   * Optional sign, a number with dot or comma decimals, and an optional unit; find matches the
   * first such run anywhere in the line.
   */
  private static final Pattern WEIGHT = Pattern.compile("([-+]?)\\s*(\\d+(?:[.,]\\d+)?)\\s*(kg|g)?", Pattern.CASE_INSENSITIVE);

  private String portName;
  private TngSerialPort port;

  public abstract String getName();

  public void setPort(String portName)
  {
    this.portName = portName;
  }

  public void open() throws Exception
  {
    if (TngUtilities.isEmpty(portName)) throw new Exception(Nat.x("Váha %1 nemá nastavený port", getName()));
    port = new TngSerialPort(portName, "9600,N,8,1");
  }

  public boolean isOpened()
  {
    return port != null;
  }

  public void close()
  {
    if (port != null) port.close();
    port = null;
  }

  /** Precita najblizsi riadok s hmotnostou */
  public ScaleResult read() throws Exception
  {
    if (port == null) throw new Exception(Nat.x("Váha %1 nie je otvorená", getName()));
    long end = System.currentTimeMillis() + LINE_TIMEOUT;
    // True when the drain ended right after a line break, so the next collected line starts at its
    // beginning; otherwise the partial first line is dropped unparsed.
    boolean synced = true;
    try {
      while (System.currentTimeMillis() < end) { // staré riadky z vyrovnávacej pamäte portu nie sú aktuálna hmotnosť
        char d = port.recvChar(50);
        synced = d == '\r' || d == '\n';
      }
    } catch (SocketTimeoutException e) {
    }
    end = System.currentTimeMillis() + LINE_TIMEOUT;
    StringBuilder line = new StringBuilder();
    while (System.currentTimeMillis() < end) {
      char c;
      try {
        c = port.recvChar(LINE_TIMEOUT);
      } catch (SocketTimeoutException e) {
        break;
      }
      if (c == '\r' || c == '\n') {
        ScaleResult r = synced ? parse(line.toString()) : null;
        if (r != null) return r;
        synced = true;
        line.setLength(0);
      } else {
        line.append(c);
      }
    }
    throw new Exception(Nat.x("Váha %1 neposlala hmotnosť", getName()));
  }

  /** Hmotnost z riadku vahy; null ak riadok hmotnost neobsahuje */
  static ScaleResult parse(String line)
  {
    Matcher m = WEIGHT.matcher(line);
    if (!m.find()) return null;
    BigDecimal w = new BigDecimal(m.group(2).replace(',', '.'));
    if ("-".equals(m.group(1))) w = w.negate();
    // For example "-  500 g" gives -500, then -0.500 kg.
    if ("g".equalsIgnoreCase(m.group(3))) w = w.movePointLeft(3);
    ScaleResult r = new ScaleResult();
    r.weight = w;
    // Any "US" in the line marks the weight unstable.
    r.stable = !line.toUpperCase().contains("US");
    return r;
  }
}
