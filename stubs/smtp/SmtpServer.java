/*
 * Stand-in for the mail server (SMTP) kasa.library.TngSmtp sends receipts and invoices through: accepts every mail
 * and keeps it as a .eml file in a folder. Only 127.0.0.1, plain SMTP (no STARTTLS).
 *
 * Start: java stubs/smtp/SmtpServer.java [port] [folder]   (default 2525 and mail, 0 = any free port)
 * Prints "SmtpServer listening on 127.0.0.1:PORT" when ready, then "mail <file> from <sender> to <recipients>".
 * Settings: Kasa/Nastavenia SmtpHost 127.0.0.1, SmtpPort, SmtpFrom any address, SmtpStarttls off; SmtpUser/SmtpHeslo
 * may be empty or anything (AUTH PLAIN and LOGIN are accepted).
 *
 * Commands: EHLO/HELO, AUTH PLAIN|LOGIN, MAIL FROM, RCPT TO, DATA (ends with "." line, dot-stuffing undone), RSET,
 * NOOP, QUIT; anything else 502.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmtpServer
{
  static Path folder;
  static int seq = 0;

  public static void main(String[] args) throws Exception
  {
    folder = Path.of(args.length > 1 ? args[1] : "mail");
    Files.createDirectories(folder);
    ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 2525, 10, InetAddress.getLoopbackAddress());
    System.out.println("SmtpServer listening on 127.0.0.1:" + server.getLocalPort());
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
      String from = null;
      List<String> to = new ArrayList<>();
      reply(out, "220 127.0.0.1 SMTP stand-in");
      String line;
      while ((line = in.readLine()) != null) {
        String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
        if (cmd.equals("EHLO"))
          reply(out, "250-127.0.0.1\r\n250-AUTH PLAIN LOGIN\r\n250 8BITMIME");
        else if (cmd.equals("HELO"))
          reply(out, "250 127.0.0.1");
        else if (cmd.equals("AUTH")) {
          String[] p = line.split(" ");
          if (p.length > 1 && p[1].equalsIgnoreCase("LOGIN")) {
            reply(out, "334 VXNlcm5hbWU6"); // Username:
            in.readLine();
            reply(out, "334 UGFzc3dvcmQ6"); // Password:
            in.readLine();
          }
          else if (p.length == 2) {
            reply(out, "334 ");
            in.readLine();
          }
          reply(out, "235 Authentication successful");
        }
        else if (cmd.equals("MAIL")) {
          from = address(line);
          to.clear();
          reply(out, "250 OK");
        }
        else if (cmd.equals("RCPT")) {
          if (from == null)
            reply(out, "503 MAIL first");
          else {
            to.add(address(line));
            reply(out, "250 OK");
          }
        }
        else if (cmd.equals("DATA")) {
          if (to.isEmpty()) {
            reply(out, "503 RCPT first");
            continue;
          }
          reply(out, "354 End data with <CR><LF>.<CR><LF>");
          StringBuilder mail = new StringBuilder();
          while ((line = in.readLine()) != null && !line.equals("."))
            mail.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
          Path file = save(mail.toString());
          System.out.println("mail " + file + " from " + from + " to " + String.join(", ", to));
          from = null;
          to.clear();
          reply(out, "250 OK queued as " + file.getFileName());
        }
        else if (cmd.equals("RSET")) {
          from = null;
          to.clear();
          reply(out, "250 OK");
        }
        else if (cmd.equals("NOOP"))
          reply(out, "250 OK");
        else if (cmd.equals("QUIT")) {
          reply(out, "221 Bye");
          return;
        }
        else
          reply(out, "502 Command not implemented");
      }
    }
    catch (IOException e) {
      // connection ended
    }
  }

  static synchronized Path save(String mail) throws IOException
  {
    Path file = folder.resolve(new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + (++seq) + ".eml");
    Files.write(file, mail.getBytes(StandardCharsets.ISO_8859_1));
    return file;
  }

  static String address(String line)
  {
    int a = line.indexOf('<'), b = line.indexOf('>');
    return a >= 0 && b > a ? line.substring(a + 1, b) : line.substring(line.indexOf(':') + 1).trim();
  }

  static void reply(OutputStream out, String text) throws IOException
  {
    out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }
}
