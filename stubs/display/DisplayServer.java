/*
 * Stand-in for the 2 x 20 character customer display on a serial port (kasa.device.Display: DisplayEd2500,
 * DisplayGvpos, DisplayDsp800, DisplayFl2024). There is no serial port here: a linked pseudo-terminal pair does the job,
 *   socat -d -d pty,raw,echo=0,link=/tmp/kasa/dev0 pty,raw,echo=0,link=/tmp/kasa/dev1
 * the stand-in opens one end, the program's display port (ComPort) is set to the other end.
 *
 * Start: java stubs/display/DisplayServer.java PTY-PATH      e.g. /tmp/kasa/dev0
 * Prints "DisplayServer reading PTY-PATH" when ready.
 * Settings: Kasa/Zariadenia ZakaznickyDisplej = 1 ED-2500, 2 GVPOS, 3 FL-2024MW, 4 DSP-800, and that display's
 *   Kasa/Displej/Ed2500 (Gvpos, Fl2024, Dsp800) ComPort = the other end (e.g. /tmp/kasa/dev1).
 *
 * Reads what the driver writes, as a display does: 0x0C clears the screen and puts the cursor home, every other
 * byte is a character (ISO-8859-2, which also covers plain ASCII and FL-2024MW's Latin 2 mode) written at the
 * cursor: 20 on the first line, then 20 on the second, after the last position the cursor wraps home.
 * Other control bytes are shown as <xx> in the output and not displayed. Each screen the driver has written is
 * printed (UTF-8) before the next clear, or when nothing more is waiting:
 *   +--------------------+
 *   |Spolu          12.50|
 *   |Vydat           7.50|
 *   +--------------------+
 */

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DisplayServer
{
  static final int WIDTH = 20;
  static final Charset LATIN2 = Charset.forName("ISO-8859-2");

  /** The two lines shown, 2 x WIDTH characters */
  static final char[] screen = new char[2 * WIDTH];
  static int cursor;
  /** Characters written since the screen was last printed */
  static boolean dirty;
  static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1) {
      out.println("usage: java stubs/display/DisplayServer.java PTY-PATH");
      System.exit(2);
    }
    Arrays.fill(screen, ' ');
    try (InputStream in = new FileInputStream(args[0])) {
      out.println("DisplayServer reading " + args[0]);
      byte[] buf = new byte[256];
      int n;
      while ((n = in.read(buf)) > 0) {
        StringBuilder ctl = new StringBuilder();
        for (int i = 0; i < n; i++)
          put(buf[i] & 0xFF, ctl);
        if (ctl.length() > 0)
          out.println("control bytes not shown: " + ctl);
        if (dirty && in.available() == 0)
          show();
      }
    }
    out.println("DisplayServer: " + args[0] + " closed");
  }

  static void put(int b, StringBuilder ctl)
  {
    if (b == 0x0C) {
      if (dirty)
        show();
      Arrays.fill(screen, ' ');
      cursor = 0;
    } else if (b < 0x20 || b == 0x7F) {
      ctl.append(String.format("<%02x>", b));
    } else {
      screen[cursor] = new String(new byte[]{(byte) b}, LATIN2).charAt(0);
      cursor = (cursor + 1) % screen.length;
      dirty = true;
    }
  }

  static void show()
  {
    dirty = false;
    String frame = "+" + "-".repeat(WIDTH) + "+";
    out.println(frame + "\n|" + new String(screen, 0, WIDTH) + "|\n|" + new String(screen, WIDTH, WIDTH) + "|\n" + frame);
  }
}
