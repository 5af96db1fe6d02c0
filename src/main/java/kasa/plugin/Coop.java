/*
 * Talks to the Coop Bonus REST server for a cash register: it logs in for a bearer token, checks
 * loyalty cards, gift cards and bonus codes, reserves and commits card payments, and registers
 * finished receipts. Every call builds a JSON body with a Jackson generator, gets its address from
 * createUrl, goes through sendAndReceive, and is decoded by resolveError, which either returns the
 * parsed DataNode or throws. State is static and shared: the token and its stopwatch, the
 * configuration flags, and the reduced-error bookkeeping. A receipt is sent by registering it,
 * committing the reservations its payments carry, uploading an optional PDF and only then stamping
 * dwhexport in the local pckasadokh table. Rows left unstamped are later counted, offered to the
 * user and resent by the offline batch.
 */
package kasa.plugin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kasa.AppInfo;
import kasa.Firma;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PlatbaDef;
import kasa.Voucher;
import kasa.VoucherExtraZlava;
import kasa.VoucherItem;
import kasa.VoucherPlatba;
import kasa.VoucherPlatbyUtils;
import kasa.WindowWorker;
import kasa.Zakaznik;
import kasa.device.FiskalPortos;
import kasa.device.FiskalVat;
import kasa.library.Nat;
import kasa.library.Stopwatch;
import kasa.library.TngConnection;
import kasa.library.TngLogFile;
import kasa.library.TngUtilities;
import kasa.library.api.DataNode;
import kasa.library.api.JsonNodeParser;
import kasa.library.api.RestUtils;
import kasa.swing.TngMsgException;
import kasa.swing.TngProgressable;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;

/**
 * Every member is static and the private constructor keeps the class from being instantiated, so
 * all configuration, login state and error bookkeeping below is shared by every caller in the
 * process.
 */
public final class Coop {

    private Coop() {
    }

    // CONST HERE

    public static String COOP_FIRMA_KOD = "COOP";
    /**
     * Prefixes that isBonusCode, isDcardCode and isCardCode test together with a length check; a
     * gift card code can never pass the bonus test, because its fourth character is 'D' where the
     * bonus prefix has '-'.
     */
    private static final String CODE_PREFIX_BONUS = "BON-";
    private static final String CODE_PREFIX_DCARD = "BONDK-";
    public static final String ITEM_CODE_DCARD_PREFIX = "BONDK";
    private static final String CODE_PREFIX_CARD = "999";

    // CONFIG HERE

    public static boolean coopEnabled;
    /**
     * Takes effect only together with coopEnabled, through isBonusEnabled, which the scan entry
     * points and the receipt send check before contacting the server.
     */
    public static boolean bonusEnabled;
    /**
     * When false, responseRegisterOnlineActions returns at once and non-Info results from
     * RegisterOnline are not shown to the user.
     */
    public static boolean messagesEnabled;
    /**
     * Switches handleErrorsReduced to showing a repeated identical send error only after more than
     * 60 minutes, and makes the send loop give up without offering a retry.
     */
    public static boolean errosReduced;
    /**
     * Selects the test host and the fixed test register code for every call, instead of the
     * register code read from the Portos fiscal module.
     */
    public static boolean testMode;
    /**
     * When true, sendAndReceive appends each request and response to the 'bonus' log file.
     */
    public static boolean logEnabled;
    /** Adresa Coop Bonus servera z nastavení (napr. http://127.0.0.1:8091/), prázdna = predvolená */
    public static String serverUrl;

    public static boolean isCoopEnabled() {
        return coopEnabled;
    }

    public static boolean isBonusEnabled() {
        return coopEnabled && bonusEnabled;
    }

    /**
     * Only warns and never blocks: an enabled live setup without a Portos fiscal module gets a
     * message, because getCashRegisterCode would throw for every live call.
     */
    public static void checkConfig() {
        if (!coopEnabled) {
            return;
        }
        if (testMode) {
            return;
        }

        if (!(KasaShare.fiskal instanceof FiskalPortos)) {
            TngSwing.msgWarning(Nat.nox("Pokladnica má aktívny ostrý Coop Bonus, ale nie je nakonfigurovaný fiškálny modul Portos"));
        }
    }

    // Connection

    private static final Stopwatch stopwatchOffline = new Stopwatch();
    /**
     * Connect and read timeouts in milliseconds, 4000 each, applied to every HttpURLConnection; a
     * slower server makes sendAndReceive throw and the caller's retry or error path take over.
     */
    private static final int CONNECTION_TIMEOUT = 4 * 1000;
    private static final int READ_TIMEOUT = 4 * 1000;
    private static final String PROTOCOL = "https";
    private static final int PORT = 443;
    /**
     * Inserted as the first path segment of every service address, both for the fixed hosts and
     * for a configured serverUrl.
     */
    private static final String API_VERSION = "v16";
    private static final String URL_PREFIX_REAL = "bonusservice.retail.example";
    private static final String URL_PREFIX_TEST = "bonusservice-test.retail.example";

    // Test Connection

    private static final String USER_NAME_TEST = "TEST-CASH-REGISTER-CODE";

    /**
     * Checks the register credentials with CheckRegisterPWD using the flags passed in rather than
     * the static testMode and logEnabled, and sends no bearer token, so no login is needed.
     * Success means resolveError accepted the reply; every failure arrives as an exception.
     */
    public static void testConnection(boolean testMode, boolean logEnabled) throws Exception {
        String username = getCashRegisterCode(testMode);
        // The secret is derived from the register code by reversing it, the same derivation login
        // uses.
        String password = new StringBuilder(username).reverse().toString();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("cashRegisterCode", username);
        json.writeStringField("cashRegisterSecret", password);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "CheckRegisterPWD");
        sendAndReceive(url, body, null, logEnabled, IGNORE_NONE);
    }

    // Login

    private static final SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Measures token age; reloginIfNeed logs in again once it exceeds TOKEN_VALID_MINUTES.
     */
    private static final Stopwatch stopwatchTokenValid = new Stopwatch();
    private static final int TOKEN_VALID_MINUTES = 120;
    /**
     * Restarted each time a reduced-mode error is shown, so handleErrorsReduced can show an
     * identical error again after more than ERRORS_REDUCED_MINUTES.
     */
    private static final Stopwatch stopwatchErrorsReduced = new Stopwatch();
    private static final int ERRORS_REDUCED_MINUTES = 60;
    /**
     * One factory for all requests; each jsonCreateGenerator call gets a fresh generator backed by
     * its own StringWriter.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();
    /**
     * Bearer token from the last login, null before the first login and after resetLogin; each
     * call that sends a token reads it right after reloginIfNeed.
     */
    private static String token;
    /**
     * Detail text of the previous reduced-mode error, compared by handleErrorsReduced to decide
     * whether a new error differs and must be shown.
     */
    private static String lastErrorReduced = null;

    private static void login() throws Exception {
        // Clearing first means a failing request or a reply without a token leaves token null, so
        // the next reloginIfNeed tries again instead of sending the old token.
        resetLogin();

        String username = getCashRegisterCode(testMode);
        String password = new StringBuilder(username).reverse().toString();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("username", username);
        json.writeStringField("password", password);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "login");
        DataNode nodeRoot = sendAndReceive(url, body, null, logEnabled, IGNORE_NONE);
        // getStrNotNull makes a reply without a token fail here, before the validity stopwatch is
        // started.
        token = nodeRoot.getStrNotNull("token");
        stopwatchTokenValid.start();
    }

    /**
     * Test mode returns the fixed test code without touching the fiscal module; live mode requires
     * Portos with a non-empty register code and throws otherwise, which aborts whichever call
     * asked for it.
     */
    private static String getCashRegisterCode(boolean test) throws Exception {
        if (test) {
            return USER_NAME_TEST;
        }

        if (!(KasaShare.fiskal instanceof FiskalPortos)) {
            throw new Exception(Nat.nox("Ostrý Coop Bonus server je možné použiť len pre fiškálny modul Portos"));
        }

        FiskalPortos portos = (FiskalPortos) KasaShare.fiskal;
        String code = portos.getCashRegisterCode();
        if (TngUtilities.isEmpty(code)) {
            throw new Exception(Nat.nox("Fiškálny modul Portos nemá nastavený kód pokladnice"));
        }

        return code;
    }

    /**
     * The comparison is strictly greater: when getMinutes reports 121 a new login runs, at 120 the
     * existing token is still sent.
     */
    private static void reloginIfNeed() throws Exception {
        if (token == null || stopwatchTokenValid.getMinutes() > TOKEN_VALID_MINUTES) {
            login();
        }
    }

    private static void resetLogin() {
        token = null;
        stopwatchTokenValid.unstart();
    }

    // All Calls

    private static CoopBonus checkCode(String bonusCode) throws Exception {
        // Looks up a scanned bonus code with CheckCode and turns the reply into a CoopBonus; used
        // both when a code is scanned for information and when it is added as a payment.
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("bonusCode", bonusCode);
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "CheckCode");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        return responseCheckCode(nodeRoot, bonusCode);
    }

    /**
     * An empty bonusItem array is an error, and every element must echo the requested code; the
     * loop builds a new CoopBonus for each element and the one from the last element is returned.
     */
    private static CoopBonus responseCheckCode(DataNode nodeRoot, String bonusCode) throws Exception {
        List<DataNode> dnaBonusItem = nodeRoot.getArray("bonusItem");
        if (dnaBonusItem.isEmpty()) {
            throw new Exception(Nat.nox("Coop Bonus server nevrátil informácie o bonuse"));
        }

        CoopBonus bonus = null;
        for (DataNode dn : dnaBonusItem) {
            String answerBonusCode = dn.getStrNotNull("bonusCode");
            if (!answerBonusCode.equals(bonusCode)) {
                throw new Exception(Nat.nox("Coop Bonus server vrátil odpoveď pre neočakávaný kód bonusu"));
            }

            bonus = new CoopBonus();
            bonus.bonusCode = bonusCode;
            bonus.gameCode = dn.getStrNotNull("gameCode");
            bonus.bonusType = dn.getIntNotNull("bonusType");
            bonus.bonusStatus = dn.getIntNotNull("bonusStatus");
            // Dates are parsed with sdfDateTime (yyyy-MM-dd'T'HH:mm:ss); a zero amount becomes
            // null through zeroToNull, and empty name or goods code become null.
            bonus.validFrom = TngUtilities.strToDateTime(dn.getStrCanNull("validFrom"), sdfDateTime);
            bonus.validTo = TngUtilities.strToDateTime(dn.getStrCanNull("validTill"), sdfDateTime);
            bonus.amount = KasaUtilities.zeroToNull(dn.getNumberCanNull("amount"));
            bonus.bonusName = TngUtilities.emptyToNull(dn.getStrCanNull("bonusName"));
            bonus.goodsCode = TngUtilities.emptyToNull(dn.getStrCanNull("goodsCode"));
        }
        return bonus;
    }

    // Doklad

    public static boolean sendDocAndPrintBonusesAndCommitWithWait(Voucher voucher) {
        // Returns true only when the receipt was registered, its reservations committed, the PDF
        // handled and the row stamped; receipts other than type 'A', or with bonuses disabled,
        // return false at once.
        if (!isBonusEnabled()) {
            return false;
        }
        if (voucher.typdokladu != 'A') {
            return false;
        }

        boolean retry = false;
        while (true) {
            try {
                TngWaitCursor.setOn();

                // A retry never registers again: it only asks CheckFSID whether the server already
                // knows the receipt, and tells the user when it does. Either way false is returned
                // and dwhexport stays null, so the offline batch picks the receipt up later.
                if (retry) {
                    String fsid = getFsid(voucher);
                    String bonusId = checkFsid(fsid);
                    if (bonusId != null) {
                        TngSwing.msgInfo(Nat.nox("Doklad nebol odoslaný kompletne na Coop Bonus server, odošle sa neskôr"));
                    }
                    return false;
                }

                // Order matters: the bonusId from registration is needed by every commit and by
                // the upload, and dwhexport is stamped last so any earlier failure leaves the
                // receipt marked unsent.
                String bonusId = registerOnline(voucher);
                commitAllReservations(bonusId, voucher);
                uploadPdf(bonusId, voucher);
                voucherUpdateDwhExportAndCommit(KasaShare.connectionLocal, voucher.xx);
            } catch (Throwable e) {
                Exception ee = new Exception(Nat.nox("Došlo k chybe pri odosielaní dokladu na Coop Bonus server"), e);
                handleErrorsReduced(ee);
                retry = true;
            } finally {
                TngWaitCursor.setOff();
            }

            // retry stays false only when the voucher was sent
            if (!retry) {
                // After a successful send the offline backlog check may run; it throttles itself,
                // may prompt the user and never throws.
                sendDocsOfflineIfNeed();
                return true;
            }

            // In reduced-error mode the user is not asked to retry; the receipt is left for the
            // offline batch.
            if (errosReduced) {
                return false;
            }

            String h = Nat.nox("Doklad nebol odoslaný na Coop Bonus server. Opakovať?");
            if (!TngSwing.msgAsk(h)) {
                return false;
            }
        }
    }

    /**
     * Card discount and card share payments commit through UpdateCardCommit, gift card payments
     * through UpdateDCardCommit, each with the payment's auth code as the reservation code. Other
     * payments are skipped, and the first failing commit throws and stops the rest.
     */
    private static void commitAllReservations(String bonusId, Voucher voucher) throws Exception {
        for (VoucherPlatba vp : voucher.platby) {
            if (vp.platbaDef.isCoopKartaZlava() || vp.platbaDef.isCoopKartaPodiel()) {
                cardReservationCommit(bonusId, vp.getAuthCode());
            }
            if (vp.platbaDef.isCoopDarcekovaKarta()) {
                dcardReservationCommit(bonusId, vp.getAuthCode());
            }
        }
    }

    private static void uploadPdf(String bonusId, Voucher voucher) throws Exception {
        // Runs only for receipts flagged isVystupCoop on a Portos module. Failing to read the PDF
        // is logged and ends quietly, while a failing upload throws to the caller like any other
        // send step.
        if (!voucher.isVystupCoop()) {
            return;
        }
        if (!(KasaShare.fiskal instanceof FiskalPortos)) {
            return;
        }

        String data64;
        try {
            FiskalPortos portos = (FiskalPortos) KasaShare.fiskal;
            data64 = portos.pdfLoadAsBase64(voucher.xx);
        } catch (Throwable e) {
            // je to len voliteľný PDF doklad, netreba hádzať výnimku
            Exception ee = new Exception(Nat.nox("Z Portosu nie je možné načítať PDF dokladu %1", voucher.xx), e);
            TngUtilities.exceptionLog(ee);
            return;
        }

        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("bonusId", bonusId);
        json.writeStringField("MimeType", "application/pdf");
        json.writeStringField("Data", data64);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "Upload");
        sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
    }

    /**
     * Outside reduced mode each error is shown and the timer is cleared. In reduced mode an error
     * is shown when its detail text differs from a previous one or the timer is past 60 minutes,
     * otherwise it is only logged; an identical error ten minutes after a shown one goes to the
     * log only.
     */
    private static void handleErrorsReduced(Throwable e) {
        if (errosReduced) {
            String h = TngUtilities.exceptionDetails(e);
            if (lastErrorReduced != null && !lastErrorReduced.equals(h) || stopwatchErrorsReduced.getMinutes() > ERRORS_REDUCED_MINUTES) {
                TngSwing.exceptionShow(e);
                stopwatchErrorsReduced.start();
            } else {
                TngUtilities.exceptionLog(e);
            }
            lastErrorReduced = h;
        } else {
            TngSwing.exceptionShow(e);
            stopwatchErrorsReduced.unstart();
        }
    }

    // CheckFSID

    private static String checkFsid(String fsid) throws Exception {
        // Asks whether the server already holds a receipt with this FSID. IGNORE_101 lets the
        // 'receipt does not exist' result (-101) pass, the reply then carries no bonusID, and the
        // method returns null instead of throwing.
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeStringField("FSID", fsid);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "CheckFSID");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_101);
        String bonusid = nodeRoot.getStrCanNull("bonusID");
        return bonusid;
    }

    // RegisterOffline

    private static String registerOffline(Voucher voucher) throws Exception {
        // Registers a receipt from the offline batch with the same body as RegisterOnline, but
        // prints nothing and shows no result messages; only the bonusId is taken from the reply.
        reloginIfNeed();

        String body = formatBodyVoucher(voucher);
        URL url = createUrl(testMode, "RegisterOffline");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        String bonusid = nodeRoot.getStrNotNull("bonusId");

        return bonusid;
    }

    // RegisterOnline

    private static String registerOnline(Voucher voucher) throws Exception {
        // Registers the receipt at the moment of sale; besides returning the bonusId it shows
        // non-Info results as warnings and prints a slip for each bonus won.
        reloginIfNeed();

        String body = formatBodyVoucher(voucher);

        URL url = createUrl(testMode, "RegisterOnline");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        String bonusid = nodeRoot.getStrNotNull("bonusId");

        responseRegisterOnlineActions(nodeRoot);
        responseRegisterOnlineBonuses(nodeRoot);

        return bonusid;
    }

    private static void responseRegisterOnlineActions(DataNode nodeRoot) throws Exception {
        if (!messagesEnabled) {
            return;
        }

        // Each result whose status is anything other than 'Info' becomes its own warning dialog
        // combining code, name and text; an empty array shows nothing.
        List<DataNode> dnaResults = nodeRoot.getArray("results");
        if (dnaResults.isEmpty()) {
            return;
        }

        for (DataNode dn : dnaResults) {
            String status = dn.getStrNotNull("resultStatus");
            if ("Info".equals(status)) {
                continue;
            }

            String resultCode = dn.getStrNotNull("resultCode");
            String resultName = dn.getStrNotNull("resultName");
            String resultTextValue = dn.getStrNotNull("resultTextValue");

            String h = Nat.nox("Coop Bonus chyba %1: %2\n%3", resultCode, resultName, resultTextValue);
            TngSwing.msgWarning(h);
        }
    }

    private static void responseRegisterOnlineBonuses(DataNode nodeRoot) throws Exception {
        // Builds one printed slip per entry of bonusItems. Type ZLAVAPERCENT with amount 10 gives
        // 'Zľava: 10%', any other type with 5.00 gives 'Suma: 5.00 EUR', and a null or zero amount
        // adds no amount line.
        List<DataNode> dnaBonusItems = nodeRoot.getArray("bonusItems");
        if (dnaBonusItems.isEmpty()) {
            return;
        }

        for (DataNode dn : dnaBonusItems) {
            String bonusTypeAscii = dn.getStrNotNull("bonusType");
            String gameCode = dn.getStrNotNull("gameCode");
            String bonusName = dn.getStrNotNull("bonusName");
            String bonusText = dn.getStrCanNull("bonusText");
            String bonusCode = dn.getStrNotNull("bonusCode");
            BigDecimal amount = dn.getNumberCanNull("amount");

            // Newlines in the game code become spaces so the game stays on the single 'Hra:' line;
            // name and text are cleaned by unformatText and left out when that returns null.
            gameCode = gameCode.replace('\n', ' ');

            bonusName = unformatText(bonusName);
            bonusText = unformatText(bonusText);

            StringBuilder h = new StringBuilder();
            h.append(Nat.nox("Hra: %1", gameCode));
            if (amount != null && amount.signum() != 0) {
                h.append('\n');
                if ("ZLAVAPERCENT".equals(bonusTypeAscii)) {
                    h.append(Nat.nox("Zľava: %1%", TngUtilities.numberToStringShrinkDecimals(amount, 0)));
                } else {
                    h.append(Nat.nox("Suma: %1 EUR", amount));
                }
            }
            if (bonusName != null) {
                h.append("\n\n");
                h.append(bonusName);
            }
            if (bonusText != null) {
                h.append("\n\n");
                h.append(bonusText);
            }

            String text = h.toString();
            printBonus(text, bonusCode);
        }
    }

    /**
     * Turns the server's '|', backslash and '$' separators into newlines, collapses each triple
     * newline to two in one pass and trims. 'A|B$C' becomes three lines; four separators in a row
     * leave three newlines, because the replacement is not repeated. Text empty after trimming
     * returns null.
     */
    private static String unformatText(String text) {
        if (text == null) {
            return text;
        }

        text = text.replace('|', '\n');
        text = text.replace('\\', '\n');
        text = text.replace('$', '\n');
        text = text.replace("\n\n\n", "\n\n");
        text = text.trim();
        return TngUtilities.emptyToNull(text);
    }

    /**
     * With Portos the code goes on an '<ean>' line, otherwise as a labelled text line; the print
     * helper is given the message to show if printing fails.
     */
    private static void printBonus(String text, String bonusCode) {
        String h;

        if (KasaShare.fiskal instanceof FiskalPortos) {
            h = text + "\n\n" + "<ean>" + bonusCode;
        } else {
            h = text + "\n\n" + Nat.nox("Bonus kód: %1", bonusCode);
        }

        FiskalUtilities.printText(h, 1, Nat.nox("Potvrdenka o výhre nebola vytlačená"));
    }

    /**
     * Saves the local gift-issue document first and stops if that fails. releaseCode is then
     * repeated until it succeeds or the user declines a retry; declining leaves the saved document
     * without a server confirmation and prints nothing.
     */
    private static void giveBonusWithPrintConfirmation(CoopBonus bonus) {
        if (!bonus.createAndSaveDokladVydajDarceka()) {
            return;
        }

        String confirmation = null;
        while (true) {
            try {
                confirmation = releaseCode(bonus.bonusCode);
            } catch (Throwable e) {
                Exception ee = new Exception(Nat.nox("Došlo k chybe pri odosielaní potvrdenia o prevzatí darčeka"), e);
                TngSwing.exceptionShow(ee);
                if (!TngSwing.msgAsk(Nat.nox("Potvrdenie prevzatia darčeka nebolo odoslané na Coop Bonus server. Opakovať?"))) {
                    return;
                }
                continue;
            }
            break;
        }

        if (confirmation != null) {
            FiskalUtilities.printText(confirmation, 1, Nat.nox("Potvrdenka o prevzatí výhry nebola vytlačená"));
        }
    }

    /**
     * Shows what a scanned bonus code is worth; only a valid gift bonus can be handed over, after
     * the user agrees. Returns true once the hand-over flow has run, false for other bonus kinds,
     * refusals and errors; invalid bonuses and a disabled server return whatever the warning
     * dialog returns.
     */
    public static boolean bonusScannedWithWait(String bonusCode) {
        if (!isBonusEnabled()) {
            return TngSwing.msgWarning(Nat.nox("Coop Bonus server nie je povolený"));
        }

        try {
            TngWaitCursor.setOn();

            CoopBonus bonus = checkCode(bonusCode);
            String info = bonus.getInfo();

            String error = bonus.validate();
            if (error != null) {
                String w = info + "\n\n" + error + '.';
                return TngSwing.msgWarning(w);
            }

            if (!bonus.isDarcek()) {
                TngSwing.msgInfo(info);
                return false;
            }

            String h = Nat.nox("Želáte si odovzdať zákazníkovi darček teraz?") + "\n\n" + info;
            if (!TngSwing.msgAsk(h)) {
                return false;
            }

            giveBonusWithPrintConfirmation(bonus);
            return true;
        } catch (Throwable e) {
            Exception ee = new Exception(Nat.nox("Došlo k chybe pri použití Coop bonusu"), e);
            TngSwing.exceptionShow(ee);
            return false;
        } finally {
            TngWaitCursor.setOff();
        }
    }

    // ReleaseCode

    private static String releaseCode(String bonusCode) throws Exception {
        // Confirms the gift hand-over with releaseCode; the reply's bonusText is required, is
        // cleaned by unformatText and becomes the printed confirmation, or null when nothing
        // readable remains.
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("bonusCode", bonusCode);
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "releaseCode");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        String bonusText = nodeRoot.getStrNotNull("bonusText");

        bonusText = unformatText(bonusText);

        return bonusText;
    }

    // Send And Receive

    private static DataNode sendAndReceive(URL url, String jsonString, String token, boolean logEnabled, int ignoreError) throws Exception {
        // Every server call funnels through here: the UTF-8 JSON is POSTed with the bearer token
        // when one is given, the body is read from the input stream on HTTP 200 or the error
        // stream otherwise, both sides are logged, and resolveError decides between returning the
        // parsed root and throwing.
        TngLogFile log = logOpen(logEnabled);
        HttpURLConnection con = null;
        try {
            logRequest(log, url, jsonString, token);

            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Content-Encoding", "utf-8");
            con.setRequestProperty("Accept", "application/json");
            if (token != null) {
                con.setRequestProperty("Authorization", "Bearer " + token);
            }
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setConnectTimeout(CONNECTION_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);

            OutputStream os = con.getOutputStream();
            byte[] bytes = jsonString.getBytes(StandardCharsets.UTF_8);
            os.write(bytes);
            os.flush();
            os.close();

            // Timing starts after the body is written, so the logged duration covers waiting for
            // and reading the reply, not the upload.
            long startNanoTime = System.nanoTime();
            int respCode = con.getResponseCode();

            String response;
            if (respCode == HttpURLConnection.HTTP_OK) {
                response = TngUtilities.readString(con.getInputStream(), StandardCharsets.UTF_8);
            } else {
                InputStream is = con.getErrorStream();
                // getErrorStream can return null when there is no error body; response then stays
                // null and resolveError reports a plain HTTP error.
                if (is == null) {
                    response = null;
                } else {
                    response = TngUtilities.readString(is, StandardCharsets.UTF_8);
                }
            }
            logResponse(log, respCode, response, System.nanoTime() - startNanoTime);

            DataNode nodeRoot = resolveError(respCode, response, ignoreError);
            return nodeRoot;
        } catch (Throwable e) {
            if (log != null) {
                log.write(TngUtilities.exceptionText(e));
                log.writeSeparator();
            }
            throw e;
        } finally {
            closeSafe(con);
            if (log != null) {
                log.close();
            }
        }
    }

    // CardReserve

    public static void cardReserve(String cardCode, BigDecimal amount, boolean podiel, CoopResultReservation reservation) throws Exception {
        // Reserves an amount on a loyalty card as discount or share. The reservation object
        // carries state between calls: with an existing code and unchanged card, amount and kind
        // the same code is sent again, while any change, or no code yet, makes a fresh one and
        // clears the last balance.
        reloginIfNeed();

        if (reservation.ac == null || !cardCode.equals(reservation.cardCode) || amount.compareTo(reservation.amount) != 0 || podiel != reservation.podiel) {
            reservation.cardCode = cardCode;
            reservation.amount = amount;
            reservation.podiel = podiel;
            reservation.ac = generateNewAc();
            reservation.zostatok = null;
        }

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeStringField("cashRegisterSecret", reservation.ac);
        json.writeStringField("customerIdentity", cardCode);
        // The amount goes out negated: reserving 5.00 sends -5.00, with obratPohybType 3 for a
        // discount or 8 for a share.
        json.writeNumberField("amount", amount.negate());
        json.writeNumberField("obratPohybType", podiel ? 8 : 3); // 3 = zľava, 8 = podiel
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "UpdateCardReserve");
        // IGNORE_4 lets resNum -4 through resolveError, so responseCardReserve can turn it into a
        // plain user message instead of a generic server error.
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_4);
        responseCardReserve(nodeRoot, reservation);
    }

    /**
     * On success the reservation receives the card balance from zostatokNaKarte, which must be
     * present.
     */
    private static void responseCardReserve(DataNode nodeRoot, CoopResultReservation reservation) throws Exception {
        int resnum = nodeRoot.getIntNotNull("resNum");
        if (resnum == -4) { // Nie je obdobie výplaty
            throw new TngMsgException(Nat.nox("Nie je obdobie výplaty"));
        }

        reservation.zostatok = nodeRoot.getNumberNotNull("zostatokNaKarte");
    }

    // DCard reserve

    public static void dcardReserve(String dcardCode, BigDecimal amount, CoopResultReservation reservation) throws Exception {
        // Same code reuse rule as cardReserve without the share flag; gift card movements are sent
        // with dKartaPohybTyp 0 and the amount negated, so 20.00 goes out as -20.00.
        reloginIfNeed();

        if (reservation.ac == null || !dcardCode.equals(reservation.cardCode) || amount.compareTo(reservation.amount) != 0) {
            reservation.cardCode = dcardCode;
            reservation.amount = amount;
            reservation.ac = generateNewAc();
            reservation.zostatok = null;
        }

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeStringField("cashRegisterSecret", reservation.ac);
        json.writeStringField("dKartaCislo", dcardCode);
        json.writeNumberField("amount", amount.negate());
        json.writeNumberField("dKartaPohybTyp", 0);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "UpdateDCardReserve");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        responseDcardReserve(nodeRoot, reservation);
    }

    private static void responseDcardReserve(DataNode nodeRoot, CoopResultReservation reservation) throws Exception {
        reservation.zostatok = nodeRoot.getNumberNotNull("zostatokNaKarte");
    }

    // Generate Code

    private static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");

    /**
     * Builds a reservation code from the register code, today's date as yyyyMMdd and 10 random
     * characters; a 10-character register code gives a 28-character result.
     */
    private static String generateNewAc() throws Exception {
        StringBuilder h = new StringBuilder(40);
        h.append(getCashRegisterCode(testMode));
        h.append(TngUtilities.dateTimeToStr(System.currentTimeMillis(), YYYYMMDD));
        h.append(TngUtilities.randomString(10));
        return h.toString();
    }

    // UpdateCardCancel

    public static boolean cardReservationCancelWithWait(String ac) {
        // Cancels a loyalty card reservation by its code under a wait cursor. Exceptions are shown
        // to the user and reported as false rather than thrown; true means resolveError accepted
        // the reply.
        try {
            TngWaitCursor.setOn();

            reloginIfNeed();

            JsonGenerator json = jsonCreateGenerator();
            json.writeStartObject();
            json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
            json.writeStringField("cashRegisterSecret", ac);
            json.writeEndObject();
            String body = jsonGetStringAndClose(json);

            URL url = createUrl(testMode, "UpdateCardCancel");
            sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
            return true;
        } catch (Exception e) {
            Exception ee = new Exception(Nat.nox("Došlo k chybe pri rezervácii platby"), e);
            TngSwing.exceptionShow(ee);
            return false;
        } finally {
            TngWaitCursor.setOff();
        }
    }

    // UpdateCardCommit

    private static void cardReservationCommit(String bonusId, String ac) throws Exception {
        // Commits a card reservation against the registered receipt; resNum -606 is accepted as
        // success through IGNORE_606, so that result does not abort sending the receipt.
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeStringField("cashRegisterSecret", ac);
        json.writeStringField("bonusId", bonusId);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "UpdateCardCommit");
        sendAndReceive(url, body, token, logEnabled, IGNORE_606);
    }

    // UpdateDCardCancel

    public static boolean dcardReservationCancelWithWait(String ac) {
        // Gift card counterpart of cardReservationCancelWithWait, calling UpdateDCardCancel with
        // the same body shape and the same true or false contract.
        try {
            TngWaitCursor.setOn();

            reloginIfNeed();

            JsonGenerator json = jsonCreateGenerator();
            json.writeStartObject();
            json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
            json.writeStringField("cashRegisterSecret", ac);
            json.writeEndObject();
            String body = jsonGetStringAndClose(json);

            URL url = createUrl(testMode, "UpdateDCardCancel");
            sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
            return true;
        } catch (Exception e) {
            Exception ee = new Exception(Nat.nox("Došlo k chybe pri zrušení rezervácie platby"), e);
            TngSwing.exceptionShow(ee);
            return false;
        } finally {
            TngWaitCursor.setOff();
        }
    }

    // UpdateDCardCommit

    private static void dcardReservationCommit(String bonusId, String ac) throws Exception {
        // Gift card commit; -506, listed in the error table as a missing gift card movement, is
        // accepted as success through IGNORE_506.
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeStringField("cashRegisterSecret", ac);
        json.writeStringField("bonusId", bonusId);
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "UpdateDCardCommit");
        sendAndReceive(url, body, token, logEnabled, IGNORE_506);
    }

    // Error

    private static final int IGNORE_NONE = 0;
    /**
     * Each IGNORE constant is the positive form of the one resNum a call may treat as success: the
     * call passes the constant and errorTextFromResponse accepts resNum equal to its negative.
     * IGNORE_NONE matches none of those checks.
     */
    private static final int IGNORE_101 = 101; // CheckFSID
    private static final int IGNORE_201 = 201; // check karta
    private static final int IGNORE_506 = 506; // UpdateDCardCommit
    private static final int IGNORE_606 = 606; // UpdateCardCommit
    private static final int IGNORE_4 = 4; // UpdateCardReserve

    /**
     * HTTP 200 must carry a body, which is parsed and returned unless it reports an error. Any
     * other status is never returned as success: a JSON body is only mined for a readable error
     * text, a parse failure there is logged, and the method throws either that text or the HTTP
     * error; status 500 with an HTML body throws the HTTP error with 500.
     */
    private static DataNode resolveError(int respCode, String response, int ignoreError) throws Exception {
        String errorText = null;
        if (respCode == HttpURLConnection.HTTP_OK) {
            if (TngUtilities.isEmpty(response)) {
                throw new Exception(Nat.nox("Coop Bonus server nevrátil žiadnu odpoveď"));
            }

            DataNode nodeRoot = JsonNodeParser.jsonToNode(response);
            errorText = errorTextFromResponse(nodeRoot, ignoreError);
            if (errorText == null) {
                return nodeRoot;
            }
        } else if (!TngUtilities.isEmpty(response)) {
            try {
                if (response.startsWith("{")) {
                    DataNode nodeRoot = JsonNodeParser.jsonToNode(response);
                    errorText = errorTextFromResponse(nodeRoot, ignoreError);
                }
            } catch (Throwable e) {
                TngUtilities.exceptionLog(e);
            }
        }

        if (errorText != null) {
            throw new Exception(Nat.nox("Coop Bonus server vrátil chybu") + "\n" + errorText);
        }

        throw new Exception(Nat.nox("Coop Bonus server vrátil HTTP chybu %1", respCode));
    }

    /**
     * Returns null for success, meaning error false with resNum 0, or resNum equal to the negative
     * of the one ignored code. Otherwise it formats the text with its number, so resNum -202 gives
     * 'Pokladňa nie je registrovaná [-202]'; error true with resNum 0 is still an error.
     */
    private static String errorTextFromResponse(DataNode nodeRoot, int ignoreError) throws Exception {
        boolean error = nodeRoot.getBooleanNotNull("error");
        int resnum = nodeRoot.getIntNotNull("resNum");
        if (!error && resnum == 0) {
            return null;
        }

        if (ignoreError == IGNORE_101 && resnum == -101) {
            return null;
        }
        if (ignoreError == IGNORE_201 && resnum == -201) {
            return null;
        }
        if (ignoreError == IGNORE_506 && resnum == -506) {
            return null;
        }
        if (ignoreError == IGNORE_606 && resnum == -606) {
            return null;
        }
        if (ignoreError == IGNORE_4 && resnum == -4) {
            return null;
        }

        String message = nodeRoot.getStrCanNull("message");
        String t = getErrorText(resnum, message);
        String errorText = Nat.nox("%1 [%2]", t, resnum);
        return errorText;
    }

    /**
     * Disconnects without letting a failure here replace the request's own result or exception;
     * problems are only logged.
     */
    private static void closeSafe(HttpURLConnection con) {
        if (con == null) {
            return;
        }
        try {
            con.disconnect();
        } catch (Throwable e) {
            TngUtilities.exceptionLog(e);
        }
    }

    // JSON

    private static JsonGenerator jsonCreateGenerator() throws Exception {
        // Each generator writes into its own StringWriter; callers finish with
        // jsonGetStringAndClose, which flushes, closes and returns that writer's text.
        StringWriter writer = new StringWriter();
        return jsonFactory.createGenerator(writer);
    }

    private static String jsonGetStringAndClose(JsonGenerator json) throws Exception {
        json.flush();
        json.close();
        return json.getOutputTarget().toString();
    }

    // Error Text

    private static HashMap<Integer, String> errorTexts;

    /**
     * Builds the table of 21 known result numbers on first use. A known number wins over the
     * server's message; an unknown number uses the message when it is not empty, otherwise a
     * generic text.
     */
    private static String getErrorText(int errorCode, String message) {
        if (errorTexts == null) {
            errorTexts = new HashMap<>(21);
            errorTexts.put(-100, Nat.nox("Chyba pri vkladaní dokladu"));
            errorTexts.put(-101, Nat.nox("Doklad neexistuje"));
            errorTexts.put(-102, Nat.nox("Dokladov je viac"));
            errorTexts.put(-103, Nat.nox("Doklad existuje"));
            errorTexts.put(-104, Nat.nox("Chyba pri doplnení dokladu"));
            errorTexts.put(-105, Nat.nox("Chyba pri doplnení image dokladu"));
            errorTexts.put(-106, Nat.nox("FSID už existuje"));
            errorTexts.put(-201, Nat.nox("Zákaznícka karta neexistuje"));
            errorTexts.put(-202, Nat.nox("Pokladňa nie je registrovaná"));
            errorTexts.put(-203, Nat.nox("Kombinácia kód pokladne a heslo neexistuje"));
            errorTexts.put(-204, Nat.nox("Pokladňa nezaslala povinné dáta"));
            errorTexts.put(-301, Nat.nox("Chybné prihlásenie pokladne"));
            errorTexts.put(-302, Nat.nox("Chyba autentikácie"));
            errorTexts.put(-401, Nat.nox("Response is null"));
            errorTexts.put(-404, Nat.nox("Bonus kód nie je platný"));
            errorTexts.put(-501, Nat.nox("Offline operácia s darčekovou kartou zakázaná"));
            errorTexts.put(-502, Nat.nox("Darčeková karta neexistuje"));
            errorTexts.put(-504, Nat.nox("Darčeková karta už je zaregistrovaná"));
            errorTexts.put(-505, Nat.nox("Zostatok na darčekovej karte je nedostatočný"));
            errorTexts.put(-506, Nat.nox("Pohyb na darčekovej karte neexistuje"));
            errorTexts.put(-507, Nat.nox("Secret na darčekovej karte už existuje"));
        }

        String h = errorTexts.get(errorCode);
        if (h != null) {
            return h;
        }
        if (!TngUtilities.isEmpty(message)) {
            return message;
        }
        return Nat.nox("Text chyby nie je známy");
    }

    // URL

    private static URL createUrl(boolean test, String service) throws Exception {
        // A configured serverUrl replaces protocol, host and port and ignores test mode; it is
        // joined by plain concatenation, so it needs a trailing '/' to keep the API version as its
        // own path segment. Without it the fixed test or live host is used over HTTPS on port 443.
        if (!TngUtilities.isEmpty(serverUrl)) return new URL(serverUrl + API_VERSION + '/' + service);
        String host = test ? URL_PREFIX_TEST : URL_PREFIX_REAL;
        return RestUtils.createUrl(PROTOCOL, host, PORT, API_VERSION + '/' + service, null);
    }

    // FormatVoucher

    private static String formatBodyVoucher(Voucher voucher) throws Exception {
        // Builds the receipt body shared by RegisterOnline and RegisterOffline: header fields,
        // then customer, items, payments, VAT lines and bonus codes in that order. getFsid and
        // jsonAddBonuses can throw, which stops the send before any request goes out.
        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("swId", AppInfo.APPLICATION_FULL);
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeStringField("createDate", TngUtilities.dateTimeToStr(voucher.getTimeSaved(), sdfDateTime));
        json.writeStringField("receiptType", "PD");
        json.writeNumberField("receiptNumber", voucher.dandoklad);
        json.writeStringField("fsid", getFsid(voucher));
        json.writeNumberField("eDokladCustomerStatus", voucher.isVystupCoop() ? 1 : 0);
        json.writeNumberField("amount", voucher.suma);

        jsonAddCustomer(json, voucher);
        jsonAddItems(json, voucher);
        jsonAddPayments(json, voucher);
        jsonAddDphs(json, voucher);
        jsonAddBonuses(json, voucher);

        json.writeEndObject();

        String body = jsonGetStringAndClose(json);
        return body;
    }

    /**
     * With Portos the receipt must already be printed (bkp set), and the FSID is fik when present,
     * otherwise bkp; the offline batch checks both values in that same order.
     */
    private static String getFsid(Voucher voucher) throws Exception {
        if (KasaShare.fiskal instanceof FiskalPortos) {
            if (voucher.bkp == null) {
                throw new Exception(Nat.nox("Odoslanie účtenky na Coop Bonus server pred vytlačením"));
            }
            return voucher.fik != null ? voucher.fik : voucher.bkp;
        } else {
            return voucher.xx; // fake fsid
        }
    }

    /**
     * customerIdentity is written only when a card is known, and company identifiers only for a
     * customer that is a company.
     */
    private static void jsonAddCustomer(JsonGenerator json, Voucher voucher) throws Exception {
        String karta = getCoopCard(voucher);
        if (karta != null) {
            json.writeStringField("customerIdentity", karta);
        }

        Zakaznik z = voucher.getZakaznik();
        if (z != null && z.isFirma()) {
            Firma f = z.firma;
            json.writeStringField("dic", f.dicdu);
            json.writeStringField("icDph", f.getIcdphDefault());
            json.writeStringField("ico", f.ico);
        }
    }

    /**
     * The card attached to the voucher wins; otherwise the customer's stored code is used only if
     * it has the loyalty card form tested by isCardCode, which is also false while Coop is
     * disabled.
     */
    private static String getCoopCard(Voucher voucher) {
        CoopCard cc = voucher.getCoopCard();
        if (cc != null) {
            return cc.kartaKod;
        }

        Zakaznik z = voucher.getZakaznik();
        if (z != null && isCardCode(z.kartaKod)) {
            return z.kartaKod;
        }

        return null;
    }

    /**
     * One DPHItems entry per VAT line of the voucher with rate, base, tax and total; an empty vats
     * list gives an empty array.
     */
    private static void jsonAddDphs(JsonGenerator json, Voucher voucher) throws Exception {
        json.writeFieldName("DPHItems");
        json.writeStartArray();
        for (FiskalVat vat : voucher.vats) {
            json.writeStartObject();
            json.writeNumberField("sadzba", vat.sadzba);
            json.writeNumberField("zaklad", vat.bdph);
            json.writeNumberField("dan", vat.dan);
            json.writeNumberField("obrat", vat.sdph);
            json.writeEndObject();
        }
        json.writeEndArray();
    }

    /**
     * Items come from getItemsForPrint with names cut to 100 characters, and gift card items also
     * send their serial number. Extra discounts follow as items of type 'Z', so the server
     * receives them in the same array as the goods.
     */
    private static void jsonAddItems(JsonGenerator json, Voucher voucher) throws Exception {
        List<VoucherItem> items = voucher.getItemsForPrint();
        json.writeFieldName("items");
        json.writeStartArray();

        for (VoucherItem vi : items) {
            json.writeStartObject();
            json.writeStringField("itemType", getItemType(vi));
            json.writeStringField("productCode", getProductCode(vi));
            json.writeStringField("name", TngUtilities.strTruncate(vi.tovar.nazov, 100));
            json.writeNumberField("quantity", vi.mnozstvo);
            json.writeNumberField("price", vi.suma);
            json.writeNumberField("unitPrice", vi.cena);
            json.writeNumberField("vatRate", vi.sadzbaDph);
            if (vi.tovar.isCoopDcard()) {
                json.writeStringField("doplnokPolozka", vi.vyrcislo);
            }
            json.writeEndObject();
        }

        for (VoucherExtraZlava extra : voucher.extraZlavy) {
            json.writeStartObject();
            json.writeStringField("itemType", "Z");
            json.writeStringField("productCode", extra.extraKod);
            json.writeStringField("name", extra.nazov);
            json.writeNumberField("quantity", extra.mnozstvo);
            json.writeNumberField("price", extra.sumaZlava);
            json.writeNumberField("unitPrice", extra.cenaJedn);
            json.writeNumberField("vatRate", extra.sadzbaDph);
            json.writeEndObject();
        }

        json.writeEndArray();
    }

    /**
     * Zero or positive quantity is a sale 'K'; a negative quantity is a return, 'VO' for category
     * 'O' goods and 'V' for the rest, so quantity -2 of a category 'O' item gives 'VO'.
     */
    private static String getItemType(VoucherItem vi) {
        if (vi.mnozstvo.signum() >= 0) {
            return "K";
        }
        if (vi.tovar.kategoria == 'O') {
            return "VO";
        }
        return "V";
    }

    /**
     * The EAN is preferred; an empty EAN falls back to the internal goods code.
     */
    private static String getProductCode(VoucherItem vi) {
        String h = vi.tovar.ean;
        if (TngUtilities.isEmpty(h)) {
            h = vi.tovar.kod;
        }
        return h;
    }

    /**
     * Zero-sum payments are left out of paymentItems; negative ones are still sent.
     */
    private static void jsonAddPayments(JsonGenerator json, Voucher voucher) throws Exception {
        json.writeFieldName("paymentItems");
        json.writeStartArray();

        for (VoucherPlatba vp : voucher.platby) {
            if (vp.suma.signum() == 0) {
                continue;
            }

            json.writeStartObject();
            json.writeStringField("paymentMethod", getCoopPaymentMethod(vp));
            json.writeStringField("paymentType", getCoopPaymentType(vp));
            json.writeNumberField("price", vp.suma);
            json.writeEndObject();
        }

        json.writeEndArray();
    }

    /**
     * Maps a payment to the server's method code, tested in order: cash 'H'; bank card 'SK' when
     * its brand is in STRAVNE_KARTY, else 'K'; meal card 'SK'; meal ticket 'SS'; gift card
     * 'BONDK'; loyalty card payments and everything else 'S'. A terminal card with brand EDENRED
     * is reported as 'SK'.
     */
    private static String getCoopPaymentMethod(VoucherPlatba vp) {
        if (vp.platbaDef.isHotovost()) {
            return "H";
        }

        if (vp.platbaDef.isBankovaKarta()) {
            return isKartaDruhStravnaKarta(vp.getCardBrand()) ? "SK" : "K";
        }
        if (vp.platbaDef.isStravnaKarta()) {
            return "SK";
        }
        if (vp.platbaDef.isStravnyListok()) {
            return "SS";
        }

        if (vp.platbaDef.isCoopKartaPodiel()) {
            return "S"; // Coop Card
        }
        if (vp.platbaDef.isCoopKartaZlava()) {
            return "S"; // Coop Card
        }

        if (vp.platbaDef.isCoopDarcekovaKarta()) {
            return "BONDK"; // DCard
        }

        return "S"; // Other payment
    }

    /**
     * Terminal bank cards report their brand, gift cards their card code and every other payment
     * its definition name.
     */
    private static String getCoopPaymentType(VoucherPlatba vp) {
        if (vp.isTerminalBankCard()) {
            return vp.getCardBrand();
        }
        if (vp.platbaDef.isCoopDarcekovaKarta()) {
            return vp.getCardCode();
        }
        return vp.platbaDef.nazov;
    }

    /**
     * Must stay in ascending String order because isKartaDruhStravnaKarta uses binary search; 'UP
     * SLOVENSKO' precedes 'UPSK' since a space sorts before letters. Matching is exact and
     * case-sensitive.
     */
    private static final String[] STRAVNE_KARTY = new String[]{"AXA", "CALLIOGASTRO", "DOXX", "EDENRED", "MEALCARD", "STRAVENKA ESK", "UP SLOVENSKO", "UPSK"};

    /**
     * A null or empty brand counts as no meal card; otherwise a non-negative binarySearch index
     * means an exact match.
     */
    private static boolean isKartaDruhStravnaKarta(String kartaDruh) {
        if (TngUtilities.isEmpty(kartaDruh)) {
            return false;
        }

        int f = Arrays.binarySearch(STRAVNE_KARTY, kartaDruh);
        return f >= 0;
    }

    /**
     * Every bonus payment contributes its auth code; a bonus payment without one throws and stops
     * the whole receipt from being sent.
     */
    private static void jsonAddBonuses(JsonGenerator json, Voucher voucher) throws Exception {
        json.writeFieldName("bonusItems");
        json.writeStartArray();

        for (VoucherPlatba vp : voucher.platby) {
            if (!vp.platbaDef.isCoopBonus()) {
                continue;
            }

            String bonusCode = vp.getAuthCode();
            if (TngUtilities.isEmpty(bonusCode)) {
                throw new Exception(Nat.nox("Coop Bonus použitý v doklade nemá kód"));
            }

            json.writeStartObject();
            json.writeStringField("bonusCode", bonusCode);
            json.writeEndObject();
        }

        json.writeEndArray();
    }

    // Log

    private static TngLogFile logOpen(boolean logEnabled) {
        // Returns null when logging is off, and every log helper returns early on null, so callers
        // need no checks of their own. The file is opened in pure append mode under the name
        // 'bonus'.
        if (!logEnabled) {
            return null;
        }

        TngLogFile log = new TngLogFile();
        log.setPureAppend(true);
        log.open("bonus");
        return log;
    }

    /**
     * Only the first 20 characters of the token are logged. A body longer than 2048 characters is
     * shortened to its first 124 and last 34 characters plus its length, so a 5000-character
     * upload is logged as 124 characters, '..', 34 characters and '[5000 bytes]'.
     */
    private static void logRequest(TngLogFile log, URL url, String body, String token) {
        if (log == null) {
            return;
        }

        if (TngUtilities.isEmpty(body)) {
            body = "[NO DATA]";
        }
        if (token != null) {
            token = "TOKEN: " + TngUtilities.strTruncate(token, 20);
        }

        if (body != null && body.length() > 2048) {
            body = body.substring(0, 124) + ".." + body.substring(body.length() - 34) + "[" + body.length() + " bytes]";
        }

        log.writeLines(url.toString(), token, body);
    }

    /**
     * The duration arrives in nanoseconds and is divided by 1,000,000, so 250,000,000 ns is logged
     * as 250 ms.
     */
    private static void logResponse(TngLogFile log, int respCode, String response, long time) {
        if (log == null) {
            return;
        }

        String label = Nat.nox("Odpoveď %1, trvanie %2 ms", respCode, time / 1000000);
        if (response == null || response.isEmpty()) {
            response = "[NO DATA]";
        }

        log.writeLines(label, response);
        log.writeSeparator();
    }

    // Bonus Payment

    public static boolean addPlatbaCoopBonusWithWait(List<VoucherPlatba> platby, PlatbaDef platbaDefCoopBonus, String barcode, BigDecimal sumaDoklad, BigDecimal zostatok, Voucher voucher) {
        // Validates a scanned bonus and, when it fits, appends one bonus payment to platby; every
        // refusal shows a warning and adds nothing. A coupon pays its amount, a fixed discount may
        // not exceed the sum of discountable items, and a percentage discount is allowed once per
        // purchase with its amount computed from that sum by calcSumaZlava.
        try {
            TngWaitCursor.setOn();

            if (voucher == null) {
                throw new Exception(Nat.nox("V tomto doklade nie je možné použiť Coop Bonus"));
            }
            if (voucher.typdokladu != 'A') {
                throw new Exception(Nat.nox("V doklade typu %1 nie je možné použiť Coop Bonus", Voucher.getDokladTypeName(voucher.typdokladu)));
            }

            CoopBonus bonus = checkCode(barcode);

            String error = bonus.validate();
            if (error != null) {
                String w = Nat.nox("Tento Coop bonus nie je možné použiť.") + '\n' + error + '.';
                return TngSwing.msgWarning(w);
            }

            BigDecimal sumaPlatby;
            boolean bonusAsZlava = false;
            if (bonus.isKupon()) {
                sumaPlatby = bonus.amount;
            } else if (bonus.isZlava()) {
                bonusAsZlava = true;

                BigDecimal sumaZlavPoloziek = VoucherPlatbyUtils.calcItemsForZlavaCoop(voucher);
                sumaPlatby = bonus.amount;
                // A 10.00 fixed discount with only 6.00 of discountable items is refused.
                if (sumaZlavPoloziek.compareTo(sumaPlatby) < 0) {
                    return TngSwing.msgWarning(Nat.nox("Coop bonus %1 v hodnote %2 EUR nemôže byť použitý, maximálna suma položiek ktoré sa dajú zľavniť je %3 EUR", bonus.getTypeName(), TngUtilities.price(bonus.amount), TngUtilities.price(sumaZlavPoloziek)));
                }
            } else if (bonus.isZlavapercent()) {
                bonusAsZlava = true;

                if (existsBonusZlavapercentInPlatby(platby)) {
                    return TngSwing.msgWarning(Nat.nox("Coop bonus %1 môže byť v jednom nákupe len jeden", bonus.getTypeName()));
                }

                BigDecimal sumaZlavPoloziek = VoucherPlatbyUtils.calcItemsForZlavaCoop(voucher);
                sumaPlatby = VoucherExtraZlava.calcSumaZlava(sumaZlavPoloziek, bonus.amount);
                // A zero result, for instance with no discountable items, is refused rather than
                // added as an empty payment.
                if (sumaPlatby.signum() == 0) {
                    return TngSwing.msgWarning(Nat.nox("Coop bonus %1 %2% vychádza na 0 EUR, lebo suma položiek ktoré je možné zľavniť je len %3 EUR", bonus.getTypeName(), TngUtilities.numberToStringShrinkDecimals(bonus.amount, 0), TngUtilities.price(sumaZlavPoloziek)));
                }
            } else {
                return TngSwing.msgWarning(Nat.nox("Coop bonus je typu %1 a preto nemože byť použitý ako platba alebo zľava", bonus.getTypeName()));
            }

            // Both discount kinds must also fit the limit from calcLimitForZlava; the warning
            // quotes the configured minimum that must be paid by other means.
            if (bonusAsZlava) {
                BigDecimal limit = VoucherPlatbyUtils.calcLimitForZlava(sumaDoklad, platby, null);
                if (limit.compareTo(sumaPlatby) < 0) {
                    return TngSwing.msgWarning(Nat.nox("Coop bonus %1 v hodnote %2 EUR nemôže byť použitý, minimálne %3 Eur nákupu sa musí doplatiť inak ako zľavou", bonus.getTypeName(), TngUtilities.price(sumaPlatby), TngUtilities.price(KasaShare.config.minDoplatokTalosZlava)));
                }
            }

            // Every kind must fit the remaining balance: a 10.00 coupon when 7.50 remains unpaid
            // is refused, an equal amount is accepted.
            if (zostatok.compareTo(sumaPlatby) < 0) {
                return TngSwing.msgWarning(Nat.nox("Coop bonus %1 v hodnote %2 EUR nemôže byť použitý, zostáva uhradiť len %3", bonus.getTypeName(), TngUtilities.price(bonus.amount), TngUtilities.price(zostatok)));
            }

            // Codes longer than 80 characters are rejected before any payment is created.
            if (bonus.bonusCode.length() > 80) {
                throw new Exception(Nat.nox("Kód Coop bonusu je príliš dlhý, obsahuje až %1 znakov, maximum je %2", bonus.bonusCode.length(), 80));
            }

            String ac = bonus.bonusCode;
            // The bonus type name is stored as the card brand; isPlatbaBonusAsZlava and
            // existsBonusZlavapercentInPlatby read it back from there.
            String kartadruh = bonus.getTypeName();
            String popis = bonus.gameCode;
            // Amount 15 gives '15%'; if the game code does not already contain it, the description
            // becomes 'Zľava 15% ' followed by the game code.
            if (bonus.isZlavapercent()) {
                String percent = TngUtilities.numberToStringShrinkDecimals(bonus.amount, 0) + "%";
                if (popis.indexOf(percent) < 0) {
                    popis = Nat.nox("Zľava") + " " + percent + " " + popis;
                }
            }

            VoucherPlatba vp = new VoucherPlatba(platbaDefCoopBonus, sumaPlatby);
            vp.setCoopBonus(ac, kartadruh, popis, bonusAsZlava);
            platby.add(vp);
            return true;
        } catch (Exception e) {
            Exception ee = new Exception(Nat.nox("Došlo k chybe pri použití Coop bonusu"), e);
            TngSwing.exceptionShow(ee);
            return false;
        } finally {
            TngWaitCursor.setOff();
        }
    }

    /**
     * Proceeds only when stopwatchOffline.overMinutesAndStart(30) reports true. It counts unsent
     * receipts dated from kontrolaDni days before the current accounting date, with 7 meaning
     * seven days back, asks the user and starts the batch; every failure is shown rather than
     * thrown, so a successful online send still returns true.
     */
    private static void sendDocsOfflineIfNeed() {
        try {
            if (!stopwatchOffline.overMinutesAndStart(30)) {
                return;
            }

            TngConnection connection = KasaShare.connectionLocal;

            int kontrolaDni = KasaShare.config.getKontrolaDni();
            Date dateUct = KasaUtilities.calcDateUctAcutal();
            Date dateFrom = TngUtilities.dateAddDays(dateUct, -kontrolaDni);

            int count = checkDocsNeedSendOffline(connection, dateFrom);
            if (count == 0) {
                return;
            }

            String h = Nat.nox("Niektoré doklady ešte neboli odoslané na Coop Bonus server, počet: %1.\nŽeláte si ich odoslať teraz?", count);
            if (!TngSwing.msgAsk(h)) {
                return;
            }

            sendDocsOffline(connection, dateFrom);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    /**
     * Counts rows the batch would send: type 'A', printed (bkp set) and not yet stamped with
     * dwhexport. rs.next() needs no check because a count query without grouping returns exactly
     * one row.
     */
    private static int checkDocsNeedSendOffline(TngConnection connection, Date dateFrom) throws Exception {
        PreparedStatement st = null;
        try {
            String sql = "SELECT count(*) FROM pckasadokh WHERE datum>=? AND bkp IS NOT NULL AND dwhexport IS NULL AND typdokladu='A'";
            st = connection.prepareStatement(sql);
            st.setDate(1, TngConnection.getSqlDateOnly(dateFrom));

            ResultSet rs = connection.executeQuery(st);
            rs.next();
            int count = rs.getInt(1);
            return count;
        } catch (Throwable e) {
            throw new Exception(Nat.nox("Chyba pri zisťovaní neodoslaných dokladov na Coop Bonus server"), e);
        } finally {
            connection.close(st);
        }
    }

    /**
     * Runs the batch inside a WindowWorker with a progress display; failures while starting it are
     * shown, not thrown.
     */
    private static void sendDocsOffline(TngConnection connection, Date dateFrom) throws Exception {
        try {
            WindowWorker.TaskProgressable r = (progress) -> sendDocsOffline(connection, dateFrom, progress);
            WindowWorker.execute(Nat.nox("Odoslanie na Coop Bonus server"), r);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    /**
     * Sends receipts newest first, reloading one Voucher per row. Each is looked up by fik, then
     * bkp, with CheckFSID and registered offline only if neither is known, so a receipt the server
     * holds is not registered twice; then reservations are committed, the PDF uploaded and the row
     * stamped. The first failure stops the batch, while rows already stamped stay sent.
     */
    private static void sendDocsOffline(TngConnection connection, Date dateFrom, TngProgressable progress) throws Exception {
        PreparedStatement st = null;
        try {
            progress.start(Nat.nox("Odoslanie na Coop Bonus server"));

            String sql = "SELECT count(*) over(), xx FROM pckasadokh WHERE datum>=? AND bkp IS NOT NULL AND dwhexport IS NULL AND typdokladu='A' ORDER BY datum DESC,cdok DESC";
            st = connection.prepareStatement(sql);
            st.setDate(1, TngConnection.getSqlDateOnly(dateFrom));

            ResultSet rs = connection.executeQuery(st);
            Voucher voucher = new Voucher();
            int done = 0;
            while (rs.next()) {
                // count(*) over() repeats the total row count on every row, so the first row sets
                // the progress maximum without a second query.
                if (done == 0) {
                    progress.setMax(rs.getInt(1));
                }

                String xx = rs.getString(2);
                voucher.load(connection, xx);

                String bonusId = null;

                if (voucher.fik != null) {
                    bonusId = checkFsid(voucher.fik);
                }

                if (bonusId == null) {
                    bonusId = checkFsid(voucher.bkp);
                }

                if (bonusId == null) {
                    bonusId = registerOffline(voucher);
                }

                commitAllReservations(bonusId, voucher);
                uploadPdf(bonusId, voucher);
                voucherUpdateDwhExportAndCommit(connection, xx);
                done++;
                progress.setProgress(done);
            }
            progress.end();
        } catch (Throwable e) {
            throw new Exception(Nat.nox("Chyba pri odosielaní dokladov na Coop Bonus server"), e);
        } finally {
            connection.close(st);
        }
    }

    /**
     * Stamping dwhexport is what marks a receipt as sent, and both the online send and the batch
     * call this as their last step. No updated row throws, and the commit covers everything
     * pending on that connection.
     */
    private static void voucherUpdateDwhExportAndCommit(TngConnection connection, String xx) throws Exception {
        PreparedStatement st = null;
        try {
            String sql = "UPDATE pckasadokh SET dwhexport=SYSDATE WHERE xx=?";
            st = connection.prepareStatement(sql);
            st.setString(1, xx);
            int updated = connection.executeUpdate(st);
            if (updated == 0) {
                throw new Exception(Nat.nox("Doklad %1 už neexistuje", xx));
            }
            connection.commit();
        } catch (Throwable e) {
            throw new Exception(Nat.nox("Pre doklad %1 nie je možné nastaviť príznak odoslania na Coop Bonus server", xx), e);
        } finally {
            connection.close(st);
        }
    }

    // CARD & DCARD

    public static boolean isBonusCode(String code) {
        // Bonus codes are exactly 40 characters starting 'BON-'; this and the two other code tests
        // return false while Coop is disabled.
        if (TngUtilities.isEmpty(code)) {
            return false;
        }
        if (!isCoopEnabled()) {
            return false;
        }

        return code.length() == 40 && code.startsWith(CODE_PREFIX_BONUS);
    }

    /**
     * Gift card codes are 44 to 46 characters long and start 'BONDK-'.
     */
    public static boolean isDcardCode(String dcardCode) {
        if (TngUtilities.isEmpty(dcardCode)) {
            return false;
        }
        if (!isCoopEnabled()) {
            return false;
        }

        return dcardCode.length() >= 44 && dcardCode.length() <= 46 && dcardCode.startsWith(CODE_PREFIX_DCARD);
    }

    /**
     * Loyalty card codes are exactly 13 characters starting '999'.
     */
    public static boolean isCardCode(String cardCode) {
        if (TngUtilities.isEmpty(cardCode)) {
            return false;
        }
        if (!isCoopEnabled()) {
            return false;
        }

        return cardCode.length() == 13 && cardCode.startsWith(CODE_PREFIX_CARD);
    }

    /**
     * Three outcomes: a checked card; null when the card was rejected with a TngMsgException
     * message, shown as a warning; or a card from CoopCard.createFake when bonuses are disabled or
     * the lookup failed in any other way.
     */
    public static CoopCard cardScannedWithWait(String cardCode) {
        if (!isBonusEnabled()) {
            return CoopCard.createFake(cardCode, false);
        }

        try {
            TngWaitCursor.setOn();

            return checkCard(cardCode);
        } catch (TngMsgException e) {
            TngUtilities.exceptionLog(e);
            TngSwing.msgWarning(e.getMessage());
            return null;
        } catch (Throwable e) {
            Exception ee = new Exception(Nat.nox("Chyba pri čítaní údajov karty %1 z Coop Bonus servera", cardCode), e);
            TngSwing.exceptionShow(ee);

            return CoopCard.createFake(cardCode, false);
        } finally {
            TngWaitCursor.setOff();
        }
    }

    // CheckCard

    private static CoopCard checkCard(String cardCode) throws Exception {
        // IGNORE_201 lets the 'customer card does not exist' result (-201) pass resolveError;
        // responseCheckCard then judges the card from its results array.
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("customerIdentity", cardCode);
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "CheckCard");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_201);
        return responseCheckCard(nodeRoot, cardCode);
    }

    /**
     * Accepts only type 0 cards with status 1 or -3, role ZAK or CLEN, MailTyp 0, 2 or 4 and
     * eDoklad 0, 1 or 2. Conditions a cashier can act on throw TngMsgException, unexpected values
     * a plain Exception; missing balances become zero, and the share balance is read only for CLEN
     * members.
     */
    private static CoopCard responseCheckCard(DataNode nodeRoot, String cardCode) throws Exception {
        List<DataNode> dnaResults = nodeRoot.getArray("results");
        if (dnaResults.isEmpty()) {
            throw new Exception(Nat.nox("CheckCard nevrátila v odpovedi pole 'results'"));
        }

        int typ = getResultsValueIntNotNull(dnaResults, "Typ Karty");
        if (typ == 1) {
            throw new TngMsgException(Nat.nox("Karta je darčeková"));
        }
        if (typ != 0) {
            throw new Exception(Nat.nox("Karta má neznámy typ %1", typ));
        }

        int status = getResultsValueIntNotNull(dnaResults, "Status Karty");
        if (status == 0) {
            throw new TngMsgException(Nat.nox("Coop karta %1 neexistuje", cardCode));
        }
        if (status == -1) {
            throw new TngMsgException(Nat.nox("Neaktívna Coop karta %1, pre kartu bol vystavený duplikát", cardCode));
        }
        if (status == -2) {
            throw new TngMsgException(Nat.nox("Coop karta %1 vyradená z evidencie", cardCode));
        }
        if (status != 1 && status != -3) {
            throw new Exception(Nat.nox("Coop karta má neznámy status %1", status));
        }

        String rola = getResultsValueStringNotNull(dnaResults, "Rola Drzitela Karty");
        if ("ZAK".equals(rola) || "CLEN".equals(rola)) {
        } else {
            throw new Exception(Nat.nox("Coop karta má neznámu rolu %1", rola));
        }

        int regionMailTyp = getResultsValueIntNotNull(dnaResults, "Region Zakaznik MailTyp");
        if (regionMailTyp != 0 && regionMailTyp != 2 && regionMailTyp != 4) {
            throw new Exception(Nat.nox("Coop karta má neznámu hodnotu Region Zakaznik MailTyp %1", regionMailTyp));
        }

        int eDoklad = getResultsValueIntNotNull(dnaResults, "eDoklad");
        if (eDoklad != 0 && eDoklad != 1 && eDoklad != 2) {
            throw new Exception(Nat.nox("Coop karta má neznámu hodnotu eDoklad %1", eDoklad));
        }

        boolean clenska = "CLEN".equals(rola);
        CoopCard coopCard = new CoopCard();
        coopCard.kartaKod = cardCode;
        coopCard.meno = getResultsValueStringNotNull(dnaResults, "Meno Zakaznika");
        coopCard.typ = clenska ? Nat.nox("Členská") : Nat.nox("Zákaznícka");
        coopCard.region = getResultsValueStringNotNull(dnaResults, "Karta Region");

        coopCard.obrat = getResultsValueNumberCanNull(dnaResults, "Obrat Ocisteny");
        if (coopCard.obrat == null) {
            coopCard.obrat = KasaUtilities.SUMA_ZERO;
        }
        coopCard.zostatokZlava = getResultsValueNumberCanNull(dnaResults, "Obrat Peniaze Suma Zostatok");
        if (coopCard.zostatokZlava == null) {
            coopCard.zostatokZlava = KasaUtilities.SUMA_ZERO;
        }
        if (clenska) {
            coopCard.zostatokPodiel = getResultsValueNumberCanNull(dnaResults, "Obrat Podiel Suma Zostatok");
            if (coopCard.zostatokPodiel == null) {
                coopCard.zostatokPodiel = KasaUtilities.SUMA_ZERO;
            }
        }

        coopCard.setSaveMode(eDoklad, regionMailTyp);
        return coopCard;
    }

    // CheckDcard

    public static CoopDcardPay dcardPayScannedWithWait(String cardCode) {
        // Returns the gift card details needed for paying, or null after a warning or error
        // dialog; a disabled server also warns and returns null.
        if (!isBonusEnabled()) {
            TngSwing.msgWarning(Nat.nox("Coop Bonus server nie je povolený"));
            return null;
        }

        try {
            TngWaitCursor.setOn();

            return checkDcardForPay(cardCode);
        } catch (TngMsgException e) {
            TngUtilities.exceptionLog(e);
            TngSwing.msgWarning(e.getMessage());
            return null;
        } catch (Throwable e) {
            Exception ee = new Exception(Nat.nox("Chyba pri čítaní údajov darčekovej karty z Coop Bonus servera"), e);
            TngSwing.exceptionShow(ee);

            return null;
        } finally {
            TngWaitCursor.setOff();
        }
    }

    /**
     * Uses the same CheckCard service as loyalty cards but ignores no result, so an unknown card
     * surfaces as a server error.
     */
    private static CoopDcardPay checkDcardForPay(String dcardCode) throws Exception {
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("customerIdentity", dcardCode);
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "CheckCard");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        return responseCheckDcardForPay(nodeRoot, dcardCode);
    }

    /**
     * For paying, the card must be type 1 with status 2; statuses 0, -1, 1 and -2 produce user
     * messages, -2 quoting the expiry date. Balance, expiry and region are all required.
     */
    private static CoopDcardPay responseCheckDcardForPay(DataNode nodeRoot, String dcardCode) throws Exception {
        List<DataNode> dnaResults = nodeRoot.getArray("results");
        if (dnaResults.isEmpty()) {
            throw new Exception(Nat.nox("CheckCard nevrátila v odpovedi pole 'results'"));
        }

        int typ = getResultsValueIntNotNull(dnaResults, "Typ Karty");
        if (typ == 0) {
            throw new TngMsgException(Nat.nox("Karta je vernostná"));
        }
        if (typ != 1) {
            throw new Exception(Nat.nox("Karta má neznámy typ %1", typ));
        }

        int status = getResultsValueIntNotNull(dnaResults, "Karta stav");
        if (status == 0) {
            throw new TngMsgException(Nat.nox("Darčeková karta nebola aktivovaná"));
        }
        if (status == -1) {
            throw new TngMsgException(Nat.nox("Darčeková karta neexistuje"));
        }
        if (status == 1) {
            throw new TngMsgException(Nat.nox("Darčeková karta je v stave nepotvrdená"));
        }
        if (status == -2) {
            Date platiDo = getResultsValueDateNotNull(dnaResults, "Platnost Karty");
            throw new TngMsgException(Nat.nox("Darčeková karta platila do %1", TngUtilities.dateOrDateTimeToStr(platiDo)));
        }
        if (status != 2) {
            throw new Exception(Nat.nox("Darčeková karta má neznámy status %1", status));
        }

        CoopDcardPay coopDcardPay = new CoopDcardPay();
        coopDcardPay.dkartaKod = dcardCode;
        coopDcardPay.zostatok = getResultsValueNumberNotNull(dnaResults, "Zostatok Na Karte");
        coopDcardPay.platiDo = getResultsValueDateNotNull(dnaResults, "Platnost Karty");
        coopDcardPay.region = getResultsValueStringNotNull(dnaResults, "Karta Region");
        return coopDcardPay;
    }

    // CheckDcard

    public static CoopDcardBuy dcardBuyScannedWithWait(String cardCode) {
        if (!isBonusEnabled()) {
            TngSwing.msgWarning(Nat.nox("Coop Bonus server nie je povolený"));
            return null;
        }

        try {
            TngWaitCursor.setOn();

            return checkDcardForBuy(cardCode);
        } catch (TngMsgException e) {
            TngUtilities.exceptionLog(e);
            TngSwing.msgWarning(e.getMessage());
            return null;
        } catch (Throwable e) {
            Exception ee = new Exception(Nat.nox("Chyba pri čítaní údajov darčekovej karty z Coop Bonus servera"), e);
            TngSwing.exceptionShow(ee);

            return null;
        } finally {
            TngWaitCursor.setOff();
        }
    }

    /**
     * Sends the same request as checkDcardForPay; only the reading in responseCheckDcardForBuy
     * differs.
     */
    private static CoopDcardBuy checkDcardForBuy(String dcardCode) throws Exception {
        reloginIfNeed();

        JsonGenerator json = jsonCreateGenerator();
        json.writeStartObject();
        json.writeStringField("customerIdentity", dcardCode);
        json.writeStringField("cashRegisterCode", getCashRegisterCode(testMode));
        json.writeEndObject();
        String body = jsonGetStringAndClose(json);

        URL url = createUrl(testMode, "CheckCard");
        DataNode nodeRoot = sendAndReceive(url, body, token, logEnabled, IGNORE_NONE);
        return responseCheckDcardForBuy(nodeRoot, dcardCode);
    }

    /**
     * For selling, the card must be type 1 and still in status 0, the reverse of the paying rule,
     * since status 2 means already activated. The EAN and the value read from 'Zostatok Na Karte'
     * are required.
     */
    private static CoopDcardBuy responseCheckDcardForBuy(DataNode nodeRoot, String dcardCode) throws Exception {
        List<DataNode> dnaResults = nodeRoot.getArray("results");
        if (dnaResults.isEmpty()) {
            throw new Exception(Nat.nox("CheckCard nevrátila v odpovedi pole"));
        }

        int typ = getResultsValueIntNotNull(dnaResults, "Typ Karty");
        if (typ == 0) {
            throw new TngMsgException(Nat.nox("Karta je vernostná"));
        }
        if (typ != 1) {
            throw new Exception(Nat.nox("Karta má neznámy typ %1", typ));
        }

        int status = getResultsValueIntNotNull(dnaResults, "Karta stav");
        if (status == 2) {
            throw new TngMsgException(Nat.nox("Darčeková karta už je aktivovaná"));
        }
        if (status == -1) {
            throw new TngMsgException(Nat.nox("Darčeková karta neexistuje"));
        }
        if (status == 1) {
            throw new TngMsgException(Nat.nox("Darčeková karta je v stave nepotvrdená"));
        }
        if (status == -2) {
            Date platiDo = getResultsValueDateNotNull(dnaResults, "Platnost Karty");
            throw new TngMsgException(Nat.nox("Darčeková karta už je aktivovaná a platila do %1", TngUtilities.dateOrDateTimeToStr(platiDo)));
        }
        if (status != 0) {
            throw new Exception(Nat.nox("Darčeková karta má neznámy status %1", status));
        }

        CoopDcardBuy coopDcardBuy = new CoopDcardBuy();
        coopDcardBuy.dkartaKod = dcardCode;
        coopDcardBuy.ean = getResultsValueStringNotNull(dnaResults, "Karta EAN");
        coopDcardBuy.hodnota = getResultsValueNumberNotNull(dnaResults, "Zostatok Na Karte");
        return coopDcardBuy;
    }

    // R E S U L T S

    private static String getResultsValueStringNotNull(List<DataNode> array, String resultName) throws Exception {
        // Unlike the other readers, this one skips elements whose node name is not 'results'. The
        // first element with the requested resultName wins; its status must be 'Info' and its text
        // non-empty. Failures inside the loop are wrapped with the result name, and a name not
        // found throws 'Chýba hodnota'.
        try {
            for (DataNode dn : array) {
                if (!"results".equals(dn.getName())) {
                    continue;
                }
                if (!resultName.equals(dn.getStrCanNull("resultName"))) {
                    continue;
                }

                checkResultStatus(dn);

                String value = dn.getStrNotNull("resultTextValue");
                if (TngUtilities.isEmpty(value)) {
                    throw new Exception(Nat.nox("Prázdna hodnota"));
                }

                return value;
            }
        } catch (Throwable e) {
            throw new Exception(Nat.nox("Chyba pri čítaní hodnoty pre %1", resultName), e);
        }

        throw new Exception(Nat.nox("Chýba hodnota pre %1", resultName));
    }

    /**
     * Same lookup by resultName without the node-name filter; the first match must have 'Info'
     * status and an integer in resultIntValue.
     */
    private static int getResultsValueIntNotNull(List<DataNode> dnaResults, String resultName) throws Exception {
        try {
            for (DataNode dn : dnaResults) {
                if (!resultName.equals(dn.getStrCanNull("resultName"))) {
                    continue;
                }

                checkResultStatus(dn);

                return dn.getIntNotNull("resultIntValue");
            }
        } catch (Throwable e) {
            throw new Exception(Nat.nox("Chyba pri čítaní hodnoty pre %1", resultName), e);
        }

        throw new Exception(Nat.nox("Chýba hodnota pre %1", resultName));
    }

    /**
     * Reads resultDecValue and passes it through shrinkDecimals with 2, as the nullable number
     * reader does.
     */
    private static BigDecimal getResultsValueNumberNotNull(List<DataNode> dnaResults, String resultName) throws Exception {
        try {
            for (DataNode dn : dnaResults) {
                if (!resultName.equals(dn.getStrCanNull("resultName"))) {
                    continue;
                }

                checkResultStatus(dn);

                BigDecimal number = dn.getNumberNotNull("resultDecValue");
                number = TngUtilities.shrinkDecimals(number, 2);
                return number;
            }
        } catch (Throwable e) {
            throw new Exception(Nat.nox("Chyba pri čítaní hodnoty pre %1", resultName), e);
        }

        throw new Exception(Nat.nox("Chýba hodnota pre %1", resultName));
    }

    /**
     * Returns null when the name is absent or its value is null, but a present entry whose status
     * is not 'Info' still throws.
     */
    private static BigDecimal getResultsValueNumberCanNull(List<DataNode> dnaResults, String resultName) throws Exception {
        try {
            for (DataNode dn : dnaResults) {
                if (!resultName.equals(dn.getStrCanNull("resultName"))) {
                    continue;
                }

                checkResultStatus(dn);

                BigDecimal number = dn.getNumberCanNull("resultDecValue");
                number = TngUtilities.shrinkDecimals(number, 2);
                return number;
            }
        } catch (Throwable e) {
            throw new Exception(Nat.nox("Chyba pri čítaní hodnoty pre %1", resultName), e);
        }

        return null;
    }

    /**
     * Date values arrive as text in resultDateValue and are parsed with sdfDateTime; empty text
     * throws.
     */
    private static Date getResultsValueDateNotNull(List<DataNode> dnaResults, String resultName) throws Exception {
        try {
            for (DataNode dn : dnaResults) {
                if (!resultName.equals(dn.getStrCanNull("resultName"))) {
                    continue;
                }

                checkResultStatus(dn);

                String value = dn.getStrNotNull("resultDateValue");
                if (TngUtilities.isEmpty(value)) {
                    throw new Exception(Nat.nox("Prázdna hodnota"));
                }

                Date date = TngUtilities.strToDateTime(value, sdfDateTime);
                return date;
            }
        } catch (Throwable e) {
            throw new Exception(Nat.nox("Chyba pri čítaní hodnoty pre %1", resultName), e);
        }

        throw new Exception(Nat.nox("Chýba hodnota pre %1", resultName));
    }

    /**
     * Every accepted value must carry status 'Info'; any other status, including a missing one,
     * throws with that status in the message.
     */
    private static void checkResultStatus(DataNode dn) throws Exception {
        String status = dn.getStrCanNull("resultStatus");
        if ("Info".equals(status)) {
            return;
        }

        throw new Exception(Nat.nox("Stav hodnoty je '%1', očakáva sa stav 'Info'", status));
    }

    // Utils

    public static boolean isPlatbaBonusAsZlava(VoucherPlatba vp) {
        // Relies on the bonus type name stored as the card brand by addPlatbaCoopBonusWithWait;
        // true only for bonus payments of the fixed or percentage discount type.
        if (!vp.platbaDef.isCoopBonus()) {
            return false;
        }

        return CoopBonus.isTypNameZlava(vp.getCardBrand()) || CoopBonus.isTypNameZlavapercent(vp.getCardBrand());
    }

    public static void removePlatbyCoop(List<PlatbaDef> druhy) {
        // Walks backwards so removing an element does not shift the entries still to be visited.
        for (int i = druhy.size() - 1; i >= 0; i--) {
            PlatbaDef platbaDef = druhy.get(i);
            if (platbaDef.isCoopAny()) {
                druhy.remove(i);
            }
        }
    }

    /**
     * Returns the index of the first card discount payment, or -1 when there is none.
     */
    public static int findFirstPlatbaKartaZlava(List<VoucherPlatba> platby) {
        for (int i = 0; i < platby.size(); i++) {
            VoucherPlatba vp = platby.get(i);
            if (vp.platbaDef.isCoopKartaZlava()) {
                return i;
            }
        }
        return -1;
    }

    public static int findFirstPlatbaKartaPodiel(List<VoucherPlatba> platby) {
        for (int i = 0; i < platby.size(); i++) {
            VoucherPlatba vp = platby.get(i);
            if (vp.platbaDef.isCoopKartaPodiel()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches only bonus payments whose auth code equals the code; -1 when absent.
     */
    public static int findFirstPlatbaBonusCode(List<VoucherPlatba> platby, String bonusCode) {
        for (int i = 0; i < platby.size(); i++) {
            VoucherPlatba vp = platby.get(i);
            if (vp.platbaDef.isCoopBonus() && bonusCode.equals(vp.getAuthCode())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches only gift card payments by their card code, not their auth code; -1 when absent.
     */
    public static int findFirstPlatbaDcardCode(List<VoucherPlatba> platby, String dcardCode) {
        for (int i = 0; i < platby.size(); i++) {
            VoucherPlatba vp = platby.get(i);
            if (vp.platbaDef.isCoopDarcekovaKarta() && dcardCode.equals(vp.getCardCode())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Backs the one-per-purchase rule for percentage bonuses by reading the type name from each
     * bonus payment's card brand.
     */
    private static boolean existsBonusZlavapercentInPlatby(List<VoucherPlatba> platby) {
        for (VoucherPlatba vp : platby) {
            if (vp.platbaDef.isCoopBonus() && CoopBonus.isTypNameZlavapercent(vp.getCardBrand())) {
                return true;
            }
        }
        return false;
    }
}
