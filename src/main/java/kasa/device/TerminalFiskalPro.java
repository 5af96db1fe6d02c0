/*
 * Drives a networked card payment terminal over TCP, implementing the Terminal interface for card
 * payments, refunds, meal-card payments, cancellation of the last transaction and two reports.
 * Each public operation follows the same path. start() binds the console and stamps the time, and
 * startSession() opens a fresh socket and drains stale input. Framed commands then go through
 * sendPacket and recvAnswerPacket, the answer left in pckRecv is parsed field by field, and
 * endSession() plus finish() close the socket and pass any decline text to the handler. The shared
 * buffers data, pckSend and pckRecv are rebuilt for every command, so parsers always read the
 * latest answer. isAndroid is set only by open(); until then the non-Android timeouts and answer
 * handling apply.
 */
package kasa.device;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kasa.library.Nat;
import kasa.library.TngBytes;
import kasa.library.TngLogFile;
import kasa.library.TngSocket;
import kasa.library.TngUtilities;
import kasa.swing.TngMsgException;

public class TerminalFiskalPro implements Terminal {
	public static final String NAME = Nat.nox("FiskalPRO SK");
	public static final String DEF_HOST = "192.168.133.142";
	public static final int DEF_PORT = 6090;

	/**
	 * Limit in milliseconds for opening the socket, passed to TngSocket each time connect() starts
	 * a session.
	 */
	private static final int CONNECTION_TIMEOUT = 10 * 1000;
	/**
	 * Wait for each of the two length bytes of an ordinary answer; the rest of the same packet is
	 * read with NEXT_BYTE_TIMEOUT per byte.
	 */
	private static final int RECV_TIMEOUT = 12 * 1000;
	/**
	 * Per-byte wait in milliseconds for the body and CRC once the length has arrived, and the
	 * quiet period after which purgeInputStream treats the input as drained.
	 */
	private static final int NEXT_BYTE_TIMEOUT = 64;
	/**
	 * Wait for the answer to a card start or cancel command on a non-Android terminal, where that
	 * answer only reports that the transaction has started.
	 */
	private static final int RECV_TIMEOUT_CARD_CMD_VX = 12 * 1000;
	/**
	 * Ten-minute wait for the card command answer on an Android terminal, whose start answer is
	 * handled as the final accepted or declined result by the resolveAnswerCard methods.
	 */
	private static final int RECV_TIMEOUT_CARD_CMD_A8 = 10 * 60 * 1000;
	/**
	 * Wait for each FTCARDINFO poll in the waitTransaction loops; a timeout on any single poll
	 * ends the loop with an exception.
	 */
	private static final int RECV_TIMEOUT_CARDINFO_VX = 30 * 1000;

	/**
	 * A null host means the terminal is not configured: setHost maps an empty string to null, and
	 * connect() rejects null before it opens a socket.
	 */
	private String host = DEF_HOST;
	private int port = DEF_PORT;
	/**
	 * Read only by open(), which opens the log file when this is set, so a change takes effect on
	 * the next open().
	 */
	private boolean logging;
	/**
	 * Set only after initialize() succeeds; close() clears it before tearing anything down.
	 */
	private boolean opened;
	private String serialNumber;
	private String firmwareVersion;
	/**
	 * Derived in loadSettings from the serial number. It picks the card-command timeout and
	 * decides which return codes the resolveAnswerCard methods treat as a successful start.
	 */
	private boolean isAndroid;
	/**
	 * Auth code of the most recent pay, refund or meal payment made through this instance.
	 * cancelLastTransaction uses the terminal's cancel-last command only when the caller's code
	 * equals this one. initialize() clears it, and so does any cancel attempt whose answer was
	 * parsed.
	 */
	private String lastAuthCodeForCancel;
	private final TngLogFile log;
	/**
	 * Receives every error through doError and every receipt through saveDocument. It must be set
	 * with setHandler before any operation, since logAndShowError and finish call it with no null
	 * check.
	 */
	private TerminalHandler handler;
	private Consolable console; // napojenie na okno konzoly
	private long timeStarted; // citac casu pre transakcie
	private TngSocket socket;

	public TerminalFiskalPro() {
		log = new TngLogFile();
	}

	public boolean isOpened() {
		return opened;
	}

	/**
	 * Any previous socket and log are torn down first, so open() can be called again on a used
	 * instance. A failure is logged and rethrown, with opened left false.
	 */
	public void open() throws Exception {
		try {
			close();
			if (logging)
				log.open("fiskalpro_terminal");
			initialize();
			opened = true;
		} catch (Exception e) {
			log.writeError(e);
			throw e;
		}
	}

	/**
	 * closeSocket returns early when no socket exists, so close() also works on an instance that
	 * never connected; open() relies on this to reset.
	 */
	public void close() {
		opened = false;
		endSession();
		log.close();
	}

	public String getName() {
		return NAME;
	}

	public boolean canLinkAC() {
		return false;
	}

	public boolean canLinkAVAS() {
		return false;
	}
	
	public boolean canCashback() {
		return false;
	}

	public boolean canRefundSolo() {
		return true;
	}

	public boolean canPayMeal() {
		return true;
	}

	public boolean canUnikasa() {
		return false;
	}

	public boolean canTopUp() {
		return false;
	}

	public boolean canTopUpSolo() {
		return false;
	}

	public boolean canLastTransaction() {
		return false;
	}

	public boolean canActualize() {
		return false;
	}

	/**
	 * The serial number and firmware version are filled in by open(), so before a successful open
	 * they appear as null in this text.
	 */
	public String getInfo() {
		String r = Nat.x("Model: %1", NAME);
		r += "\n" + Nat.x("Host: %1", host);
		r += "\n" + Nat.x("Port: %1", port);
		r += "\n" + Nat.x("Android: %1", isAndroid ? Nat.x("Áno") : Nat.x("Nie"));
		r += "\n" + Nat.x("Sériové číslo: %1", serialNumber);
		r += "\n" + Nat.x("Verzia firmware: %1", firmwareVersion);
		return r;
	}

	/**
	 * Sends FXBAREP as a one-shot command whose answer must be a lone ACK byte; see singleCmd for
	 * the session and error handling.
	 */
	public void reportDX(TerminalResultCmd res, Consolable console) {
		singleCmd(Nat.nox("Medzisúčet"), "FXBAREP", res, console);
	}

	public void reportDZ(TerminalResultCmd res, Consolable console) {
		singleCmd(Nat.nox("Uzávierka"), "FZBAREP", res, console);
	}

	/**
	 * This and the other unsupported operations only log the error and pass it to the handler. res
	 * is neither cleared nor set, so the caller sees whatever it already held.
	 */
	public void testLinkAC(TerminalResultCmd res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	public void testLinkAVAS(TerminalResultCmd res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	/**
	 * Every operation calls this before startSession. It binds the console that showOnConsole
	 * writes to and stamps timeStarted, which saveDocument later uses as the receipt time;
	 * finish() unbinds the console.
	 */
	private void start(String name, Consolable console) {
		this.console = console;
		timeStarted = System.currentTimeMillis();
		log.writeSeparator();
		log.write(name);
		showOnConsole(Nat.x("Odosielanie požiadavky"));
	}

	/**
	 * Any failure of the socket constructor, including Errors, is wrapped in one message that
	 * names the terminal, with the cause kept.
	 */
	private void connect() throws Exception {
		log.write(Nat.nox("Vytvorenie spojenia %1:%2", host, port));
		if (host == null)
			throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurovaný Host", NAME));
		try {
			socket = new TngSocket(host, port, CONNECTION_TIMEOUT);
		} catch (Throwable e) {
			throw new Exception(Nat.x("Nie je možné vytvoriť spojenie s platobným terminálom %1", NAME), e);
		}
	}

	/**
	 * Runs a complete session of its own: connect, read FRINFO through loadSettings, then
	 * disconnect. A null console keeps the progress text out of any window. Clearing
	 * lastAuthCodeForCancel means a reopened instance never cancels a transaction made before the
	 * reopen.
	 */
	private void initialize() throws Exception {
		start(Nat.nox("Inicializácia"), null);
		lastAuthCodeForCancel = null;
		startSession();
		loadSettings();
		endSession();
	}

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

	/**
	 * res.success is set only after the ACK check passes; any failure goes to the handler instead.
	 * endSession sits after the try, so the socket is closed on both the success and the failure
	 * path.
	 */
	private void singleCmd(String name, String cmd, TerminalResultCmd res, Consolable console) {
		try {
			res.clear();
			start(name, console);
			startSession();
			cmdSimple(cmd);
			res.success = true;
		} catch (Throwable e) {
			logAndShowError(e);
		}
		endSession();
	}

	/**
	 * Shorthand for the case where the minimum and maximum number of decimals are the same; the
	 * card operations call it with 2.
	 */
	private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws Exception {
		return fixDecimals(name, num, decimals, decimals);
	}

	/**
	 * A null value fails with a message that names the field. Otherwise the value is passed
	 * through shrinkDecimals with minDecimals, and a scale still above the maximum is rejected
	 * rather than rounded.
	 */
	private BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecinmals) throws Exception {
		if (num == null)
			throw new Exception(Nat.x("Hodnota pre položku %1 nie je zadaná", name));
		num = TngUtilities.shrinkDecimals(num, minDecimals);
		if (num.scale() > maxDecinmals)
			throw new Exception(Nat.x("Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3", num, name, maxDecinmals));
		return num;
	}

	/**
	 * messageError is the decline text built by a transaction object. It is null when the
	 * transaction was accepted or when the exchange failed earlier, and in the latter case
	 * logAndShowError has already reported the failure.
	 */
	private void finish(String messageError) {
		if (messageError != null)
			handler.doError(messageError);
		console = null;
	}

	private void showOnConsole(String text) {
		if (console != null)
			console.addText(text);
	}

	/**
	 * The flag picks between writeError and write. Terminal messages for a declined transaction
	 * are therefore logged as errors, while the console shows them the same way either way.
	 */
	private void showOnConsoleAndLog(boolean error, String text) {
		if (error)
			log.writeError(text);
		else
			log.write(text);
		if (console != null)
			console.addText(text);
	}

	private void logAndShowError(Throwable e) {
		log.writeError(e);
		handler.doError(e);
	}

	public void saveDocumentsAvas() throws Exception {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	/**
	 * Builds a receipt and hands it to the handler. A failure here is only logged, so a storage
	 * problem never changes the result of a payment the terminal has already completed. error is
	 * "DECLINE" for a transaction that was not accepted.
	 */
	private void saveDocument(Cmd cmd, long started, String body, String authCode, boolean success) {
		try {
			TerminalDocument document = new TerminalDocument();
			document.datetime = new Date(started);
			document.operation = cmd.title;
			document.body = body;
			document.seller = false;
			document.ac = authCode;
			document.error = success ? null : "DECLINE";
			handler.saveDocument(document);
		} catch (Throwable e) {
			Exception er = new Exception(Nat.x("Chyba pri ukladaní potvrdenky"), e);
			log.writeError(er);
		}
	}

	/**
	 * The order matters. Any leftover socket is closed before connecting, the outgoing payload is
	 * cleared, and bytes the terminal has already sent are drained, so the first answer read
	 * belongs to the first command of this session.
	 */
	private void startSession() throws Exception {
		abortSession();
		connect();
		data.clear();
		purgeInputStream();
	}

	/**
	 * endSession and abortSession both just close the socket; closeSocket nulls the field, so the
	 * next startSession always builds a new connection.
	 */
	public void endSession() {
		closeSocket();
	}

	public void abortSession() {
		closeSocket();
	}

	/**
	 * An error while closing is logged, and the field is still nulled so that a broken socket is
	 * never reused.
	 */
	private void closeSocket() {
		if (socket == null)
			return;
		try {
			log.write(Nat.nox("Zatvorenie pripojenia"));
			socket.close();
		} catch (Throwable e) {
			log.writeError(e);
		}
		socket = null;
	}

	public boolean needRealize() {
		return false;
	}

	public void unrealize(Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	public void realize(TerminalResultCmd res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	/**
	 * A zero cashback counts as none. Any nonzero cashback is logged with the split amounts and
	 * then fails as unsupported, before any connection is made. The payment amount must be
	 * positive with at most two decimals. The terminal then gets FTUID with a fresh uid, an
	 * optional FPAYC with vs, and FTCARDSTART with the amount. After that the start answer is
	 * resolved, FTCARDINFO is polled until data arrives, and the data is parsed.
	 */
	public void cardPay(BigDecimal payWithCashback, BigDecimal cashback, String vs, TerminalResultPay res, Consolable console) {
		String messageError = null;
		try {
			res.clear();
			if (cashback != null && cashback.signum() == 0)
				cashback = null;
			if (cashback != null) {
				BigDecimal pay = payWithCashback.subtract(cashback);
				start(Nat.nox("Platba kartou, suma: %1, cashback %2, spolu %3, vs: %4", pay, cashback, payWithCashback, vs), console);
				throw new Exception(Nat.x("Cashback nie je podporovaný"));
			} else {
				start(Nat.nox("Platba kartou, suma: %1, vs: %2", payWithCashback, vs), console);
				if (payWithCashback.signum() < 1)
					throw new Exception(Nat.x("Platba je záporná alebo nulová"));
				payWithCashback = fixDecimals(Nat.x("Suma"), payWithCashback, 2);
				startSession();
				// The same uid is sent with FTUID, used for every FTCARDINFO poll, and must come
				// back as field 2 of the final answer, which ties that answer to this request.
				String uid = createNextUid();
				cmdCode("FTUID", uid);
				if (vs != null)
					cmdCode("FPAYC", vs);
				cmdCardAndRecvData("FTCARDSTART", payWithCashback);
				resolveAnswerCardStartPay();
				waitTransactionAfterCardStartPay(uid);
				TransactionCardPay t = getAnswerTransactionCardPay(uid, payWithCashback);
				t.showMessages();
				saveDocument(Cmd.CARD_PAY, timeStarted, t.createDocument(), t.authCode, t.accepted);
				res.success = t.accepted;
				res.terminalId = t.terminalId;
				res.authCode = t.authCode;
				res.cardBrand = t.cardType;
				res.cardCode = t.cardMask;
				// The terminal's PIN field is three-valued; only a confirmed PIN sets pinUsed, so
				// both "no" and "unknown" give false.
				res.pinUsed = t.statePinUsed == STATE_TRUE;
				messageError = t.getMessageError();
				// Recorded whether or not the payment was accepted, so a later revert compares
				// against this code.
				lastAuthCodeForCancel = t.authCode;
				// A variable symbol that differs from the one sent is reported as an error, but
				// res.success keeps the terminal's verdict.
				if (vs != null && t.varSymbol != null)
					if (!vs.equals(t.varSymbol))
						logAndShowError(new Exception(Nat.nox("Vrátený variabilný symbol %1 nie je správny, očakáva sa %2", t.varSymbol, vs)));
			}
		} catch (Throwable e) {
			logAndShowError(e);
		}
		// Reached after success and after any exception alike; finish then shows the decline text,
		// which is non-null only when the terminal returned a declined transaction.
		endSession();
		finish(messageError);
	}

	/**
	 * Follows the cardPay flow, but the amount is sent to FTCARDSTART negated, so 12.50 goes out
	 * as "-12.50". The answers are resolved with the refund variants, which expect the fa_return
	 * type. Here the decimals are fixed before the sign check, the reverse of the order in
	 * cardPay.
	 */
	public void cardRefund(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) {
		String messageError = null;
		try {
			res.clear();
			start(Nat.nox("Návrat sumy na kartu, suma: %1, vs: %2", amount, vs), console);
			amount = fixDecimals(Nat.x("Suma"), amount, 2);
			if (amount.signum() < 1)
				throw new Exception(Nat.x("Suma je záporná alebo nulová"));
			startSession();
			String uid = createNextUid();
			cmdCode("FTUID", uid);
			if (vs != null)
				cmdCode("FPAYC", vs);
			cmdCardAndRecvData("FTCARDSTART", amount.negate()); // zaporna
			resolveAnswerCardStartRefund();
			waitTransactionAfterCardStartRefund(uid);
			TransactionCardRefund t = getAnswerTransactionCardRefund(uid, amount);
			t.showMessages();
			saveDocument(Cmd.CARD_REFUND, timeStarted, t.createDocument(), t.authCode, t.accepted);
			res.success = t.accepted;
			res.terminalId = t.terminalId;
			res.authCode = t.authCode;
			res.cardBrand = t.cardType;
			res.cardCode = t.cardMask;
			res.pinUsed = t.statePinUsed == STATE_TRUE;
			messageError = t.getMessageError();
			lastAuthCodeForCancel = t.authCode;
			if (vs != null && t.varSymbol != null)
				if (!vs.equals(t.varSymbol))
					logAndShowError(new Exception(Nat.nox("Vrátený variabilný symbol %1 nie je správny, očakáva sa %2", t.varSymbol, vs)));
		} catch (Throwable e) {
			logAndShowError(e);
		}
		endSession();
		finish(messageError);
	}

	/**
	 * The same exchange as cardRefund without a variable symbol. The receipt is filed under
	 * CARD_REFUND_SOLO.
	 */
	public void cardRefundSolo(BigDecimal amount, TerminalResultPay res, Consolable console) {
		String messageError = null;
		try {
			res.clear();
			start(Nat.nox("Samostatný návrat sumy na kartu, suma: %1", amount), console);
			amount = fixDecimals(Nat.x("Suma"), amount, 2);
			if (amount.signum() < 1)
				throw new Exception(Nat.x("Suma je záporná alebo nulová"));
			startSession();
			String uid = createNextUid();
			cmdCode("FTUID", uid);
			cmdCardAndRecvData("FTCARDSTART", amount.negate()); // zaporna
			resolveAnswerCardStartRefund();
			waitTransactionAfterCardStartRefund(uid);
			TransactionCardRefund t = getAnswerTransactionCardRefund(uid, amount);
			t.showMessages();
			saveDocument(Cmd.CARD_REFUND_SOLO, timeStarted, t.createDocument(), t.authCode, t.accepted);
			res.success = t.accepted;
			res.terminalId = t.terminalId;
			res.authCode = t.authCode;
			res.cardBrand = t.cardType;
			res.cardCode = t.cardMask;
			res.pinUsed = t.statePinUsed == STATE_TRUE;
			messageError = t.getMessageError();
			lastAuthCodeForCancel = t.authCode;
		} catch (Throwable e) {
			logAndShowError(e);
		}
		endSession();
		finish(messageError);
	}

	public void topUpReserve(String barcode, TerminalResultTopUp res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	public void topUpRevert(String barcode, String authCode, TerminalResultCmd res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	public void topUpSolo(String provider, BigDecimal amount, TerminalResultTopUp res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	public void unikasaReserve(String barcode, TerminalResultUnikasa res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	public void lastTransaction(TerminalResultCmd res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	public void actualize(TerminalResultCmd res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	/**
	 * Uses the same FTCARDSTART request, pay resolution and fa_purchase parsing as cardPay; only
	 * the receipt category differs, and there is no cashback handling or variable symbol check.
	 */
	public void mealPay(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) {
		String messageError = null;
		try {
			res.clear();
			start(Nat.nox("Platba stravnou kartou, suma: %1, vs: %2", amount, vs), console);
			if (amount.signum() <= 0)
				throw new Exception(Nat.x("Suma je záporná alebo nulová"));
			amount = fixDecimals(Nat.x("Suma"), amount, 2);
			startSession();
			String uid = createNextUid();
			cmdCode("FTUID", uid);
			if (vs != null)
				cmdCode("FPAYC", vs);
			cmdCardAndRecvData("FTCARDSTART", amount);
			resolveAnswerCardStartPay();
			waitTransactionAfterCardStartPay(uid);
			TransactionCardPay t = getAnswerTransactionCardPay(uid, amount);
			t.showMessages();
			saveDocument(Cmd.MEAL_PAY, timeStarted, t.createDocument(), t.authCode, t.accepted);
			res.success = t.accepted;
			res.terminalId = t.terminalId;
			res.authCode = t.authCode;
			res.cardBrand = t.cardType;
			res.cardCode = t.cardMask;
			res.pinUsed = t.statePinUsed == STATE_TRUE;
			messageError = t.getMessageError();
			lastAuthCodeForCancel = t.authCode;
		} catch (Throwable e) {
			logAndShowError(e);
		}
		endSession();
		finish(messageError);
	}

	/**
	 * When authCode is the remembered last code, the terminal cancels that transaction itself.
	 * Otherwise a new transaction in the opposite direction stands in for the reversal. For
	 * example, reverting 10.00 runs cardRefund(10.00), and reverting -10.00 runs cardPay(10.00). A
	 * zero amount reaches cardPay, which rejects it as not positive. Only success is copied back
	 * from the inner result.
	 */
	public void cardRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
		if (cancelLastTransaction(authCode, amount, res, console))
			return;
		// nie je to posledna transakcia, napodobni storno
		TerminalResultPay r = new TerminalResultPay();
		if (amount.signum() > 0)
			cardRefund(amount, null, r, console);
		else
			cardPay(amount.negate(), null, null, r, console);
		res.success = r.success;
	}

	/**
	 * Meal payments can be reversed only through the terminal's cancel-last command; for any other
	 * code the error is reported and res is left untouched.
	 */
	public void mealRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
		if (cancelLastTransaction(authCode, amount, res, console))
			return;
		// zrusit sa da iba posledna transakcia
		logAndShowError(new TngMsgException(Nat.x("Túto platbu stravnou kartou už nie je možné zrušiť")));
	}

	/**
	 * Returns false without contacting the terminal when authCode is not the remembered last code.
	 * Otherwise it returns true even on failure, so callers do not also run their fallback. The
	 * sign of amount is dropped and the value is sent negative, so 10.00 and -10.00 both go out as
	 * "-10.00". An exception before the answer is parsed leaves the remembered code in place, so a
	 * retry can still use cancel-last.
	 */
	private boolean cancelLastTransaction(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
		if (!authCode.equals(lastAuthCodeForCancel))
			return false;
		String messageError = null;
		try {
			res.clear();
			start(Nat.nox("Zrušenie poslednej transakcie, AC: %1, suma: %2", authCode, amount), console);
			amount = amount.abs();
			amount = fixDecimals(Nat.x("Suma"), amount, 2);
			startSession();
			String uid = createNextUid();
			cmdCode("FTUID", uid);
			cmdCardAndRecvData("FTCARDCANCELLAST", amount.negate()); // bolo to predaj=plus => teraz je to zaporne
			resolveAnswerCardCancel();
			waitTransactionAfterCardCancel(uid);
			TransactionCardCancel t = getAnswerTransactionCardCancel(uid);
			t.showMessages();
			saveDocument(Cmd.CARD_REVERT, timeStarted, t.createDocument(), "---", t.accepted);
			res.success = t.accepted;
			messageError = t.getMessageError();
			// Cleared before the answer is checked, so even a mismatched answer stops this code
			// from being sent to cancel-last a second time.
			lastAuthCodeForCancel = null;
			// Here amount has been made positive, so the terminal's field 6 must report the same
			// unsigned value; compareTo ignores scale, so 10.0 and 10.00 match. A mismatch is
			// reported as an error after the receipt has been saved, and res.success keeps the
			// terminal's verdict.
			if (amount.compareTo(t.amount) != 0)
				throw new Exception(Nat.nox("Vrátená suma %1 nie je správná, očakáva sa %2", TngUtilities.numberToString(t.amount), TngUtilities.numberToString(amount)));
			if (!authCode.equals(t.origAuthCode))
				throw new Exception(Nat.nox("Vrátený autorizačný kód %1 nie je správny, očakáva sa %2", t.origAuthCode, authCode));
		} catch (Throwable e) {
			logAndShowError(e);
		}
		endSession();
		finish(messageError);
		return true;
	}

	/**
	 * Receipt categories; saveDocument stores the title as the operation name of each receipt.
	 */
	private enum Cmd {
		REPORT_DX(Nat.x("Prehľadová uzávierka terminálu")),
		REPORT_DZ(Nat.x("Denná uzávierka terminálu")),
		CARD_PAY(Nat.x("Platba bankovou kartou")),
		CARD_REVERT(Nat.x("Zrušenie platby bankovou kartou")),
		CARD_REFUND(Nat.x("Návrat sumy na bankovú kartu")),
		CARD_REFUND_SOLO(Nat.x("Samostatný návrat sumy na bankovú kartu")),
		MEAL_PAY(Nat.x("Platba stravnou kartou"));
		private final String title;

		private Cmd(String title) {
			this.title = title;
		}
	}

	// **************************************************************************
	// Komunikacia so zariadenim
	// zabezpecuje dorucenie spravy do zariadenia, pricitanie odpovede
	// **************************************************************************
	private final TngBytes pckSend = new TngBytes(256, 2048);
	/**
	 * Holds the last packet received: two length bytes, the payload, then the CRC byte. All answer
	 * parsers read it in place, and each new command or purge overwrites it, so parsing has to
	 * finish before the next exchange.
	 */
	private final TngBytes pckRecv = new TngBytes(256, 2048);
	/**
	 * Payload of the command being sent, filled by the cmd methods and then framed by sendPacket.
	 */
	private final TngBytes data = new TngBytes(256, 2048);
	/**
	 * Sent twice at the head of each outgoing frame; incoming frames are read starting directly at
	 * their length bytes.
	 */
	private static final char START = 1;
	/**
	 * A payload that is exactly this single byte is the positive answer to a simple command; the
	 * error table lists it as "OK".
	 */
	private static final char ACK = 6;
	/**
	 * Built lazily by getErrorText on first use and kept for the life of the class.
	 */
	private static HashMap<Integer, String> errorTexts;
	/**
	 * Largest payload length that fits the two-byte length field.
	 */
	private static final int MAX_WORD = 0xffff;
	/**
	 * Field separator inside answer payloads; changeRecvPacketFieldSeparator rewrites other
	 * separators to this one so the field readers work.
	 */
	private static final char FS = '\n';

	/**
	 * Field 1 of the FRINFO answer is the serial number and field 13 the firmware version; both
	 * are required. Android is assumed when the serial starts with "N", or when it is longer than
	 * 10 characters with 'A' at index 5 and '8' at index 6. For example, "ABCDEA8XYZW1" qualifies.
	 * Any failure is wrapped in a single settings error.
	 */
	private void loadSettings() throws Exception {
		try {
			log.write(Nat.nox("Načítanie nastavenia"));
			cmdCodeRecvData("FRINFO", null, RECV_TIMEOUT);
			serialNumber = getAnswerFieldStrNotNull(1);
			log.write(Nat.nox("Sériové číslo: %1", serialNumber));
			isAndroid = serialNumber.startsWith("N") || (serialNumber.length() > 10 && serialNumber.charAt(5) == 'A' && serialNumber.charAt(6) == '8');
			firmwareVersion = getAnswerFieldStrNotNull(13);
			log.write(Nat.nox("Verzia firmware: %1", firmwareVersion));
		} catch (Throwable e) {
			throw new Exception(Nat.nox("Chyba pri načítaní nastavenia"), e);
		}
	}

	/**
	 * The answer must be exactly one ACK byte. Any other single byte is turned into an
	 * ExceptionErrorCode through the error table, and a longer answer is rejected as unexpected
	 * data.
	 */
	private void cmdSimple(String cmd) throws Exception {
		data.clear();
		data.add(cmd);
		sendPacket();
		recvAnswerPacket(RECV_TIMEOUT);
		checkAnswerAck();
	}

	/**
	 * Same ACK rule as cmdSimple, with value added to the payload after the command.
	 */
	private void cmdCode(String cmd, String value) throws Exception {
		data.clear();
		data.add(cmd);
		data.add(value);
		sendPacket();
		recvAnswerPacket(RECV_TIMEOUT);
		checkAnswerAck();
	}

	/**
	 * value is optional. The answer only has to be non-empty, and the caller decides whether it is
	 * a return code or data.
	 */
	private void cmdCodeRecvData(String cmd, String value, int timeout) throws Exception {
		data.clear();
		data.add(cmd);
		if (value != null)
			data.add(value);
		sendPacket();
		recvAnswerPacket(timeout);
		checkAnswerData();
	}

	/**
	 * The amount is added in BigDecimal text form, such as "12.50" after fixDecimals. The answer
	 * wait depends on isAndroid, because the Android start answer arrives only after the
	 * transaction ends.
	 */
	private void cmdCardAndRecvData(String cmd, BigDecimal value) throws Exception {
		data.clear();
		data.add(cmd);
		if (value != null)
			data.add(value.toString());
		sendPacket();
		recvAnswerPacket(isAndroid ? RECV_TIMEOUT_CARD_CMD_A8 : RECV_TIMEOUT_CARD_CMD_VX);
		checkAnswerData();
	}

	/**
	 * Frame layout: START twice, the payload length as two big-endian bytes, the payload, then the
	 * XOR check byte over the payload only. A 7-byte payload gives length bytes 0x00 0x07 and a
	 * 12-byte frame. A payload longer than 65535 bytes makes addWord throw before anything is
	 * sent.
	 */
	private void sendPacket() throws Exception {
		pckSend.clear();
		pckSend.add(START);
		pckSend.add(START); // druha
		addWord(pckSend, data.length());
		pckSend.add(data);
		int crc = calcCrc(data, 0, data.length());
		pckSend.add(crc);
		log.writeDataSend(pckSend);
		socket.sendAndFlush(pckSend);
	}

	/**
	 * Plain XOR over the given range, so byte order does not affect it; for example 0x41 and 0x43
	 * give 0x02.
	 */
	private int calcCrc(TngBytes bytes, int offset, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++)
			crc ^= bytes.charAt(offset + i);
		return crc;
	}

	/**
	 * Reads the two length bytes with the caller's timeout, then length plus one more bytes
	 * (payload and CRC) with the short per-byte timeout. Length bytes 0x00 0x05 mean six more
	 * reads, leaving eight bytes in pckRecv. The CRC is recomputed over bytes 2 to 2+length-1 and
	 * compared with the last byte. The finally block logs whatever arrived, even a partial packet.
	 */
	private void recvAnswerPacket(int timeout) throws Exception {
		try {
			pckRecv.clear();
			// READ LENGTH
			readCharsToPacket(2, timeout);
			int length = pckRecv.charAt(0) * 256 + pckRecv.charAt(1);
			// READ DATA AND CRC
			readCharsToPacket(length + 1, NEXT_BYTE_TIMEOUT);
			if (length < 1)
				throw new Exception(Nat.x("Vrátená odpoveď nemá žiadne dáta"));
			// CHECK CRC
			int crc = calcCrc(pckRecv, 2, length);
			if (crc != pckRecv.charAt(2 + length))
				throw new Exception(Nat.x("Nesedí CRC"));
		} finally {
			log.writeDataRecv(pckRecv);
		}
	}

	/**
	 * Payload size is the total minus the two length bytes and the CRC byte.
	 */
	private void checkAnswerAck() throws Exception {
		int length = pckRecv.length() - 3;
		if (length == 0)
			throw new Exception(Nat.x("Vrátená odpoveď nemá žiadne dáta"));
		if (length > 1)
			throw new Exception(Nat.x("Fiškálny modul vrátil dáta, očakávalo sa ACK"));
		char retCode = pckRecv.charAt(2);
		if (retCode == ACK)
			return;
		throw createExceptionErrorCode(retCode);
	}

	/**
	 * The return code is left to the caller. A single-byte answer passes this check, and callers
	 * tell it apart from data by length, as the waitTransaction loops do.
	 */
	private void checkAnswerData() throws Exception {
		int length = pckRecv.length() - 3;
		if (length == 0)
			throw new Exception(Nat.x("Vrátená odpoveď nemá žiadne dáta"));
		// nereaguje na retcode
	}

	/**
	 * Each byte waits up to timeout. A timeout is reported as the device not responding, and any
	 * other failure as a read error, both with the cause kept.
	 */
	private void readCharsToPacket(int count, int timeout) throws Exception {
		try {
			for (int i = 0; i < count; i++)
				socket.recvChar(pckRecv, timeout);
		} catch (SocketTimeoutException e) {
			throw new Exception(Nat.x("Fiškálny modul %1 neodpovedá", NAME), e);
		} catch (Throwable e) {
			throw new Exception(Nat.x("Chyba pri čítaní z fiškálneho modulu %1", NAME), e);
		}
	}

	/**
	 * Unknown codes get a generic text. Codes 37 and 42 also get detail from loadBlockedDetail,
	 * which sends another command on the open socket and so replaces the answer in pckRecv.
	 */
	private String getErrorText(int retCode) {
		if (errorTexts == null) {
			errorTexts = new HashMap<Integer, String>(41);
			errorTexts.put(1, Nat.nox("Chýba papier"));
			errorTexts.put(2, Nat.nox("Chyba tlačiarne"));
			errorTexts.put(3, Nat.nox("Chyba FM alebo funkciu nie je možné vykonať"));
			errorTexts.put(4, Nat.nox("Chyba komunikácie"));
			errorTexts.put(5, Nat.nox("Zrušený posledný doklad"));
			errorTexts.put(6, Nat.nox("OK"));
			errorTexts.put(7, Nat.nox("Treba vykonať dennú uzávierku"));
			errorTexts.put(8, Nat.nox("Treba otvoriť obchodný deň"));
			errorTexts.put(10, Nat.nox("Chyba pri nastavovaní času"));
			errorTexts.put(11, Nat.nox("Čas už bol nastavený"));
			errorTexts.put(12, Nat.nox("Príkaz nie je povolený"));
			errorTexts.put(13, Nat.nox("Chyba príkazu master reset"));
			errorTexts.put(14, Nat.nox("Denná uzávierka sa môže vykonať len raz za deň"));
			errorTexts.put(15, Nat.nox("Súčet položiek sa nerovná sume totálu"));
			errorTexts.put(16, Nat.nox("Prebieha platba kartou"));
			errorTexts.put(17, Nat.nox("Platba kartou bola akceptovaná"));
			errorTexts.put(18, Nat.nox("Platba kartou bola zamietnutá"));
			errorTexts.put(20, Nat.nox("Chyba fiškalizácie"));
			errorTexts.put(27, Nat.nox("Neplatný index DPH"));
			errorTexts.put(28, Nat.nox("Doklad neexistuje"));
			errorTexts.put(29, Nat.nox("Dennú uzávierku nie je možné vykonať v testovacom móde"));
			errorTexts.put(36, Nat.nox("Neplatná nebo chýbajúca suma dokladu"));
			errorTexts.put(37, Nat.nox("Ekasa je zablokovaná chybným dokladom"));
			errorTexts.put(42, Nat.nox("Ekasa je zablokovaná iným chybným dokladom"));
			errorTexts.put(43, Nat.nox("Neplatné číslo zákazníka"));
			errorTexts.put(44, Nat.nox("Neplatné ID vrátenia položky"));
			errorTexts.put(45, Nat.nox("Neplatný text položky"));
			errorTexts.put(46, Nat.nox("Neplatné referenčné číslo"));
			errorTexts.put(47, Nat.nox("Neplatný parameter paragonu"));
			errorTexts.put(176, Nat.nox("Prebieha odosielanie dokladov na FSSR"));
			errorTexts.put(177, Nat.nox("Problém s CHDÚ alebo certifikát je už neplatný"));
			errorTexts.put(178, Nat.nox("Zastavuje sa odosielanie dokladov OFFLINE fronty na FSSR"));
			errorTexts.put(179, Nat.nox("Doklad je príliš veľký, nedá sa odoslať na FSSR"));
			errorTexts.put(180, Nat.nox("Kupón sa nedá uplatniť"));
			errorTexts.put(181, Nat.nox("Chybné údaje pre príkaz FTGETPRN"));
			errorTexts.put(182, Nat.nox("Nie je nastavená poloha"));
			errorTexts.put(183, Nat.nox("Neplatný kód obsluhy (PIN) pre návrat na kartu"));
			errorTexts.put(184, Nat.nox("Neplatný doklad nesmie obsahovať ID zákazníka"));
			errorTexts.put(185, Nat.nox("Doklad predaja nemá žiadnu položku"));
			errorTexts.put(186, Nat.nox("Zľava na položku je chybná"));
			errorTexts.put(187, Nat.nox("Chyba licencie zaokrúhlenia"));
		}
		String h = errorTexts.get(retCode);
		if (h == null)
			h = Nat.nox("Text chyby nie je známy");
		if (retCode == 37 || retCode == 42)
			h += ", " + loadBlockedDetail();
		return h;
	}

	/**
	 * The code travels inside the exception along with the message built from the table.
	 */
	private Exception createExceptionErrorCode(int retCode) {
		String errorText = getErrorText(retCode);
		String h = Nat.x("Fiškálny modul vrátil chybu %1: %2", retCode, errorText);
		return new ExceptionErrorCode(h, retCode);
	}

	/**
	 * The FTERRUID answer separates its fields with backslashes, so they are rewritten to FS
	 * before fields 1 and 2 are read. Any failure is logged and replaced by a generic phrase, so
	 * building an error message never throws.
	 */
	private String loadBlockedDetail() {
		try {
			cmdCodeRecvData("FTERRUID", null, RECV_TIMEOUT);
			changeRecvPacketFieldSeparator('\\');
			String fik = getAnswerFieldStrCanNull(1);
			String err = getAnswerFieldStrCanNull(2);
			return Nat.x("doklad %1 má chybu %2", fik, err);
		} catch (Throwable e) {
			log.writeError(e);
			return Nat.x("chyba pri zisťovaní dôvodu zablokovania");
		}
	}

	// musi sa robit pred getField metodou
	private void changeRecvPacketFieldSeparator(char separator) throws Exception {
		// Scans only the payload, from index 2 up to but not including the final CRC byte, so
		// length or CRC bytes that happen to equal the separator are left unchanged.
		for (int i = 2; i < pckRecv.length() - 1; i++)
			if (pckRecv.charAt(i) == separator)
				pckRecv.set(i, FS);
	}

	/**
	 * Writes the value big-endian in two bytes: 300 becomes 0x01 then 0x2C. Anything outside
	 * 0..65535 throws.
	 */
	private void addWord(TngBytes bytes, int value) throws Exception {
		if ((value >= 0) && (value <= MAX_WORD)) {
			int hi = value >> 8;
			int lo = value & 0xff;
			bytes.add((char) hi);
			bytes.add((char) lo);
		} else
			throw new Exception(Nat.x("Číslo %1 je mimo rozsah 0..%2", value, MAX_WORD));
	}

	// prvy je vacsi ako nula
	private String getAnswerFieldStrCanNull(int field) throws Exception {
		// Fields are counted from 1. b starts at the first payload byte and n is the index of the
		// CRC byte. The scan skips field-1 separators, then takes bytes up to the next FS or the
		// end of the payload and decodes them as Windows-1250. For the payload
		// "fa_purchase\nAB12\n1", field 2 gives "AB12". Too few separators throw.
		int b = 2;
		int n = pckRecv.length() - 1;
		int f = field - 1;
		while (b < n && f > 0) {
			if (pckRecv.charAt(b) == FS)
				f--;
			b++;
		}
		if (f != 0)
			throw new Exception(Nat.x("Prijatá odpoveď neobsahuje %1. pole", field));
		int e = b;
		while (e < n) {
			if (pckRecv.charAt(e) == FS)
				return pckRecv.substringOrNull(b, e, TngUtilities.WINDOWS1250);
			e++;
		}
		return pckRecv.substringOrNull(b, n, TngUtilities.WINDOWS1250);
	}

	private String getAnswerFieldStrNotNull(int field) throws Exception {
		String h = getAnswerFieldStrCanNull(field);
		if (h == null)
			throw new Exception(Nat.x("Prijatá odpoveď neobsahuje hodnotu pre %1. pole", field));
		return h;
	}

	/**
	 * The text must parse with the BigDecimal constructor; otherwise the error shows the field
	 * number and the raw text.
	 */
	private BigDecimal getAnswerFieldNumberNotNull(int field) throws Exception {
		String h = getAnswerFieldStrNotNull(field);
		try {
			return new BigDecimal(h);
		} catch (Exception e) {
			throw new Exception(Nat.x("Prijatá odpoveď neobsahuje číslo pre %1. pole (%2)", field, h));
		}
	}

	/**
	 * "1" and "0" map to true and false. "2" and a missing value both map to STATE_UNKNOWN, and
	 * any other text throws.
	 */
	private int getAnswerFieldPinUsed(int field) throws Exception {
		String h = getAnswerFieldStrCanNull(field);
		if (h == null)
			return STATE_UNKNOWN; // zrejme nie je odpoved
		if ("1".equals(h))
			return STATE_TRUE;
		if ("0".equals(h))
			return STATE_FALSE;
		if ("2".equals(h))
			return STATE_UNKNOWN;
		throw new Exception(Nat.x("Prijatá odpoveď neobsahuje číslo 0, 1 a ani 2 pre %1. pole (%2)", field, h));
	}

	/**
	 * Like getAnswerFieldPinUsed but without the "2" case, so only a missing value gives
	 * STATE_UNKNOWN.
	 */
	private int getAnswerFieldBooleanCanNull(int field) throws Exception {
		String h = getAnswerFieldStrCanNull(field);
		if (h == null)
			return STATE_UNKNOWN; // zrejme nie je odpoved
		if ("1".equals(h))
			return STATE_TRUE;
		if ("0".equals(h))
			return STATE_FALSE;
		throw new Exception(Nat.x("Prijatá odpoveď neobsahuje číslo 0 ani 1 pre %1. pole (%2)", field, h));
	}

	/**
	 * Used for the mandatory accepted flag, where a missing value or anything other than "0" or
	 * "1" throws.
	 */
	private boolean getAnswerFieldBooleanNotNull(int field) throws Exception {
		String h = getAnswerFieldStrNotNull(field);
		if ("1".equals(h))
			return true;
		if ("0".equals(h))
			return false;
		throw new Exception(Nat.x("Prijatá odpoveď neobsahuje číslo 0 ani 1 pre %1. pole (%2)", field, h));
	}

	/**
	 * A missing field gives null. Otherwise the text must be 14 digits of year, month, day, hour,
	 * minute and second; anything strToDateTime cannot parse throws.
	 */
	private Date getAnswerFieldDateCompactCanNull(int field) throws Exception {
		String h = getAnswerFieldStrCanNull(field);
		if (h == null)
			return null;
		Date time = TngUtilities.strToDateTime(h, fmtDateTimeCompact);
		if (time == null)
			throw new Exception(Nat.x("Prijatá odpoveď obsahuje chybný dátum pre %1. pole (%2)", field, h));
		return time;
	}

	/**
	 * Reads until the input has been quiet for NEXT_BYTE_TIMEOUT. Leftover bytes are logged only
	 * when some arrived, and pckRecv is left holding them until the next answer is read.
	 */
	private void purgeInputStream() throws Exception {
		try {
			pckRecv.clear();
			socket.recvAllToTimeout(pckRecv, NEXT_BYTE_TIMEOUT);
		} catch (Throwable e) {
			throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
		} finally {
			if (pckRecv.length() > 0) {
				log.write(Nat.nox("Vyčítanie nadbytočných dát"));
				log.writeDataRecv(pckRecv);
			}
		}
	}

	/**
	 * Returns the single payload byte. A longer payload throws, so callers that may receive
	 * transaction data check the length before calling this.
	 */
	private char getAnswerRetcode() throws Exception {
		int length = pckRecv.length() - 3; // 3=dva bajty dlzky a crc
		if (length == 0)
			throw new Exception(Nat.x("Vrátená odpoveď nemá žiadne dáta"));
		if (length > 1)
			throw new Exception(Nat.x("Fiškálny modul vrátil dáta, očakával sa RETCODE"));
		char retcode = pckRecv.charAt(2);
		return retcode;
	}

	// **************************************************************************
	// Cmd
	// **************************************************************************
	private static final SimpleDateFormat fmtDateTimeCompact = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Transaction types the terminal must report in field 1 of the final FTCARDINFO answer, one
	 * for each parser.
	 */
	private static final String TRANSACTION_CARD_PAY = "fa_purchase";
	private static final String TRANSACTION_CARD_REFUND = "fa_return";
	private static final String TRANSACTION_CARD_CANCEL = "fa_cancellast";
	/**
	 * Three-valued flags for PIN and signature use; getStateText turns STATE_UNKNOWN into null, so
	 * the receipt leaves that line out.
	 */
	private static final int STATE_UNKNOWN = -1;
	private static final int STATE_FALSE = 0;
	private static final int STATE_TRUE = 1;

	/**
	 * On Android the start answer is final: 0x11 lets the flow go on to polling, and 0x12 throws,
	 * so no receipt is saved for that decline. Otherwise 0x10 means started. ACK and 0x12 abort as
	 * results of an earlier transaction, and 0x0C aborts as not allowed. These codes match table
	 * entries 16, 17, 18 and 12, and any other code goes through the error table.
	 */
	private void resolveAnswerCardStartPay() throws Exception {
		char retCode = getAnswerRetcode();
		if (isAndroid) {
			if (retCode == 0x11)
				showOnConsole(Nat.x("Platba kartou akceptovaná"));
			else if (retCode == 0x12)
				throw new Exception(Nat.x("Platba kartou zamietnutá"));
			else
				throw createExceptionErrorCode(retCode);
		} else {
			if (retCode == 0x10)
				showOnConsole(Nat.x("Platba kartou zahájená"));
			else if (retCode == ACK)
				throw new Exception(Nat.x("Platba kartou prebehla už skôr a bola akceptovaná"));
			else if (retCode == 0x12)
				throw new Exception(Nat.x("Platba kartou prebehla už skôr a bola zamietnutá"));
			else if (retCode == 0x0C)
				throw new Exception(Nat.x("Platba kartou nie je povolená"));
			else
				throw createExceptionErrorCode(retCode);
		}
	}

	/**
	 * Same decisions as the pay start, except that the Android branch also maps 0x0C to "not
	 * allowed".
	 */
	private void resolveAnswerCardStartRefund() throws Exception {
		char retCode = getAnswerRetcode();
		if (isAndroid) {
			if (retCode == 0x11)
				showOnConsole(Nat.x("Návrat sumy na kartu akceptovaný"));
			else if (retCode == 0x12)
				throw new Exception(Nat.x("Návrat sumy na kartu zamietnutý"));
			else if (retCode == 0x0C)
				throw new Exception(Nat.x("Návrat sumy na kartu nie je povolený"));
			else
				throw createExceptionErrorCode(retCode);
		} else {
			if (retCode == 0x10)
				showOnConsole(Nat.x("Návrat sumy na kartu zahájený"));
			else if (retCode == ACK)
				throw new Exception(Nat.x("Návrat sumy na kartu prebehol už skôr a bol akceptovaný"));
			else if (retCode == 0x12)
				throw new Exception(Nat.x("Návrat sumy na kartu prebehol už skôr a bol zamietnutý"));
			else if (retCode == 0x0C)
				throw new Exception(Nat.x("Návrat sumy na kartu nie je povolený"));
			else
				throw createExceptionErrorCode(retCode);
		}
	}

	/**
	 * Same decisions as the refund start, with texts for the cancel-last command.
	 */
	private void resolveAnswerCardCancel() throws Exception {
		char retCode = getAnswerRetcode();
		if (isAndroid) {
			if (retCode == 0x11)
				showOnConsole(Nat.x("Zrušenie platby akceptované"));
			else if (retCode == 0x12)
				throw new Exception(Nat.x("Zrušenie platby zamietnuté"));
			else if (retCode == 0x0C)
				throw new Exception(Nat.x("Zrušenie platby nie je povolené"));
			else
				throw createExceptionErrorCode(retCode);
		} else {
			if (retCode == 0x10)
				showOnConsole(Nat.x("Zrušenie platby zahájené"));
			else if (retCode == ACK)
				throw new Exception(Nat.x("Zrušenie platby prebehlo už skôr a bolo akceptované"));
			else if (retCode == 0x12)
				throw new Exception(Nat.x("Zrušenie platby prebehlo už skôr a bolo zamietnuté"));
			else if (retCode == 0x0C)
				throw new Exception(Nat.x("Zrušenie platby nie je povolené"));
			else
				throw createExceptionErrorCode(retCode);
		}
	}

	/**
	 * Polls FTCARDINFO until the payload is longer than one byte; that data stays in pckRecv for
	 * the parser. On 0x10 it sleeps 500 ms and prompts on the first poll and every 30th after,
	 * about every 15 seconds. On 0x11 or 0x12 it shows the status and polls again at once. Other
	 * codes throw, and the loop ends only on data or an exception.
	 */
	private void waitTransactionAfterCardStartPay(String uid) throws Exception {
		for (int showProgress = 0;;) {
			cmdCodeRecvData("FTCARDINFO", uid, RECV_TIMEOUT_CARDINFO_VX);
			int length = pckRecv.length() - 3;
			if (length > 1) {
				showOnConsole(Nat.x("Prijaté údaje o platbe"));
				break;
			}
			char retCode = getAnswerRetcode();
			if (retCode == 0x10) {
				if (showProgress++ % 30 == 0)
					showOnConsole(Nat.x("Nasledujte pokyny terminálu"));
				Thread.sleep(500);
			} else if (retCode == 0x11)
				showOnConsole(Nat.x("Platba kartou akceptovaná"));
			else if (retCode == 0x12)
				showOnConsole(Nat.x("Platba kartou zamietnutá"));
			else
				throw createExceptionErrorCode(retCode);
		}
	}

	/**
	 * Same loop as for payments, but the prompt repeats every 16 polls, about every 8 seconds plus
	 * answer time.
	 */
	private void waitTransactionAfterCardStartRefund(String uid) throws Exception {
		for (int showProgress = 0;;) {
			cmdCodeRecvData("FTCARDINFO", uid, RECV_TIMEOUT_CARDINFO_VX);
			int length = pckRecv.length() - 3;
			if (length > 1) {
				showOnConsole(Nat.x("Prijaté údaje o návrate sumy na kartu"));
				break;
			}
			char retCode = getAnswerRetcode();
			if (retCode == 0x10) {
				if (showProgress++ % 16 == 0)
					showOnConsole(Nat.x("Nasledujte pokyny terminálu"));
				Thread.sleep(500);
			} else if (retCode == 0x11)
				showOnConsole(Nat.x("Návrat sumy na kartu akceptovaný"));
			else if (retCode == 0x12)
				showOnConsole(Nat.x("Návrat sumy na kartu zamietnutý"));
			else
				throw createExceptionErrorCode(retCode);
		}
	}

	/**
	 * Same loop as for refunds, with cancel texts.
	 */
	private void waitTransactionAfterCardCancel(String uid) throws Exception {
		for (int showProgress = 0;;) {
			cmdCodeRecvData("FTCARDINFO", uid, RECV_TIMEOUT_CARDINFO_VX);
			int length = pckRecv.length() - 3;
			if (length > 1) {
				showOnConsole(Nat.x("Prijaté údaje o storne platby"));
				break;
			}
			char retCode = getAnswerRetcode();
			if (retCode == 0x10) {
				if (showProgress++ % 16 == 0)
					showOnConsole(Nat.x("Nasledujte pokyny terminálu"));
				Thread.sleep(500);
			} else if (retCode == 0x11)
				showOnConsole(Nat.x("Zrušenie platby akceptované"));
			else if (retCode == 0x12)
				showOnConsole(Nat.x("Zrušenie platby zamietnuté"));
			else
				throw createExceptionErrorCode(retCode);
		}
	}
	
	/**
	 * A new 24-character random value for each transaction; it is matched against field 2 of the
	 * final answer.
	 */
	private String createNextUid() {
		return TngUtilities.randomString(24);
	}

	// **************************************************************************
	// TransactionCardPay
	// **************************************************************************
	private TransactionCardPay getAnswerTransactionCardPay(String uid, BigDecimal amount) throws Exception {
		String type = getAnswerFieldStrNotNull(1);
		if (!TRANSACTION_CARD_PAY.equals(type))
			throw new Exception(Nat.x("Vrátený typ transakcie %1 nie je správny, očakáva sa %2", type, TRANSACTION_CARD_PAY));
		String u = getAnswerFieldStrNotNull(2);
		if (!uid.equals(u))
			throw new Exception(Nat.x("Vrátené UID %1 nie je správne, očakáva sa %2", u, uid));
		
		TransactionCardPay t = new TransactionCardPay();
		t.amount = amount;
		t.accepted = getAnswerFieldBooleanNotNull(3);
		t.cardMask = getAnswerFieldStrCanNull(4);
		t.cardAid = getAnswerFieldStrCanNull(5);
		t.cardType = getAnswerFieldStrCanNull(6);
		t.terminalId = getAnswerFieldStrCanNull(7);
		t.authCode = getAnswerFieldStrCanNull(8);
		t.seqNumber = getAnswerFieldStrCanNull(9);
		t.varSymbol = getAnswerFieldStrCanNull(10);
		t.time = getAnswerFieldDateCompactCanNull(11);
		t.statePinUsed = getAnswerFieldPinUsed(12); // moze byt -1 stav
		t.stateSignatureUsed = getAnswerFieldBooleanCanNull(13); // moze byt -1 stav
		t.message1 = getAnswerFieldStrCanNull(14);
		t.message2 = getAnswerFieldStrCanNull(15);
		if (t.authCode != null)
			t.authCode = t.authCode.trim();
		return t;
	}

	/**
	 * STATE_UNKNOWN gives null, which addInfo skips; any unexpected value prints as "?".
	 */
	private String getStateText(int value) {
		if (value == STATE_UNKNOWN)
			return null;
		if (value == STATE_FALSE)
			return Nat.x("Nie");
		if (value == STATE_TRUE)
			return Nat.x("Áno");
		return "?";
	}

	/**
	 * Filled only by getAnswerTransactionCardPay, from the answer still in pckRecv.
	 */
	private class TransactionCardPay {
		boolean accepted;
		int statePinUsed, stateSignatureUsed;
		Date time;
		BigDecimal amount;
		String cardMask, cardAid, cardType, terminalId, authCode, seqNumber, varSymbol;
		String message1, message2;

		/**
		 * A headline with the verdict, then one "name: value" line for each non-empty field, in a
		 * fixed order.
		 */
		private String createDocument() {
			StringBuilder h = new StringBuilder();
			h.append(accepted ? Nat.x("Platba kartou akceptovaná") : Nat.x("Platba kartou zamietnutá"));
			addInfo(h, Nat.x("Správa"), message1);
			addInfo(h, Nat.x("Popis"), message2);
			addInfo(h, Nat.x("Dátum a čas"), TngUtilities.dateTimeToStr(time));
			addInfo(h, Nat.x("Suma"), TngUtilities.numberToString(amount));
			addInfo(h, Nat.x("Autorizačný kód"), authCode);
			addInfo(h, Nat.x("Číslo karty"), cardMask);
			addInfo(h, Nat.x("Typ karty"), cardType);
			addInfo(h, Nat.x("Aid karty"), cardAid);
			addInfo(h, Nat.x("Číslo terminálu"), terminalId);
			addInfo(h, Nat.x("Sekvenčné číslo"), seqNumber);
			addInfo(h, Nat.x("Variabilný symbol"), varSymbol);
			addInfo(h, Nat.x("Použitý PIN"), getStateText(statePinUsed));
			addInfo(h, Nat.x("Použitý podpis"), getStateText(stateSignatureUsed));
			return h.toString();
		}

		/**
		 * When the transaction is declined, messages go to the log as errors.
		 */
		private void showMessages() {
			if (message1 != null)
				showOnConsoleAndLog(!accepted, Nat.x("Prijatá správa: %1", message1));
			if (message2 != null)
				showOnConsoleAndLog(!accepted, Nat.x("Prijatá správa: %1", message2));
		}

		/**
		 * Null when accepted; otherwise the decline reasons joined by newlines, which finish
		 * passes to the handler.
		 */
		private String getMessageError() {
			if (accepted)
				return null;
			StringBuilder h = new StringBuilder();
			h.append(Nat.x("Platba kartou zamietnutá"));
			if (message1 != null) {
				h.append('\n');
				h.append(Nat.x("Dôvod: %1", message1));
			}
			if (message2 != null) {
				h.append('\n');
				h.append(Nat.x("Dôvod: %1", message2));
			}
			return h.toString();
		}
	}
	
	// **************************************************************************
	// TransactionCardRefund
	// **************************************************************************
	private TransactionCardRefund getAnswerTransactionCardRefund(String uid, BigDecimal amount) throws Exception {
		String type = getAnswerFieldStrNotNull(1);
		if (!TRANSACTION_CARD_REFUND.equals(type))
			throw new Exception(Nat.x("Vrátený typ transakcie %1 nie je správny, očakáva sa %2", type, TRANSACTION_CARD_REFUND));
		String u = getAnswerFieldStrNotNull(2);
		if (!uid.equals(u))
			throw new Exception(Nat.x("Vrátené UID %1 nie je správne, očakáva sa %2", u, uid));
		
		TransactionCardRefund t = new TransactionCardRefund();
		t.amount = amount;
		t.accepted = getAnswerFieldBooleanNotNull(3);
		t.cardMask = getAnswerFieldStrCanNull(4);
		t.cardAid = getAnswerFieldStrCanNull(5);
		t.cardType = getAnswerFieldStrCanNull(6);
		t.terminalId = getAnswerFieldStrCanNull(7);
		t.authCode = getAnswerFieldStrCanNull(8);
		t.seqNumber = getAnswerFieldStrCanNull(9);
		t.varSymbol = getAnswerFieldStrCanNull(10);
		t.time = getAnswerFieldDateCompactCanNull(11);
		t.statePinUsed = getAnswerFieldPinUsed(12); // moze byt -1 stav
		t.stateSignatureUsed = getAnswerFieldBooleanCanNull(13); // moze byt -1 stav
		t.message1 = getAnswerFieldStrCanNull(14);
		t.message2 = getAnswerFieldStrCanNull(15);
		if (t.authCode != null)
			t.authCode = t.authCode.trim();
		return t;
	}

	/**
	 * Same fields and behaviour as TransactionCardPay, with refund wording.
	 */
	private class TransactionCardRefund {
		boolean accepted;
		int statePinUsed, stateSignatureUsed;
		Date time;
		BigDecimal amount;
		String cardMask, cardAid, cardType, terminalId, authCode, seqNumber, varSymbol;
		String message1, message2;

		private String createDocument() {
			StringBuilder h = new StringBuilder();
			h.append(accepted ? Nat.x("Návrat sumy na kartu akceptovaný") : Nat.x("Návrat sumy na kartu zamietnutý"));
			addInfo(h, Nat.x("Správa"), message1);
			addInfo(h, Nat.x("Popis"), message2);
			addInfo(h, Nat.x("Dátum a čas"), TngUtilities.dateTimeToStr(time));
			addInfo(h, Nat.x("Suma"), TngUtilities.numberToString(amount));
			addInfo(h, Nat.x("Autorizačný kód"), authCode);
			addInfo(h, Nat.x("Číslo karty"), cardMask);
			addInfo(h, Nat.x("Typ karty"), cardType);
			addInfo(h, Nat.x("Aid karty"), cardAid);
			addInfo(h, Nat.x("Číslo terminálu"), terminalId);
			addInfo(h, Nat.x("Sekvenčné číslo"), seqNumber);
			addInfo(h, Nat.x("Variabilný symbol"), varSymbol);
			addInfo(h, Nat.x("Použitý PIN"), getStateText(statePinUsed));
			addInfo(h, Nat.x("Použitý podpis"), getStateText(stateSignatureUsed));
			return h.toString();
		}

		private void showMessages() {
			if (message1 != null)
				showOnConsoleAndLog(!accepted, Nat.x("Prijatá správa: %1", message1));
			if (message2 != null)
				showOnConsoleAndLog(!accepted, Nat.x("Prijatá správa: %1", message2));
		}

		private String getMessageError() {
			if (accepted)
				return null;
			StringBuilder h = new StringBuilder();
			h.append(Nat.x("Návrat sumy na kartu zamietnutý"));
			if (message1 != null) {
				h.append('\n');
				h.append(Nat.x("Dôvod: %1", message1));
			}
			if (message2 != null) {
				h.append('\n');
				h.append(Nat.x("Dôvod: %1", message2));
			}
			return h.toString();
		}
	}

	// **************************************************************************
	// TransactionCardCancel
	// **************************************************************************
	private TransactionCardCancel getAnswerTransactionCardCancel(String uid) throws Exception {
		String type = getAnswerFieldStrNotNull(1);
		if (!TRANSACTION_CARD_CANCEL.equals(type))
			throw new Exception(Nat.x("Vrátený typ transakcie %1 nie je správny, očakáva sa %2", type, TRANSACTION_CARD_CANCEL));
		String u = getAnswerFieldStrNotNull(2);
		if (!uid.equals(u))
			throw new Exception(Nat.x("Vrátené UID %1 nie je správne, očakáva sa %2", u, uid));
		
		TransactionCardCancel t = new TransactionCardCancel();
		t.accepted = getAnswerFieldBooleanNotNull(3);
		t.terminalId = getAnswerFieldStrCanNull(4);
		t.origSeqNumber = getAnswerFieldStrCanNull(5);
		t.amount = getAnswerFieldNumberNotNull(6);
		t.message = getAnswerFieldStrCanNull(7);
		t.origAuthCode = getAnswerFieldStrCanNull(8);
		t.seqNumber = getAnswerFieldStrCanNull(9);
		t.time = getAnswerFieldDateCompactCanNull(10);
		if (t.origAuthCode != null)
			t.origAuthCode = t.origAuthCode.trim();
		return t;
	}

	/**
	 * Carries one message instead of two, and the amount reported by the terminal instead of the
	 * requested one.
	 */
	private class TransactionCardCancel {
		boolean accepted;
		Date time;
		BigDecimal amount;
		String terminalId, seqNumber, message, origAuthCode, origSeqNumber;

		/**
		 * Same receipt layout as the other transactions, with the original auth code and sequence
		 * number in place of the card details.
		 */
		private String createDocument() {
			StringBuilder h = new StringBuilder();
			h.append(accepted ? Nat.x("Zrušenie poslednej transakcie akceptované") : Nat.x("Zrušenie poslednej transakcie zamietnuté"));
			addInfo(h, Nat.x("Správa"), message);
			addInfo(h, Nat.x("Dátum a čas"), TngUtilities.dateTimeToStr(time));
			addInfo(h, Nat.x("Suma"), TngUtilities.numberToString(amount));
			addInfo(h, Nat.x("Číslo terminálu"), terminalId);
			addInfo(h, Nat.x("Sekvenčné číslo"), seqNumber);
			addInfo(h, Nat.x("Pôvodný autorizačný kód"), origAuthCode);
			addInfo(h, Nat.x("Pôvodné sekvenčné číslo"), origSeqNumber);
			return h.toString();
		}

		private void showMessages() {
			if (message != null)
				showOnConsoleAndLog(!accepted, Nat.x("Prijatá správa: %1", message));
		}

		private String getMessageError() {
			if (accepted)
				return null;
			StringBuilder h = new StringBuilder();
			h.append(Nat.x("Zrušenie poslednej transakcie zamietnuté"));
			if (message != null) {
				h.append('\n');
				h.append(Nat.x("Dôvod: %1", message));
			}
			return h.toString();
		}
	}
	
	// **************************************************************************
	// Ciastkove
	// **************************************************************************
	private void addInfo(StringBuilder h, String name, String value) {
		if (TngUtilities.isEmpty(value))
			return;
		if (h.length() > 0)
			h.append('\n');
		h.append(name);
		h.append(": ");
		h.append(value);
	}
}
