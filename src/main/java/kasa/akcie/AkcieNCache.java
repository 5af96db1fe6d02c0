/*
 * Keeps the active N+M promotions for one accounting day in static memory, reading them from the
 * local database on the first request and again whenever a different day is asked for; unload
 * forces the next load to read anew. Both methods are synchronized, so concurrent callers never
 * load at the same time. A load reads the promotion headers, indexes them by code, then attaches
 * goods codes from the item table to the matching headers.
 */
package kasa.akcie;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kasa.library.TngConnection;
import kasa.library.TngUtilities;

/**
 * Platné akcie N+M k účtovnému dňu, načítané z lokálnej databázy raz za deň.
 * Po zmene cien alebo importe sa zahodia cez unload().
 */
public class AkcieNCache
{
  private static List<AkciaNDef> akcie;
  private static Date akcieDate;

  public static synchronized List<AkciaNDef> load(TngConnection connection, Date dateUct) throws Exception
  {
    Date date = TngUtilities.dateOnly(dateUct);
    // Dates are cut to the day, so e.g. 9:00 and 17:30 of one day hit the cache.
    if (akcie != null && date.equals(akcieDate)) return akcie;
    // Callers can't alter the shared list through the returned wrapper.
    akcie = Collections.unmodifiableList(loadFromDb(connection, date));
    akcieDate = date;
    return akcie;
  }

  public static synchronized void unload()
  {
    akcie = null;
    akcieDate = null;
  }

  private static List<AkciaNDef> loadFromDb(TngConnection connection, Date date) throws Exception
  {
    List<AkciaNDef> list = new ArrayList<>();
    HashMap<String, AkciaNDef> byKod = new HashMap<>();
    PreparedStatement st = null;
    try
    {
      st = connection.prepareStatement(
          "SELECT xx,nazov,datum_od,datum_do,pocet,bonus_typ,bonus_pocet,bonus_zlava,bonus_cena,bonus_kod,"
        + "bonus_kupon_kod,bonus_kupon_text,kupon_maska FROM akcien "
        + "WHERE neaktivna IS NULL AND (datum_od IS NULL OR datum_od<=?) AND (datum_do IS NULL OR datum_do>=?) ORDER BY xx");
      // The same date bounds both ends: start on or before it, end on or after it, a NULL bound
      // being open.
      st.setDate(1, TngConnection.getSqlDateOnly(date));
      st.setDate(2, TngConnection.getSqlDateOnly(date));
      ResultSet rs = connection.executeQuery(st);
      while (rs.next())
      {
        AkciaNDef a = new AkciaNDef();
        a.kodAkcie = rs.getString(1);
        a.nazov = TngUtilities.nullToEmpty(rs.getString(2));
        a.datumOd = rs.getDate(3);
        a.pocet = rs.getInt(5);
        a.bonusTyp = TngUtilities.strFirstChar(rs.getString(6), AkciaNDef.BONUS_ZLAVA);
        // A stored 0 or NULL (which getInt returns as 0) becomes 1.
        a.bonusPocet = Math.max(rs.getInt(7), 1);
        a.bonusZlava = rs.getBigDecimal(8);
        a.bonusCena = rs.getBigDecimal(9);
        a.bonusKod = TngUtilities.emptyToNull(rs.getString(10));
        a.bonusKuponKod = rs.getInt(11);
        a.bonusKuponText = TngUtilities.nullToEmpty(rs.getString(12));
        a.kuponMaska = TngUtilities.emptyToNull(rs.getString(13));
        // Rows with count below 1 are skipped after reading; since they never enter byKod, their
        // goods rows are ignored too.
        if (a.pocet < 1) continue;
        list.add(a);
        byKod.put(a.kodAkcie, a);
      }
      // The first statement is closed before st is reused, so the finally closes only the second.
      connection.close(st);
      st = connection.prepareStatement("SELECT xh,kod FROM akcienr");
      rs = connection.executeQuery(st);
      while (rs.next())
      {
        AkciaNDef a = byKod.get(rs.getString(1));
        // Rows with an unknown header or a NULL goods code are skipped; the set drops duplicate
        // codes.
        if (a != null && rs.getString(2) != null) a.tovary.add(rs.getString(2));
      }
    }
    finally
    {
      connection.close(st);
    }
    return list;
  }
}
