/*
 * Stand-in for the payment terminals speaking the GP ECR2 protocol v116r02: kasa.device.TerminalGpEcr2 and
 * TerminalSonetEcr2 (same protocol). Only 127.0.0.1.
 *
 * Start: java stubs/terminal-ecr2/TerminalEcr2Server.java [port]   (default 20008, 0 = any free port)
 * Prints "TerminalEcr2Server listening on 127.0.0.1:PORT" when ready.
 * Settings: Kasa/Terminal/GpEcr2 (or Terminal/SonetEcr2): Host 127.0.0.1, Port.
 *
 * ENQ -> ACK (link test). Request STX "TRANS\tt\data...\5" ETX LRC (LRC = XOR after STX up to ETX) -> ACK, ENQ,
 * (client ACK), STX "RESPV\..." ETX LRC, (client ACK), EOT. Fields are '\'-separated, receipts use ';' as new line.
 * tt 1 pay (amount, cashback as decimals) and 2 refund are approved with the amount sent (respcode 1) and booked;
 * 3 reverses the last one; 0 subtotal and 9 closing print the batch totals (9 empties it); other tt answer an error.
 * tt 7 mobile top-up (amount, "", operator) is approved with the amount sent and kept among the day's top-ups; its
 * slips carry the operator and the PIN; the closings print the top-ups' total too.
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
import java.util.Arrays;
import java.util.List;

public class TerminalEcr2Server
{
  static final int STX = 2, ETX = 3, EOT = 4, ENQ = 5, ACK = 6, NAK = 21;
  static final String TERMINAL_ID = "GP000001";
  static final Charset LATIN1 = Charset.forName("ISO-8859-1"), LATIN2 = Charset.forName("ISO-8859-2");

  /** Booked transactions since the last closing (signed amounts) and the last one */
  static final List<BigDecimal> batch = new ArrayList<>();
  static BigDecimal lastAmount;
  /** Top-ups since the last closing */
  static final List<BigDecimal> topUps = new ArrayList<>();
  static int authSeq = 400000;

  public static void main(String[] args) throws Exception
  {
    ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 20008, 10, InetAddress.getLoopbackAddress());
    System.out.println("TerminalEcr2Server listening on 127.0.0.1:" + server.getLocalPort());
    while (true) {
      Socket s = server.accept();
      new Thread(() -> new TerminalEcr2Server().serve(s)).start();
    }
  }

  InputStream in;
  OutputStream out;

  void serve(Socket s)
  {
    try (s) {
      in = s.getInputStream();
      out = s.getOutputStream();
      while (true) {
        int c = in.read();
        if (c < 0)
          return;
        if (c == ENQ) {
          out.write(ACK);
          out.flush();
        }
        else if (c == STX)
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
    if (read() != lrc(f)) {
      out.write(NAK);
      out.flush();
      return;
    }
    String[] p = f.substring(1, f.length() - 1).split("\\\\", -1);
    if (p.length < 3 || !p[0].equals("TRANS")) {
      out.write(NAK);
      out.flush();
      return;
    }
    out.write(ACK);
    out.write(ENQ);
    out.flush();
    if (read() != ACK)
      return;
    String[] r = respond(p[1], Arrays.copyOfRange(p, 2, p.length));
    r[0] = "RESPV";
    StringBuilder a = new StringBuilder().append((char)STX).append(new String(String.join("\\", r).getBytes(LATIN2), LATIN1)).append((char)ETX);
    a.append((char)lrc(a));
    out.write(a.toString().getBytes(LATIN1));
    out.flush();
    if (read() != ACK)
      return;
    out.write(EOT);
    out.flush();
  }

  /** Fields of the response (index 0 = header) */
  String[] respond(String tt, String[] d)
  {
    String[] r = new String[25];
    Arrays.fill(r, "");
    switch (tt) {
      case "1":
      case "2": {
        boolean pay = tt.equals("1");
        BigDecimal amount = new BigDecimal(d[0]);
        if (pay)
          amount = amount.add(new BigDecimal(d[1]));
        String auth = Integer.toString(nextAuth());
        String card = "************" + (1000 + amount.unscaledValue().intValue() % 9000);
        synchronized (batch) {
          batch.add(pay ? amount : amount.negate());
          lastAmount = pay ? amount : amount.negate();
        }
        String text = (pay ? "PLATBA KARTOU" : "NAVRAT NA KARTU") + ";Karta: " + card + ";Suma: " + amount + " EUR;AC: " + auth;
        r[5] = card;
        r[7] = "VISA";
        r[10] = TERMINAL_ID;
        r[11] = "1";
        r[12] = "0";
        r[13] = "Schvalene";
        r[14] = auth;
        if (pay) {
          r[22] = amount.toString();
          r[23] = text + ";Kopia zakaznika";
          r[24] = text + ";Kopia obchodnika";
        }
        else {
          r[22] = text + ";Kopia zakaznika";
          r[23] = text + ";Kopia obchodnika";
        }
        break;
      }
      case "3": {
        BigDecimal last;
        synchronized (batch) {
          last = lastAmount;
          if (last != null)
            batch.remove(batch.size() - 1); // the last transaction leaves the batch
          lastAmount = null;
        }
        r[5] = TERMINAL_ID;
        if (last == null) {
          r[10] = "3";
          r[11] = "Ziadna transakcia na zrusenie";
        }
        else {
          r[9] = last.abs().toString();
          r[10] = "1";
          r[18] = "ZRUSENIE TRANSAKCIE;Suma: " + last.abs() + " EUR";
        }
        break;
      }
      case "7": {
        BigDecimal amount = new BigDecimal(d[0]);
        String auth = Integer.toString(nextAuth());
        synchronized (batch) {
          topUps.add(amount);
        }
        String text = "DOBITIE MOBILU;Operator: " + d[2] + ";Suma: " + amount + " EUR;PIN: "
                      + String.format("%012d", Long.parseLong(auth) * 7919 % 1000000000000L) + ";AC: " + auth;
        r[5] = TERMINAL_ID;
        r[6] = "1";
        r[7] = "Schvalene";
        r[8] = auth;
        r[16] = amount.toString();
        r[17] = text + ";Kopia zakaznika";
        r[18] = text + ";Kopia obchodnika";
        break;
      }
      case "0":
      case "9": {
        BigDecimal pays = new BigDecimal("0.00"), refunds = new BigDecimal("0.00"), topUp = new BigDecimal("0.00");
        int n = 0;
        synchronized (batch) {
          for (BigDecimal a : batch) {
            n++;
            if (a.signum() >= 0)
              pays = pays.add(a);
            else
              refunds = refunds.subtract(a);
          }
          for (BigDecimal a : topUps)
            topUp = topUp.add(a);
          r[20] = (tt.equals("9") ? "UZAVIERKA" : "MEDZISUCET") + ";Pocet transakcii: " + n + ";Platby: " + pays + " EUR;Navraty: "
                  + refunds + " EUR;Spolu: " + pays.subtract(refunds) + " EUR;Dobitia: " + topUps.size() + " / " + topUp + " EUR";
          if (tt.equals("9")) {
            batch.clear();
            topUps.clear();
            lastAmount = null;
          }
        }
        r[8] = TERMINAL_ID;
        r[9] = "1";
        break;
      }
      default:
        r[6] = "3";
        r[7] = "Operacia nie je podporovana";
        r[11] = "3";
        r[13] = r[7];
    }
    return r;
  }

  static int lrc(CharSequence f)
  {
    int x = 0;
    for (int i = 1; i < f.length(); i++)
      x ^= f.charAt(i);
    return x & 0xff;
  }

  static synchronized int nextAuth()
  {
    return ++authSeq;
  }

  int read() throws IOException
  {
    int c = in.read();
    if (c < 0)
      throw new IOException("closed");
    return c;
  }
}
