/*
 * Stand-in for the FiskalPRO eKasa device (SK): the fiscal printer of kasa.device.FiskalPro and the card terminal
 * of kasa.device.TerminalFiskalPro (one device, one framing). Only 127.0.0.1.
 *
 * Start: java stubs/fiskalpro/FiskalProServer.java [port] [journal-file]   (default 6090, 0 = any free port)
 * Prints "FiskalProServer listening on 127.0.0.1:PORT" when ready; each registered document is appended to the
 * journal file (default: none) and printed as one line on the standard output.
 * Settings: Kasa/Fiskal/FiskalPro Host 127.0.0.1 and Port; Kasa/Terminal/FiskalPro Host 127.0.0.1 and Port.
 *
 * Request: 01 01 LEN_hi LEN_lo <ASCII command+value> XOR(data); reply: LEN_hi LEN_lo <data> XOR(data).
 * "Set" commands answer the byte 06 (ACK) or an error code; info commands answer '\n'-separated fields.
 * Documents: FTUID, FTOPEN (0 receipt, 10/11 invoice, 20/21 cash in/out, 30 non-fiscal), FTEXT, items (FITEMA price,
 * FITEMV VAT index closes the item), FTOTA total, FPAYA payments, FTCLOSE registers the document (items must add up
 * to FTOTA, payments to the total and rounding, else error 15/36); FTDOCINFO, FTVATEXINFO, FTEKASAGETOKPF read it back.
 * Card: FTCARDSTART amount (negative = return) -> 0x10, FTCARDINFO uid -> the transaction record, approved with the
 * amount sent; FTCARDCANCELLAST cancels the last one. FXBAREP / FZBAREP (closing) -> ACK.
 */

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FiskalProServer
{
  static final int ACK = 6;
  static final Charset WIN1250 = Charset.forName("windows-1250"), LATIN1 = Charset.forName("ISO-8859-1");
  static final String SERIAL = "FP0012345678", FIRMWARE = "2.1.0";
  /** VAT layers: index -> rate (index 5 = 0 % for invoice payments) */
  static final BigDecimal[] RATES = {null, new BigDecimal("23"), new BigDecimal("19"), new BigDecimal("5"), BigDecimal.ZERO, BigDecimal.ZERO};
  static final String[] COMMANDS = {"FRINFO", "FRVATINFO", "FTEKASASTATE", "FTEKASASENDCMD", "FTEKASAEMAIL", "FTEKASAGETOKPF",
    "FTEKASADOCNR", "FTEKASADOCDT", "FTERRUID", "FTUID", "FTOPEN", "FTEXT", "FTREFNR", "FITEMA", "FITEMP", "FITEMT", "FITEMQ",
    "FITEMU", "FITEMO", "FITEMH", "FITEML", "FITEMV", "FTOTA", "FPAYR", "FPAYI", "FPAYD", "FPAYA", "FPAYC", "FTFOOTER",
    "FTCLOSE", "FTDOCINFO", "FTVATEXINFO", "FDCOPY", "FTSIGNAL", "FXBAREP", "FZBAREP", "FTCARDSTART", "FTCARDINFO",
    "FTCARDCANCELLAST"};

  /** Registered documents by UID: {OKP, eKasa id} */
  static final Map<String, String[]> registered = new HashMap<>();
  static String lastDocInfo = "";
  static String lastVatInfo = "0\n";
  static int docNumber = 0;
  /** Card transactions by UID (records of FTCARDINFO) and the last one */
  static final Map<String, String> cardRecords = new HashMap<>();
  static String lastCardAuth, lastCardSeq;
  static BigDecimal lastCardAmount;
  static int cardSeq = 500000;
  static String journal;

  public static void main(String[] args) throws Exception
  {
    journal = args.length > 1 ? args[1] : null;
    ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 6090, 10, InetAddress.getLoopbackAddress());
    System.out.println("FiskalProServer listening on 127.0.0.1:" + server.getLocalPort());
    while (true) {
      Socket s = server.accept();
      new Thread(() -> new FiskalProServer().serve(s)).start();
    }
  }

  InputStream in;
  OutputStream out;
  // document being built on this connection
  String uid, vs, docType;
  BigDecimal total, payments = BigDecimal.ZERO, rounding = BigDecimal.ZERO, itemPrice;
  final Map<Integer, BigDecimal> vats = new LinkedHashMap<>();
  final StringBuilder text = new StringBuilder();

  void serve(Socket s)
  {
    try (s) {
      in = s.getInputStream();
      out = s.getOutputStream();
      while (true) {
        int c = in.read();
        if (c < 0)
          return;
        if (c != 1 || read() != 1)
          continue;
        int len = read() * 256 + read();
        byte[] data = new byte[len];
        int x = 0;
        for (int i = 0; i < len; i++) {
          data[i] = (byte)read();
          x ^= data[i] & 0xff;
        }
        if (read() != x) {
          reply("\u0004"); // communication error
          continue;
        }
        String req = new String(data, WIN1250);
        String cmd = null;
        for (String k : COMMANDS)
          if (req.startsWith(k) && (cmd == null || k.length() > cmd.length()))
            cmd = k;
        try {
          reply(cmd == null ? "\u000c" : command(cmd, req.substring(cmd.length())));
        }
        catch (RuntimeException e) {
          reply("\u0003"); // command cannot be carried out
        }
      }
    }
    catch (IOException e) {
      // connection ended
    }
  }

  /** Answer data of one command */
  String command(String cmd, String v)
  {
    String ack = "\u0006";
    switch (cmd) {
      case "FRINFO":
        return String.join("\n", SERIAL, "FiskalPRO", "SK", "", "", "", "", "", "", "", "", "", FIRMWARE);
      case "FRVATINFO": {
        StringBuilder r = new StringBuilder().append(RATES.length - 1);
        for (int i = 1; i < RATES.length; i++)
          r.append('\n').append(i).append('\n').append(RATES[i].setScale(2));
        return r.toString();
      }
      case "FTEKASASTATE":
        return "0\\OK";
      case "FTERRUID":
        return "\\";
      case "FTUID":
        uid = v;
        return ack;
      case "FPAYC":
        vs = v;
        return ack;
      case "FTOPEN":
        docType = v;
        total = null;
        payments = BigDecimal.ZERO;
        rounding = BigDecimal.ZERO;
        itemPrice = null;
        vats.clear();
        text.setLength(0);
        return ack;
      case "FTEXT":
      case "FPAYR":
      case "FITEMT":
        text.append(v).append('\n');
        return ack;
      case "FITEMA":
        itemPrice = new BigDecimal(v);
        return ack;
      case "FITEMV": {
        int idx = Integer.parseInt(v);
        if (itemPrice == null)
          return "\u0003";
        if (idx < 1 || idx >= RATES.length)
          return "\u001b"; // 27 invalid VAT index
        vats.merge(idx, itemPrice, BigDecimal::add);
        itemPrice = null;
        return ack;
      }
      case "FTOTA":
        total = new BigDecimal(v);
        return ack;
      case "FPAYD":
        rounding = rounding.add(new BigDecimal(v));
        return ack;
      case "FPAYA":
        payments = payments.add(new BigDecimal(v));
        return ack;
      case "FTCLOSE":
        return close();
      case "FTDOCINFO":
        return lastDocInfo;
      case "FTVATEXINFO":
        return lastVatInfo;
      case "FTEKASAGETOKPF": {
        String[] d;
        synchronized (registered) {
          d = registered.get(v);
        }
        return d == null ? "\u001c" : d[0] + "\\" + d[1]; // 28 document does not exist
      }
      case "FTCARDSTART":
      case "FTCARDCANCELLAST":
        return card(cmd, new BigDecimal(v));
      case "FTCARDINFO": {
        String r;
        synchronized (cardRecords) {
          r = cardRecords.get(v);
        }
        return r == null ? "\u0003" : r;
      }
      default:
        return ack; // remaining set commands (item details, footer, mail, paragon, drawer, copy, reports)
    }
  }

  /** FTCLOSE: checks and registers the open document */
  String close()
  {
    if (docType == null)
      return "\u0003";
    boolean fiscal = !docType.equals("30");
    if (fiscal) {
      if (total == null)
        return "\u0024"; // 36 missing amount
      BigDecimal items = BigDecimal.ZERO;
      for (BigDecimal a : vats.values())
        items = items.add(a);
      boolean withItems = !docType.startsWith("2");
      BigDecimal paid = payments.abs(), due = total.abs();
      if (withItems && items.compareTo(total) != 0
          || paid.subtract(rounding.abs()).compareTo(due) != 0 && paid.add(rounding.abs()).compareTo(due) != 0)
        return "\u000f"; // 15 items (payments) do not add up to the total
    }
    synchronized (registered) {
      String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
      if (fiscal) {
        String okp = okp(uid + now + total);
        String id = "O-" + okp.replace("-", "").substring(0, 32).toUpperCase();
        registered.put(uid, new String[]{okp, id});
        docNumber++;
        lastDocInfo = String.join("\n", docType, now, total.toString(), Integer.toString(docNumber), okp, id);
        StringBuilder vi = new StringBuilder().append(vats.size());
        for (Map.Entry<Integer, BigDecimal> e : vats.entrySet()) {
          BigDecimal rate = RATES[e.getKey()];
          BigDecimal tax = e.getValue().multiply(rate).divide(rate.add(new BigDecimal(100)), 2, RoundingMode.HALF_UP);
          vi.append('\n').append(e.getKey()).append('\n').append(rate.setScale(2)).append('\n').append(e.getValue()).append('\n').append(tax);
        }
        lastVatInfo = vi.toString();
        log("doc " + docNumber + " type " + docType + " uid " + uid + " total " + total + " okp " + okp + " id " + id);
      }
      else
        log("text uid " + uid + ": " + text.toString().replace('\n', '|'));
    }
    docType = null;
    return "\u0006";
  }

  /** FTCARDSTART / FTCARDCANCELLAST: the transaction is done at once, FTCARDINFO returns its record */
  String card(String cmd, BigDecimal amount)
  {
    String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    String record;
    synchronized (cardRecords) {
      String seq = Integer.toString(++cardSeq);
      if (cmd.equals("FTCARDSTART")) {
        String auth = "A" + seq;
        String type = amount.signum() >= 0 ? "fa_purchase" : "fa_return";
        record = String.join("\n", type, uid, "1", "************" + (1000 + cardSeq % 9000), "A0000000031010", "VISA", "FP000001",
                             auth, seq, vs == null ? "" : vs, now, "1", "0", "Schvalene", "");
        lastCardAuth = auth;
        lastCardSeq = seq;
        lastCardAmount = amount.abs();
      }
      else {
        if (lastCardAuth == null)
          return "\u0012"; // rejected
        record = String.join("\n", "fa_cancellast", uid, "1", "FP000001", lastCardSeq, lastCardAmount.toString(), "Zrusene",
                             lastCardAuth, seq, now);
        lastCardAuth = null;
      }
      cardRecords.put(uid, record);
    }
    log("card " + record.replace('\n', '|'));
    vs = null;
    return "\u0010";
  }

  static String okp(String s)
  {
    try {
      byte[] h = MessageDigest.getInstance("SHA-1").digest(s.getBytes(WIN1250));
      StringBuilder r = new StringBuilder();
      for (int i = 0; i < 20; i++) {
        if (i > 0 && i % 4 == 0)
          r.append('-');
        r.append(String.format("%02x", h[i]));
      }
      return r.toString();
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static void log(String line)
  {
    System.out.println(line);
    if (journal != null)
      try (FileWriter w = new FileWriter(journal, true)) {
        w.write(line + "\n");
      }
      catch (IOException e) {
        System.err.println(e);
      }
  }

  void reply(String data) throws IOException
  {
    byte[] d = data.getBytes(WIN1250);
    int x = 0;
    for (byte b : d)
      x ^= b & 0xff;
    out.write(new byte[]{(byte)(d.length >> 8), (byte)d.length});
    out.write(d);
    out.write(x);
    out.flush();
  }

  int read() throws IOException
  {
    int c = in.read();
    if (c < 0)
      throw new IOException("closed");
    return c;
  }
}
