/*
 * Keeps open accounts in the master table pckasaucty, so that voucher rows can be parked under an
 * account number with customer header data, loaded back into a voucher later, and deleted once
 * that voucher is saved. Saving and loading start from user-facing entry points that check the
 * voucher and ask for confirmation before handing over to PanelUcetSaveLoad. The database work
 * itself is done by saveToUcetAndCommitAndPrint and loadUcetToVoucher. Every row loaded from an
 * account carries the key of its stored record in ucetXx, and the helpers that exclude, delete or
 * summarise loaded rows all depend on that field.
 */
package kasa.plugin;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kasa.CheckResult;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.panel.PanelUcetSaveLoad;
import kasa.print.PrintKitchen;
import kasa.swing.TngSwing;

public final class Ucet
{
  /**
   * Read through isEnabled; checkConfig and checkUcty do nothing while it is false.
   */
  public static boolean enabled;
  public static final Room room = new Room();

  private Ucet() {};
  
  public static boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Shows only a warning, and only when the feature is enabled but KasaShare.isMaster() is false;
   * it never throws or disables the feature.
   */
  public static void checkConfig()
  {
    if (!Ucet.isEnabled()) return;
    if (!KasaShare.isMaster())
    {
      TngSwing.msgWarning(Nat.x("Pokladnica má nastavené otvorené účty, ale nie je nastavené pripojenie pre otvorené účty"));
    }
  }
  
  /**
   * Stops at the first row with a non-null ucetXx; an empty voucher gives false.
   */
  public static boolean hasRowFromUcet(Voucher voucher)
  {
    for (int i = 0; i < voucher.count(); i++)
    {
      VoucherItem vi = voucher.get(i);
      if (vi.ucetXx != null) return true;
    }
    return false;
  }

  /**
   * An empty voucher returns false without a dialog. The INSERT in saveUcet has no price column,
   * which is why manually changed prices need confirmation. Any Throwable is shown to the user and
   * reported as false.
   */
  public static boolean save(Voucher voucher)
  {
    try
    {
      if (voucher.count() == 0) return false;
      if (voucher.anyCenaRucne())
      {
        if (!TngSwing.msgAsk(Nat.x("Doklad obsahuje zmenené ceny položiek. Zmenené ceny sa do účtu neuložia. Naozaj si želáte uložiť doklad do účtu?"))) return false;
      }
      return PanelUcetSaveLoad.runModalForSave(voucher);
    }
    catch (Throwable ex)
    {
      TngSwing.exceptionShow(ex);
      return false;
    }
  }
   
  /**
   * The header is taken from the voucher before the transaction starts.
   */
  public static void saveToUcetAndCommitAndPrint(Voucher voucher, int ucet, TngConnection master) throws Exception
  {
     
    UcetHead headVoucher = new UcetHead();
    headVoucher.fromVoucher(voucher);
      
    // Stays true if saveUcet or commit throws, so the finally block undoes the deletes and inserts
    // already made on master.
    boolean rollback = true;
    try
    {
      saveUcet(
        ucet, headVoucher, voucher,
        master
        );
      rollback = false;
      master.commit();
    }
    finally
    {
      if (rollback) master.rollback();
    }
      
    // Runs only after a successful commit; if printing throws, the stored rows remain.
    PrintKitchen.print(voucher, ucet);
  } 

  /**
   * Builds an exclusion list so that rows already loaded into the voucher are not offered again.
   * Returns false if no selectable row exists or the master connection fails, and asks for
   * confirmation only when the voucher already has rows.
   */
  public static boolean load(Voucher voucher)
  {
    TngConnection master = null;
    String where = "";
    String without = getUsedUcetXx(voucher);
    // Example: loaded rows with keys a and b give " WHERE xx not in('a','b')"; with no loaded rows
    // the query has no WHERE clause.
    if (!without.isEmpty()) where = " WHERE xx not in(" + without + ")";
    try
    {
      master = KasaUtilities.getMasterOrException(Nat.x("Teraz nie je možné načítať otvorený účet"));
      int count = master.queryInt("SELECT count(*) FROM pckasaucty " + where);
      if (count < 1)
      {
        TngSwing.msgWarning(Nat.x("Nie je k dispozícii žiaden účet"));
        return false;
      }
    }
    catch (Throwable ex)
    {
      TngSwing.exceptionShow(ex);
      return false;
    }
    if (voucher.count() != 0)
    {
      if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte pridať riadky z účtu?"))) return false;
    }
    return PanelUcetSaveLoad.runModalForLoad(voucher, without, master);
  }

  /**
   * filter is a raw SQL condition that is inserted into both queries unchanged. More than one
   * distinct customer among the matching rows aborts with the msgNovalid result.
   */
  public static boolean loadUcetToVoucher(Voucher voucher, String filter, TngConnection master) throws Exception
  {
    UcetHead headVoucher = new UcetHead();
    UcetHead headUcet = new UcetHead();
    headVoucher.fromVoucher(voucher);
    int pocet = loadUcetHeadMulti(headUcet, filter, master);
    // Zero customer groups means no rows match; it returns true with nothing added.
    if (pocet == 0) return true;
    if (pocet > 1) return TngSwing.msgNovalid(Nat.x("Zvolený výber obsahuje rôznych zákazníkov"));

    // Rows are read before any question is asked, so a declined dialog discards them and leaves
    // the voucher untouched.
    List<VoucherItem> rowsUcet = loadUcetRows(filter, voucher.censkup, master);
           
    if (voucher.isClearHeavy())
    {
      // On a cleared voucher the stored header replaces the voucher's customer; otherwise only
      // compatibility is checked.
      if (!headUcet.toVoucher(voucher)) return false;
    }
    else
    {
      if (!headVoucher.isZakaznikCompatible(headUcet))
      {
        if (!TngSwing.msgAsk(Nat.x("Zákazník v rozpracovanom doklade je iný. Naozaj si želáte načítať riadky z účtu?"))) return false;
      }
    }

    for (int i = 0; i < rowsUcet.size(); i++)
    {
      VoucherItem vi = rowsUcet.get(i);
      voucher.add(vi);
    }

    return true;
  }
  
  /**
   * Runs inside the caller's transaction and never commits. Header parameters 1 to 7 are set once
   * and reused for every row.
   */
  private static void saveUcet(int ucet, UcetHead head, Voucher voucher, TngConnection master) throws Exception
  {
    PreparedStatement stIns = null;
    PreparedStatement stDel = null;
    try
    {
      // Row numbers continue after the highest existing xn for this account. Example: account 5
      // with max xn 3 and a two-row voucher inserts xn 4 and 5.
      int xn = master.queryInt("SELECT MAX(xn) FROM pckasaucty WHERE h_ucet=" + ucet);
      stIns = master.prepareStatement("INSERT INTO pckasaucty(h_ucet,h_zakaznik,h_zaktyp,h_zakmeno,h_poznamka,h_kasa,h_pokladnik,xx,xd,xn,kod,mn,vyr_cislo,zaruka,znazov,poznamka,zmazane,predavac) VALUES(?,?,?,?,?,?,?,?,SYSDATE,?,?,?,?,?,?,?,?,?)");
      stIns.setInt(1, ucet);
      stIns.setString(2, head.zakaznik);
      stIns.setString(3, head.zaktyp);
      stIns.setString(4, head.zakmeno);
      stIns.setString(5, head.poznamka);
      stIns.setString(6, head.kasaKod);
      stIns.setString(7, head.pokladnik);
      for (int i = 0; i < voucher.count(); i++)
      {
        VoucherItem vi = voucher.get(i);
        if (vi.ucetXx != null)
        {
          // A row that came from an account has its old record deleted, then it is inserted again
          // with a new key. Re-saving a loaded row therefore moves it instead of duplicating it.
          if (stDel == null)
          {
            stDel = master.prepareStatement("DELETE FROM pckasaucty WHERE xx=?");
          }
          stDel.setString(1,vi.ucetXx);
          master.executeUpdate(stDel);
        }
        stIns.setString(8,TngConnection.getNewXx());
        xn++;
        stIns.setInt(9, xn);
        stIns.setString(10, vi.tovar.kod);
        stIns.setBigDecimal(11, vi.mnozstvo);
        stIns.setString(12, vi.vyrcislo);
        stIns.setDate(13, TngConnection.getSqlDateOnly(vi.zaruka));
        stIns.setString(14, vi.znazov);
        stIns.setString(15, vi.poznamka);
        // A deleted row is stored as "A", otherwise NULL; loadUcetRows treats any non-null value
        // as deleted.
        stIns.setString(16, vi.zmazany ? "A" : null);
        stIns.setString(17, vi.predavac);
        master.executeUpdate(stIns);
      }
        
    }
    finally
    {
      master.close(stIns);
      master.close(stDel);
    } 
  }//saveUcet

  /**
   * Groups matching rows by customer. count(*) over () puts the number of groups on every row, so
   * the first row alone tells how many distinct customers match. The note comes from
   * max(h_poznamka) within the group. Returns 0 when nothing matches.
   */
  public static int loadUcetHeadMulti(UcetHead head, String filter, TngConnection master) throws Exception
  {
    Statement st = null;
    head.init();
    try
    {
      st = master.execStatement("SELECT h_zakaznik,h_zaktyp,h_zakmeno,max(h_poznamka),count(*) over () pocet FROM pckasaucty WHERE " + filter + " GROUP BY h_zakaznik,h_zaktyp,h_zakmeno");
      ResultSet rs = st.getResultSet();
      if (!rs.next()) return 0;
      head.zakaznik = rs.getString(1);
      head.zaktyp = rs.getString(2);
      head.zakmeno = rs.getString(3);
      head.poznamka = rs.getString(4);
      int pocet = rs.getInt(5);
      // Normalises the type: no customer means no type, and a customer without a type gets "A".
      if (head.zakaznik == null) head.zaktyp = null; //nemali by existovat zaznamy h_zakaznik=null a h_zaktyp=nenull
      else if (head.zakaznik != null && head.zaktyp == null) head.zaktyp = "A";
      head.exists = true;
      return pocet;
    }
    finally
    {
      master.close(st);
    } 
  }

  /**
   * A null zakaznik matches any customer, an empty one matches rows without a customer, and
   * otherwise apostrophes are doubled. Example: account 7 and X'Y give h_ucet=7 AND
   * h_zakaznik='X''Y'. Header values come from the row with the lowest xn.
   */
  public static boolean loadUcetHead(UcetHead head, int ucet, String zakaznik, TngConnection master) throws Exception
  {
    Statement st = null;
    head.init();
    head.ucet = ucet;
    try
    {
      String h = "h_ucet=" + ucet;
      if (zakaznik != null)
      {
        if (zakaznik.isEmpty()) h += " AND h_zakaznik is null";
        else h += " AND h_zakaznik='" + zakaznik.replace("'", "''") + "'";
      }
      st = master.execStatement("SELECT h_zakaznik,h_zaktyp,h_zakmeno,h_poznamka,h_kasa,h_pokladnik,xd FROM pckasaucty WHERE " + h + " ORDER BY xn");
      ResultSet rs = st.getResultSet();
      if (!rs.next()) return false;
      head.zakaznik = rs.getString(1);
      head.zaktyp = rs.getString(2);
      head.zakmeno = rs.getString(3);
      head.poznamka = rs.getString(4);
      head.kasaKod = rs.getString(5);
      head.pokladnik = rs.getString(6);
      head.xd = rs.getTimestamp(7);
      if (head.zakaznik == null) head.zaktyp = null; //nemali by existovat zaznamy h_zakaznik=null a h_zaktyp=nenull
      else if (head.zakaznik != null && head.zaktyp == null) head.zaktyp = "A";
      head.exists = true;
      return true;
    }
    finally
    {
      master.close(st);
    }        
  }

  /**
   * The table stores no price; censkup is passed to VoucherItem.create for each row. Rows come
   * back ordered by account, then by xn.
   */
  public static List<VoucherItem> loadUcetRows(String filter, String censkup, TngConnection master) throws Exception
  {
    List<VoucherItem> rows = new ArrayList<VoucherItem>();
    Statement st = null;
    try
    {
      st = master.execStatement("SELECT kod,mn,vyr_cislo,zaruka,znazov,poznamka,zmazane,xx,h_ucet,predavac FROM pckasaucty WHERE " + filter + " ORDER BY h_ucet,xn");
      ResultSet rs = st.getResultSet();
      while (rs.next())
      {
        String kod = rs.getString(1);
        BigDecimal mn = rs.getBigDecimal(2);
        VoucherItem vi = VoucherItem.create(kod, mn, censkup);
        vi.vyrcislo = rs.getString(3);
        vi.zaruka = rs.getDate(4);
        vi.znazov = rs.getString(5);
        vi.poznamka = rs.getString(6);
        vi.zmazany = rs.getString(7) != null;
        // The stored key and account number let saveUcet, afterVoucherSave and removeRowsFromUcet
        // find the source record later.
        vi.ucetXx = rs.getString(8);  
        vi.ucet = rs.getInt(9);
        vi.predavac = rs.getString(10);
        // Called only after every stored field has been copied into the item.
        vi.adjust();
        rows.add(vi);
      }
      return rows;
    }
    finally
    {
      master.close(st);
    } 
  }

  /**
   * Produces a comma-separated list of quoted SQL literals with apostrophes doubled, or an empty
   * string when no row came from an account.
   */
  public static String getUsedUcetXx(Voucher voucher)
  {
    StringBuilder h = new StringBuilder();
    for (int i = 0; i < voucher.count(); i++)
    {
      VoucherItem vi = voucher.get(i);
      if (vi.ucetXx != null)
      {
        if (h.length() > 0) h.append(',');
        h.append('\'');
        h.append(vi.ucetXx.replace("'", "''"));
        h.append('\'');
      }
    }
    return h.toString();
  }

  /**
   * Returns null when no rows came from an account. Example: accounts 9, 3, 12, 1, 7, 4 give "1,
   * 3, 4, 7, 9...".
   */
  public static String getUsedUctyInfo(Voucher voucher)
  {
    Integer[] ucty = getUsedUcty(voucher);
    if (ucty == null) return null;
    Arrays.sort(ucty);
    StringBuilder info = new StringBuilder();
    for (int i = 0; i < ucty.length && i < 5; i++)
    { 
      if (i > 0) info.append(", ");
      info.append(ucty[i]);
    }
    if (ucty.length > 5) info.append("...");
    return info.toString();
  }
  
  /**
   * The HashMap serves as a set that removes duplicate account numbers; the method returns null
   * rather than an empty array.
   */
  private static Integer[] getUsedUcty(Voucher voucher)
  {
    HashMap<Integer,String> ucty = null;
    
    for (int i = 0; i < voucher.count(); i++)
    {
      VoucherItem vi = voucher.get(i);
      if (vi.ucetXx != null)
      {
        if (ucty == null) ucty = new HashMap<Integer,String>();
        ucty.put(vi.ucet, null);
      }
    }
    
    if (ucty == null) return null;
    else return ucty.keySet().toArray(new Integer[0]); 
  }

  /**
   * Walks from the end so that removing an item does not disturb the indices still to be visited.
   */
  public static void removeRowsFromUcet(Voucher voucher, int ucet)
  {
    for (int i = voucher.count()-1; i >= 0; i--)
    {
      VoucherItem vi = voucher.get(i);
      if (vi.ucetXx != null && vi.ucet==ucet) voucher.remove(vi);    
    }
  }
  
  /**
   * Returns null when the feature is disabled or no account exists. Failures are returned as a
   * CheckResult instead of being thrown.
   */
  public static CheckResult checkUcty(boolean toYesterday)
  {
    //kontrola zostatku otvorenych uctov
    
    if (!isEnabled()) return null;

    TngConnection master = null;
    Statement st = null;
    try
    {
      master = KasaUtilities.getMasterOrException(Nat.x("Teraz nie je možné zistiť stav otvorených účtov"));
      String sql = "SELECT COUNT(DISTINCT h_ucet),MIN(xd) FROM pckasaucty";
      // Limits the check to rows stored before today's midnight, so the count covers accounts left
      // open from earlier days.
      if (toYesterday) sql += " WHERE xd<TRUNC(SYSDATE)";
      st = master.execStatement(sql);
      ResultSet rs = st.getResultSet();
      rs.next();
      int count = rs.getInt(1);
      if (count == 0) return null;

      Date minTimeReal = rs.getTimestamp(2);     
      String x = KasaUtilities.infoDokladDelay(minTimeReal);
      String h = Nat.x("Počet otvorených účtov %1", count) + ", " + x;
      return new CheckResult(h, minTimeReal, null);
    }
    catch (Throwable e)
    {
      return new CheckResult(Nat.x("Chyba pri zisťovaní stavu otvorených účtov"), e);
    }
    finally
    {
      // The statement is closed only when a connection was obtained.
      if (master != null) master.close(st);
    }
  }
  
  /**
   * Deletes on the caller's connection without committing, so the caller's transaction decides
   * whether the deletions persist. No statement is prepared when the voucher has no rows from an
   * account.
   */
  public static void afterVoucherSave(Voucher voucher, TngConnection master) throws Exception
  {
    //po uspesnom ulozeni vymaz vsetky polozky, ktore sme nacitali z uctu 
    
    if (!hasRowFromUcet(voucher)) return;

    PreparedStatement st = null;
    try
    {
      st = master.prepareStatement("DELETE FROM pckasaucty WHERE xx=?");
      for (int i = 0; i < voucher.count(); i++)
      {
        VoucherItem vi = voucher.get(i);
        if (vi.ucetXx != null)
        {
          st.setString(1,vi.ucetXx);
          master.executeUpdate(st);
        }
      }
    }
    finally
    {
      master.close(st);
    }
  }

}
