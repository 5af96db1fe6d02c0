/*
 * Looks up stock levels for goods, either from the local skdisp table or through named central API
 * queries, chosen by KasaShare.config.stavZasob. canCalcStavy and isIgnored gate every lookup
 * except the batch one, which checks only canCalcStavy. The lookups cover a single item in the
 * configured store, one item in both the store and the optional wholesale store vosklad, and all
 * BarcodeItems of a list at once. In every path an existing query with no matching row yields
 * zero, while a disabled or unavailable lookup yields null or false. Central lookups first throw a
 * user-facing exception when the API is offline.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import kasa.backwork.BackworkApi;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngExceptionAbort;
import kasa.library.api.Api;
import kasa.library.api.ApiSql;
import kasa.library.api.RecordProcess;
import kasa.library.api.Values;
import kasa.swing.TngMsgException;
import kasa.swing.TngSwing;

/** Pomocne staticke funkcie na stav zasob
 */
public final class StavyUtilities {

    private StavyUtilities() {
    }

    /** Vracia true, ak mozme zistovat stav zasob
     * <ul>
     * <li>stav zasob sa zistuje lokalne
     * <li>alebo z centraly a api je zapnute.
     * </ul>
     */
    public static boolean canCalcStavy() {
        // Local stock is always available; central stock needs the API switched on, and any other
        // setting disables stock.
        if (KasaShare.config.stavZasob == Config.STAV_ZASOB_LOCAL) {
            return true;
        } else if (KasaShare.config.stavZasob == Config.STAV_ZASOB_CENTRAL){
            return KasaShare.isApi();
        }
        return false;
    }

    public static boolean isVelkosklad() {
        return KasaShare.config.vosklad != null;
    }

    public static boolean isIgnored(String kod, char kategoria) {
        // Items with no code are never looked up.
        if (kod == null || kod.isEmpty()) {
            return true;
        }
        // Category V is counted only when stavZasobVyrobky is set; T, M and O are always counted,
        // and every other category is skipped.
        if (kategoria == 'V') {
            return !KasaShare.config.stavZasobVyrobky;
        } else if (kategoria == 'T' || kategoria == 'M' || kategoria == 'O') {
            return false;
        } else {
            return true;
        }
    }

    /** Vracia stav zasob na sklade.
     * <ul>
     * <li>vracia null, ak sa nepouzivaju stavy zasob
     * <li>pri chybe vyhodi vynimku
     * </ul>
     */
    public static BigDecimal findStav(String kod, char kategoria) throws Exception {
        // Both gates return null and not zero, so callers can tell an unknown stock from an empty
        // one.
        if (!canCalcStavy()) {
            return null;
        }
        if (isIgnored(kod, kategoria)) {
            return null;
        }
        String sklad;
        sklad = KasaShare.config.sklad;
        // Any setting other than local reaches here only as central, because canCalcStavy has
        // already rejected the rest.
        if (KasaShare.config.stavZasob == Config.STAV_ZASOB_LOCAL) {
            return findStavLocal(kod, sklad);
        } else {
            return findStavCentrala(kod, sklad);
        }
    }

    /** Ako findStav, pri chybe zo centraly sa opyta, ci opakovat,
     * pri odmietnuti vyhodi TngExceptionAbort
     */
    public static BigDecimal findStavWithRetry(String kod, char kategoria) throws Exception {
        if (!canCalcStavy()) {
            return null;
        }
        if (isIgnored(kod, kategoria)) {
            return null;
        }
        String sklad;
        sklad = KasaShare.config.sklad;
        if (KasaShare.config.stavZasob == Config.STAV_ZASOB_LOCAL) {
            return findStavLocal(kod, sklad);
        } else {
            // Only the central path is retried; it loops until a lookup succeeds or the user
            // declines.
            for (;;) {
                try {
                    return findStavCentrala(kod, sklad);
                } catch (Throwable e) {
                    // Each failure is shown and BackworkApi.wakeup is called before the user is
                    // asked to retry.
                    TngSwing.exceptionShow(e);
                    BackworkApi.wakeup();
                    if (!TngSwing.msgAsk(Nat.x("Chyba pri zisťovaní stavu zásob tovaru %1. Opakovať?", kod))) {
                        // Declining ends the operation with TngExceptionAbort instead of returning
                        // a value.
                        throw new TngExceptionAbort();
                    }
                }
            }
        }
    }

    private static BigDecimal findStavLocal(String kod, String sklad) throws Exception {
        TngConnection connection = KasaShare.connectionLocal;
        PreparedStatement st = null;

        try {
            st = connection.prepareStatement("SELECT disp FROM skdisp WHERE kod=? AND sklad=?");
            st.setString(1, kod);
            st.setString(2, sklad);
            ResultSet rs = connection.executeQuery(st);
            // No row means zero stock, while a row whose disp is SQL NULL returns null from
            // getBigDecimal.
            BigDecimal stav = BigDecimal.ZERO;
            if (rs.next()) {
                stav = rs.getBigDecimal(1);
            }
            return stav;
        } finally {
            connection.close(st);
        }
    }

    /** Vracia stav zasob z centraly.
     * <ul>
     * <li>vracia null, ak nie je api
     * <li>ak centrala nie je pripojena, vyhodi TngMsgException
     * </ul>
     */
    public static BigDecimal findStavCentrala(String kod, String sklad) throws Exception {
        Api api = KasaShare.getApi();
        if (api == null) {
            return null;
        }
        // Checked after the null-API test, so a missing API returns null but an offline one
        // throws.
        exceptionIfOffline(api);

        // Named query item_stock in folder pckasa, given the item code and the store.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("name", "item_stock");
        parameters.put("folder", "pckasa");
        parameters.put("item", kod);
        parameters.put("store", sklad);
        Values values = ApiSql.selectOneRow(api, parameters);
        BigDecimal stav = BigDecimal.ZERO;  // ak zaznam chyba, stav je 0
        if (values != null) {
            stav = values.getNumberCanNull("stock");
        }

        return stav;
    }

    /**
     * Zistuje stav na sklade (index 0) a vo velkosklade (index 1).
     * Ak velkosklad nie je nastaveny, vracia stav len na index 0.
     * Ak sa stavy nezistuju, ostanu null.
     */
    public static void findStavy(String kod, char kategoria, BigDecimal[] stavy) throws Exception {
        // The array needs at least two slots; both are cleared so that every early return leaves
        // null, not stale values.
        stavy[0] = null;
        stavy[1] = null;
        if (!canCalcStavy()) {
            return;
        }
        if (isIgnored(kod, kategoria)) {
            return;
        }
        // Without a wholesale store only index 0 is filled, through findStav, which repeats the
        // gates and picks local or central.
        if (!isVelkosklad()) {
            stavy[0] = findStav(kod, kategoria);
            return;
        }
        String sklad;
        String vosklad;
        sklad = KasaShare.config.sklad;
        vosklad = KasaShare.config.vosklad;
        if (KasaShare.config.stavZasob == Config.STAV_ZASOB_LOCAL) {
            findStavyLocal(kod, sklad, vosklad, stavy);
        } else {
            findStavyCentrala(kod, sklad, vosklad, stavy);
        }
    }

    private static void findStavyLocal(String kod, String sklad, String vosklad, BigDecimal[] stavy) throws Exception {
        // Zeros are preset so a store with no skdisp row reads as 0 rather than null.
        stavy[0] = BigDecimal.ZERO;
        stavy[1] = BigDecimal.ZERO;

        TngConnection connection = KasaShare.connectionLocal;
        PreparedStatement st = null;

        try {
            st = connection.prepareStatement("SELECT sklad,disp FROM skdisp WHERE kod=? AND (sklad=? OR sklad=?)");
            st.setString(1, kod);
            st.setString(2, sklad);
            st.setString(3, vosklad);
            ResultSet rs = connection.executeQuery(st);
            while (rs.next()) {
                String s = rs.getString(1);
                BigDecimal n = rs.getBigDecimal(2);
                // Any row not for sklad is taken as the vosklad row and goes to index 1.
                if (sklad.equals(s)) {
                    stavy[0] = n;
                } else {
                    stavy[1] = n;
                }
            }
        } finally {
            connection.close(st);
        }
    }

    private static void findStavyCentrala(String kod, String sklad, String vosklad, BigDecimal[] stavy) throws Exception {
        Api api = KasaShare.getApi();
        // These return before the zeros are set, so a missing API or an offline exception leaves
        // both slots null.
        if (api == null) {
            return;
        }
        exceptionIfOffline(api);
        stavy[0] = BigDecimal.ZERO;
        stavy[1] = BigDecimal.ZERO;

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("name", "item_stocks");
        parameters.put("folder", "pckasa");
        parameters.put("item", kod);
        parameters.put("store1", sklad);
        parameters.put("store2", vosklad);
        // Rows are matched on the store column: the sklad row fills index 0 and any other row,
        // including one with a null store, fills index 1.
        RecordProcess rp = (count, row, values) -> {
            String s = values.getStrCanNull("store");
            BigDecimal n = values.getNumberCanNull("stock");
            if (sklad.equals(s)) {
                stavy[0] = n;
            } else {
                stavy[1] = n;
            }
        };
        ApiSql.select(api, parameters, rp);
    }

    /** Stavy zasob na sklade pre vsetky polozky v jednom kroku. Aj pre centralu.
     * <ul>
     * <li>Vracia true, ak sa stavy zasob zistili.
     * <li>v pripade, ze stavy su z centraly, musi byt zapnute api.
     * </ul>
     */
    public static boolean barcodesStavy(ArrayList<BarcodeItem> bis) throws Exception {
        // This path skips isIgnored, so every item in the list is looked up whatever its category.
        if (!canCalcStavy()) {
            return false;
        }
        String sklad;
        sklad = KasaShare.config.sklad;
        if (KasaShare.config.stavZasob == Config.STAV_ZASOB_LOCAL) {
            return barcodesStavyLocal(sklad, bis);
        } else {
            return barcodesStavyCentrala(sklad, bis);
        }
    }

    private static boolean barcodesStavyLocal(String sklad, ArrayList<BarcodeItem> bis) throws Exception {
        TngConnection connection = KasaShare.connectionLocal;
        Statement st = null;

        try {
            ArrayList<String> tovary = new ArrayList<>(bis.size());
            for (int i = 0; i < bis.size(); i++) {
                BarcodeItem b = bis.get(i);
                // Every item is preset to zero, so goods with no skdisp row end with zero stock.
                b.stavZasob = BigDecimal.ZERO;
                tovary.add(b.getTovar());
            }

            // A single query covers all items, filtered by store and by the list of item codes
            // built by Filter.
            String sql = "SELECT kod,disp FROM skdisp WHERE "
                    + Filter.and(Filter.equals("sklad", sklad), Filter.in("kod", tovary));
            st = connection.execStatement(sql);
            ResultSet rs = st.getResultSet();
            while (rs.next()) {
                String tovar = rs.getString(1);
                BigDecimal stav = rs.getBigDecimal(2);
                // There is no break, so every list entry with the same goods code gets the stock
                // of that row.
                for (BarcodeItem b : bis) {
                    if (tovar.equals(b.getTovar())) {
                        b.stavZasob = stav;
                    }
                }
            }
        } finally {
            connection.close(st);
        }
        // The local path returns true whenever the query ran without an exception.
        return true;
    }

    private static boolean barcodesStavyCentrala(String sklad, ArrayList<BarcodeItem> bis) throws Exception {
        Api api = KasaShare.getApi();
        // With no API, false is returned before the items are reset, so their stavZasob values
        // stay as they were.
        if (api == null) {
            return false;
        }
        exceptionIfOffline(api);
        ArrayList<String> tovary = new ArrayList<>(bis.size());
        for (int i = 0; i < bis.size(); i++) {
            BarcodeItem b = bis.get(i);
            b.stavZasob = BigDecimal.ZERO;
            tovary.add(b.getTovar());
        }

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("name", "items_stock");
        parameters.put("folder", "pckasa");
        // The whole code list goes to the items_stock query as one string parameter built by
        // Filter.sqlStrValues.
        parameters.put("items", Filter.sqlStrValues(tovary));
        parameters.put("store", sklad);
        RecordProcess rp = (count, row, values) -> {
            String tovar = values.getStrCanNull("item");
            BigDecimal stav = values.getNumberCanNull("stock");
            // Stock is matched to items by goods code, in the same way as the local batch lookup.
            for (BarcodeItem b : bis) {
                if (tovar.equals(b.getTovar())) {
                    b.stavZasob = stav;
                }
            }
        };
        ApiSql.select(api, parameters, rp);
        return true;
    }

    private static void exceptionIfOffline(Api api) throws Exception {
        // The message joins two translated sentences with a period and a line break.
        if (api.isOffline()) {
            throw new TngMsgException(Nat.x("Teraz nie je možné zistiť stav zásob") + ".\n" + Nat.x("Centrála nie je pripojená") + ".");
        }
    }

}
