/*
 * Holds a loyalty card and, when the card names one, the company linked to it. `load` takes the
 * card data from `WebTalos` when that is enabled; otherwise it reads table ECR_ZAK, trying an
 * exact match on column xx and then treating the stored codes as LIKE patterns. When the card row
 * names a company, `firma.load` fills the embedded `Firma`. Discount, price list and the company
 * view then prefer company data over card data, and `kartaCheckForUse` and `getPlatnostInfo`
 * evaluate the card's validity dates.
 */
package kasa;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/** Zákazník a karta s údajmi o ňom. */
public class Zakaznik {
    /**
     * Values for `kartaTalosRezim`; char zero is also what `load` stores when the column is empty.
     */
    public static final char TALOS_REZIM_NONE = 0;
    public static final char TALOS_REZIM_ZLAVA = 'A';
    public static final char TALOS_REZIM_PLATBA = 'B';
    
    public boolean kartaExists;  //Číslo karty je platné
    public String kartaKod;  //Číslo karty alebo null
    public String kartaMeno;  //Meno na karte alebo null
    public Date kartaNarodeniny;
    public BigDecimal kartaZlava;
    public boolean kartaZrusitZlavy;
    public boolean kartaZaslatPonuky;
    public String kartaXp;
    public String kartaTelefon;
    public String kartaEmail;
    public String kartaPoznamka;
    public char kartaTalosRezim;
    public Date kartaPlatnostOd;
    public Date kartaPlatnostDo;
    public String kartaUlica;
    public String kartaPsc;
    public String kartaMesto;
    public String kartaStat;
    public String kartaAdresa;
    
    /**
     * The shown methods update this object in place (`clear`, `copyFrom`, `load`) and never
     * replace it, so references to it stay valid.
     */
    public Firma firma = new Firma();  //Údaje o firme

    
    public void clear() {
        kartaExists = false;
        kartaKod = null;
        kartaMeno = null;
        kartaNarodeniny = null;
        kartaZlava = null;
        kartaZrusitZlavy = false;
        kartaZaslatPonuky = false;
        kartaXp = null;
        kartaTelefon = null;
        kartaEmail = null;
        kartaPoznamka = null;
        kartaTalosRezim = TALOS_REZIM_NONE;
        kartaPlatnostOd = null;
        kartaPlatnostDo = null;
        kartaUlica = null;
        kartaPsc = null;
        kartaMesto = null;
        kartaStat = null;
        kartaAdresa = null;
        firma.clear();
    }
    
    /** Kopíruj údaje z iného objektu. */
    public void copyFrom(Zakaznik z) {
        // A null source resets this object rather than leaving stale data.
        if (z == null) {
            clear();
            return;
        }
        
        // Strings and Date objects are assigned by reference, so both objects share the same Date
        // instances.
        kartaExists = z.kartaExists;
        kartaKod = z.kartaKod;
        kartaMeno = z.kartaMeno;
        kartaNarodeniny = z.kartaNarodeniny;
        kartaZlava = z.kartaZlava;
        kartaZrusitZlavy = z.kartaZrusitZlavy;
        kartaZaslatPonuky = z.kartaZaslatPonuky;
        kartaXp = z.kartaXp;
        kartaTelefon = z.kartaTelefon;
        kartaEmail = z.kartaEmail;
        kartaPoznamka = z.kartaPoznamka;
        kartaTalosRezim = z.kartaTalosRezim;
        kartaPlatnostOd = z.kartaPlatnostOd;
        kartaPlatnostDo = z.kartaPlatnostDo;
        kartaUlica = z.kartaUlica;
        kartaPsc = z.kartaPsc;
        kartaMesto = z.kartaMesto;
        kartaStat = z.kartaStat;
        kartaAdresa = z.kartaAdresa;
        
        firma.copyFrom(z.firma);
    }
    
    /** Vráti filter na kartu. */
    public static String filterKartaBegin(String field, String karta) {
        // Matches in both directions: the column may start with the typed card, or the typed card
        // may fit a LIKE pattern stored in the column. For example "12345" matches a stored
        // "123%". Apostrophes are doubled for the SQL literal.
        String f1 = Filter.startsWith(field, karta);
        String f2 = "'"+(karta == null ? null : karta.replace("'", "''"))+"' like "+field;
        return "("+f1 + " or " + f2+")";
    }
    
    /** Načítaj údaje o karte. */
    public boolean load(TngConnection connection, String karta) throws Exception {
        // Reset first, then remember the typed code even if lookup fails, so `toString` and the
        // messages can show it.
        clear();
        kartaKod = karta;
        if (karta == null || karta.isEmpty())
            return false;
        // This placeholder name survives only if no card is found; on a match it is overwritten
        // with the stored name, possibly null.
        kartaMeno = Nat.x("Neznáma karta");
        
        // With `WebTalos` enabled the database is not queried at all, and its result becomes the
        // result of `load`.
        if (WebTalos.isEnabled()) {
            return WebTalos.loadCardData(this);
        }
        
        Statement st = null;
        try {
            String columns = "firma,pobocka,nazov,narodeniny,zlava,zrusit_zlavy,zaslat_ponuky,talos_rezim,xp,telefon,email,poznamka,datum_od,datum_do,ulica,psc,mesto,stat,adresa";
            // Apostrophes are doubled so the code can sit inside the quoted SQL literals below.
            String kartaSql = karta.replace("'", "''");

            st = connection.execStatement(st, "SELECT " + columns + " FROM ECR_ZAK WHERE xx='" + kartaSql + "'");
            ResultSet rs = st.getResultSet();
            // With no exact row, the stored codes are tried as LIKE patterns. Longest first means
            // the most specific pattern wins: "12345" matches both "123%" and "12%" and takes
            // "123%". Only the first row is read.
            if (!rs.next()) {
                //Skús vyhľadať podľa vzoru
                st = connection.execStatement(st, "SELECT " + columns + " FROM ECR_ZAK WHERE '"+kartaSql+"' like xx ORDER BY length(xx) desc,xx");
                rs = st.getResultSet();
                if (!rs.next())
                    return false;
            }
            // From here the card counts as existing even if its name is null (see `isKartaEmpty`)
            // or the company later fails to load.
            kartaExists = true;
            String firmaKod = TngUtilities.emptyToNull(rs.getString(1));
            String firmaPobocka = TngUtilities.emptyToNull(rs.getString(2));
            kartaMeno = TngUtilities.emptyToNull(rs.getString(3));
            kartaNarodeniny = rs.getTimestamp(4);
            kartaZlava = KasaUtilities.zeroToNull(rs.getBigDecimal(5));
            kartaZrusitZlavy = TngUtilities.emptyToNull(rs.getString(6)) != null;
            kartaZaslatPonuky = TngUtilities.emptyToNull(rs.getString(7)) != null;
            kartaTalosRezim = TngUtilities.strFirstChar(rs.getString(8), TALOS_REZIM_NONE);
            kartaXp = TngUtilities.emptyToNull(rs.getString(9));
            kartaTelefon = TngUtilities.emptyToNull(rs.getString(10));
            kartaEmail = TngUtilities.emptyToNull(rs.getString(11));
            kartaPoznamka = TngUtilities.emptyToNull(rs.getString(12));
            kartaPlatnostOd = rs.getTimestamp(13);
            kartaPlatnostDo = rs.getTimestamp(14);
            kartaUlica = TngUtilities.emptyToNull(rs.getString(15));
            kartaPsc = TngUtilities.emptyToNull(rs.getString(16));
            kartaMesto = TngUtilities.emptyToNull(rs.getString(17));
            kartaStat = TngUtilities.emptyToNull(rs.getString(18));
            kartaAdresa = TngUtilities.emptyToNull(rs.getString(19));
            
            kartaPoznamka = TngUtilities.strCrLf2Lf(kartaPoznamka);
            kartaAdresa = TngUtilities.strCrLf2Lf(kartaAdresa);

            // A card without a company is complete at this point.
            if (firmaKod == null)
                return true;
            
            // The card statement is closed before `firma.load` uses the connection, and set to
            // null so `finally` does not close it a second time.
            connection.close(st);
            st = null;
            
            // The result now depends only on the company lookup; on failure `load` returns false
            // while `kartaExists` remains true.
            if (firma.load(connection, firmaKod, firmaPobocka))
                return true;
            return false;
        } finally {
            connection.close(st);
        }
    }
    
    @Override
    public String toString() {
        String k = null, f = null;
        if (isKarta())
            k = Nat.x("Karta: %1", TngUtilities.strExt(kartaKod, " ", kartaMeno));
        if (isFirma())
            f = Nat.x("Firma: %1", firma);
        // Either part may be absent: a card-only customer shows just the card part, and a company
        // customer shows both parts.
        return TngUtilities.strExt(k, "; ", f);
    }
    
    /** Je nejaká karta?. */
    public boolean isKarta() {
        return kartaKod != null && !kartaKod.isEmpty();
    }
    
    /** Nastav, že karta existuje. */
    public void setKartaExists() {
        kartaExists = true;
    }
    
    /** Je údaj o karte za danom kódom?. */
    public boolean kartaExists() {
        return kartaExists;
    }
    
    /** Je karta neplatná - existuje, ale meno na nej je null. */
    public boolean isKartaEmpty() {
        // A card that was never found is reported as missing, not as empty.
        if (!kartaExists)
            return false;
        return kartaMeno == null;
    }
    
    /** Over, či je karta platná a dá sa s ňou pracovať. 
     * @param focusKartaKod Komponent s číslom karty pre hlásenie, ak karta nejde použiť.
     * @return True, ak je karta platná a možno ju použiť na nejakú akciu. */
    public boolean kartaCheckForUse(Component focusKartaKod) {
        // The rules are checked in order (exists, assigned, started, not expired), and the first
        // failure returns whatever `msgNovalid` returns for that message.
        if (!kartaExists)
            return TngSwing.msgNovalid(Nat.x("Karta %1 neexistuje", kartaKod), focusKartaKod);
        if (isKartaEmpty())
            return TngSwing.msgNovalid(Nat.x("Karta %1 nie je nikomu pridelená", kartaKod), focusKartaKod);
        if (kartaPlatnostOd != null && TngUtilities.dateDifferenceDays(new Date(), kartaPlatnostOd) < 0) {
            return TngSwing.msgNovalid(Nat.x("Karta %1 bude platná od %2", kartaKod, TngUtilities.dateToStr(kartaPlatnostOd)), focusKartaKod);
        }
        if (kartaPlatnostDo != null && TngUtilities.dateDifferenceDays(kartaPlatnostDo, new Date()) < 0) {
            return TngSwing.msgNovalid(Nat.x("Karta %1 bola platná do %2", kartaKod, TngUtilities.dateToStr(kartaPlatnostDo)), focusKartaKod);
        }
        return true;
    }
    
    /** Vráť text s popisom platnosti karty. */
    public String getPlatnostInfo() {
        // Example: only a start date gives "od <date>"; both dates give "od <date>  do <date>"
        // with two spaces between them.
        if (kartaPlatnostOd == null && kartaPlatnostDo == null)
            return Nat.x("neobmedzená");
        
        String h = "";
        if (kartaPlatnostOd != null)
            h += Nat.x("od %1", TngUtilities.dateToStr(kartaPlatnostOd));
        if (kartaPlatnostDo != null) {
            if (!h.isEmpty())
                h += "  ";
            h += Nat.x("do %1", TngUtilities.dateToStr(kartaPlatnostDo));
        }
        return h;
    }
    
    /** Je to údaj o firme?. */
    public boolean isFirma() {
        return firma.isFirma();
    }
    
    /** Obsahuje kód karty zámenné znaky % alebo _ ?. */
    public boolean hasKartaWildChars() {
        // '%' and '_' are SQL LIKE wildcards, relevant because ECR_ZAK codes can act as patterns
        // in `load` and `filterKartaBegin`.
        if (kartaKod == null)
            return false;
        return kartaKod.indexOf('%') >= 0 || kartaKod.indexOf('_') >= 0;
    }
    
    /** Vráť percento zľavy firmy, inak karty; null, ak zľava nie je povolená. */
    public BigDecimal getZlava() {
        // Company data overrides card data. A company that disallows discounts yields null even if
        // the card has a discount of 5.
        if (!canZlava())
            return null;
        if (isFirma())
            return firma.zlava;
        return kartaZlava;
    }
    
    /** Vráť true, ak karta alebo firma umožňuje zľavu. */
    public boolean canZlava() {
        if (isFirma())
            return firma.canZlava;
        // Without a company, discounts are allowed unless the card's `kartaZrusitZlavy` flag is
        // set.
        return !kartaZrusitZlavy;
    }

    /** Vráť cenníkový kód firmy, alebo null. */
    public String getCenskup() {
        // Only companies carry a price-list group; card-only customers get null.
        if (isFirma())
            return firma.censkup;
        return null;
    }
    
    /** Formátuj adresu karty. */
    public String formatAdresa(String statNazov) {
        // Up to three lines: street, "psc mesto" and the country name supplied by the caller;
        // missing parts leave no blank lines.
        StringBuilder h = new StringBuilder();
        appendLine(h, kartaUlica);
        appendLine(h, TngUtilities.strExt(kartaPsc, " ", kartaMesto));
        appendLine(h, statNazov);
        return h.toString();
    }
    
    /**
     * A newline is added only between lines, so the result never starts with a newline, and empty
     * or null lines are skipped.
     */
    private void appendLine(StringBuilder h, String line) {
        if (line == null || line.isEmpty())
            return;
        if (h.length() > 0)
            h.append('\n');
        h.append(line);
    }
}
