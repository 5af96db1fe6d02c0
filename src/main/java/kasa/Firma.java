/*
 * Holds one company or branch record from the firmy table, its receivables balance (saldo) from an
 * external API, and text renderings of both. load splits a "firma.pobocka" code, clears the
 * object, queries by the recombined key and stores empty strings as null. loadSaldo uses kodFirma,
 * saldoDps and saldoMax set by load, so it must run afterwards; isSaldoOver and isSaldoLpsOver
 * return false until loadSaldo has filled the balances. getName and format use the delivery
 * address when a branch code is set, otherwise the headquarters address. The static SQL fragments
 * let other queries join firmy against a header aliased H and compute display name, street and
 * city the same way.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiSql;
import kasa.library.api.Values;
import kasa.swing.TngSwing;

/**
 * <p>Répliky riadkov v databáze.</p>
 */
public class Firma
{
    /**
     * Balance-control modes stored in saldoKontrola; load passes '\0' as the fallback to
     * strFirstChar, which equals this value.
     */
    public final static char SALDO_KONTROLA_NONE = 0;
    public final static char SALDO_KONTROLA_ZOBRAZ = 'A';
    public final static char SALDO_KONTROLA_UPOZORNI = 'B';
    public final static char SALDO_KONTROLA_ZABLOKUJ = 'C';

    public String kodFirma;
    public String kodPobocka;
    /**
     * Set true only by load, when the query returns a row.
     */
    public boolean exists;
    public boolean neaktivna;
    public boolean isOdberatel;
    public BigDecimal zlava;
    public String censkup;
    public String odbskup;
    public String evidcis;
    public char saldoKontrola;
    public BigDecimal saldoMax;
    /**
     * Past-due limit. Unlike saldoMax it is not zero-normalized, so zero is a real limit and only
     * null means none.
     */
    public BigDecimal saldoLps;
    /**
     * Sent as the "days" parameter of the ledger query in loadSaldo.
     */
    public int saldoDps;
    public BigDecimal penale;
    public int dniSplatnosti;
    public String spuhrady;
    public boolean canZlava;
    public boolean canSingleVoucherCZ;
    /**
     * The three balances are null until loadSaldo has run against the API.
     */
    public BigDecimal saldoPohladavky;
    public BigDecimal saldoZostatok;
    public BigDecimal saldoPohladavkyPoSplatnosti;
    public String ico;
    public String icdphs;
    /**
     * 'B' when load finds the default VAT id domestic or empty, otherwise 'A'.
     */
    public char flgDph = 'A';
    public String dicdu;
    public String liehEvc;
    public String phone;
    public String fax;
    public String email;
    /**
     * Final, so clear and copyFrom change the address objects in place rather than replacing them.
     */
    public final AddressHeadquarters addressHeadquarters = new AddressHeadquarters();
    public final AddressDelivery addressDelivery = new AddressDelivery();

    /**
     * Restores the field defaults; flgDph goes back to 'A', not to a zero char.
     */
    public void clear()
    {
        this.kodFirma = null;
        this.kodPobocka = null;
        this.exists = false;
        this.neaktivna = false;
        this.isOdberatel = false;
        this.zlava = null;
        this.censkup = null;
        this.odbskup = null;
        this.evidcis = null;
        this.saldoKontrola = SALDO_KONTROLA_NONE;
        this.saldoMax = null;
        this.saldoLps = null;
        this.saldoDps = 0;
        this.penale = null;
        this.dniSplatnosti = 0;
        this.spuhrady = null;
        this.canZlava = false;
        this.canSingleVoucherCZ = false;
        this.saldoPohladavky = null;
        this.saldoZostatok = null;
        this.saldoPohladavkyPoSplatnosti = null;
        this.ico = null;
        this.icdphs = null;
        this.flgDph = 'A';
        this.dicdu = null;
        this.liehEvc = null;
        this.phone = null;
        this.fax = null;
        this.email = null;
        this.addressHeadquarters.clear();
        this.addressDelivery.clear();
    }

    /**
     * A null source clears this object. Strings and BigDecimals are immutable, so sharing their
     * references keeps the two objects independent for those fields.
     */
    public void copyFrom(Firma z)
    {
        if (z == null)
        {
            this.clear();
            return;
        }

        this.kodFirma = z.kodFirma;
        this.kodPobocka = z.kodPobocka;
        this.exists = z.exists;
        this.neaktivna = z.neaktivna;
        this.isOdberatel = z.isOdberatel;
        this.zlava = z.zlava;
        this.censkup = z.censkup;
        this.odbskup = z.odbskup;
        this.evidcis = z.evidcis;
        this.saldoKontrola = z.saldoKontrola;
        this.saldoMax = z.saldoMax;
        this.saldoLps = z.saldoLps;
        this.saldoDps = z.saldoDps;
        this.penale = z.penale;
        this.dniSplatnosti = z.dniSplatnosti;
        this.spuhrady = z.spuhrady;
        this.canZlava = z.canZlava;
        this.canSingleVoucherCZ = z.canSingleVoucherCZ;
        this.saldoPohladavky = z.saldoPohladavky;
        this.saldoZostatok = z.saldoZostatok;
        this.saldoPohladavkyPoSplatnosti = z.saldoPohladavkyPoSplatnosti;
        this.ico = z.ico;
        this.icdphs = z.icdphs;
        this.flgDph = z.flgDph;
        this.dicdu = z.dicdu;
        this.liehEvc = z.liehEvc;
        this.phone = z.phone;
        this.fax = z.fax;
        this.email = z.email;
        this.addressHeadquarters.copyFrom(z.addressHeadquarters);
        this.addressDelivery.copyFrom(z.addressDelivery);
    }

    /**
     * This combined code is the value load binds to F.xx.
     */
    public String getFirmaPobocka()
    {
        return TngUtilities.strExt(this.kodFirma, ".", this.kodPobocka);
    }

    /**
     * Splits at the first dot: "123.05" gives firma "123" and pobocka "05", "123" gives a null
     * pobocka, and "123." gives an empty pobocka.
     */
    public boolean load(TngConnection connection, String firmapobocka) throws Exception
    {
        String firma = firmapobocka;
        String pobocka = null;

        if (firma != null)
        {
            int p = firma.indexOf('.');
            if (p >= 0)
            {
                pobocka = firma.substring(p + 1);
                firma = firma.substring(0, p);
            }
        }

        return this.load(connection, firma, pobocka);
    }

    public boolean load(TngConnection connection, String firma, String pobocka) throws Exception
    {
        // Clearing first means a failed lookup leaves no data from an earlier company. The codes
        // are stored before the empty check so getFirmaPobocka still shows what was asked for.
        this.clear();

        this.kodFirma = firma;
        this.kodPobocka = pobocka;

        if (TngUtilities.isEmpty(firma)) return false;

        // Placeholder names are set before the query, so a missing row still yields a printable
        // name.
        this.addressHeadquarters.nazov1 = Nat.x("Neznáma firma");
        this.addressDelivery.company = Nat.x("Neznáma firma");

        PreparedStatement st = null;
        try
        {
            String sql = 
            "SELECT F.neaktivna,F.do,F.zlavatyp,F.spuhrady,F.default_hd,F.evidcis,F.censkup,F.odbskup,F.zlava,F.penale,F.dnis,\n" +
            "F.saldo_kon,F.saldo_max,F.saldo_lps,NVL(F.saldo_dps,0),F.ico,F.icdph,F.dicdu,F.lieh_evc,F.telefon,F.fax,F.email,\n" +
            "F.nazov1,F.nazov2,F.ulica,F.mesto,F.psc,NVL(S1.nazov,F.stat),\n" +
            "F.delivery_company,F.delivery_firstname,F.delivery_lastname,F.delivery_addr1,F.delivery_addr2,F.delivery_post,F.delivery_city,NVL(S2.nazov,F.delivery_country)\n" +
            "FROM firmy F\n" +
            "LEFT JOIN c_staty S1 ON S1.xx=F.stat\n" +
            "LEFT JOIN c_staty S2 ON S2.xx=F.delivery_country\n" +
            "WHERE F.xx=?";

            st = connection.prepareStatement(sql);
            st.setString(1, this.getFirmaPobocka());

            ResultSet rs = connection.executeQuery(st);
            // No row returns false with exists still false and the placeholder names in place.
            if (!rs.next()) return false;

            this.exists = true;
            // Any non-null value in the neaktivna column marks the company inactive.
            this.neaktivna = rs.getString(1) != null;
            this.isOdberatel = !"D".equals(rs.getString(2)); /* D=dodávateľ */
            // Discount is allowed only when the first char of zlavatyp is something other than
            // 'A'. 'A' is the fallback, so an empty type disables it.
            this.canZlava = TngUtilities.strFirstChar(rs.getString(3), 'A') != 'A';
            this.spuhrady = TngUtilities.emptyToNull(rs.getString(4));
            // Allowed only when default_hd is empty.
            this.canSingleVoucherCZ = TngUtilities.emptyToNull(rs.getString(5)) == null;
            this.evidcis = TngUtilities.emptyToNull(rs.getString(6));
            this.censkup = TngUtilities.emptyToNull(rs.getString(7));
            this.odbskup = TngUtilities.emptyToNull(rs.getString(8));
            // zeroToNull turns a zero discount, penalty or limit into null, meaning not set.
            this.zlava = KasaUtilities.zeroToNull(rs.getBigDecimal(9));
            this.penale = KasaUtilities.zeroToNull(rs.getBigDecimal(10));
            this.dniSplatnosti = rs.getInt(11);
            this.saldoKontrola = TngUtilities.strFirstChar( rs.getString(12), '\0');
            this.saldoMax = KasaUtilities.zeroToNull(rs.getBigDecimal(13));
            // Kept as read, unlike saldoMax.
            this.saldoLps = rs.getBigDecimal(14);
            this.saldoDps = rs.getInt(15);
            this.ico = TngUtilities.emptyToNull(rs.getString(16));
            this.icdphs = TngUtilities.emptyToNull(rs.getString(17));
            this.flgDph = isDefaultIcdphTuzemsko(this.icdphs) ? 'B' : 'A';
            this.dicdu = TngUtilities.emptyToNull(rs.getString(18));
            this.liehEvc = TngUtilities.emptyToNull(rs.getString(19));
            this.phone = TngUtilities.emptyToNull(rs.getString(20));
            this.fax = TngUtilities.emptyToNull(rs.getString(21));
            this.email = TngUtilities.emptyToNull(rs.getString(22));

            this.addressHeadquarters.nazov1 = TngUtilities.emptyToNull(rs.getString(23));
            this.addressHeadquarters.nazov2 = TngUtilities.emptyToNull(rs.getString(24));
            this.addressHeadquarters.ulica = TngUtilities.emptyToNull(rs.getString(25));
            this.addressHeadquarters.mesto = TngUtilities.emptyToNull(rs.getString(26));
            this.addressHeadquarters.psc = TngUtilities.emptyToNull(rs.getString(27));
            // The NVL in the query gives the country name from c_staty and falls back to the raw
            // code when no match exists.
            this.addressHeadquarters.stat = TngUtilities.emptyToNull(rs.getString(28));

            this.addressDelivery.company = TngUtilities.emptyToNull(rs.getString(29));
            this.addressDelivery.firstname = TngUtilities.emptyToNull(rs.getString(30));
            this.addressDelivery.lastname = TngUtilities.emptyToNull(rs.getString(31));
            this.addressDelivery.addr1 = TngUtilities.emptyToNull(rs.getString(32));
            this.addressDelivery.addr2 = TngUtilities.emptyToNull(rs.getString(33));
            this.addressDelivery.post = TngUtilities.emptyToNull(rs.getString(34));
            this.addressDelivery.city = TngUtilities.emptyToNull(rs.getString(35));
            this.addressDelivery.country = TngUtilities.emptyToNull(rs.getString(36));

            return true;
        }
        finally
        {
            // Runs on every exit, including the early return and any exception.
            connection.close(st);
        }
    }

    @Override
    public String toString()
    {
        return TngUtilities.strExt(this.getFirmaPobocka(), " ", this.getName());
    }

    public boolean isFirma()
    {
        return !TngUtilities.isEmpty(this.kodFirma);
    }

    public boolean isPobocka()
    {
        return !TngUtilities.isEmpty(this.kodPobocka);
    }

    public boolean hasLiehEvc()
    {
        return !TngUtilities.isEmpty(this.liehEvc);
    }

    /**
     * <p>Vráti true, ak sa pri tejto firme oplatí zisťovať saldo,
     * t.j. firma môže platiť odloženou platbou a má nastavenú
     * kontrolu salda alebo limit pohľadávok po splatnosti.</p>
     */
    public boolean needSaldo()
    {
        if (!this.canOdlozenaPlatba()) return false;

        if (this.saldoKontrola != SALDO_KONTROLA_NONE) return true;
        if (this.saldoLps != null) return true;

        return false;
    }

    /**
     * <p>Skúsi načítať saldo firmy. Ak sa to podarí alebo sa
     * API nepoužíva, vráti true. Pri chybe zobrazí výnimku
     * a vráti false.</p>
     */
    public boolean loadSaldo()
    {
        // Reset first so a skipped or failed load leaves the balances null, which isSaldoOver and
        // isSaldoLpsOver treat as not over.
        this.saldoPohladavky = null;
        this.saldoZostatok = null;
        this.saldoPohladavkyPoSplatnosti = null;

        if (!KasaShare.isApi())
        {
            // bez saldovania
            return true;
        }

        try
        {
            // Throws when the API is unavailable; the catch below shows the message.
            Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné overiť pohľadávky firmy"));

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("name", "ledger");
            parameters.put("folder", "pckasa");
            parameters.put("company", this.kodFirma);
            parameters.put("days", Integer.toString(this.saldoDps));
            // A null result (no ledger row) leaves both balances null, and they become zero below.
            Values values = ApiSql.selectOneRow(api, parameters);

            if (values != null)
            {
                this.saldoPohladavky = values.getNumberCanNull("amounttotal");
                this.saldoPohladavkyPoSplatnosti = values.getNumberCanNull("amountpastdue");
            }

            this.saldoPohladavky = KasaUtilities.nullToZero(this.saldoPohladavky);
            this.saldoPohladavkyPoSplatnosti = KasaUtilities.nullToZero(this.saldoPohladavkyPoSplatnosti);

            // From here saldoMax is zero instead of null when no limit was set, so isSaldoOver
            // compares against zero. Example: max 1000 and receivables 1200 gives -200, clamped to
            // 0 remaining.
            this.saldoMax = KasaUtilities.nullToZero(this.saldoMax);
            this.saldoZostatok = this.saldoMax.subtract(this.saldoPohladavky);
            if (this.saldoZostatok.signum() < 0) this.saldoZostatok = BigDecimal.ZERO;

            return true;
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
            return false;
        }
    }

    /**
     * Adds the new amount to current receivables and compares with the limit. Example: max 1000,
     * receivables 800, suma 250 gives 1050, which is over; exactly 1000 is not.
     */
    public boolean isSaldoOver(BigDecimal suma)
    {
        if (this.saldoPohladavky == null || this.saldoMax == null || suma == null) return false;
        suma = suma.add(this.saldoPohladavky);
        return this.saldoMax.compareTo(suma) < 0;
    }

    /**
     * True only when past-due receivables strictly exceed the limit.
     */
    public boolean isSaldoLpsOver()
    {
        if (this.saldoPohladavkyPoSplatnosti == null || this.saldoLps == null) return false;
        return this.saldoLps.compareTo(this.saldoPohladavkyPoSplatnosti) < 0;
    }

    public String getIcdphDefault()
    {
        return Firma.getIcdphDefault(this.icdphs);
    }

    /**
     * Returns the first entry of a comma-separated list, trimmed: " SK123 , CZ456" gives "SK123".
     * A list starting with a comma gives an empty string, and empty input gives null.
     */
    public static String getIcdphDefault(String icdphs)
    {
        if (TngUtilities.isEmpty(icdphs)) return null;

        String h = icdphs.trim();

        int p = h.indexOf(',');
        if (p < 0) return h;

        return h.substring(0, p).trim();
    }

    /**
     * Domestic means the default VAT id starts with the country prefix of the running mode.
     * Example: "CZ123,SK9" in Czech mode is true and in Slovak mode false.
     */
    public static boolean isDefaultIcdphTuzemsko(String icdphs)
    {
        final String country = KasaUtilities.isCzech() ? "CZ" : "SK";
        String defaultIcdph = getIcdphDefault(icdphs);
        if (defaultIcdph == null) return true; // bez IČ DPH sa berie ako tuzemsko
        return defaultIcdph.startsWith(country);
    }

    public boolean isDefaultIcdphTuzemsko()
    {
        return isDefaultIcdphTuzemsko(this.icdphs);
    }

    /**
     * Matches on concatenated codes and needs the outer query to alias its header as H. Oracle
     * treats null as empty in ||, so a company without a branch matches as "123." on both sides.
     */
    public static String createJoin()
    {
        return "LEFT JOIN firmy F ON F.firma||'.'||F.pobocka=H.firma||'.'||H.pobocka";
    }

    /**
     * Appends ".pobocka" only when a branch exists, giving the same form that load(connection,
     * firmapobocka) accepts.
     */
    public final static String SQL_FIRMA_POBOCKA  = "(H.firma||NVL2(H.pobocka,'.'||H.pobocka,''))";
    /**
     * Branch rows use the delivery city and company rows the headquarters city.
     */
    public final static String SQL_FIRMA_MESTO    = "NVL2(F.pobocka,F.delivery_city,F.mesto)";
    /**
     * For a branch, delivery addr1 plus ", addr2" when addr2 is present; otherwise the
     * headquarters street.
     */
    public final static String SQL_FIRMA_ULICA    = "NVL2(F.pobocka,F.delivery_addr1"+
            "||NVL2(F.delivery_addr2,', '||F.delivery_addr2,''),F.ulica)";
    /**
     * For a branch, the delivery company followed by the contact name, with ", " only when both a
     * company and a name part exist. Otherwise nazov1 and nazov2 joined and trimmed.
     */
    public final static String SQL_FIRMA_NAZOV    = "NVL2(F.pobocka,F.delivery_company"+
            "||NVL2(F.delivery_firstname||F.delivery_lastname"+
            ",NVL2(F.delivery_company,', ',NULL)||TRIM(F.delivery_firstname||' '||F.delivery_lastname),'')"+
            ",TRIM(F.nazov1||' '||F.nazov2))";

    /**
     * Same name rule, but NULL when the header has no company and '?' when the join found no firmy
     * row.
     */
    public final static String SQL_FIRMA_NAZOV_COMPLEX =
            "NVL2(H.firma"+
            ",NVL2(F.firma"+
                 ",NVL2(F.pobocka"+
                     ",F.delivery_company||NVL2(F.delivery_firstname||F.delivery_lastname"+
                         ",NVL2(F.delivery_company,', ',NULL)||TRIM(F.delivery_firstname||' '||F.delivery_lastname)"+
                     ",'')"+
                     ",TRIM(F.nazov1||' '||F.nazov2))"+
                 ",'?')"+
             ",NULL)";

    /**
     * Bit flags that may be OR-ed; FMT_ALL (15) sets all four. Example: FMT_NAME|FMT_CONTACT is 5.
     */
    public final static int FMT_NAME = 1;
    public final static int FMT_ADDRESS = 2;
    public final static int FMT_CONTACT = 4;
    public final static int FMT_BUSINESS = 8;
    public final static int FMT_ALL = 15;

    public String getName()
    {
        if (this.isPobocka()) return this.addressDelivery.getNameSingleLine();
        else return this.addressHeadquarters.getNameSingleLine();
    }

    /**
     * Sections always come out in the order name, address, contact, business, whatever the flag
     * order. Contact and business data are the same for both address kinds.
     */
    public String format(int fmtFlags)
    {
        if (this.isPobocka()) return this.formatDelivery(fmtFlags);
        else return this.formatHeadquarters(fmtFlags);
    }

    public String formatHeadquarters(int fmtFlags)
    {
        StringBuilder h = new StringBuilder();

        if ((fmtFlags & FMT_NAME) != 0) this.addressHeadquarters.formatName(h);
        if ((fmtFlags & FMT_ADDRESS) != 0) this.addressHeadquarters.formatAddress(h);
        if ((fmtFlags & FMT_CONTACT) != 0) this.formatContactData(h);
        if ((fmtFlags & FMT_BUSINESS) != 0) this.formatBusinessData(h);

        return h.toString();
    }

    public String formatDelivery(int fmtFlags)
    {
        StringBuilder h = new StringBuilder();

        if ((fmtFlags & FMT_NAME) != 0) this.addressDelivery.formatName(h);
        if ((fmtFlags & FMT_ADDRESS) != 0) this.addressDelivery.formatAddress(h);
        if ((fmtFlags & FMT_CONTACT) != 0) this.formatContactData(h);
        if ((fmtFlags & FMT_BUSINESS) != 0) this.formatBusinessData(h);

        return h.toString();
    }

    /**
     * Each line is added only when its value is non-empty.
     */
    private void formatContactData(StringBuilder h)
    {
        if (!TngUtilities.isEmpty(this.phone))
        {
            TngUtilities.appendLine(h, Nat.x("Tel.: %1", this.phone));
        }
        if (!TngUtilities.isEmpty(this.fax))
        {
            TngUtilities.appendLine(h, Nat.x("Fax: %1", this.fax));
        }
        if (!TngUtilities.isEmpty(this.email))
        {
            TngUtilities.appendLine(h, Nat.x("Email: %1", this.email));
        }
    }

    private void formatBusinessData(StringBuilder h)
    {
        if (!TngUtilities.isEmpty(this.ico))
        {
            TngUtilities.appendLine(h, Nat.x("IČO: %1", this.ico));
        }
        // Only the first VAT id of the list is printed.
        String icdph = this.getIcdphDefault();
        if (icdph != null)
        {
            TngUtilities.appendLine(h, Nat.x("IČ DPH: %1", icdph));
        }
        // DIČ is left out in Czech mode.
        if (!TngUtilities.isEmpty(this.dicdu) && !KasaUtilities.isCzech())
        {
            TngUtilities.appendLine(h, Nat.x("DIČ: %1", this.dicdu));
        }
        if (!TngUtilities.isEmpty(this.liehEvc))
        {
            TngUtilities.appendLine(h, Nat.x("EVČ liehu: %1", this.liehEvc));
        }
    }

    /**
     * Deferred payment is allowed when the payment-method string contains 'P'; null means no
     * methods.
     */
    public boolean canOdlozenaPlatba()
    {
        if (this.spuhrady == null) return false;
        return this.spuhrady.contains("P");
    }

    /**
     * Checks run in this order and return the result of the first failing message. The
     * non-existence message uses only the code, because the name would be the placeholder.
     */
    public boolean checkFirma()
    {
        if (!this.exists) return TngSwing.msgNovalid(Nat.x("Firma %1 neexistuje",
                this.getFirmaPobocka()));

        if (this.neaktivna) return TngSwing.msgNovalid(Nat.x("Firma %1 je neaktívna",
                this.toString()));

        if (!this.isOdberatel) return TngSwing.msgNovalid(Nat.x("Firma %1 je dodávateľ",
                this.toString()));

        return true;
    }
}
