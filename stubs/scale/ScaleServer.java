/*
 * Stand-in for the CAS scale on a serial port (kasa.device.Scale: ScaleCasEd, ScaleCasEdH, ScaleCasEr). There is
 * no serial port here: a linked pseudo-terminal pair does the job,
 *   socat -d -d pty,raw,echo=0,link=/tmp/kasa/dev2 pty,raw,echo=0,link=/tmp/kasa/dev3
 * the stand-in opens one end, the program's scale port (ComPort) is set to the other end.
 *
 * Start: java stubs/scale/ScaleServer.java PTY-PATH [WEIGHT-KG]     (weight default 0)
 * Prints "ScaleServer on PTY-PATH, weight W kg" when ready. Each line on stdin sets the weight on the pan:
 * "1.235" (kg, stable), "US 1.235" (still moving: unstable).
 * Settings: Kasa/Zariadenia Vaha = 1 CAS ED, 2 CAS ED-H, 3 CAS ER, and that scale's
 *   Kasa/Vaha/CASED (CASED_H, CASE_ER) ComPort = the other end (e.g. /tmp/kasa/dev3).
 *
 * The driver sends no request: it reads the next weight line from the line. The stand-in therefore works as the
 * scale in its continuous output mode: every 200 ms it sends the weight on the pan as a text line
 *   ST,GS,+   1.235kg CR LF      (ST stable / US unstable, GS gross, sign, weight in kg with 3 decimals)
 * Lines the driver has not read yet wait on the line (pty and socat buffers, as the input buffer of a real port):
 * the current weight is the one in the lines that follow them.
 * Whatever arrives from the driver's side is read and printed as it is ("from driver: ...").
 */

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

public class ScaleServer
{
  static volatile BigDecimal weight = BigDecimal.ZERO;
  static volatile boolean stable = true;

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1) {
      System.out.println("usage: java stubs/scale/ScaleServer.java PTY-PATH [WEIGHT-KG]");
      System.exit(2);
    }
    if (args.length > 1)
      set(args[1]);
    OutputStream out = new FileOutputStream(args[0]);
    InputStream in = new FileInputStream(args[0]);
    Thread reader = new Thread(() -> readDriver(in));
    reader.setDaemon(true);
    reader.start();
    Thread console = new Thread(ScaleServer::readStdin);
    console.setDaemon(true);
    console.start();
    System.out.println("ScaleServer on " + args[0] + ", weight " + weight.toPlainString() + " kg");
    System.out.flush();
    // The weight comes only from the command line or stdin and is sent every 200 ms, whatever the
    // driver writes. A real scale reports what lies on its pan.
    while (true) {
      out.write(line().getBytes(StandardCharsets.US_ASCII));
      out.flush();
      Thread.sleep(200);
    }
  }

  /** The scale's output line for the weight on the pan */
  static String line()
  {
    BigDecimal w = weight.setScale(3, RoundingMode.HALF_UP);
    return (stable ? "ST" : "US") + ",GS," + (w.signum() < 0 ? "-" : "+") + String.format("%8s", w.abs().toPlainString()) + "kg\r\n";
  }

  static void set(String text)
  {
    String t = text.trim();
    boolean st = true;
    if (t.toUpperCase().startsWith("US")) {
      st = false;
      t = t.substring(2).trim();
    }
    weight = new BigDecimal(t.replace(',', '.'));
    stable = st;
  }

  static void readStdin()
  {
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
      String s;
      while ((s = r.readLine()) != null) {
        if (s.isBlank())
          continue;
        try {
          set(s);
          System.out.println("weight " + weight.toPlainString() + " kg" + (stable ? "" : " (unstable)"));
        } catch (NumberFormatException e) {
          System.out.println("not a weight: " + s);
        }
      }
    } catch (Exception e) {
      System.out.println("stdin: " + e);
    }
  }

  static void readDriver(InputStream in)
  {
    try {
      byte[] buf = new byte[256];
      int n;
      while ((n = in.read(buf)) > 0) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
          int b = buf[i] & 0xFF;
          sb.append(b >= 0x20 && b < 0x7F ? String.valueOf((char) b) : String.format("<%02x>", b));
        }
        System.out.println("from driver: " + sb);
      }
    } catch (Exception e) {
      System.out.println("reading " + e);
    }
  }
}
