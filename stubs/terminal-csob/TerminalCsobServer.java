/*
 * Stand-in for the ČSOB payment terminal speaking the "B" protocol version 01: kasa.device.TerminalCsobCz and
 * TerminalCsobSk (same protocol). Only 127.0.0.1.
 *
 * Start: java stubs/terminal-csob/TerminalCsobServer.java [port]   (default 26917, 0 = any free port)
 * Prints "TerminalCsobServer listening on 127.0.0.1:PORT" when ready.
 * Settings: Kasa/Terminal/Csob (or Terminal/CsobSk): Host 127.0.0.1, Port.
 *
 * Frame: STX 'B' type '01' terminal-id(8) yyMMddHHmmss flags(4 hex) datalen(4 hex) "A5A5" data ETX, fields FS-separated,
 * sub-fields GS-separated. Type 1 request -> type 2 response (flag 0002 when receipts follow); type 0 confirm gets no
 * answer; type 3 receipt request (field 9, sub-field t M/C) -> type 4 receipt lines (sub-fields T, t0 = last).
 * T80 app info, T00/T08 purchase and T04 return (B = cents, approved with the amount sent), T82 last transaction,
 * T10 reversal of the last one (F = its AC, 9/p = its authorization data), T60 closing (prints the batch totals and
 * empties it), T65 subtotals, T90/T95 answer R000; anything else R099.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerminalCsobServer
{
  static final int STX = 2, ETX = 3;
  static final char FS = 28, GS = 29;
  static final String TERMINAL_ID = "CSOB0001";
  static final Charset LATIN1 = Charset.forName("ISO-8859-1"), LATIN2 = Charset.forName("ISO-8859-2");

  /** Booked transactions since the last closing (signed cents) and the last transaction */
  static final List<Long> batch = new ArrayList<>();
  static String lastAuth;
  static long lastAmount;
  static boolean lastReversed;
  static int authSeq = 300000;

  public static void main(String[] args) throws Exception
  {
    ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 26917, 10, InetAddress.getLoopbackAddress());
    System.out.println("TerminalCsobServer listening on 127.0.0.1:" + server.getLocalPort());
    while (true) {
      Socket s = server.accept();
      new Thread(() -> new TerminalCsobServer().serve(s)).start();
    }
  }

  InputStream in;
  OutputStream out;
  /** Receipts of the last response, sent on type-3 requests */
  String receiptM = "", receiptC = "";

  void serve(Socket s)
  {
    try (s) {
      in = s.getInputStream();
      out = s.getOutputStream();
      while (true) {
        int c = in.read();
        if (c < 0)
          return;
        if (c != STX)
          continue;
        StringBuilder f = new StringBuilder().append((char)STX);
        do {
          c = in.read();
          if (c < 0)
            return;
          f.append((char)c);
        } while (c != ETX);
        if (f.length() >= 38)
          frame(f.charAt(2), f.substring(37, f.length() - 1));
      }
    }
    catch (IOException e) {
      // connection ended
    }
  }

  void frame(char type, String data) throws IOException
  {
    Map<Character, String> d = fields(data);
    if (type == '3') {
      String t = d.getOrDefault('9', "");
      boolean customer = t.endsWith(GS + "tC");
      StringBuilder r = new StringBuilder().append(FS).append('9');
      for (String line : (customer ? receiptC : receiptM).split("\n"))
        if (!line.isEmpty())
          r.append(GS).append("T3").append(line);
      send('4', 0, r.append(GS).append("t0").toString());
      return;
    }
    if (type != '1')
      return; // confirm
    String t = d.getOrDefault('T', "");
    String head = FS + "T" + t + FS;
    long cents = d.containsKey('B') ? Long.parseLong(d.get('B')) : 0;
    switch (t) {
      case "80":
        send('2', 0, head + "R000" + FS + "gV:1.00");
        break;
      case "00":
      case "08":
      case "04": {
        String auth = Integer.toString(nextAuth());
        String card = "************" + (1000 + (int)(cents % 9000));
        boolean refund = t.equals("04");
        synchronized (batch) {
          batch.add(refund ? -cents : cents);
          lastAuth = auth;
          lastAmount = cents;
          lastReversed = false;
        }
        receiptM = (refund ? "NAVRAT NA KARTU" : "PLATBA KARTOU") + "\nKarta: " + card + "\nSuma: " + money(cents) + "\nAC: " + auth
                   + "\nKopia obchodnika";
        receiptC = receiptM.replace("Kopia obchodnika", "Kopia zakaznika");
        send('2', 2, head + "R000" + FS + "F" + auth + FS + "B" + cents + FS + "JVISA" + FS + "P" + card + FS + "9" + GS + "p" + autr(auth));
        break;
      }
      case "82":
        synchronized (batch) {
          if (lastAuth == null)
            send('2', 0, head + "R-22" + FS + "gZiadna transakcia");
          else
            send('2', 0, head + (lastReversed ? "R-21" : "R000") + FS + "F" + lastAuth + FS + "B" + lastAmount + FS + "9" + GS + "p" + autr(lastAuth));
        }
        break;
      case "10": {
        boolean ok;
        synchronized (batch) {
          ok = lastAuth != null && !lastReversed && lastAuth.equals(d.get('F')) && (GS + "p" + autr(lastAuth)).equals(d.get('9'));
          if (ok) {
            batch.remove(batch.size() - 1); // the last transaction leaves the batch
            lastReversed = true;
          }
        }
        if (ok) {
          receiptM = "ZRUSENIE TRANSAKCIE\nAC: " + d.get('F') + "\nSuma: " + money(lastAmount);
          receiptC = receiptM;
          send('2', 2, head + "R000" + FS + "F" + nextAuth() + FS + "B" + lastAmount);
        }
        else
          send('2', 0, head + "R013" + FS + "gTransakciu nie je mozne zrusit");
        break;
      }
      case "60":
      case "65": {
        long pays = 0, refunds = 0;
        int n = 0;
        synchronized (batch) {
          for (long a : batch) {
            n++;
            if (a >= 0)
              pays += a;
            else
              refunds -= a;
          }
          if (t.equals("60"))
            batch.clear();
        }
        receiptM = (t.equals("60") ? "UZAVIERKA" : "MEDZISUCTY") + "\nPocet transakcii: " + n + "\nPlatby: " + money(pays)
                   + "\nNavraty: " + money(refunds) + "\nSpolu: " + money(pays - refunds);
        receiptC = "";
        send('2', 2, head + "R000");
        break;
      }
      case "90":
      case "95":
        send('2', 0, head + "R000");
        break;
      default:
        send('2', 0, head + "R099" + FS + "gOperacia nie je podporovana");
    }
  }

  void send(char type, int flags, String data) throws IOException
  {
    String body = new String(data.getBytes(LATIN2), LATIN1);
    String f = (char)STX + "B" + type + "01" + TERMINAL_ID + new SimpleDateFormat("yyMMddHHmmss").format(new Date())
               + String.format("%04X%04X", flags, body.length()) + "A5A5" + body + (char)ETX;
    out.write(f.getBytes(LATIN1));
    out.flush();
  }

  static Map<Character, String> fields(String data)
  {
    Map<Character, String> m = new HashMap<>();
    for (String p : data.split(String.valueOf(FS)))
      if (!p.isEmpty())
        m.put(p.charAt(0), p.substring(1));
    return m;
  }

  /** Authorization data the terminal gives with an AC and wants back to reverse it */
  static String autr(String auth)
  {
    return "AD" + Integer.toHexString(auth.hashCode()).toUpperCase();
  }

  static synchronized int nextAuth()
  {
    return ++authSeq;
  }

  static String money(long cents)
  {
    return BigDecimal.valueOf(cents, 2) + " CZK";
  }
}
