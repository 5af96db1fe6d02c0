/*
 * Stand-in for the payment terminals speaking the AXA PRO 2.0 protocol: kasa.device.TerminalAxa and
 * TerminalBesteron (same frame). Only 127.0.0.1.
 *
 * Start: java stubs/terminal-axa/TerminalAxaServer.java [port] [axapay]   (default 15000, 0 = any free port;
 * the AXAPAY service code, default AXAPAY)
 * Prints "TerminalAxaServer listening on 127.0.0.1:PORT" when ready.
 * Settings: Kasa/Terminal/Axa (or Terminal/Besteron): Host 127.0.0.1, Port, any IdAplikacie and IdTerminalu;
 * AxapayKod = the AXAPAY code for UniKasa.
 *
 * Frame: STX cmd F1(16) F2(16) session(8) datalen(4) data ETX LRC (LRC = XOR of all bytes from STX to ETX);
 * every client frame is acknowledged with ACK, replies carry the ids swapped and the session echoed.
 * O open, C close, 0 request (data TXTYP(2) TXNID(5) then FS fields) -> 1 response (TXTYP TXNID RESPCODE(3) fields),
 * P realize -> R "000". P0 pay / P1 refund (B = cents) are approved with the amount sent and booked into the batch;
 * P2 cancels the last one (F = its AC); A1 subtotal / A2 closing print the batch totals (A2 empties it);
 * 99 test, A3/A4 link tests answer 000; other operations answer 012.
 * V0 with the AXAPAY code (UniKasa) asks for the cheque's barcode with a data request 5 (D = B), answered by 6 (V);
 * V0 with another E is a mobile top-up by that barcode. Both reserve the amount read from the barcode (the five digits
 * before its last one, in cents) and answer its AC (F), amount (B) and slip (P, a top-up slip with the PIN, a UniKasa
 * one with the issuer, also in O);
 * V1 takes back a reserved one (F = its AC). P realize (X count, then E and F of each) confirms them into the day's
 * top-ups and UniKasa payments (R "000", or "972" when one is not reserved); the closings print their totals too.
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
  /** Confirmed top-ups and UniKasa payments since the last closing, in cents */
  static final List<Long> topUps = new ArrayList<>(), unikasa = new ArrayList<>();
  static int authSeq = 200000;
  static String axapay;

  public static void main(String[] args) throws Exception
  {
    axapay = args.length > 1 ? args[1] : "AXAPAY";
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
  /** Reserved top-ups and UniKasa payments of the session, not realized yet: AC -> cents */
  final Map<String, Long> reserved = new HashMap<>();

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
    else if (cmd == '6')
      reserve(data.substring(0, 7), fields(data.substring(7)).get('V'), "UNIKASA");
    else if (cmd == 'P')
      send('R', realize(data));
    else if (cmd == 'C')
      reserved.clear();
  }

  void request(String head, Map<Character, String> d) throws IOException
  {
    String txtyp = head.substring(0, 2);
    long cents = d.containsKey('B') ? Long.parseLong(d.get('B')) : 0;
    switch (txtyp) {
      // Every P0 and P1 is approved at once with the amount sent, and no card is read. A real
      // payment terminal waits for a card and can decline.
      case "P0":
      case "P1": {
        String auth = Integer.toString(nextAuth());
        // The masked card number comes from the session id rather than from a card, so every
        // payment of one session shows the same number.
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
      case "V0":
        if (axapay.equals(d.get('E')))
          send('5', head + FS + "DB" + FS + "T60");
        else
          reserve(head, d.get('E'), "DOBITIE MOBILU");
        break;
      case "V1":
        if (d.containsKey('F') && reserved.remove(d.get('F')) != null)
          send('1', head + "000" + FS + "gZrusene");
        else
          send('1', head + "013" + FS + "gTransakciu nie je mozne zrusit");
        break;
      case "A1":
      case "A2": {
        long pays = 0, refunds = 0;
        int n = 0, m = 0;
        String text;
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
          text = (txtyp.equals("A2") ? "UZAVIERKA" : "MEDZISUCET") + "\nPlatby: " + n + " / " + money(pays) + "\nNavraty: "
                 + m + " / " + money(refunds) + "\nSpolu: " + money(pays - refunds) + total("Dobitia", topUps) + total("UniKasa", unikasa);
          if (txtyp.equals("A2")) {
            batch.clear();
            order.clear();
            topUps.clear();
            unikasa.clear();
          }
        }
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

  /** Reserves the amount read from the barcode of a top-up or UniKasa and answers the request head */
  void reserve(String head, String code, String title) throws IOException
  {
    long cents = amount(code);
    if (cents < 0) {
      send('1', head + "013" + FS + "gNeznamy ciarovy kod");
      return;
    }
    String auth = Integer.toString(nextAuth());
    reserved.put(auth, cents);
    boolean unikasa = title.equals("UNIKASA");
    send('1', head + "000" + FS + "F" + auth + FS + "B" + cents + (unikasa ? FS + "O" + issuer(code) : "") + FS + "P" + title
              + (unikasa ? "\nVydavatel: " + issuer(code) : "") + "\nSuma: " + money(cents) + (unikasa ? "" : "\nPIN: " + pin(auth))
              + "\nAC: " + auth + FS + "x0");
  }

  /** Realize: the reserved items listed (E code, F AC) go into the day's top-ups and UniKasa payments */
  String realize(String data)
  {
    String code = null, respcode = "000";
    for (String p : data.split(String.valueOf(FS))) {
      if (p.startsWith("E"))
        code = p.substring(1);
      else if (p.startsWith("F")) {
        Long cents = reserved.remove(p.substring(1));
        if (cents == null)
          respcode = "972";
        else
          synchronized (batch) {
            (axapay.equals(code) ? unikasa : topUps).add(cents);
          }
      }
    }
    return respcode;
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

  /** Issuer of a UniKasa cheque or PBS, named after the range (first two digits) of its code */
  static String issuer(String code)
  {
    return "Vydavatel " + code.substring(0, 2);
  }

  /** Amount in cents read from a barcode: the five digits before its last one (-1 = not such a code) */
  static long amount(String code)
  {
    return code != null && code.matches("\\d{6,}") ? Long.parseLong(code.substring(code.length() - 6, code.length() - 1)) : -1;
  }

  /** Top-up PIN for the slip, made from the AC */
  static String pin(String auth)
  {
    return String.format("%012d", Long.parseLong(auth) * 7919 % 1000000000000L);
  }

  static String total(String name, List<Long> amounts)
  {
    return "\n" + name + ": " + amounts.size() + " / " + money(amounts.stream().mapToLong(Long::longValue).sum());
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
