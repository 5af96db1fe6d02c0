/*
 * Stand-in for the payment terminals speaking the AXA PRO 2.0 protocol: kasa.device.TerminalAxa and
 * TerminalBesteron (same frame). Only 127.0.0.1.
 *
 * Start: java stubs/terminal-axa/TerminalAxaServer.java [port]   (default 15000, 0 = any free port)
 * Prints "TerminalAxaServer listening on 127.0.0.1:PORT" when ready.
 * Settings: Kasa/Terminal/Axa (or Terminal/Besteron): Host 127.0.0.1, Port, any IdAplikacie and IdTerminalu.
 *
 * Frame: STX cmd F1(16) F2(16) session(8) datalen(4) data ETX LRC (LRC = XOR of all bytes from STX to ETX);
 * every client frame is acknowledged with ACK, replies carry the ids swapped and the session echoed.
 * O open, C close, 0 request (data TXTYP(2) TXNID(5) then FS fields) -> 1 response (TXTYP TXNID RESPCODE(3) fields),
 * P realize -> R "000". P0 pay / P1 refund (B = cents) are approved with the amount sent and booked into the batch;
 * P2 cancels the last one (F = its AC); A1 subtotal / A2 closing print the batch totals (A2 empties it);
 * 99 test, A3/A4 link tests answer 000; other operations answer 012.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerminalAxaServer
{
  static final int STX = 2, ETX = 3, ACK = 6, NAK = 21;
  static final char FS = 28;
  static final Charset LATIN1 = Charset.forName("ISO-8859-1"), LATIN2 = Charset.forName("ISO-8859-2");

  /** Booked transactions since the last closing: AC -> signed amount in cents */
  static final Map<String, Long> batch = new HashMap<>();
  static final List<String> order = new ArrayList<>();
  static int authSeq = 200000;

  public static void main(String[] args) throws Exception
  {
    ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 15000, 10, InetAddress.getLoopbackAddress());
    System.out.println("TerminalAxaServer listening on 127.0.0.1:" + server.getLocalPort());
    while (true) {
      Socket s = server.accept();
      new Thread(() -> new TerminalAxaServer().serve(s)).start();
    }
  }

  InputStream in;
  OutputStream out;
  String appId, termId, session;

  void serve(Socket s)
  {
    try (s) {
      in = s.getInputStream();
      out = s.getOutputStream();
      while (true) {
        int c = in.read();
        if (c < 0)
          return;
        if (c == STX)
          frame();
      }
    }
    catch (IOException e) {
      // connection ended
    }
  }

  void frame() throws IOException
  {
    StringBuilder f = new StringBuilder().append((char)STX);
    int c;
    do {
      c = read();
      f.append((char)c);
    } while (c != ETX);
    f.append((char)read());
    if (lrc(f, f.length() - 1) != f.charAt(f.length() - 1) || f.length() < 48) {
      out.write(NAK);
      return;
    }
    char cmd = f.charAt(1);
    appId = f.substring(2, 18).trim();
    termId = f.substring(18, 34).trim();
    session = f.substring(34, 42);
    String data = f.substring(46, f.length() - 2);
    out.write(ACK);
    out.flush();
    if (cmd == '0')
      request(data.substring(0, 7), fields(data.substring(7)));
    else if (cmd == 'P')
      send('R', "000");
  }

  void request(String head, Map<Character, String> d) throws IOException
  {
    String txtyp = head.substring(0, 2);
    long cents = d.containsKey('B') ? Long.parseLong(d.get('B')) : 0;
    switch (txtyp) {
      case "P0":
      case "P1": {
        String auth = Integer.toString(nextAuth());
        String card = "************" + (1000 + Math.abs(session.hashCode()) % 9000);
        synchronized (batch) {
          batch.put(auth, txtyp.equals("P0") ? cents : -cents);
          order.add(auth);
        }
        String text = (txtyp.equals("P0") ? "PLATBA KARTOU" : "NAVRAT NA KARTU") + "\nKarta: " + card + "\nSuma: " + money(cents)
                      + "\nAC: " + auth + "\nSCHVALENE";
        send('1', head + "000" + FS + "F" + auth + FS + "B" + cents + FS + "vVISA" + FS + "N" + card + FS + "p1"
                  + FS + "P" + text + FS + "x0" + FS + "gSchvalene");
        break;
      }
      case "P2": {
        String auth = d.get('F');
        boolean ok;
        synchronized (batch) {
          ok = auth != null && !order.isEmpty() && order.get(order.size() - 1).equals(auth);
          if (ok) {
            batch.remove(auth);
            order.remove(order.size() - 1);
          }
        }
        if (ok)
          send('1', head + "000" + FS + "F" + nextAuth() + FS + "B" + cents + FS + "PZRUSENIE PLATBY\nAC: " + auth + FS + "x0");
        else
          send('1', head + "013" + FS + "gTransakciu nie je mozne zrusit");
        break;
      }
      case "A1":
      case "A2": {
        long pays = 0, refunds = 0;
        int n = 0, m = 0;
        synchronized (batch) {
          for (long a : batch.values()) {
            if (a >= 0) {
              pays += a;
              n++;
            }
            else {
              refunds -= a;
              m++;
            }
          }
          if (txtyp.equals("A2")) {
            batch.clear();
            order.clear();
          }
        }
        String text = (txtyp.equals("A2") ? "UZAVIERKA" : "MEDZISUCET") + "\nPlatby: " + n + " / " + money(pays)
                      + "\nNavraty: " + m + " / " + money(refunds) + "\nSpolu: " + money(pays - refunds);
        send('1', head + "000" + FS + "P" + text + FS + "x1");
        break;
      }
      case "99":
      case "A3":
      case "A4":
        send('1', head + "000");
        break;
      default:
        send('1', head + "012" + FS + "gOperacia nie je podporovana");
    }
  }

  /** Sends a frame (F1 = terminal id, F2 = application id) and waits for the client's ACK */
  void send(char cmd, String data) throws IOException
  {
    String body = new String(data.getBytes(LATIN2), LATIN1);
    StringBuilder f = new StringBuilder().append((char)STX).append(cmd).append(pad(termId, 16)).append(pad(appId, 16))
      .append(session).append(String.format("%04d", body.length())).append(body).append((char)ETX);
    f.append((char)lrc(f, f.length()));
    out.write(f.toString().getBytes(LATIN1));
    out.flush();
    int c = read();
    if (c != ACK)
      throw new IOException("ACK expected, got " + c);
  }

  static int lrc(CharSequence f, int length)
  {
    int x = 0;
    for (int i = 0; i < length; i++)
      x ^= f.charAt(i);
    return x & 0xff;
  }

  static Map<Character, String> fields(String data)
  {
    Map<Character, String> m = new HashMap<>();
    for (String p : data.split(String.valueOf(FS)))
      if (!p.isEmpty())
        m.put(p.charAt(0), p.substring(1));
    return m;
  }

  static String pad(String s, int n)
  {
    return String.format("%-" + n + "s", s);
  }

  static synchronized int nextAuth()
  {
    return ++authSeq;
  }

  static String money(long cents)
  {
    return BigDecimal.valueOf(cents, 2) + " EUR";
  }

  int read() throws IOException
  {
    int c = in.read();
    if (c < 0)
      throw new IOException("closed");
    return c;
  }
}
