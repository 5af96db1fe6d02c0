package kasa;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kasa.device.FiskalVat;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.plugin.Food;
import kasa.swing.TngSwing;

/**
 * Polozka dokladu.
 */

public class VoucherItem implements Cloneable {
    public static final BigDecimal BIG_100 = new BigDecimal("100");
    public static final BigDecimal BIG_10000 = new BigDecimal("10000");
    
    /**
     * Priznak ceny polozky
     * <LI> '\0' = cena z cennika
     * <LI> 'A' = rucne zadana cena
     * <LI> 'B' = zavazna cena
     */
    public char inaCena;

    public static final char INA_CENA_NONE = '\0';
    public static final char INA_CENA_RUCNA = 'A';
    public static final char INA_CENA_ZAVAZNA = 'B';

    /**
     * Blokova afiliacia (obaly a sady).
     * <li> '~' = nepatri nikam
     * <li> 'A' = master obalu
     * <li> 'B' = child obalu
     * <li> 'C' = master sady
     * <li> 'D' = child sady
     */
    public char blokTyp     = BLOK_NONE;

    public static final char BLOK_NONE = '~';
    public static final char BLOK_MASTER_OBAL = 'A';
    public static final char BLOK_CHILD_OBAL = 'B';
    public static final char BLOK_MASTER_SADA = 'C';
    public static final char BLOK_CHILD_SADA = 'D';

    public VoucherTovar tovar;
    
    /**
     * Bloková afiliácia
     */
    public String blokXx;
    
    /**
     * Jedinečný identifikátor položky.
     * Pri novej položke sa vygeneruje v konštruktore
     * prostredníctvom volania metódy TngConnection.getNewXx().
     */
    public String xx;
    
    /**
     * Predavac tovaru
     */
    public String predavac;
    
    /**
     * Kod cenovej skupiny, ku ktorej je cena naviazana
     */
    public String censkup;
    
    /**
     * Akcia, z ktorej pochadza cena
     */
    public String akcia;

    /**
     * Sadzba DPH
     */
    public BigDecimal sadzbaDph;

    /**
     * Priznak DPH polozky; pri 'C' a 'D' sa pouzije nulova sadzba DPH.
     */
    public char flgDph = 'A';
    
    /**
     * Mnozstvo
     */
    public BigDecimal mnozstvo;
    
    public boolean balenie;
    
    /**
     * Nezliavnene mnozstvo v polozke
     */
    public BigDecimal mnnz;
    
    /**
     * Origdok pre storno polozky v eKase
     */
    public String ekasaOrigdok;

    /**
     * Null when the price does not come from a price list. resolveCenaT must not be called while
     * it is null.
     */
    private VoucherCena cenaUsed;
    
    /**
     * Jednotkova cena cennika bez DPH
     */
    public BigDecimal cennikBezDph;
    
    /**
     * Jednotkova cena pred uplatnenim zlavy, bez DPH
     */
    public BigDecimal cena_tBezDph;
    
    /**
     * Cena po vsetkych zlavach, bez DPH
     */
    public BigDecimal cenaBezDph;
    
    /**
     * Suma polozky bez DPH
     */
    public BigDecimal sumaBezDph;
    
    /**
     * Cena cennika s DPH
     */
    public BigDecimal cennik;
    
    /**
     * Jednotkova cena pred uplatnenim zlavy
     */
    public BigDecimal cena_t;
    
    /**
     * Cena po vsetkych zlavach
     */
    public BigDecimal cena;
    
    /**
     * Suma polozky (cena * mnozstvo)
     */
    public BigDecimal suma;
    
    /**
     * Tovarova zlava v percentach
     */
    public BigDecimal zl_t;

    /**
     * Akciova zlava tovaru
     */
    public BigDecimal zl_ta;
    
    /**
     * Zlava pri celom baleni
     */
    public BigDecimal zl_tb;
    
    /**
     * Zlava pre skupinu odberatelov na druh tovaru
     */
    public BigDecimal zl_ts;
    
    /**
     * Predzarucna zlava
     */
    public BigDecimal zl_tz;
    
    /**
     * Vysledna zlava polozky v percentach.
     */
    public BigDecimal zlava;
    
    /**
     * Typ zlavy z cennika
     * <li> 'A' = zakaz zlavy,
     * <li> 'B' = len tovarova zlava,
     * <li> 'C' = sucet dokladovej a tovarovej zlavy,
     * <li> 'D' = len dokladova zlava,
     * <li> 'E' = dokladova a tovarova zlava uplatnene postupne,
     * <li> 'F' = vacsia z dokladovej a tovarovej zlavy.
     */
    public char zlavaTypCennik;
    
    /**
     * Current discount type. It can differ from zlavaTypCennik after a manual change.
     */
    public char zlavaTyp;
    
    /**
     * Dokladova zlava
     */
    public BigDecimal zlavaDoklad;

    /**
     * Ak je true, polozka sa pocita bez zliav.
     */
    public boolean zrusitZlavy;
    
    /**
     * Vyrobne cislo
     */
    public String vyrcislo;
    
    /**
     * Alternativny nazov polozky
     */
    public String znazov;
    
    /**
     * Poznamka
     */
    public String poznamka;

    /**
     * Datum zaruky
     */
    public Date zaruka;
    
    /**
     * Polozka je zrusena
     */
    public boolean zmazany;
    
    /**
     * '\0' means no subsidy mark.
     */
    public char dotaciaPx;
    
    /**
     * Číslo účtu
     */
    public int ucet;
    public String ucetXx;
    public String kosikXx;
    public String obpXx;
    public String extdocLocalXx;
    public String extdocCentralXx;
    public String str;
    public String zak;
    public String kp;

    public VoucherItem() {
        
    }

    /**
     * tovar must be assigned before setCenaNone, which reads its VAT rate. mnozstvo must be
     * assigned before recalc, which uses it for the sum.
     */
    public VoucherItem(VoucherTovar _tovar, BigDecimal mn, String _censkup) {
        xx = TngConnection.getNewXx();
        tovar = _tovar;
        this.mnozstvo = mn;
        this.censkup = _censkup;
        setCenaNone('A');
    }
    
    public static VoucherItem create(String kod, BigDecimal mn, String _censkup) throws Exception {
        VoucherTovar tovar = new VoucherTovar();
        tovar.load(kasa.KasaShare.connectionLocal, kod);
        VoucherItem vi = new VoucherItem(tovar, mn, _censkup);
        return vi;
    }

    // <editor-fold defaultstate="collapsed" desc="general methods">
    public VoucherItem copy() throws CloneNotSupportedException {
        // The clone is shallow, so tovar and cenaUsed are shared with the copy.
        return (VoucherItem) this.clone();
    }
    
    /* Zrusi cenu z cennika a zlavy polozky a prepocita ju. */
    public void setCenaNone(char v_flgDph) {
        flgDph = v_flgDph;
        cenaUsed = null;
        akcia = null;
        
        // A goods item with no VAT rate gets a rate of zero.
        sadzbaDph = (flgDph == 'C' || flgDph == 'D') ? FiskalVat.TAX_ZERO : KasaUtilities.nullToZero(tovar.sadzbaDph);
        cennik = null;
        cena_t = BigDecimal.ZERO;

        cennikBezDph = null;
        
        zlavaTypCennik = 'B';
        zlavaTyp = 'B';
        zlavaDoklad = null;
        zrusitZlavy = false;
        
        zl_ta = null;
        zl_tb = null;
        zl_ts = null;
        zl_tz = null;
        zl_t = null;

        recalc();
    }
    
    /**
     * Sets the price directly with discounts forbidden ('A') and does not call recalc. cenaBezDph
     * is cleared so the net price is computed again.
     */
    public void setCenaForTopUp(BigDecimal price, BigDecimal sadzbaTax) {
        cenaUsed = null;
        zlavaTypCennik = 'A';
        zlavaTyp = 'A';
        sadzbaDph = KasaUtilities.nullToZero(sadzbaTax);
        flgDph = 'A';
        cennik = price;
        cena_t = price;
        cena = price;
        suma = KasaUtilities.calcSumaItem(cena, mnozstvo);
        
        cenaBezDph = null;
    }
    
    /**
     * Nastavi cenu z cennika a tovarove zlavy a prepocita polozku.
     * @param zlavaDoklad
     * @param zrusitZlavy
     * @param odbskupDoklad
     * @param datumDoklad 
     */
    public void setCena( VoucherCena _cena, char _flgDph, BigDecimal zlavaDoklad, boolean zrusitZlavy, String odbskupDoklad, Date datumDoklad) {
        cenaUsed = _cena;
        censkup = _cena.censkup;
        akcia = _cena.akcia;
        // Flags 'C' and 'D' always use the zero VAT rate, whatever rate the price list has.
        sadzbaDph = _flgDph == 'C' || _flgDph == 'D' ? FiskalVat.TAX_ZERO : _cena.sadzbaDph;
        flgDph = _flgDph;
        
        cennik = _cena.cenaSdph;
        cennikBezDph = _cena.cenaBdph;

        zlavaTypCennik = _cena.zlavaTyp;
        zlavaTyp = _cena.zlavaTyp;
        this.zlavaDoklad = zlavaDoklad;
        this.zrusitZlavy = zrusitZlavy;
        
        zl_ta = _cena.zlavaAkcia;
        zl_tb = _cena.zlavaBal;
        zl_ts = findSkupinovaZlavaSafe(odbskupDoklad);
        zl_tz = findPredzarucnaZlavaSafe(datumDoklad);
        zl_t = calcZlavaT();

        cena_t = resolveCenaT();

        recalc();
    }

    /**
     * Nastavi zavaznu cenu polozky bez zliav.
     *
     * @param cena_s_dph
     * @param cena_bez_dph
     * @param _sadzbaDph
     * @exception IllegalArgumentException ak je niektory parameter null
     */
    public void setCenaZavazna(BigDecimal cena_s_dph, BigDecimal cena_bez_dph, BigDecimal _sadzbaDph) {
        if (cena_s_dph == null) {
            throw new IllegalArgumentException(Nat.nox("Cena s DPH je null"));
        }
        if (cena_bez_dph == null) {
            throw new IllegalArgumentException(Nat.nox("Cena bez DPH je null"));
        }
        if (_sadzbaDph == null) {
            throw new IllegalArgumentException(Nat.nox("Sadzba DPH je null"));
        }
        inaCena = INA_CENA_ZAVAZNA;
        
        zlavaTyp = 'A';
        sadzbaDph = _sadzbaDph;

        zlava = null;
        cena_t = cena_s_dph;
        cena = cena_s_dph;
        suma = KasaUtilities.calcSumaItem(cena_s_dph, mnozstvo);
        cena_tBezDph = cena_bez_dph;
    }

    /**
     * The VAT rate is always updated. The price is resolved again only if it comes from a price
     * list and was not entered by hand or set as binding.
     */
    public void changeFlgdphAndRecalc( char _flgDph) {
        if (flgDph == _flgDph) {
            return;
        }
        BigDecimal sadzbaDefault = KasaUtilities.nullToZero(cenaUsed==null ? tovar.sadzbaDph : cenaUsed.sadzbaDph);
        sadzbaDph = (_flgDph == 'C' || _flgDph == 'D') ? FiskalVat.TAX_ZERO : sadzbaDefault;
        flgDph = _flgDph;
        if (isCenaIna() || cenaUsed == null) {
            return;
        }
        cena_t = resolveCenaT();
        recalc();
    }

    /**
     * Vrati cenu z cennika, s DPH alebo bez DPH podla flgDph.
     * @return 
     */
    private BigDecimal resolveCenaT() {
        if (flgDph == 'A') {
            return cenaUsed.cenaSdph;
        } else {
            return cenaUsed.cenaBdph;
        }
    }
    
    /**
     * Vrati TRUE ak mnozstvo v polozke je celym nasobkom balenia.
     * @return 
     */
    public boolean isCeleBalenie() {
        if ( tovar.balenie  <= 0) {
            return false;
        }
        BigDecimal bal = new BigDecimal(tovar.balenie);
        return (mnozstvo.remainder(bal).signum() == 0);
    }

    /**
     * Marked as a manual price so that later quantity or VAT-flag changes keep this price.
     */
    public void changeCenaAndZlavaTyp(BigDecimal _cena_t, char _zlavaTyp) {
        cena_t = _cena_t;
        zlavaTyp = _zlavaTyp;
        inaCena = INA_CENA_RUCNA;
        recalc();
    }
    
    /**
     * Vrati text chybovej spravy, ak sa tovarova zlava nesmie menit.
     * Ak je vysledok null, zmenu zľavy netreba blokovat.
     * @return 
     */
    public String checkChangeZlava() {
        if( zmazany ) {
            return Nat.x("Položka %1 nemá povolenú zmenu tovarovej zľavy, je zrušená",toString());
        }
        if( zlavaTypCennik == 'A' ) {
            return Nat.x("Položka %1 nemá povolenú zmenu tovarovej zľavy, má zákaz zľavy",toString());
        }
        if( zlavaTypCennik == 'D' ) {
            return Nat.x("Položka %1 nemá povolenú zmenu tovarovej zľavy, má povolenú len dokladovú zľavu",toString());
        }
        if( zlavaTyp == 'A' ) {
            return Nat.x("Položka %1 nemá povolenú zmenu tovarovej zľavy, pri zmene ceny nebola zľava povolená",toString());
        }
        return null;
    }
    
    /**
     * True only for discount types that include the goods discount ('A' forbids discounts, 'D'
     * uses only the document discount).
     */
    public boolean canChangeZlava() {
        return (zlavaTyp == 'B'
||  zlavaTyp == 'C'
||  zlavaTyp == 'E'
||  zlavaTyp == 'F' );
    }
    
    public void changeZlava(BigDecimal _zl_t, char _zlavaTyp ) {
        zl_t = _zl_t;
        zlavaTyp = _zlavaTyp;
        inaCena = INA_CENA_RUCNA;
        recalc();
    }

    /**
     * zl_t is computed again because the package discount depends on whether the new quantity is a
     * whole number of packages.
     */
    public void changeMnozstvo(BigDecimal mn) {
        mnozstvo = mn;
        if (!isCenaIna() && cenaUsed != null) {
            zl_t = calcZlavaT();
            cena_t = resolveCenaT();
        }
        recalc();
    }

    /**
     * Prepocita zlavu, cenu a sumu polozky.
     */

    public void recalc() {
        cenaBezDph = null;
        sumaBezDph = null;
        zlava = calcZlava();
        cena = Voucher.calcCenaZlav(cena_t, zlava, KasaShare.config.zlavnenaCenaDesatiny);
        suma = KasaUtilities.calcSumaItem(cena, mnozstvo);
    }
    
    /**
     * Prepocita ceny a sumu polozky bez DPH.
     * @param typDokladu 
     */
    public void recalcCenaBezDph( char typDokladu) {
        if (isCenaZavazna() && cena_tBezDph != null) {
            cenaBezDph = Voucher.calcCenaZlav(cena_tBezDph, zlava, 5);
            sumaBezDph = KasaUtilities.calcSumaItem(cenaBezDph, mnozstvo);
            return;
        }
        // Only flag 'A' removes VAT. For other flags cena_t comes from the net price-list price,
        // so the zero rate is used.
        BigDecimal actualSadzbaDph = flgDph == 'A' ? sadzbaDph : FiskalVat.TAX_ZERO;
        if (typDokladu == 'B' || typDokladu == 'I') {
            cena_tBezDph = cennikBezDph;
            if (cennikBezDph == null || cennik == null || cennik.compareTo(cena_t) != 0) {
                cena_tBezDph = KasaUtilities.calcCenaBd5(cena_t, actualSadzbaDph);
            }
            cenaBezDph = Voucher.calcCenaZlav(cena_tBezDph, zlava, 5);
        } else {
            cena_tBezDph = KasaUtilities.calcCenaBd5(cena_t, actualSadzbaDph);
            cenaBezDph = KasaUtilities.calcCenaBd5(cena, actualSadzbaDph);
        }
        sumaBezDph = KasaUtilities.calcSumaItem(cenaBezDph, mnozstvo);
    }

    /**
     * Vrati zlavu v percentach vypocitanu z hodnot 'zlavaDoklad', 'zl_t', a 'zlavaTyp'.
     * Pri zrusenych zlavach a pri zlavaTyp = 'A' vracia null.
     *
     * @return
     */
    private BigDecimal calcZlava() {
        if (zrusitZlavy) {
            return null;
        }
        if (zlavaTyp == 'D') {
            return zlavaDoklad;
        }
        if (zlavaTyp == 'B') {
            return zl_t;
        }
        if (zlavaTyp == 'C') {
            return calcZlavaSucet(zlavaDoklad, zl_t);
        }
        if (zlavaTyp == 'E') {
            return calcZlavaPostupne(zlavaDoklad, zl_t);
        }
        if (zlavaTyp == 'F') {
            return calcZlavaMaximum(zlavaDoklad, zl_t);
        }
        return null;
    }

    /**
     * Document and goods discounts add up: 10 + 5 = 15. Null counts as 0, and a zero result
     * returns null.
     */
    private BigDecimal calcZlavaSucet( BigDecimal zlavaDoklad,  BigDecimal zlavaTovar) {
        BigDecimal zlava = (zlavaDoklad != null) ? zlavaDoklad : BigDecimal.ZERO;
        if ((zlavaTovar != null) && (zlavaTovar.signum() != 0)) {
            zlava = zlava.add(zlavaTovar);
        }
        return (zlava.signum() == 0) ? null : zlava;
    }
    
     /**
      * Applies the document discount and the goods discount one after the other. Null counts as 0.
      * For 10 and 20: (100-10)*(100-20) = 7200, 10000-7200 = 2800, divided by 100 gives 28. The
      * product is rounded to a whole number before dividing, so the result has at most two
      * decimals. A zero result returns null.
      */
     private static BigDecimal calcZlavaPostupne( BigDecimal zlavaDoklad,  BigDecimal zlavaTovar) {
        if (zlavaDoklad == null) {
            zlavaDoklad = BigDecimal.ZERO;
        }
        if (zlavaTovar == null) {
            zlavaTovar = BigDecimal.ZERO;
        }
        BigDecimal dx = BIG_100.subtract(zlavaDoklad);
        BigDecimal tx = BIG_100.subtract(zlavaTovar);
        BigDecimal zlava = dx.multiply(tx);
        zlava = BIG_10000.subtract(zlava);
        zlava = zlava.setScale(0, RoundingMode.HALF_UP);
        zlava = zlava.divide(BIG_100, 2, RoundingMode.HALF_UP);
        zlava = TngUtilities.trimDecimals(zlava, 0, 2);
        return (zlava.signum() == 0) ? null : zlava;
    }
    
     /**
      * The larger of the two discounts wins: 10 and 15 give 15. A zero result returns null.
      */
     private BigDecimal calcZlavaMaximum( BigDecimal zlavaDoklad,  BigDecimal zlavaTovar) {
        BigDecimal zlava = (zlavaDoklad != null) ? zlavaDoklad : BigDecimal.ZERO;
        if ((zlavaTovar != null) && (zlavaTovar.signum() != 0)) {
            zlava = zlava.max(zlavaTovar);
        }
        return (zlava.signum() == 0) ? null : zlava;
    }
     
    /**
     * Discount percentage that turns cenaOld into cenaNew. For 12.50 to 10.00: 10/12.5 = 0.80000,
     * shifted to 80.000, and 100-80 = 20. A higher new price gives a negative value: 10 to 12
     * gives -20. Returns null when either price is null, when the old price is zero (to avoid
     * dividing by zero), or when the prices are equal.
     */
    public static BigDecimal calcZlavaFromCeny(BigDecimal cenaOld, BigDecimal cenaNew) {
        if (cenaOld == null || cenaNew == null) {
            return null;
        }
        if (cenaOld.signum() == 0) {
            return null;
        }
        if (cenaOld.compareTo(cenaNew) == 0) {
            return null;
        }
        BigDecimal ret = cenaNew.divide(cenaOld, 5, RoundingMode.HALF_UP);
        ret = ret.movePointRight(2);
        ret = BIG_100.subtract(ret);
        ret = TngUtilities.trimDecimals(ret, 0, 2);
        return ret;
    }
    
    /**
     * Vypocita tovarovu zlavu z akciovej zlavy, zlavy za balenie,
     * skupinovej a predzarucnej zlavy.
     */
    private BigDecimal calcZlavaT() {
        BigDecimal z = KasaUtilities.nullToZero(zl_ta);  /* akcie */
        if (isCeleBalenie()) {
            z = z.add(KasaUtilities.nullToZero(zl_tb));   /* balenia */
        }
        z = z.max(KasaUtilities.nullToZero(zl_ts));       /* zlavy pre odberatelske skupiny */
        z = z.max(KasaUtilities.nullToZero(zl_tz));       /* predzarucna zlava */
        return KasaUtilities.zeroToNull(z);
    }

    /**
     * Needs both the customer group and the goods group, otherwise there is no group discount. A
     * query error is shown and treated as no discount, so setCena can finish.
     */
    private BigDecimal findSkupinovaZlavaSafe(String odbskup) {
        if (TngUtilities.isEmpty(odbskup) || TngUtilities.isEmpty(tovar.tovskup)) {
            return null;
        }
        try {
            BigDecimal zlava = (BigDecimal) KasaShare.connectionLocal.queryObject("SELECT zlava FROM skzlav WHERE odbskup='" + sqlEscape(odbskup) + "' and druh='" + sqlEscape(tovar.tovskup) + "'");
            return KasaUtilities.zeroToNull(zlava);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return null;
        }
    }

    /**
     * Vrati predzarucnu zlavu podla poctu dni do zaruky k datumu datum;
     * pouzije sa zlava s najmensim poctom dni, ktory nie je mensi ako pocet dni do zaruky.
     *
     * @param datum
     * @return
     */
    private BigDecimal findPredzarucnaZlavaSafe(Date datum) {
        if (TngUtilities.isEmpty(tovar.zarzlav)) {
            return null;
        }
        try {
            int days = dniDoZaruky(datum);
            Object[] o = KasaShare.connectionLocal.queryObjects("SELECT dni1,dni2,dni3,zlava1,zlava2,zlava3 FROM c_skzarzlav WHERE xx='" + sqlEscape(tovar.zarzlav) + "'");
            if (o == null) {
                return null;
            }
            BigDecimal useDays = null;
            BigDecimal useZlava = null;
            BigDecimal fdays = new BigDecimal(days);
            for (int i = 0; i < 3; i++) {
                BigDecimal nD = (BigDecimal) o[i];
                BigDecimal nZ = (BigDecimal) o[i + 3];
                if (nD == null || nZ == null) {
                    continue;
                }
                if (useDays == null || useDays.compareTo(nD) > 0) {
                    if (fdays.compareTo(nD) <= 0) {
                        useDays = nD;
                        useZlava = nZ;
                    }
                }
            }
            return KasaUtilities.zeroToNull(useZlava);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return null;
        }
    }

    /* Zdvoji apostrofy pre pouzitie hodnoty v SQL retazci. */
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="widget methods">
    @Override
    public String toString() {
        if( !TngUtilities.isEmpty(znazov)) {
            return znazov;
        }
        return tovar.toString();
    }
    
    public String getNazov(boolean preferPlu) {
        if( !TngUtilities.isEmpty(znazov)) {
            return znazov;
        }
        return tovar.getNazov(preferPlu);
    }
    
    public boolean isAllowed(){
        return !zmazany;
    }
    
    /**
     * Zrusena polozka a child sady sa netlacia.
     *
     * @return 
     */
    public boolean canPrint() {
        if( !isAllowed()) {
            return false;
        }
        if( isBlokChildSada()) {
            return false;
        }  
        return true;
    }
    
    /**
     * Skonsoliduje udaje polozky.
     * <li> Chybajuce mnozstvo, sadzbu DPH, ceny a sumu nastavi na nulu
     */
    public void adjust() {
        mnozstvo = KasaUtilities.nullToZero(mnozstvo);
        sadzbaDph = KasaUtilities.nullToZero(sadzbaDph);
        
        cena = KasaUtilities.nullToZero(cena);
        cena_t = KasaUtilities.nullToZero(cena_t);
        suma = KasaUtilities.nullToZero(suma);

        zlava = KasaUtilities.zeroToNull(zlava);
        zl_t = KasaUtilities.zeroToNull(zl_t);
        zl_ta = KasaUtilities.zeroToNull(zl_ta);
        zl_tb = KasaUtilities.zeroToNull(zl_tb);
        zl_ts = KasaUtilities.zeroToNull(zl_ts);
        zl_tz = KasaUtilities.zeroToNull(zl_tz);
        
        mnozstvo = TngUtilities.shrinkDecimals(mnozstvo, 0);
        sadzbaDph = TngUtilities.trimDecimals(sadzbaDph, 0, 2);
        cennik = TngUtilities.trimDecimals(cennik, 2, 5);
        cena = TngUtilities.trimDecimals(cena, 2, 5);
        cena_t = TngUtilities.trimDecimals(cena_t, 2, 5);
        suma = TngUtilities.shrinkDecimals(suma, 2);
        
        cennikBezDph = TngUtilities.trimDecimals(cennikBezDph, 2, 5);
        cenaBezDph = TngUtilities.trimDecimals(cenaBezDph, 2, 5);
        
        zlava = TngUtilities.trimDecimals(zlava, 0, 2);
        zl_t = TngUtilities.trimDecimals(zl_t, 0, 2);
        zl_ta = TngUtilities.trimDecimals(zl_ta, 0, 2);
        zl_tb = TngUtilities.trimDecimals(zl_tb, 0, 2);
        zl_ts = TngUtilities.trimDecimals(zl_ts, 0, 2);
        zl_tz = TngUtilities.trimDecimals(zl_tz, 0, 2);
    }
    
    /**
     * Test oprávneného zadania mnozstva.<br><br>
     * Pri tovare len s celymi jednotkami otestuje, ci je mnozstvo cele cislo.
     *
     * @param mn
     * @return
     */
    public boolean validateMn(BigDecimal mn) {
        if (tovar.lenCele && (!KasaUtilities.isInteger(mn))) {
            TngSwing.msgWarning(Nat.x("Položka %1 musí mať celočíselné množstvo", tovar.toString()));
            return false;
        } else if (!Food.validateMn(this, mn)) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Test, ci priznak DPH polozky zodpoveda priznaku DPH dokladu.
     *
     * @param flgDphDoklad
     * @return
     */
    public boolean validateFlgDph(char flgDphDoklad) {
        if (flgDphDoklad == 'B') {
            return flgDph == 'A' || flgDph == 'B';
        } else {
            return flgDph == flgDphDoklad;
        }
    }
    
    /**
     * Vrati pocet dni medzi hodnotou 'zaruka' a zadanym datumom.
     * Ak atribut 'zaruka' je NULL, vrati Integer.MAX_VALUE.
     * Ak je datum NULL, pouzije sa aktualny datum.
     *
     * @param datum
     * @return
     * @see TngUtilities#dateDifferenceDays(java.util.Date, java.util.Date)
     */
    public int dniDoZaruky(Date datum) {
        if (zaruka == null) {
            return Integer.MAX_VALUE;
        }
        if (datum == null) {
            datum = new Date();
        }
        return TngUtilities.dateDifferenceDays(zaruka, datum);
    }

    /**
     * Vráti TRUE ak položka je master obalu.
     *
     * @return
     */
    public boolean isBlokMasterObal() {
        return blokTyp == BLOK_MASTER_OBAL;
    }
    
    public boolean isBlokNone() {
        return blokTyp == BLOK_NONE;
    }
    
    /**
     * Vráti TRUE ak položka je master sady.
     *
     * @return
     */
    public boolean isBlokMasterSada() {
        return blokTyp == BLOK_MASTER_SADA;
    }
    
    public boolean isBlokMasterAny() {
        return blokTyp == BLOK_MASTER_OBAL || blokTyp == BLOK_MASTER_SADA;
    }
    
    /**
     * Vráti TRUE ak položka je child obalu.
     *
     * @return
     */
    public boolean isBlokChildObal() {
        return blokTyp == BLOK_CHILD_OBAL;
    }
    
    public boolean isBlokChildSada() {
        return blokTyp == BLOK_CHILD_SADA;
    }
    
    public boolean isBlokChildAny() {
        return blokTyp == BLOK_CHILD_OBAL || blokTyp == BLOK_CHILD_SADA;
    }

    /**
     * Vráti farbu riadku podľa stavu položky, alebo null.
     * 
     * @return 
     */
    public Color getRowColor() {
        if (zmazany) {
            return Design.COLOR_DELETED;
        }else if (hasAnySource()) {
            return Design.COLOR_UCET;
        }else if (isBlokChildSada()) {
            return Design.COLOR_CHILD_SADA;
        } else if (dotaciaPx != '\0') {
            return Design.COLOR_DOTACIA;
        } else if( mnozstvo.signum() <= 0) {
            return Design.COLOR_WARNING;
        } else {
            return null;
        }
    }

    /**
     * Any non-null oZmazany gives the cancelled colour. oKod must be a String or null.
     */
    public static Color getRowColor(Object oZmazany, Object oKod, Object oBlokTyp, Object oMn) {
        BigDecimal mn = (oMn instanceof BigDecimal) ? (BigDecimal) oMn : null;
        char blokTyp = TngUtilities.strFirstChar((oBlokTyp == null) ? null : oBlokTyp.toString(), BLOK_NONE);
        if( oZmazany != null) {
            return Design.COLOR_DELETED;
        } else if (blokTyp == BLOK_CHILD_SADA) {
            return Design.COLOR_CHILD_SADA;
        } else if (VoucherExtraZlava.isExtraKod((String) oKod)) {
            return Design.COLOR_EXTRA_ZLAVA;
        } else if( mn != null && mn.signum() <= 0) {
            return Design.COLOR_WARNING;
        } else {
            return null;
        }
    }
    
    /**
     * Nastavi nezliavnene mnozstvo mnnz na mnozstvo polozky,
     * pri zrusenej polozke a mastri sady na nulu.
     */
    public void resetNz() {
        if (!zmazany && !isBlokMasterSada()) {
            mnnz = mnozstvo;
        } else {
            mnnz = BigDecimal.ZERO;
        }
    }
    
    /**
     * resetNz must be called first so that mnnz is not null.
     */
    public boolean canUseInAkciaNz() {
        if (mnnz.signum() == 0) {
            return false;
        } else {
            return true;
        }
    }
    
    public boolean canUseInAkciaAll() {
        if (zmazany || isBlokMasterSada()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean cenaCennikExists() {
        return cenaUsed != null;
    }
    
    /**
     * Only items with a negative sum can need the original document.
     */
    public boolean needStornoOrigdok() {
        if( suma.signum() >= 0) {
            return false;
        } else if( isBlokChildSada()) {
            return false;
        } else if (tovar.ekasaKtg != '\0') {
            return false;
        } else {
            return KasaShare.fiskal.needItemStornoOrigdok();
        }
    }
    
    public boolean hasAnySource() {
        return ucetXx != null || kosikXx != null || obpXx != null || extdocLocalXx != null || extdocCentralXx != null;
    }
    
    public void clearSource() {
        ucetXx = null;
        kosikXx = null;
        obpXx = null;
        extdocLocalXx = null;
        extdocCentralXx = null;
    }
    
    /**
     * Vrati MJ a ak nie je setnuta, vrati Ks.
     * @return 
     */
    public String getMjNotNull() {
        return TngUtilities.isEmpty(tovar.mj) ? Nat.x("ks"): tovar.mj;
    }
    /**
     * Vrati mnozstvo s MJ, pripadne 'ks'.
     * @return 
     */
    public String getMnozstvoWithMj(){
        return TngUtilities.numberToString(mnozstvo) + " " + getMjNotNull();
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="INA_CENA hendling">
    
    public boolean isCenaIna() {
        return inaCena != INA_CENA_NONE;
    }
    
    public boolean isCenaRucna() {
        return inaCena == INA_CENA_RUCNA;
    }
    
    public boolean isCenaZavazna() {
        return inaCena == INA_CENA_ZAVAZNA;
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="other fromTovar creators">
    public static VoucherItem createRetpackItem(VoucherTovar retpckTovar, BigDecimal amount, String barcode) throws Exception {
        String censkup = KasaShare.config.censkup;
        VoucherItem vi = new VoucherItem(retpckTovar, new BigDecimal(-1), censkup);
        vi.setCenaZavazna(amount, amount, retpckTovar.sadzbaDph);
        vi.vyrcislo = TngUtilities.strTruncate(barcode, 30);
        return vi;
    }
    
    public static VoucherItem createDcardItem(VoucherTovar retpckTovar, BigDecimal amount, String barcode) throws Exception {
        String censkup = KasaShare.config.censkup;
        VoucherItem vi = new VoucherItem(retpckTovar, new BigDecimal(-1), censkup);
        vi.setCenaZavazna(amount, amount, retpckTovar.sadzbaDph);
        vi.vyrcislo = TngUtilities.strTruncate(barcode, 30);
        return vi;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="jedlo so sebou">
    private static final BigDecimal SADZBA_DPH_10 = new BigDecimal("10");
    private static final BigDecimal SADZBA_DPH_20 = new BigDecimal("20");
    private static final BigDecimal SADZBA_DPH_5 = new BigDecimal("5");
    private static final BigDecimal SADZBA_DPH_19 = new BigDecimal("19");
    private static final BigDecimal SADZBA_DPH_23 = new BigDecimal("23");

    private static final long DATE_01_01_2025_MS = TngUtilities.dateCreate(2025, 1, 1).getTime();
    
    public boolean jedloSoSebouZapnute;
    
    /**
     * Before DATE_01_01_2025_MS the lower food rate is 10, from then on it is 5. The higher rate
     * changes from 20 to 19 at the same point.
     */
    private BigDecimal getSadzbaJedloLow(Date datum) {
        return (datum.getTime() < DATE_01_01_2025_MS) ? SADZBA_DPH_10 : SADZBA_DPH_5;
    }
    private BigDecimal getSadzbaJedloHigh(Date datum) {
        return (datum.getTime() < DATE_01_01_2025_MS) ? SADZBA_DPH_20 : SADZBA_DPH_19;
    }
    
    public static BigDecimal getSadzbaDarcekDefault(Date datum) {
        return (datum.getTime() < DATE_01_01_2025_MS) ? SADZBA_DPH_20 : SADZBA_DPH_23;
    }
    
    /**
     * 
     * @param datum
     * @return 
     */
    public boolean jedloSoSebouIsPossible(Date datum) {
        if (!isAllowed()) {
            return false;
        }
        // Tovar musi umoznovat jedlo so sebou.
        if (!tovar.jedloSoSebou) {
            return false;
        }
        BigDecimal sadzbaJedloLow = getSadzbaJedloLow(datum);
        // Polozka musi mat nizsiu sadzbu DPH pre jedlo.
        if (sadzbaDph.compareTo(sadzbaJedloLow) != 0) {
            return false;
        }
        // Polozka musi byt s DPH.
        if (flgDph != 'A') {
            return false;
        }
        // Child obalu a sady ani master sady sa nemenia.
        if (blokTyp == BLOK_CHILD_OBAL || blokTyp == BLOK_MASTER_SADA || blokTyp == BLOK_CHILD_SADA) {
            return false;
        }
        return true;
    }
    
    /**
     * Only the rate changes; the gross price and sum stay as they are. The net values are cleared,
     * so recalcCenaBezDph must run again.
     */
    public void jedloSoSebouChangeTax(Date datum, boolean zapnut) {
        sadzbaDph = zapnut ? getSadzbaJedloHigh(datum) : getSadzbaJedloLow(datum);
        cenaBezDph = null;
        sumaBezDph = null;
        jedloSoSebouZapnute = zapnut;
    }
    // </editor-fold>
    
}
