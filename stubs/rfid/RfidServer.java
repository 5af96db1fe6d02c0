/*
 * Stand-in for the Motorola XR480 RFID reader on the network (kasa.device.RfidXr480, the selling screen's RFID
 * function). Only 127.0.0.1.
 *
 * Start: java stubs/rfid/RfidServer.java [port] [TAG ...]   (default 5084, 0 = any free port)
 * Prints "RfidServer listening on 127.0.0.1:PORT" when ready.
 * Settings: Kasa/Zariadenia RfidReader = 1 (Motorola), Kasa/Rfid/Motorola Host = 127.0.0.1:PORT.
 *
 * The driver sends nothing: it keeps one connection open and, on the RFID function, reads the text lines that came
 * until the line is silent for a second, one tag (EPC in hex) a line. The stand-in reports each tag given as such a
 * line "TAG" CR LF, as the reader reports a tag coming into its field: the tags of the command line to each
 * connection when it opens, the tags of each line on stdin (separated by spaces) to every open connection.
 * The program takes goods from a tag of 24 hex digits whose digits 9-11 are FFF and 12-24 a barcode, e.g.
 * 00000000FFF8580000010012 (barcode 8580000010012). Whatever arrives from the driver is printed as it is.
 */

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RfidServer
{
  static final List<OutputStream> clients = new ArrayList<>();

  public static void main(String[] args) throws Exception
  {
    ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 5084, 10, InetAddress.getLoopbackAddress());
    List<String> tags = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : List.of();
    Thread console = new Thread(RfidServer::readStdin);
    console.setDaemon(true);
    console.start();
    System.out.println("RfidServer listening on 127.0.0.1:" + server.getLocalPort());
    while (true) {
      Socket s = server.accept();
      OutputStream out = s.getOutputStream();
      synchronized (clients) {
        clients.add(out);
        // Tags come only from the command line and from stdin. A real reader reports the tags it
        // detects in its field.
        report(out, tags);
      }
      new Thread(() -> readDriver(s, out)).start();
    }
  }

  /** Sends the tags to one connection, a line each */
  static void report(OutputStream out, List<String> tags)
  {
    try {
      for (String tag : tags)
        out.write((tag + "\r\n").getBytes(StandardCharsets.US_ASCII));
      out.flush();
      System.out.println("reported " + tags);
    } catch (Exception e) {
      System.out.println("sending " + e);
    }
  }

  static void readStdin()
  {
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
      String s;
      while ((s = r.readLine()) != null) {
        if (s.isBlank())
          continue;
        synchronized (clients) {
          for (OutputStream out : clients)
            report(out, Arrays.asList(s.trim().split("\\s+")));
        }
      }
    } catch (Exception e) {
      System.out.println("stdin: " + e);
    }
  }

  static void readDriver(Socket s, OutputStream out)
  {
    try (s) {
      InputStream in = s.getInputStream();
      byte[] buf = new byte[256];
      int n;
      while ((n = in.read(buf)) > 0)
        System.out.println("from driver: " + new String(buf, 0, n, StandardCharsets.ISO_8859_1));
    } catch (Exception e) {
      System.out.println("reading " + e);
    }
    synchronized (clients) {
      clients.remove(out);
    }
  }
}
