/*
 * Recognises return-package barcodes issued by the machines listed in table C_RVM and turns each
 * one into a Retpck holding the package counts it encodes. load() must run first: it fills the
 * shared static list and minimum length that findRvmByBarcode scans. createFromBarcode then runs
 * three steps in order: it matches the barcode to a machine, rejects codes from another branch or
 * ones already paid out, and parses the counts using the layout of that machine's type. A barcode
 * that matches no loaded machine yields null, so the caller can treat it as an ordinary barcode.
 */
package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiPckasa;
import kasa.library.api.DataUsedRetpck;
import kasa.swing.TngMsgException;
import kasa.swing.TngSwing;

public class Rvms {
    // *****************************************************************************
    // * Constants

    private static final char TYPE_RVM    = 'A';
    /**
     * Type codes are compared with the first character of the C_RVM.typ column; any other
     * character is logged and dropped in load().
     */
    private static final char TYPE_TOMRA  = 'B';
    private static final char TYPE_DC     = 'C';

    // *****************************************************************************
    // * Structs

    private static class Rvm {
        /**
         * Holds one of the TYPE_ constants, because load() adds no record with an unsupported
         * type.
         */
        private char type;        // A,B,C
        /**
         * Comes from getBarcodeLength(type), never from the database, so a barcode must have
         * exactly this length to match.
         */
        private int barcodeLength;
        /**
         * Read from column xx; a scanned code must start with it.
         */
        private String barcodePrefix;
        /**
         * Branch code of the machine, compared with KasaShare.config.predajnaKod to detect returns
         * made at another branch.
         */
        private String xp;
    }

    // *****************************************************************************
    // * Attributes

    private static final List<Rvm> rvms = new ArrayList<>();
    /**
     * Shortest barcodeLength among loaded machines, e.g. 20 when a DC and an RVM machine are
     * loaded; it stays Integer.MAX_VALUE while the list is empty, so every barcode is then
     * rejected at once.
     */
    private static int rvms_minlength = Integer.MAX_VALUE;

    /**
     * Full barcode lengths per machine type; the parsing methods rely on these lengths for their
     * fixed substring positions.
     */
    private static final int LENGTH_DC = 20;
    private static final int LENGTH_TOMRA = 28;
    private static final int LENGTH_RVM = 24;

    // *****************************************************************************
    // * Create

    /** Zo zadaneho ciarkoveho kodu sa pokusi vytvorit vracane obaly
        vracia Retpck
        vracia null, ak by mal surovy barkod sa ignorovat
        vyhodi vynimku, ak ide o obal v nespravnej pobocke alebo niekto uz tieto obaly vyplatil
     */
    public static Retpck createFromBarcode(String barcode) throws Exception {
        // Null here means the code is shorter than every machine's length, or matches no length
        // and prefix pair.
        Rvm rvm = findRvmByBarcode(barcode);
        if (rvm == null) {
            return null;
        }

        String xp = KasaShare.config.predajnaKod;

        // obaly vratene v inej pobocke sa vyplatia len ak to konfiguracia dovoli
        if (!KasaShare.config.vyplatitObalyInejPobocky && !xp.equals(rvm.xp)) {
            throw new TngMsgException(Nat.x("Obaly boli vrátené na pobočke %1", rvm.xp));
        }

        // Throws when the central API reports an earlier payout; the counts are parsed only after
        // this check passes.
        checkUsedRetpck(barcode, xp);

        if (rvm.type == TYPE_RVM) {
            Retpck retpck = createFromBarcodeRvm(barcode);
            return retpck;
        } else if (rvm.type == TYPE_TOMRA) {
            Retpck retpck = createFromBarcodeTomra(barcode);
            return retpck;
        } else if (rvm.type == TYPE_DC) {
            Retpck retpck = createFromBarcodeDc(barcode);
            return retpck;
        } else {
            return null;
        }
    }

    private static void checkUsedRetpck(String barcode, String xp) throws Exception {
        Api api = KasaUtilities.getApiOrWarning(Nat.x("Teraz nie je možné overiť, či vrátené obaly už neboli vyplatené"));
        // Without an Api the payout check is skipped and the barcode is accepted; the warning text
        // is passed to getApiOrWarning.
        if (api == null) {
            return;
        }

        DataUsedRetpck r = ApiPckasa.checkUsedRetpck(api, barcode);
        if (r == null) {
            return;
        }
        String h;
        // The message leaves out the branch when the earlier payout was at this branch, and names
        // it otherwise.
        if ( xp.equals(r.xp) ) {
            h = Nat.x("Tieto vrátené obaly už boli vyplatené dňa %1 v pokladni %2",  TngUtilities.dateToStr(r.date), r.kasa);
        } else {
            h = Nat.x("Tieto vrátené obaly už boli vyplatené dňa %1 v pobočke %2 na pokladni %3",  TngUtilities.dateToStr(r.date), r.xp, r.kasa);
        }
        throw new TngMsgException(h);
    }

    private static Retpck createFromBarcodeDc(String barcode) throws Exception {
        // pocet kusov je na poziciach 15-18
        if (barcode.length() != LENGTH_DC) {
            throw new Exception(Nat.nox("Retpck barcode %1 has invalid length", barcode));
        }
        // substring(15, 19) takes indices 15 to 18, four digits; DC codes carry a single count, so
        // the first Retpck count is 0.
        String h = barcode.substring(15, 19);
        int amount = TngUtilities.strToInt(h, -1);
        Retpck retpck = new Retpck(barcode, 0, amount);
        return retpck;
    }

    private static Retpck createFromBarcodeTomra(String barcode) throws Exception {
        // GS1 kod: pocet na poziciach 13-16 a 17-20
        if (barcode.length() != LENGTH_TOMRA) {
            throw new Exception(Nat.nox("Retpck barcode %1 has invalid length", barcode));
        }

        // Validates the GS1 check digit before any count is read, so a misread scan is reported
        // instead of paid.
        boolean b = Barcode.gs1Check(barcode);
        if (!b) {
            throw new Exception(Nat.x("Čiarový kód vrátených obalov %1 je chybný", barcode));
        }

        // Indices 13 to 16 give the first count and indices 17 to 20 the second; both use -1 as
        // the strToInt fallback.
        String h = barcode.substring(13, 17);
        int amountG = TngUtilities.strToInt(h, -1);

        h = barcode.substring(17, 21);
        int amountP = TngUtilities.strToInt(h, -1);

        Retpck retpck = new Retpck(barcode, amountG, amountP);
        return retpck;
    }

    private static Retpck createFromBarcodeRvm(String barcode) throws Exception {
        // pocet na poziciach 6-10 a 11-15

        if (barcode.length() != LENGTH_RVM) {
            throw new Exception(Nat.nox("Retpck barcode %1 has invalid length", barcode));
        }
        // Indices 6 to 10 and 11 to 15 give two five-digit counts, with -1 as the fallback.
        String h = barcode.substring(6, 11);
        int amountG = TngUtilities.strToInt(h, -1);

        h = barcode.substring(11, 16);
        int amountP = TngUtilities.strToInt(h, -1);

        Retpck retpck = new Retpck(barcode, amountG, amountP);
        return retpck;
    }

    // *****************************************************************************
    // * Load

    /** Nacita vsetky RVM-stroje - typ, dlzku barcode, prefix, pobocka
     */
    public static void load() {
        // Both the list and the minimum length are reset, so calling load() again replaces the
        // machines rather than appending to them.
        rvms.clear();
        rvms_minlength = Integer.MAX_VALUE;

        PreparedStatement st = null;
        TngConnection connection = KasaShare.connectionLocal;

        try {
            // Rows lacking a prefix or branch are excluded; ORDER BY xp,xx fixes which machine
            // findRvmByBarcode meets first.
            String sql = "SELECT typ,xx,xp FROM C_RVM WHERE xx IS NOT NULL AND xp IS NOT NULL ORDER BY xp,xx";
            st = connection.prepareStatement(sql);
            ResultSet rs = connection.executeQuery(st);
            while (rs.next()) {
                Rvm rvm = new Rvm();
                // The '?' fallback matches no type, so such a row gets length 0 and is logged, not
                // added.
                rvm.type    = TngUtilities.strFirstChar(rs.getString(1), '?');
                rvm.barcodeLength = getBarcodeLength(rvm.type);
                rvm.barcodePrefix = rs.getString(2);
                rvm.xp = rs.getString(3);
                if (rvm.barcodeLength == 0) {
                    TngUtilities.errorLog(Nat.x("RVM s prefixom %1 má nepodporovaný typ %2", rvm.barcodePrefix, rvm.type));
                } else {
                    rvms.add(rvm);
                    if ( rvms_minlength > rvm.barcodeLength ) {
                        rvms_minlength = rvm.barcodeLength;
                    }
                }
            }
        } catch(Throwable e) {
            // A failure is shown to the user instead of thrown, and the rows read before it stay
            // loaded.
            TngSwing.exceptionShow(e);
        } finally {
            connection.close(st);
        }
    }

    private static Rvm findRvmByBarcode(String barcode) {
        // This quick length test rejects short codes, such as product EANs, without scanning the
        // list.
        if (barcode.length() < rvms_minlength) {
            return null;
        }
        // The first machine whose length and prefix both fit wins, so overlapping prefixes resolve
        // by the load order.
        for (Rvm rvm : rvms) {
            if (canAcceptBarcode(barcode, rvm)) {
                return rvm;
            }
        }
        return null;
    }

    private static boolean canAcceptBarcode(String barcode, Rvm rvm) {
        if (barcode.length() != rvm.barcodeLength) {
            return false;
        }
        return barcode.startsWith(rvm.barcodePrefix);
    }

    /**
     * A return of 0 marks an unsupported type; load() uses it to skip the row.
     */
    private static int getBarcodeLength(char type) {
        if (type == TYPE_RVM) {
            return LENGTH_RVM;
        } else if (type == TYPE_TOMRA) {
            return LENGTH_TOMRA;
        } else if (type == TYPE_DC) {
            return LENGTH_DC;
        } else {
            return 0;
        }
    }

}
