/*
 * Represents one payment kind from C_PLATBY, with a druh letter and an optional podtyp letter that
 * the is* methods combine into categories. The first load reads the chosen kinds in poradie order
 * and caches each by code. The second load resolves a stored payment: fixed cash and FOOD
 * definitions, then the cache, then a database lookup, then a placeholder named by its code.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;

/**
 * Druh platby z číselníka C_PLATBY.
 * <li> '$' = hotovosť
 * <li> 'B' = banková (platobná) karta
 * <li> 'C' = poukážky a karty Coop (podtyp Z zľava, P podiely, B bonus, D darčeková karta)
 * <li> 'D' = stravné lístky, s podtypom K stravná karta cez terminál
 * <li> 'E' = karta Talos
 * <li> 'F' = iné platby
 * <li> 'G' = karta FOOD
 */
public class PlatbaDef
{
  public static final char DRUH_HOTOVOST = '$';
  public static final char DRUH_BANKA = 'B';
  public static final char DRUH_POUKAZKA = 'C';
  public static final char DRUH_STRAVNE = 'D';
  public static final char DRUH_TALOS = 'E';
  public static final char DRUH_INE = 'F';
  public static final char DRUH_FOOD = 'G';

  /**
   * '\0' means no subtype; rows with an empty podtyp map to it.
   */
  private static final char PODTYP_NONE = '\0';
  private static final char PODTYP_STRAVNA_KARTA = 'K';
  private static final char PODTYP_COOP_ZLAVA = 'Z';
  private static final char PODTYP_COOP_PODIEL = 'P';
  private static final char PODTYP_COOP_BONUS = 'B';
  private static final char PODTYP_COOP_DKARTA = 'D';

  /**
   * Fixed definitions that never come from the database; cash is split into received and given
   * back by the sign of the sum.
   */
  public static final PlatbaDef HOTOVOST_PRIJATA = new PlatbaDef("HOTOVOST", DRUH_HOTOVOST, PODTYP_NONE, Nat.x("Hotovosť"), false);
  public static final PlatbaDef HOTOVOST_VYDANA = new PlatbaDef("VYDANE", DRUH_HOTOVOST, PODTYP_NONE, Nat.x("Vydané"), false);
  public static final PlatbaDef FOOD_KARTA = new PlatbaDef("FOOD", DRUH_FOOD, PODTYP_NONE, Nat.x("Karta FOOD"), false);

  /** kód druhu platby (platbaxx) */
  public final String kod;
  public final char druh;
  private final char podtyp;
  public final String nazov;
  private final boolean ponukniSumu;

  /**
   * Shared static map, guarded by synchronizing on it and filled only by the list-loading method;
   * each load replaces entries by code and nothing is removed.
   */
  private static final HashMap<String, PlatbaDef> cache = new HashMap<>();

  private PlatbaDef(String kod, char druh, char podtyp, String nazov, boolean ponukniSumu)
  {
    this.kod = kod;
    this.druh = druh;
    this.podtyp = podtyp;
    this.nazov = nazov;
    this.ponukniSumu = ponukniSumu;
  }

  /**
   * Načíta druhy platieb zadaných druhov v poradí číselníka.
   * @param ibaAktivne vynechá neaktívne druhy
   */
  public static List<PlatbaDef> load(TngConnection connection, char[] druhy, boolean ibaAktivne) throws Exception
  {
    List<PlatbaDef> list = new ArrayList<>();
    // An empty druhy array returns an empty list without running any query.
    if (druhy.length == 0) return list;

    StringBuilder in = new StringBuilder();
    // One placeholder per kind, so three kinds give IN(?,?,?).
    for (int i = 0; i < druhy.length; i++) in.append(i == 0 ? "?" : ",?");
    // With ibaAktivne, rows that have neaktivna set are left out; xx orders rows that share the
    // same poradie.
    String sql = "SELECT xx,druh,podtyp,nazov,ponuknut FROM c_platby WHERE druh IN(" + in + ")"
        + (ibaAktivne ? " AND neaktivna IS NULL" : "") + " ORDER BY poradie,xx";

    PreparedStatement st = null;
    try
    {
      st = connection.prepareStatement(sql);
      for (int i = 0; i < druhy.length; i++) st.setString(i + 1, Character.toString(druhy[i]));
      ResultSet rs = connection.executeQuery(st);
      while (rs.next())
      {
        // An empty druh becomes 'F' (other), an empty podtyp becomes none, and ponuknut "A" turns
        // on offering the remaining sum.
        PlatbaDef pd = new PlatbaDef(rs.getString(1),
            TngUtilities.strFirstChar(rs.getString(2), DRUH_INE),
            TngUtilities.strFirstChar(rs.getString(3), PODTYP_NONE),
            TngUtilities.nullToEmpty(rs.getString(4)),
            "A".equals(rs.getString(5)));
        synchronized (cache)
        {
          cache.put(pd.kod, pd);
        }
        list.add(pd);
      }
    }
    finally
    {
      connection.close(st);
    }
    return list;
  }

  /**
   * Druh platby uloženej platby dokladu. Nepoznaný kód (zmazaný z číselníka)
   * sa vráti ako druh s názvom rovným kódu.
   */
  public static PlatbaDef load(String platbaxx, char platbadruh, BigDecimal suma)
  {
    if (platbadruh == DRUH_HOTOVOST)
    {
      // Cash ignores platbaxx: a negative sum such as -5.00 gives VYDANE, while a zero, positive
      // or null sum gives HOTOVOST.
      return (suma != null && suma.signum() < 0) ? HOTOVOST_VYDANA : HOTOVOST_PRIJATA;
    }
    // FOOD is matched by its fixed code before the cache is consulted.
    if (FOOD_KARTA.kod.equals(platbaxx)) return FOOD_KARTA;

    synchronized (cache)
    {
      PlatbaDef pd = cache.get(platbaxx);
      if (pd != null) return pd;
    }
    try
    {
      TngConnection connection = KasaShare.connectionLocal;
      // Without a connection the list is empty and the placeholder is returned; the query covers
      // only the stored druh, so a code now filed under another kind is not found.
      List<PlatbaDef> all = (connection == null || !connection.isConnected()) ? new ArrayList<>()
          : load(connection, new char[]{platbadruh}, false);
      for (PlatbaDef pd : all)
      {
        if (pd.kod.equals(platbaxx)) return pd;
      }
    }
    catch (Throwable e)
    {
      // Lookup errors are only logged, and the caller still gets a placeholder.
      TngUtilities.exceptionLog(e);
    }
    // The placeholder keeps the stored druh, has no subtype and is not cached, so every call for
    // that code queries again.
    return new PlatbaDef(platbaxx, platbadruh, PODTYP_NONE, TngUtilities.nullToEmpty(platbaxx), false);
  }

  /** Pri novej platbe ponúknuť zostávajúcu sumu dokladu. */
  public boolean ponukniSumu()
  {
    return ponukniSumu;
  }

  public boolean isHotovost()
  {
    return druh == DRUH_HOTOVOST;
  }

  public boolean isBankovaKarta()
  {
    return druh == DRUH_BANKA;
  }

  public boolean isStravnaKarta()
  {
    return druh == DRUH_STRAVNE && podtyp == PODTYP_STRAVNA_KARTA;
  }

  public boolean isStravnyListok()
  {
    // Any meal subtype other than K, including none, counts as a paper meal ticket.
    return druh == DRUH_STRAVNE && podtyp != PODTYP_STRAVNA_KARTA;
  }

  public boolean isTalosKarta()
  {
    return druh == DRUH_TALOS;
  }

  public boolean isFood()
  {
    return druh == DRUH_FOOD;
  }

  public boolean isCoopKartaZlava()
  {
    return druh == DRUH_POUKAZKA && podtyp == PODTYP_COOP_ZLAVA;
  }

  public boolean isCoopKartaPodiel()
  {
    return druh == DRUH_POUKAZKA && podtyp == PODTYP_COOP_PODIEL;
  }

  public boolean isCoopBonus()
  {
    return druh == DRUH_POUKAZKA && podtyp == PODTYP_COOP_BONUS;
  }

  public boolean isCoopDarcekovaKarta()
  {
    return druh == DRUH_POUKAZKA && podtyp == PODTYP_COOP_DKARTA;
  }

  public boolean isCoopAny()
  {
    // True only for a Coop druh with one of the four known subtypes; 'C' with no subtype is not
    // Coop.
    return isCoopKartaZlava() || isCoopKartaPodiel() || isCoopBonus() || isCoopDarcekovaKarta();
  }

  @Override
  public String toString()
  {
    return nazov;
  }
}
