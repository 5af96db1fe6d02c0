/*
 * Turns a scanned barcode into matching stock items from tovbarcode joined to tovary, and appends
 * them as BarcodeItem objects to a list the caller supplies. GS1 codes are split into AI values by
 * BarcodeGs1. Their GTIN is looked up, and the parsed amount, serial or lot, date, price and
 * discount are copied onto every matching row. Other codes are looked up as plain EANs;
 * 13-character codes starting with '2' also match their 7- and 6-character prefixes and carry a
 * quantity. Helpers for display text, check digits and an SQL existence filter follow.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;

public class Barcode {

    private static final int MAX_BIS = 100;

    /**
     * BarcodeGs1 treats a code as GS1 when it starts with a symbology prefix, contains the GS
     * character (29), or is at least 15 characters long.
     */
    public static boolean isBarcodeGs1(String barcode) {
        return BarcodeGs1.isBarcodeGs1(barcode);
    }

    /**
     * Expects a non-null string; only the length and first character are checked, so such a code
     * is not verified to be all digits.
     */
    public static boolean isBarcodeWeight(String barcode) {
        return (barcode.length() == 13) && (barcode.charAt(0) == '2');
    }

    /**
     * A GS1 code whose parsed item has no GTIN is rejected here. Matches are appended to bis,
     * which is not cleared first.
     */
    public static void findTovary(TngConnection connection, String barcode, List<BarcodeItem> bis) throws Exception {
        if (isBarcodeGs1(barcode)) {
            BarcodeItem bi = createBarcodeItemFromGs1(barcode);
            if (!bi.hasGtin()) {
                throw new Exception(Nat.x("Čiarový kód neobsahuje GTIN"));
            }
            findTovaryGs1(connection, bi, bis);
        } else {
            findTovaryEan(connection, barcode, bis);
        }
    }

    public static BarcodeItem findTovaryOrItemWithoutGtin(TngConnection connection, String barcode, List<BarcodeItem> bis) throws Exception {
        if (isBarcodeGs1(barcode)) {
            // only GS1 can transfer item if itemCode is not found
            BarcodeItem bi = createBarcodeItemFromGs1(barcode);
            // Unlike findTovary, a GS1 code without a GTIN is handed back to the caller as the
            // parsed item and nothing is searched. The method returns null whenever a lookup ran.
            if (!bi.hasGtin()) {
                return bi;
            }
            findTovaryGs1(connection, bi, bis);
        } else {
            findTovaryEan(connection, barcode, bis);
        }
        return null;
    }

    private static void findTovaryGs1(TngConnection connection, BarcodeItem bi, List<BarcodeItem> bis) throws Exception {
        Statement st = null;
        try {
            // Only barcode rows bound to a product code and belonging to an active product
            // (neaktivna null) are matched.
            String filter = "B.kod IS NOT NULL AND T.neaktivna IS NULL AND "
                    + Filter.equals("B.barcode", bi.getGtin());
            String sql = "SELECT B.barcode,B.kod,T.nazov,T.mj,B.balenie"
                    + " FROM tovbarcode B JOIN tovary T ON T.xx=B.kod"
                    + " WHERE " + filter
                    + " ORDER BY B.kod";

            st = connection.execStatement(sql);
            ResultSet rs = st.getResultSet();
            while (rs.next()) {
                // Counts entries already in bis as well. With 98 entries the row is added, giving
                // 99; the next row gives 99+1 >= 100 and throws. The list therefore never exceeds
                // 99.
                if (bis.size() + 1 >= MAX_BIS) {
                    throw new Exception(Nat.x("Počet tovarov s čiarovým kódom %1 presiahol %2", bi.getGtin(), MAX_BIS));
                }
                String gtin = rs.getString(1);
                BarcodeItem n = new BarcodeItem(gtin);
                n.setTovar(rs.getString(2));
                n.setNazov(rs.getString(3));
                n.setMj(rs.getString(4));
                boolean balenie = "A".equals(rs.getString(5));
                // The amount parsed from the GS1 code applies to every matched product; when it is
                // present, the package flag from the database is forced off.
                n.setAmount(bi.getAmountFull());
                n.setBalenie(n.hasAmount() ? false : balenie);
                n.setVyrcislo(bi.getVyrcislo());
                n.setZaruka(bi.getZaruka());
                n.setPrice(bi.getPriceFull());
                n.setDiscount(bi.getDiscountFull());
                bis.add(n);
            }

        } finally {
            // Closing in finally also releases the statement when the item limit throws mid-loop.
            connection.close(st);
        }
    }

    public static void findTovaryEan(TngConnection connection, String barcode, List<BarcodeItem> bis) throws Exception {
        Statement st = null;
        try {
            String filterBarcodes = Filter.equals("B.barcode", barcode);
            String barcodesShow = barcode;
            // Example: "2123456012345" also searches "2123456" and "212345", so a product
            // registered under a weight prefix is found.
            if (isBarcodeWeight(barcode)) {
                // pridadme este 7 miestny a 6 miestny
                String find_2_5 = barcode.substring(0, 7);
                String find_2_4 = barcode.substring(0, 6);
                barcodesShow += ", " + find_2_5 + ", " + find_2_4;
                filterBarcodes += " or " + Filter.equals("B.barcode", find_2_5)
                        + " or " + Filter.equals("B.barcode", find_2_4);
            }
            // The parentheses keep the OR-ed barcode alternatives from escaping the AND
            // conditions.
            String filter = "B.kod IS NOT NULL AND T.neaktivna IS NULL AND (" + filterBarcodes + ")";
            String sql = "SELECT B.barcode,B.kod,T.nazov,T.mj,B.balenie,T.mjcele"
                    + " FROM tovbarcode B JOIN tovary T ON T.xx=B.kod"
                    + " WHERE " + filter
                    + " ORDER BY B.kod";

            st = connection.execStatement(sql);
            ResultSet rs = st.getResultSet();
            while (rs.next()) {
                if (bis.size() + 1 >= MAX_BIS) {
                    throw new Exception(Nat.x("Počet tovarov s čiarovým kódom %1 presiahol %2", barcodesShow, MAX_BIS));
                }
                String gtin = rs.getString(1);
                BarcodeItem n = new BarcodeItem(gtin);
                n.setTovar(rs.getString(2));
                n.setNazov(rs.getString(3));
                n.setMj(rs.getString(4));
                boolean balenie = "A".equals(rs.getString(5));
                // A non-empty mjcele column marks products sold in whole units; it decides below
                // whether the embedded quantity is scaled.
                boolean lenCele = TngUtilities.emptyToNull(rs.getString(6)) != null;

                BigDecimal amount = null;
                // A row whose barcode differs from the scanned one was matched by a prefix, so the
                // rest of the code holds a quantity.
                if (!barcode.equals(gtin)) {
                    amount = extractWeightFromBarcode(barcode, gtin, lenCele);
                }
                n.setAmount(amount);
                n.setBalenie(n.hasAmount() ? false : balenie);
                bis.add(n);
            }

        } finally {
            connection.close(st);
        }
    }

    /**
     * Both prefix lengths read characters 8–12 of the scanned code. For "2123456012345" that is
     * "01234", or 1234. Without whole units it becomes 1.234; with whole units it stays 1234. Any
     * other GTIN length leaves the amount null and throws.
     */
    private static BigDecimal extractWeightFromBarcode(String barcode, String gtin, boolean lenCele) throws Exception {
        BigDecimal amount = null;
        if (gtin.length() == 7) {
            amount = TngUtilities.stringToNumber(barcode.substring(7, 12));
        } else if (gtin.length() == 6) {
            amount = TngUtilities.stringToNumber(barcode.substring(7, 12));
        }
        if (amount == null) {
            throw new Exception(Nat.x("Čiarový kód má chybnú váhu"));
        }
        // A zero in the code is taken as a quantity of one.
        if (amount.signum() == 0) {
            amount = BigDecimal.ONE;
        }
        if (!lenCele) {
            amount = amount.movePointLeft(3);
        }
        return amount;
    }

    /**
     * The GTIN comes from AI 01, or failing that AI 02, and is passed through strRight with 13.
     */
    public static BarcodeItem createBarcodeItemFromGs1(String barcode) throws Exception {
        HashMap<String, String> ais = BarcodeGs1.analyseGs1(barcode);

        // GTIN
        String gtin = ais.get("01");
        if (gtin == null) {
            gtin = ais.get("02");
        }
        gtin = TngUtilities.strRight(gtin, 13);
        BarcodeItem bi = new BarcodeItem(gtin);

        // AMOUNT
        BigDecimal amount = BarcodeGs1.getAiValueNumber(ais, "37", Nat.x("Čiarový kód má chybný počet kusov v prepravnej jednotke"));
        if (amount == null) {
            amount = BarcodeGs1.getAiValueNumberWithPrecision(ais, "310", Nat.x("Čiarový kód má chybnú váhu"));
        }

        // VYRROBNE CISLO
        String vyrcislo = ais.get("21");
        if (vyrcislo == null) {
            vyrcislo = ais.get("10");
        }

        // ZARUKA
        Date zaruka = BarcodeGs1.getAiValueDate(ais, "15", Nat.x("Čiarový kód má chybný dátum minimálnej trnvanlivosti"));
        if (zaruka == null) {
            zaruka = BarcodeGs1.getAiValueDate(ais, "17", Nat.x("Čiarový kód má chybný dátum expirácie"));
        }

        // PRICE
        BigDecimal price = BarcodeGs1.getAiValueNumberWithPrecision(ais, "392", Nat.x("Čiarový kód má chybnú cenu"));

        // DISCOUNT
        BigDecimal discount = BarcodeGs1.getAiValueNumberWithPrecision(ais, "394", Nat.x("Čiarový kód má chybnú zľavu"));

        bi.setAmount(amount);
        bi.setVyrcislo(vyrcislo);
        bi.setZaruka(zaruka);
        bi.setPrice(price);
        bi.setDiscount(discount);
        return bi;
    }

    /**
     * Null or empty gives null. Longer input is cut to 128 characters before the replacement, so
     * the result can exceed 128.
     */
    public static String getBarcodeShow(String barcode) {
        if ((barcode == null) || barcode.isEmpty()) {
            return null;
        }
        barcode = TngUtilities.strTruncate(barcode, 128);
        // GS1 separator sa zobrazi ako [FNC]
        barcode = barcode.replace(Character.toString((char) 29), "[FNC]");
        return barcode;
    }

    // pri zisku GTIN nevyhadzuje vynimku
    public static String getGtinSafe(String barcode) {
        if ((barcode == null) || barcode.isEmpty()) {
            return null;
        }
        // Any parse failure is swallowed, and the display form of the whole code is returned
        // instead. A weight code yields its 6-character prefix; every other code comes back
        // unchanged.
        if (isBarcodeGs1(barcode)) {
            String gtin = null;
            try {
                HashMap<String, String> ais = BarcodeGs1.analyseGs1(barcode);
                gtin = ais.get("01");
                if (gtin == null) {
                    gtin = ais.get("02");
                }
                gtin = TngUtilities.strRight(gtin, 13);
            } catch (Throwable e) {
                // ignore
            }
            if (gtin == null) {
                gtin = Barcode.getBarcodeShow(barcode);
            }
            return gtin;
        }
        if (isBarcodeWeight(barcode)) {
            return barcode.substring(0, 6);
        }
        return barcode;
    }

    /**
     * Sums the first size digits, with weight 3 at odd indexes and 1 at even ones, and returns the
     * sum mod 10 as a digit. "1234" gives 4 + 3·6 = 22, so '2'. Bad input or a non-digit returns
     * char 0.
     */
    public static char eanCalcChecksum(String ean, int size) {
        if ((ean == null) || ean.isEmpty() || (size == 0) || (size > ean.length())) {
            return 0;
        }
        int oddSum = 0;
        int evenSum = 0;
        for (int i = 0; i < size; ++i) {
            int digit = ean.charAt(i) - '0';
            if ((digit < 0) || (digit > 9)) {
                return 0;
            }
            if ((i & 1) == 1) {
                oddSum += digit;
            } else {
                evenSum += digit;
            }
        }
        int x = (3 * oddSum + evenSum) % 10;
        return (char) (x + '0');
    }

    /**
     * Needs at least 8 characters and a non-null string; the last character must equal the check
     * digit computed over all the others.
     */
    public static boolean gs1Check(String ean) {
        int n = ean.length();
        if (n < 8) {
            return false;
        }
        char checkskum = gs1CalcChecksum(ean, n - 1);
        if (checkskum == 0) {
            return false;
        }
        if (checkskum != ean.charAt(n - 1)) {
            return false;
        }
        return true;
    }

    /**
     * Weight 3 falls on even indexes counted from the left. The digit is 10 minus the sum mod 10,
     * or 0. For "0000001" with size 7: evenSum 1, 3·1 = 3, so '7'; for "1234567": 12 + 3·16 = 60,
     * so '0'.
     */
    public static char gs1CalcChecksum(String ean, int size) {
        if ((ean == null) || ean.isEmpty() || (size == 0) || (size > ean.length())) {
            return 0;
        }
        int oddSum = 0;
        int evenSum = 0;
        for (int i = 0; i < size; ++i) {
            int digit = ean.charAt(i) - '0';
            if ((digit < 0) || (digit > 9)) {
                return 0;
            }
            if ((i & 1) == 1) {
                oddSum += digit;
            } else {
                evenSum += digit;
            }
        }
        int x = (oddSum + 3 * evenSum) % 10;
        if (x > 0) {
            x = 10 - x;
        }
        return (char) (x + '0');
    }

    // vracia SQL podmienku: tovar ma v tovbarcode ciarovy kod zacinajuci na eanStarts
    public static String filterEanStarts(String eanStarts, String fieldOnKodTovaru) {
        // fieldOnKodTovaru is inserted as raw SQL, so it must be a column expression of the outer
        // query.
        return "exists(select null from tovbarcode where kod=" + fieldOnKodTovaru + " and " + Filter.startsWith("barcode", eanStarts) + ")";
    }

}
