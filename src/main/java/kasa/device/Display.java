/*
 * Drives a two-line customer display on a serial port at 9600 baud, no parity, 8 data bits and 1
 * stop bit. open requires a port name, opens the port and shows the idle texts. displayLines
 * clears the screen and writes both lines fitted to WIDTH, and does nothing while the port is
 * closed. Subclasses supply the name and may override convert to change the character encoding.
 */
package kasa.device;

import kasa.library.Nat;
import kasa.library.TngBytes;
import kasa.library.TngConversion;
import kasa.library.TngSerialPort;
import kasa.library.TngUtilities;

/**
 * Textovy zakaznicky displej 2 x 20 znakov na seriovom porte
 */
public abstract class Display
{
  public static final int WIDTH = 20;
  private static final char CLEAR = 0x0C;

  private String comPort;
  private String idleLine1;
  private String idleLine2;
  private boolean idleOnClose;
  private TngSerialPort port;
  private final TngBytes bytes = new TngBytes(64, 256);

  public abstract String getName();

  public void setComPort(String comPort)
  {
    this.comPort = comPort;
  }

  /** Texty zobrazene v necinnosti a priznak ich zobrazenia pri ukonceni */
  public void setConfig(String line1, String line2, boolean showOnClose)
  {
    this.idleLine1 = line1;
    this.idleLine2 = line2;
    this.idleOnClose = showOnClose;
  }

  public void open() throws Exception
  {
    if (TngUtilities.isEmpty(comPort)) throw new Exception(Nat.x("Displej %1 nemá nastavený port", getName()));
    port = new TngSerialPort(comPort, "9600,N,8,1");
    idle();
  }

  public void close()
  {
    // Calling close twice or without open does nothing; a failure while showing idle text is only
    // logged, so the port is still closed and cleared.
    if (port == null) return;
    try {
      if (idleOnClose) idle();
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
    port.close();
    port = null;
  }

  public int getWidth()
  {
    return WIDTH;
  }

  /** Zobrazi texty necinnosti */
  public void idle() throws Exception
  {
    displayLines(idleLine1, idleLine2);
  }

  /** Zmaze displej a zobrazi dva riadky, kazdy zarovnany na sirku displeja */
  public void displayLines(String line1, String line2) throws Exception
  {
    if (port == null) return;
    bytes.clear();
    bytes.add(CLEAR);
    bytes.add(convert(fit(line1)));
    bytes.add(convert(fit(line2)));
    port.sendAndFlush(bytes);
  }

  private static String fit(String line)
  {
    if (line == null) line = "";
    // A null line becomes empty, a longer line is cut to its first 20 characters and a shorter one
    // is padded to 20, so each line has exactly WIDTH characters before conversion.
    if (line.length() > WIDTH) return line.substring(0, WIDTH);
    return TngUtilities.strPadLeft(line, WIDTH);
  }

  /** Prevod textu do kodovania displeja */
  protected String convert(String text)
  {
    return TngConversion.unicodeToAscii(text);
  }
}
