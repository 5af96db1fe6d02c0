/*
 * Drives a card payment terminal over a TCP socket with the framed "B" protocol, and implements
 * the Terminal interface for payments, refunds, reversals, reports and last-transaction queries.
 * Every operation takes the same path. start resets the response state, and a session is opened or
 * reused, which means connecting and sending a purge request. The operation then fills data with
 * its data section, and runCmd frames and sends it and waits for the final type-2 answer.
 * evaluateB2 parses that answer into the response fields and fetches the merchant and customer
 * receipts, and finishWithPrint reports any error and prints. Buffers, response fields and session
 * state are shared instance fields, so one operation at a time uses an instance.
 */
package kasa.device;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kasa.library.Nat;
import kasa.library.TngBytes;
import kasa.library.TngConversion;
import kasa.library.TngLogFile;
import kasa.library.TngSocket;
import kasa.library.TngUtilities;
import kasa.swing.TngMsgException;

public class TerminalCsobCz implements Terminal {

  public static final String NAME = Nat.nox("ČSOB CZ (B protocol)");
  /**
   * Used when setPort is never called.
   */
  public static final int DEF_PORT = 26917;
  
  private static final String PROTOCOL_NAME = "B";
  private static final String PROTOCOL_VERSION = "01";

  /**
   * Sent as the value of field E in every purchase and refund request.
   */
  private static final String MENA_CZK = "203";

  /**
   * Null means not configured: setHost turns an empty string into null, and connect refuses to run
   * in that case.
   */
  private String host;
  private int port = DEF_PORT;
  private TerminalHandler handler;
  private boolean logging;
  /**
   * Set only after open has connected, tested and disconnected successfully; close clears it.
   */
  private boolean opened;

  private static final char STX = 0x02;
  private static final char ETX = 0x03;
  private static final char FS = 0x1c;
  private static final char GS = 0x1d;
  /**
   * Written into every outgoing header and required verbatim in every received header by
   * checkAnswerPacket; it is compared, not computed.
   */
  private static final String CRC = "A5A5";

  /**
   * Bits of the 4-hex-digit FLAG header field. NEED_SIGN and NEED_PRINT are read from answers;
   * NEED_CONFIRM is set only on outgoing request packets.
   */
  private static final int FLAG_NEED_SIGN = 0x0001;
  private static final int FLAG_NEED_PRINT = 0x0002;
  private static final int FLAG_NEED_CONFIRM = 0x8000;

  /**
   * Milliseconds to wait for the first byte of a packet: the short one applies to the first answer
   * after a session (re)start, the long one afterwards while the terminal may be waiting for the
   * card holder.
   */
  private static final int RECV_START_PACKET_TIMEOUT = 5000;
  private static final int RECV_NEXT_PACKET_TIMEOUT = 60000;
  /**
   * Milliseconds allowed between consecutive bytes inside one packet and when draining garbage.
   */
  private static final int NEXT_BYTE_TIMEOUT = 64;

  /**
   * True until the first byte of the first answer after startSession or continueSession arrives;
   * selects the first-byte timeout in recvAnswerAndType.
   */
  private boolean isStartPacket;
  private TngSocket socket;
  
  /**
   * answer holds exactly one received packet (STX through ETX) at a time; every getAnswer and
   * findAnswer method indexes into it, so it is only valid until the next receive.
   */
  private final TngBytes answer = new TngBytes(256, 64*1024);
  /**
   * request is rebuilt from scratch by each sendCmd; data holds only the data section and must be
   * filled by the caller before sendCmd, which copies it after the header.
   */
  private final TngBytes request = new TngBytes(256, 64*1024);
  private final TngBytes data = new TngBytes(128, 256);
  private final TngLogFile log = new TngLogFile();

  /**
   * While true, evaluateB2 does not request receipts, so the verification query does not overwrite
   * the receipts of the transaction being verified.
   */
  private boolean currentCmdIsLastVerify;
  
  /**
   * Filled by evaluateB2 from the latest type-2 answer. responseError stays null on success, and
   * the other values are set only when the code is between 0 and 10.
   */
  private int responseCode;
  private String responseError;
  private String responseAuthCode;
  private String responseCardBrand;
  private String responseCardCode;
  private boolean responseCardSigned;
  private BigDecimal responseAmount;

  /**
   * Receipt texts accumulated from type-4 packets, lines separated by '\n'; cleared by start and
   * reverseLastTransaction, and also emptied by resolveSign once printed.
   */
  private final StringBuilder responseDocumentSeller = new StringBuilder();
  private final StringBuilder responseDocumentCustomer = new StringBuilder();
  /**
   * Maps a trimmed auth code to the 9/p subfield of the answer that produced it; cardRevert and
   * reverseLastTransaction send it back. It is cleared by startSession and endSession, so a
   * reversal only finds data from the current session.
   */
  private final HashMap<String, String> mapAutrData = new HashMap<>();
  
  private String terminalId;
  private String terminalVersion;
  private String sessionId;
  /**
   * Start time of the current operation; becomes the date of every saved receipt.
   */
  private long timeStarted;

  /**
   * Set by start and cleared at the end of finishWithPrint; showOnConsole ignores messages while
   * it is null.
   */
  private Consolable console;

  private static final char PACKET_TYPE_CONFIRM = '0';
  private static final char PACKET_TYPE_REQEST = '1';
  private static final char PACKET_TYPE_DOCUMENT = '3';

  private static final String SUBCMD_APP_INFO = "80";
  private static final String SUBCMD_LAST_TRANSACTION = "82";
  private static final String SUBCMD_TMS_CALL = "90";
  private static final String SUBCMD_HANDSHAKE = "95";
  private static final String SUBCMD_SUBTOTALS = "65";
  private static final String SUBCMD_CLOSE_TOTALS = "60";
  private static final String SUBCMD_NORMAL_PURCHASE = "00";
  private static final String SUBCMD_PURCHASE_WITH_CASHBACK = "08";
  private static final String SUBCMD_REVERSAL = "10";
  private static final String SUBCMD_MERCHANDISE_RETURN = "04";
  
  /**
   * Header layout, zero-based: STX 0, protocol name 1, packet type 2, version 3-4, terminal id
   * 5-12, timestamp 13-24, FLAG 25-28, data length 29-32, CRC 33-36, data from 37. An empty packet
   * adds only ETX, giving 38 bytes.
   */
  private static final int OFFSET_DATA = 37;
  private static final int LEN_EMPTY_PACKET = OFFSET_DATA + 1;
  
  /**
   * Response codes 0 to 10 count as success; everything else, including negatives, goes through
   * setResultError.
   */
  private static final int RESPCODE_ERROR_MIN = 11;


  @Override
  public boolean isOpened() {
    return opened;
  }

  @Override
  public void open() throws Exception {
    try {
      close();
      if (logging) {
        log.open("csob");
      }
      initialize();
      opened = true;
    } catch (Exception e) {
      log.writeError(e);
      throw e;
    }
  }

  @Override
  public void close() {
    opened = false;
    endSession();
    log.close();
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public boolean canLinkAC() {
    return true;
  }

  @Override
  public boolean canLinkAVAS() {
    return false;
  }
  
  @Override
  public boolean canCashback() {
    return true;
  }

  @Override
  public boolean canRefundSolo() {
    return true;
  }

  @Override
  public boolean canPayMeal() {
    return false;
  }

  @Override
  public boolean canUnikasa() {
    return false;
  }

  @Override
  public boolean canTopUp() {
    return false;
  }

  @Override
  public boolean canTopUpSolo() {
    return false;
  }

  @Override
  public boolean canLastTransaction() {
    return true;
  }
  
  @Override
  public boolean canActualize() {
    return true;
  }

  @Override
  public String getInfo() {
    String r = Nat.x("Model: %1", NAME);
    r += "\n" + Nat.x("Protokol: %1 verzia %2", PROTOCOL_NAME, PROTOCOL_VERSION);
    r += "\n" + Nat.x("Host: %1", host);
    r += "\n" + Nat.x("Port: %1", port);
    r += "\n" + Nat.x("ID terminálu: %1", terminalId);
    r += "\n" + Nat.x("Verzia terminálu: %1", terminalVersion);
    return r;
  }

  @Override
  public void reportDX(TerminalResultCmd res, Consolable console) {
    singleCmd(Cmd.REPORT_DX, Nat.nox("Medzisúčet"), SUBCMD_SUBTOTALS, true, res, console);  
  }

  @Override
  public void reportDZ(TerminalResultCmd res, Consolable console) {
    singleCmd(Cmd.REPORT_DZ, Nat.nox("Uzávierka"), SUBCMD_CLOSE_TOTALS, true, res, console);  
  }

  @Override
  public void testLinkAC(TerminalResultCmd res, Consolable console) {
    singleCmd(Cmd.TEST_AC, Nat.nox("Test linky AC"), SUBCMD_HANDSHAKE, false, res, console);
  }

  @Override
  public void actualize(TerminalResultCmd res, Consolable console) {
    singleCmd(Cmd.TMS_CALL, Nat.nox("Aktualizácia terminálu"), SUBCMD_TMS_CALL, false, res, console);
  }

  @Override
  public void testLinkAVAS(TerminalResultCmd res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }
  
//Run

  private void start(String name, Consolable console) {
    this.console = console;
    timeStarted = System.currentTimeMillis();
    log.writeSeparator();
    log.write(name);
    showOnConsole(Nat.x("Odosielanie požiadavky"));
    clearResponseValues(true);
  }

  /**
   * With clearDocuments false, the receipts already received survive; verifyTransaction relies on
   * that. currentCmdIsLastVerify is always reset here, so the verifier sets it afterwards.
   */
  private void clearResponseValues(boolean clearDocuments) {
    responseCode = 0;
    responseError = null;
    responseAuthCode = null;
    responseCardBrand = null;
    responseCardCode = null;
    responseCardSigned = false;
    responseAmount = null;
    currentCmdIsLastVerify = false;
    if (clearDocuments) {
      responseDocumentSeller.setLength(0);
      responseDocumentCustomer.setLength(0);
    }
  }

  /**
   * The host check follows the log line so that the missing-host case still appears in the log.
   * 3000 is passed to TngSocket as its timeout argument, and any failure is wrapped with a
   * readable message.
   */
  private void connect() throws Exception {
    log.write(Nat.nox("Vytvorenie spojenia %1:%2", host, port));
    if (host == null) {
      throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurovaný Host", NAME));
    }
    try {
      socket = new TngSocket(host, port, 3000);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Nie je možné vytvoriť spojenie s platobným terminálom %1", NAME), e);
    }
  }


  /**
   * Connects, checks that the terminal answers the app-info request, and disconnects again;
   * terminalId and terminalVersion are filled as a side effect.
   */
  private void initialize() throws Exception {
    start(Nat.nox("Inicializácia"), null);
    startSession();
    testComunication();
    endSession();
  }


//Set

  public void setHost(String host) {
    this.host = TngUtilities.emptyToNull(host);
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setHandler(TerminalHandler handler) {
    this.handler = handler;
  }

  public void setLogging(boolean logging) {
    this.logging = logging;
  }

 
//Low level I/O
  
  private void runCmd() throws Exception {
    // Sends the prepared data section as a request packet and blocks until the final answer has
    // been evaluated, including receipt download and its confirmations.
    sendCmd(PACKET_TYPE_REQEST);
    recvAnswer();
  }
  
  /**
   * Type-0 packets are interim acknowledgements while the terminal works; each one triggers at
   * most a progress message, and the loop keeps waiting. Only type 2 is a final answer; any other
   * type aborts the command.
   */
  private void recvAnswer() throws Exception {
    char c;
    while (true) {
      c = recvAnswerAndType();
      if (c != PACKET_TYPE_CONFIRM) {
        break;
      }
      showProgress();
    }
    if (c == '2') {
      evaluateB2();
    } else {
      throw new Exception(Nat.x("Prijatá odpoveď typu %1, očakával sa typ 0 alebo 2", c));
    }
  }
  
  /**
   * Reads FLAG from header offset 25 before any field, because the sign and print bits decide
   * later steps. A missing or non-numeric R field throws instead of being treated as success.
   */
  private void evaluateB2() throws Exception {
    
    int flag = getAnswerHex("FLAG", 25, 4);
    
    String g = getAnswerFieldText('g');
    g = prettyMessage(g);

    responseCode = getAnswerFieldInt('R');
    // Example: R=0 records the auth code, card brand, card number and amount; R=-22 falls to
    // setResultError.
    if (responseCode >= 0 && responseCode < RESPCODE_ERROR_MIN) {
      showOnConsole(g);
      log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));
      responseAuthCode = getAnswerFieldStr('F');
      String autrData = getAnswerFieldStr('9', 'p');
      responseCardBrand = getAnswerFieldText('J');
      responseCardCode = getAnswerFieldStr('P');
      // The sign bit is stored here but only acted on later by resolveSign, after verification.
      responseCardSigned = (flag & FLAG_NEED_SIGN) != 0;
      responseAmount = getAnswerFieldNum2Decimals('B');
      if (responseAuthCode != null) {
        responseAuthCode = responseAuthCode.trim();
        // Trimmed before use as key so that cardRevert and reverseLastTransaction, which look up
        // by the code handed to callers, find the entry.
        mapAutrData.put(responseAuthCode, autrData);
      }
    } else {
      setResultError(g);
    }

    // The final answer is confirmed in both outcomes, before receipts are requested, because
    // receipt download is a separate exchange.
    sendConfirm();
    
    if ((flag & FLAG_NEED_PRINT) != 0) {
      if (!currentCmdIsLastVerify) {
        recvDocuments();
      }
    }
  }

  /**
   * Merchant copy first, then customer copy; each is a full request/receive exchange.
   */
  private void recvDocuments() throws Exception {
    recvDocument('M', responseDocumentSeller);
    recvDocument('C', responseDocumentCustomer);
  }

  /**
   * Starts with a type-3 request naming M or C. Each type-4 reply is appended and confirmed; its
   * 9/t subfield says whether more follows: "0" ends, "1" asks for the next part with a blank
   * selector. Any other value, including a missing subfield, aborts.
   */
  private void recvDocument(char merchantOrCustomer, StringBuilder document) throws Exception {
    sendCmdForRecvDocument(merchantOrCustomer, true);
    while (true) {
      char c = recvAnswerAndType();
      if (c == PACKET_TYPE_CONFIRM) {
        showProgress();
        continue;
      }
      if (c != '4') {
        throw new Exception(Nat.x("Prijatá odpoveď typu %1, očakával sa typ 0 alebo 4", c));
      }

      addLinesToDocument(document);

      String t = getAnswerFieldStr('9', 't');
      sendConfirm();

      if ("0".equals(t)) {
        break;
      }
      if ("1".equals(t)) {
        sendCmdForRecvDocument(merchantOrCustomer, false);
      } else {
        throw new Exception(Nat.x("Pole t má hodnotu %1, očakávala sa hodnota 0 alebo 1", t));
      }
    }
  }

  /**
   * Packet data is FS '9' GS 't' followed by the selector. Only the first request names M or C;
   * follow-up requests send a space.
   */
  private void sendCmdForRecvDocument(char merchantOrCustomer, boolean start) throws Exception {
    data.clear();
    data.add(FS);
    data.add('9');
    data.add(GS);
    data.add('t');
    data.add(start ? merchantOrCustomer : ' ');
    sendCmd(PACKET_TYPE_DOCUMENT);
  }

  /**
   * Walks every 9/T subfield within field 9 in order; each subfield is one receipt line. A reply
   * without field 9 adds nothing.
   */
  private void addLinesToDocument(StringBuilder document) throws Exception {
    char field = '9';
    char subfield = 'T';
    int s = findAnswerFieldStart(field);
    if (s < 0) {
      return;
    }
    while (true) {
      s = findAnswerSubfieldStartInField(field, subfield, s);
      if (s < 0) {
        break;
      }
      int e = findAnswerSubfieldEndInField(s);
      // An empty subfield (s equals e) is skipped without adding a line.
      if (s == e) {
        continue;
      }
      addLineToDocument(document, s, e);
    }
  }

  /**
   * The first character of each line selects the font: digits 1 to 3 are used, and anything else
   * means font 3, but that character is consumed in every case. Wider fonts are imitated with
   * spaces: font 1 "AB" gives " A  B", font 2 gives "A B", font 3 gives "AB". A line is preceded
   * by '\n' unless it is the first.
   */
  private void addLineToDocument(StringBuilder document, int s, int e) {
    if (document.length() != 0) {
      document.append('\n');
    }
    int font = 3;
    int f = answer.charAt(s++) - '0';
    if (f >= 1 && f <= 3) {
      font = f;
    }
    while (s < e) {
      boolean hasNext = (s + 1) < e;
      char c = TngConversion.iso8859_2ToUnicode(answer.charAt(s++));
      if (font == 1 && hasNext) {
        document.append(' ');
      }
      document.append(c);
      if (font == 1 && hasNext) {
        document.append("  ");
      } else if (font == 2 && hasNext) {
        document.append(' ');
      }
    }
  }

  /**
   * A confirmation carries an empty data section, so its data-length field is 0000.
   */
  private void sendConfirm() throws Exception {
    data.clear();
    sendCmd(PACKET_TYPE_CONFIRM);
  }
  
  /**
   * Produces the 12-character timestamp header field, for example 250314093005 for a time of
   * 09:30:05.
   */
  private static final SimpleDateFormat YYMMDDHHmmss = new SimpleDateFormat("yyMMddHHmmss");
  
  /**
   * Builds the header in the layout described at OFFSET_DATA, then the caller's data and ETX. Only
   * request packets carry the NEED_CONFIRM flag; confirmations and receipt requests send flags
   * 0000. The data length goes in as four upper-case hex digits, so 26 bytes become 001A.
   */
  private void sendCmd(char type) throws Exception {
    try {
      int flags = 0;
      if (type == PACKET_TYPE_REQEST) {
        flags = FLAG_NEED_CONFIRM;
      }
      request.clear();
      request.add(STX);
      addString(request, PROTOCOL_NAME, 1);
      request.add(type);
      addString(request, PROTOCOL_VERSION, 2);
      addString(request, "TERMINAL", 8);
      addString(request, YYMMDDHHmmss.format(new Date()), 12);
      addHex(request, flags, 4);
      addHex(request, data.length(), 4);
      request.add(CRC);
      request.add(data);
      request.add(ETX);
      log.writeDataSend(request);
      socket.sendAndFlush(request);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri vysielaní do platobného terminálu"), e);
    }
  }
  
  /**
   * Left-aligns str and pads with spaces to exactly size bytes; a longer string throws rather than
   * shifting later header fields.
   */
  private void addString(TngBytes packet, String str, int size) throws Exception {
    int n = size - str.length();
    if (n < 0) {
      throw new Exception(Nat.x("Reťazec %1 je dlhší ako %2 znakov", str, size));
    }
    packet.add(str);
    for (int i = 0; i < n; i++) {
      packet.add(' ');
    }
  }
 
  /**
   * Right-aligns the upper-case hex digits with leading zeros: value 26 with size 4 gives 001A;
   * more digits than size throws.
   */
  private void addHex(TngBytes packet, int value, int size) throws Exception {
    String str = Integer.toHexString(value).toUpperCase();
    int n = size - str.length();
    if (n < 0) {
      throw new Exception(Nat.x("Číslo %1 je dlhšie ako %2 znakov", str, size));
    }
    for (int i = 0; i < n; i++) {
      packet.add('0');
    }
    packet.add(str);
  }


  /**
   * Reads one framed packet into answer and returns its type byte at offset 2. A first byte other
   * than STX makes it drain whatever else arrives and throw. isStartPacket is cleared right after
   * the first byte, so later packets get the long first-byte timeout. The finally block logs the
   * received bytes even when reading fails.
   */
  private char recvAnswerAndType() throws Exception {
    try {
      answer.clear();
      int firstByteTimeout = (isStartPacket) ? RECV_START_PACKET_TIMEOUT : RECV_NEXT_PACKET_TIMEOUT;
      char c = readCharToAnswer(firstByteTimeout);
      isStartPacket = false;
      if (c != STX) {
        readAllDataSafe();
        throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
      }
      do {
        c = readCharToAnswer(NEXT_BYTE_TIMEOUT);
      } while (c != ETX);
      checkAnswerPacket();
      return answer.charAt(2);
    } finally {
      log.writeDataRecv(answer);
    }
  }
  
  /**
   * The length check comes first so that the fixed-offset reads below cannot run past a short
   * packet. The header data length must match the bytes actually received: 26 data bytes need a
   * 64-byte packet (26 + 38).
   */
  private void checkAnswerPacket() throws Exception {
    int packetLength = answer.length();
    if (packetLength < LEN_EMPTY_PACKET) {
      throw new Exception(Nat.x("Prijatá odpoveď je krátka"));
    }
    String crc = getAnswerStr("CRC", 33, 4);
    if (!CRC.equals(crc)) {
      throw new Exception(Nat.x("Prijatá odpoveď má chybné CRC"));
    }
    if (answer.charAt(0) != STX) {
      throw new Exception(Nat.x("Prijatá odpoveď nezačína s STX"));
    }
    if (answer.charAt(packetLength - 1) != ETX) {
      throw new Exception(Nat.x("Prijatá odpoveď nekončí s ETX"));
    }
    String h = getAnswerStr("PROTOCOL NAME", 1, 1);
    if (!h.equals(PROTOCOL_NAME)) {
      throw new Exception(Nat.x("Prijatá odpoveď je protokolu %1, požaduje sa protokol %2", h, PROTOCOL_NAME));
    }
    int datalen = getAnswerHex("DATA LENGTH", 29, 4);
    if (datalen + LEN_EMPTY_PACKET != packetLength) {
      throw new Exception(Nat.x("Prijatá odpoveď má chybnú dĺžku"));
    }
  }
  
  /**
   * Falls back first to a known text for the code, then to a generic one; the stored error looks
   * like "[-22] text" and is both logged and shown.
   */
  private void setResultError(String text) {
    if (text == null) {
      text = getRespcodeErrorText(responseCode);
    }
    if (text == null) {
      text = Nat.x("Popis chyby nie je známy");
    }
    responseError = Nat.nox("[%1] %2", responseCode, text);
    log.writeError(responseError);
    showOnConsole(Nat.x("Chyba: %1", responseError));
  }
  
  private String getRespcodeErrorText(int respcode) {
    if (respcode == -22) {
      return Nat.x("Zaslaný chybný formát paketu");
    }
    return null;
  }

  /**
   * Values are trimmed, so space-padded header fields come back without padding.
   */
  private String getAnswerStr(String name, int offset, int size) throws Exception {
    if (answer.length() < offset + size) {
      throw new Exception(Nat.x("Prijatá odpoveď neobsahuje hodnotu pre položku %1", name));
    } else {
      return answer.substring(offset, offset + size).trim();
    }
  }

  private int getAnswerHex(String name, int offset, int size) throws Exception {
    String h = getAnswerStr(name, offset, size);
    try {
      return Integer.parseInt(h, 16);
    } catch (Exception e) {
      throw new Exception(Nat.x("Prijatá odpoveď má v položke %1 chybné hexa číslo %2", name, h));
    }
  }

  /**
   * Searches the data section for FS followed by the field letter and returns the index just past
   * the letter, or -1. The first match wins, and the scan stops one byte before the end so the ETX
   * is never taken as a field start.
   */
  private int findAnswerFieldStart(char field) {
    int count = answer.length() - 1;
    for (int s = OFFSET_DATA; s < count; s++) {
      if (answer.charAt(s) == FS && answer.charAt(s + 1) == field) {
        return s + 2;
      }
    }
    return -1;
  }

  /**
   * Scans from s for GS followed by the subfield letter and returns the index past the letter.
   * Reaching FS that starts another field ends the search with -1, so matches stay within the
   * given field.
   */
  private int findAnswerSubfieldStartInField(char field, char subfield, int s) {
    int count = answer.length() - 1;
    while (s < count) {
      if (answer.charAt(s) == FS && answer.charAt(s + 1) != field) {
        return -1;
      } else if (answer.charAt(s) == GS && answer.charAt(s + 1) == subfield) {
        return s + 2;
      }
      s++;
    }
    return -1;
  }

  /**
   * Returns the index of the next FS or GS, or the ETX position when the value runs to the end of
   * the packet.
   */
  private int findAnswerSubfieldEndInField(int s) {
    int count = answer.length() - 1;
    while (s < count) {
      if (answer.charAt(s) == FS || answer.charAt(s) == GS) {
        break;
      } else {
        s++;
      }
    }
    return s;
  }

  /**
   * Returns everything up to the next FS or the ETX, including any GS subfields; an absent or
   * empty field gives null.
   */
  private String getAnswerFieldStr(char field) throws Exception {
    int s = findAnswerFieldStart(field);
    if (s < 0) {
      return null;
    }
    int e = s;
    int count = answer.length() - 1;
    while (e < count && answer.charAt(e) != FS) {
      e++;
    }
    if (s == e) {
      return null;
    } else {
      return answer.substring(s, e);
    }
  }

  private String getAnswerFieldStr(char field, char subfield) throws Exception {
    int s = findAnswerFieldStart(field);
    if (s < 0) {
      return null;
    }
    s = findAnswerSubfieldStartInField(field, subfield, s);
    if (s < 0) {
      return null;
    }
    int e = findAnswerSubfieldEndInField(s); 
    if (s == e) {
      return null;
    } else {
      return answer.substring(s, e);
    }
  }
  
  private String getAnswerFieldText(char field) throws Exception {
    String h = getAnswerFieldStr(field);
    h = TngConversion.iso8859_2ToUnicode(h);
    return h;
  }
  
  /**
   * A missing field produces null here, which Integer.parseInt rejects, so an absent R field ends
   * in the "wrong number" exception.
   */
  private int getAnswerFieldInt(char field) throws Exception {
    String h = getAnswerFieldStr(field);
    try {
      return Integer.parseInt(h);
    } catch (Exception e) {
      throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", field, h));
    }
  }
  
  /**
   * The terminal sends amounts in hundredths: "1250" becomes 12.50. An absent field gives null,
   * not zero.
   */
  private BigDecimal getAnswerFieldNum2Decimals(char field) throws Exception {
    String h = getAnswerFieldStr(field);
    if (h == null) {
      return null;
    }
    try {
      BigDecimal v = new BigDecimal(h);
      return v.movePointLeft(2);
    } catch (Exception e) {
      throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", field, h));
    }
  }

  /**
   * Timeouts and other read failures are reported separately, so the user can tell a silent
   * terminal from a broken connection.
   */
  private char readCharToAnswer(int timeout) throws Exception {
    try {
      return socket.recvChar(answer, timeout);
    } catch (SocketTimeoutException e) {
      throw new Exception(Nat.x("Platobný terminál %1 neodpovedá", NAME), e);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
    }
  }

  /**
   * Synchronizes the stream at session start: sends an app-info request and collects its answer,
   * plus any leftovers, into answer without parsing, so later reads begin on a fresh packet. It
   * throws if not a single byte arrives within 5000 ms.
   */
  private void purgeInputStream() throws Exception {
    try {
      log.write(Nat.nox("Synchronizácia komunikácie"));
      data.clear();
      data.add(FS);
      data.add('T');
      data.add(SUBCMD_APP_INFO);
      sendCmd(PACKET_TYPE_REQEST);
      
      answer.clear();
      readCharToAnswer(5000);
      try {
        socket.recvAllToTimeout(answer, 5000);
      } catch (Throwable e) {
        throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
      }
    } finally {
      log.writeDataRecv(answer);
    }
  }
  
  /**
   * Used only after an unexpected first byte, to drop the rest of that garbage; failures here are
   * ignored because an exception is about to be thrown anyway.
   */
  private void readAllDataSafe() {
    try {
      socket.recvAllToTimeout(answer, NEXT_BYTE_TIMEOUT);
    } catch (Throwable e) {
      
    }
  }

//Aux

  private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws Exception {
    return fixDecimals(name, num, decimals, decimals);
  }
  
  /**
   * Passes num through TngUtilities.shrinkDecimals with minDecimals, then rejects a scale still
   * above maxDecinmals. A null value throws with the item name, so callers get a readable message
   * instead of a NullPointerException.
   */
  private BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecinmals) throws Exception {
    if (num == null) {
      throw new Exception(Nat.x("Hodnota pre položku %1 nie je zadaná", name));
    }
    num = TngUtilities.shrinkDecimals(num, minDecimals);
    if (num.scale() > maxDecinmals) { 
      throw new Exception(Nat.x("Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3", num, name, maxDecinmals));
    }
    return num;
  }

  /**
   * Upper-cases only the first character of the terminal message and keeps the rest.
   */
  private String prettyMessage(String message) {
    if (message == null) {
      return null;
    }
    StringBuilder h = new StringBuilder();
    h.append(Character.toUpperCase(message.charAt(0)));
    h.append(message, 1, message.length());
    return h.toString();
  }

  private void showOnConsole(String text) {
    if (console != null && text != null) {
      console.addText(text);
    }
  }
  
  private long timeLastProgress = 0;

  /**
   * Shows the progress message at most once per 10 seconds; timeLastProgress starts at 0, so the
   * first call always shows it.
   */
  private void showProgress() {
    long now = System.currentTimeMillis();
    if (now - timeLastProgress > 10000) {
      showOnConsole(Nat.x("Prebieha spracovanie"));
      timeLastProgress = now;
    }
  }

  /**
   * Requires handler to be set; every caught failure of a public operation goes through here.
   */
  private void logAndShowError(Throwable e) {
    log.writeError(e);
    handler.doError(e);
  }
  
  /**
   * The saved error code is 0 when responseError is null, even if responseCode is non-zero. Save
   * failures are only logged, so a failed save never changes the outcome of the transaction.
   */
  private void saveDocumentsResponsed(Cmd cmd) {
    try {
      int errorCode = (responseError == null) ? 0 : responseCode;
      String documentSeller = responseDocumentSeller.toString();
      String documentCustomer = responseDocumentCustomer.toString();
      saveDocuments(documentSeller, documentCustomer, cmd, responseAuthCode, timeStarted, errorCode);
    } catch (Throwable e) {
      log.writeError(e);
    }
  }
  
  
  /**
   * Saves the merchant copy, then the customer copy; empty receipts are skipped.
   */
  private void saveDocuments(String documentSeller, String documentCustomer, Cmd cmd, String authCode, long started, int errorCode) throws Exception {
    if (documentSeller != null && !documentSeller.isEmpty()) {
      saveDocument(documentSeller, cmd, authCode, started, errorCode, true);
    }
    if (documentCustomer != null && !documentCustomer.isEmpty()) {
      saveDocument(documentCustomer, cmd, authCode, started, errorCode, false);
    }
  }

  private void saveDocument(String body, Cmd cmd, String authCode, long started, int errorCode, boolean seller) throws Exception {
    try {
      TerminalDocument document = new TerminalDocument();
      document.datetime = new Date(started);
      document.operation = cmd.title;
      document.body = body;
      document.seller = seller;
      document.ac = authCode;
      document.error = (errorCode == 0) ? null : Integer.toString(errorCode);
      handler.saveDocument(document);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri ukladaní potvrdenky"), e);
    }
  }

  @Override
  public void saveDocumentsAvas() throws Exception {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  /**
   * Reports a terminal error first, and suppresses printing for card payments when
   * handler.noPrintPay is true. When printing, the customer receipt wins and the merchant receipt
   * prints only if there is no customer receipt. Paper feed is requested for merchant receipts,
   * and for customer receipts only in standalone refunds and last-transaction queries.
   */
  private void finishWithPrint(Cmd cmd, boolean print) {
    if (responseError != null) {
      handler.doError(Nat.x("Spojenie medzi počítačom a platobným terminálom je v poriadku,\nale terminál vrátil chybu: %1", responseError));
    }
    if (handler.noPrintPay() && cmd == Cmd.CARD_PAY) {
      print = false;
    }
    if (print) {
      if (responseDocumentCustomer.length() > 0) {
        printDocument(responseDocumentCustomer.toString(), Nat.x("Tlač potvrdenky pre zákazníka"), (cmd == Cmd.CARD_REFUND_SOLO || cmd == Cmd.LAST_TRANSACTION));
      } else if (responseDocumentSeller.length() > 0) {
        printDocument(responseDocumentSeller.toString(), Nat.x("Tlač potvrdenky pre obchodníka"), true);
      }
    }
    console = null;
  }

  private void printDocument(String document, String info, boolean feed) {
    showOnConsole(info);
    log.write(info);
    String error = handler.doPrint(document, feed);
    if (error == null) {
      log.write(Nat.nox("Tlač prebehla úspešne"));
    } else {
      log.writeError(error);
    }
  }
  
  /**
   * Acts only for a successful payment whose card requires a signature, and needs the merchant
   * receipt as the signature slip. The slip is printed and cleared, and the operator has 15
   * minutes (900000 ms) to answer. The customer receipt is then printed unless noPrintPay and
   * cleared, so finishWithPrint will not print either one again.
   */
  private void resolveSign(TerminalResultPay res) {
    if (!res.success) {
      return;
    }
    if (!responseCardSigned) {
      return;
    }
    if (responseDocumentSeller.length() == 0) {
      handler.doError(Nat.x("Použitá karta vyžaduje overenie podpisu, ale terminál neposlal podpisový formulár"));
      return;
    }
    try {
      printDocument(responseDocumentSeller.toString(), Nat.x("Tlač dokladu pre overenie podpisu"), true);
      responseDocumentSeller.setLength(0);
      String question = Nat.x("Použitá karta vyžaduje overenie podpisu.\nPodpis súhlasí?");
      log.write(question);
      long timeEnds = System.currentTimeMillis() + 900000;
      char key = handler.doAsk(question, new String[]{Nat.x("Súhlasí"), Nat.x("Nesúhlasí")}, "SN", timeEnds);
      String h = Nat.x("Zvolená voľba: %1", (key == 0) ? "<ESC>" : key);
      log.write(h);
      showOnConsole(h); 
      
      if (!handler.noPrintPay() && responseDocumentCustomer.length() > 0) {
        printDocument(responseDocumentCustomer.toString(), Nat.x("Tlač potvrdenky pre zákazníka"), false);
      }
      responseDocumentCustomer.setLength(0);
      
      // Only 'S' accepts; 'N', ESC (key 0) and a timeout all reverse the payment. success becomes
      // false when the reversal succeeds and stays true when it fails.
      if (key == 'S') {
        return;
      }
      res.success = !reverseLastTransaction(res.authCode);
      if (responseDocumentCustomer.length() > 0) {
        printDocument(responseDocumentCustomer.toString(), Nat.x("Tlač potvrdenky zrušenia pre zákazníka"), false);
        responseDocumentCustomer.setLength(0);
      }
    } catch (Throwable e) {
      logAndShowError(e);
    }
  }

  /**
   * Wipes both receipts first so that the customer receipt printed afterwards is the reversal's.
   * The 9/p subfield is added only when this session stored authorization data for the code, and
   * the result is true when the terminal reports no error.
   */
  private boolean reverseLastTransaction(String authCode) throws Exception {
    showOnConsole(Nat.x("Zrušenie poslednej transakcie")); 
    log.write(Nat.nox("Zrušenie poslednej transakcie, AC: %1", authCode));
    clearResponseValues(true);
    data.clear();
    data.add(FS);
    data.add('T');
    data.add(SUBCMD_REVERSAL);
    data.add(FS);
    data.add('F');
    data.add(authCode);
    String autrData = mapAutrData.get(authCode);
    if (autrData != null) {
      data.add(FS);
      data.add('9');
      data.add(GS);
      data.add('p');
      data.add(autrData);
    }
    runCmd();
    saveDocumentsResponsed(Cmd.CARD_REVERT);
    return (responseError == null);
  }

//High level I/O
  
  @Override
  public void endSession() {
    if (sessionId != null) {
      log.write(Nat.nox("Zatvorenie SESSION %1", sessionId));
    }
    sessionId = null;
    mapAutrData.clear();
    closeSocket();
  }
  
  /**
   * Card payments, refunds and reverts reuse an open session; this keeps mapAutrData available
   * between a payment and its reversal.
   */
  private void startOrContinueSession() throws Exception {
    if (sessionId == null) {
      startSession();
    } else {
      continueSession();
    }
  }
  
  /**
   * Any leftover socket or session is first logged as unfinished and torn down. A new random
   * 8-character id is created and the authorization map emptied before the purge exchange.
   */
  private void startSession() throws Exception {
    abortSession();
    connect();
    isStartPacket = true;
    data.clear();
    sessionId = TngUtilities.randomString(8);
    mapAutrData.clear();
    log.write(Nat.nox("Otvorenie SESSION %1", sessionId));
    purgeInputStream();
  }
  
  /**
   * Reconnects only when there is no socket or it has reported a read/write error; otherwise keeps
   * the connection and just resynchronizes with a purge.
   */
  private void continueSession() throws Exception {
    isStartPacket = true;
    data.clear();
    log.write(Nat.nox("Pokračovanie v SESSION %1", sessionId));
    if (sessionId == null) {
      throw new Exception(Nat.x("Neočakávané pokračovanie komunikácie"));
    }
    if (socket == null || socket.isErrroRW()) {
      log.write(Nat.nox("Obnovenie spojenia"));
      closeSocket();
      connect();
    }
    purgeInputStream();
  }
  
  @Override
  public void abortSession() {
    if (socket == null && sessionId == null) {
      return;
    }
    String h = Nat.nox("Neukončená SESSION %1", sessionId);
    log.writeError(h);
    Exception e = new Exception(h);
    TngUtilities.exceptionLog(e);
    endSession();
  }
  
  /**
   * Close errors are only logged, and socket is set to null in every case, so the next connect
   * starts cleanly.
   */
  private void closeSocket() {
    if (socket == null) {
      return;
    }
    try {
      log.write(Nat.nox("Zatvorenie pripojenia")); 
      socket.close();
    } catch (Throwable e) {
      log.writeError(e);
    }
    socket = null;
  }
  //Transaction

  private void testComunication() throws Exception {
    log.write(Nat.nox("Test komunikácie"));
    data.clear();
    data.add(FS);
    data.add('T');
    data.add(SUBCMD_APP_INFO);
    runCmd();
    if (responseError != null) {
      String h = responseError;
      responseError = null;
      throw new Exception(h);
    }
    // The terminal id comes from header offset 5, which outgoing packets fill with "TERMINAL". The
    // version text has a leading "V:" removed, and "?" is used when field g is missing.
    terminalId = getAnswerStr("TERMINAL ID", 5, 8).trim();
    terminalVersion = getAnswerFieldStr('g');
    if (terminalVersion == null) {
      terminalVersion = "?";
    }
    if (terminalVersion.startsWith("V:")) {
      terminalVersion = terminalVersion.substring(2);
    }
  }
  
  
  /**
   * Asks for the last transaction (82) right after a successful payment or refund and compares its
   * auth code with the one received. Receipts are kept and not re-downloaded, and
   * responseCardSigned is restored because clearing response values resets it and resolveSign
   * still needs it. A failed query or wrong echo only logs and leaves success unchanged. A
   * cancelled or failed last transaction, a missing auth code or a different one sets success
   * false and shows an error.
   */
  private void verifyTransaction(TerminalResultPay res) {
    if (!res.success) {
      return;
    }
    String fieldT;
    String otherError;
    boolean cardSigned = responseCardSigned;
    try {
      showOnConsole(Nat.x("Overenie transakcie")); 
      log.write(Nat.nox("Overenie transakcie"));
      clearResponseValues(false);
      currentCmdIsLastVerify = true; 
      data.clear();
      data.add(FS);
      data.add('T');
      data.add(SUBCMD_LAST_TRANSACTION);
      runCmd();
      fieldT = getAnswerFieldText('T');
      otherError = responseError;
    } catch (Throwable e) {
      log.writeError(e);
      return;
    } finally {
      currentCmdIsLastVerify = false;
      responseError = null;
      responseCardSigned = cardSigned;
    }
    try {
      if (!SUBCMD_LAST_TRANSACTION.equals(fieldT)) {
        String error = Nat.x("Pole T má hodnotu %1, očakávala sa hodnota %2", fieldT, SUBCMD_LAST_TRANSACTION);
        log.writeError(error);
        return;
      }
      String error;
      // Codes -21 and -22 are the terminal's answers for a cancelled and an unsuccessful last
      // transaction; both arrive as errors, so responseAuthCode is null then, and these checks
      // must come first.
      if (responseCodeIs21()) {
        error = Nat.x("Overenie poslednej transakcie zistilo, že transakcia bola zrušená");
      } else if (responseCodeIs22()) {
        error = Nat.x("Overenie poslednej transakcie zistilo, že transakcia nebola úspešná");
      } else if (responseAuthCode == null) {
        error = Nat.x("Overenie poslednej transakcie neprijalo autorizačný kód");
      } else if (responseAuthCode.equals(res.authCode)) {
        if (otherError == null) {
          log.write(Nat.x("Transakcia úspešne overená"));
        } else {
          log.write(Nat.x("Transakcia neoverená pretože došlo k chybe pri overovaní"));
        }
        return;
      } else {
        error = Nat.x("Overenie poslednej transakcie zistilo neočakávaný autorizačný kód");
      }
      res.success = false;
      log.writeError(error);
      handler.doError(error);
      return;
    } catch (Throwable e) {
      log.writeError(e);
      log.write(Nat.x("Transakcia neoverená pretože došlo k chybe pri overovaní"));
    }
  }
  
 
  /**
   * Marks the result failed, shows the error and returns true.
   */
  private boolean errorOnVerifyTransactionFatal(TerminalResultPay res, String error) {
    res.success = false;
    handler.doError(error);
    return true;
  }

  private boolean responseCodeIs21() {
    return (responseCode == -21);
  }

  private boolean responseCodeIs22() {
    return  (responseCode == -22);
  }

//Terminal interface Financial Operations
  
  @Override
  public boolean needRealize() {
    return false;
  }

  @Override
  public void unrealize(Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }
  
  @Override
  public void realize(TerminalResultCmd res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void cardPay(BigDecimal payWithCashback, BigDecimal cashback, String vs, TerminalResultPay res, Consolable console) {
    try {
      res.clear();
      if (cashback != null && cashback.signum() == 0) {
        cashback = null;
      }
      if (cashback == null) {
        start(Nat.nox("Platba kartou, suma: %1, vs: %2", payWithCashback, vs), console);
        if (payWithCashback.signum() < 1) {
          throw new Exception(Nat.x("Platba je záporná alebo nulová"));
        }
      } else {
        BigDecimal pay = payWithCashback.subtract(cashback);
        start(Nat.nox("Platba kartou, suma: %1, cashback %2, spolu %3, vs: %4", pay, cashback, payWithCashback, vs), console);
        if (pay.signum() < 1) {
          throw new Exception(Nat.x("Platba je záporná alebo nulová"));
        }
        cashback = fixDecimals(Nat.x("Suma caschback"), cashback, 2);
        if (cashback.signum() < 1) {
          throw new Exception(Nat.x("Suma cashback je záporná"));  
        }
      }
      payWithCashback = fixDecimals(Nat.x("Suma"), payWithCashback, 2);
      // Input is validated before the session is touched, so a bad amount never opens a
      // connection.
      startOrContinueSession();
      data.clear();
      data.add(FS);
      data.add('T');
      data.add((cashback != null) ? SUBCMD_PURCHASE_WITH_CASHBACK : SUBCMD_NORMAL_PURCHASE);
      data.add(FS);
      data.add('B');
      data.add(payWithCashback.movePointRight(2).toString());
      if (cashback != null) {
        data.add(FS);
        data.add('C');
        data.add(cashback.movePointRight(2).toString());
      }
      data.add(FS);
      data.add('E');
      data.add(MENA_CZK);
      data.add(FS);
      data.add('D');
      data.add('1');
      dataAddVs(vs);
      runCmd();
      res.success = (responseError == null);
      res.terminalId = terminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCardCode;
      res.amount = responseAmount;
      // Receipts are saved before any result checks, so they are kept even when the result is
      // later rejected.
      saveDocumentsResponsed(Cmd.CARD_PAY);
      if (res.success) {
        if (res.authCode == null) {
          res.success = false;
          throw new Exception(Nat.x("Prijatá odpoveď nemá autorizačný kód"));
        }
        if (responseAmount == null) {
          showOnConsole(Nat.x("Platba kartou prebehla, ale terminál neposlal autorizovanú sumu"));
        } else {
          // compareTo ignores scale, so 12.50 and 12.5 count as equal; a mismatch is reported but
          // the payment stays successful.
          if (payWithCashback.compareTo(responseAmount) != 0) {
            logAndShowError(new TngMsgException(Nat.x("Z karty bola stiahnutá suma %1 pričom sa požadovala suma %2", responseAmount, payWithCashback)));
          }
        }
      }
      // Verification runs before the signature check because a failed verification sets success
      // false, and resolveSign then does nothing.
      verifyTransaction(res);
      resolveSign(res);
    } catch (Throwable e) {
      logAndShowError(e);
    }
    finishWithPrint(Cmd.CARD_PAY, res.success);
  }

  @Override
  public void cardRefund(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) {
    try {
      res.clear();
      start(Nat.nox("Návrat sumy na kartu, suma: %1, vs: %2", amount, vs), console);
      amount = fixDecimals(Nat.x("Suma"), amount, 2);
      if (amount.signum() < 1) {
        throw new Exception(Nat.x("Suma je záporná alebo nulová"));
      }
      startOrContinueSession();
      data.clear();
      data.add(FS);
      data.add('T');
      data.add(SUBCMD_MERCHANDISE_RETURN);
      data.add(FS);
      data.add('B');
      data.add(amount.movePointRight(2).toString());
      data.add(FS);
      data.add('E');
      data.add(MENA_CZK);
      data.add(FS);
      data.add('D');
      data.add('1');
      dataAddVs(vs);
      runCmd();
      res.success = (responseError == null);
      res.terminalId = terminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCardCode;
      res.amount = responseAmount;
      saveDocumentsResponsed(Cmd.CARD_REFUND);
      if (res.success) {
        if (res.authCode == null) {
          res.success = false;
          throw new Exception(Nat.x("Prijatá odpoveď nemá autorizačný kód"));
        }
        if (responseAmount == null) {
          showOnConsole(Nat.x("Návrat sumy na kartu prebehol, ale terminál neposlal autorizovanú sumu"));
        } else {
          if (amount.compareTo(responseAmount) != 0) {
            logAndShowError(new TngMsgException(Nat.x("Na kartu bola vrátená suma %1 pričom sa požadovala suma %2", responseAmount, amount)));
          }
        }
      }
      verifyTransaction(res);
    } catch (Throwable e) {
      logAndShowError(e);
    }
    finishWithPrint(Cmd.CARD_REFUND, res.success);
  }

  @Override
  public void cardRefundSolo(BigDecimal amount, TerminalResultPay res, Consolable console) {
    try {
      res.clear();
      start(Nat.nox("Samostatný návrat sumy na kartu, suma: %1", amount), console);
      amount = fixDecimals(Nat.x("Suma"), amount, 2);
      if (amount.signum() < 1) {
        throw new Exception(Nat.x("Suma je záporná alebo nulová"));
      }
      startSession();
      data.clear();
      data.add(FS);
      data.add('T');
      data.add(SUBCMD_MERCHANDISE_RETURN);
      data.add(FS);
      data.add('B');
      data.add(amount.movePointRight(2).toString());
      data.add(FS);
      data.add('E');
      data.add(MENA_CZK);
      data.add(FS);
      data.add('D');
      data.add('1');
      runCmd();
      res.success = (responseError == null);
      res.terminalId = terminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCardCode;
      res.amount = responseAmount;
      saveDocumentsResponsed(Cmd.CARD_REFUND_SOLO);
      if (res.success) {
        if (res.authCode == null) {
          res.success = false;
          throw new Exception(Nat.x("Prijatá odpoveď nemá autorizačný kód"));
        }
        if (responseAmount == null) {
          showOnConsole(Nat.x("Návrat sumy na kartu prebehol, ale terminál neposlal autorizovanú sumu"));
        } else {
          if (amount.compareTo(responseAmount) != 0) {
            logAndShowError(new TngMsgException(Nat.x("Na kartu bola vrátená suma %1 pričom sa požadovala suma %2", responseAmount, amount)));
          }
        }
      }
      verifyTransaction(res);
    } catch (Throwable e) {
      logAndShowError(e);
    }
    endSession();
    finishWithPrint(Cmd.CARD_REFUND_SOLO, res.success);
  }
  
  @Override
  public void lastTransaction(TerminalResultCmd res, Consolable console) {
    try {
      res.clear();
      start(Nat.nox("Stav poslednej transakcie"), console);
      startSession();
      data.clear();
      data.add(FS);
      data.add('T');
      data.add(SUBCMD_LAST_TRANSACTION);
      runCmd();
      String fieldT = getAnswerFieldText('T');
      if (!SUBCMD_LAST_TRANSACTION.equals(fieldT)) {
        throw new Exception(Nat.x("Pole T má hodnotu %1, očakávala sa hodnota %2", fieldT, SUBCMD_LAST_TRANSACTION));
      }
      if (responseCodeIs21()) {
        res.info = Nat.x("Posledná transakcia bola zrušená");
      } else if (responseCodeIs22()) {
        res.info = Nat.x("Posledná transakcia neprebehla úspešne");
      }
      saveDocumentsResponsed(Cmd.LAST_TRANSACTION);
      if (res.info != null) {
        responseError = null;  
      }
      res.success = (responseError == null);
    } catch (Throwable e) {
      logAndShowError(e);
    }
    endSession();
    finishWithPrint(Cmd.LAST_TRANSACTION, true);
  }

  /**
   * Only digits of vs are sent, as field S passed through strRight with 10; "VS-12/345" is sent as
   * 12345. An empty string, or one without digits, adds no field.
   */
  private void dataAddVs(String vs) throws Exception {
    if (TngUtilities.isEmpty(vs)) {
      return;
    }
    StringBuilder h = new StringBuilder(vs.length());
    for (int i = 0; i < vs.length(); i++) {
      char c = vs.charAt(i);
      if (c >= '0' && c <= '9') {
        h.append(c);
      }
    }
    if (h.length() == 0) {
      return;
    }
    data.add(FS);
    data.add('S');
    data.add(TngUtilities.strRight(h.toString(), 10));
  }

  /**
   * Runs a request that has only a T subcommand, in a fresh session that is ended afterwards. A
   * receipt is printed when the command succeeds and printDocument is true, and always for
   * REPORT_DZ.
   */
  private void singleCmd(Cmd cmd, String name, String subcmd, boolean printDocument, TerminalResultCmd res, Consolable console) {
    try {
      res.clear();
      start(name, console);
      startSession();
      data.clear();
      data.add(FS);
      data.add('T');
      data.add(subcmd);
      runCmd();
      res.success = (responseError == null);
      saveDocumentsResponsed(cmd);
    } catch (Throwable e) {
      logAndShowError(e);
    }
    endSession();
    boolean print = res.success && printDocument;
    if (cmd == Cmd.REPORT_DZ) {
      print = true;
    }
    finishWithPrint(cmd, print);
  }

  @Override
  public void topUpReserve(String barcode, TerminalResultTopUp res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void topUpRevert(String barcode, String authCode, TerminalResultCmd res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void topUpSolo(String provider, BigDecimal amount, TerminalResultTopUp res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void unikasaReserve(String barcode, TerminalResultUnikasa res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void mealPay(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void mealRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }
  
  @Override
  public void cardRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
    try {
      res.clear();
      start(Nat.nox("Zrušenie transakcie, AC: %1, suma: %2", authCode, amount), console);
      amount = fixDecimals(Nat.x("Suma transakcie"), amount, 2);
      String autrData = mapAutrData.get(authCode);
      if (autrData == null) {
        throw new Exception(Nat.x("Chýbajú autorizačné dáta pre zrušenie transakcie"));
      }
      startOrContinueSession();
      data.clear();
      data.add(FS);
      data.add('T');
      data.add(SUBCMD_REVERSAL);
      data.add(FS);
      data.add('F');
      data.add(authCode);
      data.add(FS);
      data.add('9');
      data.add(GS);
      data.add('p');
      data.add(autrData);
      runCmd();
      res.success = (responseError == null);
      saveDocumentsResponsed(Cmd.CARD_REVERT);
      if (res.success) {
        if (responseAuthCode == null) {
          res.success = false;
          throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
        }
        if (responseAmount == null) {
          showOnConsole(Nat.x("Zrušenie transakcie kartou prebehlo, ale terminál neposlal zrušenú sumu"));
        } else {
          if (amount.abs().compareTo(responseAmount) != 0) {
            logAndShowError(new TngMsgException(Nat.x("Na karte bola zrušená suma %1 pričom sa požadovala suma %2", responseAmount, amount)));
          }
        }
      }
    } catch (Throwable e) {
      logAndShowError(e);
    }
    finishWithPrint(Cmd.CARD_REVERT, res.success);
  }

//Cmd Enum
  
  private static enum Cmd {
    /**
     * Each constant carries the title stored as the operation of saved receipts; finishWithPrint
     * also compares against constants to choose print and feed behaviour.
     */
    TEST_AC(Nat.x("Test pripojenia autorizačného centra")),
    TMS_CALL(Nat.x("Aktualizácia terminálu")),
    REPORT_DX(Nat.x("Prehľadová uzávierka terminálu")),
    REPORT_DZ(Nat.x("Denná uzávierka terminálu")),
    CARD_PAY(Nat.x("Platba bankovou kartou")),
    CARD_REVERT(Nat.x("Zrušenie platby bankovou kartou")),
    CARD_REFUND(Nat.x("Návrat sumy na bankovú kartu")),
    CARD_REFUND_SOLO(Nat.x("Samostatný návrat sumy na bankovú kartu")),
    LAST_TRANSACTION(Nat.x("Stav poslednej transakcie"));

    private final String title;
    
    private Cmd(String title) {
      this.title = title;
    }
  }

}
