/*
 * Represents one active row of the tovary items table, plus three special items (a set and two
 * returned-packaging items) that are built in memory and never read from the table. `load` first
 * resets every field through `clear`, then fills them from a single SELECT keyed on column xx, and
 * finally validates the one-character codes with `checkFlag`. `loadAndCheckForPredaj` wraps `load`
 * on `KasaShare.connectionLocal` and also rejects items that must not be sold directly. The static
 * helpers turn the display texts shown in lists into SQL condition fragments and convert between
 * category characters and category names.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import kasa.device.FiskalItem;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.plugin.Coop;
import kasa.swing.TngSwing;

/**
 * Položka z tabuľky tovarov.
 */
public class VoucherTovar {
    /**
     * Reserved codes for the items made by the create methods; `isSpecialKod` recognizes exactly
     * these three, and `getMasterSadaFilterNot` excludes the first from queries.
     */
    public static final String CODE_MASTER_SADA = "{SET}";
    public static final String CODE_RETPCK_GLASS = "{RETS}";
    public static final String CODE_RETPCK_PETCAN = "{RETP}";
    
    public static final String TEXT_AKTIVNA = Nat.x("Aktívna");
    public static final String TEXT_NEAKTIVNA = Nat.x("Neaktívna");
    /**
     * The leading empty string is the "no filter" choice; `filterNeaktivna` returns null for it
     * and for any other unknown text.
     */
    public static final String[] TEXT_AKTIVNA_ALL_WITH_EMPTY = {"", TEXT_AKTIVNA, TEXT_NEAKTIVNA};
    
    public static final char KATEG_TOVAR = 'T';
    public static final char KATEG_MATERIAL = 'M';
    public static final char KATEG_VYROBOK = 'V';
    public static final char KATEG_OBAL = 'O';
    public static final char KATEG_SLUZBA = 'S';
    public static final char KATEG_LOGISTIKA = 'L';
    public static final char KATEG_UNKNOWN = '?';
    /**
     * Allowed values for `checkFlag`. `KATEG_UNKNOWN` is not in the list, and `load` defaults an
     * empty column to `KATEG_TOVAR`, so `KATEG_UNKNOWN` remains only after `clear` or a failed
     * load.
     */
    public static final char[] KATEG_ALL = { KATEG_TOVAR, KATEG_MATERIAL, KATEG_VYROBOK, KATEG_OBAL, KATEG_SLUZBA, KATEG_LOGISTIKA };
    
    public static final String TEXT_TOVAR = Nat.x("Tovar");
    public static final String TEXT_MATERIAL = Nat.x("Materiál");
    public static final String TEXT_VYROBOK = Nat.x("Výrobok");
    public static final String TEXT_OBAL = Nat.x("Obal");
    public static final String TEXT_SLUZBA = Nat.x("Služba");
    public static final String TEXT_LOGISTIKA = Nat.x("Logistická zľava");
    /**
     * Index-aligned with `KATEG_ALL`; `getKategoriaFromName` and `getKategoriaName` map between
     * the two lists.
     */
    public static final String[] TEXT_KATEG_ALL = {TEXT_TOVAR, TEXT_MATERIAL, TEXT_VYROBOK, TEXT_OBAL, TEXT_SLUZBA, TEXT_LOGISTIKA};
    public static final String[] TEXT_KATEG_ALL_WITH_EMPTY = {"", TEXT_TOVAR, TEXT_MATERIAL, TEXT_VYROBOK, TEXT_OBAL, TEXT_SLUZBA, TEXT_LOGISTIKA};
    
    /**
     * Char zero is both a member of `PX_ALL` and the fallback that `load` passes when the fo_menu
     * column is empty, so an empty column passes validation.
     */
    public static final char PX_NONE = 0;
    public static final char PX_A = 'A';
    public static final char PX_B = 'B';
    public static final char PX_C = 'C';
    public static final char PX_D = 'D';
    public static final char PX_E = 'E';
    public static final char PX_F = 'F';
    public static final char[] PX_ALL = {PX_NONE, PX_A, PX_B, PX_C, PX_D, PX_E, PX_F};
    
    /**
     * Set to true only by `load` after it finds an active row; items from the create methods keep
     * false.
     */
    public boolean exists;
    public String kod;
    public String ean;
    public String nazov;
    public String nazovPlu;
    public String tovskup;
    public char kategoria;
    public char ekasaKtg;
    public char px;
    public String mj;
    public String mjBal;
    public String mj2;
    public String obal;
    public boolean lenCele;
    public int balenie;
    public BigDecimal mj2Koef;
    public boolean sledovatVyrcislo;
    public BigDecimal sadzbaDph;
    public int zaruka;
    public String zarzlav;
    public BigDecimal stavZasob;
    public boolean canFlgDphPrenos;
    public BigDecimal recyklacnyPoplatok;
    public String colnySadzobnik;
    public String varovanie;
    public boolean jedloSoSebou;
    public String znacka;
    
    /**
     * Returns the object to its "no item" state; `load` calls it first so that a reused instance
     * does not carry data from the previous item into a failed lookup.
     */
    public void clear() {
        exists = false;
        kod = null;
        ean = null;
        nazov = null;
        nazovPlu = null;
        tovskup = null;
        kategoria = KATEG_UNKNOWN;
        ekasaKtg = '\0';
        px = PX_NONE;
        mj = null;
        mjBal = null;
        mj2 = null;
        obal = null;
        lenCele = false;
        balenie = 0;
        mj2Koef = null;
        sadzbaDph = null;
        zaruka = 0;
        zarzlav = null;
        stavZasob = null;
        canFlgDphPrenos = false;
        recyklacnyPoplatok = null;
        colnySadzobnik = null;
        varovanie = null;
        jedloSoSebou = false;
        znacka = null;
    }
    
    /** Nájdi záznam v databáze. */
    public boolean load(TngConnection connection, String kod) throws Exception {
        clear();
        // The requested code is kept even on failure, so `toString` and the `checkFlag` message
        // can still show it.
        this.kod = kod;
        // Null or empty codes return false without querying; `nazov` stays null, which `getNazov`
        // turns into "".
        if (kod == null || kod.isEmpty())
            return false;
        
        Statement st = null;
        try {
            // The code below reads columns by position (1 to 24), so reordering this list means
            // renumbering every getter. The subselect takes the smallest barcode among rows whose
            // hlavny is set. The neaktivna condition makes inactive items look exactly like
            // unknown codes.
            String sql = "SELECT nazov,nazovplu,druh,kategoria,ekasa_ktg,fo_menu,mj,mjbal,mj2,mjcele,balenie,mj2koef,vyrcislo,sadzba_dph,obal,zaruka,zarzlav,kv_td,recpopl,colsadz,varovanie,\n"
                + "(select min(barcode) from tovbarcode where kod=tovary.xx and hlavny is not null) ean,flg_jedlososebou,znacka\n"
                + "FROM tovary\n"
                + "WHERE " + Filter.equals("xx",kod) + " and neaktivna IS NULL";
            st = connection.execStatement(sql);
            ResultSet rs = st.getResultSet();
            if (!rs.next()) {
                // A missing item still gets a printable name and an empty unit, but `exists` stays
                // false and false is returned.
                nazov = Nat.x("Neznámy tovar");
                nazovPlu = Nat.x("Neznámy tovar");
                mj = "";
                return false;
            }
            exists = true;
            nazov = TngUtilities.nullToEmpty(rs.getString(1));
            nazovPlu = TngUtilities.nullToEmpty(rs.getString(2));
            // An empty plural name falls back to the singular name, so `getNazov(true)` always has
            // something to show.
            if (nazovPlu.isEmpty()) nazovPlu = nazov;
            tovskup = TngUtilities.nullToEmpty(rs.getString(3));
            kategoria = TngUtilities.strFirstChar(rs.getString(4), KATEG_TOVAR);
            ekasaKtg = TngUtilities.strFirstChar(rs.getString(5), '\0');
            px = TngUtilities.strFirstChar(rs.getString(6), PX_NONE);
            mj = TngUtilities.nullToEmpty(rs.getString(7));
            mjBal = TngUtilities.nullToEmpty(rs.getString(8));
            mj2 = TngUtilities.nullToEmpty(rs.getString(9));
            // The flags `lenCele`, `sledovatVyrcislo`, `canFlgDphPrenos` and `jedloSoSebou` are
            // true for any non-empty column value, whatever its content.
            lenCele = TngUtilities.emptyToNull(rs.getString(10)) != null;
            balenie = rs.getInt(11);
            mj2Koef = KasaUtilities.zeroToNull(rs.getBigDecimal(12));
            sledovatVyrcislo = TngUtilities.emptyToNull(rs.getString(13)) != null;
            sadzbaDph = KasaUtilities.nullToZero(rs.getBigDecimal(14));
            obal = TngUtilities.nullToEmpty(rs.getString(15));
            zaruka = rs.getInt(16);
            zarzlav = TngUtilities.nullToEmpty(rs.getString(17));
            String kvtd = TngUtilities.emptyToNull(rs.getString(18));
            canFlgDphPrenos = kvtd != null;
            recyklacnyPoplatok = KasaUtilities.zeroToNull(rs.getBigDecimal(19));
            colnySadzobnik = TngUtilities.nullToEmpty(rs.getString(20));
            varovanie = TngUtilities.emptyToNull(rs.getString(21));
            ean = TngUtilities.nullToEmpty(rs.getString(22));
            jedloSoSebou = TngUtilities.emptyToNull(rs.getString(23)) != null;
            znacka = TngUtilities.emptyToNull(rs.getString(24));
            
            sadzbaDph = TngUtilities.trimDecimals(sadzbaDph, 0, 2);
            recyklacnyPoplatok = TngUtilities.trimDecimals(recyklacnyPoplatok, 2, 5);
            varovanie = TngUtilities.strCrLf2Lf(varovanie);

            // Validation runs after every field is set and after `exists` has become true. A bad
            // code throws out of `load`, and `finally` still closes the statement.
            checkFlag(kategoria, KATEG_ALL, "TOVARY.KATEGORIA");
            checkFlag(ekasaKtg, FiskalItem.EKASA_KTG_ALL, "TOVARY.EKASA_KTG");
            checkFlag(px, PX_ALL, "TOVARY.FO_MENU");
            
            return true;
        } finally {
            connection.close(st);
        }
    }
    
    /**
     * Linear search through the allowed set. On a mismatch, characters from 0x21 to 0xff are shown
     * as themselves and all others in hex. For example a space (0x20) is shown as "0x20", and 'X'
     * is shown as "X".
     */
    private void checkFlag(char value, char[] set, String field) throws Exception {
        for (int i=0; i < set.length; i++) {
            if (value == set[i])
                return;
        }
        String h;
        if (value >= 0x21 && value <= 0xff)
            h = Character.toString(value);
        else
            h = "0x" + Integer.toHexString(value);
        throw new Exception(Nat.x("Nepovolená hodnota %1=%2 pre položku %3", field, h, kod));
    }
    
    /** Zisti cenu k tejto položke. */
    public VoucherCena findCena(TngConnection connection, String censkup, Date datum, String firma, String pobocka) throws Exception {
        // Delegates using this item's `kod`, so it is meaningful only after `load` or a create
        // method has set the code.
        return VoucherCena.findCena(connection, kod, censkup, datum, firma, pobocka);
    }
    
    @Override
    public String toString() {
        // Falls back from name to code. After `load("")` the code is "" and `nazov` is null, so
        // the result is "".
        if (kod == null)
            return Nat.x("žiaden tovar");
        String nazov = getNazov(false);
        if (!nazov.isEmpty())
            return nazov;
        return kod;
    }
    
    /**
     * With `preferPlu` set, a non-empty `nazovPlu` wins; otherwise `nazov` is returned, with null
     * turned into "".
     */
    public String getNazov(boolean preferPlu) {
        if (preferPlu) {
            if (nazovPlu != null && !nazovPlu.isEmpty())
                return nazovPlu;
        }
        
        if (nazov == null)
            return "";
        
        return nazov;
    }
    
    /** Je to položka dobitia kreditu?. */
    public boolean isTopUp() {
        // An empty configured group means no item counts as top-up, so `loadAndCheckForPredaj`
        // skips that rejection.
        if (TngUtilities.isEmpty(KasaShare.config.tovskupTopup))
            return false;
        return KasaShare.config.tovskupTopup.equals(tovskup);
    }
        
    /** Je to dárčeková karta COOP?. */
    public boolean isCoopDcard() {
        // Applies only while the Coop plugin is enabled; the gift-card items are recognized by the
        // "BONDK" code prefix.
        if (!Coop.isCoopEnabled())
            return false;
        return kod.startsWith("BONDK");
    }
    
    public boolean isRetpckAny() {
        // Instance form of the two static returned-packaging checks; the set code is not included.
        return CODE_RETPCK_GLASS.equals(kod) || CODE_RETPCK_PETCAN.equals(kod);
    }

    public static boolean isCodeRetpckGlass(String kod) {
        return CODE_RETPCK_GLASS.equals(kod);
    }
    
    public static boolean isCodeRetpckPetCan(String kod) {
        return CODE_RETPCK_PETCAN.equals(kod);
    }
    
    public static boolean isSpecialKod(String kod) {
        return CODE_MASTER_SADA.equals(kod) || CODE_RETPCK_GLASS.equals(kod) || CODE_RETPCK_PETCAN.equals(kod);
    }
    
    /** Vytvor špeciálnu položku Master sada. */
    public static VoucherTovar createMasterSada() {
        // Built in memory, so `exists` stays false. VAT rate is null, and whether a serial number
        // is required comes from `config.povinneVyrcisloSady`.
        VoucherTovar t = new VoucherTovar();
        t.kod = CODE_MASTER_SADA;
        t.nazov = Nat.x("Sada");
        t.nazovPlu = t.nazov;
        t.mj = Nat.x("ks");
        t.kategoria = KATEG_SLUZBA;
        t.ekasaKtg = '\0';
        t.lenCele = true;
        t.sadzbaDph = null;
        t.sledovatVyrcislo = KasaShare.config.povinneVyrcisloSady;
        return t;
    }
    
    /** Vytvor špeciálnu položku Vrátené sklo. */
    public static VoucherTovar createRetpckGlass() {
        // Returned glass is packaging with a zero VAT rate, eKasa category 'A', whole units only
        // and serial tracking switched on; `createRetpckPetCan` differs only in code and name.
        VoucherTovar t = new VoucherTovar();
        t.kod = CODE_RETPCK_GLASS;
        t.nazov = Nat.x("Vrátené sklo");
        t.nazovPlu = t.nazov;
        t.mj = "";
        t.kategoria = KATEG_OBAL;
        t.ekasaKtg = 'A';
        t.lenCele = true;
        t.sadzbaDph = BigDecimal.ZERO;
        t.sledovatVyrcislo = true;
        return t;
    }
    
    /** Vytvor špeciálnu položku Vrátené PET+CAN. */
    public static VoucherTovar createRetpckPetCan() {
        VoucherTovar t = new VoucherTovar();
        t.kod = CODE_RETPCK_PETCAN;
        t.nazov = Nat.x("Vrátené PET+CAN");
        t.nazovPlu = t.nazov;
        t.mj = "";
        t.kategoria = KATEG_OBAL;
        t.ekasaKtg = 'A';
        t.lenCele = true;
        t.sadzbaDph = BigDecimal.ZERO;
        t.sledovatVyrcislo = true;
        return t;
    }
    
    /**
     * The `alias` is prepended verbatim, so it must include its separator, e.g. "t." gives
     * "t.neaktivna IS NULL". A null result means no condition for the caller to add.
     */
    public static String filterNeaktivna(String alias, String neaktivnaText) {
        if (TEXT_AKTIVNA.equals(neaktivnaText))
            return alias + "neaktivna IS NULL";
        if (TEXT_NEAKTIVNA.equals(neaktivnaText))
            return alias + "neaktivna IS NOT NULL";
        return null;
    }
    
    /**
     * Example: "Obal" with alias "t." gives "t.kategoria='O'". Empty text gives null, and an
     * unrecognized name gives "kategoria='?'", which matches only rows holding '?'.
     */
    public static String filterKategoria(String alias, String kategoriaText) {
        if (kategoriaText == null || kategoriaText.isEmpty())
            return null;
        
        char h = getKategoriaFromName(kategoriaText);
        return alias + "kategoria='" + h + "'";
    }
    
    public static char getKategoriaFromName(String name) {
        if (TEXT_TOVAR.equals(name)) return KATEG_TOVAR;
        if (TEXT_MATERIAL.equals(name)) return KATEG_MATERIAL;
        if (TEXT_VYROBOK.equals(name)) return KATEG_VYROBOK;
        if (TEXT_OBAL.equals(name)) return KATEG_OBAL;
        if (TEXT_SLUZBA.equals(name)) return KATEG_SLUZBA;
        if (TEXT_LOGISTIKA.equals(name)) return KATEG_LOGISTIKA;
        return KATEG_UNKNOWN;
    }
    
    public static String getKategoriaName(char k) {
        if (k == KATEG_TOVAR) return TEXT_TOVAR;
        if (k == KATEG_MATERIAL) return TEXT_MATERIAL;
        if (k == KATEG_VYROBOK) return TEXT_VYROBOK;
        if (k == KATEG_OBAL) return TEXT_OBAL;
        if (k == KATEG_SLUZBA) return TEXT_SLUZBA;
        if (k == KATEG_LOGISTIKA) return TEXT_LOGISTIKA;
        // An unknown character is echoed in front of the message, e.g. 'X' becomes "X " followed
        // by the unknown-category text.
        return Character.toString(k)+" "+Nat.x("Neznáma kategória dokladu");
    }
    
    /**
     * Checks run in order: existence, top-up group, Coop gift card. The first failure shows a
     * warning and returns false, though the fields stay loaded.
     */
    public boolean loadAndCheckForPredaj(String kod) throws Exception {
        if (!load(KasaShare.connectionLocal, kod)) {
            TngSwing.msgWarning(Nat.x("Položka %1 neexistuje", kod));
            return false;
        }
        if (isTopUp()) {
            TngSwing.msgWarning(Nat.x("Položku dobitia mobilu %1 je možné predať len operáciou Dobitie mobilov", toString()));
            return false;
        }
        if (isCoopDcard()) {
            TngSwing.msgWarning(Nat.x("Darčekovú kartu je možné predať len naskenovaním karty"));
            return false;
        }
        return true;
    }
    
    public static String getMasterSadaFilterNot(String field) {
        // Example: field "kod" gives "kod<>'{SET}'".
        return field + "<>'" + CODE_MASTER_SADA + "'";
    }
}
