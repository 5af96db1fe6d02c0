/*
 * Starts one daemon thread per opened serial reader; each thread collects characters into codes
 * and hands them to the Swing event thread. There, dispatch gives the code to the first showing
 * ReadersListener found in the active window. Otherwise a barcode goes to the sale panel when the
 * active window is Kasa with sale active, and in every other case the user is warned that the code
 * cannot be used. The readers list is shared between callers and guarded by locking on it; close
 * stops every thread and empties the list.
 */
package kasa.device;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import kasa.Kasa;
import kasa.library.Nat;
import kasa.library.TngSerialPort;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Skenery ciarovych kodov a citacky kariet na seriovych portoch. Nacitany kod dostane aktivne okno,
 * ktore implementuje ReadersListener, inak obrazovka predaja (iba ciarovy kod).
 */
public class Readers
{
  private static final char STX = 0x02;
  private static final char ETX = 0x03;

  private final List<Reader> readers = new ArrayList<Reader>();

  public static String getDefComportParams(String type)
  {
    // Every type gets the same settings: 9600 baud, no parity, 8 data bits and 1 stop bit.
    return "9600,N,8,1";
  }

  public static void showMsgUnusedCode(String code)
  {
    TngSwing.msgWarning(Nat.x("Načítaný kód %1 nie je v tomto okne možné použiť", code));
  }

  /** Otvori skener ciarovych kodov (EAN, TSS); prazdny port = ziaden */
  public void openNextBarcodeReader(String type, String port)
  {
    open(type, port, null, true);
  }

  /** Otvori citacku kariet; type null alebo prazdny port = ziadna */
  public void openNextCarReader(String type, String port, CodeTransform transform)
  {
    if (type == null) return;
    open(type, port, transform, false);
  }

  private void open(String type, String port, CodeTransform transform, boolean isBarcode)
  {
    // An empty port name skips the reader silently; an open failure is shown to the user and
    // nothing is added.
    if (TngUtilities.isEmpty(port)) return;
    try {
      Reader r = new Reader(type, new TngSerialPort(port, getDefComportParams(type)), transform, isBarcode);
      synchronized (readers) {
        readers.add(r);
      }
      r.start();
    } catch (Throwable e) {
      TngSwing.exceptionShow(new Exception(Nat.x("Chyba pri otváraní snímača %1 na porte %2", type, port), e));
    }
  }

  public boolean isAnyReader()
  {
    synchronized (readers) {
      return !readers.isEmpty();
    }
  }

  public void close()
  {
    synchronized (readers) {
      for (Reader r : readers) r.stopReading();
      readers.clear();
    }
  }

  /** Odovzda kod aktivnemu oknu */
  static void dispatch(String code, boolean isBarcode)
  {
    Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    // When the active window does not belong to this application, getActiveWindow returns null and
    // the code is dropped.
    if (w == null) return;
    ReadersListener l = findListener(w);
    if (l != null) {
      l.codeReaded(code, isBarcode);
    } else if (w instanceof Kasa && Kasa.isPredajActive() && isBarcode) {
      Kasa.getPanelPredaj().actionBarcode(code);
    } else {
      showMsgUnusedCode(code);
    }
  }

  private static ReadersListener findListener(Component c)
  {
    // Searches depth-first and skips components that are not showing, so a listener in a hidden
    // panel never receives codes.
    if (!c.isShowing()) return null;
    if (c instanceof ReadersListener) return (ReadersListener)c;
    if (c instanceof Container) {
      for (Component child : ((Container)c).getComponents()) {
        ReadersListener l = findListener(child);
        if (l != null) return l;
      }
    }
    return null;
  }

  /** Citanie jedneho portu: kod je text do CR, LF alebo ETX (STX zacina novy kod) */
  private static class Reader extends Thread
  {
    private final TngSerialPort port;
    private final CodeTransform transform;
    private final boolean isBarcode;
    private volatile boolean running = true;

    Reader(String type, TngSerialPort port, CodeTransform transform, boolean isBarcode)
    {
      super("Reader " + type);
      setDaemon(true);
      this.port = port;
      this.transform = transform;
      this.isBarcode = isBarcode;
    }

    void stopReading()
    {
      running = false;
      // If closing the port makes a pending recvChar fail, run ends without logging because
      // running is already false.
      port.close();
    }

    @Override
    public void run()
    {
      StringBuilder code = new StringBuilder();
      while (running) {
        char c;
        try {
          // The 500 ms timeout lets the loop recheck running twice a second; a timeout just
          // continues the loop.
          c = port.recvChar(500);
        } catch (SocketTimeoutException e) {
          continue;
        } catch (Throwable e) {
          if (running) TngUtilities.exceptionLog(e);
          return;
        }
        // For example STX, " 123 ", CR delivers "123". STX drops a partial code, characters below
        // space are ignored and an empty code is not delivered.
        if (c == STX) {
          code.setLength(0);
        } else if (c == '\r' || c == '\n' || c == ETX) {
          if (code.length() > 0) deliver(code.toString().trim());
          code.setLength(0);
        } else if (c >= ' ') {
          code.append(c);
        }
      }
    }

    private void deliver(String code)
    {
      try {
        // The transform runs on the reader thread; both the result and any error reach the user
        // interface only through invokeLater.
        String result = (transform == null) ? code : transform.transform(code);
        SwingUtilities.invokeLater(() -> dispatch(result, isBarcode));
      } catch (Throwable e) {
        SwingUtilities.invokeLater(() -> TngSwing.exceptionShow(e));
      }
    }
  }
}
