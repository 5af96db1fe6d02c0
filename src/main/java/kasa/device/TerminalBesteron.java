/*
 * Drives a card payment terminal over TCP: it frames requests, exchanges ACK/NAK handshakes,
 * parses replies and turns them into payment, refund, cancel and report results. The public
 * operations call start to reset per-operation state, open or continue a session, build a data
 * area with initalizeDataTransaction, send it with runCmd, then read the response fields and save
 * any receipts through the handler. The packet and data buffers, the session and transaction IDs
 * and the response fields are shared by all operations, so calls must not overlap. Payments and
 * refunds keep the session open between calls; reports, standalone refunds and open end it.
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
 * Terminal Besteron with AXA PRO 2.0 protocol over TCP
 */
public class TerminalBesteron implements Terminal {

    //--- Types

    public static final String NAME = Nat.nox("Besteron (AXA protocol)");

    /**
     * Port used until setPort is called; it is printed by getInfo and passed to the socket in
     * connect.
     */
    public static final int DEF_PORT = 15000;
    private static final String VERSION = "2.0";

    /**
     * These stay null until configured; connect refuses to run while any is null, and sendCmd pads
     * applicationId and terminalId to 16 characters in every packet header.
     */
    private String host, applicationId, terminalId;
    private int port = DEF_PORT;
    /**
     * opened is set only after open has run a full initialize, and close clears it before anything
     * else.
     */
    private boolean logging, opened;
    /**
     * Receives progress text during one operation; finishWithShowError clears it, and initialize
     * passes null, so nothing is shown while opening.
     */
    private Consolable console;
    private TerminalHandler handler;

    //--- Constants

    private static final char STX = 0x02;
    private static final char ETX = 0x03;
    private static final char ACK = 0x06;
    private static final char NAK = 0x15;
    /**
     * In the data area each optional field is this separator followed by a one-letter field code
     * and its value, for example FS 'B' "1250".
     */
    private static final char FS = 0x1C; // Field separator

    /**
     * Wait for the ACK or NAK after each sent packet; connect also passes it to the socket
     * constructor.
     */
    private static final int RECV_ACK_TIMEOUT = 3000; // 3s
    /**
     * Default wait for the first byte of a terminal message; an info packet with a T field can
     * replace it for the next packet only.
     */
    private static final int RECV_PACKET_TIMEOUT = 30000; // 30s
    /**
     * Allowed gap between bytes inside one message, also used to drain leftover input.
     */
    private static final int NEXT_BYTE_TIMEOUT = 64; // 64ms

    private int recvPacketTimeoutCustom; // custom timeout for one next packet, reset to zero after receive any packet
    private int recvPacketTimeoutCustomLast; // last custom timeout, used when terminal sends timeout 0

    //--- Variables

    private TngSocket socket;

    /**
     * One buffer serves both directions: sendCmd builds the outgoing frame here, and recvAnswerAck
     * saves it before reading so a NAK can restore and resend it.
     */
    private final TngBytes packet = new TngBytes(256, 65536); // buffer for send and receive messages
    /**
     * Holds only the data area of the current request; session open and close commands are sent
     * after it is cleared, so their DATA LENGTH is 0000.
     */
    private final TngBytes data = new TngBytes(128, 512); // buffer with data transaction
    private final TngLogFile log = new TngLogFile();

    private int responseCode;
    private String responseError, responseAuthCode, responseCardBrand;
    private String responseCustomerId, responseOperatorId, responsePinUsed;
    private BigDecimal responseAmount;
    private final StringBuilder responseDocumentSeller = new StringBuilder();
    private final StringBuilder responseDocumentCustomer = new StringBuilder();
    /**
     * Authorization code of a payment that may still be cancelled; it is set only after a
     * successful cardPay and cleared by runCmd, startSession and endSession, so only the payment
     * just made in the current session qualifies.
     */
    private String lastCardAuthCodeForCancel;

    /**
     * Null means no session; startSession sets a random 8-character value, every packet header
     * carries it and checkAnswer rejects replies with a different one.
     */
    private String sessionId;
    /**
     * Reset to 0 per session and incremented before each request, so the first request in a
     * session carries 00001; replies must echo the same number.
     */
    private int transactionId;
    /**
     * TXTYP of the request in progress, compared with the TXTYP echoed in every reply.
     */
    private String txtyp;
    /**
     * Start time of the current operation, stored as the timestamp of saved receipts.
     */
    private long timeStarted;

    //--- Protocol

    private static final char // CMD
            CMD_SESSION_OPEN = 'O',
            CMD_SESSION_CLOSE = 'C',
            CMD_REQUEST = '0',
            CMD_RESPONSE = '1',
            CMD_INFO = '2';
    //
    private static final String // TXTYP
            TXTYP_CARD_PAY = "P0",
            TXTYP_CARD_REFUND = "P1",
            TXTYP_CARD_REVERT_LAST = "P2",
            //
            TXTYP_REPORT_DX = "A1",
            TXTYP_REPORT_DZ = "A2",
            TXTYP_TEST_LINK_AC = "A3",
            //
            TXTYP_TEST = "99";

    /**
     * Header layout: STX(1) CMD(1) APP ID(16) TERMINAL ID(16) SESSION ID(8) DATA LENGTH(4) gives
     * the data at 46, and ETX plus CRC make an empty packet 48 bytes; the data area begins with
     * TXTYP(2) and TRANSACTION ID(5), so fields start at 53, and a response puts a 3-digit
     * RESPCODE there, moving its fields to 56.
     */
    private static final int
            OFFSET_DATA = 46,
            LEN_EMPTY_PACKET = 48,
            LEN_TXTYP = 2,
            LEN_IDTRNX = 5,
            LEN_RESPCODE = 3,
            RESPCODE_ERROR_MIN = 10,
            OFFSET_FIELDS_RESPONSE = 56,
            OFFSET_FIELDS_INFO = 53;

    //--- Basic

    @Override
    public boolean isOpened() {
        return opened;
    }

    @Override
    public void open() throws Exception {
        // Any failure is logged and rethrown, leaving opened false because close already cleared
        // it.
        try {
            // Close before re-open
            close();

            // Open log
            if (logging) log.open("besteron");

            // Initialize
            initialize();

            // Reached only after a session opened, the test exchange succeeded and the session was
            // closed again, so after open no session is held.
            opened = true;

        } catch (Exception e) {
            log.writeError(e);
            throw e;
        }
    }

    @Override
    public void close() {
        // Clearing opened first means a failing endSession still leaves the terminal marked
        // closed; endSession itself swallows errors.
        opened = false;
        endSession();
        log.close();
    }

    @Override
    public String getName() {
        return NAME;
    }

    //--- Features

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
        return false;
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
        return false;
    }

    @Override
    public boolean canActualize() {
        return false;
    }

    @Override
    public void lastTransaction(TerminalResultCmd res, Consolable console) {
        // Unsupported operations report the error through the handler and leave the result object
        // untouched, so its success stays at whatever value the caller gave it.
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
    }

    @Override
    public void actualize(TerminalResultCmd res, Consolable console) {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
    }

    //--- Info

    @Override
    public String getInfo() {
        String r = Nat.x("Model: %1", NAME);
        r += "\n" + Nat.x("Protokol: AXA PRO %1", VERSION);
        r += "\n" + Nat.x("Host: %1", host);
        r += "\n" + Nat.x("Port: %1", port);
        r += "\n" + Nat.x("ID aplikácie: %1", applicationId);
        r += "\n" + Nat.x("ID terminálu: %1", terminalId);
        return r;
    }

    //--- After work day

    @Override
    public void reportDX(TerminalResultCmd res, Consolable console) {
        // Reports go through singleCmd, which opens a fresh session, sends only TXTYP and
        // transaction ID, and ends the session afterwards.
        singleCmd(Cmd.REPORT_DX, Nat.nox("Medzisúčet"), TXTYP_REPORT_DX, res, console);
    }

    @Override
    public void reportDZ(TerminalResultCmd res, Consolable console) {
        singleCmd(Cmd.REPORT_DZ, Nat.nox("Uzávierka"), TXTYP_REPORT_DZ, res, console);
    }

    //--- Test

    @Override
    public void testLinkAC(TerminalResultCmd res, Consolable console) {
        // Same single-command path as the reports, with TXTYP A3.
        singleCmd(Cmd.TEST_AC, Nat.nox("Test linky AC"), TXTYP_TEST_LINK_AC, res, console);
    }

    @Override
    public void testLinkAVAS(TerminalResultCmd res, Consolable console) {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
    }

    //--- Misc communicatio stuff

    /**
     * Start external action.
     * @param name name of external action
     * @param console console
     */
    private void start(String name, Consolable console) {
        // Console
        this.console = console;

        // Time
        timeStarted = System.currentTimeMillis();

        // For log
        log.writeSeparator();
        // The name goes only to the log; the console gets the generic sending message.
        log.write(name);
        showOnConsole(Nat.x("Odosielanie požiadavky"));

        // Zero output
        responseCode = 0;
        // Every response field is cleared so an operation that fails early cannot report values
        // left over from the previous one.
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

    /**
     * Open thru new connection to terminal.
     * @throws Exception when connection failed
     */
    private void connect() throws Exception {
        // Create connection to terminal
        log.write(Nat.nox("Vytvorenie spojenia %1:%2", host, port));
        // Checked in this order, so only the first missing setting is reported.
        if (host == null) {
            throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurovaný Host", NAME));
        } else if (applicationId == null) {
            throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurované ID aplikácie", NAME));
        } else if (terminalId == null) {
            throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurované ID terminálu", NAME));
        }
        try {
            socket = new TngSocket(host, port, RECV_ACK_TIMEOUT);
        } catch (Throwable e) {
            // Any socket failure, including unchecked ones, becomes a checked Exception with the
            // cause attached.
            throw new Exception(Nat.x("Nie je možné vytvoriť spojenie s platobným terminálom %1", NAME), e);
        }
    }

    /**
     * Runs a complete session open, test and close; the null console keeps these steps off any
     * display.
     */
    private void initialize() throws Exception {
        start(Nat.nox("Inicializácia"), null);
        startSession();
        testComunication();
        endSession();
    }

    //--- Config

    public void setHost(String host) {
        // Blank input is stored as null so connect treats it as not configured.
        this.host = TngUtilities.emptyToNull(host);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = TngUtilities.emptyToNull(applicationId);
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = TngUtilities.emptyToNull(terminalId);
    }

    public void setHandler(TerminalHandler handler) {
        this.handler = handler;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    //--- Data transaction

    private String getRespcodeErrorText(int respcode) {
        // Fallback descriptions used by setResultError only when the response has no g field;
        // codes not listed here give null.
        if (respcode == 991) {
            return Nat.x("SESSION nie je otvorená");
        } else if (respcode == 992) {
            return Nat.x("TERMINAL ID nie je správne");
        } else if (respcode == 993) {
            return Nat.x("APP ID nie je správne");
        } else if (respcode == 994) {
            return Nat.x("SESSION ID nie je správne");
        } else if (respcode == 995) {
            return Nat.x("Práve prebieha spracovanie inej transakcie");
        } else if (respcode == 998) {
            return Nat.x("Požiadavka zamietnutá");
        } else if (respcode == 999) {
            return Nat.x("Prerušené používateľom");
        } else if (respcode == 971) {
            return Nat.x("Niektoré AVAS položky sú navyše");
        } else if (respcode == 972) {
            return Nat.x("Niektoré AVAS položky chýbajú");
        } else if (respcode == 973) {
            return Nat.x("Nesúlad AVAS položiek");
        } else {
            return null;
        }
    }

    /**
     * The data area always starts with TXTYP and a zero-padded transaction ID; for example "P0"
     * with the counter at 2 gives "P000003", and the new value 3 is what checkAnswerTransaction
     * then expects.
     */
    private void initalizeDataTransaction(String txtyp) throws Exception {
        this.txtyp = txtyp;
        data.clear();
        data.add(txtyp);
        addInt(data, ++transactionId, LEN_IDTRNX);
    }

    private void runCmd() throws Exception {
        // Any new request invalidates the cancel candidate; cardPay sets it again only after the
        // response is evaluated.
        lastCardAuthCodeForCancel = null;
        sendCmdAndRecvAck(CMD_REQUEST);
        recvResponse();
    }

    private void sendCmdAndRecvAck(char cmd) throws Exception {
        sendCmd(cmd);
        recvAnswerAck();
    }

    /**
     * The terminal may send any number of info packets before the final response; an ACK, NAK or
     * unknown command byte in this loop aborts the operation.
     */
    private void recvResponse() throws Exception {
        while (true) {
            char c = recvAnswerPacket();
            if (c == CMD_RESPONSE) {
                evaluateAnswerResponse();
                sendAck();
                break;
            } else if (c == CMD_INFO) {
                // An info packet is acknowledged before it is evaluated, while the final response
                // is evaluated first and acknowledged only if evaluation does not throw.
                sendAck();
                evaluateAnswerInfo();
            } else {
                throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
            }
        }
    }

    /**
     * Frame is STX, CMD, padded header, 4-digit data length, data, ETX and a one-byte CRC; an
     * empty data area gives the 48-byte minimum.
     */
    private void sendCmd(char cmd) throws Exception {
        packet.clear();
        packet.add(STX);
        packet.add(cmd);
        addString(packet, applicationId, 16);
        addString(packet, terminalId, 16);
        addString(packet, sessionId, 8);
        addInt(packet, data.length(), 4);
        packet.add(data);
        packet.add(ETX);
        // The CRC is computed before it is appended, so it covers STX through ETX.
        packet.add(calcCrc(packet, packet.length()));
        sendPacket();
    }

    private void sendPacket() throws Exception {
        log.writeDataSend(packet);
        try {
            // Unchecked socket errors are wrapped like checked ones so callers only deal with
            // Exception.
            socket.sendAndFlush(packet);
        } catch (Throwable e) {
            throw new Exception(Nat.x("Chyba pri vysielaní do platobného terminálu"), e);
        }
    }

    private void sendAck() throws Exception {
        try {
            log.writeDataSend(ACK);
            socket.sendAndFlush(ACK);
        } catch (Throwable e) {
            throw new Exception(Nat.x("Chyba pri vysielaní do platobného terminálu"), e);
        }
    }

    /**
     * Pads on the right with spaces to a fixed width; a longer value throws, and the value must
     * not be null.
     */
    private void addString(TngBytes buffer, String str, int size) throws Exception {
        int n = size - str.length();
        if (n < 0) throw new Exception(Nat.x("Reťazec %1 je dlhší ako %2 znakov", str, size));
        buffer.add(str);
        for (int i = 0; i < n; i++) buffer.add(' ');
    }

    /**
     * Pads on the left with zeros; for example 42 in width 4 becomes "0042", while a five-digit
     * value in width 4 throws.
     */
    private void addInt(TngBytes buffer, int value, int size) throws Exception {
        String str = Integer.toString(value);
        int n = size - str.length();
        if (n < 0) throw new Exception(Nat.x("Číslo %1 je dlhšie ako %2 znakov", str, size));
        for (int i = 0; i < n; i++) buffer.add('0');
        buffer.add(str);
    }

    private void recvAnswerAck() throws Exception {
        try {
            // Keeps the just-sent frame so the buffer can be cleared for reading and restored for
            // a resend.
            packet.saveData();
            int repeat = 0;
            while (true) {
                packet.clear();
                // Only one byte is expected here: ACK or NAK.
                char c = readCharToPacket(RECV_ACK_TIMEOUT);
                if (c == ACK) {
                    break;
                } else if (c == NAK) {
                    // Each NAK triggers a resend; the fourth NAK in a row exceeds the limit of
                    // three resends and throws.
                    if (++repeat > 3) throw new Exception(Nat.x("Presiahnutý maximálny počet opakovaní"));
                    log.writeDataRecv(packet);
                    // The NAK byte is logged before the saved frame replaces it in the buffer.
                    packet.restoreData();
                    sendPacket();
                } else {
                    // The rest of the unexpected input is read into the buffer so the finally
                    // block logs all of it.
                    readAllDataSafe();
                    throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakávalo sa ACK alebo NAK"));
                }
            }
        } finally {
            // Logs whatever the buffer holds at exit, which is the received byte or the drained
            // data on error.
            log.writeDataRecv(packet);
        }
    }

    private char recvAnswerPacket() throws Exception {
        try {
            packet.clear();
            // A timeout announced by an earlier info packet applies only to the first byte of this
            // packet.
            int firstByteTimeout = recvPacketTimeoutCustom > 0 ? recvPacketTimeoutCustom : RECV_PACKET_TIMEOUT;
            char c = readCharToPacket(firstByteTimeout);
            // Cleared once the first byte arrives, so the next packet falls back to the default
            // unless another info packet sets it.
            recvPacketTimeoutCustom = 0;
            if (c == ACK || c == NAK) {
                throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakávala sa správa"));
            }
            // The body is read byte by byte until ETX; a pause longer than the byte timeout raises
            // a no-response error.
            while (true) {
                c = readCharToPacket(NEXT_BYTE_TIMEOUT);
                if (c == ETX) {
                    break;
                }
            }
            // The CRC byte follows ETX directly and is appended for checkAnswer.
            readCharToPacket(NEXT_BYTE_TIMEOUT); // CRC
            checkAnswer();
            // Byte 1 of a validated frame is the command, which recvResponse uses to pick response
            // or info handling.
            return packet.charAt(1); // CMD
        } finally {
            log.writeDataRecv(packet);
        }
    }

    /**
     * Check response packet: minimal length, CRC, STX and ETX, session ID and packet length.
     * @throws Exception when response is invalid
     */
    private void checkAnswer() throws Exception {
        // Minimal length
        int packetLength = packet.length();
        // Checked first so the fixed offsets read below exist in the buffer.
        if (packetLength < LEN_EMPTY_PACKET) throw new Exception(Nat.x("Prijatá odpoveď je krátka"));

        // CRC
        char crc1 = packet.charAt(packetLength - 1);
        // The last byte is the received CRC, so the XOR covers everything before it.
        char crc2 = calcCrc(packet, packetLength - 1);
        if (crc1 != crc2) throw new Exception(Nat.x("Prijatá odpoveď má chybné CRC"));

        // STX and ETX
        if (packet.charAt(0) != STX) throw new Exception(Nat.x("Prijatá odpoveď nezačína s STX"));
        if (packet.charAt(packetLength - 2) != ETX) throw new Exception(Nat.x("Prijatá odpoveď nekončí s ETX"));

        // Application ID
        String h;
        h = getPacketStr("APP ID", 2, 16);

        // Terminal ID
        h = getPacketStr("TERMINAL ID", 18, 16);

        // Session ID
        h = getPacketStr("SESSION ID", 34, 8);
        // A reply carrying another session's ID is treated as an error rather than skipped.
        if (!h.equals(sessionId)) {
            throw new Exception(Nat.x("Prijatá odpoveď je pre SESSION ID %1, požaduje sa ID %2", h, sessionId));
        }

        // Packet length and DATA LENGTH
        int datalen = getPacketInt("DATA LENGTH", 42, 4);
        // The declared data length plus the 48 framing bytes must equal the received length; for
        // example DATA LENGTH 0012 requires exactly 60 bytes.
        if (datalen + LEN_EMPTY_PACKET != packetLength) throw new Exception(Nat.x("Prijatá odpoveď má chybnú dĺžku"));
    }

    /**
     * Ensures the reply belongs to the request just sent: same TXTYP and same transaction number.
     */
    private void checkAnswerTransaction() throws Exception {
        // TXTYP
        String h = getPacketStr("TXTYP", OFFSET_DATA, LEN_TXTYP);
        if (!h.equals(txtyp)) {
            throw new Exception(Nat.x("Prijatá odpoveď je pre TXTYP %1, požaduje sa TXTYP %2", h, txtyp));
        }

        // TRANSACTION ID
        int t = getPacketInt("TRANSACTION ID", OFFSET_DATA + LEN_TXTYP, LEN_IDTRNX);
        if (t != transactionId) {
            throw new Exception(Nat.x("Prijatá odpoveď je pre TRANSACTION ID %1, požaduje sa ID %2", t, transactionId));
        }
    }

    /**
     * Print output, the display message and the g text are handled before the RESPCODE decides
     * between error and success.
     */
    private void evaluateAnswerResponse() throws Exception {
        checkAnswerTransaction();

        // Fields
        int offsetFields = OFFSET_FIELDS_RESPONSE;

        // P - tlač
        String h = getAnswerFieldText('P', offsetFields);

        // Receipt text is accepted only for later printing; a request for immediate printing
        // aborts the operation.
        if (h != null) {
            // i - okamžitá tlač
            int immediate = getAnswerFieldInt('i', offsetFields, 0);
            if (immediate != 0) {
                throw new Exception(Nat.x("Prijatá odpoveď obsahuje neočakávanú okamžitú tlač"));
            }

            // x - informácia o tlačovej zostave
            boolean seller = getAnswerFieldInt('x', offsetFields, 0) == 1;

            // x equal to 1 files the text as the seller copy; a missing or other x files it as the
            // customer copy.
            resolveDocument(h, seller);
        }

        // S - zobrazovaná správa
        displayMessage(getAnswerFieldText('S', offsetFields), true);

        // g - chyba
        String g = getAnswerFieldText('g', offsetFields);

        // RESPCODE
        responseCode = getPacketInt("RESPCODE", OFFSET_FIELDS_INFO, LEN_RESPCODE);
        // Codes below 10 count as success; for example 000 fills the result fields and 995 records
        // an error.
        if (responseCode >= RESPCODE_ERROR_MIN) {
            setResultError(g);
        } else {
            // On success the g text, if present, is only displayed.
            displayMessage(g, true);
            setResultData(offsetFields);
        }
    }

    /**
     * All fields here are optional and remain null when absent, so callers must check authCode and
     * amount themselves.
     */
    private void setResultData(int offsetFields) throws Exception {
        log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));

        // F - autorizačný kód
        responseAuthCode = getAnswerFieldStr('F', offsetFields);

        // v - kod typu karty (VISA, EUROCARD, Maestro)
        responseCardBrand = getAnswerFieldText('v', offsetFields);

        // N - znak platenej karty
        responseCustomerId = getAnswerFieldText('N', offsetFields);

        // O - číslo operátora
        responseOperatorId = getAnswerFieldText('O', offsetFields);

        // B - autorizovaná suma v centoch
        responseAmount = getAnswerFieldNum2Decimals('B', offsetFields);

        // p - číselník použitia PINu
        responsePinUsed = getAnswerFieldStr('p', offsetFields);

        // Correct data
        if (responseOperatorId != null) responseOperatorId = responseOperatorId.trim();
    }

    /**
     * The error text comes from the g field, then from the code table, then a generic text; for
     * example code 995 without g becomes "[995]" followed by its table text.
     */
    private void setResultError(String text) {
        // Text
        if (text == null) {
            text = getRespcodeErrorText(responseCode);
        }
        if (text == null) {
            text = Nat.x("Popis chyby nie je známy");
        }

        // Final
        responseError = Nat.nox("[%1] %2", responseCode, text);
        // responseError is what the operations test to set success and what showResponseError
        // reports later.
        log.writeError(responseError);
        showOnConsole(Nat.x("Chyba: %1", responseError));
    }

    /**
     * Info packets carry no RESPCODE, so their fields start at 53; they can change the next
     * timeout, add receipt text and show messages.
     */
    private void evaluateAnswerInfo() throws Exception {
        checkAnswerTransaction();

        // Fields
        int offsetFields = OFFSET_FIELDS_INFO;

        // T - timeout
        int timeout = getAnswerFieldInt('T', offsetFields, -1);

        // A missing T leaves the timeout unchanged; T of 45 means 45000 ms for the next packet,
        // and T of 0 reuses the previous custom timeout, which is 0 if none was set, so the 30 s
        // default applies.
        if (timeout >= 0) {
            recvPacketTimeoutCustom = (timeout > 0 ? timeout * 1000 : recvPacketTimeoutCustomLast);
            recvPacketTimeoutCustomLast = recvPacketTimeoutCustom;
            log.write(Nat.nox("Ďalší paket príde do %1 sekúnd", recvPacketTimeoutCustom / 1000));
        }

        // P - tlač
        String h = getAnswerFieldText('P', offsetFields);

        // Same receipt handling as in the final response, sharing the seller and customer buffers
        // of the current operation.
        if (h != null) {
            // i - okamžitá tlač
            int immediate = getAnswerFieldInt('i', offsetFields, 0);
            if (immediate != 0) {
                throw new Exception(Nat.x("Terminál zaslal neočakávanú okamžitú tlač"));
            }

            // x - informácia o tlačovej zostave
            boolean seller = getAnswerFieldInt('x', offsetFields, 0) == 1;

            resolveDocument(h, seller);
        }

        // S - zobrazovaná správa
        displayMessage(getAnswerFieldText('S', offsetFields), true);
    }

    /**
     * Reads a fixed-width header value and trims its padding; a buffer too short for the slot
     * throws.
     */
    private String getPacketStr(String name, int offset, int size) throws Exception {
        if (packet.length() < offset + size) {
            throw new Exception(Nat.x("Prijatá odpoveď neobsahuje hodnotu pre položku %1", name));
        }
        return packet.substring(offset, offset + size).trim();
    }

    /**
     * strToInt is given -1 as the fallback, so any negative result, including unparsable text, is
     * rejected.
     */
    private int getPacketInt(String name, int offset, int size) throws Exception {
        String h = getPacketStr(name, offset, size);
        int v = TngUtilities.strToInt(h, -1);
        if (v < 0) {
            throw new Exception(Nat.x("Prijatá odpoveď má v položke %1 chybné číslo %2", name, h));
        }
        return v;
    }

    /**
     * Field text.
     */
    private String getAnswerFieldStr(char field, int offset) throws Exception {
        // Separator
        int s = offset;
        // The last two bytes are ETX and CRC, so the scan never treats them as field content.
        int count = packet.length() - 2;
        while (s < count) {
            // A field starts where FS is directly followed by the wanted code; the first match
            // wins if a code repeats.
            if (packet.charAt(s) == FS && packet.charAt(s + 1) == field) break;
            ++s;
        }
        // No match means the field is absent.
        if (s >= count) return null;
        // Skips the separator and the code letter to reach the value.
        s += 2;

        // Value
        int e = s;
        // The value ends at the next FS or at ETX; for example FS 'B' "1250" FS 'F' gives "1250".
        while (e < count) {
            if (packet.charAt(e) == FS) break;
            ++e;
        }
        // A code with an empty value is reported as absent.
        if (s == e) return null;

        // Value
        return packet.substring(s, e);
    }

    /**
     * Text fields are converted from ISO-8859-2 to Unicode; numeric and code fields use
     * getAnswerFieldStr directly.
     */
    private String getAnswerFieldText(char field, int offset) throws Exception {
        String h = getAnswerFieldStr(field, offset);
        h = TngConversion.iso8859_2ToUnicode(h);
        return h;
    }

    /**
     * def is returned only when the field is absent; a present but invalid value throws.
     */
    private int getAnswerFieldInt(char field, int offset, int def) throws Exception {
        String h = getAnswerFieldStr(field, offset);
        if (h == null) return def;
        int v = TngUtilities.strToInt(h, -1);
        if (v < 0) {
            throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", field, h));
        }
        return v;
    }

    /**
     * Amounts travel in cents, so "1250" becomes 12.50; a value BigDecimal cannot parse throws a
     * field error.
     */
    private BigDecimal getAnswerFieldNum2Decimals(char field, int offset) throws Exception {
        String h = getAnswerFieldStr(field, offset);
        if (h == null) return null;
        try {
            BigDecimal v = new BigDecimal(h);
            return v.movePointLeft(2);
        } catch (Exception e) {
            throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", field, h));
        }
    }

    /**
     * XOR of the first length bytes; for example STX (0x02) and 'O' (0x4F) alone would give 0x4D.
     */
    private char calcCrc(TngBytes buffer, int length) {
        char crc = 0x00;
        for (int i = 0; i < length; i++) {
            crc ^= buffer.charAt(i);
        }
        return crc;
    }

    /**
     * Read one char and append to packet.
     * @param timeout timeout for receive first byte in milliseconds
     * @return char
     * @throws Exception if char is not obtained
     */
    private char readCharToPacket(int timeout) throws Exception {
        // recvChar appends the byte to packet, so the received frame builds up in the shared
        // buffer.
        try {
            return socket.recvChar(packet, timeout);
        } catch (SocketTimeoutException e) {
            // A timeout is reported as the terminal not answering, which is distinct from other
            // read errors.
            throw new Exception(Nat.x("Platobný terminál %1 neodpovedá", NAME), e);
        } catch (Throwable e) {
            throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
        }
    }

    /**
     * Read and log leftover input data.
     */
    private void purgeInputStream() throws Exception {
        // Clears the buffer and reads whatever arrives within the byte timeout, so stale bytes
        // from earlier exchanges are not parsed as the next reply.
        try {
            packet.clear();
            socket.recvAllToTimeout(packet, NEXT_BYTE_TIMEOUT);
        } catch (Throwable e) {
            throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
        } finally {
            // Only a non-empty drain is logged.
            if (packet.length() > 0) {
                log.write(Nat.nox("Vyčítanie nadbytočných dát"));
                log.writeDataRecv(packet);
            }
        }
    }

    /**
     * Read all data to buffer safe, no throw any exception.
     */
    private void readAllDataSafe() {
        // Used only when an error is about to be thrown, so a read failure here must not hide that
        // error.
        try {
            socket.recvAllToTimeout(packet, NEXT_BYTE_TIMEOUT);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Requires exactly the given maximum of decimal places after shrinkDecimals adjusts the value.
     */
    private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws Exception {
        return fixDecimals(name, num, decimals, decimals);
    }

    private BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecinmals) throws Exception {
        // A null amount is reported as a missing value instead of failing later.
        if (num == null) throw new Exception(Nat.x("Hodnota pre položku %1 nie je zadaná", name));
        num = TngUtilities.shrinkDecimals(num, minDecimals);
        // Fractions finer than allowed are rejected, not rounded; for example a scale of 3 fails
        // when 2 is allowed.
        if (num.scale() > maxDecinmals) {
            throw new Exception(Nat.x("Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3", num, name, maxDecinmals));
        }
        return num;
    }

    /**
     * Cleans up terminal display text before showing it; the return value is the text that was
     * shown.
     */
    private String displayMessage(String message, boolean joinlines) {
        // check
        if (message == null) return null;
        // This exact message is dropped and nothing is shown.
        if (message.equals(Nat.nox("Tlačím"))) return null;

        // fix
        if (message.equals(Nat.nox("Prijate."))) {
            // This exact message is replaced by an accented form of itself before display.
            message = Nat.nox("Prijaté");
        }

        // conctect lines
        StringBuilder buff = new StringBuilder();
        // Blank lines are dropped; with joinlines a line that starts with a non-uppercase
        // character continues the previous one, so "Platba" then "prijata" then "Vlozte" becomes
        // "Platba prijata" and "Vlozte" on a new line.
        String[] lines = TngUtilities.strTokenizeOrNull(message, '\n');
        for (int i = 0; i < lines.length; i++) {
            String h = lines[i].trim();
            if (!h.isEmpty()) {
                if (buff.length() != 0) {
                    buff.append(joinlines && !Character.isUpperCase(h.charAt(0)) ? ' ' : '\n');
                }
                buff.append(h);
            }
        }
        String text = buff.toString();

        // final
        showOnConsole(text);
        return text;
    }

    /**
     * A null console, as during initialize, silently discards the text.
     */
    private void showOnConsole(String text) {
        if (console != null) {
            console.addText(text);
        }
    }

    /**
     * Expects a handler to have been set with setHandler; errors are both logged and passed to it.
     */
    private void logAndShowError(Throwable e) {
        log.writeError(e);
        handler.doError(e);
    }

    /**
     * Text is appended to the current operation's buffer, so several print fields in one operation
     * join into one receipt.
     */
    private void resolveDocument(String message, boolean seller) {
        if (seller)
            reformatDocument(message, responseDocumentSeller);
        else
            reformatDocument(message, responseDocumentCustomer);
    }

    /**
     * Trimming drops blank lines at the ends; an empty split result leaves the receipt unchanged.
     */
    private void reformatDocument(String document, StringBuilder addTo) {
        // Split
        document = document.trim();
        String[] lines = TngUtilities.strTokenizeOrNull(document, '\n');
        if (lines == null) return;

        // Append
        for (int i = 0; i < lines.length; i++) {
            String h = lines[i];
            // Repeated four-character prefixes "#$13", "#$14" and "#$15" are removed from the
            // start of each line, in any order.
            while (h.startsWith("#$13") || h.startsWith("#$14") || h.startsWith("#$15")) {
                h = h.substring(4);
            }
            // Lines are joined with newline, also between text from separate print fields.
            if (addTo.length() != 0) addTo.append('\n');
            for (int j = 0; j < h.length(); j++) {
                char c = h.charAt(j);
                // Characters below 32, such as carriage returns and other control codes, are
                // dropped.
                if (c >= 32) addTo.append(c);
            }
        }
    }

    /**
     * Failures while saving receipts are only logged, so they never change the operation's success
     * result.
     */
    private void saveDocumentsResponsed(Cmd cmd) {
        try {
            // Receipts are tagged with the RESPCODE only when the operation ended in a terminal
            // error; otherwise the error code is 0.
            int errorCode = responseError == null ? 0 : responseCode;
            String documentSeller = responseDocumentSeller.toString();
            String documentCustomer = responseDocumentCustomer.toString();
            saveDocuments(documentSeller, documentCustomer, cmd, responseAuthCode, timeStarted, errorCode);
        } catch (Throwable e) {
            log.writeError(e);
        }
    }

    private void saveDocuments(String documentSeller, String documentCustomer, Cmd cmd, String authCode,
                               long started, int errorCode) throws Exception {
        // A receipt is saved only for a copy that actually received text, so an operation can save
        // zero, one or two documents.
        if (!documentSeller.isEmpty()) {
            saveDocument(documentSeller, cmd, authCode, started, errorCode, true);
        }
        if (!documentCustomer.isEmpty()) {
            saveDocument(documentCustomer, cmd, authCode, started, errorCode, false);
        }
    }

    /**
     * Builds the document from the operation title and start time and hands it to the handler; any
     * failure is rethrown as a receipt-saving error.
     */
    private void saveDocument(String body, Cmd cmd, String authCode, long started, int errorCode, boolean seller) throws Exception {
        try {
            TerminalDocument document = new TerminalDocument();
            document.datetime = new Date(started);
            document.operation = cmd.title;
            document.body = body;
            document.seller = seller;
            document.ac = authCode;
            // Code 0 is stored as no error.
            document.error = errorCode == 0 ? null : Integer.toString(errorCode);
            handler.saveDocument(document);
        } catch (Throwable e) {
            throw new Exception(Nat.x("Chyba pri ukladaní potvrdenky"), e);
        }
    }

    //--- Misc session commands

    /**
     * Opens new session or continue in current session.
     */
    private void startOrContinueSession() throws Exception {
        // Payments and refunds reuse an open session so consecutive transactions share one
        // connection and transaction counter.
        if (sessionId == null) {
            startSession();
        } else {
            continueSession();
        }
    }

    /**
     * Opens new sesion.
     * @throws Exception when session not started
     */
    private void startSession() throws Exception {
        // First close session
        abortSession();

        // Connection
        connect();

        // Open new session
        recvPacketTimeoutCustom = 0;
        // Data is cleared so the session-open command carries an empty data area, and the counter
        // restarts so the first request gets 1.
        data.clear();
        transactionId = 0;
        // A fresh random ID makes replies from any earlier session fail the session check.
        sessionId = TngUtilities.randomString(8);
        lastCardAuthCodeForCancel = null;
        log.write(Nat.nox("Otvorenie SESSION %1", sessionId));
        // Leftover bytes are drained before the open command so its ACK is not confused with stale
        // input.
        purgeInputStream();
        sendCmdAndRecvAck(CMD_SESSION_OPEN);
    }

    /**
     * Continue in current opened session.
     * @throws Exception when session is not active
     */
    private void continueSession() throws Exception {
        // The custom timeout is dropped so a value from the previous operation does not carry
        // over.
        recvPacketTimeoutCustom = 0;
        data.clear();
        log.write(Nat.nox("Pokračovanie v SESSION %1", sessionId));

        // Guards direct calls; startOrContinueSession only arrives here when a session ID exists.
        if (sessionId == null) {
            throw new Exception(Nat.x("Neočakávané pokračovanie komunikácie"));
        } else if ((socket == null) || socket.isErrroRW()) {
            // reconnect when the socket is missing or failed
            log.write(Nat.nox("Obnovenie spojenia"));
            // The connection is replaced but the session ID and transaction counter are kept.
            closeSocket();
            connect();
        }

        // Leftover input from the previous operation is drained before the next request.
        purgeInputStream();
    }

    /**
     * Sends TXTYP 99 with a W field carrying the protocol version; a terminal error is thrown so
     * open fails.
     */
    private void testComunication() throws Exception {
        log.write(Nat.nox("Test komunikácie"));
        initalizeDataTransaction(TXTYP_TEST);
        data.add(FS); // TEST TYPE
        data.add('W');
        data.add(VERSION);
        runCmd();

        // Check boolean result
        if (responseError != null) {
            // responseError is cleared before throwing so the failure is not also reported later
            // by showResponseError.
            String h = responseError;
            responseError = null; // reset
            throw new Exception(h);
        }
    }

    //--- Samostatne

    @Override
    public void saveDocumentsAvas() throws Exception {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
    }

    private void showResponseError() {
        if (responseError != null) {
            // Reported only for errors returned by the terminal; communication errors already went
            // through logAndShowError.
            handler.doError(Nat.x("Spojenie medzi počítačom a platobným terminálom je v poriadku,\nale terminál vrátil chybu: %1", responseError));
        }
    }

    private void finishWithShowError() {
        showResponseError();
        // Dropping the console ends progress output for this operation.
        console = null;
    }

    @Override
    public void endSession() {
        // When socket is OK then send end transaction, else skip
        if ((socket != null) && (sessionId != null) && !socket.isErrroRW()) {
            // The close command is sent only over a healthy connection with a session; its failure
            // is logged and does not stop the cleanup below.
            try {
                log.write(Nat.nox("Zatvorenie SESSION %1", sessionId));
                data.clear();
                sendCmdAndRecvAck(CMD_SESSION_CLOSE);
            } catch (Throwable e) {
                log.writeError(e);
            }
        }

        // Final
        sessionId = null;
        // Session state and the cancel candidate are cleared and the socket closed whether or not
        // the close command succeeded.
        lastCardAuthCodeForCancel = null;
        closeSocket();
    }

    private void closeSocket() {
        // Safe to call repeatedly; close errors are only logged and the reference is always
        // dropped.
        if (socket == null) return;
        try {
            log.write(Nat.nox("Zatvorenie pripojenia"));
            socket.close();
        } catch (Throwable e) {
            log.writeError(e);
        }
        socket = null;
    }

    /**
     * Try close session and connection any way, if not already closed.
     */
    @Override
    public void abortSession() {
        // Already closed/aborted
        if ((socket == null) && (sessionId == null)) return;

        // Log
        String h = Nat.nox("Neukončená SESSION %1", sessionId);
        // An open session or socket found here is logged as an error, with a stack trace through
        // exceptionLog, before being closed.
        log.writeError(h);

        Exception e = new Exception(h);
        TngUtilities.exceptionLog(e);

        // Close
        endSession();
    }

    //--- Realize/Unrealize

    @Override
    public boolean needRealize() {
        // No realize step exists for this terminal, and realize and unrealize only report an
        // unsupported operation.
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

    //--- Cmd

    @Override
    public void cardRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
        // When the code matches the payment just made, the terminal cancels it directly with P2;
        // otherwise a new opposite transaction is run.
        if (cancelLastTransaction(authCode, amount, res, console)) return;
        TerminalResultPay r = new TerminalResultPay();
        // A positive amount is undone by a refund and a negative one by a payment of its absolute
        // value; zero reaches cardPay and fails its positive-amount check.
        if (amount.signum() > 0) {
            cardRefund(amount, null, r, console);
        } else {
            cardPay(amount.negate(), null, null, r, console);
        }
        // Only the success flag is copied; the auth code and card data of the compensating
        // transaction stay in the local result.
        res.success = r.success;
    }

    /**
     * Try cancel last transaction.
     * @param authCode AC
     * @param amount given amount in form payment(+) or refund(-)
     * @param res result
     * @param console console
     * @return true if the cancel of the last transaction was attempted (P2), false if authCode is not the last one
     */
    private boolean cancelLastTransaction(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
        // If not last unrealized payment or refound, then not cancel
        if (!authCode.equals(lastCardAuthCodeForCancel)) {
            // Anything other than the remembered code, including null remembered state, falls back
            // to a compensating transaction.
            return false;
        }

        // Realize
        try {
            // The cancel runs in the current session, or a new one if none is open, and leaves the
            // session open.
            res.clear();
            start(Nat.nox("Zrušenie poslednej transakcie, AC: %1, suma: %2", lastCardAuthCodeForCancel, amount), console);

            // Check
            amount = fixDecimals(Nat.x("Suma"), amount, 2);

            // Data
            startOrContinueSession();
            initalizeDataTransaction(TXTYP_CARD_REVERT_LAST);
            data.add(FS); // SUMA
            data.add('B');
            // The amount is sent in cents, so 12.50 becomes "1250", followed by the F field with
            // the code being cancelled.
            data.add(amount.movePointRight(2).toString());
            data.add(FS); // AUTHORIZAČNÝ KÓD
            data.add('F');
            data.add(authCode);

            // Run
            runCmd();
            // Success reflects only the RESPCODE; the reply's auth code and amount are not checked
            // here.
            res.success = responseError == null;

            // Documents
            saveDocumentsResponsed(Cmd.CARD_REVERT);
        } catch (Throwable e) {
            logAndShowError(e);
        }

        // Final
        finishWithShowError();

        // Returns true whenever the cancel path was taken, even if it failed, so cardRevert does
        // not also run a compensating transaction.
        return true;
    }

    @Override
    public void cardPay(BigDecimal payWithCashback, BigDecimal cashback, String vs, TerminalResultPay res, Consolable console) {
        // Every failure, from validation to communication, is caught and reported through the
        // handler, and res.success stays false after clear.
        try {
            res.clear();

            // No Cashback supported
            if (cashback != null && cashback.signum() == 0) cashback = null;
            // A zero cashback counts as none; any other cashback is logged and then rejected.
            if (cashback != null) {
                BigDecimal pay = payWithCashback.subtract(cashback);
                start(Nat.nox("Platba kartou, suma: %1, cashback %2, spolu %3, vs: %4",
                        pay, cashback, payWithCashback, vs), console);
                throw new Exception(Nat.x("Cashback nie je podporovaný"));
            } else {
                start(Nat.nox("Platba kartou, suma: %1, vs: %2", payWithCashback, vs), console);
            }

            // Check
            if (payWithCashback.signum() < 1) throw new Exception(Nat.x("Platba je záporná alebo nulová"));
            // The amount must be positive and have at most two decimal places before any session
            // work starts.
            payWithCashback = fixDecimals(Nat.x("Suma"), payWithCashback, 2);

            // Data
            startOrContinueSession();
            // The payment request is TXTYP P0 with one B field holding the amount in cents.
            initalizeDataTransaction(TXTYP_CARD_PAY);
            data.add(FS); // SUMA
            data.add('B');
            data.add(payWithCashback.movePointRight(2).toString());

            // Run
            runCmd();

            // Result
            res.success = responseError == null;
            // Result fields are filled from the response even when the terminal returned an error,
            // in which case most are null.
            res.terminalId = terminalId;
            res.authCode = responseAuthCode;
            res.cardBrand = responseCardBrand;
            res.cardCode = responseCustomerId;
            // The PIN flag is true only when the p field is exactly "1".
            res.pinUsed = "1".equals(responsePinUsed);
            res.amount = responseAmount;

            // Documents
            saveDocumentsResponsed(Cmd.CARD_PAY);

            // Check
            if (res.success) {
                // A success without an authorization code is turned into a failure, since the
                // payment could not be referenced later.
                if (res.authCode == null) {
                    res.success = false;
                    // The cancel candidate is not set on this path, so this payment cannot be
                    // cancelled with P2.
                    throw new Exception(Nat.x("Prijatá odpoveď nemá autorizačný kód"));
                }
                // If cmd success and AC received, then backup last payment AC for cancel
                lastCardAuthCodeForCancel = res.authCode;
                // Check amount
                if (responseAmount == null) {
                    // A missing amount is only shown on the console, while a differing amount is
                    // reported as an error though success stays true.
                    showOnConsole(Nat.x("Platba kartou prebehla ale terminál neposlal autorizovanú sumu"));
                } else if (payWithCashback.compareTo(responseAmount) != 0) {
                    // compareTo ignores scale, so 12.5 and 12.50 count as equal.
                    logAndShowError(new TngMsgException(Nat.x("Z karty bola stiahnutá suma %1 pričom sa požadovala suma %2", responseAmount, payWithCashback)));
                }
            }
        } catch (Throwable e) {
            logAndShowError(e);
        }

        // Final
        finishWithShowError();
    }

    @Override
    public void cardRefund(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) {
        // Same flow as cardPay with TXTYP P1, but a refund never becomes a cancel candidate.
        try {
            res.clear();
            start(Nat.nox("Návrat sumy na kartu, suma: %1, vs: %2", amount, vs), console);

            // Check
            amount = fixDecimals(Nat.x("Suma"), amount, 2);
            // Decimals are checked before the sign, so a value with too many decimals fails with
            // the decimals message even when negative.
            if (amount.signum() < 1) throw new Exception(Nat.x("Suma je záporná alebo nulová"));

            // Data
            startOrContinueSession();
            initalizeDataTransaction(TXTYP_CARD_REFUND);
            data.add(FS); // SUMA
            data.add('B');
            data.add(amount.movePointRight(2).toString());

            // Run
            runCmd();

            // Result
            res.success = responseError == null;
            res.terminalId = terminalId;
            res.authCode = responseAuthCode;
            res.cardBrand = responseCardBrand;
            res.cardCode = responseCustomerId;
            res.pinUsed = "1".equals(responsePinUsed);

            // Documents
            saveDocumentsResponsed(Cmd.CARD_REFUND);

            // Check
            if (res.success) {
                // As in cardPay, a missing authorization code turns success into failure.
                if (res.authCode == null) {
                    res.success = false;
                    throw new Exception(Nat.x("Prijatá odpoveď nemá autorizačný kód"));
                } else if (responseAmount == null) {
                    // The amount checks only produce messages and leave success unchanged.
                    showOnConsole(Nat.x("Návrat sumy na kartu prebehol, ale terminál neposlal autorizovanú sumu"));
                } else if (amount.compareTo(responseAmount) != 0) {
                    logAndShowError(new TngMsgException(Nat.x("Na kartu bola vrátená suma %1 pričom sa požadovala suma %2", responseAmount, amount)));
                }
            }
        } catch (Throwable e) {
            logAndShowError(e);
        }

        // Final
        finishWithShowError();
    }

    @Override
    public void cardRefundSolo(BigDecimal amount, TerminalResultPay res, Consolable console) {
        // Unlike cardRefund, this uses its own session: startSession ends any open one first, and
        // the session is closed afterwards.
        try {
            res.clear();
            start(Nat.nox("Samostatný návrat sumy na kartu, suma: %1", amount), console);

            // Check
            amount = fixDecimals(Nat.x("Suma"), amount, 2);
            if (amount.signum() < 1) throw new Exception(Nat.x("Suma je záporná alebo nulová"));

            // Data
            startSession();
            // The request is the same P1 refund as cardRefund; only the receipt title differs.
            initalizeDataTransaction(TXTYP_CARD_REFUND);
            data.add(FS); // SUMA
            data.add('B');
            data.add(amount.movePointRight(2).toString());

            // Run
            runCmd();

            // Result
            res.success = responseError == null;
            res.terminalId = terminalId;
            res.authCode = responseAuthCode;
            res.cardBrand = responseCardBrand;
            res.cardCode = responseCustomerId;
            res.pinUsed = "1".equals(responsePinUsed);

            // Documents
            saveDocumentsResponsed(Cmd.CARD_REFUND_SOLO);
        } catch (Throwable e) {
            // The session is still ended after a failure because endSession follows the catch.
            logAndShowError(e);
        }

        // Final
        endSession();
        // endSession runs before the terminal error is shown, so the connection is closed by the
        // time the handler reports it.
        finishWithShowError();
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

    //--- Miscellaneous

    private void singleCmd(Cmd cmd, String name, String txtyp, TerminalResultCmd res, Consolable console) {
        // Shared by the reports and the link test: one request without fields, a fresh session
        // before it and endSession after it, even on failure.
        try {
            // Start
            res.clear();
            start(name, console);

            // Data
            startSession();
            initalizeDataTransaction(txtyp);

            // Run
            runCmd();

            // Result
            res.success = responseError == null;

            // Documents
            saveDocumentsResponsed(cmd);
        } catch (Throwable e) {
            logAndShowError(e);
        }

        // End
        endSession();
        // Ends the session before reporting any terminal error, as cardRefundSolo does.
        finishWithShowError();
    }

    @Override
    public void mealPay(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
    }

    @Override
    public void mealRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
    }

    //--- Nested types

    private enum Cmd {

        /**
         * Each title becomes the operation name of receipts saved for that command.
         */
        TEST_AC(Nat.x("Test pripojenia autorizačného centra")),

        REPORT_DX(Nat.x("Prehľadová uzávierka terminálu")),
        REPORT_DZ(Nat.x("Denná uzávierka terminálu")),

        CARD_PAY(Nat.x("Platba bankovou kartou")),
        CARD_REVERT(Nat.x("Zrušenie platby bankovou kartou")),
        CARD_REFUND(Nat.x("Návrat sumy na bankovú kartu")),
        CARD_REFUND_SOLO(Nat.x("Samostatný návrat sumy na bankovú kartu"));

        private final String title;

        Cmd(String title) {
            this.title = title;
        }

    }

}
