/*
 * Runs a card payment terminal over a TCP socket with a framed request/response protocol. Each
 * operation builds a data section in `data`, wraps it in a header carrying session and packet
 * counters, sends it and waits for an ACK. It then loops over incoming packets until a final
 * response arrives. The public operations share one socket, one `packet` buffer and the response
 * fields that `start` resets and the evaluate methods fill. Payments may continue an open session
 * and set `needRealize`; `realize` then sends the finish command and closes the session. Errors
 * are logged and passed to the `TerminalHandler` instead of being thrown.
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

public class TerminalPrintecBase implements Terminal
  {
    /**
     * Shown in `getInfo` and inserted into configuration and connection error messages.
     */
    public static final String NAME = Nat.nox("PRINTEC (PRTC02 protocol)");
    /**
     * Initial value of `port` until `setPort` replaces it.
     */
    public static final int DEF_PORT = 50000;
    
    /**
     * Written into every sent header and compared with the header of every received packet; a
     * received version lower than `PROTOCOL_VERSION` is refused.
     */
    private static final String PROTOCOL_NAME = "PRTC";
    private static final int PROTOCOL_VERSION = 2;
    
    /**
     * Configuration values: the setters turn empty strings into null, and `connect` refuses to
     * open a socket while any of host, application id or terminal id is null.
     */
    private String host;
    private int port = DEF_PORT;
    private String idApplication;
    private String terminalId;
    
    /**
     * Receives error reports, questions, immediate and normal print jobs, and saved documents.
     * `logAndShowError` calls it without a null check, so it must be set before any operation
     * runs.
     */
    private TerminalHandler handler;
    
    /**
     * Only decides whether `open` opens the log file; writes to `log` happen either way.
     */
    private boolean logging;
    /**
     * Becomes true only after `initialize` has completed a full session handshake; `close` clears
     * it first.
     */
    private boolean opened;

    public boolean isOpened() { return opened; }
    
    @Override
    public void open() throws Exception
      {
        try
          {
            // Closing first ends any session and socket left over from an earlier open, so a
            // reopen starts from a clean state.
            close();
            if (logging) log.open("printec");
            initialize();
            opened = true;
          }
        catch (Exception e)
          {
            // Unlike the operation methods, `open` rethrows after logging, so callers learn that
            // the terminal could not be initialised.
            log.writeError(e);
            throw e;
          }
      }
    
    public void close()
      {
        // `endSession` still tries to send the end command before the socket closes; the log is
        // closed last so those messages are still written.
        opened = false;
        endSession();
        log.close();
      }
    
    public String getName() { return NAME; }
    
    /**
     * Fixed capability flags. Every operation whose flag is false only reports an error through
     * `logAndShowError` and never contacts the terminal.
     */
    public boolean canLinkAC() { return true; }
    
    public boolean canLinkAVAS() { return false; }
    
    public boolean canCashback() { return true; }
    
    public boolean canRefundSolo() { return true; }

    public boolean canPayMeal() { return true; }   
    
    public boolean canUnikasa() { return false; }
    
    public boolean canTopUp() { return false; }
    
    public boolean canTopUpSolo() { return false; }
    
    public boolean canLastTransaction() { return false; }
    
    public boolean canActualize() { return false; }
   
    public void lastTransaction(TerminalResultCmd res, Consolable console)
      {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
      }
    
    public void actualize(TerminalResultCmd res, Consolable console)
      {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
      }
    
    /**
     * Builds one line per setting, in the same order as the header fields are configured.
     */
    public String getInfo()
      {
        String r = Nat.x("Model: %1", NAME);
        r += "\n" + Nat.x("Protokol: %1 %2", PROTOCOL_NAME, PROTOCOL_VERSION);
        r += "\n" + Nat.x("Host: %1", host);
        r += "\n" + Nat.x("Port: %1", port);
        r += "\n" + Nat.x("ID aplikácie: %1", idApplication);
        r += "\n" + Nat.x("ID terminálu: %1", terminalId);
        return r;
      }
    
    public void reportDX(TerminalResultCmd res, Consolable console)
      {
        // Both reports run through `singleCmd` with printing enabled, so each gets its own
        // session; a DZ report is printed even when it fails.
        singleCmd(Cmd.REPORT_DX, Nat.nox("Medzisúčet"), SUBCMD_REPORT_DX, true, res, console);
      }
    
    public void reportDZ(TerminalResultCmd res, Consolable console)
      {
        singleCmd(Cmd.REPORT_DZ, Nat.nox("Uzávierka"), SUBCMD_REPORT_DZ, true, res, console);
      }
        
    public void testLinkAC(TerminalResultCmd res, Consolable console)
      {
        // The connection test passes false for printing, so its receipt is saved but not printed.
        singleCmd(Cmd.TEST_AC, Nat.nox("Test linky AC"), SUBCMD_TEST_AC, false, res, console);
      }
    
    public void testLinkAVAS(TerminalResultCmd res, Consolable console)
      {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
      }
    
    private void start(String name, Consolable console)
      {
        // Sets the console that `showOnConsole` writes to; `finishWithPrint` and `finishRealize`
        // set it back to null at the end of the operation.
        this.console = console;
        timeStarted = System.currentTimeMillis();
        log.writeSeparator();
        log.write(name);
        showOnConsole(Nat.x("Odosielanie požiadavky"));
        // `responseError` is set only by `setResultError`. Because the code starts as OK and the
        // error as null here, the operations judge success by `responseError == null`.
        responseCode = RESPCODE_OK;
        responseError = null;
        responseAuthCode = null;
        responseCardBrand = null;
        responseCardType = null;
        responseCustomerId = null;
        responsePinUsed = null;
        responseAmount = null;
        // Emptied so that receipt pieces from the `P` fields of this operation alone accumulate in
        // these buffers.
        responseDocumentSeller.setLength(0);
        responseDocumentCustomer.setLength(0);
      }
    
    private void connect() throws Exception
      {
        log.write(Nat.nox("Vytvorenie spojenia %1:%2", host, port));
        // Configuration is validated before any network access, so a missing setting gives a
        // specific message instead of a socket failure.
        if (host == null)
          throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurovaný Host", NAME));
        if (idApplication == null)
          throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurované ID aplikácie", NAME));
        if (terminalId == null)
          throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurované ID terminálu", NAME));
        try
          {
            // `RECV_ACK_TIMEOUT` is handed to the socket constructor; any failure is rewrapped
            // with the terminal name and the original cause attached.
            socket = new TngSocket(host, port, RECV_ACK_TIMEOUT);
          }
        catch (Throwable e)
          {
            throw new Exception(Nat.x("Nie je možné vytvoriť spojenie s platobným terminálom %1", NAME), e);
          }
      }
    
    private void initialize() throws Exception
      {
        // Passing a null console keeps the handshake silent. Opening and then ending a session
        // proves that the terminal answers with a matching header.
        start(Nat.nox("Inicializácia"), null);
        startSession();
        endSession();
      }
    
    /**
     * Empty input becomes null, so `connect` reports the missing value rather than sending an
     * empty field.
     */
    public void setHost(String host) { this.host = TngUtilities.emptyToNull(host); }
    
    public void setPort(int port) { this.port = port; }
    
    public void setIdApplication(String appId) { idApplication = TngUtilities.emptyToNull(appId); }
    
    public void setIdTerminal(String terminalId) { this.terminalId = TngUtilities.emptyToNull(terminalId); }
    
    public void setHandler(TerminalHandler handler) { this.handler = handler; }
    
    public void setLogging(boolean logging) { this.logging = logging; }
    
    // Protocol realization
    
    private enum Cmd
      {
        /**
         * The title becomes the operation text of each saved `TerminalDocument`; `finishWithPrint`
         * and `singleCmd` also change their printing behaviour for specific constants.
         */
        TEST_AC(Nat.x("Test pripojenia autorizačného centra")),
        REPORT_DX(Nat.x("Prehľadová uzávierka terminálu")),
        REPORT_DZ(Nat.x("Denná uzávierka terminálu")),
        CARD_PAY(Nat.x("Platba bankovou kartou")),
        CARD_REVERT(Nat.x("Zrušenie platby bankovou kartou")),
        CARD_REFUND(Nat.x("Návrat sumy na bankovú kartu")),
        CARD_REFUND_SOLO(Nat.x("Samostatný návrat sumy na bankovú kartu")),
        MEAL_PAY(Nat.x("Platba stravnou kartou"));

        private Cmd(String title) { this.title = title; }

        private final String title;
      };

    /**
     * STX opens a packet, ETX closes the data and is followed by one CRC byte, and FS separates
     * data fields. ACK, NAK and BUSY are single-byte replies to a sent packet. BUSY and ESC share
     * one code: as a lone reply byte it means busy, and as an option in an input answer it means
     * the user escaped.
     */
    private static final char STX = '\2';
    private static final char ETX = '\3';
    private static final char ACK = '\6';
    private static final char NAK = '\25';
    private static final char BUSY = '\33';
    private static final char ESC = '\33';
    private static final char FS = '\34';
    
    /**
     * Wait for the single reply byte after sending a packet.
     */
    private static final int RECV_ACK_TIMEOUT = 3000; // msec
    /**
     * Wait for the first byte of a response packet, unless a `T` field has set
     * `recvPacketTimeoutCustom`.
     */
    private static final int RECV_PACKET_TIMEOUT = 35000; // msec
    /**
     * Gap allowed between bytes inside a packet once it has started; it is also used to drain
     * leftover input.
     */
    private static final int NEXT_BYTE_TIMEOUT = 64; // msec
    /**
     * Deadline for the handler's immediate print, checked after the print returns.
     */
    private static final int PRINT_IMMEDIATE_TIMEOUT = 180000; // msec
    
    /**
     * One-shot override of the first-byte timeout in milliseconds, set from a `T` field.
     * `recvAnswerPacket` uses it once and resets it to 0.
     */
    private int recvPacketTimeoutCustom;
    
    /**
     * Null whenever there is no connection; `closeSocket` resets it and `connect` creates it.
     */
    private TngSocket socket;
    /**
     * Shared buffer for both the packet being sent and the packet received. The `getAnswer`
     * methods read the last received packet from it, so their values are valid only until the next
     * send or receive.
     */
    private final TngBytes packet = new TngBytes(256, 65536);
    /**
     * Data section of the next outgoing packet: commands fill it and `sendCmd` copies it between
     * the header and ETX.
     */
    private final TngBytes data = new TngBytes(128, 512);
    
    private final TngLogFile log = new TngLogFile();    
    
    /**
     * Results of the current operation, filled by the evaluate methods and read by the public
     * operations after `runCmd`.
     */
    private int responseCode;
    private String responseError;
    private String responseAuthCode;
    private String responseFCode;
    private String responseCardBrand;
    private String responseCardType;
    private String responseCustomerId;
    private String responsePinUsed;
    private BigDecimal responseAmount;
    private final StringBuilder responseDocumentSeller = new StringBuilder();
    private final StringBuilder responseDocumentCustomer = new StringBuilder();
    /**
     * True after a successful payment or refund left the session open for `realize`;
     * `startSession` and `endSession` clear it.
     */
    private boolean needRealize;
    
    /**
     * A `sessionId` of 0 means no open session. `packetId` counts packets in both directions.
     * `taskId` is a random per-transaction id that the terminal must echo in its `I` field.
     */
    private int sessionId;
    private int packetId;
    private String taskId;
    
    /**
     * Time the first byte of the last packet arrived; an input request's answer deadline counts
     * from it.
     */
    private long timePackedReceived;
    private long timeStarted;
    private Consolable console;
    
    /**
     * Command byte stored at header offset 7; `recvAnswerPacket` returns it for received packets.
     */
    private static final char CMD_START_RQ = 'S';
    private static final char CMD_START_RSP = 'R';
    private static final char CMD_END = 'E';
    private static final char CMD_RQ_SRV = '0';
    private static final char CMD_RSP_SRV = '1';
    private static final char CMD_INFO = '2';
    private static final char CMD_RQ_IN = '3';
    private static final char CMD_RSP_IN = '4';
    private static final char CMD_FINISH = 'F';
    private static final char CMD_COMPLETE = 'C';
    
    /**
     * Two-character subcommand written after the command byte.
     */
    private static final String SUBCMD_TEST_AC = "CL";
    private static final String SUBCMD_REPORT_DX = "AS";
    private static final String SUBCMD_REPORT_DZ = "AT";
    private static final String SUBCMD_CARD_PAY = "CP";
    private static final String SUBCMD_CARD_REFUND = "CR";
    private static final String SUBCMD_CARD_REVERT_LAST = "CC";
    
    /**
     * Header size is 1+4+2+1+2+16+16+4+4+4 = 54 characters, so data starts at 54. ETX and CRC add
     * 2, giving 56 for a packet with no data.
     */
    private static final int OFFSET_DATA = 54;
    private static final int LEN_EMPTY_PACKET = 56;
    
    private static final int RESPCODE_OK = 0;
    
    //zrusenie poslednej tranzakcie
    private String lastCardAuthCodeForCancel;
    /**
     * Auth and F codes of the last successful card and meal payment in this session, keyed by card
     * type. `cancelLastTransaction` uses them to cancel directly; session start and end clear
     * them.
     */
    private String lastCardFCodeForCancel;
    private String lastMealAuthCodeForCancel;
    private String lastMealFCodeForCancel;
    
    

    private void runCmd(String subcmd) throws Exception
      {
        // A service request is acknowledged first, then `recvResponse` handles info and input
        // packets until the final response.
        sendCmdAndRecvAck(CMD_RQ_SRV, subcmd);
        recvResponse();
      }
    
    private void sendCmdAndRecvAck(char cmd, String subcmd) throws Exception
      {
        sendCmd(cmd, subcmd);
        recvAnswerAck();
      }
    
    private void sendRspInAndRecvAck(char option) throws Exception
      {
        // Builds the answer to an input request: for taskId "AB12CD34" and option '1' the data is
        // "IAB12CD34", FS, "V1", FS, "R0000".
        data.clear();
        data.add('I');
        data.add(taskId);
        data.add(FS);
        data.add('V');
        data.add(option);
        data.add(FS);
        data.add('R');
        data.add("0000");
        sendCmdAndRecvAck(CMD_RSP_IN, "00");
      }
    
    private void recvResponse() throws Exception
      {
        // Loops until a packet ends the exchange; info and input requests can arrive any number of
        // times before it.
        while (true)
          {
            char c = recvAnswerPacket();
            
            // The session start response carries no task fields, so it is acknowledged without
            // evaluation.
            if (c == CMD_START_RSP)
              {
                sendAck();
                return;
              }
            
            if (c == CMD_RSP_SRV)
              {
                // Evaluated before the ACK, so when evaluation throws no ACK is sent for the
                // response.
                evaluateAnswerResponse();
                sendAck();
                return;
              }
            
            if (c == CMD_INFO)
              {
                // Info packets are acknowledged before evaluation, so a long print or display step
                // does not delay the ACK.
                sendAck();
                evaluateAnswerInfo();
                continue;
              }
            
            if (c == CMD_RQ_IN)
              {
                // The ACK must go out before `evaluateAnswerRqIn` sends its own answer packet and
                // waits for that packet's ACK.
                sendAck();
                evaluateAnswerRqIn();
                continue;
              }
            
            // Any other command byte aborts the operation; the caller logs and reports the error.
            throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
          }
      }
    
    private void recvComplete() throws Exception
      {
        // Used by `realize` after the finish command: info packets may come first, and only a
        // complete packet ends the loop.
        while (true)
          {
            char c = recvAnswerPacket();
            
            if (c == CMD_COMPLETE)
              {
                sendAck();
                evaluateAnswerComplete();
                return;
              }
                        
            if (c == CMD_INFO)
              {
                sendAck();
                evaluateAnswerInfo();
                continue;
              }
            
            throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
          }
      }
    
    private void sendCmd(char cmd, String subcmd) throws Exception
      {
        // The counter rises for every sent packet and every received packet. After the start
        // request with id 1 the terminal's answer must carry id 2, and the next request uses id 3.
        ++packetId;
        packet.clear();
        packet.add(STX);
        // Header layout in order: protocol name (offset 1), version (5), command (7), subcommand
        // (8), application id (10), terminal id (26), session id (42), packet id (46), data length
        // (50), then data from 54.
        addString(packet, PROTOCOL_NAME, 4);
        addInt(packet, PROTOCOL_VERSION, 2);
        packet.add(cmd);
        addString(packet, subcmd, 2);        
        addString(packet, idApplication, 16);
        addString(packet, terminalId, 16);
        addInt(packet, sessionId, 4);
        addInt(packet, packetId, 4);
        // The length counts only the data section; for example, 20 data characters give "0020" and
        // a 76-character packet.
        addInt(packet, data.length(), 4);
        packet.add(data);
        packet.add(ETX);
        // The CRC covers every byte after STX up to and including ETX, and is appended as the last
        // byte.
        packet.add(calcCrc(packet, packet.length()));
        sendPacket();
      }
    
    private void sendPacket() throws Exception
      {
        // The packet is logged before sending, so a failed send still leaves the outgoing bytes in
        // the log.
        log.writeDataSend(packet);
        try
          {
            socket.sendAndFlush(packet);
          }
        catch (Throwable e)
          {
            throw new Exception(Nat.x("Chyba pri vysielaní do platobného terminálu"), e);
          }
      }
    
    private void sendAck() throws Exception
      {
        // A bare ACK has no header and does not advance `packetId`.
        try
          {
            log.writeDataSend(ACK);
            socket.sendAndFlush(ACK);
          }
        catch (Throwable e)
          {
            throw new Exception(Nat.x("Chyba pri vysielaní do platobného terminálu"), e);
          }
      }
    
    /**
     * Left-aligns and pads with spaces: "AB" in size 4 becomes "AB" plus two spaces. A string
     * longer than `size` throws instead of being cut.
     */
    private void addString(TngBytes packet, String str, int size) throws Exception
      {
        int n = size - str.length();
        if (n < 0)
            throw new Exception(Nat.x("Reťazec %1 je dlhší ako %2 znakov", str, size));
        packet.add(str);
        for (int i = 0; i < n; ++i)
            packet.add(' ');
      }
    
    /**
     * Right-aligns with leading zeros: 37 in size 4 becomes "0037", and 12345 in size 4 throws.
     */
    private void addInt(TngBytes packet, int value, int size) throws Exception
      {
        String str = Integer.toString(value);
        int n = size - str.length();
        if (n < 0)
            throw new Exception(Nat.x("Číslo %1 je dlhšie ako %2 znakov", str, size));
        for (int i = 0; i < n; ++i)
            packet.add('0');
        packet.add(str);
      }
    
    private void recvAnswerAck() throws Exception
      {
        try
          {
            // The sent bytes are saved because the loop reuses `packet` to read the reply; after
            // NAK or BUSY they are restored and sent again unchanged, with the same packet id.
            packet.saveData();
            
            int repeat = 0;
            
            while (true)
              {
                packet.clear();
                char c = readCharToPacket(RECV_ACK_TIMEOUT);
                
                if (c == ACK)
                    return;
                
                if (c == NAK)
                  {
                    // NAK and BUSY share the `repeat` counter: a fourth NAK fails, and BUSY allows
                    // up to 150 waits of 500 ms, about 75 seconds.
                    if (++repeat > 3)
                        throw new Exception(Nat.x("Presiahnutý maximálny počet opakovaní"));
                    log.writeDataRecv(packet);
                  }
                else if (c == BUSY)
                  {
                    if (++repeat > 150) // 75 sec max
                      {
                        // `endSession` and `continueSession` test `socket.isErrroRW()` before
                        // reusing the connection, so they see this mark.
                        socket.setErrorRW();
                        throw new Exception(Nat.x("Platobný terminál je zaneprázdnený"));
                      }
                    log.writeDataRecv(packet);
                    if (repeat == 1)
                        showOnConsole(Nat.x("Platobný terminál je zaneprázdnený"));
                    Thread.sleep(500);
                  }
                else
                  {
                    // Drains whatever else arrived into `packet` so the whole unexpected reply
                    // reaches the log in the finally block.
                    readAllDataSafe();
                    // packet ma informativny charakter
                    throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakávalo sa ACK, NAK alebo BUSY"));
                  }
                packet.restoreData();
                sendPacket();
              }
          }
        finally
          {
            // Runs on every exit, so the reply byte or the drained input is always logged.
            log.writeDataRecv(packet);
          }
      }
    
    private char recvAnswerPacket() throws Exception
      {
        try
          {
            packet.clear();
            // A custom timeout from the last `T` field applies to this first byte only, and is
            // reset to 0 right after.
            int firstByteTimeout = recvPacketTimeoutCustom > 0 ? recvPacketTimeoutCustom : RECV_PACKET_TIMEOUT;
            char c = readCharToPacket(firstByteTimeout);
            recvPacketTimeoutCustom = 0;
            timePackedReceived = System.currentTimeMillis();
            
            // A lone control byte where a message is expected is an error.
            if (c == ACK || c == NAK || c == BUSY)
              {
                throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakávala sa správa"));
              }
            
            // Reads with the short inter-byte timeout until ETX, then one more byte for the CRC.
            do
                c = readCharToPacket(NEXT_BYTE_TIMEOUT);
            while (c != ETX);
            c = readCharToPacket(NEXT_BYTE_TIMEOUT);
            // Advanced before `checkAnswer` so it matches the id the terminal must have used for
            // its reply.
            ++packetId;
            checkAnswer();
            // Offset 7 holds the command byte that the receive loops dispatch on.
            return packet.charAt(7);
          }
        finally
          {
            log.writeDataRecv(packet);
          }
      }
    
    private void checkAnswer() throws Exception
      {
        int packetLength = packet.length();
        // Checks run in this order: minimum length, CRC, STX, ETX, then the header fields, and
        // finally whether the declared data length matches the actual length.
        if (packetLength < LEN_EMPTY_PACKET)
          throw new Exception(Nat.x("Prijatá odpoveď je krátka"));
        
        char crc1 = packet.charAt(packetLength - 1);
        // The CRC is recomputed over the bytes between STX and the CRC byte and compared with the
        // received CRC.
        char crc2 = calcCrc(packet, packetLength - 1);
        if (crc1 != crc2)
          throw new Exception(Nat.x("Prijatá odpoveď má chybné CRC"));
        
        if (packet.charAt(0) != STX)
          throw new Exception(Nat.x("Prijatá odpoveď nezačína s STX"));
        
        if (packet.charAt(packetLength - 2) != ETX)
          throw new Exception(Nat.x("Prijatá odpoveď nekončí s ETX"));          
        
        String h;
        int v;
        
        h = getAnswerStr("PROTOCOL NAME", 1, 4);
        if (!h.equals(PROTOCOL_NAME))
          throw new Exception(Nat.x("Prijatá odpoveď je protokolu %1, požaduje sa protokol %2", h, PROTOCOL_NAME));
        
        v = getAnswerInt("PACKET ID", 5, 2);
        // A newer version from the terminal is accepted; only a lower one is refused.
        if (v < PROTOCOL_VERSION)
          throw new Exception(Nat.x("Prijatá odpoveď je pre protokol verzie %1, požaduje sa verzia aspoň %2", v, PROTOCOL_VERSION));
        
        h = getAnswerStr("TERMINAL ID", 10, 16);
        if (!h.equals(terminalId))
          throw new Exception(Nat.x("Prijatá odpoveď je z TERMINAL ID %1, požaduje sa ID %2", h, terminalId));
        
        h = getAnswerStr("APP ID", 26, 16);
        if (!h.equals(idApplication))
          throw new Exception(Nat.x("Prijatá odpoveď je pre APP ID %1, požaduje sa ID %2", h, idApplication));
        
        int s = getAnswerInt("SESSION ID", 42, 4);
        if (s != sessionId)
          throw new Exception(Nat.x("Prijatá odpoveď je pre SESSION ID %1, požaduje sa ID %2", s, sessionId));
        
        int p = getAnswerInt("PACKET ID", 46, 4);
        if (p != packetId)
          throw new Exception(Nat.x("Prijatá odpoveď má PACKET ID %1, požaduje sa ID %2", p, packetId));
        
        int len = getAnswerInt("DATA LENGTH", 50, 4);
        // For example, a declared length of 20 requires exactly 76 received characters.
        if (len + LEN_EMPTY_PACKET != packetLength)
          throw new Exception(Nat.x("Prijatá odpoveď má chybnú dĺžku"));
      }
    
    private void evaluateAnswerComplete() throws Exception
      {
        // A missing `R` field gives -1, so an absent code counts as failure.
        responseCode = getAnswerFieldInt('R', -1);
        if (responseCode != RESPCODE_OK)
          {
            setResultError(Nat.x("Niektoré rezervácie sa nezrealizovali"));
            return;
          }
        
        // Any non-empty `X` field marks the completion as failed even though `R` was OK.
        String x = getAnswerFieldText('X');
        if (x != null)
          {
            // Set to 9999 so the error text and saved documents carry a non-OK code.
            responseCode = 9999;
            setResultError(Nat.x("Niektoré rezervácie sa nezrealizovali"));
            return;
          }
        
        log.write(Nat.nox("Operácia úspešná"));
      }
    
    private void setResultData() throws Exception
      {
        log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));
        // Each field is read from the same final response packet; a missing field leaves the value
        // null.
        responseAuthCode = getAnswerFieldStr('A');
        if (responseAuthCode != null)
          {
            responseAuthCode = responseAuthCode.trim();
            // A blank auth code falls back to `taskId`, so receipts and cancel data still have a
            // key to match later.
            if (responseAuthCode.isEmpty())
                responseAuthCode = taskId;
          }
        responseFCode = getAnswerFieldStr('F');
        responseCardBrand = getAnswerFieldText('b');
        responseCardType = getAnswerFieldStr('O');
        responseCustomerId = getAnswerFieldStr('d');
        // The `C` field is in hundredths, for example "12345" becomes 123.45.
        responseAmount = getAnswerFieldNum2Decimals('C');
        responsePinUsed = getAnswerFieldStr('p');
      }
    
    private String cardCodeFromCustomerId()
      {
        // Keeps the part before the first comma, trimmed. "1234 ,NAME" gives "1234", and text with
        // no comma comes back trimmed whole. If the comma is the first character, `p` is 0 and the
        // whole trimmed text is returned as well.
        String h = responseCustomerId;
        
        if (TngUtilities.isEmpty(h))
          return null;
        
        int p = h.indexOf(',');
        if (p < 1)
          return h.trim();
        
        h = h.substring(0, p).trim();
        if (TngUtilities.isEmpty(h))
          return null;
        
        return h;
      }
    
    private void setResultError(String msg)
      {
        // A null message becomes a generic text. Code 5 with message "Declined" gives "[5]
        // Declined", which is logged and shown on the console.
        msg = msg == null ? Nat.x("Popis chyby nie je známy") : messageToClearText(msg);
        responseError = Nat.nox("[%1] %2", responseCode, msg);
        log.writeError(responseError);
        showOnConsole(Nat.x("Chyba: %1", responseError));
      }
    
    private void evaluateAnswerBase() throws Exception
      {
        // Every info and service response must belong to the current task.
        checkCurrentTaskId();

        int t = getAnswerFieldInt('T', -1);
        // A `T` field announces how long the terminal needs before its next packet. 0 means 120
        // seconds, and T=45 gives a 45000 ms wait for the next first byte.
        if (t >= 0)
          {
            if (t == 0)
                t = 120;
            recvPacketTimeoutCustom = t * 1000;
            log.write(Nat.nox("Ďalší paket príde do %1 sekúnd", t));
          }

        // Display text from `D` is joined into sentences and shown on the console.
        displayMessage(getAnswerFieldText('D'), true);
        
        String p = getAnswerFieldText('P');
        if (p != null)
          {
            // A `P` field is a receipt piece. `x` picks the seller (M) or customer (C) buffer, and
            // `f` set to Y prints it immediately instead of collecting it; any other values throw.
            String x = getAnswerFieldStr('x');
            if (!"M".equals(x) && !"C".equals(x)) throw new Exception(Nat.x("Terminál zaslal v poli 'x' chybnú hodnotu %1", x));
            boolean seller = "M".equals(x);
            
            String f = getAnswerFieldStr('f');
            if (!"Y".equals(f) && !"N".equals(f)) throw new Exception(Nat.x("Terminál zaslal v poli 'f' chybnú hodnotu %1", f));
            boolean force = "Y".equals(f);
            if (force)
                hookPrintImmediate(p);
            else
                resolveDocument(p, seller);
          }
      }
    
    private void evaluateAnswerResponse() throws Exception
      {
        evaluateAnswerBase();
        
        // The `m` text is shown as the error when `r` is not OK, or on the console when it is. A
        // missing `r` gives -1 and counts as an error.
        String m = getAnswerFieldText('m');
        responseCode = getAnswerFieldInt('r', -1);
        
        if (responseCode != RESPCODE_OK)
          {
            setResultError(m);
          }
        else
          {
            displayMessage(m, true);
            setResultData();
          }
      }
    
    private void evaluateAnswerInfo() throws Exception
      {
        evaluateAnswerBase();
      }
    
    private void checkCurrentTaskId() throws Exception
      {
        // Task packets are valid only after `initalizeDataTransaction` has set `taskId`; the
        // session start response skips this check because it is never evaluated.
        if (taskId == null)
          throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
        
        String t = getAnswerFieldStr('I');
        if (!taskId.equals(t))
          throw new Exception(Nat.x("Prijatá odpoveď je pre TASK ID %1, požaduje sa ID %2", t, taskId));
      }
    
    private void evaluateAnswerRqIn() throws Exception
      {
        checkCurrentTaskId();

        // An input request must give at least one second to answer; a missing `T` defaults to 0
        // and is refused.
        int t = getAnswerFieldInt('T', 0);
        if (t < 1)
          throw new Exception(Nat.x("Terminál zaslal otázku bez času na odpoveď"));
        
        log.write(Nat.nox("Odpoveď sa očakáva do %1 sekúnd", t));
        // The deadline counts from the arrival of the packet, so time spent before the prompt
        // appears is already used up.
        long timeEnds = timePackedReceived + (t * 1000);
        
        String msg = getAnswerFieldText('D');
        if (msg == null)
          throw new Exception(Nat.x("Terminál zaslal otázku bez textu"));
        
        String vol = getAnswerFieldText('V');
        if (vol == null)
          throw new Exception(Nat.x("Terminál zaslal otázku bez možnosti voľby"));
        
        // The chosen key, or ESC when the user escaped, is sent back at once as the input answer.
        char answer = showAsk(msg, vol, timeEnds);
        sendRspInAndRecvAck(answer);
      }
    
    private char showAsk(String msg, String vol, long timeEnds) throws Exception
      {
        // Strips commas from the key list: "1,2" becomes "12", one key per option.
        String vo = "";
        for (int i = 0; i < vol.length(); ++i)
          if (vol.charAt(i) != ',')
              vo += vol.charAt(i);
        
        msg = displayMessage(msg, false);
        // The last lines of the message are the options, one per key, and the lines before them
        // form the question. With lines "Continue?", "1-Yes", "2-No" and keys "12", `partsCnt` is
        // 1, the question is "Continue?" and the options are "Yes" and "No".
        String[] lines = TngUtilities.strTokenizeOrNull(msg, '\n');
        
        int partsCnt = lines.length - vo.length();
        // At least one question line must precede the options; otherwise the request is refused.
        if (partsCnt < 1)
          throw new Exception(Nat.x("Terminál zaslal otázku s chybným počtom volieb"));
        
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < partsCnt; ++i)
          {
            if (i != 0)
                buff.append(' ');
            buff.append(lines[i]);
          }
        
        String question = buff.toString();
        log.write(question);
        
        String[] options = new String[vo.length()];
        for (int i = 0; i < vo.length(); ++i)
          {
            String line = lines[partsCnt + i];
            // Each option line must start with its own key, in the same order as the key list.
            line = consolideOption(line, vo.charAt(i));
            if (line == null)
              throw new Exception(Nat.x("Terminál zaslal otázku s chybnou voľbou"));
            options[i] = line;
            log.write("<" + vo.charAt(i) + "> " + line);
          }
        
        // The handler shows the question and returns the key, with the deadline passed so it can
        // stop waiting in time.
        char key = hookAsk(question, options, vo, timeEnds);
        
        String h = Nat.x("Zvolená voľba: %1", key == '\0' ? "<ESC>" : key);
        log.write(h);
        showOnConsole(h);
        
        return key == '\0' ? ESC : key;
      }
    
    private String consolideOption(String option, char key)
      {
        // Needs the key, a dash and at least one more character: "2- No " with key '2' gives "No".
        // A line for another key, or one without the dash, gives null.
        if (option.length() < 3)
            return null;
        if (option.charAt(0) != key)
            return null;
        if (option.charAt(1) != '-')
            return null;
        option = option.substring(2).trim();
        return option;
      }
    
    private String getAnswerStr(String name, int offset, int size) throws Exception
      {
        // Bounds check first, then the padding spaces of the fixed-width header field are trimmed.
        if (packet.length() < offset + size)
          throw new Exception(Nat.x("Prijatá odpoveď neobsahuje hodnotu pre položku %1", name));
        String h = packet.substring(offset, offset + size).trim();
        return h;
      }
    
    private int getAnswerInt(String name, int offset, int size) throws Exception
      {
        String h = getAnswerStr(name, offset, size);
        // A value that `strToInt` turns into a negative number, including its -1 fallback, is
        // refused, so header numbers must be non-negative.
        int v = TngUtilities.strToInt(h, -1);
        if (v < 0)
          throw new Exception(Nat.x("Prijatá odpoveď má v položke %1 chybné číslo %2", name, h));
        return v;
      }
    
    /**
     * Finds a tagged field in the data section: fields are separated by FS and each starts with a
     * one-letter tag. In "I12345678", FS, "r000", FS, "mOK", looking up 'r' returns "000".
     */
    private String getAnswerFieldStr(char field) throws Exception
      {
        final int s0 = OFFSET_DATA;
        // `e_max` is the index of ETX, so the scan never reads the ETX or CRC bytes.
        final int e_max = packet.length() - 2;
        
        int s;
        for (s = s0; s < e_max; ++s)
          {
            // The first field has no FS before it and is matched at the very start of the data.
            if (s == s0 && packet.charAt(s) == field)
              {
                ++s; break;
              }
            if (packet.charAt(s) == FS && packet.charAt(s + 1) == field)
              {
                s += 2; break;
              }
          }
        
        // Reaching ETX means the tag was not found, so the result is null.
        if (s >= e_max) return null;
        
        int e = s;
        while (e < e_max && packet.charAt(e) != FS) ++e;
        
        // A tag with an empty value also gives null, the same as a missing field.
        if (s == e) return null;
        
        String h = packet.substring(s, e);
        return h;
      }
    
    private String getAnswerFieldText(char field) throws Exception
      {
        String h = getAnswerFieldStr(field);
        // Free-text fields are converted from Windows-1250 to Unicode; numeric and code fields use
        // `getAnswerFieldStr` directly.
        h = TngConversion.win1250ToUnicode(h);
        return h;
      }
    
    private int getAnswerFieldInt(char field, int def) throws Exception
      {
        String h = getAnswerFieldStr(field);
        // Only an absent field yields `def`; a present but malformed one throws.
        if (h == null)
            return def;
        int v = TngUtilities.strToInt(h, -1);
        if (v < 0)
          throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", field, h));
        return v;
      }
    
    private BigDecimal getAnswerFieldNum2Decimals(char field) throws Exception
      {
        String h = getAnswerFieldStr(field);
        if (h == null) return null;
        BigDecimal v;
        try
          {
            v = new BigDecimal(h);
            // The terminal sends hundredths, so "2500" becomes 25.00.
            v = v.movePointLeft(2);
          }
        catch (Exception e)
          {
            throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", field, h));
          }
        return v;
      }
    
    private char calcCrc(TngBytes buffer, int length)
      {
        char crc = '\0';
        
        // XOR of every byte from index 1 to `length - 1`. For the bytes 'A' (0x41), 'B' (0x42) and
        // ETX (0x03) the CRC is 0x41^0x42^0x03 = 0x00.
        for (int i = 1; i < length; ++i)
            crc ^= buffer.charAt(i);
        
        return crc;
      }
    
    private char readCharToPacket(int timeout) throws Exception
      {
        try
          {
            // Each character read is added to `packet` by the socket call, which keeps the receive
            // buffer in step with the parsing.
            return socket.recvChar(packet, timeout);
          }
        catch (SocketTimeoutException e)
          {
            throw new Exception(Nat.x("Platobný terminál %1 neodpovedá", NAME), e);
          }
        catch (Throwable e)
          {
            throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
          }
      }
    
    private void purgeInputStream() throws Exception
      {
        try
          {
            // Stale bytes from an earlier exchange are read away before a new command, so they are
            // not taken as its reply; anything drained is logged.
            packet.clear();
            socket.recvAllToTimeout(packet, NEXT_BYTE_TIMEOUT);
          }
        catch (Throwable e)
          {
            throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
          }
        finally
          {
            if (packet.length() > 0)
              {
                log.write(Nat.nox("Vyčítanie nadbytočných dát"));
                log.writeDataRecv(packet);
              }
          }
      }
    
    private void readAllDataSafe()
      {
        try
          {
            // Appends the rest of the input to `packet` for logging; errors are ignored because
            // the caller is already throwing.
            socket.recvAllToTimeout(packet, NEXT_BYTE_TIMEOUT);
          }
        catch (Throwable e) { /* safe */ }
      }
    
    private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws Exception
      {
        return fixDecimals(name, num, decimals, decimals);
      }
    
    /**
     * Null amounts are refused. The number goes through `shrinkDecimals` with `minDecimals`, and a
     * remaining scale above `maxDecinmals` throws; the single-count overload uses the same value
     * for both.
     */
    private BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecinmals) throws Exception
      {
        if (num == null)
            throw new Exception(Nat.x("Hodnota pre položku %1 nie je zadaná", name));
        num = TngUtilities.shrinkDecimals(num, minDecimals);
        if (num.scale() > maxDecinmals)
            throw new Exception(Nat.x("Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3", num, name, maxDecinmals));
        return num;
      }
    
    private String displayMessage(String msg, boolean joinlines)
      {
        if (msg == null)
            return null;
        
        // This one status text is not shown; callers treat the null return as no message.
        if (msg.equals(Nat.nox("tlacim")))
          {
            return null;
          }
        
        msg = messageToClearText(msg);
        
        StringBuilder buff = new StringBuilder();
        // Lines are trimmed and blank ones dropped. With `joinlines`, a line starting in lowercase
        // continues the previous one after a space, while a capitalised line starts a new line. So
        // "Insert" and "card" become "Insert card", but "Amount" and "Insert" stay on two lines.
        String[] lines = TngUtilities.strTokenizeOrNull(msg, '\n');
        if (lines == null)
            return null;
        for (int i = 0; i < lines.length; ++i)
          {
            String h = lines[i].trim();
            if (h.isEmpty())
                continue;
            if (buff.length() != 0)
                buff.append(joinlines && !Character.isUpperCase(h.charAt(0)) ? ' ' : '\n');
            buff.append(h);
          }
        msg = buff.toString();
        
        showOnConsole(msg);
        return msg;
      }
    
    private void showOnConsole(String text)
      {
        // No output when no operation is running, since the finish methods clear `console`.
        if (console != null)
            console.addText(text);
      }
    
    private void hookPrintImmediate(String doc) throws Exception
      {
        // The deadline is taken before printing; a handler that returns later than 180 seconds
        // still fails the operation afterwards.
        long timeEnds = System.currentTimeMillis() + PRINT_IMMEDIATE_TIMEOUT;
        showOnConsole(Nat.x("Tlač dokladu pre overenie podpisu"));
        log.write(Nat.x("Okamžitá tlač"));
        StringBuilder reformated = new StringBuilder();
        // An immediately printed piece goes only to the handler and is not added to the receipt
        // buffers.
        reformatDocument(doc, reformated);
        handler.doPrintImmediate(reformated.toString(), timeEnds);
        log.write(Nat.x("Okamžitá tlač prebehla úspešne"));
        if (System.currentTimeMillis() > timeEnds)
            throw new Exception(Nat.x("Tlačenie presiahlo stanovený čas"));
      }
    
    private char hookAsk(String question, String[] options, String keys, long timeEnds) throws Exception
      {
        char c = handler.doAsk(question, options, keys, timeEnds);
        // A '\0' from the handler means the user escaped, which is sent to the terminal as ESC.
        if (c == '\0') c = ESC;
        // An answer given after the deadline fails the operation, because the terminal would no
        // longer accept it.
        if (System.currentTimeMillis() > timeEnds)
            throw new Exception(Nat.x("Výber voľby presiahol stanovaný čas"));
        return c;
      }
    
    private void logAndShowError(Throwable e)
      {
        log.writeError(e);
        // Every reported failure reaches both the log and the handler, in that order.
        handler.doError(e);
      }
    
    private void resolveDocument(String doc, boolean seller) throws Exception
      {
        if (seller)
            reformatDocument(doc, responseDocumentSeller);
        else
            reformatDocument(doc, responseDocumentCustomer);
      }
    
    private boolean reformatDocument(String doc, StringBuilder addTo)
      {
        boolean completed = false;
        // A trailing "\e" marks the final piece of a receipt; it is cut off together with the
        // trailing spaces before the text is appended.
        doc = messageToRawText(doc);
        if (doc.endsWith("\\e"))
          {
            doc =  TngUtilities.strCutEnd(doc, 2);
            doc = TngUtilities.rightTrim(doc);
            completed = true;
          }
        
        // Leading empty lines are dropped only from the first piece placed in an empty buffer, so
        // later pieces keep their spacing.
        if (addTo.length() == 0)
            doc = removeBeginEmptyLines(doc);
        
        addTo.append(doc);
        return completed;
      }
    
    private String messageToClearText(String msg)
      {
        msg = messageToRawText(msg);
        msg = msg.trim();
        return msg;
      }
    
    private String messageToRawText(String msg)
      {
        // Turns each two-character sequence backslash-n into a real newline and every other
        // control character into '?'. The text "A\nB" followed by a tab becomes "A", newline,
        // "B?".
        StringBuilder h = new StringBuilder(msg.length());
        for (int i = 0; i < msg.length(); ++i)
          {
            char c = msg.charAt(i);
            if (c == '\\' && i + 1 < msg.length() && msg.charAt(i + 1) == 'n')
              {
                ++i;
                c = '\n';
              }
            
            if (c < ' ' && c != '\n') c = '?';
            
            h.append(c);
          }
        msg = h.toString();
        return msg;
      }
    
    private static String removeBeginEmptyLines(String text)
      {
        // `removeCount` moves past the last newline seen before the first visible character. "
        // \n\n  X" keeps "  X", and text with no visible character becomes "".
        int removeCount = 0;
        char c = 0;
        for (int i = 0; i < text.length(); ++i)
          {
            c = text.charAt(i);
            if (c > ' ')
                break;
            if (c == '\n')
                removeCount = i + 1;
          }
        if (c <= ' ')
            return "";
        if (removeCount == 0)
            return text;
        
        text = text.substring(removeCount);
        return text;
      }
    
    private void saveDocumentsResponsed(Cmd cmd)
      {
        try
          {
            // A saved document carries an error code only when the operation produced an error
            // message.
            int errorCode = responseError == null ? RESPCODE_OK : responseCode;
            String documentSeller = responseDocumentSeller.toString();
            String documentCustomer = responseDocumentCustomer.toString();
            saveDocuments(documentSeller, documentCustomer, cmd, responseAuthCode, timeStarted, errorCode);
          }
        catch (Throwable e)
          {
            // Saving failures are only logged, so a payment that already happened is not reported
            // as failed because of its receipt.
            log.writeError(e);
          }
      }
    
    private void saveDocuments(String docSeller, String docCustomer, Cmd cmd, String authCode, long started, int errorCode) throws Exception
      {
        // Seller and customer receipts are saved separately; an empty buffer is skipped.
        if (docSeller != null && !docSeller.isEmpty())
            saveDocument(docSeller, cmd, authCode, started,errorCode, true);
        if (docCustomer != null && !docCustomer.isEmpty())
            saveDocument(docCustomer, cmd, authCode, started,errorCode, false);
      }
    
    private void saveDocument(String doc, Cmd cmd, String authCode, long started, int errorCode, boolean seller) throws Exception
      {
        try
          {
            TerminalDocument document = new TerminalDocument();
            document.datetime = new Date(started);
            document.operation = cmd.title;
            document.body = doc;
            document.seller = seller;
            document.ac = authCode;
            // A successful result is stored as a null error; anything else is stored as the
            // numeric code in text form.
            document.error = errorCode == RESPCODE_OK ? null : Integer.toString(errorCode);
            handler.saveDocument(document);
          }
        catch (Throwable e)
          {
            throw new Exception(Nat.x("Chyba pri ukladaní potvrdenky"), e);
          }
      }
    
    // Session
    
    private void startOrContinueSession() throws Exception
      {
        // Payments reuse an open session so that several can be completed together by `realize`;
        // with no session they start one.
        if (sessionId == 0)
            startSession();
        else
            continueSession();
      }
    
    private void startSession() throws Exception
      {
        // Any session still open is logged as unfinished and ended before the new one starts.
        abortSession();
        connect();
        recvPacketTimeoutCustom = 0;
        data.clear();
        taskId = null;
        // `Math.random` gives [0,1), so the expression lies in 1..9999. It always fits the 4-digit
        // header field and is never 0, the value meaning no session.
        sessionId = 1 + (int)((10000 * Math.random()) % 9999);
        packetId = 0;
        needRealize = false;
        resetCancelData();
        log.write(Nat.nox("Otvorenie SESSION %1", sessionId));
        // Stale input is drained before the start request, and the start response must match the
        // new session id.
        purgeInputStream();
        sendCmdAndRecvAck(CMD_START_RQ, "00");
        recvResponse();
      }
    
    private void continueSession() throws Exception
      {
        recvPacketTimeoutCustom = 0;
        data.clear();
        
        log.write(Nat.nox("Pokračovanie v SESSION %1", sessionId));
        
        // The check follows the log line so that the attempted continuation is still recorded.
        if (sessionId == 0)
            throw new Exception(Nat.x("Neočakávané pokračovanie komunikácie"));
        
        // A missing or error-marked socket is replaced, keeping the session and packet ids so the
        // terminal sees the same session.
        if (socket == null || socket.isErrroRW())
          {
            log.write(Nat.nox("Obnovenie spojenia"));
            closeSocket();
            connect();
          }
        
        purgeInputStream();
      }
    
    private void sendPaymentAndRecvRealizeNone() throws Exception
      {
        data.clear();
        // The finish command with an `X` field; the single reply packet is received and
        // acknowledged without evaluation.
        data.add('X');
        sendCmdAndRecvAck(CMD_FINISH, "00");
        recvAnswerPacket();
        sendAck();
      }
    
    // Act
    
    public void saveDocumentsAvas() throws Exception
      {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
      }
    
    private void showResponseError()
      {
        // Tells the user the link works and the terminal itself refused, so it is not mistaken for
        // a connection problem.
        if (responseError != null)
            handler.doError(Nat.x("Spojenie medzi počítačom a platobným terminálom je v poriadku,\nale terminál vrátil chybu: %1", responseError));
      }
    
    private void finishRealize()
      {
        showResponseError();
        console = null;
      }
    
    private void finishWithPrint(Cmd cmd, boolean print)
      {
        showResponseError();
        // The handler can suppress printing for card payments only.
        if (handler.noPrintPay() && cmd == Cmd.CARD_PAY) print = false;
        if (print)
          {
            // The customer receipt takes precedence, and the seller receipt is printed only when
            // there is no customer receipt. `feed` is true for the seller receipt and for a solo
            // refund's customer receipt.
            if (responseDocumentCustomer.length() > 0)
                printDocument(responseDocumentCustomer.toString(), Nat.x("Tlač potvrdenky pre zákazníka"), cmd == Cmd.CARD_REFUND_SOLO);
            else if (responseDocumentSeller.length() > 0)
                printDocument(responseDocumentSeller.toString(), Nat.x("Tlač potvrdenky pre obchodníka"), true);
          }
        console = null;
      }
    
    private void printDocument(String doc, String info, boolean feed)
      {
        showOnConsole(Nat.x(info));
        log.write(info);
        // A non-null return is the handler's error text; it is only logged, so a failed print does
        // not change the result.
        String error = handler.doPrint(doc, feed);
        if (error == null)
            log.write(Nat.nox("Tlač prebehla úspešne"));
        else
            log.writeError(error);
      }
    
    public void endSession() // safe
      {
        // The end command is sent only over a healthy socket inside a session; all later state is
        // reset whether or not it succeeds.
        if (socket != null && sessionId != 0 && !socket.isErrroRW())
          {
            try
              {
                log.write(Nat.nox("Zatvorenie SESSION %1", sessionId));
                data.clear();
                sendCmdAndRecvAck(CMD_END, "00");
              }
            catch (Throwable e)
              {
                log.writeError(e);
              }
          }
        
        sessionId = 0;
        needRealize = false;
        resetCancelData();
        closeSocket();
      }
    
    public void abortSession() // safe
      {
        // Does nothing when no socket or session is left, so `startSession` can always call it
        // first.
        if (socket == null && sessionId == 0)
            return;
        String h = Nat.nox("Neukončená SESSION %1", sessionId);
        log.writeError(h);
        Exception e = new Exception(h);
        // The leftover session is also recorded through `exceptionLog`, with a stack trace showing
        // where it was found.
        TngUtilities.exceptionLog(e);
        endSession();
      }
    
    private void closeSocket() // safe
      {
        // Errors from closing are logged and the reference is cleared anyway, so a later `connect`
        // always starts fresh.
        if (socket == null)
            return;
        try
          {
            log.write(Nat.nox("Zatvorenie pripojenia"));
            socket.close();
          }
        catch (Throwable e)
          {
            log.writeError(e);
          }
        socket = null;
      }
    
    /**
     * Tells the caller that payments made with `startOrContinueSession` are waiting for `realize`
     * or `unrealize`.
     */
    public boolean needRealize()
      {
        return needRealize;
      }
    
    public void unrealize(Consolable console)
      {
        // Ends the session without the finish command, so the payments still pending on the
        // terminal are not confirmed by a finish packet.
        start(Nat.nox("Zrušenie"), console);
        endSession();
      }
    
    public void realize(TerminalResultCmd res, Consolable console)
      {
        res.clear();
        // Emptied before `start`, which empties them too, so a receipt from the completion flow
        // starts clean.
        responseDocumentSeller.setLength(0);
        responseDocumentCustomer.setLength(0);
        try
          {
            String h = Nat.nox("Ukončenie platieb");
            start(h, console);
            continueSession();
            // The finish command's data holds only the `X` tag, and the terminal's complete packet
            // decides whether the payments were realised.
            data.clear();
            data.add('X');
            sendCmdAndRecvAck(CMD_FINISH, "00");
            recvComplete();
          }
        catch (Throwable e)
          {
            logAndShowError(e);
          }
        res.success = true;
        // The session always ends here, whether or not completion succeeded.
        endSession();
        finishRealize();
      }
    
    // Core
    
    public void cardPay(BigDecimal payWithCashback, BigDecimal cashback, String vs, TerminalResultPay res, Consolable console)
      {
        try
          {
            res.clear();
            
            // A zero cashback is treated as none, so the 'c' field is sent only for a positive
            // amount.
            if (cashback != null && cashback.signum() == 0) cashback = null;
            
            if (cashback == null)
              {
                start(Nat.nox("Platba kartou, suma: %1, vs: %2", payWithCashback, vs), console);
                if (payWithCashback.signum() < 1)
                    throw new Exception(Nat.x("Platba je záporná alebo nulová"));
              }
            else
              {
                // `platba` is the purchase part: a total of 50.00 with 20.00 cashback gives 30.00,
                // and that part must be positive.
                BigDecimal platba = payWithCashback.subtract(cashback);
                start(Nat.nox("Platba kartou, suma: %1, cashback %2, spolu %3, vs: %4", platba, cashback, payWithCashback, vs), console);
                if (platba.signum() < 1)
                    throw new Exception(Nat.x("Platba je záporná alebo nulová"));
                cashback = fixDecimals(Nat.x("Suma caschback"), cashback, 2);
                if (cashback.signum() < 1)
                    throw new Exception(Nat.x("Suma cashback je záporná"));
              }
            
            // Two decimals make `movePointRight(2)` produce whole hundredths. With 50.00 total and
            // 20.00 cashback, C and M are both "5000" and c is "2000".
            payWithCashback = fixDecimals(Nat.x("Suma"), payWithCashback, 2);
            
            startOrContinueSession();
            initalizeDataTransaction();
            
            // suma celkom vratane cashbacku
            data.add(FS);
            data.add('C');
            data.add(payWithCashback.movePointRight(2).toString());
            
            // rovnaka suma aj v MEALSUM
            data.add(FS);
            data.add('M');
            data.add(payWithCashback.movePointRight(2).toString());
            
            // zvlast sa posle cashback ak je vacsi ako nula
            if (cashback != null)
              {
                data.add(FS);
                data.add('c');
                data.add(cashback.movePointRight(2).toString());
              }
            
            dataAddVs(vs);
            
            runCmd(SUBCMD_CARD_PAY);
            
            // The result fields are copied even on failure; `success` alone tells whether they are
            // valid.
            res.success = responseError == null;
            res.terminalId = terminalId;
            res.authCode = responseAuthCode;
            res.cardBrand = responseCardBrand;
            res.cardCode = cardCodeFromCustomerId();
            res.pinUsed = "Y".equals(responsePinUsed);
            res.amount = responseAmount;
            // Receipts are saved before printing, whatever the outcome.
            saveDocumentsResponsed(Cmd.CARD_PAY);
            
            if (res.success)
              {
                needRealize = true;
                // Storing the F code here lets a later revert with this auth code cancel the
                // payment directly.
                setCancelDataFromResponse();
                if (responseAmount == null)
                  {
                    showOnConsole(Nat.x("Platba kartou prebehla ale terminál neposlal autorizovanú sumu"));
                  }
                else if (payWithCashback.compareTo(responseAmount) != 0)
                  {
                    logAndShowError(new TngMsgException(Nat.x("Z karty bola stiahnutá suma %1 pričom sa požadovala suma %2", responseAmount, payWithCashback)));
                  }
              }
          }
        catch (Throwable e)
          {
            logAndShowError(e);
          }
        // Printing runs even after an exception, but only the success flag enables it.
        finishWithPrint(Cmd.CARD_PAY, res.success);
      }
    
    public void cardRefund(BigDecimal amount, String vs, TerminalResultPay res, Consolable console)
      {
        try
          {
            res.clear();
            start(Nat.nox("Návrat sumy na kartu, suma: %1, vs: %2", amount, vs), console);
            amount = fixDecimals(Nat.x("Suma"), amount, 2);
            if (amount.signum() < 1)
                throw new Exception(Nat.x("Suma je záporná alebo nulová"));
            
            startOrContinueSession();
            initalizeDataTransaction();
            
            // The refund sends only the amount in hundredths and the optional variable symbol.
            data.add(FS);
            data.add('C');
            data.add(amount.movePointRight(2).toString());
            
            dataAddVs(vs);
            
            runCmd(SUBCMD_CARD_REFUND);
            
            res.success = responseError == null;
            res.terminalId = terminalId;
            res.authCode = responseAuthCode;
            res.cardBrand = responseCardBrand;
            res.cardCode = cardCodeFromCustomerId();
            res.pinUsed = "Y".equals(responsePinUsed);
            saveDocumentsResponsed(Cmd.CARD_REFUND);
            
            if (res.success)
              {
                needRealize = true;
                // After a refund the stored cancel codes for that card type are dropped, so a
                // later revert uses a refund or payment instead of cancelling.
                clearCancelDataFromResponse();
              }
          }
        catch (Throwable e)
          {
            logAndShowError(e);
          }
        finishWithPrint(Cmd.CARD_REFUND, res.success);
      }
    
    public void cardRefundSolo(BigDecimal amount, TerminalResultPay res, Consolable console)
      {
        try
          {
            res.clear();
            start(Nat.nox("Samostatný návrat sumy na kartu, suma: %1", amount), console);
            amount = fixDecimals(Nat.x("Suma"), amount, 2);
            if (amount.signum() < 1)
                throw new Exception(Nat.x("Suma je záporná alebo nulová"));
            
            // A solo refund always opens its own session, and the session is ended below.
            startSession();
            initalizeDataTransaction();
            
            data.add(FS);
            data.add('C');
            data.add(amount.movePointRight(2).toString());
            
            runCmd(SUBCMD_CARD_REFUND);
            
            res.success = responseError == null;
            res.terminalId = terminalId;
            res.authCode = responseAuthCode;
            res.cardBrand = responseCardBrand;
            res.cardCode = cardCodeFromCustomerId();
            res.pinUsed = "Y".equals(responsePinUsed);
            saveDocumentsResponsed(Cmd.CARD_REFUND_SOLO);
            
            // On success the finish command is sent at once, so the refund is completed within
            // this session.
            if (res.success)
                sendPaymentAndRecvRealizeNone();
          }
        catch (Throwable e)
          {
            logAndShowError(e);
          }
        
        endSession();
        finishWithPrint(Cmd.CARD_REFUND_SOLO, res.success);
      }
    
    public void topUpReserve(String barcode, TerminalResultTopUp res, Consolable console)
      {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
      }
    
    public void topUpRevert(String barcode, String authCode, TerminalResultCmd res, Consolable console)
      {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
      }
    
    public void topUpSolo(String provider, BigDecimal amount, TerminalResultTopUp res, Consolable console)
      {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
      }
    
    public void unikasaReserve(String barcode, TerminalResultUnikasa res, Consolable console)
      {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
      }
    
    private void initalizeDataTransaction() throws Exception
      {
        // Each transaction gets a fresh 8-character task id, placed first in the data and checked
        // in every task reply.
        taskId = TngUtilities.randomString(8);
        data.clear();
        data.add('I');
        data.add(taskId);
      }
    
    private void dataAddVs(String vs) throws Exception
      {
        if (TngUtilities.isEmpty(vs))
            return;
        
        data.add(FS);
        data.add('S');
        // The variable symbol goes through `strRight` with 20 before it is added.
        data.add(TngUtilities.strRight(vs, 20));
      }
    
    private void singleCmd(Cmd cmd, String name, String subCmd, boolean printDocument, TerminalResultCmd res, Consolable console)
      {
        try
          {
            res.clear();
            start(name, console);
            // Single commands always start a fresh session and end it after the response.
            startSession();
            initalizeDataTransaction();
            runCmd(subCmd);
            res.success = responseError == null;
            saveDocumentsResponsed(cmd);
          }
        catch (Throwable e)
          {
            logAndShowError(e);
          }
        endSession();
        boolean print = res.success && printDocument;
        // The day-end report is printed even on failure, so the terminal's output is not lost.
        if (cmd == Cmd.REPORT_DZ) print = true;
        finishWithPrint(cmd, print);
      }
    
    public void mealPay(BigDecimal amount, String vs, TerminalResultPay res, Consolable console)
      {
        try
          {
            res.clear();
            start(Nat.nox("Platba stravnou kartou, suma: %1, vs: %2", amount, vs), console);
            // Unlike `cardPay`, the sign is checked before `fixDecimals`, and the `C` and `M`
            // fields carry the same amount.
            if (amount.signum() < 1)
                throw new Exception(Nat.x("Suma je záporná alebo nulová"));
            amount = fixDecimals(Nat.x("Suma"), amount, 2);
            
            startOrContinueSession();
            initalizeDataTransaction();

            data.add(FS);
            data.add('C');
            data.add(amount.movePointRight(2).toString());

            data.add(FS);
            data.add('M');
            data.add(amount.movePointRight(2).toString());
            
            dataAddVs(vs);
            runCmd(SUBCMD_CARD_PAY);
            
            res.success = responseError == null;
            res.terminalId = terminalId;
            res.authCode = responseAuthCode;
            res.cardBrand = responseCardBrand;
            res.cardCode = cardCodeFromCustomerId();
            saveDocumentsResponsed(Cmd.MEAL_PAY);
            
            if (res.success)
              {
                needRealize = true;
                setCancelDataFromResponse();
                if (responseAmount == null)
                  {
                    logAndShowError(new TngMsgException(Nat.x("Platba kartou prebehla ale terminál neposlal autorizovanú sumu")));
                  }
                else if (amount.compareTo(responseAmount) != 0)
                  {
                    logAndShowError(new TngMsgException(Nat.x("Z karty bola stiahnutá suma %1 pričom sa požadovala suma %2", responseAmount, amount)));
                  }
                // The terminal reports the card type in `O`; anything other than M means a bank
                // card paid, which is reported but still counted as success.
                if (!"M".equals(responseCardType))
                  {
                    logAndShowError(new TngMsgException(Nat.x("Miesto stravnej karty bola použitá banková karta")));
                  }
              }
          }
        catch (Throwable e)
          {
            logAndShowError(e);
          }
        finishWithPrint(Cmd.MEAL_PAY, res.success);
      }
    
    public void cardRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console)
      {
        if (cancelLastTransaction(authCode, amount, res, console))
            return;
        
        TerminalResultPay r = new TerminalResultPay();
        // Without cancel data, a positive amount is refunded and a negative one is charged back:
        // an amount of -10.00 becomes a card payment of 10.00.
        if (amount.signum() > 0)
            cardRefund(amount, null, r, console);
        else
            cardPay(amount.negate(), null, null, r, console);
        // Only the success flag is passed on; the payment details from `r` are dropped.
        res.success = r.success;
      }
    
    public void mealRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console)
      {
        if (cancelLastTransaction(authCode, amount, res, console))
            return;
        
        // Meal payments can be reversed only through the stored cancel data of the current
        // session.
        logAndShowError(new TngMsgException(Nat.x("Túto platbu stravnou kartou už nie je možné zrušiť")));
      }
    
    private boolean cancelLastTransaction(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console)
      {
        String fcode = null;
        
        // The auth code is compared with the last card payment first, then with the last meal
        // payment; an F code is needed to cancel.
        if (authCode.equals(lastCardAuthCodeForCancel))
            fcode = lastCardFCodeForCancel;
        else if (authCode.equals(lastMealAuthCodeForCancel))
            fcode = lastMealFCodeForCancel;
        
        if (TngUtilities.isEmpty(fcode))
            return false;
        
        try
          {
            res.clear();
            start(Nat.nox("Zrušenie poslednej transakcie, AC: %1, FC: %2, suma: %3", authCode, fcode, amount), console);
            amount = fixDecimals(Nat.x("Suma"), amount, 2);
            
            startOrContinueSession();
            initalizeDataTransaction();
            
            data.add(FS);
            data.add('C');
            // The cancel request repeats the amount in hundredths and names the transaction by its
            // F code.
            data.add(amount.movePointRight(2).toString());
            
            data.add(FS);
            data.add('F');
            data.add(fcode);
            
            runCmd(SUBCMD_CARD_REVERT_LAST);
            
            res.success = responseError == null;
            saveDocumentsResponsed(Cmd.CARD_REVERT);                        
          }
        catch (Throwable e)
          {
            logAndShowError(e);
          }
        finishWithPrint(Cmd.CARD_REVERT, res.success);
        // Returning true whenever a matching F code was found stops the callers' fallback, even
        // when the cancel itself failed.
        return true;
      }
    
    private void resetCancelData()
      {
        lastCardAuthCodeForCancel = null;
        lastCardFCodeForCancel = null;
        lastMealAuthCodeForCancel = null;
        lastMealFCodeForCancel = null;
      }
    
    private void setCancelDataFromResponse()
      {
        // A meal card (type M) and any other card keep separate slots, so one payment of each kind
        // can be cancelled.
        if ("M".equals(responseCardType))
          {
            lastMealAuthCodeForCancel = responseAuthCode;
            lastMealFCodeForCancel = responseFCode;
          }
        else
          {
            lastCardAuthCodeForCancel = responseAuthCode;
            lastCardFCodeForCancel = responseFCode;
          }
      }
    
    private void clearCancelDataFromResponse()
      {
        // Only the slot for the refunded card's type is cleared.
        if ("M".equals(responseCardType))
          {
            lastMealAuthCodeForCancel = null;
            lastMealFCodeForCancel = null;
          }
        else
          {
            lastCardAuthCodeForCancel = null;
            lastCardFCodeForCancel = null;
          }
      }
  }
