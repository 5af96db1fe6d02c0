/*
 * Computes the next delivery-note number for this till, document type and calendar year from the
 * largest number already stored in pckasadokh.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;

import kasa.library.TngConnection;

/**
 * Číslovanie dokladov pokladne. Dodacie listy sa číslujú v rámci pokladne, typu dokladu a roka:
 * RR000001, RR000002, ... (RR = posledné dve číslice roka).
 */
public final class DocNumbering
{
  private static final long YEAR_BASE = 1000000L;


  private DocNumbering()
  {
  }


  /** Nasledujúce číslo dodacieho listu pre rok dátumu dateUct */
  public static BigDecimal nextDodlist(TngConnection connection, char typdokladu, Date dateUct) throws Exception
  {
    // Builds the half-open range from 1 January of dateUct's year to 1 January of the next.
    // clear() drops the time fields so both bounds fall at midnight.
    Calendar c = Calendar.getInstance();
    c.setTime(dateUct);
    int year = c.get(Calendar.YEAR);
    c.clear();
    c.set(year, Calendar.JANUARY, 1);
    Date from = c.getTime();
    c.set(year + 1, Calendar.JANUARY, 1);
    Date to = c.getTime();

    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("SELECT MAX(dodlist) FROM pckasadokh WHERE kasa=? AND typdokladu=? AND datum>=? AND datum<?");
      st.setString(1, KasaShare.config.kasaKod);
      st.setString(2, String.valueOf(typdokladu));
      st.setTimestamp(3, TngConnection.getSqlDateTime(from));
      st.setTimestamp(4, TngConnection.getSqlDateTime(to));
      ResultSet rs = connection.executeQuery(st);
      BigDecimal max = rs.next() ? rs.getBigDecimal(1) : null;
      // The year's first number is (year % 100) * 1000000 + 1, so a year ending in 25 starts at
      // 25000001. A missing maximum, or one below that start, yields the start number; otherwise
      // the result is max + 1, so 25000041 gives 25000042.
      BigDecimal first = BigDecimal.valueOf((year % 100) * YEAR_BASE + 1);
      return max == null || max.compareTo(first) < 0 ? first : max.add(BigDecimal.ONE);
    } finally {
      connection.close(st);
    }
  }

}
