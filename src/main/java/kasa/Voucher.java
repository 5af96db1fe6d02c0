/*
 * Holds one cash-register document in memory (header fields, item rows, extra discounts, incoming
 * coupons, payments and a VAT recap) and moves it between the screen, the local database, the
 * fiscal device and printouts. A document is reset by newVoucher. It then gets a customer or card,
 * which sets its price group and accounting date, and each row is priced through findAndSetCena.
 * setNewHeaderBeforeSave and then saveAndCommit write it into the pckasadokh, pckasadokp,
 * pckasadokr and pckasadokd tables in one transaction. After printing, saveFiscalDataAndCommit
 * stores the fiscal result, and load reads a saved document back through the same tables. The
 * flgstav field moves the document from waiting for fiscal print to waiting for export, and
 * settings and connections are shared through KasaShare.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kasa.backwork.BackworkExportDoc;
import kasa.device.FiskalDocResult;
import kasa.device.FiskalDocVoucher;
import kasa.device.FiskalItem;
import kasa.device.FiskalPay;
import kasa.device.FiskalVat;
import kasa.library.DokladBuilder;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngException;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiPckasa;
import kasa.plugin.Coop;
import kasa.plugin.CoopCard;
import kasa.plugin.Extdoklad;
import kasa.plugin.Food;
import kasa.plugin.FoodCard;
import kasa.plugin.FoodStatistic;
import kasa.plugin.Talos;
import kasa.plugin.Ucet;
import kasa.swing.TngSwing;

public final class Voucher
{
  /**
   * Markers compared with xuo in isRegisteredOffline; a document whose xuo holds either value
   * counts as registered offline even when it has a fik.
   */
  public static final String XUO_FIK_EXPORTED="FIK";
  public static final String XUO_FIK_NEED_EXPORT="FIK_NEEXPORTOVANY";

  /**
   * Allowed values of vystup. isVystupPrinter also treats a null or empty vystup as printer
   * output, and isVystupMail treats any other value as a mail address.
   */
  public static final String VYSTUP_NO="NONE";
  public static final String VYSTUP_PRINTER="PRINTER";
  public static final String VYSTUP_COOP="COOP";

  /**
   * Sentinels for dandoklad. NONE means the type needs no fiscal number and is stored as NULL.
   * MISSING (0) means a number is needed but not yet printed; FLT_NEVYTLACENE filters on it.
   * Positive values are device document numbers set by saveFiscalDataAndCommit.
   */
  public static final int DANDOKLAD_NONE=-1;
  public static final int DANDOKLAD_MISSING=0;

  /**
   * Export state codes held in flgstav and in the flgstav column; getFlgstavName and
   * getFlgstavFromName map them to and from the TEXT_ constants below.
   */
  public static final char FLGSTAV_WAIT_FISCAL='F';
  public static final char FLGSTAV_WAIT_EXPORT='E';
  public static final char FLGSTAV_EXPORTED='X';
  public static final char FLGSTAV_UNKNOWN='?';

  public static final String TEXT_WAIT_FISCAL=Nat.x("Čaká na tlač");
  public static final String TEXT_WAIT_EXPORT=Nat.x("Čaká na export");
  public static final String TEXT_EXPORTED=Nat.x("Exportované");

  /**
   * Single-character document type codes stored in the typdokladu column. getDokladTypeName and
   * getDokladTypeFromName pair each code with one TEXT_ constant; code B pairs with TEXT_VYDAJ and
   * code H with TEXT_UHRADA_DL.
   */
  public static final char TYP_PREDAJ_UCTENKA='A';
  public static final char TYP_VYDAJ_FAKTURA_DODLIST='B';
  public static final char TYP_VKLAD='C';
  public static final char TYP_VYBER='D';
  public static final char TYP_UNIKASA='E';
  public static final char TYP_UHRADA_FA='F';
  public static final char TYP_FOOD_KREDIT='G';
  public static final char TYP_EOS_PREDAJ_DL='H';
  public static final char TYP_PREDAJ_FAKTURA='I';
  public static final char TYP_VYDAJ_FOOD='J';
  public static final char TYP_TOPUP='K';
  public static final char TYP_ZREB='Z';
  public static final char TYP_UNKNOWN='?';

  public static final String TEXT_PREDAJ_UCTENKA=Nat.x("Predaj");
  public static final String TEXT_VYDAJ=Nat.x("Výdaj");
  public static final String TEXT_VKLAD=Nat.x("Vklad");
  public static final String TEXT_VYBER=Nat.x("Výber");
  public static final String TEXT_UNIKASA=Nat.x("UniKasa");
  public static final String TEXT_UHRADA_FA=Nat.x("Úhrada faktúry");
  public static final String TEXT_FOOD_KREDIT=Nat.x("Dobitie kreditu");
  public static final String TEXT_UHRADA_DL=Nat.x("Predaj na DL");
  public static final String TEXT_PREDAJ_FAKTURA=Nat.x("Hotovostná faktúra");
  public static final String TEXT_VYDAJ_FOOD=Nat.x("Výdaj FOOD");
  public static final String TEXT_TOPUP=Nat.x("Dobitie mobilov");
  public static final String TEXT_ZREB=Nat.x("Vyplatenie žrebu");

  /**
   * Choice list for a type filter, with the empty string first as "no filter"; each entry maps
   * back to a code through getDokladTypeFromName, and the empty entry maps to TYP_UNKNOWN.
   */
  public static final String[] TEXT_TYP_ALL_WITH_EMPTY=
  {
    "",
    TEXT_PREDAJ_UCTENKA,
    TEXT_VYDAJ,
    TEXT_VKLAD,
    TEXT_VYBER,
    TEXT_UNIKASA,
    TEXT_UHRADA_FA,
    TEXT_FOOD_KREDIT,
    TEXT_UHRADA_DL,
    TEXT_PREDAJ_FAKTURA,
    TEXT_VYDAJ_FOOD,
    TEXT_TOPUP,
    TEXT_ZREB,
 };

  public static final String DODATOCNE_OPERATION_NAME=Nat.x("Dodatočná tlač dokladu");

  /**
   * Document type code; saveAndCommit refuses TYP_UNKNOWN and the zero char, so the type must be
   * set before saving.
   */
  public char typdokladu;
  /**
   * Persisted export state, recomputed by resolveFlgstav on each save and on fiscal write-back.
   */
  public char flgstav;
  public Pokladnik pokladnik;
  private Zakaznik zakaznik;
  private FoodCard foodCard;
  private CoopCard coopCard;

  /**
   * Document-level discount in percent; it is printed with a trailing "%" and copied into each row
   * by recalcZlavy.
   */
  public BigDecimal zlava;
  /**
   * Price group used to look up row prices; it falls back to the configured group whenever a
   * customer or card supplies none.
   */
  public String censkup;
  public String poznamka;

  public BigDecimal dodlist;
  public String faktura;
  public String faktxx;
  public String faktvs;
  public String faktss;
  public String faktucet;
  public String faktpovodna;
  public String xx;
  public String kasaKod;
  public String sklad;

  /**
   * Accounting date. While timeSaved is null it is recomputed lazily by getDateUct; once the
   * document is saved or loaded it is frozen.
   */
  private Date dateUct;
  private Date timeSaved;
  /**
   * Sequence number of the document within its accounting date, assigned by getNewCdok.
   */
  public int cdok;

  public int dandoklad;
  public Date dfisk;
  public String bkp;
  public String fik;
  public boolean zmazany;
  public String kartatrans;
  public BigDecimal suma;
  public BigDecimal zaokruhlenie;
  public String zrebkod;
  public String zrebid;

  /**
   * Kept private and non-final so calcOwnItemsSuma can point a temporary voucher at another list.
   */
  private List<VoucherItem> items=new ArrayList<VoucherItem>();
  public final List<VoucherExtraZlava> extraZlavy=new ArrayList<VoucherExtraZlava>();
  public final List<VoucherKupon> kuponyIn=new ArrayList<VoucherKupon>();
  public final List<VoucherPlatba> platby=new ArrayList<VoucherPlatba>();
  /**
   * Not final: saveFiscalDataAndCommit replaces it with the device's list, and both that method
   * and saveVats compare lists by identity.
   */
  public List<FiskalVat> vats=new ArrayList<FiskalVat>();
  public String xuo;
  public String flgodpis;
  public int paragonCislo;
  public Date paragonDatum;
  public String kosikStitok;
  public String vystup;

  /**
   * Once timeSaved is set the stored date is returned unchanged. Before that, the date is
   * refreshed whenever it is missing or the voucher is still untouched (isClearWake), so a
   * document left open overnight but never filled picks up the new day.
   */
  public Date getDateUct()
  {
    if (timeSaved!=null) return dateUct;
    if ((dateUct==null)||(isClearWake())) setDateUctAcutal();
    return dateUct;
  }

  public Date getTimeSaved()
    {return timeSaved;}

  /**
   * Minutes between the two dates as computed by dateDifferenceMinutes; saveHeader stores it in
   * the cas column, so timeSaved and dateUct must both be set first.
   */
  public int getCas()
  {
    return TngUtilities.dateDifferenceMinutes(timeSaved,dateUct);
  }

  private void setDateUctAcutal()
    {dateUct=KasaUtilities.calcDateUctAcutal();}

  /**
   * Returns true only when prices were recalculated. Nothing happens when there is no allowed row,
   * no date yet, or the stored date is not older than the current accounting date.
   */
  public boolean checkDateUctAndRecalcAllIfOld()
  {
    if (!hasAllowedRow()) return false;
    if (dateUct==null) return false;
    Date currentDateUct=KasaUtilities.calcDateUctAcutal();
    if (dateUct.getTime()>=currentDateUct.getTime()) return false; //je ok, nemenit
    Date DateUctTolerance=KasaUtilities.calcDateUctBack(10);
    // Continues only when the date from calcDateUctBack(10) is not earlier than the current
    // accounting date; otherwise the old date is kept and false is returned.
    if (DateUctTolerance.getTime()<currentDateUct.getTime()) return false;

    TngSwing.msgWarning(Nat.x(
        "Doklad bol začatý v predchádzajúci deň, vyhľadajú sa ceny k aktuálnemu dňu"));
    // The date is replaced before recalcCenyAll so that price lookups, which read getDateUct, use
    // the new day.
    dateUct=currentDateUct;
    recalcCenyAll(KasaShare.connectionLocal);
    return true;
  }

  /**
   * True only for a voucher with no rows and no customer or card of any kind; notes and discounts
   * are ignored here and checked only by isClearHeavy.
   */
  public boolean isClearWake()
  {
    if (!items.isEmpty()) return false;
    if (zakaznik!=null) return false;
    if (foodCard!=null) return false;
    if (coopCard!=null) return false;
    return true;
  }

  public boolean isClearHeavy()
  {
    if (!isClearWake()) return false;
    if (zlava!=null) return false;
    if (poznamka!=null) return false;
    return true;
  }

  /**
   * A deposit or withdrawal tied to a customer card; getDokladTypeNameEx shows such documents
   * under a separate name.
   */
  public boolean isTalosKredit()
  {
    return ((typdokladu==TYP_VKLAD)||(typdokladu==TYP_VYBER))
        &&(zakaznik!=null)&&(zakaznik.kartaKod!=null);
  }

  public Voucher()
    {newVoucher();}

  /**
   * Clears every list and resets the header to the unsaved state. dandoklad becomes NONE and
   * typdokladu becomes UNKNOWN, so a type must be chosen again before saving. The price group
   * returns to the configured default.
   */
  public void newVoucher()
  {
    items.clear();
    extraZlavy.clear();
    kuponyIn.clear();
    platby.clear();
    vats.clear();

    censkup=KasaShare.config.censkup;
    kasaKod=null;
    sklad=null;
    zlava=null;
    zakaznik=null;
    foodCard=null;
    coopCard=null;
    dodlist=null;
    faktura=null;
    faktxx=null;
    faktvs=null;
    faktss=null;
    faktucet=null;
    faktpovodna=null;
    poznamka=null;

    pokladnik=null;
    cdok=0;
    dateUct=null;
    timeSaved=null;
    xx=null;
    typdokladu=TYP_UNKNOWN;
    flgstav=FLGSTAV_UNKNOWN;
    dandoklad=DANDOKLAD_NONE;
    dfisk=null;
    bkp=null;
    fik=null;
    paragonDatum=null;
    paragonCislo=0;
    zmazany=false;
    kartatrans=null;

    suma=null;
    zaokruhlenie=null;
    xuo=null;
    kosikStitok=null;
    vystup=null;
  }

  /**
   * Drops identity, fiscal, payment, invoice and VAT data so the same rows, customer and discounts
   * can be saved as a new document; storno relies on this. The not-delivered quantities on rows
   * are also reset.
   */
  public void clearBeforeSave()
  {
    kasaKod=null;
    sklad=null;
    pokladnik=null;
    xuo=null;
    timeSaved=null;
    cdok=0;
    flgstav=FLGSTAV_UNKNOWN;
    dandoklad=DANDOKLAD_NONE;
    dfisk=null;
    bkp=null;
    fik=null;
    zmazany=false;
    xx=null;
    suma=null;
    zaokruhlenie=null;
    kartatrans=null;
    dodlist=null;
    faktura=null;
    faktxx=null;
    faktvs=null;
    faktss=null;
    faktucet=null;
    zrebkod=null;
    zrebid=null;
    platby.clear();
    vats.clear();

    resetMnnz();
  }

  /**
   * Marks every incoming coupon as unused so promotion processing can assign them again.
   */
  public void clearBeforeAkcieN()
  {
    for (int i=0;i<kuponyIn.size();i++) kuponyIn.get(i).setUnused();
  }

  public FoodCard getFoodCard()
    {return foodCard;}

  public CoopCard getCoopCard()
    {return coopCard;}

  /**
   * Card types and customer exclude each other: setting a food card drops the customer, any coop
   * card and the customer discount. The price group comes from the card, or from the configuration
   * when the card has none. The date is refreshed only while there are no rows, so prices already
   * found keep the date they were looked up for.
   */
  public void changeFoodCard(FoodCard foodCard)
  {
    zakaznik=null;
    this.coopCard=null;
    zlava=null;
    this.foodCard=foodCard;
    if (foodCard!=null) censkup=foodCard.censkupTovar;
    if (censkup==null) censkup=KasaShare.config.censkup;

    if (items.isEmpty()) setDateUctAcutal();
  }

  /**
   * Same exclusion rule as changeFoodCard, but the price group always returns to the configured
   * default.
   */
  public void changeCoopCard(CoopCard coopCard)
  {
    zakaznik=null;
    this.foodCard=null;
    zlava=null;
    this.coopCard=coopCard;
    censkup=KasaShare.config.censkup;

    if (items.isEmpty()) setDateUctAcutal();
  }

  public Zakaznik getZakaznik()
    {return zakaznik;}

  /**
   * Unlike changeZakaznik, this leaves cards, price group and discount untouched; it only sets the
   * customer and refreshes the date while the voucher is empty.
   */
  public void setZakaznik(Zakaznik z)
  {
    zakaznik=z;
    if (items.isEmpty()) setDateUctAcutal();
  }

  /**
   * Clears both cards, then takes the price group and discount from the customer. A null customer
   * sets the discount to null and keeps the current price group.
   */
  public void changeZakaznik(Zakaznik zakaznik)
  {
    this.foodCard=null;
    this.coopCard=null;

    this.zakaznik=zakaznik;
    if (zakaznik!=null) censkup=zakaznik.getCenskup();
    if (censkup==null) censkup=KasaShare.config.censkup;
    zlava=(zakaznik==null)?null:zakaznik.getZlava();

    if (items.isEmpty()) setDateUctAcutal();
  }

  /**
   * Collects the header values that price lookups depend on: price group, company and branch
   * codes, and the food card id.
   */
  public VoucherCenyParams createCenyData()
  {
    VoucherCenyParams vcp=new VoucherCenyParams();
    vcp.censkup=censkup;
    vcp.firma=getFirmaKodForCeny();
    vcp.pobocka=getPobockaKodForCeny();
    vcp.foodCard=(getFoodCard()==null)?null:getFoodCard().kartaId;
    return vcp;
  }

  private void resetMnnz()
  {
    for (int i=0;i<items.size();i++) items.get(i).resetNz();
  }

  public int count()
    {return items.size();}

  public void remove(int row)
    {items.remove(row);}

  public void remove(VoucherItem vi)
    {items.remove(vi);}

  public void add(VoucherItem vi)
    {items.add(vi);}

  public void add(int index,VoucherItem vi)
    {items.add(index,vi);}

  public VoucherItem get(int row)
    {return items.get(row);}

  /**
   * Bounds-checked variant of get that returns null instead of throwing for an out-of-range row.
   */
  public VoucherItem getSafe(int row)
  {
    if ((row<0)||(row>=items.size())) return null;
    return items.get(row);
  }

  /**
   * Sums suma over allowed rows except set children, where only the master row counts, then adds
   * the stored extra-discount amounts as they are signed. Example: rows 10.00 and 5.50 with one
   * extra of -1.00 give 14.50.
   */
  public BigDecimal calcSuma()
  {
    BigDecimal suma=KasaUtilities.SUMA_ZERO;
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if (!vi.isAllowed()) continue;
      if (vi.isBlokChildSada()) continue;
      suma=suma.add(vi.suma);
    }

    suma=suma.add(calcTotalExtraZlavy());

    return suma;
  }

  public BigDecimal calcTotalExtraZlavy()
  {
    BigDecimal suma=KasaUtilities.SUMA_ZERO;
    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava z=extraZlavy.get(i);
      suma=suma.add(z.sumaZlava);
    }
    return suma;
  }

  /**
   * Existence check used by checkDateUctAndRecalcAllIfOld; an empty list also gives false.
   */
  public boolean hasAllowedRow() //jedna len FALSE ak je vsetko odstranene
  {
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if (vi.isAllowed()) return true;
    }

    return false;
  }

  public int calcAllowedRows()
  {
    int count=0;
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if (vi.isAllowed()) count++;
    }

    return count;
  }

  /**
   * Next number is MAX(cdok)+1 over documents with the same accounting date; for example, a stored
   * maximum of 41 gives 42.
   */
  private int getNewCdok(TngConnection connection,Date datum) throws Exception
  {
    String sql="SELECT MAX(cdok) FROM pckasadokh WHERE "+Filter.dateEquals("datum",datum);
    int n=connection.queryInt(sql);
    return n+1;
  }

  /**
   * Only documents already marked as waiting for export wake the background exporter; those still
   * waiting for a fiscal print are left alone.
   */
  public void exportAfterSave()
  {
    if (flgstav==FLGSTAV_WAIT_EXPORT) BackworkExportDoc.wakeup();
  }

  /**
   * A deleted document always goes to export. A type that needs fiscal printing and has no device
   * number yet waits for printing. Everything else waits for export. Example: a receipt saved
   * before printing (dandoklad 0) gets F; after saveFiscalDataAndCommit stores the device number
   * it gets E.
   */
  private char resolveFlgstav()
  {
    if (zmazany) return FLGSTAV_WAIT_EXPORT;
    if ((needFiscal())&&(dandoklad==DANDOKLAD_MISSING)) return FLGSTAV_WAIT_FISCAL;
    return FLGSTAV_WAIT_EXPORT;
  }

  /**
   * True for every type except receipt sale, cash invoice, issue on invoice or delivery note, FOOD
   * issue and top-up.
   */
  public boolean isSingle()
  {
    return (typdokladu!=TYP_PREDAJ_UCTENKA)
      &&(typdokladu!=TYP_PREDAJ_FAKTURA)
      &&(typdokladu!=TYP_VYDAJ_FAKTURA_DODLIST)
      &&(typdokladu!=TYP_VYDAJ_FOOD)
      &&(typdokladu!=TYP_TOPUP);
  }

  /**
   * Only issue on invoice or delivery note, FOOD issue and sale on delivery note skip the fiscal
   * device.
   */
  public boolean needFiscal()
  {
    return (typdokladu!=TYP_VYDAJ_FAKTURA_DODLIST)
      &&(typdokladu!=TYP_VYDAJ_FOOD)
      &&(typdokladu!=TYP_EOS_PREDAJ_DL);
  }

  /**
   * Must run before saveAndCommit: it assigns cdok, the save time, a new key xx, till, store and
   * cashier, and all of these are written by saveHeader (pokladnik.login is dereferenced there).
   * dandoklad is set to MISSING for types that need fiscal printing, so resolveFlgstav will mark
   * them as waiting for print.
   */
  public void setNewHeaderBeforeSave(TngConnection connection) throws Exception
  {
    cdok=getNewCdok(connection,getDateUct());
    timeSaved=new Date();
    xx=TngConnection.getNewXx();
    kasaKod=KasaShare.config.kasaKod;
    sklad=KasaShare.config.sklad;

    pokladnik=KasaShare.getPokladnik();

    dandoklad=needFiscal()?DANDOKLAD_MISSING:DANDOKLAD_NONE;
    dfisk=null;
    bkp=null;
    fik=null;
  }

  public void saveFiscalDataAndCommit(TngConnection connection,FiskalDocResult res) throws Exception
  {
    // A VAT recap may be written only once: the call is refused when a different non-empty list is
    // already held.
    if (!res.fiskalized) throw new Exception(Nat.x("Doklad nebol vytlačený"));
    if ((!vats.isEmpty())&&(vats!=res.vats)) throw new Exception(Nat.nox("Opätovné uloženie rekapitulácie DPH"));

    // VAT rows are inserted only when the device returned a list that is not the one already held.
    boolean saveVats=(res.vats!=null)&&(res.vats!=vats);

    // The document's fields are changed in memory before the UPDATE runs, and they are not
    // restored if it fails.
    kasaKod=KasaShare.config.kasaKod;

    dandoklad=res.docNumber;
    dfisk=new Date();
    bkp=res.bkp;
    fik=FiskalUtilities.getResultFik(res);

    flgstav=resolveFlgstav();

    boolean rollback=false;
    PreparedStatement st=null;
    try
    {
      // xc counts changes to the row; it starts at 1 on insert and each update bumps it.
      String sql="UPDATE pckasadokh SET flgstav=?,kasa=?,dandoklad=?,dfisk=?,bkp=?,fik=?,vystup=?,xc=xc+1 WHERE xx=?";
      st=connection.prepareStatement(sql);

      st.setString(1,Character.toString(flgstav));
      st.setString(2,kasaKod);
      st.setInt(3,dandoklad);
      st.setTimestamp(4,TngConnection.getSqlDateTime(dfisk));
      st.setString(5,bkp);
      st.setString(6,fik);
      st.setString(7,vystup);
      st.setString(8,xx);

      int modified=connection.executeUpdate(st);
      // Set only after the UPDATE has executed, so an unexpected row count or a VAT insert failure
      // rolls back, while a failure before execution does not.
      rollback=true;
      if (modified!=1) throw new Exception(Nat.x("Neočakávaná chyba pri zápise fiškálnych údajov do dokladu %1, bolo zmenených %2 dokladov",xx,modified));
      if (saveVats)
      {
        vats=res.vats;
        saveVats(connection);
      }

      rollback=false;
      connection.commit();
    }
    finally
      {if (rollback) connection.rollback();connection.close(st);}
  }

  /**
   * Writes the whole document in one local transaction, plus a master transaction when rows come
   * from a basket or an open account. The API and master connections are obtained before any
   * write, so a missing one fails early. External documents and Talos transactions are confirmed
   * before payments are converted and the four tables are written. Any failure undoes the Talos
   * transaction and the payment conversion, rolls back both connections, and is rethrown wrapped
   * with the document key and type.
   */
  public void saveAndCommit(TngConnection local) throws Exception
  {
    if ((typdokladu==TYP_UNKNOWN)||(typdokladu==0))
      throw new TngException(Nat.x("Nenastavený typ dokladu"),Nat.x("Doklad: %1, typ: %2",xx,typdokladu));

    flgstav=resolveFlgstav();

    boolean ok=false;
    boolean undoConvertPlatbyToZlavy=false;
    Api api=null;
    boolean extdocCentral=Extdoklad.hasExtdocCentral(this);
    boolean needTalosTransact=Talos.needTransact(this);
    if (extdocCentral||needTalosTransact)
      api=KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné uložiť doklad"));

    TngConnection master=null;
    if (Food.hasRowFromKosik(this)||Ucet.hasRowFromUcet(this))
      master=KasaUtilities.getMasterOrException(Nat.x("Teraz nie je možné uložiť doklad s položkami z košíka alebo z otvoreného účtu"));

    try
    {
      if (extdocCentral) ApiPckasa.confirmExtdocs(api,Extdoklad.createListExtdocCentralxx(this));
      if (needTalosTransact) Talos.transact(this,api);
      // Set to true before the call so that the undo still runs if the conversion throws partway;
      // afterwards it holds the conversion's own result.
      undoConvertPlatbyToZlavy=true;
      undoConvertPlatbyToZlavy=VoucherPlatbyUtils.convertPlatbyToZlavy(this);
      saveHeader(local);
      savePlatby(local);
      saveRows(local);
      saveVats(local);

      afterSave(local,master);
      // Master changes are committed before the local ones.
      if (master!=null) master.commit();
      local.commit();
      ok=true;
    }
    catch (Throwable e)
      {throw new TngException(Nat.x("Chyba pri ukladaní dokladu"),Nat.x("Doklad: %1, typ: %2",xx,typdokladu),e);}
    finally
    {
      if (!ok)
      {
        if (needTalosTransact) Talos.undoTransact(this,api);
        if (undoConvertPlatbyToZlavy) VoucherPlatbyUtils.undoConvertedPlatbyToZlavy(this);
        if (master!=null) master.rollback();
        local.rollback();
      }
    }
  }

  /**
   * Inserts the header row, with xc fixed at 1. Payments are summed by kind through PlatbyRekap
   * into the p_ columns, and FOOD statistics fill nsuma, dsuma and the subsidy counts.
   */
  private void saveHeader(TngConnection connection) throws Exception
  {
    PreparedStatement st=null;
    try
    {
      PlatbyRekap pr=new PlatbyRekap();
      pr.load(platby);

      String sql;
      sql=
        "INSERT INTO pckasadokh(xx,xp,xc,xio,xid,kasa,sklad,datum,cas,cdok,typdokladu, "
      + "                       flgstav,zmazany,dandoklad,zl_f,suma,zaokr,dodlist, "
      + "                       faktura,faktxx,faktvs,faktss,faktucet,faktpovodna,flgodpis, "
      + "                       vystup,poznamka,paragon_cislo,paragon_datum,zrebkod,zrebid,"
      + "                       firma,pobocka,p_hotovost,p_banka,p_strlistok,p_poukazka,p_food, "
      + "                       nsuma,dsuma,da,db,dc,dd,de,df,"
      + "                       kartakod,kartatyp,kartaosc,kartastr,kartatrans) "
      + "VALUES(?,?,1,?,?,?,?,?,?,?,?, "
      + "       ?,?,?,?,?,?,?, "
      + "       ?,?,?,?,?,?,?, "
      + "       ?,?,?,?,?,?, "
      + "       ?,?,?,?,?,?,?, "
      + "       ?,?,?,?,?,?,?,?, "
      + "       ?,?,?,?,?)";
      st=connection.prepareStatement(sql);

      st.setString(1,xx);
      st.setString(2,KasaShare.config.predajnaKod);
      st.setString(3,pokladnik.login);
      st.setTimestamp(4,TngConnection.getSqlDateTime(timeSaved));
      st.setString(5,kasaKod);
      st.setString(6,sklad);
      st.setDate(7,TngConnection.getSqlDateOnly(dateUct));
      st.setInt(8,getCas());
      st.setInt(9,cdok);
      st.setString(10,Character.toString(typdokladu));

      st.setString(11,Character.toString(flgstav));
      st.setString(12,zmazany?"A":null);
      // NONE is stored as NULL and MISSING as 0; loadHeader uses the same distinction to restore
      // the value.
      st.setBigDecimal(13,dandoklad==DANDOKLAD_NONE?null:new BigDecimal(dandoklad));
      st.setBigDecimal(14,zlava);
      st.setBigDecimal(15,suma);
      st.setBigDecimal(16,zaokruhlenie);
      st.setBigDecimal(17,dodlist);

      st.setString(18,faktura);
      st.setString(19,faktxx);
      st.setString(20,faktvs);
      st.setString(21,faktss);
      st.setString(22,faktucet);
      st.setString(23,faktpovodna);
      st.setString(24,flgodpis);

      st.setString(25,vystup);
      st.setString(26,poznamka);
      // Only positive receipt-book numbers are stored; 0 becomes NULL, and loadHeader reads NULL
      // back as 0.
      st.setBigDecimal(27,paragonCislo>0?new BigDecimal(paragonCislo):null);
      st.setTimestamp(28,TngConnection.getSqlDateTime(paragonDatum));
      st.setString(29,zrebkod);
      st.setString(30,zrebid);

      st.setString(31,getFirmaKodForCeny());
      st.setString(32,getPobockaKodForCeny());
      st.setBigDecimal(33,pr.hotovostSuma);
      st.setBigDecimal(34,pr.bankaSuma);
      st.setBigDecimal(35,pr.strlistokSuma);
      st.setBigDecimal(36,pr.poukazkaSuma);
      st.setBigDecimal(37,pr.foodSuma);

      FoodStatistic s=FoodStatistic.calcStatistic(this);
      st.setBigDecimal(38,s.amountFull);
      st.setBigDecimal(39,s.amountSubvence);
      setIntOrNull(st,40,s.countSubvenceA);
      setIntOrNull(st,41,s.countSubvenceB);
      setIntOrNull(st,42,s.countSubvenceC);
      setIntOrNull(st,43,s.countSubvenceD);
      setIntOrNull(st,44,s.countSubvenceE);
      setIntOrNull(st,45,s.countSubvenceF);

      // Card columns depend on what is attached. A coop card stores only its code. A food card
      // stores id, type, osc, str and the card transaction. Otherwise only the customer card code
      // is stored. loadHeader recognises a food card by a non-null kartaosc.
      if (coopCard!=null)
      {
        st.setString(46,coopCard.kartaKod);
        st.setString(47,null);
        st.setString(48,null);
        st.setString(49,null);
        st.setString(50,null);
      }
      else if (foodCard!=null)
      {
        st.setString(46,foodCard.kartaId);
        st.setString(47,foodCard.typ);
        st.setString(48,foodCard.osc);
        st.setString(49,foodCard.str);
        st.setString(50,kartatrans);
      }
      else
      {
        st.setString(46,(zakaznik==null)?null:zakaznik.kartaKod);
        st.setString(47,null);
        st.setString(48,null);
        st.setString(49,null);
        st.setString(50,null);
      }

      connection.executeUpdate(st);
    }
    finally
      {connection.close(st);}
  }

  /**
   * Zero is written as NULL, so a count of 0 and no count look the same in the table.
   */
  private void setIntOrNull(PreparedStatement st,int idx,int value) throws Exception
  {
    if (value==0) st.setBigDecimal(idx,null); else st.setInt(idx,value);
  }

  /**
   * One row per payment, keyed by a fresh xx and numbered 1-based in list order; loadPlatby reads
   * them back ordered by that number. Text values are cut to 80, 11, 50, 50 and 30 characters to
   * fit their columns. A PIN marker equal to PIN_NONE is stored as NULL.
   */
  private void savePlatby(TngConnection connection) throws Exception
  {
    PreparedStatement st=null;

    try
    {
      st=connection.prepareStatement(
        "INSERT INTO pckasadokp(xh,xx,xn,xc,platbaxx,platbadruh,suma,popis,tid,ac,kartakod,kartadruh,pin) "
      + "VALUES(?,?,?,1,?,?,?,?,?,?,?,?,?)");

      for (int i=0;i<platby.size();i++)
      {
        VoucherPlatba p=platby.get(i);
        PlatbaDef def=p.platbaDef;

        String platbaxx=def.kod;
        String platbadruh=Character.toString(def.druh);

        st.setString(1,xx);
        st.setString(2,TngConnection.getNewXx());
        st.setInt(3,i+1);
        st.setString(4,platbaxx);
        st.setString(5,platbadruh);
        st.setBigDecimal(6,p.suma);
        st.setString(7,TngUtilities.strLeft(p.getNotice(),80));
        st.setString(8,TngUtilities.strLeft(p.getTid(),11));
        st.setString(9,TngUtilities.strLeft(p.getAuthCode(),50));
        st.setString(10,TngUtilities.strLeft(p.getCardCode(),50));
        st.setString(11,TngUtilities.strLeft(p.getCardBrand(),30));
        st.setString(12,(p.getCardPinUsed()==VoucherPlatba.PIN_NONE)?null:Character.toString(p.getCardPinUsed()));

        connection.executeUpdate(st);
      }
    }
    finally
      {connection.close(st);}
  }

  /**
   * Called after loading so that the company's VAT regime matches the rows actually saved; without
   * a company there is nothing to set.
   */
  private void recognizeFlgDph()
  {
    Firma f=getFirma();
    if (f==null) return;
    f.flgDph=recognizeFlgDphFromRows();
  }

  /**
   * The first row decides when it carries B, C or D. Otherwise any later B row makes the whole
   * document B, and everything else gives A. Examples: rows A,B give B; rows C,A give C; rows A,C
   * give A; no rows give A.
   */
  public char recognizeFlgDphFromRows()
  {
    if (items.isEmpty()) return 'A';
    VoucherItem vi=items.get(0);
    if ((vi.flgDph=='B')||(vi.flgDph=='C')||(vi.flgDph=='D')) return vi.flgDph;
    for (int i=1;i<items.size();i++)
    {
      vi=items.get(i);
      if (vi.flgDph=='B') return vi.flgDph;
    }
    return 'A';
  }

  /**
   * Without a company customer the document is treated as regime A.
   */
  public char getFlgDph()
  {
    Firma f=getFirma();
    if (f==null) return 'A';
    return f.flgDph;
  }

  public String getTextFlgDph()
    {return FiskalVat.getTextFlgDph(getFlgDph());}

  /**
   * B becomes A for rows that have no goods of their own (coupons and extra discounts) and for the
   * extra-discount VAT recap; other regimes pass through unchanged.
   */
  public char getDefaultFlgDph()
  {
    char flgDph=getFlgDph();
    if (flgDph=='B') return 'A';
    return flgDph;
  }

  /**
   * Writes three kinds of rows through one statement with one running xn sequence: item rows
   * first, then used incoming coupons, then extra discounts. rowtype and rowxx track the current
   * row so that a failure can be reported with the document key, row key and row kind.
   */
  private void saveRows(TngConnection connection) throws Exception
  {
    if (items.isEmpty()) return;

    // When the document discount differs from the customer's own, rows without their own
    // other-price flag are stored with flag A.
    boolean cenyChanged=isZlavaChanged();

    PreparedStatement st=null;
    String rowtype=null;
    String rowxx=null;
    int xn=0;

    try
    {
      String sql;

      sql=
        "INSERT INTO pckasadokr(xh,xx,xn,xc,xio,xid,bloktyp,blokxx,zmazany, "
      + "                       kod,mn,censkup,akcia, "
      + "                       zl_typ,sadzba_dph,flg_dph,zlavazakl,ina_cena,zl_ta,zl_tb,zl_ts,zl_tz,zl_t,zlava, "
      + "                       cennik,cena_t,cena,suma, "
      + "                       cm_cenn,cm_jedn,cm_bdph,cm_suma, "
      + "                       vyr_cislo,zaruka,dotacia,znazov,poznamka,predavac, "
      + "                       mnnz,obpxx,ekasa_ktg,ekasa_origdok, "
      + "                       str,zak,kp) "
      + "VALUES(?,?,?,1,?,SYSDATE,?,?,?,"
      + "       ?,?,?,?,"
      + "       ?,?,?,?,?,?,?,?,?,?,?,"
      + "       ?,?,?,?,"
      + "       ?,?,?,?,"
      + "       ?,?,?,?,?,?,"
      + "       ?,?,?,?,"
      + "       ?,?,?)";

      st=connection.prepareStatement(sql);

      rowtype="ITEM";

      for (int i=0;i<items.size();i++)
      {
        VoucherItem vi=items.get(i);
        st.setString(1,xx);
        rowxx=vi.xx;
        st.setString(2,rowxx);
        xn++;
        st.setInt(3,xn);
        st.setString(4,pokladnik.login);
        // The tilde char means "no block"; it is stored as NULL, and loadRows turns NULL back into
        // the tilde.
        st.setString(5,(vi.blokTyp=='~')?null:Character.toString(vi.blokTyp));
        st.setString(6,vi.blokXx);
        st.setString(7,vi.zmazany?"A":null);
        st.setString(8,vi.tovar.kod);
        st.setBigDecimal(9,vi.mnozstvo);
        st.setString(10,vi.censkup);
        st.setString(11,vi.akcia);
        st.setString(12,Character.toString(vi.zlavaTyp));
        st.setBigDecimal(13,vi.sadzbaDph);
        st.setString(14,Character.toString(vi.flgDph));
        st.setBigDecimal(15,null);

        // A set master that keeps the standard price is stored with null discount columns and zero
        // prices; a master with its own price is stored like any other row.
        if (vi.isBlokMasterSada()&&!vi.isCenaIna())
        {
          st.setString(16,null);
          st.setBigDecimal(17,null);
          st.setBigDecimal(18,null);
          st.setBigDecimal(19,null);
          st.setBigDecimal(20,null);
          st.setBigDecimal(21,null);
          st.setBigDecimal(22,null);

          st.setBigDecimal(23,BigDecimal.ZERO);
          st.setBigDecimal(24,BigDecimal.ZERO);
          st.setBigDecimal(25,BigDecimal.ZERO);
          st.setBigDecimal(26,BigDecimal.ZERO);

          st.setBigDecimal(27,BigDecimal.ZERO);
          st.setBigDecimal(28,BigDecimal.ZERO);
          st.setBigDecimal(29,BigDecimal.ZERO);
          st.setBigDecimal(30,BigDecimal.ZERO);
        }
        else
        {
          char inaCenaActual=vi.inaCena;
          if ((inaCenaActual=='\0')&&(cenyChanged)) inaCenaActual='A';

          st.setString(16,(inaCenaActual=='\0')?null:Character.toString(inaCenaActual));
          st.setBigDecimal(17,vi.zl_ta);
          st.setBigDecimal(18,vi.zl_tb);
          st.setBigDecimal(19,vi.zl_ts);
          st.setBigDecimal(20,vi.zl_tz);
          st.setBigDecimal(21,vi.zl_t);
          st.setBigDecimal(22,vi.zlava);

          st.setBigDecimal(23,vi.cennik);
          st.setBigDecimal(24,vi.cena_t);
          st.setBigDecimal(25,vi.cena);
          st.setBigDecimal(26,vi.suma);

          st.setBigDecimal(27,vi.cennikBezDph);
          st.setBigDecimal(28,vi.cena_tBezDph);
          st.setBigDecimal(29,vi.cenaBezDph);
          st.setBigDecimal(30,vi.sumaBezDph);
        }

        st.setString(31,vi.vyrcislo);
        st.setDate(32,TngConnection.getSqlDateOnly(vi.zaruka));
        st.setString(33,charToStringOrNull(vi.dotaciaPx));
        st.setString(34,vi.znazov);
        st.setString(35,vi.poznamka);
        st.setString(36,vi.predavac);

        st.setBigDecimal(37,vi.mnnz);
        st.setString(38,vi.obpXx);
        st.setString(39,charToStringOrNull(vi.tovar.ekasaKtg));
        st.setString(40,vi.ekasaOrigdok);

        st.setString(41,vi.str);
        st.setString(42,vi.zak);
        st.setString(43,vi.kp);

        connection.executeUpdate(st);
      }

      // For issue on invoice or delivery note, outgoing coupons are removed from extraZlavy before
      // the extra rows are written, which also changes the in-memory voucher.
      if (typdokladu==TYP_VYDAJ_FAKTURA_DODLIST) removeKuponyOut();
      // Coupon and extra rows have no goods, so they take the document's default regime, where B
      // is stored as A.
      char flgDphDefault=getDefaultFlgDph();

      // Only coupons that promotions actually used are stored, each as a zero-price row with
      // quantity 1 and the coupon product code. The coupon number goes into vyr_cislo and the
      // promotion name into znazov.
      rowtype="KUPON";
      for (int i=0;i<kuponyIn.size();i++)
      {
        VoucherKupon vp=kuponyIn.get(i);
        if (vp.isFree()) continue;

        st.setString(1,xx);
        rowxx=TngConnection.getNewXx();
        st.setString(2,rowxx);
        xn++;
        st.setInt(3,xn);
        st.setString(4,pokladnik.login);

        st.setString(5,null);
        st.setString(6,null);
        st.setString(7,null);

        st.setString(8,VoucherExtraZlava.EXTRA_KUPON_IN);
        st.setBigDecimal(9,BigDecimal.ONE);
        st.setString(10,censkup);
        st.setString(11,vp.getUsedAkcia().kodAkcie);
        st.setString(12,Character.toString('A'));
        st.setBigDecimal(13,BigDecimal.ZERO);
        st.setString(14,Character.toString(flgDphDefault));
        st.setBigDecimal(15,null);
        st.setString(16,Character.toString('A'));
        st.setBigDecimal(17,null);
        st.setBigDecimal(18,null);
        st.setBigDecimal(19,null);
        st.setBigDecimal(20,null);
        st.setBigDecimal(21,null);
        st.setBigDecimal(22,null);

        st.setBigDecimal(23,BigDecimal.ZERO);
        st.setBigDecimal(24,BigDecimal.ZERO);
        st.setBigDecimal(25,BigDecimal.ZERO);
        st.setBigDecimal(26,BigDecimal.ZERO);

        st.setBigDecimal(27,BigDecimal.ZERO);
        st.setBigDecimal(28,BigDecimal.ZERO);
        st.setBigDecimal(29,BigDecimal.ZERO);
        st.setBigDecimal(30,BigDecimal.ZERO);

        st.setString(31,vp.kupon); //kupon
        st.setString(32,null);
        st.setString(33,null);

        st.setString(34,vp.getUsedAkcia().nazov);
        st.setString(35,null);
        st.setString(36,null);

        st.setString(37,null);
        st.setString(38,null);
        st.setString(39,null);
        st.setString(40,null);

        st.setString(41,null);
        st.setString(42,null);
        st.setString(43,null);

        connection.executeUpdate(st);
      }

      // Extra discounts are stored with discount type B and their base amount in zlavazakl. The
      // same unit price fills the list, before-discount and final price columns, with and without
      // VAT.
      rowtype="EXTRA";
      for (int i=0;i<extraZlavy.size();i++)
      {
        VoucherExtraZlava extra=extraZlavy.get(i);

        st.setString(1,xx);
        rowxx=TngConnection.getNewXx();
        st.setString(2,rowxx);
        xn++;
        st.setInt(3,xn);

        st.setString(4,pokladnik.login);
        st.setString(5,null);
        st.setString(6,null);
        st.setString(7,null);

        st.setString(8,extra.extraKod);
        st.setBigDecimal(9,extra.mnozstvo);
        st.setString(10,censkup);
        st.setString(11,extra.akcia);
        st.setString(12,Character.toString('B'));
        st.setBigDecimal(13,extra.sadzbaDph);
        st.setString(14,Character.toString(flgDphDefault));
        st.setBigDecimal(15,extra.sumaZaklad);
        st.setString(16,Character.toString('A'));
        st.setBigDecimal(17,null);
        st.setBigDecimal(18,null);
        st.setBigDecimal(19,null);
        st.setBigDecimal(20,null);
        st.setBigDecimal(21,extra.zlava);
        st.setBigDecimal(22,extra.zlava);

        st.setBigDecimal(23,extra.cenaJedn);
        st.setBigDecimal(24,extra.cenaJedn);
        st.setBigDecimal(25,extra.cenaJedn);
        st.setBigDecimal(26,extra.sumaZlava);

        st.setBigDecimal(27,extra.cenaJednBd);
        st.setBigDecimal(28,extra.cenaJednBd);
        st.setBigDecimal(29,extra.cenaJednBd);
        st.setBigDecimal(30,extra.sumaZlavaBd);

        // The outgoing coupon number shares the vyr_cislo column with serial numbers;
        // addExtraZlava reads it back from there.
        st.setString(31,extra.kuponOut); //kupon
        st.setString(32,null);
        st.setString(33,null);

        st.setString(34,extra.nazov);
        st.setString(35,null);
        st.setString(36,null);

        st.setString(37,null);
        st.setString(38,null);
        st.setString(39,null);
        st.setString(40,extra.ekasaOrigdok);

        st.setString(41,null);
        st.setString(42,null);
        st.setString(43,null);

        connection.executeUpdate(st);
      }
    }
    catch (Throwable e)
      {throw new TngException(Nat.x("Chyba pri ukladaní %1. riadka dokladu",xn),Nat.x("Doklad %1, riadok: %2, typ riadka: %3",xx,rowxx,rowtype),e);}
    finally
      {connection.close(st);}
  }

  private String charToStringOrNull(char value)
    {return (value=='\0')?null:Character.toString(value);}

  /**
   * Nothing is written when there is no recap; rows are numbered 1-based in list order, each with
   * a fresh key.
   */
  private void saveVats(TngConnection connection) throws Exception
  {
    if ((vats==null)||(vats.isEmpty())) return;

    PreparedStatement st=null;
    try
    {
      st=connection.prepareStatement(
        "INSERT INTO pckasadokd(xh,xx,xn,xc,sadzba_dph,flg_dph,bdph,dph,sdph) "
      + "VALUES(?,?,?,1,?,?,?,?,?)");

      int xn=0;
      for (int i=0;i<vats.size();i++)
      {
        FiskalVat vat=vats.get(i);

        st.setString(1,xx);
        st.setString(2,TngConnection.getNewXx());
        xn++;
        st.setInt(3,xn);

        st.setBigDecimal(4,vat.sadzba);
        st.setString(5,Character.toString(vat.flgDph));
        st.setBigDecimal(6,vat.bdph);
        st.setBigDecimal(7,vat.dan);
        st.setBigDecimal(8,vat.sdph);

        connection.executeUpdate(st);
      }
    }
    finally
      {connection.close(st);}
  }

  /**
   * Plugin follow-ups run inside the save transaction: FOOD and open-account updates go through
   * master (null when not needed) and external-document updates through local.
   */
  private void afterSave(TngConnection local,TngConnection master) throws Exception
  {
    Food.afterVoucherSave(this,master);
    Ucet.afterVoucherSave(this,master);
    Extdoklad.afterVoucherSave(this,local);
  }

  /**
   * Order matters. loadHeader sets xx, which the other loaders filter on, and the customer, which
   * recognizeFlgDph needs. Rows must be loaded before the VAT regime is derived from them, and
   * sets are recalculated last.
   */
  public void load(TngConnection connection,String xx) throws Exception
  {
    newVoucher();
    loadHeader(connection,xx);
    loadPlatby(connection);
    loadRows(connection);
    loadVats(connection);
    recognizeFlgDph();
    recalcSady();
  }

  private void loadHeader(TngConnection connection,String xx) throws Exception
  {
    this.xx=xx;

    PreparedStatement st=null;
    try
    {
      String sql;
      sql=
        "SELECT xio,xid,xuo,kasa,sklad,datum,cdok,typdokladu,flgstav,zmazany, "
      + "       dandoklad,dfisk,bkp,fik,zl_f,suma,zaokr,dodlist, "
      + "       faktura,faktxx,faktvs,faktss,faktucet,faktpovodna,flgodpis,vystup, "
      + "       poznamka, paragon_cislo,paragon_datum,zrebkod,zrebid, "
      + "       firma,pobocka,kartakod,kartatyp,kartaosc,kartastr,kartatrans "
      + "FROM pckasadokh "
      + "WHERE xx=?";

      st=connection.prepareStatement(sql);
      st.setString(1,this.xx);
      ResultSet rs=connection.executeQuery(st);

      // A missing document raises an error rather than leaving a half-reset voucher.
      if (!rs.next()) throw new Exception(Nat.x("Doklad %1 neexistuje",xx));
      String xio=rs.getString(1);
      pokladnik=Pokladnik.loadByLogin(connection,xio);
      timeSaved=rs.getTimestamp(2);
      xuo=rs.getString(3);
      kasaKod=rs.getString(4);
      sklad=rs.getString(5);
      dateUct=rs.getTimestamp(6);
      cdok=rs.getInt(7);
      // An empty type column becomes UNKNOWN, and an empty state column is treated as waiting for
      // export.
      typdokladu=TngUtilities.strFirstChar(rs.getString(8),TYP_UNKNOWN);
      flgstav=TngUtilities.strFirstChar(rs.getString(9),Voucher.FLGSTAV_WAIT_EXPORT);
      zmazany="A".equals(rs.getString(10));
      dandoklad=rs.getInt(11);
      // getInt returns 0 for both a stored 0 and NULL; wasNull separates them, so NULL becomes
      // NONE and a stored 0 stays MISSING.
      if ((dandoklad==DANDOKLAD_MISSING)&&(rs.wasNull())) dandoklad=DANDOKLAD_NONE;
      dfisk=rs.getTimestamp(12);
      bkp=rs.getString(13);
      fik=rs.getString(14);
      zlava=rs.getBigDecimal(15);
      // Amounts are brought to two decimals when read, for the total and for the rounding amount.
      suma=TngUtilities.shrinkDecimals(rs.getBigDecimal(16),2);
      zaokruhlenie=TngUtilities.shrinkDecimals(rs.getBigDecimal(17),2);
      dodlist=rs.getBigDecimal(18);

      faktura=rs.getString(19);
      faktxx=rs.getString(20);
      faktvs=rs.getString(21);
      faktss=rs.getString(22);
      faktucet=rs.getString(23);
      faktpovodna=rs.getString(24);
      flgodpis=rs.getString(25);

      vystup=rs.getString(26);
      poznamka=rs.getString(27);
      paragonCislo=rs.getInt(28);
      paragonDatum=rs.getTimestamp(29);
      zrebkod=rs.getString(30);
      zrebid=rs.getString(31);

      String firma=rs.getString(32);
      String pobocka=rs.getString(33);
      String kartakod=rs.getString(34);
      String kartatyp=rs.getString(35);
      String kartaosc=rs.getString(36);
      String kartastr=rs.getString(37);
      kartatrans=rs.getString(38);

      // Card columns are decoded in a fixed order. A non-null kartaosc means a food card. A code
      // that Coop accepts means a coop card. Any other non-empty code means a customer card. With
      // no code, a non-empty company loads the customer by company and branch.
      if (kartaosc!=null)
      {
        foodCard=new FoodCard();
        foodCard.kartaId=kartakod;
        foodCard.typ=kartatyp;
        foodCard.osc=kartaosc;
        foodCard.str=kartastr;
        foodCard.adjust();
      }
      else if (Coop.isCardCode(kartakod))
      {
        // The coop card is rebuilt from its code and from whether output went to coop, not loaded
        // in full.
        coopCard=CoopCard.createFake(kartakod,isVystupCoop());
      }
      else if ((kartakod!=null)&&(!kartakod.isEmpty()))
        zakaznik=loadZakaznikKarta(connection,kartakod);
      else if ((firma!=null)&&(!firma.isEmpty()))
        zakaznik=loadZakaznikFirma(connection,firma,pobocka);
    }
    finally
      {connection.close(st);}
  }

  /**
   * Payment definitions are rebuilt from the stored code, kind and amount; a missing kind becomes
   * '?' and a missing PIN marker becomes PIN_NONE.
   */
  private void loadPlatby(TngConnection connection) throws Exception
  {
    platby.clear();
    PreparedStatement st=null;
    try
    {
      st=connection.prepareStatement("SELECT xx,platbaxx,platbadruh,suma,popis,tid,ac,kartakod,kartadruh,pin FROM pckasadokp WHERE xh=? ORDER BY xn");
      st.setString(1,this.xx);
      ResultSet rs=connection.executeQuery(st);

      while (rs.next())
      {
        int p=1;

        String xx=rs.getString(p++);
        String platbaxx=rs.getString(p++);
        char platbadruh=TngUtilities.strFirstChar(rs.getString(p++),'?');
        BigDecimal suma=rs.getBigDecimal(p++);
        String popis=rs.getString(p++);
        String tid=rs.getString(p++);
        String ac=rs.getString(p++);
        String kartakod=rs.getString(p++);
        String kartadruh=rs.getString(p++);
        char pin=TngUtilities.strFirstChar(rs.getString(p++),VoucherPlatba.PIN_NONE);

        suma=TngUtilities.shrinkDecimals(suma,2);

        PlatbaDef pd=PlatbaDef.load(platbaxx,platbadruh,suma);
        VoucherPlatba vp=new VoucherPlatba(xx,pd,suma,popis,tid,ac,kartakod,kartadruh,pin);
        platby.add(vp);
      }
    }
    finally
      {connection.close(st);}
  }

  /**
   * Rows are read in saved order. A row whose code isExtraKod accepts goes to addExtraZlava, and
   * only codes that isExtraZlava also accepts end up in extraZlavy; other such rows are not
   * reloaded. Every other row becomes an item, with its goods built as a set master, a
   * returnable-packaging item or a product loaded by code.
   */
  private void loadRows(TngConnection connection) throws Exception
  {
    items.clear();
    PreparedStatement st=null;
    try
    {
      String sql=
          "SELECT kod,xx,mn,censkup,akcia,zl_typ,"
        + "       zl_ta,zl_tb,zl_ts,zl_tz,zl_t,zlava,"
        + "       cennik,cena_t,cena,suma,"
        + "       cm_cenn,cm_jedn,cm_bdph,cm_suma,"
        + "       zlavazakl,sadzba_dph,flg_dph,ina_cena,"
        + "       vyr_cislo,zaruka,dotacia,"
        + "       zmazany,"
        + "       bloktyp,blokxx,"
        + "       znazov,poznamka,predavac,"
        + "       mnnz,obpxx,ekasa_ktg,ekasa_origdok,"
        + "       str,zak,kp "
        + "FROM pckasadokr "
        + "WHERE xh=? "
        + "ORDER BY xn";

      st=connection.prepareStatement(sql);
      st.setString(1,xx);

      ResultSet rs=connection.executeQuery(st);
      while (rs.next())
      {
        VoucherItem vi=new VoucherItem();
        int p=1;

        String kod=rs.getString(p++);

        vi.xx=rs.getString(p++);
        vi.mnozstvo=rs.getBigDecimal(p++);
        vi.censkup=rs.getString(p++);
        vi.akcia=rs.getString(p++);
        vi.zlavaTyp=TngUtilities.strFirstChar(rs.getString(p++),'A');
        // The loaded discount type is also taken as the price-list type, since the original
        // price-list value is not stored.
        vi.zlavaTypCennik=vi.zlavaTyp;

        vi.zl_ta=rs.getBigDecimal(p++);
        vi.zl_tb=rs.getBigDecimal(p++);
        vi.zl_ts=rs.getBigDecimal(p++);
        vi.zl_tz=rs.getBigDecimal(p++);
        vi.zl_t=rs.getBigDecimal(p++);
        vi.zlava=rs.getBigDecimal(p++);

        vi.cennik=rs.getBigDecimal(p++);
        vi.cena_t=rs.getBigDecimal(p++);
        vi.cena=rs.getBigDecimal(p++);
        vi.suma=rs.getBigDecimal(p++);

        vi.cennikBezDph=rs.getBigDecimal(p++);
        vi.cena_tBezDph=rs.getBigDecimal(p++);
        vi.cenaBezDph=rs.getBigDecimal(p++);
        vi.sumaBezDph=rs.getBigDecimal(p++);

        BigDecimal zlavazakl=rs.getBigDecimal(p++); //zlava zakladna
        vi.sadzbaDph=rs.getBigDecimal(p++);
        vi.flgDph=TngUtilities.strFirstChar(rs.getString(p++),'A');
        vi.inaCena=TngUtilities.strFirstChar(rs.getString(p++),'\0');
        vi.vyrcislo=rs.getString(p++);
        vi.zaruka=rs.getTimestamp(p++);
        vi.dotaciaPx=TngUtilities.strFirstChar(rs.getString(p++),'\0');
        vi.zmazany="A".equals(rs.getString(p++));

        vi.blokTyp=TngUtilities.strFirstChar(rs.getString(p++),'~');
        vi.blokXx=rs.getString(p++);
        vi.znazov=rs.getString(p++);
        vi.poznamka=rs.getString(p++);
        vi.predavac=rs.getString(p++);

        vi.mnnz=rs.getBigDecimal(p++);
        vi.obpXx=rs.getString(p++);
        char ekasaKtg=TngUtilities.strFirstChar(rs.getString(p++),'\0');
        vi.ekasaOrigdok=rs.getString(p++);

        vi.str=rs.getString(p++);
        vi.zak=rs.getString(p++);
        vi.kp=rs.getString(p++);

        if (VoucherExtraZlava.isExtraKod(kod))
          addExtraZlava(kod,zlavazakl,vi);
        else {
          if (vi.isBlokMasterSada())
            vi.tovar=VoucherTovar.createMasterSada();
          else {
            if (VoucherTovar.isCodeRetpckGlass(kod))
              vi.tovar=VoucherTovar.createRetpckGlass();
            else if (VoucherTovar.isCodeRetpckPetCan(kod))
              vi.tovar=VoucherTovar.createRetpckPetCan();
            else {
              vi.tovar=new VoucherTovar();
              vi.tovar.load(connection,kod);
              // The e-kasa category saved with the row overrides the one loaded with the product.
              vi.tovar.ekasaKtg=ekasaKtg; //prima hodnota z dokladu
            }
          }

          vi.adjust();
          add(vi);
        }
      }
    }
    finally
      {connection.close(st);}
  }

  /**
   * Rebuilds an extra discount from the values loadRows read into a temporary row; zlavazakl
   * supplies the base amount and vyrcislo carries the outgoing coupon number.
   */
  private void addExtraZlava(String extraKod,BigDecimal extraSumaZaklad,VoucherItem vi)
  {
    if (VoucherExtraZlava.isExtraZlava(extraKod))
    {
      VoucherExtraZlava extra=new VoucherExtraZlava(extraKod,
        vi.znazov,vi.akcia,
        vi.vyrcislo,vi.mnozstvo,vi.zlava,vi.sadzbaDph,extraSumaZaklad,vi.suma,vi.sumaBezDph,vi.cena,vi.cenaBezDph);
      extra.ekasaOrigdok=vi.ekasaOrigdok;
      extraZlavy.add(extra);
    }
  }

  private void loadVats(TngConnection connection) throws Exception
    {loadVats(connection,xx,vats);}

  /**
   * Clears the target list first, so the caller's list ends up holding exactly the stored recap in
   * saved order.
   */
  public static void loadVats(TngConnection connection,String xx,List<FiskalVat> vats) throws Exception
  {
    vats.clear();

    PreparedStatement st=null;
    try
    {
      st=connection.prepareStatement("SELECT sadzba_dph,flg_dph,bdph,dph,sdph FROM pckasadokd WHERE xh=? ORDER BY xn");
      st.setString(1,xx);
      ResultSet rs=connection.executeQuery(st);

      while (rs.next())
      {
        int p=1;

        BigDecimal sadzba=rs.getBigDecimal(p++);
        char flgDph=TngUtilities.strFirstChar(rs.getString(p++),'A');
        BigDecimal bdph=rs.getBigDecimal(p++);
        BigDecimal dph=rs.getBigDecimal(p++);
        BigDecimal sdph=rs.getBigDecimal(p++);

        FiskalVat v=new FiskalVat(sadzba,flgDph,bdph,dph,sdph);
        v.adjust();
        vats.add(v);
      }
    }
    finally
      {connection.close(st);}
  }

  //adjustnute na 2
  public static BigDecimal calcCenaZlav(BigDecimal cena,BigDecimal zlava,int decimals)
  {
    if (cena==null) cena=BigDecimal.ZERO;
    if ((cena.signum()==0)||(zlava==null)||(zlava.signum()==0))
      return TngUtilities.trimDecimals(cena,2,decimals);

    BigDecimal ret=zlava.movePointLeft(2);
    ret=BigDecimal.ONE.subtract(ret);
    ret=cena.multiply(ret);
    ret=TngUtilities.trimDecimals(ret,2,decimals);
    return ret;
  }

  /**
   * Builds the fiscal device document from the header text, the configured footer, the printable
   * rows and extra discounts, the payments and the saved totals; the mail recipient is set only
   * when output goes by mail.
   */
  public FiskalDocVoucher createFiskalDocVoucher() throws Exception
  {
    String header=formatHead();
    String footer=KasaShare.config.patickaUctenky;
    List<FiskalItem> items=createFiskalItems();
    List<FiskalPay> pays=createFiskalPays();

    String kassa=KasaShare.config.kasaKod;
    String cashier=FiskalUtilities.getFiskalCashier();
    Date created=getTimeSaved();
    String recipents=getVoucherMail();

    FiskalDocVoucher doc=new FiskalDocVoucher(
      kassa,cashier,recipents,
      xx,created,cdok,suma,zaokruhlenie,
      paragonCislo,paragonDatum,
      header,footer,
      items,pays);

    return doc;
  }

  /**
   * One fiscal item per printable row, then one per extra discount with the default regime. A demo
   * marker is prefixed to names whenever the licence check returns a non-null value.
   */
  public List<FiskalItem> createFiskalItems()
  {
    String demo=null;
    if (KasaShare.checkLicence()!=null) demo=getUglyString();

    List<VoucherItem> printItems=getItemsForPrint();
    List<FiskalItem> items=new ArrayList<FiskalItem>(printItems.size());

    boolean printLenZlavnenaCena=KasaShare.voucherPrint.tlacLenZlavnenaCena;
    boolean printItemZlava=checkPrintItemZlava(printItems);
    boolean preferPlu=KasaShare.voucherPrint.tlacNazovPlu;

    for (int i=0;i<printItems.size();i++)
    {
      VoucherItem vi=printItems.get(i);

      // Per-item discount is passed only when some printed row's discount differs from the header
      // view; otherwise z stays null.
      BigDecimal z=printItemZlava?KasaUtilities.nullToZero(vi.zlava):null;
      String name=formatRowInfo(vi,demo,preferPlu);

      // With discounted-price-only printing, a non-zero price is sent as both the original and the
      // final unit price and no discount is shown; zero-price rows still send the original price.
      if ((printLenZlavnenaCena)&&(vi.cena.signum()!=0))
      {
        z=null;
        items.add(new FiskalItem(
          name,vi.tovar.mj,vi.mnozstvo,vi.tovar.ekasaKtg,vi.ekasaOrigdok,
          vi.cena,vi.cena,vi.suma,z,vi.sadzbaDph,vi.flgDph));
      }
      else
      {
        items.add(new FiskalItem(
          name,vi.tovar.mj,vi.mnozstvo,vi.tovar.ekasaKtg,vi.ekasaOrigdok,
          vi.cena_t,vi.cena,vi.suma,z,vi.sadzbaDph,vi.flgDph));
      }
    }

    char flgDphDefault=getDefaultFlgDph();
    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra=extraZlavy.get(i);
      items.add(new FiskalItem(
        extra.nazov,extra.mnozstvo,extra.ekasaOrigdok,
        extra.cenaJedn,extra.sumaZlava,extra.sadzbaDph,flgDphDefault));
    }

    return items;
  }

  public List<FiskalPay> createFiskalPays()
  {
    List<FiskalPay> fiskalPays=new ArrayList<FiskalPay>(platby.size());
    for (int i=0;i<platby.size();i++)
    {
      VoucherPlatba vp=platby.get(i);
      // Coop bonus payments with a zero amount are left off the fiscal payment list.
      if ((Coop.isPlatbaBonusAsZlava(vp))&&(vp.suma.signum()==0)) continue; //koope pri extra zlave
      fiskalPays.add(vp.createFiskalPay());
    }
    return fiskalPays;
  }

  /**
   * Header lines are joined only when present: buyer, discount, reverse-charge note, then the note
   * after a blank line.
   */
  private String formatHead()
  {
    String info=formatOdberatel();
    info=TngUtilities.strExt(info,"\n",formatZlava());
    info=TngUtilities.strExt(info,"\n",getFlgDphInfo());
    info=TngUtilities.strExt(info,"\n\n",formatPoznamka());
    return info;
  }

  /**
   * Recognised from the rows, not from the company, so it also reflects a loaded document.
   */
  public boolean isPrenosDanovejPovinnosti()
  {
    char f=recognizeFlgDphFromRows();
    return ((f=='B')||(f=='C'));
  }

  private String getFlgDphInfo()
  {
    if (!isPrenosDanovejPovinnosti()) return null;
    // The Czech text adds the tax point date taken from the accounting date.
    if (KasaUtilities.isCzech()) return Nat.nox("Přenesená daňová povinnost - daň odvede zákazník\nDUZP: %1",TngUtilities.dateToStr(getDateUct()));
                            else return Nat.nox("Prenos daňovej povinnosti");
  }

  /**
   * Returns null unless at least one discount print option is on. A zero total discount is not
   * printed, and both parts are joined with a comma when present.
   */
  private String formatZlava()
  {
    if ((!KasaShare.voucherPrint.tlacZlavaZakaznik)&&(!KasaShare.voucherPrint.tlacZlavaSuma)) return null;
    String zlavaZak=null;
    String zlavaSum=null;

    if ((KasaShare.voucherPrint.tlacZlavaZakaznik)&&(zlava!=null))
      zlavaZak=Nat.x("Zák.zľava: %1%",TngUtilities.numberToString(zlava));

    if ((KasaShare.voucherPrint.tlacZlavaSuma))
    {
      BigDecimal zsuma=calcTotalZlava();
      if (zsuma.signum()!=0) zlavaSum=Nat.x("Suma zľavy: %1",TngUtilities.price(zsuma));
    }

    return TngUtilities.strExt(zlavaZak,", ",zlavaSum);
  }

  /**
   * When the customer discount is printed in the header, rows are compared with zero, so any
   * discounted row turns per-item discounts on. Otherwise rows are compared with the header
   * discount. Example: header 5 and all rows 5 give false; one row at 10 gives true.
   */
  private boolean checkPrintItemZlava(List<VoucherItem> printItems)
  {
    BigDecimal zlDokView=KasaUtilities.nullToZero(zlava);
    if (KasaShare.voucherPrint.tlacZlavaZakaznik) zlDokView=BigDecimal.ZERO;

    for (int i=0;i<printItems.size();i++)
    {
      VoucherItem vi=printItems.get(i);
      if (zlDokView.compareTo(KasaUtilities.nullToZero(vi.zlava))!=0) return true;
    }

    return false;
  }

  private String formatPoznamka()
  {
    if ((poznamka==null)||(poznamka.isEmpty())) return null;
    if (!KasaShare.voucherPrint.tlacPoznamka) return null;
    return poznamka;
  }

  /**
   * Food and coop cards provide their own text. For customers, tlacZakaznik 0 prints nothing and 1
   * prints the card code. 2 adds the name and either the company or the address, and 3 does the
   * same only for companies where hasLiehEvc is true.
   */
  private String formatOdberatel()
  {
    if (foodCard!=null) return Food.getVoucherCardInfo(this);
    if (coopCard!=null) return coopCard.getInfoToVoucher();

    if (zakaznik==null) return null;
    if (KasaShare.voucherPrint.tlacZakaznik==0) return null;

    String odberatel=null;
    if (KasaShare.voucherPrint.tlacZakaznik==1)
      odberatel=zakaznik.kartaKod;
    else if ((KasaShare.voucherPrint.tlacZakaznik==2)||
          ((KasaShare.voucherPrint.tlacZakaznik==3)&&(zakaznik.firma.hasLiehEvc())))
    {
      odberatel=TngUtilities.strExt(zakaznik.kartaKod," ",zakaznik.kartaMeno);
      if (zakaznik.isFirma()) odberatel=TngUtilities.strExt(odberatel,"\n",zakaznik.firma.format(15));
      else odberatel=TngUtilities.strExt(odberatel,"\n",zakaznik.kartaAdresa);
    }
    if (odberatel!=null) odberatel=Nat.x("Odberateľ:\n%1",odberatel);
    return odberatel;
  }

  /**
   * Joins each enabled print element, followed by its own newline or space. The last separator is
   * removed, and the product code is used when nothing was produced. A recycling fee goes on its
   * own line.
   */
  private String formatRowInfo(VoucherItem vi,String demo,boolean preferPlu)
  {
    StringBuilder info=new StringBuilder();

    VoucherPrintItem[] items=KasaShare.voucherPrint.items;
    for (int i=0;i<items.length;i++)
    {
      VoucherPrintItem item=items[i];
      if (!item.print) continue;

      String h=formatItem(item,vi,preferPlu);
      if ((h!=null)&&(!h.isEmpty()))
      {
        info.append(h);
        info.append(item.lineBreak?'\n':' ');
      }
    }

    if (info.length()==0)
      info.append(vi.tovar.kod);
    else
      info.setLength(info.length()-1);

    if (vi.tovar.recyklacnyPoplatok!=null)
    {
      info.append('\n');
      info.append(Nat.x("Recyklačný poplatok %1",vi.tovar.recyklacnyPoplatok));
    }

    String h=info.toString();
    if (demo!=null) h=demo+" "+h;
    return h;
  }

  private String formatItem(VoucherPrintItem item,VoucherItem vi,boolean preferPlu)
  {
    if (item.isKod()) return vi.tovar.kod;
    // EAN printing falls back to the product code when the product has no EAN.
    if (item.isEan()) return TngUtilities.isEmpty(vi.tovar.ean)?vi.tovar.kod:vi.tovar.ean;
    if (item.isNazov()) return vi.getNazov(preferPlu);
    if (item.isVyrcislo())
    {
      if (TngUtilities.isEmpty(vi.vyrcislo)) return null;
      // A serial starting with '{' is printed without the S/N prefix.
      if (vi.vyrcislo.charAt(0)=='{') return noBreakSpaces(vi.vyrcislo);
      return noBreakSpaces(Nat.x("S/N:%1",vi.vyrcislo));
    }
    return null;
  }

  private String noBreakSpaces(String h) //medzery nahradi nezalomitelnymi
    {return h.replace(' ','\u00a0');}

  /**
   * Builds the demo marker at run time: each char of the array is shifted up by one, the result is
   * upper-cased and a space is appended.
   */
  private String getUglyString()
  {
    char[] demoCrypted=new char[]{')',')',')','c','d','l','n',')',')',')'};
    StringBuilder d=new StringBuilder();
    for (int i=0;i<demoCrypted.length;i++)
      d.append((char)(demoCrypted[i]+1));
    return d.toString().toUpperCase()+" ";
  }

  /**
   * Total discount shown on the receipt: for each allowed non-child row, list price times quantity
   * rounded by sumaDecimals, minus the row total, with extra amounts then subtracted. Example:
   * 2.00 x 3 with total 5.40 gives 0.60; an extra of -1.00 makes it 1.60.
   */
  private BigDecimal calcTotalZlava()
  {
    BigDecimal h=KasaUtilities.SUMA_ZERO;

    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if (!vi.isAllowed()) continue;
      if (vi.isBlokChildSada()) continue;

      BigDecimal zs=KasaUtilities.sumaDecimals(vi.cena_t.multiply(vi.mnozstvo));
      zs=zs.subtract(vi.suma);

      h=h.add(zs);
    }
    h=h.subtract(calcTotalExtraZlavy());

    return h;
  }

  /**
   * Also assigns the loaded customer to the zakaznik field, not only returns it.
   */
  private Zakaznik loadZakaznikKarta(TngConnection connection,String karta) throws Exception
  {
    if ((karta==null)||(karta.isEmpty())) return null;
    zakaznik=new Zakaznik();
    zakaznik.load(connection,karta);
    return zakaznik;
  }

  private Zakaznik loadZakaznikFirma(TngConnection connection,String firma,String pobocka) throws Exception
  {
    if ((firma==null)||(firma.isEmpty())) return null;
    zakaznik=new Zakaznik();
    zakaznik.firma.load(connection,firma,pobocka);
    return zakaznik;
  }

  public BigDecimal getZlava()
    {return zlava;}

  /**
   * True only for a card customer whose card is flagged to cancel discounts; recalcZlavy and
   * findAndSetCena pass it to every row.
   */
  public boolean zrusitZlavy()
  {
    if (zakaznik==null) return false;
    if (!zakaznik.isKarta()) return false;
    if (!zakaznik.kartaZrusitZlavy) return false;
    return true;
  }

  /**
   * Only a customer that is a company yields a company; card-only customers give null.
   */
  public Firma getFirma()
  {
    if (zakaznik==null) return null;
    if (!zakaznik.isFirma()) return null;
    return zakaznik.firma;
  }

  /**
   * True for a food or coop card, or for a customer that isKarta accepts.
   */
  public boolean isKartaAny()
  {
    if (foodCard!=null) return true;
    if (coopCard!=null) return true;
    if (zakaznik!=null) return zakaznik.isKarta();
    return false;
  }

  public String getZakaznikKarta()
    {return (zakaznik==null)?null:zakaznik.kartaKod;}

  /**
   * Assumes every customer has a company object, as getFirmaKodForCeny also does.
   */
  public String getOdbskup()
    {return (zakaznik==null)?null:zakaznik.firma.odbskup;}

  /**
   * Reprices every row: rows without a binding price take the document's price group first. A
   * failure on one row is shown, that row is set to no price, and the loop continues. Sets are
   * recalculated afterwards.
   */
  public void recalcCenyAll(TngConnection connection)
  {
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      try
      {
        if (!vi.isCenaZavazna()) vi.censkup=censkup;
        Food.changeVoucherItem(this,vi,i);
        findAndSetCena(connection,vi);
      }
      catch (Throwable e)
      {
        TngSwing.exceptionShow(e);
        vi.setCenaNone(resolveFlgDphForItem(vi));
      }
    }

    recalcSady();
  }

  /**
   * Reprices only rows with no other-price flag and no list price yet, with the same per-row error
   * handling as recalcCenyAll.
   */
  public void recalcCenyUnknown(TngConnection connection)
  {
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      try
      {
        if ((!vi.isCenaIna())&&(vi.cennik==null))
        {
          vi.censkup=censkup;
          Food.changeVoucherItem(this,vi,i);
          findAndSetCena(connection,vi);
        }
      }
      catch (Throwable e)
      {
        TngSwing.exceptionShow(e);
        vi.setCenaNone(resolveFlgDphForItem(vi));
      }
    }

    recalcSady();
  }

  /**
   * Outside the Czech setting the VAT regime of each row can depend on the document type (see
   * resolveFlgDphForItem), so rows are reassigned; in every case net prices and sets are then
   * recalculated.
   */
  public void changeTypDokladuAndRecalcAll(char typdokladu)
  {
    this.typdokladu=typdokladu;
    if (!KasaUtilities.isCzech())
    {
      for (int i=0;i<items.size();i++)
      {
        VoucherItem vi=items.get(i);
        char flgDph=resolveFlgDphForItem(vi);
        vi.changeFlgdphAndRecalc(flgDph);
      }
    }

    recalcCenyBezDphAndSady();
  }

  /**
   * Pushes the document discount and the cancel-discounts flag into every row before each row
   * recalculates.
   */
  public void recalcZlavy()
  {
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);

      vi.zlavaDoklad=zlava;
      vi.zrusitZlavy=zrusitZlavy();
      vi.recalc();
    }

    recalcSady();
  }

  /**
   * Net prices are recalculated only for allowed rows, using the current type.
   */
  public void recalcCenyBezDphAndSady() //len po zmene typdokladu
  {
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if (vi.isAllowed()) vi.recalcCenaBezDph(typdokladu);
    }

    recalcSady();
  }

  /**
   * Rows with a binding price keep their price and only get the regime applied. Other rows lose
   * their other-price flag and are looked up again; returns false and clears the price when none
   * is found.
   */
  public boolean findAndSetCena(TngConnection connection,VoucherItem vi) throws Exception
  {
    char flgDph=resolveFlgDphForItem(vi);

    if (vi.isCenaZavazna())
    {
      vi.changeFlgdphAndRecalc(flgDph);
      return true;
    }

    vi.inaCena='\0';
    VoucherCena cena=findCenaComplex(connection,vi);
    if (cena==null)
    {
      vi.setCenaNone(flgDph);
      return false;
    }

    vi.setCena(cena,flgDph,getZlava(),zrusitZlavy(),getOdbskup(),getDateUct());
    return true;
  }

  /**
   * Regimes A, C and D apply to every row. Under B, set children and goods that do not allow
   * reverse charge get A. Otherwise B applies in the Czech setting; elsewhere B applies except on
   * a receipt sale. Example: regime B, non-Czech, receipt sale gives A; the same row on a cash
   * invoice gives B.
   */
  public char resolveFlgDphForItem(VoucherItem vi)
  {
    char flgDphDoklad=getFlgDph();

    if ((flgDphDoklad=='A')||
        (flgDphDoklad=='C')||
        (flgDphDoklad=='D'))
      return flgDphDoklad;
    if (flgDphDoklad!='B') return 'A';
                                         //v tomto moze byt jedine B, A
    if (vi.isBlokChildSada()) return 'A'; //podriadene polozky (obal, zaloha) su vzdy A
    if (!vi.tovar.canFlgDphPrenos) return 'A';

    if (KasaUtilities.isCzech()) return 'B';

    if (typdokladu==Voucher.TYP_PREDAJ_UCTENKA)
      return 'A';

    return 'B';
  }

  /**
   * Looks in the row's price group first. With no price there, it falls back to the configured
   * main group, except when the row already uses it or when a food card is set and the row is not
   * a packaging child. A fallback price is taken silently for packaging children; otherwise the
   * user is asked.
   */
  private VoucherCena findCenaComplex(TngConnection connection,VoucherItem vi) throws Exception
  {
    VoucherCena cena=vi.tovar.findCena(connection,vi.censkup,
      getDateUct(),getFirmaKodForCeny(),getPobockaKodForCeny());
    if (cena!=null) return cena;

    if (vi.censkup.equals(KasaShare.config.censkup)) return null;
    if ((foodCard!=null)&&(!vi.isBlokChildObal())) return null;

    cena=vi.tovar.findCena(connection,KasaShare.config.censkup,
      getDateUct(),getFirmaKodForCeny(),getPobockaKodForCeny());
    if (cena==null) return null;

    if (vi.isBlokChildObal()) return cena;

    if (TngSwing.msgAsk(Nat.x("Tovar %1 nemá cenu v cenovej skupine %2.\nŽeláte si použiť cenu z hlavnej cenovej skupiny?",vi.toString(),vi.censkup)))
      return cena;

    return null;
  }

  /**
   * Adds every allowed row, set children included, plus all extra amounts, then prints the total
   * with two decimals.
   */
  public void createNonfiscalDoklad(DokladBuilder doklad)
  {
    String demo=null;
    if (KasaShare.checkLicence()!=null) demo=getUglyString();

    BigDecimal suma=BigDecimal.ZERO;
    for (int i=0;i<count();i++)
    {
      VoucherItem vi=get(i);
      if (!vi.isAllowed()) continue;

      suma=suma.add(vi.suma);
      createNonfiskalDokladRow(doklad,vi,demo);
    }

    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra=extraZlavy.get(i);
      suma=suma.add(extra.sumaZlava);
      createNonfiskalDokladExtraZlava(doklad,extra);
    }

    doklad.addSeparator();
    doklad.addDuo(Nat.x("SPOLU:"),TngUtilities.numberToString(suma,2));
  }

  private void createNonfiskalDokladExtraZlava(DokladBuilder doklad,VoucherExtraZlava extra)
  {
    String left=extra.nazov;
    String right;
    right=TngUtilities.numberToString(extra.sumaZlava);

    doklad.addDuo(left,right);
  }

  /**
   * A quantity of exactly one shows only the total; otherwise quantity x price = total.
   */
  private void createNonfiskalDokladRow(DokladBuilder doklad,VoucherItem item,String demo)
  {
    String left=item.getNazov(KasaShare.voucherPrint.tlacNazovPlu);
    if (demo!=null) left=demo+left;
    String right;

    if (item.mnozstvo.compareTo(BigDecimal.ONE)==0)
    {
      right=TngUtilities.price(item.suma);
    }
    else
    {
      right=TngUtilities.numberToString(item.mnozstvo)+"x"+TngUtilities.price(item.cena)+"="+TngUtilities.price(item.suma);
    }

    doklad.addDuo(left,right);
  }

  public boolean anyCenaRucne()
  {
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if ((vi.isAllowed())&&(vi.isCenaRucna())) return true;
    }
    return false;
  }

  /**
   * SQL fragments for the header table aliased H: not exported, not printed and not deleted,
   * deleted, and fiscally signed but without a fik.
   */
  public static final String FLT_NEEXPORTOVANE=Filter.equals("H.flgstav",FLGSTAV_WAIT_EXPORT);
  public static final String FLT_NEVYTLACENE="H.zmazany IS NULL AND H.dandoklad=0";

  public static final String FLT_ZRUSENE="H.zmazany IS NOT NULL";
  public static final String FLT_NEODOSLANE="H.bkp IS NOT NULL AND H.fik IS NULL";

  public static char getFlgstavFromName(String name)
  {
    if (TEXT_WAIT_FISCAL.equals(name)) return FLGSTAV_WAIT_FISCAL;
    if (TEXT_WAIT_EXPORT.equals(name)) return FLGSTAV_WAIT_EXPORT;
    if (TEXT_EXPORTED.equals(name)) return FLGSTAV_EXPORTED;
    return FLGSTAV_UNKNOWN;
  }

  public static String getFlgstavName(char f)
  {
    if (f==FLGSTAV_WAIT_FISCAL) return TEXT_WAIT_FISCAL;
    if (f==FLGSTAV_WAIT_EXPORT) return TEXT_WAIT_EXPORT;
    if (f==FLGSTAV_EXPORTED) return TEXT_EXPORTED;
    return Nat.x("Neznámy flgstav %1",f);
  }

  public static char getDokladTypeFromName(String name)
  {
    if (TEXT_PREDAJ_UCTENKA.equals(name)) return TYP_PREDAJ_UCTENKA;
    if (TEXT_VYDAJ.equals(name)) return TYP_VYDAJ_FAKTURA_DODLIST;
    if (TEXT_VKLAD.equals(name)) return TYP_VKLAD;
    if (TEXT_VYBER.equals(name)) return TYP_VYBER;
    if (TEXT_UNIKASA.equals(name)) return TYP_UNIKASA;
    if (TEXT_UHRADA_FA.equals(name)) return TYP_UHRADA_FA;
    if (TEXT_FOOD_KREDIT.equals(name)) return TYP_FOOD_KREDIT;
    if (TEXT_UHRADA_DL.equals(name)) return TYP_EOS_PREDAJ_DL;
    if (TEXT_PREDAJ_FAKTURA.equals(name)) return TYP_PREDAJ_FAKTURA;
    if (TEXT_VYDAJ_FOOD.equals(name)) return TYP_VYDAJ_FOOD;
    if (TEXT_TOPUP.equals(name)) return TYP_TOPUP;
    if (TEXT_ZREB.equals(name)) return TYP_ZREB;
    return TYP_UNKNOWN;
  }

  public static String getDokladTypeName(char t)
  {
    if (t==TYP_PREDAJ_UCTENKA) return TEXT_PREDAJ_UCTENKA;
    if (t==TYP_VYDAJ_FAKTURA_DODLIST) return TEXT_VYDAJ;
    if (t==TYP_VKLAD) return TEXT_VKLAD;
    if (t==TYP_VYBER) return TEXT_VYBER;
    if (t==TYP_UNIKASA) return TEXT_UNIKASA;
    if (t==TYP_UHRADA_FA) return TEXT_UHRADA_FA;
    if (t==TYP_FOOD_KREDIT) return TEXT_FOOD_KREDIT;
    if (t==TYP_EOS_PREDAJ_DL) return TEXT_UHRADA_DL;
    if (t==TYP_PREDAJ_FAKTURA) return TEXT_PREDAJ_FAKTURA;
    if (t==TYP_VYDAJ_FOOD) return TEXT_VYDAJ_FOOD;
    if (t==TYP_TOPUP) return TEXT_TOPUP;
    if (t==TYP_ZREB) return TEXT_ZREB;
    return Character.toString(t)+" "+Nat.x("Neznámy typ dokladu");
  }

  public String getDokladTypeNameEx()
  {
    if (isTalosKredit()) return Nat.x("Talos kredit");
    return getDokladTypeName(typdokladu);
  }

  /**
   * suma must be set; a null rounding amount adds nothing.
   */
  public BigDecimal getSumaWithZaokr()
  {
    BigDecimal sumaZaokr=suma;
    if (zaokruhlenie!=null) sumaZaokr=sumaZaokr.add(zaokruhlenie);
    return sumaZaokr;
  }

  /**
   * Turns this document into its reversal in place. The note and the original reference come
   * first, then rows that are not allowed, returnable packaging or coop cards are removed.
   * Quantities and amounts are negated and get new keys. Header identity, the date, coupons and
   * extra discounts paid as payments are then cleared, ready for a new save.
   */
  public void storno(String poznamkaPolozky)
  {
    flgodpis=null;
    poznamka=Nat.x("Storno dokladu %1",toString());

    faktpovodna=faktura;
    // Without an invoice number, the original is referenced as till code, "/", then this
    // document's type/date/number text.
    if (TngUtilities.isEmpty(faktpovodna)) faktpovodna=KasaShare.config.kasaKod+"/"+toString();

    String ekasaOrigdok=faktpovodna;
    // A signed document refers to bkp when registered offline and to fik otherwise; unsigned
    // documents refer to faktpovodna.
    if (bkp!=null) ekasaOrigdok=isRegisteredOffline()?bkp:fik;

    // Iterates backwards so that removing a row does not shift the rows still to be visited.
    for (int i=items.size()-1;i>=0;i--)
    {
      VoucherItem vi=items.get(i);
      if ((!vi.isAllowed())||(vi.tovar.isRetpckAny())||(vi.tovar.isCoopDcard()))
      {
        items.remove(i);
        continue;
      }

      vi.mnozstvo=storno(vi.mnozstvo);
      vi.suma=storno(vi.suma);
      vi.sumaBezDph=storno(vi.sumaBezDph);
      vi.xx=TngConnection.getNewXx();
      vi.poznamka=poznamkaPolozky;
      vi.ekasaOrigdok=ekasaOrigdok;
    }

    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra=extraZlavy.get(i);

      extra.mnozstvo=storno(extra.mnozstvo);
      extra.sumaZaklad=storno(extra.sumaZaklad);
      extra.sumaZlava=storno(extra.sumaZlava);
      extra.sumaZlavaBd=storno(extra.sumaZlavaBd);
      extra.ekasaOrigdok=ekasaOrigdok;
    }

    clearBeforeSave();
    dateUct=null;

    kuponyIn.clear();
    removeKuponyOut();

    VoucherPlatbyUtils.removeExtraZlavy(this);
  }

  private BigDecimal storno(BigDecimal val)
  {
    if (val==null) return null;
    return val.negate();
  }

  /**
   * Offline when there is no fik, or when xuo carries one of the FIK markers.
   */
  public boolean isRegisteredOffline()
    {return ((fik==null)||(XUO_FIK_EXPORTED.equals(xuo))||(XUO_FIK_NEED_EXPORT.equals(xuo)));}

  /**
   * Updates the set master of one child row; non-children and rows not in this voucher are
   * ignored, and errors are shown rather than thrown.
   */
  public void recalcSadaByChild(VoucherItem viChildSada)
  {
    if (!viChildSada.isBlokChildSada()) return;

    try
    {
      int row=items.indexOf(viChildSada);
      if (row<0) return;

      VoucherItemGroup vig=VoucherItemGroup.load(this,row);
      vig.actualizeMaster();
    }
    catch (Throwable e)
      {TngSwing.exceptionShow(e);}
  }

  /**
   * For each set master without its own price, the group is reloaded from that row and the master
   * updated. The index then skips the group's subitems so children are not visited as separate
   * rows.
   */
  public void recalcSady()
  {
    try
    {
      VoucherItemGroup vig=new VoucherItemGroup();
      for (int i=0;i<items.size();i++)
      {
        VoucherItem vi=items.get(i);
        if (!vi.isBlokMasterSada()) continue;
        if (vi.isCenaIna()) continue;

        vig.reload(this,i);
        vig.actualizeMaster();
        i+=vig.subitems.size();
      }
    }
    catch (Throwable e)
      {TngSwing.exceptionShow(e);}
  }

  public List<VoucherItem> getItemsForPrint()
  {
    List<VoucherItem> list=new ArrayList<VoucherItem>(items.size());
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if (!vi.canPrint()) continue;
      list.add(vi);
    }
    return list;
  }

  /**
   * Recap with every amount under regime A: rows outside regime A, and extras when the default
   * regime is not A, are counted at TAX_ZERO instead of their rate.
   */
  public ArrayList<FiskalVat> createVatsWithoutFlgDph()
  {
    ArrayList<FiskalVat> rekapVats=new ArrayList<FiskalVat>();

    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if (!vi.isAllowed()) continue;
      if (vi.isBlokChildSada()) continue;

      BigDecimal sadzbaDph=vi.sadzbaDph;
      if (vi.flgDph!='A') sadzbaDph=FiskalVat.TAX_ZERO;

      FiskalVat.addSdph(rekapVats,vi.suma,sadzbaDph,'A');
    }

    char flgDphDefault=getDefaultFlgDph();
    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra=extraZlavy.get(i);
      BigDecimal sadzbaDph=extra.sadzbaDph;
      if (flgDphDefault!='A') sadzbaDph=FiskalVat.TAX_ZERO;

      FiskalVat.addSdph(rekapVats,extra.sumaZlava,sadzbaDph,'A');
    }

    FiskalVat.sort(rekapVats);
    return rekapVats;
  }

  /**
   * Recap that keeps each row's own regime; extras use the document default.
   */
  public ArrayList<FiskalVat> createVatsWithFlgDph()
  {
    ArrayList<FiskalVat> rekapVats=new ArrayList<FiskalVat>();

    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if (!vi.isAllowed()) continue;
      if (vi.isBlokChildSada()) continue;

      FiskalVat.addSdph(rekapVats,vi.suma,vi.sadzbaDph,vi.flgDph);
    }

    char flgDphDefault=getDefaultFlgDph();
    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra=extraZlavy.get(i);
      FiskalVat.addSdph(rekapVats,extra.sumaZlava,extra.sadzbaDph,flgDphDefault);
    }

    FiskalVat.sort(rekapVats);
    return rekapVats;
  }

  /**
   * Iterates backwards so removal does not skip the next entry.
   */
  private void removeKuponyOut()
  {
    for (int i=extraZlavy.size()-1;i>=0;i--)
    {
      VoucherExtraZlava extra=extraZlavy.get(i);
      if (extra.isKuponOut()) extraZlavy.remove(i);
    }
  }

  /**
   * Stored coupons that are reversals are not printed.
   */
  public boolean existsKuponForPrint()
  {
    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra=extraZlavy.get(i);
      if ((extra.isKuponOut())&&(!extra.isStorno()))
        return true;
    }

    return false;
  }

  public void printKupony()
  {
    if (!existsKuponForPrint()) return;
    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra=extraZlavy.get(i);
      if ((extra.isKuponOut())&&(!extra.isStorno()))
        VoucherKupon.printKupon(extra.kuponOut,extra.kuponOutAkcia);
    }
  }

  /**
   * Codes are generated only for outgoing-coupon extras, after resetting the code generator once
   * per run.
   */
  public void generateKuponyOut() throws Exception
  {
    if (extraZlavy.isEmpty()) return;
    VoucherKupon.resetBeforeCreateCodes();
    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra=extraZlavy.get(i);
      if (!extra.isKuponOut()) continue;

      extra.kuponOut=VoucherKupon.createCode(extra.kuponOutAkcia);
    }
  }

  /**
   * Replaces all payments with one of the document total, so suma must be set first.
   */
  public void setPlatbaForVkladVyber(PlatbaDef platbaDef)
  {
    platby.clear();
    platby.add(new VoucherPlatba(platbaDef,suma));
  }

  public PlatbaDef getPlatbaDruhForVkladVyber() throws Exception
  {
    if (platby.size()!=1) throw new Exception(Nat.x("Tento typ dokladu musí mať jednu platbu"));
    return platby.get(0).platbaDef;
  }

  public static final String TOPUP_NOTICE_PREFIX="{POTVRDENE:";
  /**
   * Builds a note marker ending in "ANO}" or "NIE}" depending on whether the top-up was realized.
   */
  public static String getPoznamkaForTopUp(boolean realized)
    {return TOPUP_NOTICE_PREFIX+(realized?"ANO":"NIE")+"}";}

  public boolean isZlavaChanged()
    {return isZlavaChanged(zlava);}

  /**
   * Compares with the customer's own discount, treating null as zero on both sides. Example:
   * customer discount 5 and new null give 0 vs 5, so true.
   */
  public boolean isZlavaChanged(BigDecimal newZlava)
  {
    BigDecimal origZlava=KasaUtilities.nullToZero((zakaznik==null)?null:zakaznik.getZlava());
    return (origZlava.compareTo(KasaUtilities.nullToZero(newZlava))!=0);
  }

  /**
   * The variable symbol is the current time to the minute, so two calls within one minute give the
   * same value.
   */
  public void createNewVs()
  {
    faktvs=new SimpleDateFormat("yyMMddHHmm").format(new Date());
  }

  /**
   * Type/date/number, used in storno notes and references; getDateUct may compute the date for an
   * unsaved voucher.
   */
  @Override
  public String toString()
    {return ""+typdokladu+"/"+TngUtilities.dateToStr(getDateUct())+"/"+cdok;}

  public boolean isVystupNone() {return VYSTUP_NO.equals(vystup);}
  public boolean isVystupPrinter() {if (TngUtilities.isEmpty(vystup)) return true; return VYSTUP_PRINTER.equals(vystup);}
  public boolean isVystupCoop() {return VYSTUP_COOP.equals(vystup);}

  public boolean isVystupMail()
  {
    if (isVystupNone()) return false;
    if (isVystupPrinter()) return false;
    if (isVystupCoop()) return false;
    return true;
  }

  public String getVoucherMail()
  {
    return isVystupMail()?vystup:null;
  }

  /**
   * An explicit mail output wins, then the customer card e-mail, then the company e-mail.
   */
  public String getZakaznikMail()
  {
    if (isVystupMail()) return vystup;
    if (zakaznik==null) return null;

    if (!TngUtilities.isEmpty(zakaznik.kartaEmail)) return zakaznik.kartaEmail;

    Firma f=getFirma();
    if (f==null) return null;
    if (!TngUtilities.isEmpty(f.email)) return f.email;

    return null;
  }

  /**
   * Checks first and then cancels. Each blocking case returns whatever msgWarning returns, and the
   * manager right and a user confirmation are required last.
   */
  public boolean zrusDoklad()
  {
    if (!zrusDokladCheck()) return false;
    return zrusDokladForce();
  }

  private boolean zrusDokladCheck()
  {
    if (zmazany) return TngSwing.msgWarning(Nat.x("Zrušený doklad nie je možné zrušiť"));
    if (flgstav==FLGSTAV_EXPORTED) return TngSwing.msgWarning(Nat.x("Vyexportovaný doklad nie je možné zrušiť"));
    if ((dandoklad!=DANDOKLAD_MISSING)&&(dandoklad!=DANDOKLAD_NONE)) return TngSwing.msgWarning(Nat.x("Vytlačený doklad nie je možné zrušiť"));
    if (typdokladu==TYP_TOPUP) return TngSwing.msgWarning(Nat.x("Doklad dobitia mobilov nie je možné zrušiť"));
    if (typdokladu==TYP_UNIKASA) return TngSwing.msgWarning(Nat.x("UniKasa doklad nie je možné zrušiť"));
    // A card transaction blocks cancellation only when the total is non-zero, so suma must be set
    // when kartatrans is.
    if ((kartatrans!=null)&&(suma.signum()!=0)) return TngSwing.msgWarning(Nat.x("Doklad s vykonannou FOOD transakciou nie je možné zrušiť"));
    if (!KasaShare.getAccess(Pokladnik.PRAVO_MANAZER)) return false;
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť doklad?"))) return false;
    return true;
  }

  /**
   * Skips the checks. Talos transactions are cancelled first, and a failure there stops the
   * cancellation. The header is then marked deleted and waiting for export, with the cashier in
   * xuo, and committed. Memory is updated only after the commit and the exporter is woken; errors
   * are shown and give false.
   */
  public boolean zrusDokladForce()
  {
    TngConnection connection=KasaShare.connectionLocal;
    PreparedStatement st=null;
    try
    {
      if (Talos.hasTalosPlatbaOrZlava(this))
      {
        Api api=KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné zrušiť doklad"));
        Talos.cancelTransactions(this,api);
      }

      st=connection.prepareStatement("UPDATE PCKASADOKH SET zmazany='A',flgstav=?,xuo=?,xud=SYSDATE, xc=xc+1 WHERE xx=?");
      st.setString(1,Character.toString(FLGSTAV_WAIT_EXPORT));
      st.setString(2,KasaShare.getPokladnik().login);
      st.setString(3,xx);
      connection.executeUpdate(st);
      connection.commit();

      zmazany=true;
      flgstav=FLGSTAV_WAIT_EXPORT;
      BackworkExportDoc.wakeup();
      return true;
    }
    catch (Throwable e)
      {TngSwing.exceptionShow(e); return false;}
    finally
      {connection.close(st);}
  }

  /**
   * Requires both a positive number and a date.
   */
  public boolean isParagon()
    {return paragonCislo>0 && paragonDatum!=null;}

  public String getParagon()
    {return isParagon()?""+paragonCislo+"/"+TngUtilities.dateTimeToStr(paragonDatum,KasaUtilities.fmtDateHm):null;}

  public void addPlatbyInfo(DokladBuilder doklad)
  {
    if (platby.isEmpty()) return;
    for (int i=0;i<platby.size();i++)
    {
      VoucherPlatba platba=platby.get(i);
      doklad.addDuo(platba.getDescriptionPrint(),platba.suma);
    }
  }

  /**
   * Prices a set's rows as if they sat on the given document by copying its customer, cards, price
   * group, discount and date into a temporary voucher. The rows passed in are priced in place
   * where they lack a price.
   */
  public static BigDecimal calcOwnItemsSuma(List<VoucherItem> sadaVoucherItems,Voucher voucherHeadData)
  {
    Voucher localVoucher=new Voucher();
    localVoucher.zakaznik=voucherHeadData.zakaznik;
    localVoucher.foodCard=voucherHeadData.foodCard;
    localVoucher.coopCard=voucherHeadData.coopCard;
    localVoucher.censkup=voucherHeadData.censkup;
    localVoucher.zlava=voucherHeadData.zlava;
    localVoucher.dateUct=voucherHeadData.dateUct;
    localVoucher.items=sadaVoucherItems;

    localVoucher.recalcCenyUnknown(KasaShare.connectionLocal);
    return localVoucher.calcSuma();
  }

  /**
   * Minimal voucher that carries only a food card and a fixed accounting date.
   */
  public static Voucher createVoucherForFoodCredit(FoodCard card,Date dateUct)
  {
    Voucher voucher=new Voucher();
    voucher.foodCard=card;
    voucher.dateUct=dateUct;
    return voucher;
  }

  public boolean hasRetpckItem()
  {
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if (!vi.isAllowed()) continue;
      if (vi.tovar.isRetpckAny()) return true;
    }

    return false;
  }

  public boolean hasCoopDcard()
  {
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if (!vi.isAllowed()) continue;
      if (vi.tovar.isCoopDcard()) return true;
    }

    return false;
  }

  /**
   * True when at least one allowed row would survive storno, that is, one that is neither
   * returnable packaging nor a coop card.
   */
  public boolean isStornable()
  {
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if (!vi.isAllowed()) continue;
      if (vi.tovar.isRetpckAny()) continue;
      if (vi.tovar.isCoopDcard()) continue;
      return true;
    }

    return false;
  }

  /**
   * Also checks rows that are not allowed.
   */
  public boolean hasRetpckBarcode(String barcode)
  {
    for (int i=0;i<items.size();i++)
    {
      VoucherItem vi=items.get(i);
      if (!vi.tovar.isRetpckAny()) continue;
      if (barcode.equals(vi.vyrcislo)) return true;
    }

    return false;
  }

  /**
   * A customer's company code wins; a coop card uses the fixed coop company code; otherwise prices
   * are looked up without a company.
   */
  public String getFirmaKodForCeny()
  {
    if (zakaznik!=null) return zakaznik.firma.kodFirma;
    if (coopCard!=null) return Coop.COOP_FIRMA_KOD;
    return null;
  }

  public String getPobockaKodForCeny()
    {return (zakaznik==null)?null:zakaznik.firma.kodPobocka;}
}
