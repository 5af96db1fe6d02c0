/*
 * Drives a payment terminal over a TCP socket with framed packets. Each packet is STX, a command
 * char, fixed-width application, terminal and session ids, a 4-digit data length, the data, ETX
 * and an XOR checksum, and the other side confirms it with a single ACK or NAK byte. Most public
 * operations follow one pattern: start() resets the last-response fields, a session is opened or
 * continued, a payload is built in data, and runCmd() sends it and handles info, question and
 * data-request packets until the final response fills the response fields. Card payments, refunds
 * and reserved AVAS items leave the session open and set needRealize, so the caller must later
 * call realize() or unrealize(); these send the closing payment packet and end the session.
 * Receipts found in responses are saved through the handler and may be printed before the console
 * reference is dropped.
 */
package kasa.device;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

import kasa.library.Nat;
import kasa.library.TngBytes;
import kasa.library.TngConversion;
import kasa.library.TngLogFile;
import kasa.library.TngSocket;
import kasa.library.TngUtilities;
import kasa.swing.TngMsgException;

/**
 * One instance holds a single socket, session, pair of byte buffers and set of last-response
 * fields, and every operation reuses them, so operations on one instance have to run one after
 * another.
 */
public class TerminalAxa implements Terminal
{
  public static final String NAME = Nat.nox("AXA");
  public static final int DEF_PORT = 15000;
  private static final String VERSION = "2.0";

  private String host;
  private int port = DEF_PORT;
  private String applicationId;
  private String terminalId;
  private String axapayCode;
  private boolean logging;
  private boolean opened;

  private Consolable console;
  private TerminalHandler handler;

  private static final char STX = 2;
  private static final char ETX = 3;
  private static final char ACK = 6;
  private static final char NAK = 21;
  private static final char ESC = 27;
  private static final char FS = 28;

  /**
   * Timeouts in milliseconds: a single ACK/NAK byte gets 3 s, the first byte of a packet gets 30 s
   * unless the terminal announced another wait, and each later byte gets 64 ms, after which the
   * packet is treated as cut off.
   */
  private static final int RECV_ACK_TIMEOUT = 3000;
  private static final int RECV_PACKET_TIMEOUT = 30000;
  private static final int NEXT_BYTE_TIMEOUT = 64;

  /**
   * Reply time in seconds from the last value or data request that carried one; a value request
   * without its own time falls back to it, and it is reset to 0 whenever a session is started or
   * continued.
   */
  private int lastRequestTimeoutSeconds;
  /**
   * One-shot wait in ms for the first byte of the next packet, set from an info packet's T field;
   * recvAnswerPacket() uses it once and then sets it back to 0.
   */
  private int recvPacketTimeoutCustom;
  /**
   * Last non-zero announced wait in ms, reused when an info packet sends T=0.
   */
  private int recvPacketTimeoutCustomLast;

  private TngSocket socket;
  /**
   * Shared buffer for the packet being sent and the bytes being received; recvAnswerAck() saves
   * and restores it so that it can resend after a NAK.
   */
  private final TngBytes packet = new TngBytes(256, 65536);
  /**
   * Payload of the next outgoing packet, filled by the caller before sendCmd() wraps it in the
   * header and trailer.
   */
  private final TngBytes data = new TngBytes(128, 512);

  private final TngLogFile log = new TngLogFile();

//values of last received response
  private int responseCode;
  private String responseError;
  private String responseAuthCode;
  private String responseCardBrand;
  private String responseCustomerId;
  private String responseOperatorId;
  private String responsePinUsed;
  /**
   * Amount from the response's B field, read as an integer count of hundredths, so "1250" becomes
   * 12.50; null when the field is absent.
   */
  private BigDecimal responseAmount;
  /**
   * Receipt texts collected over every packet of one operation; start() empties them, and each
   * document the terminal sends is appended on a new line.
   */
  private final StringBuilder responseDocumentSeller = new StringBuilder();
  private final StringBuilder responseDocumentCustomer = new StringBuilder();
  /**
   * AVAS items reserved in the current session and not yet confirmed or reverted; realize() and
   * unrealize() clear it.
   */
  private final ArrayList<Avas> avas = new ArrayList<Avas>();

  /**
   * Set after a successful card payment, refund or reservation; it tells the caller that realize()
   * or unrealize() is still due before the session ends.
   */
  private boolean needRealize;
  /**
   * Auth code of the last successful card payment. runCmd() clears it, so cardRevert() can cancel
   * a payment this way only when no other command has run on the terminal since that payment.
   */
  private String lastCardAuthCodeForCancel;

  /**
   * Random 8-character id that goes into every outgoing header and must come back unchanged in
   * each response; null means no session is open.
   */
  private String sessionId;
  /**
   * Sequence number of requests within a session. It is sent as 5 zero-padded digits and reset to
   * 0 by startSession(); value and data replies reuse it without incrementing.
   */
  private int transactionId;
  /**
   * Transaction type of the request in progress, checked against each incoming transaction packet
   * and echoed in value and data replies.
   */
  private String txtyp;

  /**
   * Time at which the first byte of the last packet arrived; a value request's answer deadline is
   * measured from it.
   */
  private long timePackedReceived;
  /**
   * Barcode waiting to be handed over when the terminal asks for external data; it is consumed
   * once, so a value still set after runCmd() means the terminal never asked for it.
   */
  private String externalData;

  /**
   * Start of the current operation, stored as the date of every receipt saved for it.
   */
  private long timeStarted;


  private static final char CMD_SESSION_OPEN = 'O';
  private static final char CMD_SESSION_CLOSE = 'C';
  private static final char CMD_REQUEST = '0';
  private static final char CMD_RESPONSE = '1';
  private static final char CMD_INFO = '2';
  private static final char CMD_VALUE_REQUEST = '3';
  private static final char CMD_VALUE_RESPONSE = '4';
  private static final char CMD_DATA_REQUEST = '5';
  private static final char CMD_DATA_RESPONSE = '6';
  private static final char CMD_PAYMENT = 'P';
  private static final char CMD_REALIZE = 'R';

  private static final String TXTYP_CARD_PAY = "P0";
  private static final String TXTYP_CARD_REFUND = "P1";
  private static final String TXTYP_CARD_REVERT_LAST = "P2";
  private static final String TXTYP_AVAS_ADD = "V0";
  private static final String TXTYP_AVAS_REVERT = "V1";
  private static final String TXTYP_REPORT_DX = "A1";
  private static final String TXTYP_REPORT_DZ = "A2";
  private static final String TXTYP_TEST_LINK_AC = "A3";
  private static final String TXTYP_TEST_LINK_AVAS = "A4";
  private static final String TXTYP_TEST = "99";


  /**
   * Header size before the data: STX 1 + command 1 + application id 16 + terminal id 16 + session
   * id 8 + length 4 = 46.
   */
  private static final int OFFSET_DATA = 1 + 1 + 16 + 16 + 8 + 4;
  /**
   * 46 header bytes plus ETX and checksum gives 48, the size of a packet with no data.
   */
  private static final int LEN_EMPTY_PACKET = OFFSET_DATA + 1 + 1;
  private static final int LEN_TXTYP = 2;
  private static final int LEN_IDTRNX = 5;
  private static final int LEN_RESPCODE = 3;

  /**
   * Response codes from 10 upward count as errors; lower codes count as success.
   */
  private static final int RESPCODE_ERROR_MIN = 10;

  /**
   * Fields of a final response start at 46 + 2 + 5 + 3 = 56, after transaction type, transaction
   * id and response code.
   */
  private static final int OFFSET_FIELDS_RESPONSE =
    OFFSET_DATA + LEN_TXTYP + LEN_IDTRNX + LEN_RESPCODE;
  /**
   * Info, value-request and data-request packets carry no response code, so their fields start at
   * 46 + 2 + 5 = 53.
   */
  private static final int OFFSET_FIELDS_INFO =
    OFFSET_DATA + LEN_TXTYP + LEN_IDTRNX;
  private static final int OFFSET_FIELDS_VALUE_REQUEST =
    OFFSET_DATA + LEN_TXTYP + LEN_IDTRNX;
  private static final int OFFSET_FIELDS_DATA_REQUEST =
    OFFSET_DATA + LEN_TXTYP + LEN_IDTRNX;


//==============================================================================


  @Override
  public boolean isOpened()
  {
    return opened;
  }

  @Override
  public void open() throws Exception
  {
    try
    {
      // Closing first ends any session and socket left by an earlier open, so open() can be called
      // again on the same instance.
      close();

      if(logging)
        { log.open("axa"); }
      initialize();
      // The terminal is marked opened only after the test exchange has succeeded; any failure is
      // logged and rethrown with opened still false.
      opened = true;
    }
    catch(Throwable e)
    {
      log.writeError(e);
      throw e;
    }
  }

  @Override
  public void close()
  {
    // endSession() logs send errors instead of throwing them, so close() always drops the session
    // and socket.
    opened = false;

    endSession();

    log.close();
  }

  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  public boolean canLinkAC()
  {
    return true;
  }

  @Override
  public boolean canLinkAVAS()
  {
    return true;
  }

  @Override
  public boolean canCashback()
  {
    return true;
  }

  @Override
  public boolean canRefundSolo()
  {
    return true;
  }

  @Override
  public boolean canPayMeal()
  {
    return false;
  }

  @Override
  public boolean canUnikasa()
  {
    // Available only when a service code has been configured through setAxapayCode().
    return axapayCode != null;
  }

  @Override
  public boolean canTopUp()
  {
    return true;
  }

  @Override
  public boolean canTopUpSolo()
  {
    return false;
  }

  @Override
  public boolean canLastTransaction()
  {
    return false;
  }

  @Override
  public boolean canActualize()
  {
    return false;
  }

  @Override
  public void lastTransaction(TerminalResultCmd res, Consolable console)
  {
    // Operations the terminal lacks report an error through the handler and leave the result
    // object as it was.
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void actualize(
    TerminalResultCmd res,
    Consolable console)
  {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public String getInfo()
  {
    String r = Nat.x("Model: %1", NAME);
    r += "\n" + Nat.x("Protokol: AXA PRO %1", VERSION);
    r += "\n" + Nat.x("Host: %1", host);
    r += "\n" + Nat.x("Port: %1", port);
    r += "\n" + Nat.x("ID aplikácie: %1", applicationId);
    r += "\n" + Nat.x("ID terminálu: %1", terminalId);
    r += "\n" + Nat.x("Kód služby AXAPAY: %1", (axapayCode != null) ? axapayCode: Nat.x("žiaden"));

    return r;
  }

  @Override
  public void reportDX(TerminalResultCmd res, Consolable console)
  {
    // Reports print their receipt; the link tests below pass false and print only through
    // singleCmd's REPORT_DZ rule, which does not apply to them.
    singleCmd(Cmd.REPORT_DX, Nat.nox("Medzisúčet"), TXTYP_REPORT_DX, true, res, console);
  }

  @Override
  public void reportDZ(TerminalResultCmd res, Consolable console)
  {
    singleCmd(Cmd.REPORT_DZ, Nat.nox("Uzávierka"), TXTYP_REPORT_DZ, true, res, console);
  }

  @Override
  public void testLinkAC(TerminalResultCmd res, Consolable console)
  {
    singleCmd(Cmd.TEST_AC, Nat.nox("Test linky AC"), TXTYP_TEST_LINK_AC, false, res, console);
  }

  @Override
  public void testLinkAVAS(TerminalResultCmd res, Consolable console)
  {
    singleCmd(Cmd.TEST_AVAS, Nat.nox("Test linky AVAS"), TXTYP_TEST_LINK_AVAS, false, res, console);
  }

  private void start(String name, Consolable console)
  {
    // The console given here receives every showOnConsole() message until a finish method sets it
    // back to null.
    this.console = console;
    timeStarted = System.currentTimeMillis();

    log.writeSeparator();
    log.write(name);

    showOnConsole(Nat.x("Odosielanie požiadavky"));

    // Clears every value of the previous response so that a failed or partial exchange cannot
    // report stale data; the AVAS list is deliberately kept.
    responseCode = 0;
    responseError = null;
    responseAuthCode = null;
    responseCardBrand = null;
    responseCustomerId = null;
    responseOperatorId = null;
    responsePinUsed = null;
    responseAmount = null;
    responseDocumentSeller.setLength(0);
    responseDocumentCustomer.setLength(0);
  }

  private void connect() throws Exception
  {
    log.write(Nat.nox("Vytvorenie spojenia %1:%2", host, port));

    // Host and both ids are checked before any socket is created; the ids must also fit their
    // 16-character header fields, otherwise addString() throws later.
    if(host == null)
    {
      throw new Exception(
        Nat.x("Platobný terminál %1 nemá nakonfigurovaný Host", NAME));
    }
    if(applicationId == null)
    {
      throw new Exception(
        Nat.x("Platobný terminál %1 nemá nakonfigurované ID aplikácie", NAME));
    }
    if(terminalId == null)
    {
      throw new Exception(
        Nat.x("Platobný terminál %1 nemá nakonfigurované ID terminálu", NAME));
    }

    try
    {
      // The socket is created with the ACK timeout, and any failure is rethrown with a message
      // naming the terminal.
      socket = new TngSocket(host, port, RECV_ACK_TIMEOUT);
    }
    catch(Throwable e)
    {
      throw new Exception(
        Nat.x("Nie je možné vytvoriť spojenie s platobným terminálom %1", NAME), e);
    }
  }

  private void initialize() throws Exception
  {
    // Initialization runs with no console, so its messages go only to the log.
    start(Nat.nox("Inicializácia"), null);

    // The terminal is checked with a throwaway session: open, one test request, close.
    startSession();
    testCommunication();
    endSession();
  }

  public void setHost(String host)
  {
    // connect() refuses to run while host or either id is null.
    this.host = TngUtilities.emptyToNull(host);
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public void setApplicationId(String applicationId)
  {
    this.applicationId = TngUtilities.emptyToNull(applicationId);
  }

  public void setTerminalId(String terminalId)
  {
    this.terminalId = TngUtilities.emptyToNull(terminalId);
  }

  public void setAxapayCode(String axapayCode)
  {
    this.axapayCode = TngUtilities.emptyToNull(axapayCode);
  }

  public void setHandler(TerminalHandler handler)
  {
    this.handler = handler;
  }

  public void setLogging(boolean logging)
  {
    this.logging = logging;
  }

  private String getRespcodeErrorText(int respcode)
  {
    // Maps the session-level and AVAS-related response codes to texts; any other code gives null,
    // and setResultError() then uses a generic text.
    if(respcode == 991)
    {
      return Nat.x("SESSION nie je otvorená");
    }
    else if(respcode == 992)
    {
      return Nat.x("TERMINAL ID nie je správne");
    }
    else if(respcode == 993)
    {
      return Nat.x("APP ID nie je správne");
    }
    else if(respcode == 994)
    {
      return Nat.x("SESSION ID nie je správne");
    }
    else if(respcode == 995)
    {
      return Nat.x("Práve prebieha spracovanie inej transakcie");
    }
    else if(respcode == 998)
    {
      return Nat.x("Požiadavka zamietnutá");
    }
    else if(respcode == 999)
    {
      return Nat.x("Prerušené používateľom");
    }
    else if(respcode == 971)
    {
      return Nat.x("Niektoré AVAS položky sú navyše alebo chýba platba kartou");
    }
    else if(respcode == 972)
    {
      return Nat.x("Niektoré AVAS položky chýbajú");
    }
    else if(respcode == 973)
    {
      return Nat.x("Nesúlad AVAS položiek");
    }

    return null;
  }


// protocol ====================================================================


  private void initalizeDataTransaction(String txtyp) throws Exception
  {
    // Starts a new request payload with the type and the next transaction id, e.g. type "P0" as
    // the third request of a session gives "P000003"; callers append FS-separated fields
    // afterwards.
    this.txtyp = txtyp;

    data.clear();
    data.add(txtyp);
    // Pre-increment makes the first request of a session 00001; an id of 100000 would need six
    // digits and addInt() would throw.
    addInt(data, ++transactionId, LEN_IDTRNX);
  }

  private void runCmd() throws Exception
  {
    // Any new request makes the last card payment no longer cancellable by auth code.
    lastCardAuthCodeForCancel = null;

    // The request must be ACKed before the terminal's packets are read; a NAK causes up to three
    // resends inside recvAnswerAck().
    sendCmdAndRecvAck(CMD_REQUEST);
    recvResponse();
  }

  private void sendCmdAndRecvAck(char cmd) throws Exception
  {
    sendCmd(cmd);
    recvAnswerAck();
  }

  /**
   * Reply to a terminal question. It reuses the current type and transaction id without
   * incrementing, followed by FS, 'V' and the chosen key, e.g. "P000003" FS "VA".
   */
  private void sendValueResponseAndRecvAck(char option) throws Exception
  {
    data.clear();
    data.add(txtyp);
    addInt(data, transactionId, LEN_IDTRNX);
    data.add(FS);
    data.add('V');
    data.add(option);

    sendCmdAndRecvAck(CMD_VALUE_RESPONSE);
  }

  /**
   * Reply to a data request, built like a value reply but carrying a whole string after the 'V'
   * marker.
   */
  private void sendDataResponseAndRecvAck(String value) throws Exception
  {
    data.clear();
    data.add(txtyp);
    addInt(data, transactionId, LEN_IDTRNX);
    data.add(FS);
    data.add('V');
    data.add(value);

    sendCmdAndRecvAck(CMD_DATA_RESPONSE);
  }

  private void recvResponse() throws Exception
  {
    for(;;)
    {
      // Keeps reading packets until the final response arrives; each info, question or data
      // request is handled in turn, and questions and data requests send their own reply packet
      // before the loop reads on.
      char c = recvAnswerPacket();

      if(c == CMD_RESPONSE)
      {
        // The final response is evaluated before it is ACKed, so an exception during evaluation
        // leaves it unacknowledged.
        evaluateAnswerResponse();
        sendAck();
        return;
      }
      else if(c == CMD_INFO)
      {
        // Intermediate packets are ACKed first, because handling them may send a reply packet of
        // our own.
        sendAck();
        evaluateAnswerInfo();
      }
      else if(c == CMD_VALUE_REQUEST)
      {
        sendAck();
        evaluateAnswerValueRequest();
      }
      else if(c == CMD_DATA_REQUEST)
      {
        sendAck();
        evaluateAnswerDataRequest();
      }
      else
      {
        throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
      }
    }
  }

  private void sendCmd(char cmd) throws Exception
  {
    // Builds the frame in place: STX, command, padded ids, 4-digit data length, data, ETX, then
    // the checksum over everything before it.
    packet.clear();

    packet.add(STX);

    packet.add(cmd);

    addString(packet, applicationId, 16);
    addString(packet, terminalId, 16);
    addString(packet, sessionId, 8);

    // The data length goes out as 4 zero-padded digits, e.g. 7 data bytes become "0007"; more than
    // 9999 bytes would make addInt() throw.
    addInt(packet, data.length(), 4);
    packet.add(data);

    packet.add(ETX);
    // The checksum is taken after ETX has been added, so it covers STX through ETX.
    packet.add(calcCrc(packet, packet.length()));

    sendPacket();
  }

  private void sendPacket() throws Exception
  {
    log.writeDataSend(packet);

    try
    {
      socket.sendAndFlush(packet);
    }
    catch(Throwable e)
    {
      throw new Exception(Nat.x("Chyba pri vysielaní do platobného terminálu"), e);
    }
  }

  private void sendAck() throws Exception
  {
    try
    {
      log.writeDataSend(ACK);
      socket.sendAndFlush(ACK);
    }
    catch(Throwable e)
    {
      throw new Exception(Nat.x("Chyba pri vysielaní do platobného terminálu"), e);
    }
  }

  /**
   * Pads on the right with spaces to the exact width, e.g. "T1" with size 16 becomes "T1" and 14
   * spaces; a longer string throws instead of being cut.
   */
  private void addString(TngBytes buffer, String str, int size) throws Exception
  {
    int n = size - str.length();
    if(n < 0)
    {
      throw new Exception(Nat.x("Reťazec %1 je dlhší ako %2 znakov", str, size));
    }

    buffer.add(str);

    for(int i = 0; i < n; i++)
    {
      buffer.add(' ');
    }
  }

  /**
   * Pads on the left with zeros to the exact width, e.g. 42 with size 5 becomes "00042"; a longer
   * number throws. A negative value keeps its minus sign inside the width.
   */
  private void addInt(TngBytes buffer, int value, int size) throws Exception
  {
    String str = Integer.toString(value);
    int n = size - str.length();
    if(n < 0)
    {
      throw new Exception(Nat.x("Číslo %1 je dlhšie ako %2 znakov", str, size));
    }

    for(int i = 0; i < n; i++)
    {
      buffer.add('0');
    }

    buffer.add(str);
  }


  private void recvAnswerAck() throws Exception
  {
    try
    {
      // The outgoing frame is saved because packet is then cleared to receive the reply byte, and
      // a NAK needs the original bytes again.
      packet.saveData();

      for(int repeat = 0;;)
      {
        packet.clear();
        char c = readCharToPacket(RECV_ACK_TIMEOUT);

        if(c == ACK)
        {
          break;
        }
        else if(c == NAK)
        {
          // A NAK triggers a resend at most three times; the fourth NAK throws.
          if(++repeat > 3)
          {
            throw new Exception(Nat.x("Presiahnutý maximálny počet opakovaní"));
          }

          log.writeDataRecv(packet);
          // Restores the saved frame after the NAK byte has been logged, so sendPacket() sends the
          // same bytes again.
          packet.restoreData();

          sendPacket();
        }
        else
        {
          // Reads whatever else is pending into packet, so the finally block logs it together with
          // the unexpected byte before the exception leaves.
          readAllDataSafe();
          throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakávalo sa ACK alebo NAK"));
        }
      }
    }
    finally
    {
      log.writeDataRecv(packet);
    }
  }

  private char recvAnswerPacket() throws Exception
  {
    try
    {
      packet.clear();

      // The first byte may take as long as the terminal last announced; otherwise the 30 s default
      // applies.
      int firstByteTimeout =
        (recvPacketTimeoutCustom > 0)
        ? recvPacketTimeoutCustom
        : RECV_PACKET_TIMEOUT;

      char c = readCharToPacket(firstByteTimeout);
      // The announced wait covers only this one packet.
      recvPacketTimeoutCustom = 0;

      // Taken right after the first byte, so a question's answer deadline counts from the moment
      // the terminal began sending.
      timePackedReceived = System.currentTimeMillis();

      // A bare ACK or NAK here means the two sides are out of step, because a full packet was
      // expected.
      if((c == ACK) || (c == NAK))
      {
        throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakávala sa správa"));
      }

      // Bytes are collected until ETX, each within 64 ms of the one before; the byte after ETX is
      // the checksum.
      do
      {
        c = readCharToPacket(NEXT_BYTE_TIMEOUT);
      }
      while(c != ETX);

      readCharToPacket(NEXT_BYTE_TIMEOUT); // crc

      checkAnswer();

      // The command char at index 1 tells recvResponse() what kind of packet this is.
      return packet.charAt(1);
    }
    finally
    {
      log.writeDataRecv(packet);
    }
  }

  private void checkAnswer() throws Exception
  {
    // Validates framing in order: minimum length of 48, checksum, STX, ETX, then the header ids
    // and the declared data length.
    int packetLength = packet.length();
    if(packetLength < LEN_EMPTY_PACKET)
    {
      throw new Exception(Nat.x("Prijatá odpoveď je krátka"));
    }

    char crc1 = packet.charAt(packetLength - 1);
    // The checksum is recomputed over every byte except the last, which is the received checksum.
    char crc2 = calcCrc(packet, packetLength - 1);
    if(crc1 != crc2)
    {
      throw new Exception(Nat.x("Prijatá odpoveď má chybné CRC"));
    }

    if(packet.charAt(0) != STX)
    {
      throw new Exception(Nat.x("Prijatá odpoveď nezačína s STX"));
    }

    if(packet.charAt(packetLength - 2) != ETX)
    {
      throw new Exception(Nat.x("Prijatá odpoveď nekončí s ETX"));
    }

    String h;
    // Responses are read with the terminal id at offset 2, the application id at 18 and the
    // session id at 34, each trimmed of padding before comparison.
    int offset = 2;

    h = getPacketStr("TERMINAL ID", offset, 16);
    if(!h.equals(terminalId))
    {
      throw new Exception(
        Nat.x("Prijatá odpoveď je z TERMINAL ID %1, požaduje sa ID %2", h, terminalId));
    }
    offset += 16;

    h = getPacketStr("APP ID", offset, 16);
    if(!h.equals(applicationId))
    {
      throw new Exception(
        Nat.x("Prijatá odpoveď je pre APP ID %1, požaduje sa ID %2", h, applicationId));
    }
    offset += 16;

    h = getPacketStr("SESSION ID", offset, 8);
    if(!h.equals(sessionId))
    {
      throw new Exception(
        Nat.x("Prijatá odpoveď je pre SESSION ID %1, požaduje sa ID %2", h, sessionId));
    }
    offset += 8;

    int datalen = getPacketInt("DATA LENGTH", offset, 4);
    // The declared data length must account for every byte, e.g. a length of 10 requires a 58-byte
    // packet.
    if(LEN_EMPTY_PACKET + datalen != packetLength)
    {
      throw new Exception(Nat.x("Prijatá odpoveď má chybnú dĺžku"));
    }
  }

  private void checkAnswerTransaction() throws Exception
  {
    // Transaction packets must echo the type and id of the request in progress, otherwise they
    // belong to another exchange.
    String h = getPacketStr("TXTYP", OFFSET_DATA, LEN_TXTYP);
    if(!h.equals(txtyp))
    {
      throw new Exception(
        Nat.x("Prijatá odpoveď je pre TXTYP %1, požaduje sa TXTYP %2", h, txtyp));
    }

    int t = getPacketInt("TRANSACTION ID", OFFSET_DATA + LEN_TXTYP, LEN_IDTRNX);
    if(t != transactionId)
    {
      throw new Exception(
        Nat.x("Prijatá odpoveď je pre TRANSACTION ID %1, požaduje sa ID %2", t, transactionId));
    }
  }

  private void evaluateAnswerResponse() throws Exception
  {
    checkAnswerTransaction();

    int offsetFields = OFFSET_FIELDS_RESPONSE;

    String h = getAnswerFieldText('P', offsetFields);
    if(h != null)
    {
      // A final response may carry a receipt but must not ask for immediate printing; only
      // question packets handle that case.
      int immediate = getAnswerFieldInt('i', offsetFields, 0);
      if(immediate != 0)
      {
        throw new Exception(Nat.x("Prijatá odpoveď obsahuje neočakávanú okamžitú tlač"));
      }

      // Field x=1 files the receipt as the seller's copy; a missing or any other value files it as
      // the customer's.
      boolean seller = getAnswerFieldInt('x', offsetFields, 0) == 1;

      resolveDocument(h, seller);
    }

    displayMessage(getAnswerFieldText('S', offsetFields), true);

    // Field g is the terminal's result text; it becomes the error text on failure and is shown on
    // the console on success.
    String g = getAnswerFieldText('g', offsetFields);

    // The response code sits right after type and id, at offset 53, as 3 digits.
    responseCode = getPacketInt("RESPCODE", OFFSET_DATA + LEN_TXTYP + LEN_IDTRNX, LEN_RESPCODE);

    if(responseCode >= RESPCODE_ERROR_MIN)
    {
      setResultError(g);
    }
    else
    {
      displayMessage(g, true);
      setResultData(offsetFields);
    }
  }

  private void evaluateAnswerRealize() throws Exception
  {
    // A realize answer carries its 3-digit code at the very start of the data, with no type or id,
    // and any non-zero code is an error, not only codes of 10 and above.
    responseCode = getPacketInt("RESPCODE", OFFSET_DATA, LEN_RESPCODE);

    if(responseCode != 0)
    {
      setResultError(null);
      return;
    }

    log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));
  }

  private void setResultData(int offsetFields) throws Exception
  {
    log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));

    // The auth code and PIN flag are taken as raw bytes, while the texts go through character
    // conversion; absent fields leave null.
    responseAuthCode = getAnswerFieldStr('F', offsetFields);
    responseCardBrand = getAnswerFieldText('v', offsetFields);
    responseCustomerId = getAnswerFieldText('N', offsetFields);
    responseOperatorId = getAnswerFieldText('O', offsetFields);
    responseAmount = getAnswerFieldNum2Decimals('B', offsetFields);
    responsePinUsed = getAnswerFieldStr('p', offsetFields);

    if(responseOperatorId != null)
    {
      responseOperatorId = responseOperatorId.trim();
    }
  }

  /**
   * Without text from the terminal, the known-code table is tried and then a generic text, giving
   * e.g. "[991] " followed by the table's text for 991.
   */
  private void setResultError(String text)
  {
    if(text == null)
    {
      text = getRespcodeErrorText(responseCode);
    }

    if(text == null)
    {
      text = Nat.x("Popis chyby nie je známy");
    }

    responseError = Nat.nox("[%1] %2", responseCode, text);

    log.writeError(responseError);
    showOnConsole(Nat.x("Chyba: %1", responseError));
  }

  private void evaluateAnswerInfo() throws Exception
  {
    checkAnswerTransaction();

    int offsetFields = OFFSET_FIELDS_INFO;

    // T is optional: absent leaves the next wait at its default, 0 reuses the last announced wait,
    // and e.g. T=45 gives 45000 ms for the next packet's first byte.
    int timeout = getAnswerFieldInt('T', offsetFields, -1);
    if(timeout >= 0)
    {
      recvPacketTimeoutCustom =
        (timeout > 0) ? timeout * 1000 : recvPacketTimeoutCustomLast;
      recvPacketTimeoutCustomLast = recvPacketTimeoutCustom;
      log.write(
        Nat.nox("Ďalší paket príde do %1 sekúnd", recvPacketTimeoutCustom / 1000));
    }

    // Receipts can arrive in info packets too and are appended to the same buffers as those from
    // the final response.
    String h = getAnswerFieldText('P', offsetFields);
    if(h != null)
    {
      int immediate = getAnswerFieldInt('i', offsetFields, 0);
      if(immediate != 0)
      {
        throw new Exception(Nat.x("Terminál zaslal neočakávanú okamžitú tlač"));
      }

      boolean seller = getAnswerFieldInt('x', offsetFields, 0) == 1;

      resolveDocument(h, seller);
    }

    displayMessage(getAnswerFieldText('S', offsetFields), true);
  }

  /**
   * Handles a terminal question: works out the deadline, prints first if the terminal asks for it,
   * asks the user through the handler and sends the chosen key back.
   */
  private void evaluateAnswerValueRequest() throws Exception
  {
    checkAnswerTransaction();

    int offsetFields = OFFSET_FIELDS_VALUE_REQUEST;

    // A question without its own time reuses the last one; if no earlier request set one either,
    // the question cannot be answered and throws.
    int timeout = getAnswerFieldInt('T', offsetFields, 0);

    if(timeout == 0)
      { timeout = lastRequestTimeoutSeconds; }
    lastRequestTimeoutSeconds = timeout;

    if(timeout == 0)
    {
      throw new Exception(Nat.x("Terminál zaslal otázku bez času na odpoveď"));
    }

    log.write(Nat.nox("Odpoveď sa očakáva do %1 sekúnd", timeout));

    // Deadline example: T=20 and a first byte at time t gives t + 20000 ms, shared by immediate
    // printing and the user's choice.
    long timeEnds = timePackedReceived + timeout * 1000;

    String h = getAnswerFieldText('P', offsetFields);
    if(h != null)
    {
      // A receipt in a question is printed before the question is asked, and it must be printed
      // within the same deadline.
      hookPrintImmediate(h, timeEnds);
    }

    h = getAnswerFieldText('S', offsetFields);
    if(h == null)
    {
      throw new Exception(Nat.x("Terminál zaslal otázku bez textu"));
    }

    String v = getAnswerFieldText('V', offsetFields);
    if(v == null)
    {
      throw new Exception(Nat.x("Terminál zaslal otázku bez možnosti voľby"));
    }

    // The key comes back as one of the offered keys or ESC.
    char a = showAsk(h, v, timeEnds);

    sendValueResponseAndRecvAck(a);
  }

  private void evaluateAnswerDataRequest() throws Exception
  {
    checkAnswerTransaction();

    int offsetFields = OFFSET_FIELDS_DATA_REQUEST;

    // Unlike a value request, a data request without T neither needs nor falls back to a time; a
    // given time is only stored and logged.
    int timeout = getAnswerFieldInt('T', offsetFields, 0);

    if(timeout != 0)
    {
      lastRequestTimeoutSeconds = timeout;
      log.write(Nat.nox("Odpoveď sa očakáva do %1 sekúnd", timeout));
    }

    String device = getAnswerFieldStr('D', offsetFields);

    // Only device "B" is served, with the barcode stored by unikasaReserve().
    if(!"B".equals(device))
    {
      throw new Exception(Nat.x("Terminál zaslal žiadosť o neznáme externé dáta"));
    }

    if(externalData == null)
    {
      throw new Exception(Nat.x("Terminál zaslal neočakávanú žiadosť o externé dáta"));
    }

    // The barcode is handed over at most once; a second request finds null and throws.
    String data = externalData;
    externalData = null;

    sendDataResponseAndRecvAck(data);
  }

  private char showAsk(String message, String keysDelimited, long timeEnds) throws Exception
  {
    // The option list has the form "A;N", which gives the keys "AN"; only the ';' separators are
    // dropped.
    String keys = "";
    for(int i = 0; i < keysDelimited.length(); i++)
    {
      if(keysDelimited.charAt(i) != ';')
      {
        keys += keysDelimited.charAt(i);
      }
    }

    // The text is shown with lines kept apart, because the last lines must line up one to one with
    // the keys.
    String text = displayMessage(message, false);

    String[] lines = TngUtilities.strTokenizeOrNull(text, '\n');

    // Each key takes one trailing line and the rest form the question, e.g. 4 lines with keys "AN"
    // give a 2-line question joined by a space.
    int questionLines = lines.length - keys.length();
    if(questionLines < 1)
    {
      throw new Exception(Nat.x("Terminál zaslal otázku s chybným počtom volieb"));
    }

    StringBuilder buff = new StringBuilder();
    for(int i = 0; i < questionLines; i++)
    {
      if(i != 0)
      {
        buff.append(' ');
      }
      buff.append(lines[i]);
    }
    String question = buff.toString();

    log.write(question);

    String[] options = new String[keys.length()];
    for(int i = 0; i < keys.length(); i++)
    {
      // Option lines must match the keys in order, so the first option line must start with the
      // first key.
      String line = consolideOption(lines[questionLines + i], keys.charAt(i));
      if(line == null)
      {
        throw new Exception(Nat.x("Terminál zaslal otázku s chybnou voľbou"));
      }

      options[i] = line;

      log.write("<" + keys.charAt(i) + "> " + line);
    }

    char key = hookAsk(question, options, keys, timeEnds);

    String h = Nat.x("Zvolená voľba: %1", (key == '\0') ? "<ESC>" : key);

    log.write(h);
    showOnConsole(h);

    // A null-char key is passed on to the terminal as ESC.
    return (key == '\0') ? ESC : key;
  }

  /**
   * Accepts only lines of the form key, '-', text, e.g. "Y- Yes" with key 'Y' gives "Yes"; a line
   * shorter than 3 chars or with any other start gives null.
   */
  private String consolideOption(String option, char key)
  {
    if(option.length() < 3)
    {
      return null;
    }

    if(option.charAt(0) != key)
    {
      return null;
    }

    if(option.charAt(1) != '-')
    {
      return null;
    }

    return option.substring(2).trim();
  }

  /**
   * Reads a fixed-width header or data slice and trims its padding; a packet too short for the
   * slice throws, naming the field.
   */
  private String getPacketStr(String name, int offset, int size) throws Exception
  {
    if(packet.length() < offset + size)
    {
      throw new Exception(Nat.x("Prijatá odpoveď neobsahuje hodnotu pre položku %1", name));
    }

    return packet.substring(offset, offset + size).trim();
  }

  /**
   * Any value that the utility cannot parse into a non-negative int, given -1 as its default,
   * throws, e.g. "0005" gives 5.
   */
  private int getPacketInt(String name, int offset, int size) throws Exception
  {
    String h = getPacketStr(name, offset, size);
    int v = TngUtilities.strToInt(h, -1);

    if(v < 0)
    {
      throw new Exception(
        Nat.x("Prijatá odpoveď má v položke %1 chybné číslo %2", name, h));
    }

    return v;
  }

  /**
   * Finds the first FS followed by the field letter at or after offset and returns the bytes up to
   * the next FS or up to ETX; a missing or empty field gives null.
   */
  private String getAnswerFieldStr(char field, int offset) throws Exception
  {
    int s = offset;
    // The last two bytes, ETX and the checksum, are left out of the search.
    int count = packet.length() - 2;

    while((s < count) &&
      ((packet.charAt(s) != FS) || (packet.charAt(s + 1) != field)))
    {
      s++;
    }

    if(s >= count)
    {
      return null;
    }
    s += 2;

    int e = s;
    while((e < count) && (packet.charAt(e) != FS))
    {
      e++;
    }

    if(s == e)
    {
      return null;
    }

    return packet.substring(s, e);
  }

  /**
   * Text fields go through TngConversion.iso8859_2ToUnicode before use.
   */
  private String getAnswerFieldText(char field, int offset) throws Exception
  {
    String h = getAnswerFieldStr(field, offset);
    h = TngConversion.iso8859_2ToUnicode(h);
    return h;
  }

  /**
   * A missing field gives def, which lets callers tell "absent" from 0, e.g. the T field with def
   * -1.
   */
  private int getAnswerFieldInt(char field, int offset, int def) throws Exception
  {
    String h = getAnswerFieldStr(field, offset);
    if(h == null)
    {
      return def;
    }

    int v = TngUtilities.strToInt(h, -1);
    if(v < 0)
    {
      throw new Exception(
        Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", field, h));
    }

    return v;
  }

  /**
   * Amounts are sent as whole hundredths, so "12345" becomes 123.45; anything BigDecimal cannot
   * parse throws, naming the field.
   */
  private BigDecimal getAnswerFieldNum2Decimals(char field, int offset) throws Exception
  {
    String h = getAnswerFieldStr(field, offset);
    if(h == null)
    {
      return null;
    }

    try
    {
      BigDecimal v = new BigDecimal(h);
      return v.movePointLeft(2);
    }
    catch(Throwable e)
    {
      throw new Exception(
        Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", field, h));
    }
  }

  /**
   * XOR of every byte in the range, e.g. 0x02, 0x41, 0x03 gives 0x43 and then 0x40.
   */
  private char calcCrc(TngBytes buffer, int length)
  {
    char crc = 0;
    for(int i = 0; i < length; i++)
    {
      crc = (char)(crc ^ buffer.charAt(i));
    }
    return crc;
  }

  /**
   * The byte read is stored in packet as well as returned, which is how whole frames build up for
   * checkAnswer().
   */
  private char readCharToPacket(int timeout) throws Exception
  {
    try
    {
      return socket.recvChar(packet, timeout);
    }
    catch(SocketTimeoutException e)
    {
      // A timeout gets its own message, telling a silent terminal apart from a broken connection.
      throw new Exception(Nat.x("Platobný terminál %1 neodpovedá", NAME), e);
    }
    catch(Throwable e)
    {
      throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
    }
  }

  /**
   * Discards bytes left over from an earlier exchange before a new request, so they are not taken
   * as its answer; any discarded bytes are logged.
   */
  private void purgeInputStream() throws Exception
  {
    try
    {
      packet.clear();
      socket.recvAllToTimeout(packet, NEXT_BYTE_TIMEOUT);
    }
    catch(Throwable e)
    {
      throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
    }
    finally
    {
      if(packet.length() > 0)
      {
        log.write(Nat.nox("Vyčítanie nadbytočných dát"));
        log.writeDataRecv(packet);
      }
    }
  }

  /**
   * Appends the remaining bytes to packet without clearing it and ignores read errors, because it
   * runs only just before another exception is thrown.
   */
  private void readAllDataSafe()
  {
    try
    {
      socket.recvAllToTimeout(packet, NEXT_BYTE_TIMEOUT);
    }
    catch(Throwable e)
    {
    }
  }

  private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws Exception
  {
    return fixDecimals(name, num, decimals, decimals);
  }

  /**
   * A null amount throws; otherwise the amount is passed through TngUtilities.shrinkDecimals with
   * minDecimals, and a scale still above maxDecinmals throws.
   */
  private BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecinmals) throws Exception
  {
    if(num == null)
    {
      throw new Exception(Nat.x("Hodnota pre položku %1 nie je zadaná", name));
    }

    num = TngUtilities.shrinkDecimals(num, minDecimals);

    if(num.scale() > maxDecinmals)
    {
      throw new Exception(Nat.x(
        "Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3",
        num, name, maxDecinmals));
    }

    return num;
  }

  /**
   * Tidies terminal text for display: trims lines, drops empty ones, shows the result on the
   * console and returns it; null input gives null.
   */
  private String displayMessage(String message, boolean joinlines)
  {
    if(message == null)
    {
      return null;
    }

    // This progress text is neither shown nor returned.
    if(message.equals(Nat.nox("Tlačím")))
    {
      return null;
    }

    if(message.equals(Nat.nox("Prijate.")))
    {
      message = Nat.nox("Prijaté");
    }

    StringBuilder buff = new StringBuilder();

    String[] lines = TngUtilities.strTokenizeOrNull(message, '\n');

    for(int i = 0; i < lines.length; i++)
    {
      String h = lines[i].trim();
      if(!h.isEmpty())
      {
        if(buff.length() != 0)
        {
          // With joining, a line that does not start with an uppercase letter continues the
          // previous one, e.g. "Insert", "card", "OK" become "Insert card" and "OK" on two lines.
          buff.append(
            (joinlines && !Character.isUpperCase(h.charAt(0))) ? ' ' : '\n');
        }
        buff.append(h);
      }
    }

    String text = buff.toString();

    showOnConsole(text);

    return text;
  }

  private void showOnConsole(String text)
  {
    if(console != null)
    {
      console.addText(text);
    }
  }

  /**
   * The handler prints within the deadline; if printing returns after the deadline, this still
   * throws, even though the receipt was printed.
   */
  private void hookPrintImmediate(String message, long timeEnds) throws Exception
  {
    showOnConsole(Nat.x("Tlač dokladu pre overenie podpisu"));
    log.write(Nat.x("Okamžitá tlač"));

    StringBuilder reformated = new StringBuilder();

    reformatDocument(message, reformated);

    handler.doPrintImmediate(reformated.toString(), timeEnds);

    log.write(Nat.x("Okamžitá tlač prebehla úspešne"));

    if(System.currentTimeMillis() > timeEnds)
    {
      throw new Exception(Nat.x("Tlačenie presiahlo stanovený čas"));
    }
  }

  /**
   * The handler's 0 is turned into ESC, and an answer after the deadline throws instead of being
   * sent.
   */
  private char hookAsk(String question, String[] options, String keys, long timeEnds) throws Exception
  {
    char c = handler.doAsk(question, options, keys, timeEnds);

    if(c == 0)
    {
      c = ESC;
    }

    if(System.currentTimeMillis() > timeEnds)
    {
      throw new Exception(Nat.x("Výber voľby presiahol stanovaný čas"));
    }

    return c;
  }

  private void logAndShowError(Throwable e)
  {
    log.writeError(e);
    handler.doError(e);
  }

  /**
   * Appends the document to the seller or customer buffer according to the x flag.
   */
  private void resolveDocument(String message, boolean seller)
  {
    if(seller)
    {
      reformatDocument(message, responseDocumentSeller);
    }
    else
    {
      reformatDocument(message, responseDocumentCustomer);
    }
  }

  /**
   * Cleans a terminal receipt: trims it, strips any repeated "#$13", "#$14" or "#$15" prefixes
   * from each line, drops control chars below 0x20 and appends the lines to addTo, which may
   * already hold text.
   */
  private void reformatDocument(String document, StringBuilder addTo)
  {
    document = document.trim();

    String[] lines = TngUtilities.strTokenizeOrNull(document, '\n');
    if(lines == null)
    {
      return;
    }

    for(int i = 0; i < lines.length; i++)
    {
      String h = lines[i];

      while(h.startsWith("#$13") ||
        h.startsWith("#$14") ||
        h.startsWith("#$15"))
      {
        h = h.substring(4);
      }

      // A newline goes in only once addTo already holds text, so several receipts in one buffer
      // stay on separate lines.
      if(addTo.length() != 0)
      {
        addTo.append('\n');
      }

      for(int j = 0; j < h.length(); j++)
      {
        char c = h.charAt(j);
        if(c >= 0x20)
        {
          addTo.append(c);
        }
      }
    }
  }

  /**
   * Reused buffer for the summary receipt of a realize attempt.
   */
  private final StringBuilder realizedDocument = new StringBuilder();

  /**
   * Saves one seller-side summary listing each item's auth code and the count, marked with the
   * error when confirmation failed; nothing is saved without items, and save errors are only
   * logged.
   */
  private void saveDocumentRealizedAvas(int errorCode, String errorText)
  {
    if(avas.isEmpty())
    {
      return;
    }

    try
    {
      realizedDocument.setLength(0);

      if(errorCode == 0)
      {
        realizedDocument.append(Nat.x("Úspešné potvrdenie AVAS položiek"));
      }
      else
      {
        realizedDocument.append(Nat.x("Neúspešné potvrdenie AVAS položiek"));
        realizedDocument.append('\n');
        realizedDocument.append(errorText);
      }

      for(int i = 0; i < avas.size(); i++)
      {
        Avas a = avas.get(i);
        realizedDocument.append('\n');
        realizedDocument.append(
          Nat.x("%1. položka, AC: %2", i + 1, a.authCode));
      }

      realizedDocument.append('\n');
      realizedDocument.append(Nat.x("Počet položiek: %1", avas.size()));

      // The summary has no auth code of its own; the item auth codes are listed in its body.
      saveDocument(realizedDocument.toString(), Cmd.REALIZE, null, timeStarted, errorCode, true);
    }
    catch(Throwable e)
    {
      log.writeError(e);
    }
  }

  private void saveDocumentsResponsed(Cmd cmd)
  {
    try
    {
      // The error code saved with the receipts is the response code only when the response was an
      // error; otherwise 0.
      int errorCode = (responseError == null) ? 0: responseCode;

      String documentSeller = responseDocumentSeller.toString();
      String documentCustomer = responseDocumentCustomer.toString();

      saveDocuments(documentSeller, documentCustomer, cmd, responseAuthCode, timeStarted, errorCode);
    }
    catch(Throwable e)
    {
      log.writeError(e);
    }
  }

  private void saveDocuments(
    String documentSeller,
    String documentCustomer,
    Cmd cmd,
    String authCode,
    long started,
    int errorCode) throws Exception
  {
    // Each copy is saved only when the terminal actually sent one.
    if(!documentSeller.isEmpty())
    {
      saveDocument(documentSeller, cmd, authCode, started, errorCode, true);
    }

    if(!documentCustomer.isEmpty())
    {
      saveDocument(documentCustomer, cmd, authCode, started, errorCode, false);
    }
  }

  private void saveDocument(
    String body,
    Cmd cmd,
    String authCode,
    long started,
    int errorCode,
    boolean seller) throws Exception
  {
    try
    {
      TerminalDocument document = new TerminalDocument();
      document.datetime = new Date(started);
      document.operation = cmd.title;
      document.body = body;
      document.seller = seller;
      document.ac = authCode;
      // Error 0 is stored as no error; any other code is stored as its decimal text.
      document.error = (errorCode == 0) ? null: Integer.toString(errorCode);

      handler.saveDocument(document);
    }
    catch(Throwable e)
    {
      throw new Exception(Nat.x("Chyba pri ukladaní potvrdenky"), e);
    }
  }


// sessions ====================================================================


  private void startOrContinueSession() throws Exception
  {
    // Reuses the open session so that several payments can be confirmed together; without one a
    // new session is opened.
    if(sessionId == null)
    {
      startSession();
    }
    else
    {
      continueSession();
    }
  }

  private void startSession() throws Exception
  {
    // A leftover session or socket is logged as unfinished and ended before the new one starts.
    abortSession();
    connect();

    lastRequestTimeoutSeconds = 0;
    recvPacketTimeoutCustom = 0;
    data.clear();
    externalData = null;
    transactionId = 0;
    // A new random id per session; checkAnswer() rejects any packet that does not echo it.
    sessionId = TngUtilities.randomString(8);
    needRealize = false;
    lastCardAuthCodeForCancel = null;
    avas.clear();

    log.write(Nat.nox("Otvorenie SESSION %1", sessionId));

    // Stale input is drained before the open command, so the ACK read next belongs to it.
    purgeInputStream();

    sendCmdAndRecvAck(CMD_SESSION_OPEN);
  }

  /**
   * Resumes the current session for another request: resets per-request state, reconnects if the
   * socket is gone or in error and drains stale input, keeping the session id and transaction
   * counter.
   */
  private void continueSession() throws Exception
  {
    lastRequestTimeoutSeconds = 0;
    recvPacketTimeoutCustom = 0;
    data.clear();
    externalData = null;

    log.write(Nat.nox("Pokračovanie v SESSION %1", sessionId));

    // The null check comes after the per-request reset, so the reset happens even when this
    // throws.
    if(sessionId == null)
    {
      throw new Exception(Nat.x("Neočakávané pokračovanie komunikácie"));
    }

    if((socket == null) || socket.isErrroRW())
    {
      log.write(Nat.nox("Obnovenie spojenia"));

      closeSocket();
      connect();
    }

    purgeInputStream();
  }

  /**
   * Sends a test request carrying this side's protocol version in field W; an error response is
   * turned into an exception, and responseError is cleared before the throw.
   */
  private void testCommunication() throws Exception
  {
    log.write(Nat.nox("Test komunikácie"));

    initalizeDataTransaction(TXTYP_TEST);
    data.add(FS);
    data.add('W');
    data.add(VERSION);

    runCmd();

    if(responseError != null)
    {
      String h = responseError;
      responseError = null;
      throw new Exception(h);
    }
  }

  /**
   * Closes the payment stage with no items, "000" FS "X0"; the terminal's answer is read and ACKed
   * without being evaluated.
   */
  private void sendPaymentAndRecvRealizeNone() throws Exception
  {
    data.clear();
    addInt(data, 0, LEN_RESPCODE);
    data.add(FS);
    data.add('X');
    data.add('0');

    sendCmdAndRecvAck(CMD_PAYMENT);
    recvAnswerPacket();
    sendAck();
  }

  /**
   * Reverts one reserved item by its service code and auth code as a normal request, so its result
   * lands in responseError.
   */
  private void sendRemoveAvas(String avasCode, String authCode) throws Exception
  {
    initalizeDataTransaction(TXTYP_AVAS_REVERT);
    data.add(FS);
    data.add('E');
    data.add(avasCode);
    data.add(FS);
    data.add('F');
    data.add(authCode);

    runCmd();
  }

  /**
   * Stores a snapshot of the current response, so the item's receipts and auth code survive later
   * requests that reset the response fields.
   */
  private void addAvas(Cmd cmd, String barcode)
  {
    Avas a = new Avas();
    a.cmd = cmd;
    a.started = timeStarted;
    a.barcode = barcode;
    a.authCode = responseAuthCode;
    a.documentSeller = responseDocumentSeller.toString();
    a.documentCustomer = responseDocumentCustomer.toString();

    avas.add(a);
  }

  /**
   * An item matches only when barcode and auth code both match; barcode must be non-null because
   * equals is called on it.
   */
  private Avas findAvas(String barcode, String authCode)
  {
    for(int i = 0; i < avas.size(); i++)
    {
      Avas a = avas.get(i);
      if(barcode.equals(a.barcode) && authCode.equals(a.authCode))
      {
        return a;
      }
    }

    return null;
  }

  /**
   * Saves the stored receipts of every reserved item with error 0; a save failure propagates and
   * stops the loop.
   */
  @Override
  public void saveDocumentsAvas() throws Exception
  {
    for(int i = 0; i < avas.size(); i++)
    {
      Avas a = avas.get(i);
      saveDocuments(a.documentSeller, a.documentCustomer, a.cmd, a.authCode, a.started, 0);
    }
  }

  /**
   * A terminal error is reported through the handler as well as on the console, with a message
   * saying the connection itself works.
   */
  private void showResponseError()
  {
    if(responseError != null)
    {
      handler.doError(Nat.x(
        "Spojenie medzi počítačom a platobným terminálom je v poriadku,\nale terminál vrátil chybu: %1",
        responseError));
    }
  }

  private void finishWithoutPrint()
  {
    showResponseError();

    // The console is released so that later messages do not reach a dialog that has already
    // finished.
    console = null;
  }

  /**
   * Prints only the customer copies of the items, numbered e.g. "1/3", and only when print is
   * true.
   */
  private void finishWithPrintAvas(boolean print)
  {
    showResponseError();

    if(print)
    {
      for(int i = 0; i < avas.size(); i++)
      {
        Avas a = avas.get(i);
        String info = Nat.x(
          "Tlač %1/%2 potvrdenky pre zákazníka",
          i + 1,
          avas.size());
        printDocument(a.documentCustomer, info, false);
      }
    }

    console = null;
  }

  private void finishWithPrint(Cmd cmd, boolean print)
  {
    showResponseError();

    // The handler can turn off printing for card payments only.
    if(handler.noPrintPay() && (cmd == Cmd.CARD_PAY))
    {
      print = false;
    }

    if(print)
    {
      // The customer copy takes precedence, and the seller copy is printed only when there is no
      // customer copy; a paper feed is requested for the seller copy and for a standalone refund's
      // customer copy.
      if(responseDocumentCustomer.length() > 0)
      {
        printDocument(
          responseDocumentCustomer.toString(),
          Nat.x("Tlač potvrdenky pre zákazníka"),
          cmd == Cmd.CARD_REFUND_SOLO);
      }
      else if(responseDocumentSeller.length() > 0)
      {
        printDocument(
          responseDocumentSeller.toString(),
          Nat.x("Tlač potvrdenky pre obchodníka"),
          true);
      }
    }

    console = null;
  }

  /**
   * A print failure is logged only, so the operation's result is unaffected.
   */
  private void printDocument(
    String document,
    String info,
    boolean feed)
  {
    showOnConsole(Nat.x(info));
    log.write(info);

    String error = handler.doPrint(document, feed);

    if(error == null)
    {
      log.write(Nat.nox("Tlač prebehla úspešne"));
    }
    else
    {
      log.writeError(error);
    }
  }

  /**
   * Sends the close command only when a session exists on a socket without read/write errors; a
   * failed close is logged, and in every case the session state is cleared and the socket is
   * closed.
   */
  @Override
  public void endSession()
  {
    if(socket != null)
    {
      if(sessionId != null)
      {
        if(!socket.isErrroRW())
        {
          try
          {
            log.write(Nat.nox("Zatvorenie SESSION %1", sessionId));
            data.clear();
            sendCmdAndRecvAck(CMD_SESSION_CLOSE);
          }
          catch(Throwable e)
          {
            log.writeError(e);
          }
        }

      }
    }

    // Session state is dropped even when the close command was not sent or failed, so the next
    // operation starts a fresh session.
    sessionId = null;
    needRealize = false;
    lastCardAuthCodeForCancel = null;

    closeSocket();
  }

  private void closeSocket()
  {
    if(socket == null)
    {
      return;
    }

    try
    {
      log.write(Nat.nox("Zatvorenie pripojenia"));

      socket.close();
    }
    catch(Throwable e)
    {
      log.writeError(e);
    }

    socket = null;
  }

  /**
   * Any socket or session still present at this point counts as unfinished, so it is logged as an
   * error with an exception record before being ended.
   */
  @Override
  public void abortSession()
  {
    if((socket != null) || (sessionId != null))
    {
      String h = Nat.nox("Neukončená SESSION %1", sessionId);
      log.writeError(h);

      Exception e = new Exception(h);
      TngUtilities.exceptionLog(e);

      endSession();
    }
  }

  @Override
  public boolean needRealize()
  {
    return needRealize;
  }

  /**
   * Reverts the reserved items newest first and stops at the first error; only when every revert
   * succeeded is the payment stage closed with no items. The session ends and the list is cleared
   * in every case.
   */
  @Override
  public void unrealize(Consolable console)
  {
    try
    {
      String h =
        (!avas.isEmpty())
        ? Nat.nox("Zrušenie AVAS položiek, počet: %1", avas.size())
        : Nat.nox("Zrušenie");

      start(h, console);

      // Cleared here so that the checks after the loop see only errors from these reverts.
      responseError = null;

      for(int i = avas.size() - 1; i >= 0; i--)
      {
        Avas a = avas.get(i);
        log.write(Nat.nox(
          "Zrušenie %1/%2 položky, autorizačný kód: %3",
          i + 1,
          avas.size(),
          a.authCode));
        sendRemoveAvas(a.barcode, a.authCode);

        if(responseError != null)
        {
          break;
        }
      }

      if(responseError == null)
      {
        sendPaymentAndRecvRealizeNone();
      }
    }
    catch(Throwable e)
    {
      logAndShowError(e);
    }

    endSession();
    avas.clear();
  }

  /**
   * Confirms the session's payments and reserved items in one payment packet and expects an 'R'
   * answer; on success, or when there were no items, the session ends, otherwise it stays open and
   * the customer copies are not printed.
   */
  @Override
  public void realize(TerminalResultCmd res, Consolable console)
  {
    res.clear();

    try
    {
      String h =
        (!avas.isEmpty())
        ? Nat.nox("Potvrdenie AVAS položiek, počet: %1", avas.size())
        : Nat.nox("Ukončenie platieb");

      start(h, console);

      continueSession();

      // Payload example for two items: "000" FS "X2" FS "E" plus the first barcode FS "F" plus its
      // auth code, then the same pair for the second item.
      data.clear();
      addInt(data, 0, LEN_RESPCODE);
      data.add(FS);
      data.add('X');
      data.addIntAsString(avas.size());
      for(int i = 0; i < avas.size(); i++)
      {
        Avas a = avas.get(i);
        data.add(FS);
        data.add('E');
        data.add(a.barcode);
        data.add(FS);
        data.add('F');
        data.add(a.authCode);
      }

      sendCmdAndRecvAck(CMD_PAYMENT);

      // The answer is ACKed before its command char is checked, so an unexpected packet is still
      // acknowledged.
      char c = recvAnswerPacket();
      sendAck();

      if(c != CMD_REALIZE)
      {
        throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
      }

      evaluateAnswerRealize();

      if(responseError != null)
      {
        saveDocumentRealizedAvas(responseCode, responseError);
      }
      else
      {
        res.success = true;
        saveDocumentRealizedAvas(0, null);
      }
    }
    catch(Throwable e)
    {
      // A failure before the answer could be evaluated is saved as error code 666 together with
      // the exception text.
      saveDocumentRealizedAvas(666, TngUtilities.exceptionText(e));

      logAndShowError(e);
    }

    // With no items to confirm, the result is success even if the exchange failed.
    if(avas.isEmpty())
    {
      res.success = true;
    }

    // On failure the session and socket stay open, so the reserved items can still be reverted by
    // unrealize().
    if(res.success)
    {
      endSession();
    }

    finishWithPrintAvas(res.success);

    avas.clear();
  }



//==============================================================================


  @Override
  public void cardRevert(
    String authCode,
    BigDecimal amount,
    TerminalResultCmd res,
    Consolable console)
  {
    // The last successful card payment can be cancelled directly by its auth code; otherwise the
    // reversal is done as a new card transaction. authCode must be non-null.
    if(cancelLastTransaction(authCode, amount, res, console))
    {
      return;
    }

    TerminalResultPay r = new TerminalResultPay();

    // A positive amount is refunded; zero or a negative amount is charged as a payment of its
    // absolute value, so zero fails the payment's own check.
    if(amount.signum() > 0)
    {
      cardRefund(amount, null, r, console);
    }
    else
    {
      cardPay(amount.negate(), null, null, r, console);
    }

    res.success = r.success;
  }

  private boolean cancelLastTransaction(
    String authCode,
    BigDecimal amount,
    TerminalResultCmd res,
    Consolable console)
  {
    // Only the auth code of the immediately preceding successful payment qualifies; otherwise
    // false lets cardRevert() choose another path.
    if(!authCode.equals(lastCardAuthCodeForCancel))
    {
      return false;
    }

    try
    {
      res.clear();

      start(
        Nat.nox(
          "Zrušenie poslednej transakcie, AC: %1, suma: %2",
          lastCardAuthCodeForCancel,
          amount),
        console);

      amount = fixDecimals(Nat.x("Suma"), amount, 2);

      startOrContinueSession();

      initalizeDataTransaction(TXTYP_CARD_REVERT_LAST);
      data.add(FS);
      data.add('B');
      // Amounts go out as whole hundredths, e.g. 12.50 becomes "1250".
      data.add(amount.movePointRight(2).toString());
      data.add(FS);
      data.add('F');
      data.add(authCode);

      runCmd();

      res.success = responseError == null;
      saveDocumentsResponsed(Cmd.CARD_REVERT);
    }
    catch(Throwable e)
    {
      logAndShowError(e);
    }

    // The method returns true even when the cancel failed, because the failure is already reported
    // and the result object carries it.
    finishWithPrint(Cmd.CARD_REVERT, res.success);

    return true;
  }

  @Override
  public void cardPay(
    BigDecimal payWithCashback,
    BigDecimal cashback,
    String vs,
    TerminalResultPay res,
    Consolable console)
  {
    try
    {
      res.clear();

      // A zero cashback is treated as no cashback.
      if(cashback != null)
      {
        if(cashback.signum() == 0)
        {
          cashback = null;
        }
      }

      if(cashback == null)
      {
        start(Nat.nox("Platba kartou, suma: %1, vs: %2", payWithCashback, vs), console);
        if(payWithCashback.signum() < 1)
        {
          throw new Exception(Nat.x("Platba je záporná alebo nulová"));
        }
      }
      else
      {
        // payWithCashback is the total charged to the card, e.g. 50.00 with cashback 20.00 gives a
        // purchase of 30.00, sent as B5000 and C2000.
        BigDecimal pay = payWithCashback.subtract(cashback);
        start(
          Nat.nox(
            "Platba kartou, suma: %1, cashback %2, spolu %3, vs: %4",
            pay,
            cashback,
            payWithCashback,
            vs),
          console);
        if(pay.signum() < 1)
        {
          throw new Exception(Nat.x("Platba je záporná alebo nulová"));
        }

        cashback = fixDecimals(Nat.x("Suma caschback"), cashback, 2);
        if(cashback.signum() < 1)
        {
          throw new Exception(Nat.x("Suma cashback je záporná"));
        }
      }

      // The total is normalized to 2 decimals before sending, so a value with more decimals throws
      // here.
      payWithCashback = fixDecimals(Nat.x("Suma"), payWithCashback, 2);

      startOrContinueSession();

      initalizeDataTransaction(TXTYP_CARD_PAY);
      data.add(FS);
      data.add('B');
      data.add(payWithCashback.movePointRight(2).toString());

      if(cashback != null)
      {
        data.add(FS);
        data.add('C');
        data.add(cashback.movePointRight(2).toString());
      }

      runCmd();

      res.success = responseError == null;
      res.terminalId = terminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCustomerId;
      res.pinUsed = "1".equals(responsePinUsed);
      res.amount = responseAmount;

      saveDocumentsResponsed(Cmd.CARD_PAY);

      // A successful payment must be confirmed later, and it becomes the one payment that
      // cardRevert() can cancel by auth code.
      if(res.success)
      {
        needRealize = true;
        lastCardAuthCodeForCancel = res.authCode;

        if(responseAmount == null)
        {
          showOnConsole(
            Nat.x("Platba kartou prebehla ale terminál neposlal autorizovanú sumu"));
        }
        else
        {
          // compareTo ignores scale, so 12.5 and 12.50 match; a different charged amount is
          // reported as an error, but the payment stays successful.
          if(payWithCashback.compareTo(responseAmount) != 0)
          {
            logAndShowError(new TngMsgException(
              Nat.x("Z karty bola stiahnutá suma %1 pričom sa požadovala suma %2",
              responseAmount, payWithCashback)));
          }
        }
      }
    }
    catch(Throwable e)
    {
      logAndShowError(e);
    }

    finishWithPrint(Cmd.CARD_PAY, res.success);
  }

  @Override
  public void cardRefund(
    BigDecimal amount,
    String vs,
    TerminalResultPay res,
    Consolable console)
  {
    try
    {
      res.clear();

      start(Nat.nox("Návrat sumy na kartu, suma: %1, vs: %2", amount, vs), console);

      amount = fixDecimals(Nat.x("Suma"), amount, 2);
      if(amount.signum() < 1)
      {
        throw new Exception(Nat.x("Suma je záporná alebo nulová"));
      }

      startOrContinueSession();

      initalizeDataTransaction(TXTYP_CARD_REFUND);
      data.add(FS);
      data.add('B');
      data.add(amount.movePointRight(2).toString());

      runCmd();

      res.success = responseError == null;
      res.terminalId = terminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCustomerId;
      res.pinUsed = "1".equals(responsePinUsed);

      // Receipts are saved whether or not the refund succeeded.
      saveDocumentsResponsed(Cmd.CARD_REFUND);

      // A refund inside a session must be confirmed later by realize(), just like a payment.
      if(res.success)
      {
        needRealize = true;
      }
    }
    catch(Throwable e)
    {
      logAndShowError(e);
    }

    finishWithPrint(Cmd.CARD_REFUND, res.success);
  }

  @Override
  public void cardRefundSolo(
    BigDecimal amount,
    TerminalResultPay res,
    Consolable console)
  {
    try
    {
      res.clear();

      start(Nat.nox("Samostatný návrat sumy na kartu, suma: %1", amount), console);

      amount = fixDecimals(Nat.x("Suma"), amount, 2);
      if(amount.signum() < 1)
      {
        throw new Exception(Nat.x("Suma je záporná alebo nulová"));
      }

      // A standalone refund always opens its own session instead of joining one in progress.
      startSession();

      initalizeDataTransaction(TXTYP_CARD_REFUND);
      data.add(FS);
      data.add('B');
      data.add(amount.movePointRight(2).toString());

      runCmd();

      res.success = responseError == null;
      res.terminalId = terminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCustomerId;
      res.pinUsed = "1".equals(responsePinUsed);

      saveDocumentsResponsed(Cmd.CARD_REFUND_SOLO);

      if(res.success)
      {
        // A standalone refund closes its payment stage itself with an empty confirmation, so no
        // later realize() is needed.
        sendPaymentAndRecvRealizeNone();
      }
    }
    catch(Throwable e)
    {
      logAndShowError(e);
    }

    // The session ends before printing, whether the refund succeeded or not.
    endSession();
    finishWithPrint(Cmd.CARD_REFUND_SOLO, res.success);
  }


  @Override
  public void topUpReserve(
    String barcode,
    TerminalResultTopUp res,
    Consolable console)
  {
    try
    {
      res.clear();

      start(Nat.nox("Dobitie mobilu, čiarový kód: %1", barcode), console);

      if((barcode == null) || barcode.isEmpty())
      {
        throw new Exception(Nat.x("Nezadaný čiarový kód dobitia mobilu"));
      }

      startOrContinueSession();

      initalizeDataTransaction(TXTYP_AVAS_ADD);
      data.add(FS);
      data.add('E');
      data.add(barcode);

      runCmd();

      // On a terminal error only the receipts are saved; success must also carry an amount,
      // otherwise it is treated as a failure.
      if(responseError != null)
      {
        saveDocumentsResponsed(Cmd.TOPUP);
      }
      else
      {
        if(responseAmount == null)
        {
          throw new Exception(Nat.x("Platobný terminál neposlal sumu dobitia mobilu"));
        }

        res.success = true;
        res.terminalId = terminalId;
        res.authCode = responseAuthCode;
        res.phoneNumber = responseCustomerId;
        res.amount = responseAmount;

        // The reservation is recorded with its receipts and stays pending until realize() or
        // unrealize().
        addAvas(Cmd.TOPUP, barcode);
        needRealize = true;
      }
    }
    catch(Throwable e)
    {
      logAndShowError(e);
    }

    finishWithoutPrint();
  }

  @Override
  public void topUpRevert(
    String barcode,
    String authCode,
    TerminalResultCmd res,
    Consolable console)
  {
    try
    {
      res.clear();

      start(
        Nat.nox("Zrušenie dobitia mobilu, čiarový kód: %1, AC: %2", barcode, authCode),
        console);

      if((barcode == null) || barcode.isEmpty())
      {
        throw new Exception(Nat.x("Nezadaný čiarový kód storna dobitia mobilu"));
      }

      if((authCode == null) || authCode.isEmpty())
      {
        throw new Exception(Nat.x("Nezadaný autorizačný kód"));
      }

      // Only an item reserved in this session can be reverted here; anything else throws before
      // the terminal is contacted.
      Avas a = findAvas(barcode, authCode);
      if(a == null)
      {
        throw new Exception(Nat.x("Nerezervovaná AVAS služba"));
      }

      startOrContinueSession();

      sendRemoveAvas(barcode, authCode);

      res.success = responseError == null;
      if(res.success)
      {
        // The item is removed only after the terminal has confirmed the revert.
        avas.remove(a);
      }
    }
    catch(Throwable e)
    {
      logAndShowError(e);
    }

    finishWithoutPrint();
  }

  @Override
  public void topUpSolo(
    String provider,
    BigDecimal amount,
    TerminalResultTopUp res,
    Consolable console)
  {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void unikasaReserve(
    String barcode,
    TerminalResultUnikasa res,
    Consolable console)
  {
    try
    {
      res.clear();

      start(Nat.nox("Úhrada poštovej poukážky, čiarový kód: %1", barcode), console);

      if((barcode == null) || barcode.isEmpty())
      {
        throw new Exception(Nat.x("Nezadaný čiarový kód poukážky"));
      }

      if((axapayCode == null) || axapayCode.isEmpty())
      {
        throw new Exception(Nat.x("Nie je nakonfigurovaný kód služby AXAPAY"));
      }

      // Always opens a new session, so it cannot join payments already pending in another session.
      startSession();

      initalizeDataTransaction(TXTYP_AVAS_ADD);
      data.add(FS);
      data.add('E');
      data.add(axapayCode);
      // The service code is sent as the item, and the barcode waits for the terminal's data
      // request.
      externalData = barcode;

      runCmd();

      // The terminal must have asked for and received the barcode during the exchange; otherwise
      // the result is not trusted.
      if(externalData != null)
      {
        throw new Exception(Nat.x("Čiarový kód poukážky nebol odoslaný"));
      }

      if(responseError != null)
      {
        saveDocumentsResponsed(Cmd.CHEQUE);
      }
      else
      {
        if(responseAmount == null)
        {
          throw new Exception(Nat.x("Platobný terminál neposlal sumu šeku"));
        }

        res.success = true;
        res.authCode = responseAuthCode;
        res.issuer = responseOperatorId;
        res.amount = responseAmount;

        // The item is stored under the service code, not the barcode, and that code is what
        // realize() and unrealize() send for it.
        addAvas(Cmd.CHEQUE, axapayCode);
        needRealize = true;
      }
    }
    catch(Throwable e)
    {
      logAndShowError(e);
    }

    // Only a failed reservation ends the session here; a successful one waits for realize() or
    // unrealize().
    if(!res.success)
    {
      endSession();
    }

    finishWithoutPrint();
  }

  /**
   * Runs a request that has no payload fields in a session of its own, saves any receipts, ends
   * the session, then prints according to the flags.
   */
  private void singleCmd(
    Cmd cmd,
    String name,
    String txtyp,
    boolean printDocument,
    TerminalResultCmd res,
    Consolable console)
  {
    try
    {
      res.clear();

      start(name, console);

      startSession();

      initalizeDataTransaction(txtyp);

      runCmd();

      res.success = responseError == null;

      saveDocumentsResponsed(cmd);
    }
    catch(Throwable e)
    {
      logAndShowError(e);
    }

    endSession();

    boolean print = res.success && printDocument;

    // The daily closing prints even when it failed, presumably because its receipt is kept
    // regardless.
    if(cmd == Cmd.REPORT_DZ)
    {
      print = true;
    }

    finishWithPrint(cmd, print);
  }

  @Override
  public void mealPay(
    BigDecimal amount,
    String vs,
    TerminalResultPay res,
    Consolable console)
  {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }

  @Override
  public void mealRevert(
    String authCode,
    BigDecimal amount,
    TerminalResultCmd res,
    Consolable console)
  {
    logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
  }


//==============================================================================


  private static class Avas
  {
    /**
     * Operation the item was reserved under; its title is stored with the item's receipts.
     */
    private Cmd cmd;
    private long started;
    private String barcode;
    private String authCode;
    private String documentSeller;
    private String documentCustomer;
  }

  /**
   * Operations that can produce receipts; each title becomes the operation name of every receipt
   * saved for it.
   */
  private enum Cmd
  {
    TEST_AC(Nat.x("Test pripojenia autorizačného centra")),
    TEST_AVAS(Nat.x("Test pripojenia služby AVAS")),
    REPORT_DX(Nat.x("Prehľadová uzávierka terminálu")),
    REPORT_DZ(Nat.x("Denná uzávierka terminálu")),
    CARD_PAY(Nat.x("Platba bankovou kartou")),
    CARD_REVERT(Nat.x("Zrušenie platby bankovou kartou")),
    CARD_REFUND(Nat.x("Návrat sumy na bankovú kartu")),
    CARD_REFUND_SOLO(Nat.x("Samostatný návrat sumy na bankovú kartu")),
    TOPUP(Nat.x("Dobitie mobilu")),
    CHEQUE(Nat.x("Úhrada poštovej poukážky")),
    REALIZE(Nat.x("Potvrdenie AVAS položiek"));

    private final String title;

    Cmd(String title)
    {
      this.title = title;
    }
  }
}
