/*
 * Looks up one row of the tovceny price table for a product and price group, and carries its VAT
 * rate, prices and discount fields as a VoucherCena. findCena and createJoin build the same WHERE
 * clause through createFilterCena and addFilterTyp. They also rank candidate rows in the same
 * order, so the row a query picks is the one that wins that ranking. After a row is read, adjust
 * normalises its values, and the static helpers map the zlavaTyp letters to display texts.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;

public class VoucherCena {
  
  public static final char ZLAVA_TYP_ZAKAZ = 'A';
  public static final char ZLAVA_TYP_TOVAR = 'B';
  public static final char ZLAVA_TYP_SUCET = 'C';
  public static final char ZLAVA_TYP_DOKLAD = 'D';
  public static final char ZLAVA_TYP_POSTUPNE = 'E';
  public static final char ZLAVA_TYP_MAXIMUM = 'F';
  public static final char ZLAVA_TYP_NONE = '\0';

  public static final String TEXT_ZLAVA_TYP_ZAKAZ = Nat.x("Zakázaná");
  public static final String TEXT_ZLAVA_TYP_TOVAR = Nat.x("Tovarová");
  public static final String TEXT_ZLAVA_TYP_SUCET = Nat.x("Súčet");
  public static final String TEXT_ZLAVA_TYP_DOKLAD = Nat.x("Dokladová");
  public static final String TEXT_ZLAVA_TYP_POSTUPNE = Nat.x("Postupne");
  public static final String TEXT_ZLAVA_TYP_MAXIMUM = Nat.x("Väčšia");

  /**
   * Ordered like the type letters 'A' to 'F', so index i holds the text for the char 'A' + i; keep
   * this order if a type is added.
   */
  public static final String[] TEXT_ZLAVA_TYP_ALL =
  {
    TEXT_ZLAVA_TYP_ZAKAZ,
    TEXT_ZLAVA_TYP_TOVAR,
    TEXT_ZLAVA_TYP_SUCET,
    TEXT_ZLAVA_TYP_DOKLAD,
    TEXT_ZLAVA_TYP_POSTUPNE,
    TEXT_ZLAVA_TYP_MAXIMUM
  };

  /**
   * These price row kinds are compared as chars in addFilterTyp and in the SQL ranking, so their
   * alphabetical order matters: TYPCENY_FIRMA and above outrank all the others.
   */
  public static final char TYPCENY_ZAKLAD = 'A';
  public static final char TYPCENY_AKCIA = 'B';
  public static final char TYPCENY_SKUP = 'C';
  public static final char TYPCENY_LOKAL = 'D';
  public static final char TYPCENY_FIRMA = 'E';
  public static final char TYPCENY_FIRMAPOB = 'F';
  
  public String censkup;
  public String akcia;
  public BigDecimal sadzbaDph;
  public BigDecimal cenaSdph;
  public BigDecimal cenaBdph;
  public BigDecimal zlavaAkcia;
  public BigDecimal zlavaBal;
  public char zlavaTyp;

  /**
   * Takes an int, so a char zlavaTyp is widened and compared by its code; true only for SUCET,
   * POSTUPNE and MAXIMUM.
   */
  public static boolean isZlavaKombinacia(int type)
  {
    return type == ZLAVA_TYP_SUCET || type ==ZLAVA_TYP_POSTUPNE || type == ZLAVA_TYP_MAXIMUM;
  }

  /**
   * Joins the censkup, optional kod and validity-date conditions with ' and ', then adds the
   * typceny alternatives; with datum null the database's current day is used instead of a date
   * from the caller.
   */
  private static String createFilterCena(String tovar, String censkup, Date datum, String firma, String pobocka)
  {
    StringBuilder filter = new StringBuilder();
    addFilter(filter, Filter.equals("censkup", censkup));
    if (tovar != null)
      addFilter(filter, Filter.equals("kod", tovar));
    if (datum == null)
      addFilter(filter, "trunc(sysdate) between datum_od and datum_do");
    else
      addFilter(filter, Filter.sqlDateValue(datum) + " between datum_od and datum_do");
    addFilterTyp(filter, TYPCENY_FIRMAPOB, firma, pobocka);
    return filter.toString();
  }
  
  /**
   * Appends one parenthesised OR-group of allowed typceny values; each kind above TYPCENY_ZAKLAD
   * is included only when typmax reaches it and its key is known. For example, with firma 'X' and
   * an empty pobocka, the group admits ZAKLAD and AKCIA rows, SKUP and LOKAL rows only outside the
   * central shop when a shop type and code are configured, and FIRMA rows for firma X, but no
   * FIRMAPOB rows.
   */
  private static void addFilterTyp(StringBuilder filter, char typmax, String firma, String pobocka)
  {
    firma = TngUtilities.emptyToNull(firma);
    pobocka = TngUtilities.emptyToNull(pobocka);
    String predajnaKod = TngUtilities.emptyToNull(KasaShare.config.predajnaKod);
    String predajnaTyp = TngUtilities.emptyToNull(KasaShare.config.predajnaTyp);
    // Rows tied to a shop group or to a single shop are left out when the configured shop code
    // equals Config.PREDAJNA_KOD_CENTRALA.
    boolean centrala = Config.PREDAJNA_KOD_CENTRALA.equals(predajnaKod);

    if (filter.length() > 0)
      filter.append(" and ");
    filter.append('(');
    filter.append("typceny='").append(TYPCENY_ZAKLAD).append('\'');
    if (typmax >= TYPCENY_AKCIA)
      filter.append(" or typceny='").append(TYPCENY_AKCIA).append("'");
    if (typmax >= TYPCENY_SKUP && !centrala && predajnaTyp != null)
      filter.append(" or (typceny='").append(TYPCENY_SKUP).append("' and ").append(Filter.equals("adrtyp", predajnaTyp)).append(')');
    if (typmax >= TYPCENY_LOKAL && !centrala && predajnaKod != null)
      filter.append(" or (typceny='").append(TYPCENY_LOKAL).append("' and ").append(Filter.equals("adresa", predajnaKod)).append(')');
    if (typmax >= TYPCENY_FIRMA && firma != null)
      filter.append(" or (typceny='").append(TYPCENY_FIRMA).append("' and ").append(Filter.equals("firma", firma)).append(')');
    if (typmax >= TYPCENY_FIRMAPOB && firma != null && pobocka != null)
      filter.append(" or (typceny='").append(TYPCENY_FIRMAPOB).append("' and ").append(Filter.equals("firma", firma)).append(" and ").append(Filter.equals("pobocka", pobocka)).append(')');
    filter.append(')');
  }

  /**
   * Puts ' and ' only between conditions, so the first condition added has no leading connector.
   */
  private static void addFilter(StringBuilder filter, String append)
  {
    if (filter.length() > 0)
      filter.append(" and ");
    filter.append(append);
  }

  /**
   * Returns a join fragment for a caller's query, which must alias its product table as T with key
   * column xx. For each kod it numbers the matching tovceny rows in the same order as findCena and
   * joins only the row with rn=1, then joins that row again as C to expose all its columns. The
   * trailing xx DESC breaks any remaining tie, so exactly one row per kod gets rn=1.
   */
  public static String createJoin(String censkup, Date datum, String firma, String pobocka)
  {
    String filter = createFilterCena(null, censkup, datum, firma, pobocka);
    String sql =  "LEFT JOIN (SELECT kod,xx cenaxx,ROW_NUMBER() OVER (PARTITION BY kod ORDER BY CASE WHEN typceny>='" + TYPCENY_FIRMA + "' THEN typceny ELSE '" + TYPCENY_ZAKLAD + "' END desc, cm_bdph*(1-NVL(Zl_t,0)/100) ASC, datum_od DESC, xx DESC) rn FROM tovceny WHERE " + filter + ") X ON T.xx=X.kod AND X.rn=1";
    sql += "\nLEFT OUTER JOIN TOVCENY C ON C.xx=X.cenaxx";
    return sql;
  }
 
  /**
   * Returns null when tovar or censkup is null or when no row matches; otherwise it reads only the
   * first ranked row. FIRMAPOB rows rank first, then FIRMA rows, while all lower kinds tie; after
   * that the lowest cm_bdph*(1-zl_t/100) wins, then the latest datum_od. For example, among ZAKLAD
   * rows, 10.00 with zl_t 20 gives 8.00 and beats 9.00 with no zl_t.
   */
  public static VoucherCena findCena(TngConnection connection, String tovar, String censkup, Date datum, String firma, String pobocka) throws Exception
  {
    if (tovar == null || censkup == null)
      return null;
    Statement st = null;
    try
    {
      String filter = createFilterCena(tovar, censkup, datum, firma, pobocka);
      st = connection.execStatement("SELECT censkup,akcia,sadzba_dph,cm_sdph,cm_bdph,zl_t,zl_bal,zl_typ FROM tovceny WHERE " + filter + " ORDER BY CASE WHEN typceny>='" + TYPCENY_FIRMA + "' THEN typceny ELSE '" + TYPCENY_ZAKLAD + "' END desc, cm_bdph*(1-NVL(Zl_t,0)/100) ASC, datum_od DESC");
      ResultSet rs = st.getResultSet();
      if (!rs.next())
        return null;
      VoucherCena cena = new VoucherCena();
      cena.censkup = rs.getString(1);
      cena.akcia = rs.getString(2);
      cena.sadzbaDph = rs.getBigDecimal(3);
      cena.cenaSdph = rs.getBigDecimal(4);
      cena.cenaBdph = rs.getBigDecimal(5);
      cena.zlavaAkcia = rs.getBigDecimal(6);
      cena.zlavaBal = rs.getBigDecimal(7);
      // ZLAVA_TYP_ZAKAZ is passed as the fallback of strFirstChar for the zl_typ column.
      cena.zlavaTyp = TngUtilities.strFirstChar(rs.getString(8), ZLAVA_TYP_ZAKAZ);
      cena.adjust();
      return cena;
    }
    finally
    {
      // In a finally block, so the statement is closed on every path, including the early return
      // and exceptions.
      connection.close(st);
    }
  }
  
  
  /**
   * Any zlavaTyp outside 'A' to 'F', including ZLAVA_TYP_NONE, becomes ZLAVA_TYP_ZAKAZ, so later
   * code sees only the six known letters. The VAT rate and prices go through nullToZero and the
   * two discounts through zeroToNull, and only after that are the decimals trimmed.
   */
  public void adjust()
  {
    if (zlavaTyp != ZLAVA_TYP_ZAKAZ && zlavaTyp != ZLAVA_TYP_TOVAR && zlavaTyp != ZLAVA_TYP_SUCET && zlavaTyp != ZLAVA_TYP_DOKLAD && zlavaTyp != ZLAVA_TYP_POSTUPNE && zlavaTyp != ZLAVA_TYP_MAXIMUM)
      zlavaTyp = ZLAVA_TYP_ZAKAZ;
        
    sadzbaDph = KasaUtilities.nullToZero(sadzbaDph);
    cenaSdph = KasaUtilities.nullToZero(cenaSdph);
    cenaBdph = KasaUtilities.nullToZero(cenaBdph);
    zlavaAkcia = KasaUtilities.zeroToNull(zlavaAkcia);
    zlavaBal = KasaUtilities.zeroToNull(zlavaBal);
    
    sadzbaDph = TngUtilities.trimDecimals(sadzbaDph, 0, 2);
    cenaSdph = TngUtilities.trimDecimals(cenaSdph, 2, 5);
    cenaBdph = TngUtilities.trimDecimals(cenaBdph, 2, 5);
  }
  
  /**
   * ZLAVA_TYP_NONE is the fallback of strFirstChar, and the char overload turns it into null.
   */
  public static String getZlavaTypeName(String type)
  {
    char t = TngUtilities.strFirstChar(type, ZLAVA_TYP_NONE);
    return getZlavaTypeName(t);
  }

  /**
   * ZLAVA_TYP_NONE gives null; an unrecognised letter gives that letter, a space and a generic
   * Nat.x text, so 'X' yields 'X ' followed by that text.
   */
  public static String getZlavaTypeName(char t)
  {
    if (t == ZLAVA_TYP_NONE)
      return null;
    if (t == ZLAVA_TYP_ZAKAZ)
      return TEXT_ZLAVA_TYP_ZAKAZ;
    if (t == ZLAVA_TYP_TOVAR)
      return TEXT_ZLAVA_TYP_TOVAR;
    if (t == ZLAVA_TYP_SUCET)
      return TEXT_ZLAVA_TYP_SUCET;
    if (t == ZLAVA_TYP_DOKLAD)
      return TEXT_ZLAVA_TYP_DOKLAD;
    if (t == ZLAVA_TYP_POSTUPNE)
      return TEXT_ZLAVA_TYP_POSTUPNE;
    if (t == ZLAVA_TYP_MAXIMUM)
      return TEXT_ZLAVA_TYP_MAXIMUM;
    return Character.toString(t) + ' ' + Nat.x("Neznámy typ zľavy");
  }

}
