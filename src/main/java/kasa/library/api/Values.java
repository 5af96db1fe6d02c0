package kasa.library.api;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kasa.library.Nat;

/**
 * Hodnoty jedneho zaznamu z centraly (nazov stlpca - text hodnoty).
 * Nazvy sa nerozlisuju podla velkosti pismen, datumy su v tvare yyyy-MM-dd HH:mm:ss alebo yyyy-MM-dd.
 */
public class Values extends TypedValues
{
  private final Map<String, String> map = new LinkedHashMap<>();

  public void setStr(String name, String value)
  {
    map.put(name.toLowerCase(), value);
  }

  @Override
  public String getStrCanNull(String name)
  {
    return map.get(name.toLowerCase());
  }

  /** Cele cislo, ak hodnota chyba, vracia defaultValue. */
  public int getInt(String name, int defaultValue) throws Exception
  {
    BigDecimal n = getNumberCanNull(name);
    return n == null ? defaultValue : toInt(name, n);
  }

  public Date getDateTimeCanNull(String name) throws Exception
  {
    String s = getStrCanNull(name);
    if (s == null || s.isEmpty())
      return null;
    try {
      LocalDateTime t = (s.length() == 10) ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s.replace(' ', 'T'));
      return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
    }
    catch (RuntimeException e) {
      throw new Exception(Nat.x("Hodnota %1 nie je dátum: %2", name, s));
    }
  }

  /** Datum bez casu. */
  public Date getDateOnlyNotNull(String name) throws Exception
  {
    Date d = getDateTimeCanNull(name);
    if (d == null)
      throw new Exception(Nat.x("Chýba hodnota %1", name));
    return Date.from(d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
  }
}
