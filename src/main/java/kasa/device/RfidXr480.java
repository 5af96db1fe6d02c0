/*
 * Reads RFID tag identifiers from a scanner over TCP. setHost parses the address, open creates the
 * socket, and getVisibeTags reads text lines for one scan window and returns them as a list
 * without duplicates. getVisibeTags reopens the socket itself when none exists or
 * socket.isErrroRW() reports true, so callers only need to call setHost first.
 */
package kasa.device;

import java.util.List;

import kasa.library.Nat;
import kasa.library.TngBytes;
import kasa.library.TngSocket;
import kasa.library.TngUtilities;

/**
 * RFID skener Motorola XR480 na adrese host[:port]: tagy (EPC hexadecimalne) posiela textovymi riadkami cez TCP
 */
public class RfidXr480
{
  public static final int DEF_PORT = 5084;
  private static final int TIMEOUT = 3000;
  private static final int SCAN_MILLIS = 1000;

  private String host;
  private int port = DEF_PORT;
  private TngSocket socket;
  private final TngBytes bytes = new TngBytes(256, 65536);

  /** Adresa skenera, volitelne s portom za dvojbodkou */
  public void setHost(String host)
  {
    // The last colon splits host and port, so "reader:6000" gives port 6000 and "reader" keeps
    // DEF_PORT 5084. A port that is not a number throws NumberFormatException.
    int p = host.lastIndexOf(':');
    this.host = (p < 0) ? host : host.substring(0, p);
    this.port = (p < 0) ? DEF_PORT : Integer.parseInt(host.substring(p + 1).trim());
  }

  public void open() throws Exception
  {
    try {
      socket = new TngSocket(host, port, TIMEOUT);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Nie je možné pripojiť sa na RFID skener %1:%2", host, port), e);
    }
  }

  public boolean isOpened()
  {
    return socket != null;
  }

  public void close()
  {
    try {
      if (socket != null) socket.close();
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
    socket = null;
  }

  /** Tagy, ktore skener poslal pocas skenovania (bez opakovani) */
  public synchronized void getVisibeTags(List<String> tags) throws Exception
  {
    tags.clear();
    if (socket == null || socket.isErrroRW()) {
      close();
      open();
    }
    bytes.clear();
    // The buffer is cleared first, so each call holds only what this read brings, with SCAN_MILLIS
    // passed as the timeout.
    socket.recvAllToTimeout(bytes, SCAN_MILLIS);
    // ISO-8859-1 maps every byte to one char, so no input is rejected. Runs of CR and LF split as
    // one, so CRLF endings leave no extra pieces.
    for (String line : new String(bytes.getBytes(), 0, bytes.length(), "ISO-8859-1").split("[\r\n]+")) {
      String tag = line.trim().toUpperCase();
      // Trimming and upper-casing make "e2ab" and "E2AB " one tag. First-arrival order is kept,
      // and blank lines are dropped.
      if (!tag.isEmpty() && !tags.contains(tag)) tags.add(tag);
    }
  }
}
