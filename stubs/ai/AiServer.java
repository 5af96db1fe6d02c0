/*
 * Stand-in for the Galg goods recognition server with its camera (kasa.device.AiGalg, the selling screen's
 * "Rozpoznanie tovaru" function). Only 127.0.0.1.
 *
 * Start: java stubs/ai/AiServer.java [port] [CODE ...]   (default 8765 as the driver's, 0 = any free port)
 * Prints "AiServer listening on 127.0.0.1:PORT" when ready. The goods codes of the command line are what the camera
 * sees; each line on stdin replaces them (codes separated by spaces, a blank line: nothing is seen).
 * Settings: Kasa/Zariadenia Ai = 1 (Galg), Kasa/Ai/Galg Host = 127.0.0.1:PORT (Camera, Resolution: any).
 *
 * Request: a text line "camera;resolution;brand". Answer: the goods codes seen, one a line (CR LF). The driver reads
 * the answer until the line is silent for its timeout, so the connection stays open after the answer (further
 * request lines are answered too) until the driver closes it. Opening the device only connects and closes.
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class AiServer
{
  static volatile List<String> codes = List.of();

  public static void main(String[] args) throws Exception
  {
    ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8765, 10, InetAddress.getLoopbackAddress());
    if (args.length > 1)
      codes = Arrays.asList(args).subList(1, args.length);
    Thread console = new Thread(AiServer::readStdin);
    console.setDaemon(true);
    console.start();
    System.out.println("AiServer listening on 127.0.0.1:" + server.getLocalPort() + ", sees " + codes);
    while (true) {
      Socket s = server.accept();
      new Thread(() -> serve(s)).start();
    }
  }

  static void serve(Socket s)
  {
    try (s) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
      OutputStream out = s.getOutputStream();
      String request;
      while ((request = in.readLine()) != null) {
        List<String> seen = codes;
        StringBuilder answer = new StringBuilder();
        for (String code : seen)
          answer.append(code).append("\r\n");
        out.write(answer.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        System.out.println("request " + request + " -> " + seen);
      }
    } catch (Exception e) {
      System.out.println("connection " + e);
    }
  }

  static void readStdin()
  {
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
      String s;
      while ((s = r.readLine()) != null) {
        codes = s.isBlank() ? List.of() : Arrays.asList(s.trim().split("\\s+"));
        System.out.println("sees " + codes);
      }
    } catch (Exception e) {
      System.out.println("stdin: " + e);
    }
  }
}
