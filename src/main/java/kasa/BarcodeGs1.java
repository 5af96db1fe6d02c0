package kasa;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Rozbor ciarovych kodov GS1 podla aplikacnych identifikatorov (AI).
 */
public final class BarcodeGs1 {

    private BarcodeGs1() {
    }

    /**
     * For AIs whose first value character gives the decimal count (310, 392, 394). E.g. AI 310
     * value 3001234: 3 decimals and 001234, giving 1.234. Under 3 characters or a non-numeric rest
     * throws; a non-digit first character returns null, as if the AI were absent.
     */
    public static BigDecimal getAiValueNumberWithPrecision(HashMap<String, String> ais, String ai, String error) throws Exception {
        String h = ais.get(ai);
        if (h == null) {
            return null;
        }
        if (h.length() < 3) {
            throw new Exception(error);
        }
        int decimals = h.charAt(0) - '0';
        if ((decimals < 0) || (decimals > 9)) {
            return null;
        }
        BigDecimal w = TngUtilities.stringToNumber(h.substring(1));
        if (w == null) {
            throw new Exception(error);
        }
        w = w.movePointLeft(decimals);
        return w;
    }

    /**
     * The whole value as a number, e.g. the count from AI 37; null only when the AI is absent.
     */
    public static BigDecimal getAiValueNumber(HashMap<String, String> ais, String ai, String error) throws Exception {
        String h = ais.get(ai);
        if (h == null) {
            return null;
        }
        BigDecimal w = TngUtilities.stringToNumber(h);
        if (w == null) {
            throw new Exception(error);
        }
        return w;
    }

    /**
     * YYMMDD, anything but 6 characters throws. Day 00 means last day of the month: e.g. 250200 is
     * parsed as 250201 and then moved with dateMonthEnd.
     */
    public static Date getAiValueDate(HashMap<String, String> ais, String ai, String error) throws Exception {
        String h = ais.get(ai);
        if (h == null) {
            return null;
        }
        if (h.length() != 6) {
            throw new Exception(error);
        }
        String dd = h.substring(4, 6);
        if (dd.equals("00")) {
            h = h.substring(0, 4) + "01";
        }

        Date d = TngUtilities.strToDateTime(h, sdfYYMMDD);
        if (d == null) {
            throw new Exception(error);
        }
        if (dd.equals("00")) {
            d = TngUtilities.dateMonthEnd(d);
        }
        return d;
    }

    /**
     * GS1 when it has a symbology prefix, a GS separator (char 29) or 15 or more characters;
     * EAN-8, EAN-13 and 13-character weight codes stay shorter, while 01 plus a 14-digit GTIN
     * already has 16.
     */
    public static boolean isBarcodeGs1(String barcode) {
        if ((barcode == null) || barcode.isEmpty()) {
            return false;
        }
        if (gs1PrefixLength(barcode) > 0) {
            return true;
        }
        if (barcode.indexOf((char) 29) >= 0) {
            return true;
        }
        if (barcode.length() >= 15) {
            return true;
        }
        return false;
    }

    /**
     * AIM symbology identifiers a scanner may prepend: ]C1 GS1-128, ]d2 GS1 DataMatrix, ]e0 GS1
     * DataBar, ]Q3 GS1 QR Code; parsing starts after them.
     */
    private static int gs1PrefixLength(String barcode) {
        if (barcode.startsWith("]C1")) {
            return 3;
        }
        if (barcode.startsWith("]d2")) {
            return 3;
        }
        if (barcode.startsWith("]e0")) {
            return 3;
        }
        if (barcode.startsWith("]Q3")) {
            return 3;
        }
        return 0;
    }

    /**
     * Maps each AI to its trimmed value; a repeated AI keeps the last value. E.g. ]C1, 01, 14
     * digits, 3103001234 gives 01 mapped to the 14 digits and 310 to 3001234.
     */
    public static HashMap<String, String> analyseGs1(String barcode) throws Exception {
        createTblDefAis();
        HashMap<String, String> ais = new HashMap<>();
        // addAi always returns an index past fromIndex, as it skips a GS or at least the matched
        // AI digits, so the loop ends.
        for (int fromIndex = gs1PrefixLength(barcode); fromIndex < barcode.length(); fromIndex = addAi(barcode, fromIndex, ais)) {
            // skip
        }
        return ais;
    }

    /**
     * A value runs for the table's datasize or up to the next GS, whichever comes first; a
     * variable-length AI not closed by GS therefore swallows the AI that follows.
     */
    private static int addAi(String barcode, int fromIndex, HashMap<String, String> ais) throws Exception {
        if (barcode.charAt(fromIndex) == (char) 29) {
            ++fromIndex;
        }
        if (fromIndex >= barcode.length()) {
            return fromIndex;
        }
        // The first digit selects the table row; a non-digit throws with its position.
        int main = barcode.charAt(fromIndex) - '0';
        if ((main < 0) || (main > 9)) {
            throw new Exception(Nat.x("Čiarový kód obsahuje na pozícii %1 znak", fromIndex));
        }
        AiDef[] tbl = tblDefAis[main];
        // The first entry that prefixes the text wins, so no entry may be a prefix of a later one
        // in the same row.
        for (int i = 0; i < tbl.length; ++i) {
            AiDef d = tbl[i];
            if (barcode.startsWith(d.ai, fromIndex)) {
                int s = fromIndex + d.ai.length();
                int e = s + d.datasize;
                if (e > barcode.length()) {
                    e = barcode.length();
                }
                int f = barcode.indexOf((char) 29, fromIndex);
                // f is never before s: a GS at fromIndex was skipped and the matched AI digits
                // hold none, so a GS right after the AI gives an empty value.
                if ((f >= 0) && (f < e)) {
                    e = f;
                }
                String value = barcode.substring(s, e);
                value = value.trim();
                ais.put(d.ai, value);
                return e;
            }
        }
        // An unknown AI stops the whole parse; the message shows at most 4 characters of the rest.
        String ai = barcode.substring(fromIndex);
        if (ai.length() > 4) {
            ai = ai.substring(0, 4) + "...";
        }
        throw new Exception(Nat.x("Čiarový kód obsahuje na pozícii %1 nepodporovaný AI (%2)", fromIndex, ai));
    }

    /**
     * Built on the first analyseGs1 call and not reassigned after that; the row index is the AI's
     * first digit.
     */
    private static AiDef[][] tblDefAis = null;
    private static final SimpleDateFormat sdfYYMMDD = new SimpleDateFormat("yyMMdd");

    private static void createTblDefAis() {
        if (tblDefAis != null) {
            return;
        }
        tblDefAis = new AiDef[10][];

        tblDefAis[0] = new AiDef[3];
        tblDefAis[0][0] = new AiDef("00", 18);// SSCC Serial Shipping Container Code
        tblDefAis[0][1] = new AiDef("01", 14);// GTIN Global Trade Item Number
        tblDefAis[0][2] = new AiDef("02", 14);// CONTENT GTIN

        tblDefAis[1] = new AiDef[6];
        tblDefAis[1][0] = new AiDef("10", 20);// BATCH OR LOT
        tblDefAis[1][1] = new AiDef("11", 6);// PROD DATE De-facto date as transposed from the bar code and formatted YYMMDD.
        tblDefAis[1][2] = new AiDef("12", 6);// DUE DATE
        tblDefAis[1][3] = new AiDef("13", 6);// PACK DATE
        tblDefAis[1][4] = new AiDef("15", 6);// BEST BEFORE or BEST BY YYMMDD format: (DD 00 => last day of month)
        tblDefAis[1][5] = new AiDef("17", 6);// USE BY or EXPIRY YYMMDD format: (DD 00 => last day of month)

        tblDefAis[2] = new AiDef[10];
        tblDefAis[2][0] = new AiDef("20", 2);// VARIANT
        tblDefAis[2][1] = new AiDef("21", 20);// SERIAL
        tblDefAis[2][2] = new AiDef("22", 29);
        tblDefAis[2][3] = new AiDef("240", 30);// ADDITIONAL ID identifies a product variation not suitable for GTIN encoding, eg size or colour
        tblDefAis[2][4] = new AiDef("241", 30);// CUST. PART NO used to identify customer part numbers
        tblDefAis[2][5] = new AiDef("242", 6); // MTO VARIANT For made-to-order variation: The AI 242 identifies a made-to-order variation of a trade item, eg size or colour
        tblDefAis[2][6] = new AiDef("250", 30);// SECONDARY SERIAL
        tblDefAis[2][7] = new AiDef("251", 30);// REF. TO SOURCE
        tblDefAis[2][8] = new AiDef("253", 30);// GDTI encoding
        tblDefAis[2][9] = new AiDef("254", 20);// GLN EXTENSION COMPONENT

        // 67 entries: 30, the 60 AIs 310 to 369, 37, and 390 to 394.
        tblDefAis[3] = new AiDef[67];
        tblDefAis[3][0] = new AiDef("30", 8); // VAR. COUNT
        // AIs 310 to 369 take 7 characters: one decimal-count digit plus 6 digits, as
        // getAiValueNumberWithPrecision expects.
        for (int i = 0; i < 60; ++i) {
            tblDefAis[3][1 + i] = new AiDef(Integer.toString(310 + i), 7); // 310 - 369 (310 = NET WEIGHT kg)
        }
        tblDefAis[3][61] = new AiDef("37", 8); // COUNT
        tblDefAis[3][62] = new AiDef("390", 16); // AMOUNT OR PRICE Variable length (15 digits max) amount payable - single monetary area with decimal point not included
        tblDefAis[3][63] = new AiDef("391", 19); // AMOUNT OR PRICE W/ISO CURRENCY Variable length (18 digits max) amount payable - single monetary area with decimal point not included with ISO currency code
        tblDefAis[3][64] = new AiDef("392", 16); // PRICE Variable length (15 digits max) amount payable for a variable measure trade item with decimal point not included
        tblDefAis[3][65] = new AiDef("393", 19); // PRICE W/ISO CURRENCY Variable length (18 digits max) amount payable for a variable measure trade item with decimal point not included, with ISO currency code
        tblDefAis[3][66] = new AiDef("394", 5); // DISCOUNT

        tblDefAis[4] = new AiDef[17];
        tblDefAis[4][0] = new AiDef("400", 30); // ORDER NUMBER identifies an order by its number
        tblDefAis[4][1] = new AiDef("401", 30); // GINC identifies a consignment by its number
        tblDefAis[4][2] = new AiDef("402", 17); // GSIN identifies a shipment by its number
        tblDefAis[4][3] = new AiDef("403", 30); // ROUTE identifies the shipping route to the 'ship-to'-address
        tblDefAis[4][4] = new AiDef("410", 13); // SHIP TO - LOC used for identification of the location that the trade item is to be sent to
        tblDefAis[4][5] = new AiDef("411", 13); // BILL TO - LOC used for identification of the location that the invoice is to be sent to
        tblDefAis[4][6] = new AiDef("412", 13); // PURCHASE FROM used for identification of the location that the trade item was purchased from
        tblDefAis[4][7] = new AiDef("413", 13); // SHIP FOR - LOC contains a GLOBAL LOCATION NUMBER for identification of a physical location to which a shipment is directed or an item(s) is sent(i.e.a mail)where special 'care of handling' is to occur by the receiver before redirecting to the ultimate destination.
        tblDefAis[4][8] = new AiDef("414", 13); // LOC No. used for identification of a specific physical location as internally defined to support a corporate key operation such as MRP or accounting
        tblDefAis[4][9] = new AiDef("415", 13); // PAY TO identifies the organization to be paid for the invoice
        tblDefAis[4][10] = new AiDef("420", 20); // SHIP TO - POST identifies a single postal delivery point using a extended postal service
        tblDefAis[4][11] = new AiDef("421", 12); // SHIP TO - POST identifies a single postal delivery point using the ISO 3166 country code (based on numeric country code ISO 3166-1).
        tblDefAis[4][12] = new AiDef("422", 3); // ORIGIN contains the ISO 3166 country code (numeric) of the country of origin of the trade item
        tblDefAis[4][13] = new AiDef("423", 12); // COUNTRY - INITIAL PROCESS. Contains a list of the ISO 3166 country codes (numeric country code ISO 3166-1) of the countries of initial processing.
        tblDefAis[4][14] = new AiDef("424", 3); // COUNTRY - PROCESS. contains the ISO 3166 country code (numeric country code ISO 3166-1) of the country of processing.
        tblDefAis[4][15] = new AiDef("425", 3); // COUNTRY - DISASSEMBLY contains the ISO 3166 country code (numeric country code ISO 3166-1) of the country of disassembly.
        tblDefAis[4][16] = new AiDef("426", 3); // COUNTRY - FULL PROCESS contains the ISO 3166 country code (numeric country code ISO 3166-1) of the country of origin for the whole of the process chain

        // Empty rows, so any AI starting with 5 or 6 throws as unsupported.
        tblDefAis[5] = new AiDef[0];
        tblDefAis[6] = new AiDef[0];

        tblDefAis[7] = new AiDef[5];
        tblDefAis[7][0] = new AiDef("7001", 13); // NSN NATO Stock Number
        tblDefAis[7][1] = new AiDef("7002", 30); // MEAT CUT
        tblDefAis[7][2] = new AiDef("7003", 10); // EXPIRY TIME
        tblDefAis[7][3] = new AiDef("7004", 4); // ACTIVE POTENCY
        tblDefAis[7][4] = new AiDef("703", 30); // PROCESSOR # + ISO country code

        tblDefAis[8] = new AiDef[15];
        tblDefAis[8][0] = new AiDef("8001", 14); // DIMENSIONS
        tblDefAis[8][1] = new AiDef("8002", 20); // CMT NO
        tblDefAis[8][2] = new AiDef("8003", 30); // GRAI
        tblDefAis[8][3] = new AiDef("8004", 30); // GIAI
        tblDefAis[8][4] = new AiDef("8005", 6); // PRICE PER UNIT
        tblDefAis[8][5] = new AiDef("8006", 18); // ITIP Individual Trade Item Piece (ITIP) contains a two digit piece part number and a two digit total parts number, and GTIN of containing trade item as per the UCC/EAN General Specifications.
        tblDefAis[8][6] = new AiDef("8007", 30); // IBAN identifies bank account
        tblDefAis[8][7] = new AiDef("8008", 12); // PROD TIME Production time down to second
        tblDefAis[8][8] = new AiDef("8018", 18); // SRIN
        tblDefAis[8][9] = new AiDef("8020", 25); // REF No identifies payment slip by its reference number
        tblDefAis[8][10] = new AiDef("8100", 6);
        tblDefAis[8][11] = new AiDef("8101", 10);
        tblDefAis[8][12] = new AiDef("8102", 2);
        tblDefAis[8][13] = new AiDef("8110", 30);
        tblDefAis[8][14] = new AiDef("8200", 70); // PRODUCT URL URL for the internet download of specific information or related data about the trade item identified using other encoded data elements in the data structure.

        tblDefAis[9] = new AiDef[10];
        tblDefAis[9][0] = new AiDef("90", 30); // INTERNAL Any AI that has not otherwise been specified can be used in the 90 identifier to represent company internal information. The prefix of 90 followed by the AI.
        tblDefAis[9][1] = new AiDef("91", 30); // INTERNAL Any AI that has not otherwise been specified can be used in the 90 identifier to represent company internal information. The prefix of 90 followed by the AI.
        tblDefAis[9][2] = new AiDef("92", 30); // INTERNAL Any AI that has not otherwise been specified can be used in the 90 identifier to represent company internal information. The prefix of 90 followed by the AI.
        tblDefAis[9][3] = new AiDef("93", 30); // INTERNAL Any AI that has not otherwise been specified can be used in the 90 identifier to represent company internal information. The prefix of 90 followed by the AI.
        tblDefAis[9][4] = new AiDef("94", 30); // INTERNAL Any AI that has not otherwise been specified can be used in the 90 identifier to represent company internal information. The prefix of 90 followed by the AI.
        tblDefAis[9][5] = new AiDef("95", 30); // INTERNAL Any AI that has not otherwise been specified can be used in the 90 identifier to represent company internal information. The prefix of 90 followed by the AI.
        tblDefAis[9][6] = new AiDef("96", 30); // INTERNAL Any AI that has not otherwise been specified can be used in the 90 identifier to represent company internal information. The prefix of 90 followed by the AI.
        tblDefAis[9][7] = new AiDef("97", 30); // INTERNAL Any AI that has not otherwise been specified can be used in the 90 identifier to represent company internal information. The prefix of 90 followed by the AI.
        tblDefAis[9][8] = new AiDef("98", 30); // INTERNAL Any AI that has not otherwise been specified can be used in the 90 identifier to represent company internal information. The prefix of 90 followed by the AI.
        tblDefAis[9][9] = new AiDef("99", 30); // INTERNAL Any AI that has not otherwise been specified can be used in the 90 identifier to represent company internal information. The prefix of 90 followed by the AI.
    }

    /**
     * One AI: its digits and the longest value that may follow them.
     */
    private static class AiDef {

        private final String ai;
        private final int datasize; // data size

        public AiDef(String ai, int datasize) {
            this.ai = ai;
            this.datasize = datasize;
        }
    }

    /**
     * Builds AI 01, GTIN, AI 21, serial with no prefix and no GS; the serial is last, so its
     * variable length needs no terminator and analyseGs1 reads it back. The 20-character limit
     * matches the datasize of AI 21.
     */
    public static String compose(String gtin, String serialNumber) {
        if (gtin.length() != 14) {
            throw new IllegalArgumentException(Nat.nox("GTIN %1 has not 14 characters", gtin));
        }
        if (serialNumber.length() > 20) {
            throw new IllegalArgumentException(Nat.nox("SERIAL NUMBER %1 has more than 20 characters", serialNumber));
        }
        return "01" + gtin + "21" + serialNumber;
    }
}
