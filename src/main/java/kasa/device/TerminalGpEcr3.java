/*
 * Drives a card payment terminal over a TCP socket using a framed request/response protocol with
 * numbered packets inside a numbered session. Each public operation resets the response state with
 * start, opens a new session or continues the current one, fills the data section with tagged
 * fields, sends it with sendCmd and waits for an ACK byte, then loops over reply packets until the
 * final one arrives. Replies are checked by checkAnswer and read by field tag; they can carry
 * display text, receipt text, questions for the operator and a timeout for the next packet.
 * Payments and top-ups stay pending (needRealize and the reservation list) until realize sends a
 * FINISH packet and the COMPLETE reply is evaluated, or until unrealize or a new session discards
 * them. Receipts, prompts, printing and errors go to the TerminalHandler; progress text goes to
 * the optional Consolable.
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
 * Holds one socket and one protocol session at a time; the payment operations catch their own
 * failures and report them through logAndShowError and the result object, while open rethrows.
 */
public class TerminalGpEcr3 implements Terminal {
    public static final String NAME = Nat.nox("GP (ECR3 protocol)");
    /**
     * Used until setPort replaces it.
     */
    public static final int DEF_PORT = 20008;
    /**
     * Written into every outgoing header and required verbatim in every reply header.
     */
    private static final String PROTOCOL_NAME = "ECR3";
    /**
     * Sent as a two-digit header field; checkAnswer accepts replies whose version is this value or
     * higher.
     */
    private static final int PROTOCOL_VERSION = 3;

    private String host;
    private int port = DEF_PORT;
    private String idApplication;
    private String terminalId;
    private boolean logging;
    private boolean opened;
    private Consolable console;
    private TerminalHandler handler;

    private static final char STX = 2;
    private static final char ETX = 3;
    private static final char ACK = 6;
    private static final char NAK = 21;
    /**
     * BUSY and ESC share the byte 27: in the ACK position it means the terminal is busy, while in
     * a question reply it is the key sent when no option was chosen.
     */
    private static final char BUSY = 27;
    private static final char ESC = 27;
    private static final char FS = 28;

    /**
     * Milliseconds to wait for the single ACK/NAK/BUSY byte after a send; also passed to the
     * TngSocket constructor.
     */
    private static final int RECV_ACK_TIMEOUT = 3000;
    /**
     * Milliseconds to wait for the first byte of a reply packet unless a 'T' field set
     * recvPacketTimeoutCustom.
     */
    private static final int RECV_PACKET_TIMEOUT = 35000;
    /**
     * Once a packet has started, each following byte must arrive within this many milliseconds;
     * also the quiet gap used when draining input.
     */
    private static final int NEXT_BYTE_TIMEOUT = 64;
    /**
     * Deadline in milliseconds for the handler to finish a forced immediate print.
     */
    private static final int PRINT_IMMEDIATE_TIMEOUT = 180000;

    /**
     * Set from the 'T' field of a reply and consumed by the very next recvAnswerPacket, which
     * resets it to 0 after the first byte arrives.
     */
    private int recvPacketTimeoutCustom;
    private TngSocket socket;
    /**
     * Shared buffer for both the outgoing frame and each incoming frame; any read overwrites what
     * was sent, which is why recvAnswerAck saves and restores it before a resend.
     */
    private final TngBytes packet = new TngBytes(256, 65536);
    /**
     * Data section of the next outgoing packet; sendCmd copies it after the header, so it must be
     * filled right before the send.
     */
    private final TngBytes data = new TngBytes(128, 1024);
    private final TngLogFile log = new TngLogFile();

    private int responseCode;
    private String responseError;
    private String responseAuthCode;
    private String responseAuthCodeOrTaskId;
    private String responseFCode;
    private String responseCardBrand;
    private String responseCardType;
    private String responseCustomerId;
    private String responsePinUsed;
    private BigDecimal responseAmount;
    private boolean inRealizeMode;
    /**
     * Receipt text is collected here chunk by chunk until the terminal marks it complete.
     */
    private final StringBuilder responseDocumentSeller = new StringBuilder();
    private final StringBuilder responseDocumentCustomer = new StringBuilder();
    /**
     * Pending reservations of the current session, kept across operations until realize, unrealize
     * or a new session clears them.
     */
    private final ArrayList<Avas> avas = new ArrayList<>();
    /**
     * Set after a successful payment, refund or top-up to tell the caller that realize must still
     * run in this session.
     */
    private boolean needRealize;

    /**
     * 0 means no open session; startSession picks 1..9999 so it fits the four-digit header field.
     */
    private int sessionId;
    /**
     * Counter shared by both directions: incremented for every packet sent and every packet
     * received, so a reply must carry the value one above the last packet counted.
     */
    private int packetId;
    /**
     * Eight random characters created per transaction and sent as field 'I'; replies must echo it
     * unless realize is running.
     */
    private String taskId;
    /**
     * Time the first byte of the last reply arrived; the deadline for answering a terminal
     * question counts from it.
     */
    private long timePackedReceived;
    /**
     * Start time of the current operation, stored as the date of saved receipts.
     */
    private long timeStarted;

    /**
     * Command bytes sit at offset 7 of each frame; recvAnswerPacket returns that byte and the
     * receive loops dispatch on it.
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
     * Two-character subcommands written at offset 8 of the header of a '0' request.
     */
    private static final String SUBCMD_TEST_AC = "CL";
    private static final String SUBCMD_TEST_AVAS = "SL";
    private static final String SUBCMD_REPORT_DX = "AS";
    private static final String SUBCMD_REPORT_DZ = "AT";
    private static final String SUBCMD_CARD_PAY = "CP";
    private static final String SUBCMD_CARD_REFUND = "CR";
    private static final String SUBCMD_CARD_REVERT_LAST = "CC";
    private static final String SUBCMD_TOPUP = "TC";
    private static final String SUBCMD_TOPUP_REVERT = "TR";

    /**
     * Header size: STX 1 + protocol name 4 + version 2 + command 1 + subcommand 2 + two
     * 16-character ids + session 4 + packet 4 + data length 4 = 54.
     */
    private static final int OFFSET_DATA = 54;
    /**
     * The smallest valid frame: header plus ETX plus checksum, 56 bytes; any frame's length must
     * equal its data length plus this.
     */
    private static final int LEN_EMPTY_PACKET = OFFSET_DATA + 2;

    private static final int RESPCODE_OK = 0;
    /**
     * Marks an authorization value built from the task id because the terminal returned no auth
     * code.
     */
    private static final String PREFIX_TASKID_IN_AC = "#";

    @Override
    public boolean isOpened() {
        return opened;
    }

    @Override
    public void open() throws Exception {
        try {
            close();
            if (logging) {
                log.setMaxDataLine(1024);
                log.open("gp");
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
        return true;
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
        return true;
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
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
    }

    @Override
    public void actualize(TerminalResultCmd res, Consolable console) {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
    }

    @Override
    public String getInfo() {
        String r = Nat.x("Model: %1", NAME);
        r += "\n" + Nat.x("Protokol: %1 %2", PROTOCOL_NAME, PROTOCOL_VERSION);
        r += "\n" + Nat.x("Host: %1", host);
        r += "\n" + Nat.x("Port: %1", port);
        r += "\n" + Nat.x("ID aplikácie: %1", idApplication);
        r += "\n" + Nat.x("ID terminálu: %1", terminalId);
        return r;
    }

    @Override
    public void reportDX(TerminalResultCmd res, Consolable console) {
        singleCmd(Cmd.REPORT_DX, Nat.nox("Medzisúčet"), SUBCMD_REPORT_DX, true, res, console);
    }

    @Override
    public void reportDZ(TerminalResultCmd res, Consolable console) {
        singleCmd(Cmd.REPORT_DZ, Nat.nox("Uzávierka"), SUBCMD_REPORT_DZ, true, res, console);
    }

    @Override
    public void testLinkAC(TerminalResultCmd res, Consolable console) {
        singleCmd(Cmd.TEST_AC, Nat.nox("Test linky AC"), SUBCMD_TEST_AC, false, res, console);
    }

    @Override
    public void testLinkAVAS(TerminalResultCmd res, Consolable console) {
        singleCmd(Cmd.TEST_AVAS, Nat.nox("Test linky AVAS"), SUBCMD_TEST_AVAS, false, res, console);
    }

    /**
     * Must run before each operation: the evaluate methods only set fields present in the reply,
     * so results of the previous operation would otherwise leak into this one.
     */
    private void start(String name, Consolable console) {
        // The console may be null, as during initialize, in which case showOnConsole prints
        // nothing.
        this.console = console;
        timeStarted = System.currentTimeMillis();
        log.writeSeparator();
        log.write(name);
        showOnConsole(Nat.x("Odosielanie požiadavky"));
        responseCode = 0;
        responseError = null;
        responseAuthCode = null;
        responseAuthCodeOrTaskId = null;
        responseCardBrand = null;
        responseCardType = null;
        responseCustomerId = null;
        responsePinUsed = null;
        responseAmount = null;
        responseDocumentSeller.setLength(0);
        responseDocumentCustomer.setLength(0);
        inRealizeMode = false;
    }

    /**
     * Host, application id and terminal id are all required; the ids are also written into fixed
     * 16-character header fields by sendCmd.
     */
    private void connect() throws Exception {
        log.write(Nat.nox("Vytvorenie spojenia %1:%2", host, port));
        if (host == null) {
            throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurovaný Host", NAME));
        }
        if (idApplication == null) {
            throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurované ID aplikácie", NAME));
        }
        if (terminalId == null) {
            throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurované ID terminálu", NAME));
        }
        try {
            socket = new TngSocket(host, port, RECV_ACK_TIMEOUT);
        } catch (Throwable e) {
            // Any socket creation failure, including errors, is wrapped with a message naming the
            // terminal.
            throw new Exception(Nat.x("Nie je možné vytvoriť spojenie s platobným terminálom %1", NAME), e);
        }
    }

    /**
     * Performs one full session start and end to prove the connection and handshake work during
     * open.
     */
    private void initialize() throws Exception {
        start(Nat.nox("Inicializácia"), null);
        startSession();
        endSession();
    }

    public void setHost(String host) {
        // Empty strings are stored as null so connect rejects them instead of sending blanks.
        this.host = TngUtilities.emptyToNull(host);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setIdApplication(String appId) {
        this.idApplication = TngUtilities.emptyToNull(appId);
    }

    public void setIdTerminal(String terminalId) {
        this.terminalId = TngUtilities.emptyToNull(terminalId);
    }

    public void setHandler(TerminalHandler handler) {
        this.handler = handler;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    /**
     * Begins the data section of a new transaction with field 'I' and a fresh task id; callers
     * append further fields, each preceded by FS.
     */
    private void initalizeDataTransaction() throws Exception {
        taskId = TngUtilities.randomString(8);
        data.clear();
        data.add('I');
        data.add(taskId);
    }

    /**
     * Sends a '0' service request and then consumes replies until the final response or start
     * reply arrives.
     */
    private void runCmd(String subcmd) throws Exception {
        sendCmdAndRecvAck(CMD_RQ_SRV, subcmd);
        recvResponse();
    }

    /**
     * Every outgoing packet is followed by waiting for the terminal's acknowledgement, resending
     * on NAK or BUSY.
     */
    private void sendCmdAndRecvAck(char cmd, String subcmd) throws Exception {
        sendCmd(cmd, subcmd);
        recvAnswerAck();
    }

    /**
     * Answers a terminal question: data becomes I<taskId> FS V<key> FS R0000 and only the
     * acknowledgement is awaited; the terminal's next packets are handled by the loop that called
     * this.
     */
    private void sendRspInAndRecvAck(char option) throws Exception {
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

    /**
     * The START reply and the '1' response end the loop; INFO and question packets are
     * intermediate and the loop keeps reading after them; any other command throws.
     */
    private void recvResponse() throws Exception {
        while (true) {
            char c = recvAnswerPacket();
            if (c == CMD_START_RSP) {
                // The START reply carries nothing to evaluate, so only the ACK is sent.
                sendAck();
                return;
            } else if (c == CMD_RSP_SRV) {
                // The final response is evaluated before the ACK is sent, so an evaluation failure
                // leaves it unacknowledged.
                evaluateAnswerResponse();
                sendAck();
                return;
            } else if (c == CMD_INFO) {
                // The ACK goes out first so the terminal is not held while display text or receipt
                // text is processed.
                sendAck();
                evaluateAnswerInfo();
            } else if (c == CMD_RQ_IN) {
                // The ACK must precede evaluation because answering the question sends a new
                // packet of our own.
                sendAck();
                evaluateAnswerRqIn();
            } else {
                throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
            }
        }
    }

    /**
     * Used by realize: INFO packets may arrive before the single COMPLETE packet, anything else
     * throws.
     */
    private void recvComplete() throws Exception {
        while (true) {
            char c = recvAnswerPacket();
            if (c == CMD_COMPLETE) {
                sendAck();
                evaluateAnswerComplete();
                return;
            } else if (c == CMD_INFO) {
                sendAck();
                evaluateAnswerInfo();
            } else {
                throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
            }
        }
    }

    /**
     * Increments packetId before building, so the first packet of a session carries 1; for session
     * 42 and packet 3 the numeric header fields are 0042 and 0003.
     */
    private void sendCmd(char cmd, String subcmd) throws Exception {
        packetId++;
        packet.clear();
        packet.add(STX);
        addString(packet, PROTOCOL_NAME, 4);
        addInt(packet, PROTOCOL_VERSION, 2);
        packet.add(cmd);
        addString(packet, subcmd, 2);
        addString(packet, idApplication, 16);
        addString(packet, terminalId, 16);
        addInt(packet, sessionId, 4);
        addInt(packet, packetId, 4);
        addInt(packet, data.length(), 4);
        packet.add(data);
        packet.add(ETX);
        // The checksum covers everything after STX up to and including ETX, computed before it is
        // appended.
        packet.add(calcCrc(packet, packet.length()));
        sendPacket();
    }

    /**
     * Sends the whole frame buffer as it stands; recvAnswerAck relies on this to resend the
     * restored frame.
     */
    private void sendPacket() throws Exception {
        log.writeDataSend(packet);
        try {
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
     * Pads to the right with spaces to the fixed width; a longer value throws rather than being
     * cut.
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
     * Pads to the left with zeros, so 42 with size 4 becomes 0042; a value needing more digits,
     * such as packetId above 9999, throws.
     */
    private void addInt(TngBytes packet, int value, int size) throws Exception {
        String str = Integer.toString(value);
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
     * Waits for one byte after a send: ACK returns, NAK resends up to three times and throws on
     * the fourth, BUSY resends every 500 ms up to 150 times (about 75 seconds), and any other byte
     * throws.
     */
    private void recvAnswerAck() throws Exception {
        try {
            // The read below overwrites the shared buffer, so the sent frame is saved first for
            // possible resends.
            packet.saveData();
            int repeat = 0;
            while (true) {
                // Cleared on each pass so the buffer holds only the reply byte being logged.
                packet.clear();
                char c = readCharToPacket(RECV_ACK_TIMEOUT);
                if (c == ACK) {
                    return;
                }
                if (c == NAK) {
                    if (++repeat > 3) {
                        throw new Exception(Nat.x("Presiahnutý maximálny počet opakovaní"));
                    }
                    log.writeDataRecv(packet);
                } else if (c == BUSY) {
                    if (++repeat > 150) {
                        // Flags the socket so continueSession reconnects and endSession skips
                        // sending END.
                        socket.setErrorRW();
                        throw new Exception(Nat.x("Platobný terminál je zaneprázdnený"));
                    }
                    log.writeDataRecv(packet);
                    if (repeat == 1) {
                        // Shown only on the first BUSY to avoid repeating the message every 500
                        // ms.
                        showOnConsole(Nat.x("Platobný terminál je zaneprázdnený"));
                    }
                    Thread.sleep(500);
                } else {
                    // Drains the rest of the unexpected reply into the buffer so the whole of it
                    // reaches the log.
                    readAllDataSafe();
                    throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakávalo sa ACK, NAK alebo BUSY"));
                }
                // Puts the saved frame back before resending it unchanged, with the same packet
                // id.
                packet.restoreData();
                sendPacket();
            }
        } finally {
            log.writeDataRecv(packet);
        }
    }

    /**
     * Reads one whole frame: the first byte under the long timeout, then bytes with short gaps
     * until ETX, then the checksum byte; the frame is then validated and its command byte
     * returned.
     */
    private char recvAnswerPacket() throws Exception {
        try {
            char c;
            packet.clear();
            // A timeout from a 'T' field applies only to this first byte and is cleared right
            // after it arrives.
            int firstByteTimeout = recvPacketTimeoutCustom > 0 ? recvPacketTimeoutCustom : RECV_PACKET_TIMEOUT;
            c = readCharToPacket(firstByteTimeout);
            recvPacketTimeoutCustom = 0;
            timePackedReceived = System.currentTimeMillis();
            // A lone control byte where a frame was expected means the exchange is out of step.
            if (c == ACK || c == NAK || c == BUSY) {
                throw new Exception(Nat.x("Prijatá neočakávaná odpoveď, očakávala sa správa"));
            }
            // Bytes are read until ETX; the terminal must not pause longer than NEXT_BYTE_TIMEOUT
            // inside a frame.
            do {
                c = readCharToPacket(NEXT_BYTE_TIMEOUT);
            } while (c != ETX);
            c = readCharToPacket(NEXT_BYTE_TIMEOUT);
            // Counted before checking, because the reply must carry the next id after the last
            // packet counted.
            packetId++;
            checkAnswer();
            return packet.charAt(7);
        } finally {
            // The finally block logs whatever was received, including partial frames from failed
            // reads.
            log.writeDataRecv(packet);
        }
    }

    /**
     * Checks run in order: minimum length, checksum, STX, ETX, protocol name, version, both ids,
     * session id, packet id and declared data length; the first mismatch throws.
     */
    private void checkAnswer() throws Exception {
        String h;
        int v, s, p;
        int packetLength = packet.length();
        if (packetLength < LEN_EMPTY_PACKET) {
            throw new Exception(Nat.x("Prijatá odpoveď je krátka"));
        }
        char crc1 = packet.charAt(packetLength - 1);
        // The stored checksum is the last byte, so it is recomputed over all bytes before it.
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
        h = getAnswerStr("PROTOCOL NAME", 1, 4);
        if (!h.equals(PROTOCOL_NAME)) {
            throw new Exception(Nat.x("Prijatá odpoveď je protokolu %1, požaduje sa protokol %2", h, PROTOCOL_NAME));
        }
        v = getAnswerInt("PACKET ID", 5, 2);
        // Newer protocol versions are accepted; only older ones are rejected.
        if (v < PROTOCOL_VERSION) {
            throw new Exception(Nat.x("Prijatá odpoveď je pre protokol verzie %1, požaduje sa verzia aspoň %2", v, PROTOCOL_VERSION));
        }
        // Both 16-character id fields are compared after trimming, against the configured values.
        h = getAnswerStr("TERMINAL ID", 10, 16);
        if (!h.equals(terminalId)) {
            throw new Exception(Nat.x("Prijatá odpoveď je z TERMINAL ID %1, požaduje sa ID %2", h, terminalId));
        }
        h = getAnswerStr("APP ID", 26, 16);
        if (!h.equals(idApplication)) {
            throw new Exception(Nat.x("Prijatá odpoveď je pre APP ID %1, požaduje sa ID %2", h, idApplication));
        }
        s = getAnswerInt("SESSION ID", 42, 4);
        if (s != sessionId) {
            throw new Exception(Nat.x("Prijatá odpoveď je pre SESSION ID %1, požaduje sa ID %2", s, sessionId));
        }
        p = getAnswerInt("PACKET ID", 46, 4);
        if (p != packetId) {
            throw new Exception(Nat.x("Prijatá odpoveď má PACKET ID %1, požaduje sa ID %2", p, packetId));
        }
        int datalen = getAnswerInt("DATA LENGTH", 50, 4);
        // A reply with empty data must be exactly 56 bytes; one with a 10-byte data section must
        // be 66.
        if (datalen + LEN_EMPTY_PACKET != packetLength) {
            throw new Exception(Nat.x("Prijatá odpoveď má chybnú dĺžku"));
        }
    }

    /**
     * Evaluates the COMPLETE reply of realize: a missing 'R' field yields -1 and counts as an
     * error, and a present 'X' field marks the result as an error even when 'R' is 0.
     */
    private void evaluateAnswerComplete() throws Exception {
        responseCode = getAnswerFieldInt('R', -1);
        if (responseCode != RESPCODE_OK) {
            String m = getAnswerFieldText('m');
            if (m == null) {
                // Used when the terminal sends an error code without a message.
                m = Nat.x("Niektoré rezervácie sa nezrealizovali");
            }
            setResultError(m);
            return;
        }
        {
            String x = getAnswerFieldText('X');
            if (x != null) {
                // 9999 is set locally so the error text carries a code even though the terminal
                // reported success.
                responseCode = 9999;
                setResultError(Nat.x("Niektoré rezervácie sa nezrealizovali"));
                return;
            }
        }
        log.write(Nat.nox("Operácia úspešná"));
    }

    /**
     * Copies the result fields of a successful response; fields absent from the reply stay null
     * except the auth code, which becomes empty.
     */
    private void setResultData() throws Exception {
        log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));
        responseAuthCode = getAnswerFieldStr('A');
        if (responseAuthCode == null) {
            responseAuthCode = "";
        }
        responseAuthCodeOrTaskId = responseAuthCode;
        // A blank auth code is replaced by the task id with the prefix, so a task id AB12CD34
        // gives #AB12CD34; revert lookups then use that value.
        if (responseAuthCode.trim().isEmpty()) {
            responseAuthCodeOrTaskId = PREFIX_TASKID_IN_AC + taskId;
        }
        responseFCode = getAnswerFieldStr('F');
        responseCardBrand = getAnswerFieldText('b');
        responseCardType = getAnswerFieldStr('O');
        responseCustomerId = getAnswerFieldStr('d');
        // Field 'C' is read in hundredths, so 1250 gives 12.50.
        responseAmount = getAnswerFieldNum2Decimals('C');
        responsePinUsed = getAnswerFieldStr('p');
    }

    /**
     * Takes the part of the customer id before the first comma, trimmed: "1234 ,XY" gives "1234";
     * with no comma or a comma at index 0 the whole trimmed value is returned; empty results give
     * null.
     */
    private String cardCodeFromCustomerId() {
        String h = responseCustomerId;
        if (TngUtilities.isEmpty(h)) {
            return null;
        }
        int p = h.indexOf(',');
        if (p < 1) {
            return h.trim();
        }
        h = h.substring(0, p).trim();
        if (TngUtilities.isEmpty(h)) {
            return null;
        } else {
            return h;
        }
    }

    /**
     * Builds the error text as [code] message, for example [5] Card declined; a null message gets
     * a generic description.
     */
    private void setResultError(String message) {
        String text = (message == null) ? Nat.x("Popis chyby nie je známy") : messageToClearText(message);
        responseError = Nat.nox("[%1] %2", responseCode, text);
        log.writeError(responseError);
        showOnConsole(Nat.x("Chyba: %1", responseError));
    }

    /**
     * Shared by INFO and final responses: checks the task id, takes an optional timeout for the
     * next packet, shows display text and handles receipt text.
     */
    private void evaluateAnswerBase() throws Exception {
        Avas avas = null;
        // During realize the reply belongs to one of the reservations, found by its own task id,
        // instead of to the current transaction.
        if (inRealizeMode) {
            avas = checkAvasTaskId();
        } else {
            checkCurrentTaskId();
        }
        {
            // 'T' is in seconds; T=30 gives the next packet 30000 ms, and T=0 is taken as 120
            // seconds.
            int timeout = getAnswerFieldInt('T', -1);
            if (timeout >= 0) {
                if (timeout == 0) {
                    timeout = 120;
                }
                recvPacketTimeoutCustom = timeout * 1000;
                log.write(Nat.nox("Ďalší paket príde do %1 sekúnd", timeout));
            }
        }
        displayMessage(getAnswerFieldText('D'), true);
        {
            // Receipt text 'P' must come with 'x' (M for the merchant copy, C for the customer
            // copy) and 'f' (Y to print it immediately, N to collect it).
            String p = getAnswerFieldText('P');
            if (p != null) {
                {
                    String x = getAnswerFieldStr('x');
                    if (!"M".equals(x) && !"C".equals(x)) {
                        throw new Exception(Nat.x("Terminál zaslal v poli 'x' chybnú hodnotu %1", x));
                    }
                    {
                        boolean seller = "M".equals(x);
                        String f = getAnswerFieldStr('f');
                        if (!"Y".equals(f) && !"N".equals(f)) {
                            throw new Exception(Nat.x("Terminál zaslal v poli 'f' chybnú hodnotu %1", f));
                        }
                        {
                            boolean force = "Y".equals(f);
                            if (force) {
                                hookPrintImmediate(p);
                            } else {
                                resolveDocument(p, seller, avas);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The message 'm' is read before the code 'r' so it can be shown on success and used as error
     * text on failure; a missing 'r' gives -1 and an error.
     */
    private void evaluateAnswerResponse() throws Exception {
        evaluateAnswerBase();
        {
            String m = getAnswerFieldText('m');
            responseCode = getAnswerFieldInt('r', -1);
            if (responseCode != RESPCODE_OK) {
                setResultError(m);
            } else {
                displayMessage(m, true);
                setResultData();
            }
        }
    }

    private void evaluateAnswerInfo() throws Exception {
        evaluateAnswerBase();
    }

    /**
     * Any reply needing the current task id is rejected while no transaction has started, for
     * example after startSession cleared it.
     */
    private void checkCurrentTaskId() throws Exception {
        if (taskId == null) {
            throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
        }
        String t = getAnswerFieldStr('I');
        if (!taskId.equals(t)) {
            throw new Exception(Nat.x("Prijatá odpoveď je pre TASK ID %1, požaduje sa ID %2", t, taskId));
        }
    }

    /**
     * Resolves the reservation a realize-time reply refers to; a missing or unknown task id
     * throws.
     */
    private Avas checkAvasTaskId() throws Exception {
        Avas a;
        String t = getAnswerFieldStr('I');
        if (t == null || t.isEmpty()) {
            throw new Exception(Nat.x("Prijatá odpoveď nemá TASK ID"));
        }
        a = findAvasByTaskId(t);
        if (a == null) {
            throw new Exception(Nat.x("Prijatá odpoveď má neznáme TASK ID %1", t));
        }
        return a;
    }

    /**
     * Handles a terminal question: requires a positive 'T' answer time, 'D' text and 'V' option
     * keys, asks the operator through the handler and sends the chosen key back.
     */
    private void evaluateAnswerRqIn() throws Exception {
        checkCurrentTaskId();
        {
            int timeout = getAnswerFieldInt('T', 0);
            if (timeout < 1) {
                throw new Exception(Nat.x("Terminál zaslal otázku bez času na odpoveď"));
            }
            log.write(Nat.nox("Odpoveď sa očakáva do %1 sekúnd", timeout));
            {
                // The deadline counts from when the question arrived: T=20 gives twenty seconds
                // after timePackedReceived.
                long timeEnds = timePackedReceived + timeout * 1000;
                {
                    String h = getAnswerFieldText('D');
                    if (h == null) {
                        throw new Exception(Nat.x("Terminál zaslal otázku bez textu"));
                    }
                    {
                        String v = getAnswerFieldText('V');
                        if (v == null) {
                            throw new Exception(Nat.x("Terminál zaslal otázku bez možnosti voľby"));
                        }
                        {
                            char a = showAsk(h, v, timeEnds);
                            sendRspInAndRecvAck(a);
                        }
                    }
                }
            }
        }
    }

    /**
     * Strips commas from the key list, so "Y,N" becomes "YN"; the last lines of the message are
     * the options, one per key in the same order, and all earlier lines form the question.
     */
    private char showAsk(String message, String keysDelimited, long timeEnds) throws Exception {
        String keys = "";
        for (int i = 0; i < keysDelimited.length(); i++) {
            if (keysDelimited.charAt(i) != ',') {
                keys += keysDelimited.charAt(i);
            }
        }
        {
            // Lines are kept separate here because each option must stay on its own line.
            String text = displayMessage(message, false);
            String[] lines = TngUtilities.strTokenizeOrNull(text, '\n');
            {
                // the question text comes first, followed by one line per option key
                int questionLines = lines.length - keys.length();
                // With lines "Confirm amount?", "Y-Yes", "N-No" and keys YN this is 1; fewer lines
                // than keys plus one throws.
                if (questionLines < 1) {
                    throw new Exception(Nat.x("Terminál zaslal otázku s chybným počtom volieb"));
                }
                StringBuilder buff = new StringBuilder();
                for (int i = 0; i < questionLines; i++) {
                    if (i != 0) {
                        buff.append(' ');
                    }
                    buff.append(lines[i]);
                }
                {
                    String question = buff.toString();
                    log.write(question);
                    {
                        String[] options = new String[keys.length()];
                        for (int i = 0; i < keys.length(); i++) {
                            String line = consolideOption(lines[questionLines + i], keys.charAt(i));
                            if (line == null) {
                                throw new Exception(Nat.x("Terminál zaslal otázku s chybnou voľbou"));
                            }
                            options[i] = line;
                            log.write("<" + keys.charAt(i) + "> " + line);
                        }
                        {
                            // hookAsk replaces a 0 from the handler by ESC and throws if the
                            // deadline passed while waiting.
                            char key = hookAsk(question, options, keys, timeEnds);
                            String h = Nat.x("Zvolená voľba: %1", (key == 0) ? "<ESC>" : key);
                            log.write(h);
                            showOnConsole(h);
                            return (key == 0) ? ESC : key;
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only lines of the form key, dash, text: "Y-Yes" with key Y gives "Yes", while "N-No"
     * with key Y, "Y:Yes" or "Y-" give null.
     */
    private String consolideOption(String option, char key) {
        if (option.length() < 3) {
            return null;
        }
        if (option.charAt(0) != key) {
            return null;
        }
        if (option.charAt(1) != '-') {
            return null;
        }
        return option.substring(2).trim();
    }

    /**
     * Reads a fixed-position header field and trims it; a frame too short for the field throws.
     */
    private String getAnswerStr(String name, int offset, int size) throws Exception {
        if (packet.length() < offset + size) {
            throw new Exception(Nat.x("Prijatá odpoveď neobsahuje hodnotu pre položku %1", name));
        }
        return packet.substring(offset, offset + size).trim();
    }

    /**
     * Header numbers that TngUtilities.strToInt turns into a negative value are rejected.
     */
    private int getAnswerInt(String name, int offset, int size) throws Exception {
        String h = getAnswerStr(name, offset, size);
        int v = TngUtilities.strToInt(h, -1);
        if (v < 0) {
            throw new Exception(Nat.x("Prijatá odpoveď má v položke %1 chybné číslo %2", name, h));
        }
        return v;
    }

    /**
     * Finds a tagged data field: a tag counts only at the start of the data or right after FS, and
     * its value runs to the next FS or to ETX; for data I12345678 FS R0000 the tag 'R' gives
     * "0000". Absent and empty fields both give null.
     */
    private String getAnswerFieldStr(char field) throws Exception {
        int s = OFFSET_DATA;
        int e;
        // data fields are separated by FS, the first one starts right at the data offset
        int count = packet.length() - 2;
        for (; s < count; s++) {
            if (s == OFFSET_DATA && packet.charAt(s) == field) {
                s++;
                break;
            } else if (packet.charAt(s) == FS && packet.charAt(s + 1) == field) {
                s += 2;
                break;
            }
        }
        if (s >= count) {
            return null;
        }
        e = s;
        while (e < count && packet.charAt(e) != FS) {
            e++;
        }
        if (s == e) {
            return null;
        }
        return packet.substring(s, e);
    }

    private String getAnswerFieldText(char field) throws Exception {
        String h = getAnswerFieldStr(field);
        // Text fields arrive in the Windows-1250 code page and are converted before display or
        // storage.
        h = TngConversion.win1250ToUnicode(h);
        return h;
    }

    /**
     * A missing field yields the default; a present field that TngUtilities.strToInt turns into a
     * negative value throws.
     */
    private int getAnswerFieldInt(char field, int def) throws Exception {
        String h = getAnswerFieldStr(field);
        if (h == null) {
            return def;
        }
        {
            int v = TngUtilities.strToInt(h, -1);
            if (v < 0) {
                throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", field, h));
            }
            return v;
        }
    }

    /**
     * Amounts are sent in hundredths: "12345" gives 123.45; a non-numeric value throws with the
     * field tag.
     */
    private BigDecimal getAnswerFieldNum2Decimals(char field) throws Exception {
        String h = getAnswerFieldStr(field);
        if (h == null) {
            return null;
        }
        {
            try {
                BigDecimal v = new BigDecimal(h);
                return v.movePointLeft(2);
            } catch (Exception e) {
                throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", field, h));
            }
        }
    }

    // XOR of all bytes following STX
    private char calcCrc(TngBytes buffer, int length) {
        // Callers pass the length to cover: sendCmd passes the frame length before the checksum
        // byte is appended, checkAnswer the length without it.
        char crc = 0;
        for (int i = 1; i < length; i++) {
            crc ^= buffer.charAt(i);
        }
        return crc;
    }

    /**
     * Each received byte is appended to the shared packet buffer and also returned; a timeout is
     * reported as the terminal not responding.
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
     * Before a new exchange, reads whatever recvAllToTimeout returns into the buffer so leftover
     * bytes are not taken for the next reply, and logs them if any arrived.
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

    /**
     * Best-effort drain used only to complete the log of a bad reply; read errors are ignored.
     */
    private void readAllDataSafe() {
        try {
            socket.recvAllToTimeout(packet, NEXT_BYTE_TIMEOUT);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Requires exactly the given number of decimals as the maximum after shrinking.
     */
    private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws Exception {
        return fixDecimals(name, num, decimals, decimals);
    }

    /**
     * A null value throws; after TngUtilities.shrinkDecimals with the minimum, a scale above the
     * maximum throws instead of rounding.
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
     * Turns a terminal message into console text: blank lines are dropped, and with joinlines a
     * line not starting with an uppercase letter joins the previous one with a space, so
     * "Insert\ncard" shows as "Insert card".
     */
    private String displayMessage(String message, boolean joinlines) {
        if (message == null) {
            return null;
        }
        // This one fixed message text is neither shown nor returned.
        if (message.equals(Nat.nox("tlacim"))) {
            return null;
        }
        String text = messageToClearText(message);
        StringBuilder buff = new StringBuilder();
        String[] lines = TngUtilities.strTokenizeOrNull(text, '\n');
        if (lines == null) {
            return null;
        }
        for (int i = 0; i < lines.length; i++) {
            String h = lines[i].trim();
            if (!h.isEmpty()) {
                if (buff.length() != 0) {
                    buff.append((joinlines && !Character.isUpperCase(h.charAt(0))) ? ' ' : '\n');
                }
                buff.append(h);
            }
        }
        text = buff.toString();
        showOnConsole(text);
        return text;
    }

    /**
     * console is null during initialize and after each finish method, so messages then go nowhere.
     */
    private void showOnConsole(String text) {
        if (console != null) {
            console.addText(text);
        }
    }

    /**
     * Prints a receipt that must be printed right away; the handler gets a deadline of 180 seconds
     * and overrunning it throws, failing the current exchange.
     */
    private void hookPrintImmediate(String message) throws Exception {
        long timeEnds = System.currentTimeMillis() + PRINT_IMMEDIATE_TIMEOUT;
        showOnConsole(Nat.x("Tlač dokladu pre overenie podpisu"));
        log.write(Nat.x("Okamžitá tlač"));
        {
            StringBuilder reformated = new StringBuilder();
            // Uses a fresh buffer so the forced print does not mix with the collected receipts.
            reformatDocument(message, reformated);
            handler.doPrintImmediate(reformated.toString(), timeEnds);
        }
        log.write(Nat.x("Okamžitá tlač prebehla úspešne"));
        if (System.currentTimeMillis() > timeEnds) {
            throw new Exception(Nat.x("Tlačenie presiahlo stanovený čas"));
        }
    }

    /**
     * Asks the operator through the handler; a 0 answer becomes ESC, and an answer given after the
     * deadline throws instead of being sent.
     */
    private char hookAsk(String question, String[] options, String keys, long timeEnds) throws Exception {
        char c = handler.doAsk(question, options, keys, timeEnds);
        if (c == 0) {
            c = ESC;
        }
        if (System.currentTimeMillis() > timeEnds) {
            throw new Exception(Nat.x("Výber voľby presiahol stanovaný čas"));
        }
        return c;
    }

    /**
     * Every reported failure is both logged and passed to the handler.
     */
    private void logAndShowError(Throwable e) {
        log.writeError(e);
        handler.doError(e);
    }

    /**
     * Appends a receipt chunk to the merchant or customer buffer; during realize a completed chunk
     * is saved at once under its reservation and the buffer emptied for the next one.
     */
    private void resolveDocument(String message, boolean seller, Avas avas) throws Exception {
        boolean completed;
        if (seller) {
            completed = reformatDocument(message, responseDocumentSeller);
            if (avas != null && completed) {
                avas.documentSeller = responseDocumentSeller.toString();
                saveDocuments(avas.documentSeller, null, avas.cmd, avas.authCodeOrTaskId, avas.started, RESPCODE_OK);
                responseDocumentSeller.setLength(0);
            }
        } else {
            completed = reformatDocument(message, responseDocumentCustomer);
            if (avas != null && completed) {
                avas.documentCustomer = responseDocumentCustomer.toString();
                saveDocuments(null, avas.documentCustomer, avas.cmd, avas.authCodeOrTaskId, avas.started, RESPCODE_OK);
                responseDocumentCustomer.setLength(0);
            }
        }
    }

    /**
     * A chunk ending with the two characters backslash e is the last one of its receipt: the
     * marker is cut, trailing spaces trimmed and true returned.
     */
    private boolean reformatDocument(String message, StringBuilder addTo) {
        boolean completed = false;
        String document = messageToRawText(message);
        if (document.endsWith("\\e")) {
            document = TngUtilities.strCutEnd(document, 2);
            document = TngUtilities.rightTrim(document);
            completed = true;
        }
        // Leading empty lines are removed only from the first chunk, so spacing between later
        // chunks is kept.
        if (addTo.length() == 0) {
            document = removeBeginEmptyLines(document);
        }
        addTo.append(document);
        return completed;
    }

    private String messageToClearText(String text) {
        String h = messageToRawText(text);
        h = h.trim();
        return h;
    }

    /**
     * Converts the two-character sequence backslash n into a newline and replaces every other
     * control character below 32 with '?'.
     */
    private String messageToRawText(String text) {
        StringBuilder h = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                i++;
                c = '\n';
            }
            if (c < 32 && c != '\n') {
                c = '?';
            }
            h.append(c);
        }
        return h.toString();
    }

    /**
     * Removes whole leading blank lines up to the first printable character: "\n \nABC" gives
     * "ABC", while " \n  X" keeps "  X"; text with no character above 32, including empty text,
     * gives "".
     */
    private static String removeBeginEmptyLines(String text) {
        int removeCount = 0;
        char c = 0;
        for (int i = 0; i < text.length(); i++) {
            c = text.charAt(i);
            if (c > 32) {
                break;
            }
            if (c == '\n') {
                removeCount = i + 1;
            }
        }
        if (c <= 32) {
            return "";
        }
        if (removeCount == 0) {
            return text;
        }
        return text.substring(removeCount);
    }

    private final StringBuilder realizedDocument = new StringBuilder();
    /**
     * Auth code or task id and F code of the last card payment and last meal card payment, used by
     * cancelLastTransaction; reset whenever a session starts or ends.
     */
    private String lastCardAuthCodeOrTaskIdForCancel;
    private String lastCardFCodeForCancel;
    private String lastMealAuthCodeOrTaskIdForCancel;
    private String lastMealFCodeForCancel;

    /**
     * Saves one merchant receipt summarizing the realize result with each reservation's auth code
     * or task id; does nothing with no reservations and only logs its own failures.
     */
    private void saveDocumentRealizedAvas(int errorCode, String errorText) {
        if (avas.isEmpty()) {
            return;
        }
        try {
            realizedDocument.setLength(0);
            if (errorCode == RESPCODE_OK) {
                realizedDocument.append(Nat.x("Úspešné potvrdenie AVAS položiek"));
            } else {
                realizedDocument.append(Nat.x("Neúspešné potvrdenie AVAS položiek"));
                realizedDocument.append('\n');
                realizedDocument.append(errorText);
            }
            for (int i = 0; i < avas.size(); i++) {
                Avas a = avas.get(i);
                realizedDocument.append('\n');
                realizedDocument.append(Nat.x("%1. položka, AC: %2", (i + 1), a.authCodeOrTaskId));
            }
            realizedDocument.append('\n');
            realizedDocument.append(Nat.x("Počet položiek: %1", avas.size()));
            saveDocument(realizedDocument.toString(), Cmd.REALIZE, null, timeStarted, errorCode, true);
        } catch (Throwable e) {
            log.writeError(e);
        }
    }

    /**
     * Saves the receipts collected for the operation under its auth code or task id; the error
     * code is 0 when no error text was set, and save failures are only logged.
     */
    private void saveDocumentsResponsed(Cmd cmd) {
        try {
            String documentSeller;
            String documentCustomer;
            int errorCode = (responseError == null) ? RESPCODE_OK : responseCode;
            documentSeller = responseDocumentSeller.toString();
            documentCustomer = responseDocumentCustomer.toString();
            saveDocuments(documentSeller, documentCustomer, cmd, responseAuthCodeOrTaskId, timeStarted, errorCode);
        } catch (Throwable e) {
            log.writeError(e);
        }
    }

    /**
     * Empty or null receipts are skipped; the merchant copy is saved before the customer copy.
     */
    private void saveDocuments(String documentSeller, String documentCustomer, Cmd cmd, String authCodeOrTaskId, long started, int errorCode) throws Exception {
        if (documentSeller != null && !documentSeller.isEmpty()) {
            saveDocument(documentSeller, cmd, authCodeOrTaskId, started, errorCode, true);
        }
        if (documentCustomer != null && !documentCustomer.isEmpty()) {
            saveDocument(documentCustomer, cmd, authCodeOrTaskId, started, errorCode, false);
        }
    }

    /**
     * Wraps one receipt in a TerminalDocument for the handler; the error field stays null for code
     * 0.
     */
    private void saveDocument(String body, Cmd cmd, String authCodeOrTaskId, long started, int errorCode, boolean seller) throws Exception {
        try {
            TerminalDocument document = new TerminalDocument();
            document.datetime = new Date(started);
            document.operation = cmd.title;
            document.body = body;
            document.seller = seller;
            document.ac = authCodeOrTaskId;
            document.error = (errorCode == RESPCODE_OK) ? null : Integer.toString(errorCode);
            handler.saveDocument(document);
        } catch (Throwable e) {
            throw new Exception(Nat.x("Chyba pri ukladaní potvrdenky"), e);
        }
    }

    /**
     * Uses sessionId 0 as the sign that no session is open.
     */
    private void startOrContinueSession() throws Exception {
        if (sessionId == 0) {
            startSession();
        } else {
            continueSession();
        }
    }

    /**
     * Ends any leftover session, connects and resets all session state before sending START and
     * waiting for its reply.
     */
    private void startSession() throws Exception {
        abortSession();
        connect();
        recvPacketTimeoutCustom = 0;
        data.clear();
        taskId = null;
        // 10000 * random is below 10000, so the remainder by 9999 truncates to 0..9998 and the
        // result is 1..9999, fitting the four-digit header field.
        sessionId = 1 + (int) (10000 * Math.random() % 9999);
        packetId = 0;
        needRealize = false;
        resetCancelData();
        avas.clear();
        log.write(Nat.nox("Otvorenie SESSION %1", sessionId));
        // Stale bytes are drained before START so they cannot be read as its reply.
        purgeInputStream();
        sendCmdAndRecvAck(CMD_START_RQ, "00");
        recvResponse();
    }

    /**
     * Keeps the session and packet numbering but reconnects when the socket is missing or was
     * flagged after a read or write error.
     */
    private void continueSession() throws Exception {
        recvPacketTimeoutCustom = 0;
        data.clear();
        log.write(Nat.nox("Pokračovanie v SESSION %1", sessionId));
        if (sessionId == 0) {
            throw new Exception(Nat.x("Neočakávané pokračovanie komunikácie"));
        }
        if (socket == null || socket.isErrroRW()) {
            log.write(Nat.nox("Obnovenie spojenia"));
            closeSocket();
            connect();
        }
        purgeInputStream();
    }

    /**
     * Sends a FINISH with an empty reservation list after a standalone refund; the single reply is
     * acknowledged without being evaluated.
     */
    private void sendPaymentAndRecvRealizeNone() throws Exception {
        data.clear();
        data.add('X');
        sendCmdAndRecvAck(CMD_FINISH, "00");
        recvAnswerPacket();
        sendAck();
    }

    /**
     * Snapshots the current transaction's task id, auth values and collected receipts into a new
     * reservation; realize later sends subcmd, task id and auth code back to the terminal.
     */
    private void addAvas(Cmd cmd, String subcmd, String barcode) {
        Avas a = new Avas();
        a.started = timeStarted;
        a.taskId = taskId;
        a.cmd = cmd;
        a.subcmd = subcmd;
        a.barcode = barcode;
        a.authCode = responseAuthCode;
        a.authCodeOrTaskId = responseAuthCodeOrTaskId;
        a.documentSeller = responseDocumentSeller.toString();
        a.documentCustomer = responseDocumentCustomer.toString();
        avas.add(a);
    }

    /**
     * Both barcode and auth code or task id must match; the first match is returned.
     */
    private Avas findAvas(String barcode, String authCodeOrTaskId) {
        for (int i = 0; i < avas.size(); i++) {
            Avas a = avas.get(i);
            if (barcode.equals(a.barcode) && authCodeOrTaskId.equals(a.authCodeOrTaskId)) {
                return a;
            }
        }
        return null;
    }

    private Avas findAvasByTaskId(String taskId) {
        for (int i = 0; i < avas.size(); i++) {
            Avas a = avas.get(i);
            if (taskId.equals(a.taskId)) {
                return a;
            }
        }
        return null;
    }


    @Override
    public void saveDocumentsAvas() throws Exception {
    }

    /**
     * Shown only when the terminal itself reported an error, as opposed to a communication
     * failure.
     */
    private void showResponseError() {
        if (responseError != null) {
            handler.doError(Nat.x("Spojenie medzi počítačom a platobným terminálom je v poriadku,\nale terminál vrátil chybu: %1", responseError));
        }
    }

    /**
     * One pending reservation of the current session, kept until realize or revert.
     */
    private static class Avas {
        private long started;
        private Cmd cmd;
        private String subcmd;
        private String barcode;
        private String taskId;
        private String authCode;
        private String authCodeOrTaskId;
        private String documentSeller;
        private String documentCustomer;
    }

    /**
     * Each title is stored as the operation of saved receipts.
     */
    private enum Cmd {
        TEST_AC(Nat.x("Test pripojenia autorizačného centra")),
        TEST_AVAS(Nat.x("Test pripojenia služby AVAS")),
        REPORT_DX(Nat.x("Prehľadová uzávierka terminálu")),
        REPORT_DZ(Nat.x("Denná uzávierka terminálu")),
        CARD_PAY(Nat.x("Platba bankovou kartou")),
        CARD_REVERT(Nat.x("Zrušenie platby bankovou kartou")),
        CARD_REFUND(Nat.x("Návrat sumy na bankovú kartu")),
        CARD_REFUND_SOLO(Nat.x("Samostatný návrat sumy na bankovú kartu")),
        MEAL_PAY(Nat.x("Platba stravnou kartou")),
        TOPUP(Nat.x("Dobitie mobilu")),
        REALIZE(Nat.x("Potvrdenie AVAS položiek"));
        private final String title;

        Cmd(String title) {
            this.title = title;
        }
    }

    /**
     * Ends an operation that has no receipt to print; clearing the console stops later messages
     * reaching it.
     */
    private void finishWithoutPrint() {
        showResponseError();
        console = null;
    }

    /**
     * Prints each reservation's customer receipt in list order when print is true.
     */
    private void finishWithPrintAvas(boolean print) {
        showResponseError();
        if (print) {
            for (int i = 0; i < avas.size(); i++) {
                Avas a = avas.get(i);
                String info = Nat.x("Tlač %1/%2 potvrdenky pre zákazníka", (i + 1), avas.size());
                printDocument(a.documentCustomer, info, false);
            }
        }
        console = null;
    }

    /**
     * noPrintPay suppresses printing only for card payments; the customer copy is preferred, the
     * merchant copy printed only when there is no customer copy.
     */
    private void finishWithPrint(Cmd cmd, boolean print) {
        showResponseError();
        if (handler.noPrintPay() && cmd == Cmd.CARD_PAY) {
            print = false;
        }
        if (print) {
            if (responseDocumentCustomer.length() > 0) {
                printDocument(
                        responseDocumentCustomer.toString(),
                        Nat.x("Tlač potvrdenky pre zákazníka"),
                        cmd == Cmd.CARD_REFUND_SOLO);
            } else if (responseDocumentSeller.length() > 0) {
                printDocument(
                        responseDocumentSeller.toString(),
                        Nat.x("Tlač potvrdenky pre obchodníka"),
                        true);
            }
        }
        console = null;
    }

    /**
     * A non-null return from the handler is an error text; it is logged but does not fail the
     * operation.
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
    public void endSession() {
        if (socket != null && sessionId != 0 && !socket.isErrroRW()) {
            try {
                log.write(Nat.nox("Zatvorenie SESSION %1", sessionId));
                data.clear();
                sendCmdAndRecvAck(CMD_END, "00");
            } catch (Throwable e) {
                log.writeError(e);
            }
        }
        sessionId = 0;
        needRealize = false;
        resetCancelData();
        closeSocket();
    }

    @Override
    public void abortSession() {
        if (socket == null && sessionId == 0) {
            return;
        }
        {
            String h = Nat.nox("Neukončená SESSION %1", sessionId);
            log.writeError(h);
            {
                Exception e = new Exception(h);
                TngUtilities.exceptionLog(e);
            }
        }
        endSession();
    }

    /**
     * Close errors are logged and the socket is dropped anyway so the next connect starts fresh.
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

    @Override
    public boolean needRealize() {
        return needRealize;
    }

    @Override
    public void unrealize(Consolable console) {
        start(Nat.nox("Zrušenie"), console);
        endSession();
        avas.clear();
    }

    @Override
    public void realize(TerminalResultCmd res, Consolable console) {
        res.clear();
        responseDocumentSeller.setLength(0);
        responseDocumentCustomer.setLength(0);
        try {
            String h;
            if (!avas.isEmpty()) {
                h = Nat.nox("Potvrdenie AVAS položiek, počet: %1", avas.size());
            } else {
                h = Nat.nox("Ukončenie platieb");
            }
            start(h, console);
            continueSession();
            data.clear();
            data.add('X');
            // Reservations are listed as subcmd,taskId,authCode separated by ';', for example
            // XTC,ab12cd34,123456;TC,ef56gh78,654321.
            for (int i = 0; i < avas.size(); i++) {
                Avas a = avas.get(i);
                if (i > 0) {
                    data.add(';');
                }
                data.add(a.subcmd);
                data.add(',');
                data.add(a.taskId);
                data.add(',');
                data.add(a.authCode);
            }
            // Replies are now matched to reservations by task id instead of to the current
            // transaction.
            this.inRealizeMode = true;
            sendCmdAndRecvAck(CMD_FINISH, "00");
            recvComplete();
            if (responseError != null) {
                saveDocumentRealizedAvas(responseCode, responseError);
            } else {
                res.success = true;
                saveDocumentRealizedAvas(RESPCODE_OK, null);
            }
        } catch (Throwable e) {
            // Failures are saved in the summary receipt with code 666.
            saveDocumentRealizedAvas(666, TngUtilities.exceptionText(e));
            logAndShowError(e);
        }
        inRealizeMode = false;
        // With no reservations the result counts as success even when an exception was reported.
        if (avas.isEmpty()) {
            res.success = true;
        }
        if (res.success) {
            endSession();
        }
        finishWithPrintAvas(res.success);
        avas.clear();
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
                BigDecimal platba = payWithCashback.subtract(cashback);
                start(Nat.nox("Platba kartou, suma: %1, cashback %2, spolu %3, vs: %4", platba, cashback, payWithCashback, vs), console);
                if (platba.signum() < 1) {
                    throw new Exception(Nat.x("Platba je záporná alebo nulová"));
                }
                cashback = fixDecimals(Nat.x("Suma caschback"), cashback, 2);
                if (cashback.signum() < 1) {
                    throw new Exception(Nat.x("Suma cashback je záporná"));
                }
            }
            payWithCashback = fixDecimals(Nat.x("Suma"), payWithCashback, 2);
            startOrContinueSession();
            initalizeDataTransaction();
            data.add(FS);
            data.add('C');
            // Amounts go in hundredths: 12.50 or 12.5 both give 1250; fields 'C' and 'M' both
            // carry the total.
            data.add(payWithCashback.movePointRight(2).toString());
            data.add(FS);
            data.add('M');
            data.add(payWithCashback.movePointRight(2).toString());
            if (cashback != null) {
                data.add(FS);
                data.add('c');
                data.add(cashback.movePointRight(2).toString());
            }
            dataAddVs(vs);
            runCmd(SUBCMD_CARD_PAY);
            res.success = (responseError == null);
            res.terminalId = terminalId;
            res.authCode = responseAuthCodeOrTaskId;
            res.cardBrand = responseCardBrand;
            res.cardCode = cardCodeFromCustomerId();
            res.pinUsed = "Y".equals(responsePinUsed);
            res.amount = responseAmount;
            saveDocumentsResponsed(Cmd.CARD_PAY);
            if (res.success) {
                // A successful payment remains pending until realize and can be cancelled by F
                // code during this session.
                needRealize = true;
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
        finishWithPrint(Cmd.CARD_PAY, res.success);
    }

    @Override
    public void cardRefund(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) {
        try {
            res.clear();
            start(Nat.nox("Návrat sumy na kartu, suma: %1, vs: %2", amount, vs), console);
            amount = fixDecimals(Nat.x("Suma"), amount, 2);
            if (amount.signum() < 1) {
                throw new Exception(Nat.x("Suma je záporná"));
            }
            startOrContinueSession();
            initalizeDataTransaction();
            data.add(FS);
            data.add('C');
            data.add(amount.movePointRight(2).toString());
            dataAddVs(vs);
            runCmd(SUBCMD_CARD_REFUND);
            res.success = (responseError == null);
            res.terminalId = terminalId;
            res.authCode = responseAuthCodeOrTaskId;
            res.cardBrand = responseCardBrand;
            res.cardCode = cardCodeFromCustomerId();
            res.pinUsed = "Y".equals(responsePinUsed);
            saveDocumentsResponsed(Cmd.CARD_REFUND);
            if (res.success) {
                needRealize = true;
                clearCancelDataFromResponse();
            }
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
                throw new Exception(Nat.x("Suma je záporná"));
            }
            startSession();
            initalizeDataTransaction();
            data.add(FS);
            data.add('C');
            data.add(amount.movePointRight(2).toString());
            runCmd(SUBCMD_CARD_REFUND);
            res.success = (responseError == null);
            res.terminalId = terminalId;
            res.authCode = responseAuthCodeOrTaskId;
            res.cardBrand = responseCardBrand;
            res.cardCode = cardCodeFromCustomerId();
            res.pinUsed = "Y".equals(responsePinUsed);
            saveDocumentsResponsed(Cmd.CARD_REFUND_SOLO);
            if (res.success) {
                sendPaymentAndRecvRealizeNone();
            }
        } catch (Throwable e) {
            logAndShowError(e);
        }
        endSession();
        finishWithPrint(Cmd.CARD_REFUND_SOLO, res.success);
    }

    @Override
    public void topUpReserve(String barcode, TerminalResultTopUp res, Consolable console) {
        try {
            res.clear();
            start(Nat.nox("Dobitie mobilu, čiarový kód: %1", barcode), console);
            if (barcode == null || barcode.isEmpty()) {
                throw new Exception(Nat.x("Nezadaný čiarový kód dobitia mobilu"));
            }
            startOrContinueSession();
            initalizeDataTransaction();
            data.add(FS);
            data.add('E');
            data.add(barcode);
            runCmd(SUBCMD_TOPUP);
            if (responseError == null) {
                if (responseAmount == null) {
                    throw new Exception(Nat.x("Platobný terminál neposlal sumu dobitia mobilu"));
                }
                res.success = true;
                res.terminalId = terminalId;
                res.authCode = responseAuthCodeOrTaskId;
                res.phoneNumber = responseCustomerId;
                res.amount = responseAmount;
                addAvas(Cmd.TOPUP, SUBCMD_TOPUP, barcode);
                needRealize = true;
            }
        } catch (Throwable e) {
            logAndShowError(e);
        }
        finishWithoutPrint();
    }

    @Override
    public void topUpRevert(String barcode, String authCodeOrTaskId, TerminalResultCmd res, Consolable console) {
        try {
            res.clear();
            start(Nat.nox("Zrušenie dobitia mobilu, čiarový kód: %1, AC: %2", barcode, authCodeOrTaskId), console);
            if (barcode == null || barcode.isEmpty()) {
                throw new Exception(Nat.x("Nezadaný čiarový kód storna dobitia mobilu"));
            }
            if (authCodeOrTaskId == null || authCodeOrTaskId.isEmpty()) {
                throw new Exception(Nat.x("Nezadaný autorizačný kód"));
            }
            Avas a = findAvas(barcode, authCodeOrTaskId);
            if (a == null) {
                throw new Exception(Nat.x("Nerezervovaná AVAS služba"));
            }
            startOrContinueSession();
            initalizeDataTransaction();
            data.add(FS);
            data.add('E');
            data.add(barcode);
            data.add(FS);
            data.add('A');
            data.add(a.authCode);
            data.add(FS);
            data.add('i');
            data.add(a.taskId);
            runCmd(SUBCMD_TOPUP_REVERT);
            res.success = (responseError == null);
            if (res.success) {
                avas.remove(a);
            }
        } catch (Throwable e) {
            logAndShowError(e);
        }
        finishWithoutPrint();
    }

    @Override
    public void topUpSolo(String provider, BigDecimal amount, TerminalResultTopUp res, Consolable console) {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
    }

    @Override
    public void unikasaReserve(String barcode, TerminalResultUnikasa res, Consolable console) {
        logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
    }

    /**
     * The reference is appended only when non-empty, and TngUtilities.strRight keeps at most its
     * last 20 characters.
     */
    private void dataAddVs(String vs) throws Exception {
        if (TngUtilities.isEmpty(vs)) {
            return;
        }
        data.add(FS);
        data.add('S');
        data.add(TngUtilities.strRight(vs, 20));
    }

    /**
     * Each single command uses its own session, ended before printing; DZ prints even when it
     * failed.
     */
    private void singleCmd(Cmd cmd, String name, String subcmd, boolean printDocument, TerminalResultCmd res, Consolable console) {
        try {
            res.clear();
            start(name, console);
            startSession();
            initalizeDataTransaction();
            runCmd(subcmd);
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
    public void mealPay(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) {
        try {
            res.clear();
            start(Nat.nox("Platba stravnou kartou, suma: %1, vs: %2", amount, vs), console);
            if (amount.signum() < 1) {
                throw new Exception(Nat.x("Suma je záporná alebo nulová"));
            }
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
            res.success = (responseError == null);
            res.terminalId = terminalId;
            res.authCode = responseAuthCodeOrTaskId;
            res.cardBrand = responseCardBrand;
            res.cardCode = cardCodeFromCustomerId();
            res.pinUsed = "Y".equals(responsePinUsed);
            res.amount = responseAmount;
            saveDocumentsResponsed(Cmd.MEAL_PAY);
            if (res.success) {
                needRealize = true;
                setCancelDataFromResponse();
                if (responseAmount == null) {
                    logAndShowError(new TngMsgException(Nat.x("Platba kartou prebehla ale terminál neposlal autorizovanú sumu")));
                } else if (amount.compareTo(responseAmount) != 0) {
                    logAndShowError(new TngMsgException(Nat.x("Z karty bola stiahnutá suma %1 pričom sa požadovala suma %2", responseAmount, amount)));
                }
                if (!"M".equals(responseCardType)) {
                    logAndShowError(new TngMsgException(Nat.x("Miesto stravnej karty bola použitá banková karta")));
                }
            }
        } catch (Throwable e) {
            logAndShowError(e);
        }
        finishWithPrint(Cmd.MEAL_PAY, res.success);
    }

    @Override
    public void cardRevert(String authCodeOrTaskId, BigDecimal amount, TerminalResultCmd res, Consolable console) {
        if (cancelLastTransaction(authCodeOrTaskId, amount, res, console)) {
            return;
        }
        {
            TerminalResultPay r = new TerminalResultPay();
            if (amount.signum() > 0) {
                cardRefund(amount, null, r, console);
            } else {
                cardPay(amount.negate(), null, null, r, console);
            }
            res.success = r.success;
        }
    }

    @Override
    public void mealRevert(String authCodeOrTaskId, BigDecimal amount, TerminalResultCmd res, Consolable console) {
        if (cancelLastTransaction(authCodeOrTaskId, amount, res, console)) {
            return;
        }
        logAndShowError(new TngMsgException(Nat.x("Túto platbu stravnou kartou už nie je možné zrušiť")));
    }

    /**
     * Returns false when the auth code matches neither stored payment or its F code is empty;
     * otherwise runs the cancel command and returns true whether or not it succeeded.
     */
    private boolean cancelLastTransaction(String authCodeOrTaskId, BigDecimal amount, TerminalResultCmd res, Consolable console) {
        String fcode = null;
        if (authCodeOrTaskId.equals(lastCardAuthCodeOrTaskIdForCancel)) {
            fcode = lastCardFCodeForCancel;
        } else if (authCodeOrTaskId.equals(lastMealAuthCodeOrTaskIdForCancel)) {
            fcode = lastMealFCodeForCancel;
        }
        if (TngUtilities.isEmpty(fcode)) {
            return false;
        }
        try {
            res.clear();
            start(Nat.nox("Zrušenie poslednej transakcie, AC: %1, FC: %2, suma: %3", authCodeOrTaskId, fcode, amount), console);
            amount = fixDecimals(Nat.x("Suma"), amount, 2);
            startOrContinueSession();
            initalizeDataTransaction();
            data.add(FS);
            data.add('C');
            data.add(amount.movePointRight(2).toString());
            data.add(FS);
            data.add('F');
            data.add(fcode);
            runCmd(SUBCMD_CARD_REVERT_LAST);
            res.success = (responseError == null);
            saveDocumentsResponsed(Cmd.CARD_REVERT);
        } catch (Throwable e) {
            logAndShowError(e);
        }
        finishWithPrint(Cmd.CARD_REVERT, res.success);
        return true;
    }

    private void resetCancelData() {
        lastCardAuthCodeOrTaskIdForCancel = null;
        lastCardFCodeForCancel = null;
        lastMealAuthCodeOrTaskIdForCancel = null;
        lastMealFCodeForCancel = null;
    }

    /**
     * Card type 'M' stores the values as meal card data, any other type as bank card data.
     */
    private void setCancelDataFromResponse() {
        if ("M".equals(responseCardType)) {
            lastMealAuthCodeOrTaskIdForCancel = responseAuthCodeOrTaskId;
            lastMealFCodeForCancel = responseFCode;
        } else {
            lastCardAuthCodeOrTaskIdForCancel = responseAuthCodeOrTaskId;
            lastCardFCodeForCancel = responseFCode;
        }
    }

    private void clearCancelDataFromResponse() {
        if ("M".equals(responseCardType)) {
            lastMealAuthCodeOrTaskIdForCancel = null;
            lastMealFCodeForCancel = null;
        } else {
            lastCardAuthCodeOrTaskIdForCancel = null;
            lastCardFCodeForCancel = null;
        }
    }
}
