/*
 * Stand-in for the payment terminals speaking the GP ECR3 protocol (kasa.device.TerminalGpEcr3) and the
 * Printec PRTC02 protocol (TerminalPrintecBase, TerminalPrintecCoop): same frame, same flow, the protocol name and
 * version of each reply are those of the request. Only 127.0.0.1.
 *
 * Start: java stubs/terminal-ecr3/TerminalEcr3Server.java [port]   (default 20008, 0 = any free port)
 * Prints "TerminalEcr3Server listening on 127.0.0.1:PORT" when ready.
 * Settings: Kasa/Terminal/GpEcr3 (or Terminal/PrintecBase, Terminal/Printec): Host 127.0.0.1, Port, any IdAplikacie
 * and IdTerminalu (the replies carry them swapped, as the terminal does).
 *
 * Frame: STX proto(4) ver(2) cmd subcmd(2) F1(16) F2(16) session(4) packet(4) datalen(4) data ETX LRC
 * (LRC = XOR of the bytes after STX up to ETX); every frame is acknowledged with ACK. Data fields are separated by FS.
 * S -> R (session open); 0 CP/CR/CC/AS/AT/CL/SL -> receipt in an INFO frame (2), then the response (1);
 * F (finish) -> C with R0: the session's payments are confirmed into the batch; E closes the session (payments not
 * finished are dropped). AT (closing) prints the batch totals and empties it; AS prints them only.
 * TC (mobile top-up) and KP (UniKasa, Printec) reserve the amount read from the barcode E (the five digits before
 * its last one, in cents) and answer its AC (A) and amount (C), KP its issuer (K) too; TR takes back a reserved
 * top-up (A = its AC).
 * F confirms the reservations listed in X (subcmd,task,AC;...) into the day's top-ups and UniKasa payments, each with
 * its slip in an INFO frame of its task (a top-up slip carries the PIN); the closings print their totals too.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TerminalEcr3Server
{
  static final int STX = 2, ETX = 3, ACK = 6, NAK = 21;
  static final char FS = 28;
  static final Charset WIN1250 = Charset.forName("windows-1250");

  /** Finished (confirmed) transactions since the last closing: signed amounts in cents */
  static final List<Long> batch = new ArrayList<>();
  /** Confirmed top-ups and UniKasa payments since the last closing, in cents */
  static final List<Long> topUps = new ArrayList<>(), unikasa = new ArrayList<>();
  static int authSeq = 100000;

  public static void main(String[] args) throws Exception
  {
    ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 20008, 10, InetAddress.getLoopbackAddress());
    System.out.println("TerminalEcr3Server listening on 127.0.0.1:" + server.getLocalPort());
    while (true) {
      Socket s = server.accept();
      new Thread(() -> new TerminalEcr3Server().serve(s)).start();
    }
  }

  InputStream in;
  OutputStream out;
  String proto, ver, appId, termId, session, subcmd;
  int packetId;
  /** Last card payment of the session that can be cancelled: fcode -> cents */
  String lastFcode;
  long lastAmount;
  /** Approved in this session, not finished yet */
  final List<Long> pending = new ArrayList<>();
  /** Reserved top-ups and UniKasa payments of the session, not finished yet: AC -> cents */
  final Map<String, Long> reserved = new LinkedHashMap<>();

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
    int lrc = read();
    if (lrc != lrc(f) || f.length() < 55) {
      out.write(NAK);
      return;
    }
    proto = f.substring(1, 5);
    ver = f.substring(5, 7);
    char cmd = f.charAt(7);
    subcmd = f.substring(8, 10);
    appId = f.substring(10, 26).trim();
    termId = f.substring(26, 42).trim();
    session = f.substring(42, 46);
    packetId = Integer.parseInt(f.substring(46, 50));
    Map<Character, String> d = fields(f.substring(54, f.length() - 1));
    out.write(ACK);
    out.flush();
    switch (cmd) {
      case 'S':
        send('R', "");
        break;
      case '0':
        request(d);
        break;
      case 'F': {
        String missing = "";
        synchronized (batch) {
          batch.addAll(pending);
        }
        pending.clear();
        for (String item : d.getOrDefault('X', "").split(";")) {
          String[] a = item.split(",");
          Long cents = a.length == 3 ? reserved.remove(a[2]) : null;
          if (cents != null) {
            synchronized (batch) {
              (a[0].equals("TC") ? topUps : unikasa).add(cents);
            }
            receipt("I" + a[1] + FS, (a[0].equals("TC") ? "DOBITIE MOBILU\\nSuma: " + money(cents) + "\\nPIN: " + pin(a[2])
                                      : "UNIKASA\\nSuma: " + money(cents)) + "\\nAC: " + a[2] + "\\nUHRADENE\\e", "C");
          }
          else if (!item.isEmpty())
            missing += (missing.isEmpty() ? "" : ";") + item;
        }
        send('C', "R0" + (missing.isEmpty() ? "" : FS + "X" + missing));
        break;
      }
      case 'E':
        pending.clear();
        reserved.clear();
        break;
      default:
        break; // '4' answer to a question: none is asked
    }
  }

  void request(Map<Character, String> d) throws IOException
  {
    String task = d.getOrDefault('I', "");
    String head = "I" + task + FS;
    long cents = d.containsKey('C') ? Long.parseLong(d.get('C')) : 0;
    switch (subcmd) {
      case "CP":
      case "CR": {
        boolean pay = subcmd.equals("CP");
        String auth = Integer.toString(nextAuth());
        String card = "************" + (1000 + Math.abs(task.hashCode()) % 9000);
        pending.add(pay ? cents : -cents);
        lastFcode = pay ? "F" + auth : null;
        lastAmount = cents;
        receipt(head, (pay ? "PLATBA KARTOU" : "NAVRAT NA KARTU") + "\\nKarta: " + card + "\\nSuma: " + money(cents)
                      + "\\nAC: " + auth + "\\nSCHVALENE\\e", "C");
        send('1', head + "r0" + FS + "A" + auth + FS + "C" + cents + FS + (pay ? "F" + lastFcode + FS : "") + "bVISA" + FS
                  + "d" + card + FS + "pN" + FS + "mSchvalene");
        break;
      }
      case "CC":
        if (d.containsKey('F') && d.get('F').equals(lastFcode) && cents == lastAmount && pending.remove(Long.valueOf(cents))) {
          lastFcode = null;
          receipt(head, "ZRUSENIE PLATBY\\nSuma: " + money(cents) + "\\nZRUSENE\\e", "C");
          send('1', head + "r0" + FS + "A" + nextAuth() + FS + "C" + cents);
        }
        else
          send('1', head + "r5" + FS + "mTransakciu nie je mozne zrusit");
        break;
      case "TC":
      case "KP": {
        long amount = amount(d.get('E'));
        if (amount < 0) {
          send('1', head + "r5" + FS + "mNeznamy ciarovy kod");
          break;
        }
        String auth = Integer.toString(nextAuth());
        reserved.put(auth, amount);
        send('1', head + "r0" + FS + "A" + auth + FS + "C" + amount + (subcmd.equals("KP") ? FS + "e1" + FS + "K" + issuer(d.get('E')) : ""));
        break;
      }
      case "TR":
        if (d.containsKey('A') && reserved.remove(d.get('A')) != null)
          send('1', head + "r0" + FS + "mDobitie zrusene");
        else
          send('1', head + "r5" + FS + "mTransakciu nie je mozne zrusit");
        break;
      case "AS":
      case "AT": {
        StringBuilder r = new StringBuilder(subcmd.equals("AT") ? "UZAVIERKA" : "MEDZISUCET");
        synchronized (batch) {
          long pays = 0, refunds = 0;
          int n = 0, m = 0;
          for (long a : batch) {
            if (a >= 0) {
              pays += a;
              n++;
            }
            else {
              refunds -= a;
              m++;
            }
          }
          r.append("\\nPlatby: ").append(n).append(" / ").append(money(pays));
          r.append("\\nNavraty: ").append(m).append(" / ").append(money(refunds));
          r.append("\\nSpolu: ").append(money(pays - refunds));
          r.append(total("Dobitia", topUps)).append(total("UniKasa", unikasa)).append("\\e");
          if (subcmd.equals("AT")) {
            batch.clear();
            topUps.clear();
            unikasa.clear();
          }
        }
        receipt(head, r.toString(), "M");
        send('1', head + "r0");
        break;
      }
      case "CL":
      case "SL":
        send('1', head + "r0" + FS + "mSpojenie v poriadku");
        break;
      default:
        send('1', head + "r12" + FS + "mOperacia nie je podporovana");
    }
  }

  void receipt(String head, String text, String seller) throws IOException
  {
    send('2', head + "P" + text + FS + "x" + seller + FS + "fN");
  }

  /** Sends a frame (F1 = terminal id, F2 = application id) and waits for the client's ACK */
  void send(char cmd, String data) throws IOException
  {
    byte[] body = data.getBytes(WIN1250);
    StringBuilder f = new StringBuilder().append((char)STX).append(proto).append(ver).append(cmd).append(subcmd)
      .append(pad(termId, 16)).append(pad(appId, 16)).append(session).append(String.format("%04d", ++packetId))
      .append(String.format("%04d", body.length)).append(new String(body, Charset.forName("ISO-8859-1"))).append((char)ETX);
    f.append((char)lrc(f));
    out.write(f.toString().getBytes(Charset.forName("ISO-8859-1")));
    out.flush();
    int c = read();
    if (c != ACK)
      throw new IOException("ACK expected, got " + c);
  }

  static int lrc(CharSequence f)
  {
    int x = 0;
    for (int i = 1; i < f.length(); i++)
      x ^= f.charAt(i);
    return x & 0xff;
  }

  static Map<Character, String> fields(String data)
  {
    Map<Character, String> m = new LinkedHashMap<>();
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
    return "\\n" + name + ": " + amounts.size() + " / " + money(amounts.stream().mapToLong(Long::longValue).sum());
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
