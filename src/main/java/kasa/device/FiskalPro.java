/*
 * Drives a fiscal printer module over a TCP socket with a framed byte protocol. Each command is a
 * text code with an optional value, sent as two START bytes, a two-byte big-endian length, the
 * data and an XOR checksum. The reply is read back and checked either for a single ACK byte or for
 * fields separated by line-feed characters. open() connects, reads the serial number, firmware and
 * VAT index table, then closes the socket. Document methods send a fixed command sequence (UID,
 * open, header, items, total, payments, close) and fill a FiskalDocResult from the module's
 * answers. The buffers data, pckSend, pckRecv and wrappedLines are shared by every command, so
 * commands must run one at a time.
 */
package kasa.device;

import static kasa.library.Nat.nox;
import static kasa.library.Nat.x;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngBytes;
import kasa.library.TngLogFile;
import kasa.library.TngSocket;
import kasa.library.TngUtilities;

public class FiskalPro extends Fiskal
{
    public static final String NAME = Nat.nox("FiskalPRO");

    public static final String DEF_HOST              = "192.168.133.142";
    public static final int    DEF_PORT              = 6090;
    public static final boolean DEF_DRAWER           = false;
    public static final boolean DEF_MAIL_POSSIBILITY = false;

    /**
     * Line width used before loadSettings runs; loadSettings then sets 34 for Android devices and
     * 42 for all others.
     */
    private static final int DEF_WIDTH                = 34;
    /**
     * Timeouts are in milliseconds. CONNECTION_TIMEOUT goes to the TngSocket constructor.
     */
    private static final int CONNECTION_TIMEOUT       = 10000;
    /**
     * Each receive timeout applies to every single character read while waiting for the two length
     * bytes of a reply; the rest of the reply uses a fixed 5000 ms per character.
     */
    private static final int RECV_TIMEOUT             = 12000;
    /**
     * Used only by cmdFtclose, because closing a document waits much longer for the module's
     * answer than ordinary commands do.
     */
    private static final int RECV_TIMEOUT_FTCLOSE     = 70000;
    /**
     * Used only by cmdGetOkpAndUid when it asks about a document by its UID.
     */
    private static final int RECV_TIMEOUT_FTEKASAGETOKPF = 20000;
    /**
     * Both limits, and the two-decimal limit on item sums, are checked in sendItem before any item
     * field is sent.
     */
    private static final int QUANTITY_MAX_DECIMALS    = 3;
    private static final int UNITPRICE_MAX_DECIMALS   = 4;

    private String host                       = DEF_HOST;
    private int port                          = DEF_PORT;
    private int width                         = DEF_WIDTH;
    private boolean drawer                    = DEF_DRAWER;
    private boolean mailPossibility           = DEF_MAIL_POSSIBILITY;

    /**
     * Set only at the end of a fully successful open(), so any failure during initialisation
     * leaves it false; close() clears it.
     */
    private boolean opened;
    private final TngLogFile log              = new TngLogFile();

    /**
     * This module index is reserved for invoice payments and zero-rate container items.
     * findVatIndex skips it, and loadVatLayers rejects a table that gives it a non-zero rate.
     */
    private static final int VAT_INDEX_INVOICE = 5; // Index sadzby DPH pre úhradu faktúry
    /**
     * Null until loadVatLayers succeeds; while null, findVatIndex returns -1 and getInfo reports
     * the rates as not loaded.
     */
    private VatLayer[] vatLayers;

    /**
     * Filled by loadSettings from the FRINFO reply; isAndroid also sets the line width and changes
     * payment and header output.
     */
    private String serialNumber;
    private String firmwareVersion;
    private boolean isAndroid;

    /**
     * Built on first use by getStateText and shared by all instances.
     */
    private static HashMap<Integer,String> stateTexts;

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public boolean isCzech()
    {
        return false;
    }

    @Override
    public boolean canVoucherNoPrint()
    {
        return false;
    }

    @Override
    public int canMails()
    {
        // Returns an int flag rather than a boolean: 1 when mailing is enabled through
        // setMailPossibility, otherwise 0.
        return mailPossibility ? 1 : 0;
    }

    @Override
    public boolean useEet()
    {
        return true;
    }

    //
    // Nastavenie vlastností fiskaliky:
    //

    public void setHost(final String host)
    {
        this.host = host;
    }

    public void setPort(final int port)
    {
        this.port = port;
    }

    public void setDrawer(final boolean drawer)
    {
        this.drawer = drawer;
    }

    public void setMailPossibility(final boolean possibility)
    {
        mailPossibility = possibility;
    }

    //
    // Inicializácia a informácie:
    //

    @Override
    public void open() throws Exception
    {
        try
        {
            // Opening the log first means the connection attempt and every packet exchanged during
            // initialisation are recorded.
            log.setMaxDataLine(256);
            log.open("fiskalpro");
            // loadSettings and loadVatLayers both need the socket; opened is set only after both
            // have succeeded.
            joinInternal();
            loadSettings();
            loadVatLayers();
            opened = true;
        }
        catch (final Throwable e)
        {
            // error() writes the full cause to the log before wrapping it, so the log keeps the
            // detail even if the caller shows only the message.
            throw error(x("Chyba inicializácie fiškálneho modulu %1", NAME),e);
        }
        finally
        {
            // The socket is closed whether initialisation succeeds or fails; open() leaves no
            // connection behind.
            unjoinInternal();
        }
    }

    @Override
    public boolean isOpened()
    {
        return opened;
    }

    @Override
    public void close()
    {
        // socketClose ignores a socket that is already null, so close() can be called again after
        // open() without error.
        opened = false;
        unjoinInternal();
        log.close();
    }

    @Override
    protected void joinInternal() throws Exception
    {
        socketOpen();
    }

    @Override
    protected void unjoinInternal()
    {
        socketClose();
    }

    @Override
    public int getTextWidth()
    {
        return width;
    }

    @Override
    public String getInfo() throws Exception
    {
        // Builds the text only from cached values and constants, without sending any command; the
        // serial number and firmware stay null if open() failed before FRINFO was read.
        log.write(nox("Informácie o fiškálnom module"));
        String r = x("Názov: %1",NAME);
        r+="\n"+x("Android: %1",isAndroid ? x("Áno") : x("Nie"));
        r+="\n"+x("Sériové číslo: %1",serialNumber);
        r+="\n"+x("Verzia firmware: %1",firmwareVersion);
        r+="\n"+x("Počet znakov na riadok: %1",getTextWidth());
        r+="\n"+x("Počet desatín v množstve: %1",QUANTITY_MAX_DECIMALS);
        r+="\n"+x("Počet desatín v cene: %1",UNITPRICE_MAX_DECIMALS);
        r+="\n"+infoVatLayers();
        return r;
    }

    @Override
    public void getWarnings(final List<String> warnings) throws Exception
    {
        log.write(nox("Upozornenia fiškálneho modulu"));
        // The FTEKASASTATE reply separates its fields with backslashes, so they are turned into FS
        // before field 1 is parsed as the state code.
        cmdCodeRecvData("FTEKASASTATE",null,RECV_TIMEOUT);
        changeRecvPacketFieldSeparator('\\');
        final int stateCode = getAnswerFieldIntNotNull(1);
        final String stateText = getStateText(stateCode);
        log.write(nox("Status %1: %2",stateCode,stateText));
        // State 0 is the only one not reported; every other code, including unknown ones, adds one
        // warning text.
        if (stateCode!=0) warnings.add(stateText);
    }

    private String getStateText(final int stateCode)
    {
        // Codes missing from the table fall back to an "unknown status" text that carries the
        // number, so any state code gives a non-null result.
        if (stateTexts==null)
        {
            stateTexts = new HashMap<>(13);
            stateTexts.put(-1 ,nox("Nie je aktívny mód eKasy"));
            stateTexts.put(0  ,nox("OK"));
            stateTexts.put(2  ,nox("Nenájdený certifikát"));
            stateTexts.put(3  ,nox("Nenájdené identifikačné údaje"));
            stateTexts.put(4  ,nox("Chyba inicializácie, WORM pamäť je odpojena"));
            stateTexts.put(5  ,nox("Neplatný certifikát"));
            stateTexts.put(6  ,nox("Zablokované z dôvodu chybného dokladu"));
            stateTexts.put(7  ,nox("Certifikátu čoskoro vyprší platnosť"));
            stateTexts.put(8  ,nox("Certifikátu vypršala platnosť"));
            stateTexts.put(9  ,nox("CHDÚ dochádza pamäť"));
            stateTexts.put(10 ,nox("CHDÚ je už plné"));
            stateTexts.put(16 ,nox("Chyba CHDÚ"));
            stateTexts.put(17 ,nox("Nie je nastavená poloha"));

        }
        String h = stateTexts.get(stateCode);
        if (h==null) h = nox("Neznámy status %1",stateCode);
        return h;
    }

    //
    // Doklady:
    //

    @Override
    public boolean needItemStornoOrigdok()
    {
        // Returns true, so cancelled or corrected items carry the original document reference;
        // sendItem sends it as FITEMO.
        return true;
    }

    /**
     * Linear search that returns the module's own index, not the array position. Rates are
     * compared with compareTo, so 20 and 20.00 match. The invoice index is skipped even for a zero
     * rate. The result is -1 when the table is not loaded or no rate matches, and sendItem treats
     * any value below 1 as not found.
     */
    private int findVatIndex(final BigDecimal vatRate)
    {
        if (vatLayers==null) return -1;
        for (int i=0; i<vatLayers.length; i++)
        {
            final VatLayer vatLayer = vatLayers[i];
            if (vatLayer.index==VAT_INDEX_INVOICE) continue;
            if (vatLayer.rate.compareTo(vatRate)==0) return vatLayer.index;
        }
        return -1;
    }

    private String infoVatLayers()
    {
        if (vatLayers==null) return x("Sadzby DPH nenačítané");
        // Produces text such as "Sadzby DPH: 20%, 10%, 0%", listing the rates in the order the
        // module returned them.
        final StringBuilder h = new StringBuilder(x("Sadzby DPH:")+" ");
        for (int i=0; i<vatLayers.length; i++)
        {
            if (i>0) h.append(", ");
            h.append(TngUtilities.numberToString(vatLayers[i].rate));
            h.append('%');
        }
        return h.toString();
    }

    /**
     * Finishes a document and fills res. FTCLOSE is sent first, then the VAT recap is optionally
     * compared, then FTDOCINFO is read: field 5 is bkp, field 6 is fik and field 4 is the document
     * number.
     */
    private void sendDocClose(
        final String id,
        final FiskalDocResult res,
        final boolean updateVats) throws Exception
    {
        res.id = id;
        // Set before FTCLOSE because from this point the module may already hold the document;
        // resolveExistence queries the module only when this flag is set.
        res.canExists = true;
        cmdFtclose();
        // A recap mismatch only adds a warning to the result; the document is already closed, so
        // it is not treated as a failure.
        if (updateVats && !updateVatsAfterFtclose(res.vats)) res.warning = x("Načítanie rekapitulácie sadzieb DPH dokladu nebolo úspešné");
        cmdCodeRecvData("FTDOCINFO",null,RECV_TIMEOUT);
        final String bkp = getAnswerFieldStrCanNull(5);
        // Without a value in field 5, the result is still marked fiskalized, with placeholder bkp
        // and document number and no fik.
        if (bkp==null)
        {
            res.bkp = "UNKNOWN";  // Problém s CHDÚ
            res.fik = null;
            res.docNumber = 99999;
            res.fiskalized = true;
            return;
        }
        final String fik = getAnswerFieldStrCanNull(6);
        res.bkp = bkp;
        res.fik = fik;
        res.docNumber = getAnswerFieldIntNotNull(4);
        // A zero document number is replaced by the same 99999 placeholder that resolveExistence
        // uses.
        if (res.docNumber==0) res.docNumber = 99999;
        res.fiskalized = true;
    }

    /**
     * Counts the local recap entries that need checking (flag 'A' and a non-zero rate); when there
     * are none, FTVATEXINFO is not sent and the method returns true. Returns false, and the caller
     * adds a warning, when the count is invalid or some entry was not matched.
     */
    private boolean updateVatsAfterFtclose(final List<FiskalVat> vats) throws Exception
    {
        int needUpdates = 0;
        for (int i=0; i<vats.size(); i++)
        {
            final FiskalVat v = vats.get(i);
            if (v.sadzba.signum()==0) continue;
            if (v.flgDph!='A') continue;
            needUpdates++;
        }
        if (needUpdates==0) return true;
        cmdCodeRecvData("FTVATEXINFO",null,RECV_TIMEOUT);
        // Field 1 is the number of rates; rate i then occupies four fields from 2+4i, and fields
        // 3, 4 and 5 of each group are read. For example, i=1 reads rate from field 7, gross sum
        // from 8 and tax from 9.
        final int count = getAnswerFieldIntNotNull(1);
        if (count<1 || count>64)
        {
            log.writeError(nox("Chybný počet sadzieb DPH %1",count));
            return false;
        }
        // The loop ends early once every pending entry has been matched, so later rates in the
        // reply are never parsed.
        for (int i=0; i<count && needUpdates>0; i++)
        {
            final BigDecimal sadzba = getAnswerFieldNumberNotNull(3+4*i);
            // Zero-rate groups are skipped because they were not counted in needUpdates.
            if (sadzba.signum()==0) continue;
            final BigDecimal sdph   = getAnswerFieldNumberNotNull(4+4*i);
            final BigDecimal dan    = getAnswerFieldNumberNotNull(5+4*i);
            if (updateVat(vats, sadzba, sdph, dan)) needUpdates--;
        }
        if (needUpdates>0) log.writeError(nox("V rekapitulácii sadzieb DPH niektoré nenulové sadzby neboli aktualizované, počet: %1",needUpdates));
        return needUpdates==0;
    }

    /**
     * Matches the first local entry with flag 'A' and the same rate. The gross sum must agree
     * exactly, or the method logs and returns false without changing anything. Otherwise the net
     * amount is derived as gross minus tax and both net and tax are taken from the module. For
     * example, gross 12.00 and tax 2.00 give net 10.00, which replaces a local 10.01/1.99. Returns
     * false if no entry has that rate.
     */
    private boolean updateVat(final List<FiskalVat> vats, final BigDecimal sadzba, final BigDecimal sdph, final BigDecimal dan) throws Exception
    {
        for (int i=0; i<vats.size(); i++)
        {
            final FiskalVat v = vats.get(i);
            if (v.flgDph!='A') continue;
            if (sadzba.compareTo(v.sadzba)!=0) continue;
            if (v.sdph.compareTo(sdph)!=0)
            {
                // Táto chyba by sa nemala objaviť, ak sa objaví, tak niečo v kóde je zlé.
                log.writeError(nox(
                    "Neočakávaná suma rekapitulácie sadzby DPH %1%,"
                        +" očakávala sa %2, vrátená %3",
                    v.sadzba,v.sdph,sdph));
                return false;
            }
            final BigDecimal bdph = sdph.subtract(dan);
            if (bdph.compareTo(v.bdph)!=0 || dan.compareTo(v.dan)!=0)
            {
                log.writeError(nox(
                    "Aktualizovaná rekapitulácia sadzby DPH %1%"
                        +" z bdph %2´a daň %3 na bdph %4 a daň %5",
                    v.sadzba,v.bdph,v.dan,bdph,dan));
                v.bdph = bdph;
                v.dan  = dan;
            }
            return true;
        }
        return false;
    }

    /**
     * Looks up a document by its UID with FTEKASAGETOKPF, whose reply uses backslash separators.
     * Field 1 (bkp) must be present; field 2 (fik) may be empty. Only id, bkp and fik are set; the
     * caller decides about docNumber and fiskalized.
     */
    private void cmdGetOkpAndUid(
        final String id,
        final FiskalDocResult res) throws Exception
    {
        cmdCodeRecvData("FTEKASAGETOKPF",id,RECV_TIMEOUT_FTEKASAGETOKPF);
        changeRecvPacketFieldSeparator('\\');
        final String bkp = getAnswerFieldStrNotNull(1);
        final String fik = getAnswerFieldStrCanNull(2);
        res.id  = id;
        res.bkp = bkp;
        res.fik = fik;
    }

    private boolean resolveExistence(
        final String id,
        final Date timeCreated,
        final FiskalDocResult res) throws Exception
    {
        // Without canExists, the UID cannot have reached the module, so the caller sends the
        // document normally.
        if (!res.canExists) return false;

        // Vygenerovaný UID doklad môže aj existovať.
        // Pokúnme sa o zistenie stavu.

        final int diffDays = TngUtilities.dateDifferenceDays(new Date(),timeCreated);
        if (diffDays>=6)
        {
            throw new Exception(x("Doklad bol vytvorený dňa %1, ubehlo viac ako 6 dní",
                TngUtilities.dateToStr(timeCreated)));
        }
        try
        {
            cmdGetOkpAndUid(id,res);
        }
        catch (final ExceptionErrorCode e)
        {
            // Error 28 is the module's "document does not exist" code from errorTexts, which means
            // the caller should print the document now; any other module error propagates.
            if (e.getErrorCode()==28) return false;
            throw e;
        }
        // The lookup does not return a document number, so the same 99999 placeholder as in
        // sendDocClose is used.
        res.canExists  = true;
        res.docNumber  = 99999;
        res.fiskalized = true;
        return true;
    }

    @Override
    public void cashIn(final FiskalDocCashInOut doc, final FiskalDocResult res) throws Exception
    {
        try
        {
            log.write(nox("Vklad, suma: %1, id: %2",doc.amount,doc.id));
            // When the module already has this UID, res is already filled and nothing is printed,
            // and the drawer stays closed.
            if (resolveExistence(doc.id,doc.created,res))
            {
                return;
            }
            // openDrawer does nothing unless a drawer is configured; it runs before any document
            // command is sent.
            openDrawer(); // Neočakávam zlyhanie
            final String headerText = createHeaderText(doc.kasa,doc.cashier,doc.created,doc.headerText);
            // The document is sent as FTUID, FTOPEN with a type code, the header, one payment
            // carrying the amount, FTOTA and then the close. cashOut differs only in the FTOPEN
            // code and the log text.
            cmdCode("FTUID",doc.id);
            cmdCode("FTOPEN","20");
            cmdText(headerText);
            sendPayment(false, doc.amount,null,null);
            cmdNumber("FTOTA",doc.amount);
            // No VAT recap update, because this document has no items.
            sendDocClose(doc.id,res,false);
        }
        catch (final Throwable e)
        {
            throw error(x("Chyba pri tlačení vkladu"),e);
        }
    }

    @Override
    public void cashOut(final FiskalDocCashInOut doc, final FiskalDocResult res) throws Exception
    {
        try
        {
            log.write(nox("Výber, suma: %1, id: %2",doc.amount,doc.id));
            if (resolveExistence(doc.id,doc.created,res))
            {
                return;
            }
            openDrawer(); // Neočakávam zlyhanie
            final String headerText = createHeaderText(doc.kasa,doc.cashier,doc.created,doc.headerText);
            cmdCode("FTUID",doc.id);
            cmdCode("FTOPEN","21");
            cmdText(headerText);
            sendPayment(false, doc.amount,null,null);
            cmdNumber("FTOTA",doc.amount);
            sendDocClose(doc.id,res,false);
        }
        catch (final Throwable e)
        {
            throw error(x("Chyba pri tlačení výberu"),e);
        }
    }

    @Override
    public void invoice(final FiskalDocInvoice doc, final FiskalDocResult res) throws Exception
    {
        try
        {
            log.write(nox("Úhrada faktúry, suma: %1, id: %2",
                doc.amountWithRound, doc.id));
            if (resolveExistence(doc.id, doc.created, res)) return;
            // A paragon document cannot be mailed. This is checked before the drawer opens or any
            // command is sent, so a rejected document leaves the module untouched.
            final boolean paragon = doc.isParagon();
            if (paragon && !TngUtilities.isEmpty(doc.mailRecipients))
            {
                throw new Exception(x("Doklad podľa paragónu nemôže byť odoslaný mailom"));
            }
            openDrawer(); // Neočakávam zlyhanie
            // The payment amount passes through fixDecimals with two decimals. Its sign selects a
            // normal or a storno document: for example, -50.00 opens with code "11", sends 50.00
            // as both FITEMA and FTOTA, and has sendPayments negate each payment.
            final BigDecimal amountPure = fixDecimals(x("Úhrada faktúry"),doc.amountPure,2);
            final boolean stornoDoklad = amountPure.signum()<0;
            final BigDecimal amountPureAbs = amountPure.abs();
            final String headerText = createHeaderText(doc.kasa,doc.cashier,doc.created,doc.headerText);
            cmdCode("FTUID",doc.id);
            if (!TngUtilities.isEmpty(doc.mailRecipients)) cmdCode("FTEKASAEMAIL",doc.mailRecipients);
            cmdCode("FTUID",doc.id);
            // The invoice number is cut to 30 characters as the reference; a null or empty number
            // sends nothing.
            cmdLine("FTREFNR",doc.faktura,30);
            cmdCode("FTOPEN",stornoDoklad ? "11" : "10");
            cmdText(headerText);
            if (paragon) sendParagon(doc.paragonCdok,doc.paragonDate);
            // The whole payment is one item on the reserved invoice VAT index, with the invoice
            // number, cut to 42 characters, as its text.
            cmdNumber("FITEMA",amountPureAbs);
            cmdLine("FITEMT",doc.faktura,42);
            cmdInt("FITEMV",VAT_INDEX_INVOICE);
            cmdNumber("FTOTA",amountPureAbs);
            // Payments must add up to amountWithRound. The check runs after all payments have been
            // sent but before sendDocClose, so a mismatch leaves the document unclosed.
            sendPayments(stornoDoklad,doc.pays,doc.amountWithRound,doc.amountRound);
            sendDocClose(doc.id,res,false);
        }
        catch (final Throwable e)
        {
            throw error(x("Chyba pri tlačení úhrady faktúry"), e);
        }
    }

    @Override
    public void voucher(final FiskalDocVoucher doc, final boolean noPrint, final FiskalDocResult res) throws Exception
    {
        try
        {
            log.write(nox("Účtenka, suma: %1, id: %2",
                doc.amountWithRound,doc.id));
            // The VAT recap is built before resolveExistence, so res.vats is filled even when the
            // document already exists and nothing is printed.
            res.vats = vatsFromItems(doc.items);
            if (resolveExistence(doc.id, doc.created, res)) return;
            final boolean paragon = doc.isParagon();
            if (paragon && !TngUtilities.isEmpty(doc.mailRecipients))
            {
                throw new Exception(x("Doklad podľa paragónu nemôže byť odoslaný mailom"));
            }
            openDrawer(); // Neočakávam zlyhanie
            final String headerText = createHeaderText(doc.kasa,doc.cashier,doc.created,doc.headerText);
            cmdCode("FTUID",doc.id);
            if (!TngUtilities.isEmpty(doc.mailRecipients)) cmdCode("FTEKASAEMAIL",doc.mailRecipients);
            // A sales receipt opens with code "0". The items are sent, then FTOTA with amountPure,
            // and then payments checked against amountWithRound, which includes rounding.
            cmdCode("FTOPEN","0");
            cmdText(headerText);
            if (paragon) sendParagon(doc.paragonCdok,doc.paragonDate);
            sendItems(doc.items);
            cmdNumber("FTOTA",doc.amountPure);
            sendPayments(false,doc.pays,doc.amountWithRound,doc.amountRound);
            // The footer is sent after the payments and before FTCLOSE; sendDocClose(true) then
            // compares the recap with the module's own figures.
            cmdSetFooter(doc.footerText);
            sendDocClose(doc.id, res, true);
        }
        catch (final Throwable e)
        {
            throw error(x("Chyba pri tlačení účtenky"),e);

        }
    }

    /**
     * Adds each item's price into the recap by rate and VAT flag through FiskalVat.addSdph, then
     * sorts the list.
     */
    private List<FiskalVat> vatsFromItems(final List<FiskalItem> items) throws Exception
    {
        final List<FiskalVat> vats = new ArrayList<>();
        for (int i=0; i<items.size(); i++)
        {
            final FiskalItem item = items.get(i);
            FiskalVat.addSdph(vats,item.price,item.vatRate,item.flgVat);
        }
        FiskalVat.sort(vats);
        return vats;
    }

    /**
     * Items flagged as discounts go straight to sendItemDiscount. An item whose original unit
     * price is higher than its sold price is split in two. Every other item is routed by its eKasa
     * category.
     */
    private void sendItems(final List<FiskalItem> items) throws Exception
    {
        for (int i=0; i<items.size(); i++)
        {
            final FiskalItem item = items.get(i);
            if (item.isDiscount)
            {
                sendItemDiscount(item);
            }
            else
            {
                if (needExpand(item))
                {
                    // Položka so zľavnenou cenou sa posiela ako položka
                    // s pôvodnou cenou a samostatná zľava.
                    sendItemExpand(item);
                }
                else
                {
                    sendItemSingle(item);
                }
            }
        }
    }

    /**
     * Items with an eKasa category, and items with a zero original price, are never split.
     * Opposite signs on the two prices throw. The prices are compared as absolute values rounded
     * to two decimals: 2.50 against 2.00 splits, while 1.999 against 2.00 (both 2.00) does not.
     */
    private boolean needExpand(final FiskalItem item) throws Exception
    {
        if (item.ekasaKtg!=0 /* Položka má eKasa kategóriu */) return false;
        BigDecimal orig = item.unitPriceOrig;
        BigDecimal price = item.unitPrice;
        if (orig.signum()==0) return false;
        if (orig.signum()!=price.signum()) throw new Exception(x(
            "Nesúhlasí znamienko jednotkovej ceny %1 so zľavnenou cenou %2",
            TngUtilities.numberToString(orig),
            TngUtilities.numberToString(price)));
        orig = orig.abs().setScale(2,RoundingMode.HALF_UP);
        price = price.abs().setScale(2,RoundingMode.HALF_UP);
        return orig.compareTo(price)>0;
    }

    /**
     * Sends the item at its original price plus a separate discount item. For example, original
     * 2.50 at quantity 3 gives priceO 7.50; with item.price 6.00 the discount is -1.50, named with
     * downRate when it is known.
     */
    private void sendItemExpand(final FiskalItem item) throws Exception
    {
        final BigDecimal orig = item.unitPriceOrig;
        final BigDecimal priceO = orig.multiply(item.quantity).setScale(2,RoundingMode.HALF_UP);
        final FiskalItem fi = new FiskalItem(item.name,item.unit,item.quantity,
            item.ekasaKtg,item.ekasaOrigdok,orig,orig,priceO,null,item.vatRate,item.flgVat);
        sendItemSingle(fi);
        String name = nox("Zľava");
        if (item.downRate!=null) name = nox("Zľava %1%",TngUtilities.numberToString(item.downRate));
        // The discount keeps the item's VAT rate, flag and original document, so it is booked on
        // the same VAT index, and as a correction when an original document is given.
        final BigDecimal priceD = item.price.subtract(priceO);
        final FiskalItem discount = new FiskalItem(name,BigDecimal.ONE,item.ekasaOrigdok,priceD,priceD,
            item.vatRate,item.flgVat);
        sendItemDiscount(discount);
    }

    /**
     * Category '\0' means a plain item; 'A', 'B' and 'C' each have their own handler; any other
     * character throws before anything is sent for the item.
     */
    private void sendItemSingle(final FiskalItem item) throws Exception
    {
        final char ktg = item.ekasaKtg;
        if (ktg=='\0')
        {
            sendItemNormal(item);
        }
        else if (ktg=='A')
        {
            sendItemContainer(item);
        }
        else if (ktg=='B')
        {
            sendItemDiscount(item);
        }
        else if (ktg=='C')
        {
            sendItemAdvance(item);
        }
        else
        {
            throw new Exception(x("Neznámy typ eKasa kategórie %1 položky %2",ktg,item.name));
        }
    }

    /**
     * A plain item with a negative price must reference an original document; without one it
     * throws rather than being sent as a sale.
     */
    private void sendItemNormal(final FiskalItem item) throws Exception
    {
        if (item.ekasaOrigdok!=null)
        {
            // Stornovaná položka (sčasti)
            sendItem(Type.CORRECTION, item);
        }
        else
        {
            if (item.price.signum()<0) throw new Exception(x("Položka %1 nemá zadaný originálny doklad",item.name));
            sendItem(Type.POSITIVE, item);
        }
    }

    /**
     * The three category handlers share one rule: an original document makes the item a
     * CORRECTION, otherwise a non-negative price is a POSITIVE sale and a negative price uses the
     * category's own type.
     */
    private void sendItemContainer(final FiskalItem item) throws Exception
    {
        if (item.ekasaOrigdok!=null)
        {
            // Stornovaná položka (sčasti)
            sendItem(Type.CORRECTION, item);
        }
        else
        {
            if (item.price.signum()>=0)
            {
                sendItem(Type.POSITIVE, item);
            }
            else
            {
                sendItem(Type.CONTAINER, item);
            }
        }
    }

    private void sendItemDiscount(final FiskalItem item) throws Exception
    {
        if (item.ekasaOrigdok!=null)
        {
            // Stornovaná položka (sčasti)
            sendItem(Type.CORRECTION, item);
        }
        else
        {
            if (item.price.signum()>=0)
            {
                sendItem(Type.POSITIVE, item);
            }
            else
            {
                sendItem(Type.DISCOUNT, item);
            }
        }
    }

    private void sendItemAdvance(final FiskalItem item) throws Exception
    {
        if (item.ekasaOrigdok!=null)
        {
            // Stornovaná položka (sčasti)
            sendItem(Type.CORRECTION, item);
        }
        else
        {
            if (item.price.signum()>=0)
            {
                sendItem(Type.POSITIVE, item);
            }
            else
            {
                sendItem(Type.ADVANCE, item);
            }
        }
    }

    /**
     * Each code is sent as the FITEMH value, which is the type field of an item.
     */
    public enum Type
    {
        POSITIVE  ("K" ),
        CONTAINER ("VO"),
        CORRECTION("O" ),
        DISCOUNT  ("Z" ),
        ADVANCE   ("OZ");
            public final String code;
        Type(String code)
        {
            this.code = code;
        }
    }

    /**
     * Checks the decimal limits and rejects VAT flag 'B', then resolves the VAT index. A zero-rate
     * category 'A' item takes the reserved invoice index; every other item must match a loaded
     * rate. Fields go in a fixed order ending with FITEMV. FITEMO is skipped when there is no
     * original document, and FITEML is sent only on Android for a zero-rate container with
     * positive quantity.
     */
    private void sendItem(
        final Type type,
        final FiskalItem item) throws Exception
    {
        checkMaxDecimals(x("Množstvo"),item.quantity,QUANTITY_MAX_DECIMALS);
        checkMaxDecimals(x("Cena"),item.unitPrice,UNITPRICE_MAX_DECIMALS);
        checkMaxDecimals(x("Suma"),item.price,2);
        if (item.flgVat=='B') throw new Exception(x("Prenos DPH nie je v predaji na účtenku povolený"));
        final BigDecimal vatRate = item.getVatRateByFlg();
        final boolean vo = item.ekasaKtg=='A' && vatRate.signum()==0;
        final int vatIndex;
        if (vo)
        {
            vatIndex = VAT_INDEX_INVOICE;
        }
        else
        {
            vatIndex = findVatIndex(vatRate);
            if (vatIndex<1) throw new Exception(x("DPH sadzba %1% nenájdená v fiškálnom module", vatRate));
        }
        cmdNumber("FITEMA", item.price);
        cmdNumber("FITEMP", item.unitPrice);
        // Line breaks in the name become spaces so the whole name goes as one item text of at most
        // 42 characters.
        cmdLine("FITEMT", item.name.replace('\n', ' '), 42);
        cmdNumber("FITEMQ",item.quantity);
        cmdLine("FITEMU",item.unit, 9);
        cmdLine("FITEMO", item.ekasaOrigdok,44);
        cmdCode("FITEMH",type.code);
        if (isAndroid && vo && item.quantity.signum()>0) cmdCode("FITEML","1");
        cmdInt("FITEMV",vatIndex);
    }

    //
    // Operácie s dokladmi:
    //

    @Override
    public void copyLastDocument() throws Exception
    {
        try
        {
            log.write(nox("Tlač kópie posledného dokladu"));
            // Sends only the FDCOPY code and expects a bare ACK.
            cmdSimple("FDCOPY");
        }
        catch (final Throwable e)
        {
            throw error(x("Chyba pri tlačení kópie posledného dokladu"),e);
        }
    }


    @Override
    public void copyAnyDocument(
        final Date created,
        final int docNumber,
        final String id) throws Exception
    {
        notImplemented(nox("Tlač kópie dokladu"));
    }

    @Override
    public boolean canResendMail()
    {
        return false;
    }

    @Override
    public void resendMail(
        final String recipients,
        final String kasa,
        final int cdok,
        final Date created,
        final String id,
        final String faktura) throws Exception
    {
        notImplemented(x("Opätovné odoslanie dokladu na mail"));
    }

    //
    // Ostatné funkcie:
    //

    @Override
    public boolean canOpenDrawer()
    {
        return drawer;
    }

    @Override
    public void openDrawer() throws Exception
    {
        if (!drawer) return;
        // Any failure of the signal command is wrapped with a drawer-specific message; callers in
        // the document methods let it propagate into their own error wrapping.
        try { cmdCode("FTSIGNAL","2"); }
        catch (final Throwable e) { throw new Exception(x("Chyba pri otváraní zásuvky"),e); }
    }

    @Override
    public String checkConnection() throws Exception
    {
        notImplemented(nox("Test pripojenia"));
        return null;
    }

    @Override
    public void printText(final String kasa, final String cashier, final String text, final int flags) throws Exception
    {
        try
        {
            log.write(nox("Nefiškálny doklad"));
            // Bit 0 asks for the drawer and bit 1 for the header; flags 3 asks for both.
            // openDrawer still checks the drawer field, so bit 0 has an effect only when a drawer
            // is configured.
            boolean drawer = (flags&1)!=0;
            boolean header = (flags&2)!=0;
            if (drawer) openDrawer(); // Neočakávam zlyhanie
            // Non-fiscal text has no caller-supplied id, so a random 30-character UID is sent. The
            // document ends with a plain FTCLOSE, without FTDOCINFO and without a result.
            cmdCode("FTUID",TngUtilities.randomString(30));
            cmdCode("FTOPEN","30");
            if (header)
            {
                final String headerText = createHeaderText(kasa,cashier,null,null);
                cmdText(headerText);
            }
            cmdText(text);
            cmdFtclose();
        }
        catch (final Throwable e)
        {
            throw error(x("Chyba pri tlačení nefiškálneho dokladu"),e);
        }
    }

    //
    // Pomocné prostriedky:
    //

    private static final SimpleDateFormat sdfYYYYMMDDHHMM = new SimpleDateFormat("yyyyMMddHHmm");

    /**
     * Sends the paragon's number and then its date; voucher and invoice call it right after the
     * header and before any item.
     */
    private void sendParagon(final int paragonCdok, final Date paragonDate) throws Exception
    {
        cmdInt("FTEKASADOCNR",paragonCdok);
        cmdCode("FTEKASADOCDT",sdfYYYYMMDDHHMM.format(paragonDate));
    }

    /**
     * Sends each payment in list order. The rounding amount is attached only to the first payment
     * of type '$', and a document without one sends no rounding. The sum is compared with total
     * using compareTo after all payments are sent: pays 10.00 and 5.00 pass for a total of 15.00
     * but throw for 15.05.
     */
    private void sendPayments(
        final boolean stornoDoklad,
        final List<FiskalPay> pays,
        final BigDecimal total,
        final BigDecimal round) throws Exception
    {
        boolean zaokrNeed = round!=null;
        BigDecimal sum = BigDecimal.ZERO;
        for (int i=0; i<pays.size(); i++)
        {
            final FiskalPay p = pays.get(i);
            sum = sum.add(p.amount);
            BigDecimal zaokr = null;
            if (zaokrNeed && p.type=='$')
            {
                zaokrNeed = false;
                zaokr = round;
            }
            sendPayment(stornoDoklad,p.amount,p.descritpion,zaokr);
        }
        if (total.compareTo(sum)!=0) throw new Exception(x(
            "Suma platieb %1 sa nerovná sume dokladu %2",
            TngUtilities.numberToString(sum),
            TngUtilities.numberToString(total)));
    }
    
    /**
     * For a storno document, both the amount and the rounding are negated here, so callers always
     * pass positive values. FPAYA is always the last command of a payment.
     */
    private void sendPayment(
        final boolean stornoDoklad,
        BigDecimal amount,
        final String description,
        BigDecimal zaokr) throws Exception
    {
        if (stornoDoklad)
        {
            amount = amount.negate();
            if (zaokr!=null) zaokr = zaokr.negate();
        }
        if (description!=null && !description.isEmpty())
        {
            // As used here, wrapSpecial leaves the leading lines of the description in
            // wrappedLines and returns the last one; the leading lines are sent as FTEXT and the
            // last as the payment's FPAYR label.
            final String lastLine = TngUtilities.wrapSpecial(wrappedLines, description, width, 34);
            for (int i=0; i<wrappedLines.size(); i++) cmdLine("FTEXT",wrappedLines.get(i),width);
            cmdLine("FPAYR",lastLine,width);
        }
        else if (isAndroid)
        {
            cmdLine("FPAYR",nox("Suma"),width);
        }
        // FPAYI "4" is the code used when there is no rounding; with rounding, FPAYI "1" is sent
        // followed by FPAYD carrying the rounding amount.
        if (zaokr==null || zaokr.signum()==0)
        {
            cmdCode("FPAYI","4");
        }
        else
        {
            cmdCode("FPAYI","1");
            cmdNumber("FPAYD",zaokr);
        }
        cmdNumber("FPAYA",amount);
    }

    //
    // Komunikácia:
    //

    private TngSocket socket;

    /**
     * data holds the command payload, pckSend the framed request and pckRecv the reply as length
     * bytes, data and checksum. All three are reused by every command.
     */
    private final TngBytes pckSend  = new TngBytes(256,2048);
    private final TngBytes pckRecv  = new TngBytes(256,2048);
    private final TngBytes data     = new TngBytes(256,2048);

    /**
     * A request starts with START twice. A reply of a single data byte equal to ACK means success.
     */
    private static final char START = 1;
    private static final char ACK   = 6;

    private static HashMap<Integer,String> errorTexts;

    /**
     * The largest payload that addWord can encode in the two-byte length field.
     */
    private static final int MAX_WORD = 65535;
    /**
     * Line feed separates reply fields; createHeaderText also uses it to separate header lines.
     */
    private static final char FS = 10;

    //
    // Socket:
    //

    private void socketOpen() throws Exception
    {
        log.write(nox("Otvorenie pripojenia: %1:%2",host,port));
        // Replaces the current socket reference; open() pairs every socketOpen with a socketClose
        // in its finally block.
        socket = new TngSocket(host,port,CONNECTION_TIMEOUT);
    }

    private void socketClose()
    {
        // A null socket means no connection is open, so repeated calls are harmless.
        if (socket==null) return;
        try
        {
            // Close errors are only logged, so a socketClose in a finally block cannot hide the
            // exception that led there; the reference is cleared only after a successful close.
            log.write(nox("Zatvorenie pripojenia"));
            socket.close();
            socket = null;
        }
        catch (final Throwable e)
        {
            TngUtilities.exceptionLog(e);
        }
    }

    //
    // Packet functions:
    //

    private void sendPacket() throws Exception
    {
        // Frames the current data buffer. For example, "FDCOPY" becomes 1, 1, 0, 6, the six
        // command bytes, and the XOR of those six bytes.
        pckSend.clear();
        pckSend.add(START);   // 1
        pckSend.add(START);   // byte[1] Vždy jednotka
        addWord(pckSend,data.length()); // word Dĺžka dát
        pckSend.add(data);    // byte[n] Dáta
        final int crc = calcCrc(data,0,data.length());
        pckSend.add(crc);     // byte Kontrolný súčet
        log.writeDataSend(pckSend);
        socket.sendAndFlush(pckSend);
    }

    private int calcCrc(final TngBytes bytes, final int offset, final int length)
    {
        // XOR of the data bytes only; the START and length bytes are not included. Data 0x41, 0x42
        // gives 0x03.
        int crc = 0;
        for (int i=0; i<length; i++) crc ^= bytes.charAt(offset+i);
        return crc;
    }

    private void recvAnswerPacket(final int timeout) throws Exception
    {
        try
        {
            // A reply has no START bytes. It begins with a big-endian data length, followed by
            // that many data bytes and one checksum byte, so pckRecv ends up holding length+3
            // bytes.
            pckRecv.clear();
            readCharsToPacket(2, timeout); // Počet dátových bytov
            // For example, length bytes 0 and 1 give a one-byte reply, typically ACK or an error
            // code, so two more bytes are read.
            final int length = pckRecv.charAt(0)*256 + pckRecv.charAt(1);
            readCharsToPacket(length+1, 5000); // dáta a crc
            // An empty reply is rejected only after its checksum byte has been consumed, so no
            // unread byte is left on the socket.
            if (length<1) throw new Exception(x("Vrátená odpoveď nemá žiadne dáta"));
            final int crc = calcCrc(pckRecv,2,length);
            if (crc!=pckRecv.charAt(2+length)) throw new Exception(x("Nesedí CRC"));
        }
        finally
        {
            // The received bytes are logged even when reading or the checksum fails, so a broken
            // reply can be inspected.
            log.writeDataRecv(pckRecv);
        }
    }

    private void checkAnswerAck() throws Exception
    {
        // Data length is the packet length minus the two length bytes and the checksum. Exactly
        // one byte is expected, and any byte other than ACK is raised as ExceptionErrorCode
        // carrying that code.
        final int length = pckRecv.length()-3;
        if (length<1) throw new Exception(x("Vrátená odpoveď nemá žiadne dáta"));
        if (length>1) throw new Exception(x("Fiškálny modul vrátil dáta, očakávalo sa ACK"));
        final int retCode = pckRecv.charAt(2);
        if (retCode==ACK) return;
        final String errorText = getErrorText(retCode);
        final String h = x("Fiškálny modul vrátil chybu %1: %2",retCode,errorText);
        throw new ExceptionErrorCode(h,retCode);
    }

    /**
     * Accepts any reply of two or more data bytes as data. A single-byte reply must be ACK; any
     * other single byte is the module's error code.
     */
    private void checkAnswerData() throws Exception
    {
        final int length = pckRecv.length()-3;
        if (length<1) throw new Exception(x("Vrátená odpoveď nemá žiadne dáta"));
        if (length>1) return;
        final int retCode = pckRecv.charAt(2);
        if (retCode==ACK) return;
        final String errorText = getErrorText(retCode);
        final String h = x("Fiškálny modul vrátil chybu %1: %2",retCode,errorText);
        throw new ExceptionErrorCode(h,retCode);
    }

    private void readCharsToPacket(final int count, final int timeout) throws Exception
    {
        try
        {
            // The timeout applies to each character separately, so a long reply is not bounded by
            // one total time.
            for (int i=0; i<count; i++) socket.recvChar(pckRecv,timeout);
        }
        catch (final SocketTimeoutException e)
        {
            // A timeout is reported as the module not responding; every other read failure gets a
            // generic read error message, with the cause kept.
            throw new Exception(x("Fiškálny modul %1 neodpovedá",NAME),e);
        }
        catch (final Throwable e)
        {
            throw new Exception(x("Chyba pri čítaní z fiškálneho modulu %1",NAME),e);
        }
    }

    private String getErrorText(final int retCode)
    {
        // Built on first use and shared by all instances; codes missing from the table get a
        // generic "unknown" text.
        if (errorTexts==null)
        {
            errorTexts = new HashMap<>(41);
            errorTexts.put(  1,nox("Chýba papier"));
            errorTexts.put(  2,nox("Chyba tlačiarne"));
            errorTexts.put(  3,nox("Chyba FM alebo funkciu nie je možné vykonať"));
            errorTexts.put(  4,nox("Chyba komunikácie"));
            errorTexts.put(  5,nox("Zrušený posledný doklad"));
            errorTexts.put(  6,nox("OK"));
            errorTexts.put(  7,nox("Treba vykonať dennú uzávierku"));
            errorTexts.put(  8,nox("Treba otvoriť obchodný deň"));
            errorTexts.put( 10,nox("Chyba pri nastavovaní času"));
            errorTexts.put( 11,nox("Čas už bol nastavený"));
            errorTexts.put( 12,nox("Príkaz nie je povolený"));
            errorTexts.put( 13,nox("Chyba príkazu master reset"));
            errorTexts.put( 14,nox("Denná uzávierka sa môže vykonať len raz za deň"));
            errorTexts.put( 15,nox("Súčet položiek sa nerovná sume totálu"));
            errorTexts.put( 16,nox("Prebieha platba kartou"));
            errorTexts.put( 17,nox("Platba kartou bola akceptovaná"));
            errorTexts.put( 18,nox("Platba kartou bola zamietnutá"));
            errorTexts.put( 20,nox("Chyba fiškalizácie"));
            errorTexts.put( 27,nox("Neplatný index DPH"));
            errorTexts.put( 28,nox("Doklad neexistuje"));
            errorTexts.put( 29,nox("Dennú uzávierku nie je možné vykonať v testovacom móde"));
            errorTexts.put( 36,nox("Neplatná nebo chýbajúca suma dokladu"));
            errorTexts.put( 37,nox("Ekasa je zablokovaná chybným dokladom"));
            errorTexts.put( 42,nox("Ekasa je zablokovaná iným chybným dokladom"));
            errorTexts.put( 43,nox("Neplatné číslo zákazníka"));
            errorTexts.put( 44,nox("Neplatné ID vrátenia položky"));
            errorTexts.put( 45,nox("Neplatný text položky"));
            errorTexts.put( 46,nox("Neplatné referenčné číslo"));
            errorTexts.put( 47,nox("Neplatný parameter paragonu"));
            errorTexts.put(176,nox("Prebieha odosielanie dokladov na FSSR"));
            errorTexts.put(177,nox("Problém s CHDÚ alebo certifikát je už neplatný"));
            errorTexts.put(178,nox("Zastavuje sa odosielanie dokladov OFFLINE fronty na FSSR"));
            errorTexts.put(179,nox("Doklad je príliš veľký, nedá sa odoslať na FSSR"));
            errorTexts.put(180,nox("Kupón sa nedá uplatniť"));
            errorTexts.put(181,nox("Chybné údaje pre príkaz FTGETPRN"));
            errorTexts.put(182,nox("Nie je nastavená poloha"));
            errorTexts.put(183,nox("Neplatný kód obsluhy (PIN) pre návrat na kartu"));
            errorTexts.put(184,nox("Neplatný doklad nesmie obsahovať ID zákazníka"));
            errorTexts.put(185,nox("Doklad predaja nemá žiadnu položku"));
            errorTexts.put(186,nox("Zľava na položku je chybná"));
            errorTexts.put(187,nox("Chyba licencie zaokrúhlenia"));
        }
        String h = errorTexts.get(retCode);
        if (h==null) h = nox("Text chyby nie je známy");
        // For the two blocking codes, another command is sent to fetch details. This overwrites
        // data and pckRecv, which is possible because the return code has already been read from
        // the reply.
        if (retCode==37 || retCode==42)
        {
            // Načítanie informácií o doklade, ktorý blokuje fiškál.
            h += ", "+loadBlockedDetail();
        }
        return h;
    }

    /**
     * Returns text in every case: any failure of the FTERRUID query is logged and replaced by a
     * fallback text, so the original module error is still reported.
     */
    private String loadBlockedDetail()
    {
        try
        {
            cmdCodeRecvData("FTERRUID",null,RECV_TIMEOUT);
            changeRecvPacketFieldSeparator('\\');
            final String fik = getAnswerFieldStrCanNull(1);
            final String err = getAnswerFieldStrCanNull(2);
            return x("doklad %1 má chybu %2",fik,err);
        }
        catch (final Throwable e)
        {
            log.writeError(e);
            return x("chyba pri zisťovaní dôvodu zablokovania");
        }
    }

    private void changeRecvPacketFieldSeparator(final char separator) throws Exception
    {
        // Only the data bytes are rewritten: the two length bytes and the final checksum are
        // skipped. Callers run this after the checksum check has passed.
        for (int i=2; i<pckRecv.length()-1; i++)
        {
            if (pckRecv.charAt(i)==separator) pckRecv.set(i,FS);
        }
    }

    private void addWord(final TngBytes bytes, final int value) throws Exception
    {
        // Values outside 0..65535 do not fit in two bytes and are rejected. 300 is written as 1
        // and 44.
        if (value<0 || value>MAX_WORD)
        {
            throw new Exception(x("Číslo %1 je mimo rozsah 0..%2",value,MAX_WORD));
        }
        final int hi = value >> 8;
        final int lo = value & 255;
        bytes.add((char)hi);
        bytes.add((char)lo);
    }

    private String getAnswerFieldStrCanNull(final int field) throws Exception
    {
        // Fields are numbered from 1 and counted across the data bytes, starting after the length
        // bytes and ending before the checksum. With data "A\nB\nC", field 2 is "B". Asking for
        // more fields than the reply has throws; the text is decoded as Windows-1250 and may come
        // back null.
        int b = 2;
        final int n = pckRecv.length()-1;
        int f = field-1;
        while (b<n && f>0) { if (pckRecv.charAt(b)==FS) f--; b++; }
        if (f!=0) throw new Exception(x("Prijatá odpoveď neobsahuje %1. pole",field));
        int e = b;
        while (e<n) { if (pckRecv.charAt(e)==FS) break; e++; }
        return pckRecv.substringOrNull(b,e,TngUtilities.WINDOWS1250);
    }

    private String getAnswerFieldStrNotNull(final int field) throws Exception
    {
        final String h = getAnswerFieldStrCanNull(field);
        if (h==null) throw new Exception(x("Prijatá odpoveď neobsahuje hodnotu pre %1. pole",field));
        return h;
    }

    private BigDecimal getAnswerFieldNumberNotNull(final int field) throws Exception
    {
        // Parses with the BigDecimal string constructor, so the module must send a plain decimal;
        // parse errors are reported with the field number and the raw text.
        final String h = getAnswerFieldStrNotNull(field);
        try { return new BigDecimal(h); }
        catch (final Exception e) { throw new Exception(x("Prijatá odpoveď neobsahuje číslo pre %1. pole (%2)",field,h)); }
    }

    private int getAnswerFieldIntNotNull(final int field) throws Exception
    {
        final String h = getAnswerFieldStrNotNull(field);
        try { return Integer.parseInt(h); }
        catch (final Exception e) { throw new Exception(x("Prijatá odpoveď neobsahuje celé číslo pre %1. pole (%2)",field,h)); }
    }

    //
    // Příkazy:
    //

    private void cmdCodeRecvData(
        final String cmd,
        final String value,
        final int timeout) throws Exception
    {
        // The value is appended directly after the command code with no separator, so FTUID with
        // id "X1" is sent as "FTUIDX1". The reply may be either data or a bare ACK.
        data.clear();
        data.add(cmd);
        if (value!=null) data.add(value);
        sendPacket();
        recvAnswerPacket(timeout);
        checkAnswerData();
    }

    private void cmdSimple(final String cmd) throws Exception
    {
        // Every command helper rebuilds the shared data buffer from scratch, so an earlier
        // command's payload never leaks into the next one.
        data.clear();
        data.add(cmd);
        sendPacket();
        recvAnswerPacket(RECV_TIMEOUT);
        checkAnswerAck();
    }

    private void cmdCode(final String cmd, final String value) throws Exception
    {
        data.clear();
        data.add(cmd);
        data.add(value);
        sendPacket();
        recvAnswerPacket(RECV_TIMEOUT);
        checkAnswerAck();
    }

    /**
     * Sends the decimal text of the value; cmdInt("FITEMV",5) sends "FITEMV5".
     */
    private void cmdInt(final String cmd, final int value) throws Exception
    {
        data.clear();
        data.add(cmd);
        data.add(Integer.toString(value));
        sendPacket();
        recvAnswerPacket(RECV_TIMEOUT);
        checkAnswerAck();
    }

    private void cmdNumber(final String cmd, final BigDecimal value) throws Exception
    {
        data.clear();
        data.add(cmd);
        // BigDecimal.toString keeps the value's scale, so 2.50 is sent as "2.50"; very small or
        // very large values could appear in exponent form.
        data.add(value.toString());
        sendPacket();
        recvAnswerPacket(RECV_TIMEOUT);
        checkAnswerAck();
    }

    private void cmdFtclose() throws Exception
    {
        // Same as cmdSimple except for the much longer receive timeout needed while the module
        // closes the document.
        data.clear();
        data.add("FTCLOSE");
        sendPacket();
        recvAnswerPacket(RECV_TIMEOUT_FTCLOSE);
        checkAnswerAck();
    }

    /**
     * Shared wrap buffer: cmdText, cmdSetFooter and sendPayment each refill it, so a line list
     * must be used fully before the next of these calls.
     */
    private final ArrayList<String> wrappedLines = new ArrayList<>();

    private void cmdText(final String text) throws Exception
    {
        // Each wrapped line of at most width characters is a separate FTEXT packet encoded as
        // Windows-1250; lines starting with "<ean>" are dropped.
        TngUtilities.strWrap(wrappedLines,text,width);
        for (int i=0; i<wrappedLines.size(); i++)
        {
            final String line = wrappedLines.get(i);
            if (line.startsWith("<ean>")) continue; // EAN priamo nepodporuje.
            data.clear();
            data.add("FTEXT");
            data.add(line.getBytes(TngUtilities.WINDOWS1250));
            sendPacket();
            recvAnswerPacket(RECV_TIMEOUT);
            checkAnswerAck();
        }
    }

    private void cmdSetFooter(final String footer) throws Exception
    {
        TngUtilities.strWrap(wrappedLines,footer,width);
        final int footerMaxLines = 9;
        for (int r=0; r<wrappedLines.size() && r<footerMaxLines; r++)
        {
            data.clear();
            data.add("FTFOOTER");
            data.add(Integer.toString(r+1));
            final String line = wrappedLines.get(r);
            data.add(line.getBytes(TngUtilities.WINDOWS1250));
            sendPacket();
            recvAnswerPacket(RECV_TIMEOUT);
            checkAnswerAck();
        }
    }

    private void cmdLine(
        final String cmd,
        String line,
        final int maxlength) throws Exception
    {
        // A null or empty value sends no packet at all, so optional fields such as FITEMO or
        // FTREFNR are simply left out.
        if (line==null || line.isEmpty()) return;
        // The value is cut to maxlength characters before encoding, so a longer value does not
        // cause an error.
        line = TngUtilities.strLeft(line,maxlength);
        data.clear();
        data.add(cmd);
        data.add(line.getBytes(TngUtilities.WINDOWS1250));
        sendPacket();
        recvAnswerPacket(RECV_TIMEOUT);
        checkAnswerAck();
    }

    private void loadSettings() throws Exception
    {
        try
        {
            log.write(nox("Načítanie nastavenia"));
            // From the FRINFO reply, field 1 is the serial number and field 13 is the firmware
            // version.
            cmdCodeRecvData("FRINFO",null,RECV_TIMEOUT);
            serialNumber = getAnswerFieldStrNotNull(1);
            log.write(nox("Sériové číslo: %1",serialNumber));
            // Rozpoznanie, či je Android, na základe sériového čísla.
            isAndroid = serialNumber.startsWith("N") || (serialNumber.length()>10
                && serialNumber.charAt(5)=='A'
                && serialNumber.charAt(6)=='8');
            // Android devices print 34 characters per line and all others 42. This also sets the
            // length of the header separator and the wrapping of text and payment descriptions.
            width = isAndroid ? 34 : 42;
            firmwareVersion = getAnswerFieldStrNotNull(13);
            log.write(nox("Verzia firmware: %1",firmwareVersion));
            if (isAndroid)
            {
                log.write(nox("Zariadenie typu Android, " +
                               "príkaz FTEKASASENDCMD nie je podporovaný"));
            }
            else
            {
                // Nastavenie offline odosielania dokladov:
                // Povolím iba jeden príkaz. (FTDOCINFO)
                log.write(nox("Nastavenie offline odosielania dokladov na FTDOCINFO"));
                // Sent only to non-Android devices, which according to the log message support
                // this command; it allows only FTDOCINFO for offline sending.
                cmdCode("FTEKASASENDCMD","FTDOCINFO");
            }
        }
        catch (final Throwable e)
        {
            throw new Exception(nox("Chyba pri načítaní nastavenia"),e);
        }
    }

    private void loadVatLayers() throws Exception
    {
        try
        {
            log.write(nox("Načítanie sadzieb DPH"));
            // Field 1 is the rate count (1 to 64); rate i then has its module index in field 2+2i
            // and its rate in field 3+2i, so i=2 reads fields 6 and 7.
            cmdCodeRecvData("FRVATINFO",null,RECV_TIMEOUT);
            final int count = getAnswerFieldIntNotNull(1);
            if (count<1 || count>64)
            {
                throw new Exception(nox("Chybný počet sadzieb DPH %1",count));
            }
            vatLayers = new VatLayer[count];
            for (int i=0; i<count; i++)
            {
                final int index = getAnswerFieldIntNotNull(2+2*i);
                BigDecimal rate = getAnswerFieldNumberNotNull(3+2*i);
                rate = TngUtilities.shrinkDecimals(rate,0);
                String h = nox("%1. %2%",index,TngUtilities.numberToString(rate));
                if (index==VAT_INDEX_INVOICE) h+=nox(" pre úhradu faktúry");
                log.write(h);
                // A non-zero rate on the reserved invoice index fails the whole load, and with it
                // open(), because invoices and zero-rate containers are booked on that index.
                if (index==VAT_INDEX_INVOICE && rate.signum()!=0) throw new Exception(nox(
                    "Pre index %1 (úhrada faktúry) je sadzba DPH %2%, očákava sa 0%",
                    VAT_INDEX_INVOICE,TngUtilities.numberToString(rate)));
                // Entries are kept in reply order; findVatIndex returns the stored module index,
                // not this array position.
                vatLayers[i] = new VatLayer(index,rate);
            }
        }
        catch (final Throwable e)
        {
            throw new Exception(nox("Chyba pri načítaní sadzieb DPH"),e);
        }
    }

    private static final SimpleDateFormat fmtDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Joins lines with FS. The cashier line appears only when a name is given, and the
     * creation-time line only when the document is more than three minutes old (180000 ms). Extra
     * info is set off by a separator line, and a final separator ends the header. For example,
     * with width 42 and no cashier, time or info, the header is the till line followed by a line
     * of 42 dashes.
     */
    private String createHeaderText(
        final String kasa,
        final String cashier,
        final Date created,
        final String info)
    {
        final StringBuilder header = new StringBuilder();
        header.append(nox("Pokladňa: %1",kasa));
        if (cashier!=null && !cashier.isEmpty())
        {
            header.append(FS);
            header.append(nox("Pokladník: %1",cashier));
        }
        if (created != null)
        {
            final long timeFromCreatedInMs = System.currentTimeMillis() - created.getTime();
            if (timeFromCreatedInMs > (3 * 60 * 1000)) {
                header.append(FS);
                header.append(nox("Vytvorenie dokladu: %1", TngUtilities.dateTimeToStr(created, fmtDateTime)));
            }
        }
        if (info!=null && !info.isEmpty())
        {
            addLineSeparator(header);
            header.append(FS);
            header.append(info);
        }
        addLineSeparator(header);
        return header.toString();
    }

    private void addLineSeparator(final StringBuilder text)
    {
        // Android devices get no dashed separator lines at all.
        if (isAndroid) return;
        text.append(FS);
        text.append(TngUtilities.strRepeat('-',width));
    }

    private Exception error(
        final String text,
        final Throwable cause)
    {
        // Logs the extended text of the cause and returns a new exception for the caller to throw,
        // keeping the cause attached.
        log.writeError(TngUtilities.exceptionTextExtendExtend(cause));
        return new Exception(text,cause);
    }

    /**
     * Pairs the module's own VAT index with its rate as read by loadVatLayers.
     */
    private static class VatLayer 
    {
        private final int index;
        private final BigDecimal rate;
        private VatLayer(final int index, final BigDecimal rate)
        {
            this.index = index;
            this.rate = rate;
        }
    }

    //
    // EET doklady:
    //

    public void eetCheckerStart() throws Exception
    {
        // Only writes a log entry; no command is sent to the module.
        log.write(nox("Spustenie kontroly odoslaných dokladov"));
    }

    public void eetCheckerDocResult(
        final String id,
        final FiskalDocResult res) throws Exception
    {
        // Fills only id, bkp and fik through the UID lookup, without touching docNumber or
        // fiskalized. Any failure is logged here and rethrown unchanged.
        try
        {
            cmdGetOkpAndUid(id,res);
        }
        catch (final Throwable e)
        {
            log.writeError(e);
            throw e;
        }
    }
}
