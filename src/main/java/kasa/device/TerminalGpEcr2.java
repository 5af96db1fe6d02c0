/*
 * Drives a card payment terminal over a TCP socket with a byte-framed request and response
 * protocol. Each real operation opens a fresh socket, drains stale input and sends one TRANS
 * frame. It then runs the handshake ACK/NAK, ENQ, response frame, ACK and EOT. The public
 * operations (card and meal pay, refunds, top-up, reports, reversal) build their request body in
 * the shared `data` buffer, call runCmd, and read results from the response fields that the
 * analysis step filled in. Receipt texts from the response are saved through the handler and may
 * be printed. The auth code of the last successful payment is kept so a matching revert can use
 * the terminal's last-reversal transaction instead of a refund.
 */
package kasa.device;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.util.Date;

import kasa.library.Nat;
import kasa.library.TngBytes;
import kasa.library.TngConversion;
import kasa.library.TngLogFile;
import kasa.library.TngSocket;
import kasa.library.TngUtilities;
import kasa.swing.TngMsgException;

/**
 * Instance fields hold the state of the operation in progress: buffers, response values, console
 * and start time. The code therefore expects one operation at a time per instance.
 */
public class TerminalGpEcr2 implements Terminal {

  public final static String NAME = Nat.nox("GP (ECR2 protocol)");

  /**
   * Port used until setPort supplies another value.
   */
  public final static int DEF_PORT = 20008;

  private final static String PROTOCOL_NAME = "ECR2";
  private final static String PROTOCOL_VERSION = "v116r02";

  private String host;
  private int port = DEF_PORT;
  private TerminalHandler handler;
  private boolean logging;
  private boolean connected;

  /**
   * ASCII control characters that frame the protocol: STX opens a frame, ETX closes it before the
   * check byte, and single-byte ACK/NAK/ENQ/EOT drive the handshake. DIV separates fields inside a
   * frame.
   */
  private final static char STX = 2;
  private final static char ETX = 3;
  private final static char EOT = 4;
  private final static char ENQ = 5;
  private final static char ACK = 6;
  private final static char NAK = 21;
  private final static char DIV = '\\';

  /**
   * Milliseconds passed to the TngSocket constructor when connecting.
   */
  private final static int CONNECTION_TIMEOUT = 3 * 1000;
  /**
   * Wait for the single ACK or NAK that answers a sent frame or ENQ.
   */
  private final static int RECV_ACK_TIMEOUT = 1 * 1000;
  /**
   * Wait for the first byte of the response frame once the terminal's ENQ has been acknowledged;
   * later bytes use NEXT_BYTE_TIMEOUT.
   */
  private final static int RECV_RESPV_TIMEOUT = 1 * 1000;
  /**
   * Wait for the closing EOT after the response frame has been acknowledged.
   */
  private final static int RECV_EOT_TIMEOUT = 5 * 1000;

  /**
   * Max time to wait between bytes while reading until the stream ends.
   */
  private final static int NEXT_BYTE_TIMEOUT = 64;

  /**
   * Per-transaction wait for the ENQ that announces the response, so it covers the whole time the
   * terminal spends on the transaction. Top-up reuses the card payment value.
   */
  private final static int RECV_RESPONSE_CARD_PAY_TIMEOUT = 300 * 1000;
  private final static int RECV_RESPONSE_CARD_REFUND_TIMEOUT = 120 * 1000;
  private final static int RECV_RESPONSE_SUBTOTAL_TIMEOUT = 5 * 1000;
  private final static int RECV_RESPONSE_CLOSURE_TIMEOUT = 10 * 1000;
  private final static int RECV_RESPONSE_LAST_REVERSAL_TIMEOUT = 10 * 1000;

  private TngSocket socket;
  /**
   * Shared frame buffer: sendCmd builds outgoing frames in it, and the receive paths overwrite it.
   * Field parsing reads it, so values must be extracted before the next send or drain.
   */
  private final TngBytes packet = new TngBytes(256, 64 * 1024);
  /**
   * Request body for the current operation, inserted by sendCmd between the transaction type field
   * and the version field.
   */
  private final TngBytes data = new TngBytes(64, 256);
  private final TngLogFile log = new TngLogFile();

  /**
   * Values parsed from the last response. runCmd resets most of them, but responseCode,
   * responsePinUsed and responseTerminalId keep their previous values until a response overwrites
   * them.
   */
  private int responseCode;
  private String responseError;
  private String responseTerminalId;
  private String responseAuthCode;
  private String responseCardBrand;
  private String responseCardCode;
  private boolean responsePinUsed;
  private BigDecimal responseAmount;
  private String responsePhoneNumber;
  /**
   * Receipt texts collected by reformatDocument; start empties both, so each operation starts with
   * no receipt.
   */
  private final StringBuilder responseDocumentSeller = new StringBuilder();
  private final StringBuilder responseDocumentCustomer = new StringBuilder();

  /**
   * Set by start and used as the date of saved receipts.
   */
  private long timeStarted;

  /**
   * Set by start and cleared by finishWithPrint; while null, showOnConsole prints nothing.
   */
  private Consolable console;

  /**
   * Transaction type characters sent in the second field of a TRANS frame; analyseResponse picks
   * the response layout by the same value.
   */
  private static final char TT_SUBTOTAL = '0'; // Medzisúčet terminálu
  private static final char TT_CARD_PAY = '1'; // Platba kartou
  private static final char TT_CARD_REFUND = '2'; // Samostatný návrat peňazí na kartu
  private static final char TT_LAST_REVERSAL = '3'; // Stornovanie poslednej platby kartou
  private static final char TT_CLOSURE = '9'; // Uzávierka terminálu
  private static final char TT_TOPUP_SOLO = '7'; // Dobitie mobilu

  private final static int OFFSET_DATA = 7;
  /**
   * Shortest frame checkAnswer accepts before it looks at the check byte and the markers.
   */
  private final static int LEN_EMPTY_PACKET = 9;

  private final static String HEADER_RESPV = "RESPV";
  private final static String HEADER_TRANS = "TRANS";

  /**
   * Accepted response codes: code 2 counts as success only for card pay and last reversal;
   * subtotal, closure, refund and top-up accept code 1 alone.
   */
  private final static int RESPCODE_COMPLETE = 1;
  private final static int RESPCODE_OK_PARTIAL = 2;

  /**
   * Marks "no error" when receipts are saved; saveDocument turns it into a null error field.
   */
  private final static int ERROR_EMPTY = -1;

  /**
   * Set after a successful card or meal payment and cleared after a successful refund. A revert
   * whose auth code equals it uses the last-reversal transaction.
   */
  private String lastAuthCodeForCancel;

  @Override
  public boolean isOpened() {
    return connected;
  }

  @Override
  public void open() throws Exception {
    // close runs first so a reopened instance starts without a socket. initialize then proves the
    // link with an ENQ/ACK exchange and closes the socket again. connected becomes true only if
    // all of that succeeded; any failure is logged and rethrown.
    try {
      close();
      if (logging) {
        log.setMaxDataLine(2048);
        log.open("gp");
      }
      initialize();
      connected = true;
    } catch (Exception e) {
      log.writeError(e);
      throw e;
    }
  }

  @Override
  public void close() {
    // The flag is cleared before the socket is closed. The log is closed last so closeSocket can
    // still write to it.
    connected = false;
    endSession();
    log.close();
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public boolean canLinkAC() {
    return false;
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
    return true;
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
    return true;
  }

  @Override
  public boolean canLastTransaction() {
    return false;
  }

  @Override
  public boolean canActualize() {
    return false;
  }

  @Override
  public void lastTransaction(TerminalResultCmd res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void actualize(TerminalResultCmd res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public String getInfo() {
    // The terminal ID is null before the first open, "unknown" after initialize, and the value
    // from the latest successful response afterwards.
    String r = Nat.x("Model: %1", NAME);
    r += "\n" + Nat.x("Protokol: %1 %2", PROTOCOL_NAME, PROTOCOL_VERSION);
    r += "\n" + Nat.x("Host: %1", host);
    r += "\n" + Nat.x("Port: %1", port);
    r += "\n" + Nat.x("ID terminálu: %1", responseTerminalId);
    return r;
  }

  @Override
  public void reportDX(TerminalResultCmd res, Consolable console) {
    // Subtotal report with a 5 s response wait; its receipt is printed when the operation
    // succeeds.
    singleCmd(Cmd.REPORT_DX, Nat.nox("Medzisúčet"), TT_SUBTOTAL, RECV_RESPONSE_SUBTOTAL_TIMEOUT, true, res, console);
  }

  @Override
  public void reportDZ(TerminalResultCmd res, Consolable console) {
    // Daily closure; singleCmd prints its receipt even when the operation failed.
    singleCmd(Cmd.REPORT_DZ, Nat.nox("Uzávierka"), TT_CLOSURE, RECV_RESPONSE_CLOSURE_TIMEOUT, true, res, console);
  }

  @Override
  public void testLinkAC(TerminalResultCmd res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void testLinkAVAS(TerminalResultCmd res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  /**
   * Resets per-operation state and writes the operation name to the log. Every operation calls it
   * before startSession, so the log entry and the console message come before any traffic.
   */
  private void start(String name, Consolable console) {
    this.console = console;
    this.timeStarted = System.currentTimeMillis();
    log.writeSeparator();
    log.write(name);
    showOnConsole(Nat.x("Odosielanie požiadavky"));
    // Clearing the error here means result and receipt handling see only this operation's error,
    // even if the operation fails before runCmd.
    responseError = null;
    responseDocumentSeller.setLength(0);
    responseDocumentCustomer.setLength(0);
  }

  private void connect() throws Exception {
    log.write(Nat.nox("Vytvorenie spojenia %1:%2", host, port));
    // A blank host was turned into null by setHost, so this check covers both missing and empty
    // configuration.
    if (host == null) {
      throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurovaný Host", NAME));
    }
    try {
      socket = new TngSocket(host, port, CONNECTION_TIMEOUT);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Nie je možné vytvoriť spojenie s platobným terminálom %1", NAME), e);
    }
  }

  private void initialize() throws Exception {
    // A null console keeps this check silent; only the log records it.
    start(Nat.nox("Inicializácia"), null);
    startSession();
    testComunication();
    endSession();
  }

  public void setHost(String host) {
    // Empty input becomes null so connect can report the missing host.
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

  /**
   * Runs one full exchange in the order the protocol needs: send the frame and wait for ACK, wait
   * for ENQ, acknowledge it, read and check the response frame, parse it, then ACK it and wait for
   * EOT. Any exception stops the sequence, so the final ACK is sent only for a frame that was
   * parsed.
   */
  private void runCmd(char transType, int responseTimeout) throws Exception {
    // Cleared so that a response with an error code leaves no values from an earlier operation in
    // the result.
    responseError = null;
    responseAuthCode = null;
    responseCardCode = null;
    responseCardBrand = null;
    responseAmount = null;
    responsePhoneNumber = null;
    sendCmdAndRecvAck(transType);
    recvEnqAndSendAck(responseTimeout);
    recvResponsePacket();
    analyseResponse(transType);
    sendAckAndRecvEot();
  }

  private void sendCmdAndRecvAck(char transType) throws Exception {
    // A NAK resends the same frame. repeat counts the NAKs, so the frame is sent at most four
    // times: after the fourth NAK, repeat becomes 4 and the loop throws.
    for (int repeat = 0;;) {
      sendCmd(transType);
      char c = recvByteSolo(RECV_ACK_TIMEOUT);
      if (c == ACK) {
        return;
      }
      if (c != NAK) {
        // Drains and logs whatever followed the unexpected byte before failing.
        recvAllDataSafe();
        throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakávalo sa ACK alebo NAK"));
      }
      if (++repeat > 3) {
        throw new Exception(Nat.x("Presiahnutý maximálny počet opakovaní"));
      }
    }
  }

  private void recvEnqAndSendAck(int responseTimeout) throws Exception {
    // This is the long wait: the timeout is the per-transaction value chosen by the caller.
    char c = recvByteSolo(responseTimeout);
    if (c != ENQ) {
      throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakával sa ENQ"));
    }
    sendAck();
  }

  private void sendAckAndRecvEot() throws Exception {
    // Acknowledges the parsed response; the terminal should then end the exchange with EOT.
    sendAck();
    char c = recvByteSolo(RECV_EOT_TIMEOUT);
    if (c != EOT) {
      throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakával sa EOT"));
    }
  }

  /**
   * Only the connection test uses this bare ENQ/ACK exchange; no frame is sent.
   */
  private void sendEnqAndRecvAck() throws Exception {
    sendEnq();
    char c = recvByteSolo(RECV_ACK_TIMEOUT);
    if (c != ACK) {
      recvAllDataSafe();
      throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakával sa ACK"));
    }
  }

  /**
   * Errors are swallowed because callers are about to throw a more specific exception. Whatever
   * was read is still logged. The drain overwrites packet.
   */
  private void recvAllDataSafe() {
    try {
      packet.clear();
      socket.recvAllToTimeout(packet, NEXT_BYTE_TIMEOUT);
    } catch (Throwable e) {
      // Ignorovat
    } finally {
      if (packet.length() != 0) {
        log.writeDataRecv(packet);
      }
    }
  }

  /**
   * Frame layout: STX, TRANS, DIV, type, DIV, body from data, DIV, '5', ETX, then the check byte.
   * The check byte covers everything after STX up to and including ETX.
   */
  private void sendCmd(char transType) throws Exception {
    packet.clear();
    packet.add(STX);
    addString(packet, HEADER_TRANS, HEADER_TRANS.length());
    packet.add(DIV);
    packet.add(transType);
    packet.add(DIV);
    packet.add(data);
    packet.add(DIV);
    packet.add('5'); // Version
    packet.add(ETX);
    // packet.length() still excludes the check byte here, and calcCrc starts at index 1, so STX is
    // left out on the sending side just as checkAnswer leaves it out on the receiving side.
    packet.add(calcCrc(packet, packet.length()));
    sendPacket();
  }

  private void sendPacket() throws Exception {
    // Logged before sending so a failed send still shows the frame in the log.
    log.writeDataSend(packet);
    try {
      socket.sendAndFlush(packet);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri vysielaní do platobného terminálu"), e);
    }
  }

  private void sendAck() throws Exception {
    sendByteSolo(ACK, "ACK");
  }

  private void sendEnq() throws Exception {
    sendByteSolo(ENQ, "ENQ");
  }

  /**
   * Sends and flushes one handshake byte; the label names it in the error message.
   */
  private void sendByteSolo(char byteValue, String label) throws Exception {
    try {
      log.writeDataSend(byteValue);
      socket.sendAndFlush(byteValue);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri vysielaní %1 do platobného terminálu %2", label, NAME), e);
    }
  }

  /**
   * A timeout and any other read failure produce different messages: "not responding" versus a
   * read error.
   */
  private char recvByteSolo(int timeout) throws Exception {
    try {
      char c = socket.recvChar(timeout);
      log.writeDataRecv(c);
      return c;
    } catch (SocketTimeoutException e) {
      throw new Exception(Nat.x("Platobný terminál %1 neodpovedá", NAME), e);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
    }
  }

  /**
   * Left-aligns str and pads it with spaces to size characters; longer input throws. For the TRANS
   * header the size equals its length, so nothing is padded.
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
   * Reads one frame into packet: the first byte with RESPV timeout, then bytes with 64 ms gaps up
   * to ETX, then exactly one more byte, the check byte. A lone ACK or NAK where a frame should
   * start is rejected. STX itself is checked later by checkAnswer.
   */
  private void recvResponsePacket() throws Exception {
    try {
      packet.clear();
      char c = readCharToPacket(RECV_RESPV_TIMEOUT);
      if (c == ACK || c == NAK) {
        throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakávala sa správa"));
      }
      do {
        c = readCharToPacket(NEXT_BYTE_TIMEOUT);
      } while (c != ETX);
      readCharToPacket(NEXT_BYTE_TIMEOUT);
      checkAnswer();
    } finally {
      // Logging in finally records partial frames when a read times out or the check fails.
      log.writeDataRecv(packet);
    }
  }

  /**
   * Checks in this order: minimum length, check byte, STX at the start, ETX before the check byte,
   * and RESPV as the header field.
   */
  private void checkAnswer() throws Exception {
    int packetLength = packet.length();
    if (packetLength < LEN_EMPTY_PACKET) {
      throw new Exception(Nat.x("Prijatá odpoveď je krátka"));
    }
    char crc1 = packet.charAt(packetLength - 1);
    // Recomputes the XOR over indices 1 to length-2, which is the body plus ETX and excludes the
    // received check byte.
    char crc2 = calcCrc(packet, packetLength - 1);
    if (crc1 != crc2) {
      throw new Exception(Nat.x("Prijatá odpoveď má chybné CRC"));
    }
    if (packet.charAt(0) != STX) {
      throw new Exception(Nat.x("Prijatá odpoveď nezačína s STX"));
    }
    if (packet.charAt(packetLength - 2) != ETX) {
      throw new Exception(Nat.x("Prijatá odpoveď nekončí s ETX"));
    }
    // Field 0 is the text between STX and the first DIV.
    String h = getResponseFieldStr(0);
    if (!h.equals(HEADER_RESPV)) {
      throw new Exception(Nat.x("Prijatá odpoveď má v poli HEADER hodnotu %1, požaduje sa %2", h, HEADER_RESPV));
    }
  }

  /**
   * Builds "[code] text" from responseCode, so callers set responseCode before calling. With code
   * 5 and message "x" the stored error is "[5] x". A missing message gets a generic text.
   */
  private void setResultError(String message) {
    String text = message == null ? Nat.x("Popis chyby nie je známy") : messageToClearText(message);
    responseError = Nat.nox("[%1] %2", responseCode, text);
    log.writeError(responseError);
    showOnConsole(Nat.x("Chyba: %1", responseError));
  }

  /**
   * Closure responses use the same field layout as subtotal, so both go to
   * analyseResponseSubtotal. Any other type throws.
   */
  private void analyseResponse(char transType) throws Exception {
    if (transType == TT_SUBTOTAL) {
      analyseResponseSubtotal();
    } else if (transType == TT_CLOSURE) {
      analyseResponseSubtotal();
    } else if (transType == TT_CARD_PAY) {
      analyseResponseCardPay();
    } else if (transType == TT_CARD_REFUND) {
      analyseResponseCardRefund();
    } else if (transType == TT_LAST_REVERSAL) {
      analyseResponseLastReversal();
    } else if (transType == TT_TOPUP_SOLO) {
      analyseResponseTopUp();
    } else {
      throw new Exception(Nat.nox("Neznámy Trans Type %1", transType));
    }
  }

  /**
   * Layout for subtotal and closure: receipt in field 20, result code in 9, terminal ID in 8 and
   * error text in 10. The receipt is collected before the code is checked, so failed reports still
   * keep their receipt.
   */
  private void analyseResponseSubtotal() throws Exception {
    String document = getResponseFieldText(20);
    reformatDocument(document, responseDocumentSeller);
    responseCode = getResponseFieldInt(9);
    if (responseCode == RESPCODE_COMPLETE) {
      log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));
      responseTerminalId = getResponseFieldStr(8);
    } else {
      String m = getResponseFieldText(10);
      setResultError(m);
    }
  }

  /**
   * Card pay layout: customer receipt in field 23, seller receipt in 24 and the result code in 11.
   * On success, card number is in 5, brand in 7, terminal in 10, PIN flag in 12, auth code in 14
   * and the charged amount in 22.
   */
  private void analyseResponseCardPay() throws Exception {
    String document = getResponseFieldText(23);
    reformatDocument(document, responseDocumentCustomer);

    document = getResponseFieldText(24);
    reformatDocument(document, responseDocumentSeller);

    responseCode = getResponseFieldInt(11);
    if (responseCode == RESPCODE_COMPLETE || responseCode == RESPCODE_OK_PARTIAL) {
      log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));
      responseCardCode = getResponseFieldStr(5);
      responseCardBrand = getResponseFieldText(7);
      responseTerminalId = getResponseFieldStr(10);
      responsePinUsed = getResponseFieldInt(12) == 1;
      responseAuthCode = getResponseFieldStr(14);
      // An empty auth code field gives null; otherwise padding spaces are trimmed so the code can
      // be compared later in cancelLastTransaction.
      if (responseAuthCode != null) {
        responseAuthCode = responseAuthCode.trim();
      }
      responseAmount = getResponseFieldNum2Decimals(22);
    } else {
      String m = getResponseFieldText(13);
      setResultError(m);
    }
  }

  /**
   * Refund layout differs from card pay in the receipt fields, 22 and 23. Only code 1 counts as
   * success, and no amount is read, so responseAmount stays null.
   */
  private void analyseResponseCardRefund() throws Exception {
    String document = getResponseFieldText(22);
    reformatDocument(document, responseDocumentCustomer);

    document = getResponseFieldText(23);
    reformatDocument(document, responseDocumentSeller);

    responseCode = getResponseFieldInt(11);
    if (responseCode == RESPCODE_COMPLETE) {
      log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));
      responseCardCode = getResponseFieldStr(5);
      responseCardBrand = getResponseFieldText(7);
      responseTerminalId = getResponseFieldStr(10);
      responsePinUsed = getResponseFieldInt(12) == 1;
      responseAuthCode = getResponseFieldStr(14);
      if (responseAuthCode != null) {
        responseAuthCode = responseAuthCode.trim();
      }
    } else {
      String m = getResponseFieldText(13);
      setResultError(m);
    }
  }

  /**
   * Last reversal layout: receipts in fields 18 and 19, code in 10, terminal in 5, reversed amount
   * in 9 and error text in 11.
   */
  private void analyseResponseLastReversal() throws Exception {
    String document = getResponseFieldText(18);
    reformatDocument(document, responseDocumentCustomer);

    document = getResponseFieldText(19);
    reformatDocument(document, responseDocumentSeller);

    responseCode = getResponseFieldInt(10);
    if (responseCode == RESPCODE_COMPLETE || responseCode == RESPCODE_OK_PARTIAL) {
      log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));
      responseTerminalId = getResponseFieldStr(5);
      responseAmount = getResponseFieldNum2Decimals(9);
    } else {
      String m = getResponseFieldText(11);
      setResultError(m);
    }
  }

  /**
   * Top-up layout: receipts in fields 17 and 18, code in 6, terminal in 5, auth code in 8, phone
   * number in 13, amount in 16 and error text in 7.
   */
  private void analyseResponseTopUp() throws Exception {
    String document = getResponseFieldText(17);
    reformatDocument(document, responseDocumentCustomer);

    document = getResponseFieldText(18);
    reformatDocument(document, responseDocumentSeller);

    responseCode = getResponseFieldInt(6);
    if (responseCode == RESPCODE_COMPLETE) {
      log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));
      responseTerminalId = getResponseFieldStr(5);
      responseAuthCode = getResponseFieldStr(8);
      if (responseAuthCode != null) {
        responseAuthCode = responseAuthCode.trim();
      }
      responsePhoneNumber = getResponseFieldStr(13);
      responseAmount = getResponseFieldNum2Decimals(16);
    } else {
      String m = getResponseFieldText(7);
      setResultError(m);
    }
  }

  /**
   * Returns the field with the given number, counting DIV separators from 0. It scans only the
   * body, indices 1 to length-3, so ETX and the check byte never belong to a field. A missing or
   * empty field gives null. Example for STX,"RESPV",DIV,"1",DIV,DIV,"X",ETX,CRC: field 0 is
   * "RESPV", field 1 is "1", field 2 is null because two DIVs are adjacent, field 3 is "X", and
   * field 4 is null.
   */
  private String getResponseFieldStr(int fieldNumber) throws Exception {
    int s = 1;
    int count = packet.length() - 2;
    int fn = fieldNumber;
    // Stops at the fieldNumber-th DIV; for field 0 it stops at the first DIV, which ends the
    // header.
    for (; s < count; s++) {
      if (packet.charAt(s) == DIV) {
        if (--fn < 1) {
          break;
        }
      }
    }
    if (s >= count) {
      return null;
    }
    if (fieldNumber == 0) {
      return packet.substring(1, s);
    }
    // The field starts just after its DIV and runs to the next DIV or to ETX.
    int e = ++s;
    for (; e < count; e++) {
      if (packet.charAt(e) == DIV) {
        break;
      }
    }
    if (s == e) {
      return null;
    }
    return packet.substring(s, e);
  }

  private String getResponseFieldText(int fieldNumber) throws Exception {
    String h = getResponseFieldStr(fieldNumber);
    // Response text is single-byte ISO 8859-2 and is converted to Unicode here.
    h = TngConversion.iso8859_2ToUnicode(h);
    return h;
  }

  private int getResponseFieldInt(int fieldNumber) throws Exception {
    String h = getResponseFieldStr(fieldNumber);
    // Negative numbers are invalid, and so is the -1 default passed to strToInt, so an unparsable
    // field throws instead of returning a value.
    int v = TngUtilities.strToInt(h, -1);
    if (v < 0) {
      throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", fieldNumber, h));
    }
    return v;
  }

  /**
   * A missing field gives null, which callers read as "terminal sent no amount". Malformed text
   * throws. "12.50" parses to 12.50 with scale 2.
   */
  private BigDecimal getResponseFieldNum2Decimals(int fieldNumber) throws Exception {
    String h = getResponseFieldStr(fieldNumber);
    if (h == null) {
      return null;
    }
    try {
      return new BigDecimal(h);
    } catch (Exception e) {
      throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", fieldNumber, h));
    }
  }

  /**
   * XOR of the characters from index 1 to length-1. For a body "A" followed by ETX the result is
   * 0x41 ^ 0x03 = 0x42.
   */
  private char calcCrc(TngBytes buffer, int length) {
    char crc = 0;
    for (int i = 1; i < length; i++) {
      crc ^= buffer.charAt(i);
    }
    return crc;
  }

  /**
   * Appends the received character to packet and also returns it, so recvResponsePacket can test
   * each byte for ETX.
   */
  private char readCharToPacket(int timeout) throws Exception {
    try {
      return socket.recvChar(packet, timeout);
    } catch (SocketTimeoutException e) {
      throw new Exception(Nat.x("Platobný terminál %1 neodpovedá", NAME), e);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
    }
  }

  /**
   * Drains bytes left from an earlier exchange so they are not read as the next ACK. Unlike
   * recvAllDataSafe, read errors are thrown here. Drained data is logged.
   */
  private void purgeInputStream() throws Exception {
    try {
      packet.clear();
      socket.recvAllToTimeout(packet, NEXT_BYTE_TIMEOUT);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
    } finally {
      if (packet.length() > 0) {
        log.write(Nat.nox("Vyčítanie nadbytočných dát"));
        log.writeDataRecv(packet);
      }
    }
  }

  private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws Exception {
    return fixDecimals(name, num, decimals, decimals);
  }

  /**
   * A null amount throws. After shrinkDecimals, any scale above maxDecinmals is rejected. With
   * both limits 2, a value that still has three decimals after shrinking throws rather than being
   * rounded.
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

  private void showOnConsole(String text) {
    if (console != null) {
      console.addText(text);
    }
  }

  /**
   * Reports through the handler, so setHandler must have been called before any operation or
   * unsupported call.
   */
  private void logAndShowError(Throwable e) {
    log.writeError(e);
    handler.doError(e);
  }

  /**
   * Appends the receipt text with ';' turned into a line break and any control character other
   * than '\n' replaced by '?'. "A;B\tC" becomes "A\nB?C". Null or empty input adds nothing.
   */
  private void reformatDocument(String message, StringBuilder addTo) {
    if (message == null || message.isEmpty()) {
      return;
    }
    for (int i = 0; i < message.length(); i++) {
      char c = message.charAt(i);
      if (c < ' ' && c != '\n') {
        c = '?';
      } else if (c == ';') {
        c = '\n';
      }
      addTo.append(c);
    }
  }

  /**
   * Used for error texts: control characters become '?', then the edges are trimmed.
   */
  private String messageToClearText(String text) {
    String h = messageToRawText(text);
    h = h.trim();
    return h;
  }

  /**
   * Zmena nestandardných znakov na otáznik (sú prítomné správach o transakciách). Zachová sa newline aj medzery na začiatku a na konci.
   */
  private String messageToRawText(String text) {
    // Finds the first character that needs replacing; if there is none, the input string is
    // returned unchanged.
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c >= ' ' || c == '\n') {
        // Tento znak sa zatial zachová
        i++;
      } else {
        break;
      }
    }
    if (i == text.length()) {
      // Nasli sme koniec bez potreby zmien
      return text;
    }
    // Copies the unchanged prefix once, then replaces characters from the first offending one to
    // the end.
    StringBuilder h = new StringBuilder(text.length());
    h.append(text, 0, i);
    do {
      char c = text.charAt(i);
      if (c < ' ' && c != '\n') {
        h.append('?');
      } else {
        h.append(c);
      }
    } while (++i < text.length());
    return h.toString();
  }

  private void saveDocumentsResponsed(Cmd cmd) {
    try {
      // The response code is stored as the error only when this operation recorded an error;
      // otherwise the receipt carries no error.
      int errorCode = responseError == null ? ERROR_EMPTY : responseCode;
      String documentSeller = responseDocumentSeller.toString();
      String documentCustomer = responseDocumentCustomer.toString();
      saveDocuments(documentSeller, documentCustomer, cmd, responseAuthCode, timeStarted, errorCode);
    } catch (Throwable e) {
      log.writeError(e);
    }
  }

  private void saveDocuments(String documentSeller, String documentCustomer, Cmd cmd, String authCode, long started, int errorCode) throws Exception {
    // The seller receipt is saved first, then the customer receipt; empty ones are skipped.
    if (documentSeller != null && !documentSeller.isEmpty()) {
      saveDocument(documentSeller, cmd, authCode, started, errorCode, true);
    }
    if (documentCustomer != null && !documentCustomer.isEmpty()) {
      saveDocument(documentCustomer, cmd, authCode, started, errorCode, false);
    }
  }

  /**
   * Builds a TerminalDocument stamped with the operation start time and the command title, and
   * hands it to the handler. Any failure is wrapped with a receipt-saving message.
   */
  private void saveDocument(String body, Cmd cmd, String authCode, long started, int errorCode, boolean seller) throws Exception {
    try {
      TerminalDocument document = new TerminalDocument();
      document.datetime = new Date(started);
      document.operation = cmd.title;
      document.body = body;
      document.seller = seller;
      document.ac = authCode;
      document.error = errorCode == ERROR_EMPTY ? null : Integer.toString(errorCode);
      handler.saveDocument(document);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri ukladaní potvrdenky"), e);
    }
  }

  /**
   * Order matters: drop any old socket, connect, clear the request body, then drain stale input.
   * Because data is cleared here, callers fill data only after this call.
   */
  private void startSession() throws Exception {
    abortSession();
    connect();
    data.clear();
    purgeInputStream();
  }

  @Override
  public void endSession() {
    closeSocket();
  }

  @Override
  public void abortSession() {
    closeSocket();
  }

  private void closeSocket() {
    // Returns at once when nothing is open, so endSession, abortSession and close can all be
    // called repeatedly.
    if (socket == null) {
      return;
    }
    try {
      log.write(Nat.nox("Zatvorenie pripojenia"));
      socket.close();
    } catch (Throwable e) {
      log.writeError(e);
    }
    // Set to null even when close failed, so the next session always creates a new socket.
    socket = null;
  }

  private void testComunication() throws Exception {
    log.write(Nat.nox("Test komunikácie"));
    // Placeholder shown by getInfo until a successful response reports the real terminal ID.
    responseTerminalId = "unknown";
    sendEnqAndRecvAck();
  }

  @Override
  public void saveDocumentsAvas() throws Exception {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  /**
   * Reports only errors returned by the terminal itself; exceptions were already reported by
   * logAndShowError.
   */
  private void showResponseError() {
    if (responseError != null) {
      handler.doError(Nat.x("Spojenie medzi počítačom a platobným terminálom je v poriadku,\nale terminál vrátil chybu: %1", responseError));
    }
  }

  /**
   * Shows any terminal error, then prints one receipt: the customer one if present, otherwise the
   * seller one. When handler.noPrintPay is true, printing is suppressed for CARD_PAY only. The
   * console is detached at the end so later messages do not reach it.
   */
  private void finishWithPrint(Cmd cmd, boolean print) {
    showResponseError();
    if (handler.noPrintPay() && cmd == Cmd.CARD_PAY) {
      print = false;
    }
    if (print) {
      if (responseDocumentCustomer.length() > 0) {
        // The feed flag is true for the customer receipt only on a standalone refund, and always
        // true for the seller receipt.
        printDocument(responseDocumentCustomer.toString(), Nat.x("Tlač potvrdenky pre zákazníka"), cmd == Cmd.CARD_REFUND_SOLO);
      } else if (responseDocumentSeller.length() > 0) {
        printDocument(responseDocumentSeller.toString(), Nat.x("Tlač potvrdenky pre obchodníka"), true);
      }
    }
    console = null;
  }

  /**
   * Prints through the handler; a non-null return value is the print error and is only logged.
   */
  private void printDocument(String document, String info, boolean feed) {
    showOnConsole(Nat.x(info));
    log.write(info);
    String error = handler.doPrint(document, feed);
    if (error == null) {
      log.write(Nat.nox("Tlač prebehla úspešne"));
    } else {
      log.writeError(error);
    }
  }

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

      // A zero cashback is treated as no cashback, so the simpler branch and its checks apply.
      if (cashback != null && cashback.signum() == 0) {
        cashback = null;
      }

      BigDecimal payPure;
      if (cashback == null) {
        start(Nat.nox("Platba kartou, suma: %1, vs: %2", payWithCashback, vs), console);
        if (payWithCashback.signum() < 1) {
          throw new Exception(Nat.x("Platba je záporná alebo nulová"));
        }
        payPure = payWithCashback;
        cashback = BigDecimal.ZERO.setScale(2);
      } else {
        // The purchase part is the total minus the cashback, and it must stay positive.
        payPure = payWithCashback.subtract(cashback);
        start(Nat.nox("Platba kartou, suma: %1, cashback %2, spolu %3, vs: %4", payPure, cashback, payWithCashback, vs), console);
        if (payPure.signum() < 1) {
          throw new Exception(Nat.x("Platba je záporná alebo nulová"));
        }
        cashback = fixDecimals(Nat.x("Suma caschback"), cashback, 2);
        if (cashback.signum() < 1) {
          throw new Exception(Nat.x("Suma cashback je záporná"));
        }
      }

      payPure = fixDecimals(Nat.x("Suma"), payPure, 2);

      startSession();

      data.clear();
      data.add(payPure.toString());
      data.add(DIV);
      data.add(cashback.toString());
      data.add(DIV);
      data.add(vs);
      data.add(DIV);
      data.add(PROTOCOL_VERSION);
      data.add(DIV);
      data.add('0'); // POS Terminal ID
      // The body has the amount, cashback, variable symbol, protocol version and POS terminal ID
      // fields, separated by DIV.
      runCmd(TT_CARD_PAY, RECV_RESPONSE_CARD_PAY_TIMEOUT);

      // The results are filled in only after runCmd returned; an exception skips them, and the
      // catch below reports it.
      res.success = responseError == null;
      res.terminalId = responseTerminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCardCode;
      res.pinUsed = responsePinUsed;
      res.amount = responseAmount;
      saveDocumentsResponsed(Cmd.CARD_PAY);

      if (res.success) {
        // Remembers the auth code so a revert of this payment can use the last-reversal
        // transaction.
        setCancelDataFromResponse();
        if (responseAmount == null) {
          showOnConsole(Nat.x("Platba kartou prebehla ale terminál neposlal autorizovanú sumu"));
        } else if (payWithCashback.compareTo(responseAmount) != 0) {
          logAndShowError(new TngMsgException(Nat.x("Z karty bola stiahnutá suma %1 pričom sa požadovala suma %2", responseAmount, payWithCashback)));
        }
      }

    } catch (Throwable e) {
      logAndShowError(e);
    }
    // Runs whether or not the operation failed, so the socket is always closed before printing.
    endSession();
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

      startSession();

      data.clear();
      data.add(amount.toString());
      data.add(DIV);
      data.add(vs);
      data.add(DIV);
      data.add(PROTOCOL_VERSION);
      data.add(DIV);
      data.add('0'); // POS Terminal ID
      runCmd(TT_CARD_REFUND, RECV_RESPONSE_CARD_REFUND_TIMEOUT);

      res.success = responseError == null;
      res.terminalId = responseTerminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCardCode;
      res.pinUsed = responsePinUsed;
      saveDocumentsResponsed(Cmd.CARD_REFUND);

      if (res.success) {
        // After a refund the last terminal transaction is no longer the payment, so the reversal
        // shortcut is dropped.
        clearCancelDataFromResponse();
      }

    } catch (Throwable e) {
      logAndShowError(e);
    }
    endSession();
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
      data.add(amount.toString());
      data.add(DIV);
      data.add(DIV);
      data.add(PROTOCOL_VERSION);
      data.add(DIV);
      data.add('0'); // POS Terminal ID
      runCmd(TT_CARD_REFUND, RECV_RESPONSE_CARD_REFUND_TIMEOUT);

      res.success = responseError == null;
      res.terminalId = responseTerminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCardCode;
      res.pinUsed = responsePinUsed;
      saveDocumentsResponsed(Cmd.CARD_REFUND_SOLO);

      if (res.success) {
        clearCancelDataFromResponse();
      }

    } catch (Throwable e) {
      logAndShowError(e);
    }
    endSession();
    finishWithPrint(Cmd.CARD_REFUND_SOLO, res.success);
  }

  @Override
  public void topUpReserve(String barcode, TerminalResultTopUp res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void topUpRevert(String barcode, String authCode, TerminalResultCmd res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  /**
   * Tops up a phone: the provider must be non-empty and at most 16 characters. The request waits
   * as long as a card payment. Its last field is 'N' where payments send '0'.
   */
  @Override
  public void topUpSolo(String provider, BigDecimal amount, TerminalResultTopUp res, Consolable console) {
    try {
      res.clear();

      start(Nat.nox("Dobitie mobilu, operátor: %1, suma: %2", provider, amount), console);

      amount = fixDecimals(Nat.x("Suma"), amount, 2);
      if (amount.signum() < 1) {
        throw new Exception(Nat.x("Suma je záporná alebo nulová"));
      }
      if (TngUtilities.isEmpty(provider)) {
        throw new Exception(Nat.x("Nezadaný operátor"));
      }
      if (provider.length() > 16) {
        throw new Exception(Nat.x("Operátor %1 má viac ako 16 znakov", provider));
      }

      startSession();

      data.clear();
      data.add(amount.toString());
      data.add(DIV);
      data.add(DIV);
      data.add(provider);
      data.add(DIV);
      data.add(PROTOCOL_VERSION);
      data.add(DIV);
      data.add('N'); // NSDD Device ID
      runCmd(TT_TOPUP_SOLO, RECV_RESPONSE_CARD_PAY_TIMEOUT);

      res.success = responseError == null;
      res.terminalId = responseTerminalId;
      res.authCode = responseAuthCode;
      res.phoneNumber = responsePhoneNumber;
      saveDocumentsResponsed(Cmd.TOPUP_SOLO);

      if (res.success) {
        // A missing amount is only shown on the console; a different amount is reported as an
        // error even though res.success stays true.
        if (responseAmount == null) {
          showOnConsole(Nat.x("Dobitie mobilu prebehlo ale terminál neposlal sumu"));
        } else if (amount.compareTo(responseAmount) != 0) {
          logAndShowError(new TngMsgException(Nat.x("Dobitie mobilu bolo na sumu %1 pričom sa požadovala suma %2", responseAmount, amount)));
        }
      }

    } catch (Throwable e) {
      logAndShowError(e);
    }
    endSession();
    finishWithPrint(Cmd.TOPUP_SOLO, res.success);
  }

  @Override
  public void unikasaReserve(String barcode, TerminalResultUnikasa res, Consolable console) {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  /**
   * Runs a transaction whose body is only the protocol version, as used by the subtotal and
   * closure reports.
   */
  private void singleCmd(Cmd cmd, String name, char transType, int responseTimeout, boolean printDocument, TerminalResultCmd res, Consolable console) {
    try {
      res.clear();

      start(name, console);

      startSession();

      data.clear();
      data.add(PROTOCOL_VERSION);
      runCmd(transType, responseTimeout);

      res.success = responseError == null;
      saveDocumentsResponsed(cmd);

    } catch (Throwable e) {
      logAndShowError(e);
    }
    endSession();
    // Printing normally needs success and the caller's flag, but the closure report always prints,
    // so a failure receipt is printed too.
    boolean print = res.success && printDocument;
    if (cmd == Cmd.REPORT_DZ) {
      print = true;
    }
    finishWithPrint(cmd, print);
  }

  @Override
  public void mealPay(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) {
    try {
      res.clear();

      start(Nat.nox("Platba stravnou kartou, suma: %1, vs: %2", amount, vs), console);

      if (amount.signum() < 1) {
        throw new Exception(Nat.x("Suma je záporná alebo nulová"));
      }

      amount = fixDecimals(Nat.x("Suma"), amount, 2);

      startSession();

      data.clear();
      data.add(amount.toString());
      data.add(DIV);
      data.add('0'); // Cashback
      data.add(DIV);
      data.add(vs);
      data.add(DIV);
      data.add(PROTOCOL_VERSION);
      data.add(DIV);
      data.add(amount.toString()); // Limit stravnej
      runCmd(TT_CARD_PAY, RECV_RESPONSE_CARD_PAY_TIMEOUT);

      res.success = responseError == null;
      res.terminalId = responseTerminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCardCode;
      res.pinUsed = responsePinUsed;
      res.amount = responseAmount;
      saveDocumentsResponsed(Cmd.CARD_PAY);

      if (res.success) {
        setCancelDataFromResponse();
        // Unlike cardPay, a missing authorised amount is reported as an error here, not just shown
        // on the console.
        if (responseAmount == null) {
          logAndShowError(new TngMsgException(Nat.x("Platba kartou prebehla ale terminál neposlal autorizovanú sumu")));
        } else if (amount.compareTo(responseAmount) != 0) {
          logAndShowError(new TngMsgException(Nat.x("Z karty bola stiahnutá suma %1 pričom sa požadovala suma %2", responseAmount, amount)));
        }
      }

    } catch (Throwable e) {
      logAndShowError(e);
    }
    endSession();
    finishWithPrint(Cmd.MEAL_PAY, res.success);
  }

  @Override
  public void cardRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
    if (cancelLastTransaction(authCode, amount, res, console)) {
      return;
    }
    TerminalResultPay r = new TerminalResultPay();
    if (amount.signum() > 0) {
      cardRefund(amount, null, r, console);
    } else {
      cardPay(amount.negate(), null, null, r, console);
    }
    // Only the success flag is passed on; card details from the fallback stay in the local result.
    res.success = r.success;
  }

  @Override
  public void mealRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
    if (cancelLastTransaction(authCode, amount, res, console)) {
      return;
    }
    logAndShowError(new TngMsgException(Nat.x("Túto platbu stravnou kartou už nie je možné zrušiť")));
  }

  /**
   * Returns true whenever authCode matches the remembered code, even if the reversal then fails,
   * so callers never fall back to a refund in that case. authCode must not be null. The body is
   * the amount and the protocol version.
   */
  private boolean cancelLastTransaction(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
    if (!authCode.equals(lastAuthCodeForCancel)) {
      return false;
    }
    try {
      res.clear();

      start(Nat.nox("Zrušenie poslednej transakcie, AC: %1, suma: %2", authCode, amount), console);

      amount = fixDecimals(Nat.x("Suma"), amount, 2);

      startSession();

      data.clear();
      data.add(amount.toString());
      data.add(DIV);
      data.add(PROTOCOL_VERSION);
      runCmd(TT_LAST_REVERSAL, RECV_RESPONSE_LAST_REVERSAL_TIMEOUT);

      res.success = responseError == null;
      saveDocumentsResponsed(Cmd.CARD_REVERT);

      if (res.success) {
        // responseAmount comes from field 9 of the reversal response and is compared with the
        // requested amount.
        if (amount.compareTo(responseAmount) != 0) {
          logAndShowError(new TngMsgException(Nat.x("Stornovaná bola suma %1 pričom sa požadovala suma %2", responseAmount, amount)));
        }
      }

    } catch (Throwable e) {
      logAndShowError(e);
    }
    endSession();
    finishWithPrint(Cmd.CARD_REVERT, res.success);
    return true;
  }

  private void setCancelDataFromResponse() {
    lastAuthCodeForCancel = responseAuthCode;
  }

  private void clearCancelDataFromResponse() {
    lastAuthCodeForCancel = null;
  }

  /**
   * Operation kinds used for receipt titles and print decisions; title becomes the operation of
   * each saved receipt.
   */
  private enum Cmd {
    REPORT_DX(Nat.x("Prehľadová uzávierka terminálu")),
    REPORT_DZ(Nat.x("Denná uzávierka terminálu")),
    CARD_PAY(Nat.x("Platba bankovou kartou")),
    CARD_REVERT(Nat.x("Zrušenie platby bankovou kartou")),
    CARD_REFUND(Nat.x("Návrat sumy na bankovú kartu")),
    CARD_REFUND_SOLO(Nat.x("Samostatný návrat sumy na bankovú kartu")),
    MEAL_PAY(Nat.x("Platba stravnou kartou")),
    TOPUP_SOLO(Nat.x("Dobitie mobilu"));

    private final String title;

    private Cmd(String title) {
      this.title = title;
    }

  }

}
