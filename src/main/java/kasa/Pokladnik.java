package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.panel.PanelPravo;

/**
 * Pokladník z lokálnej databázy (tabuľka POKLADNICI) a jeho práva.
 * Právo MANAZER zahŕňa všetky ostatné práva.
 */
public class Pokladnik
{
  public static final String PRAVO_PREDAJ = "PREDAJ";
  public static final String PRAVO_STORNO = "STORNO";
  public static final String PRAVO_ZLAVA = "ZLAVA";
  public static final String PRAVO_CENA = "CENA";
  public static final String PRAVO_MANAZER = "MANAZER";
  public static final String PRAVO_KONIEC = "KONIEC";

  private static final String LOGIN_NONE = "";
  private static final String LOGIN_ANYBODY = "*";

  public final String login;
  public final String meno;
  public final String heslo;
  private final Set<String> prava;


  Pokladnik(String login, String meno, String heslo, String prava)
  {
    this.login = login;
    this.meno = meno;
    this.heslo = heslo == null ? "" : heslo;
    this.prava = new HashSet<>();
    if (prava != null) {
      for (String p : prava.split("[,; ]+"))
        if (!p.isEmpty())
          this.prava.add(p.toUpperCase());
    }
  }


  /** Nikto nie je prihlásený, nemá žiadne právo */
  public static Pokladnik None()
  {
    return new Pokladnik(LOGIN_NONE, Nat.x("Nikto"), null, null);
  }


  /** Anonymný pokladník (bez prihlasovania): má všetky práva okrem manažérskeho */
  public static Pokladnik Anybody()
  {
    return new Pokladnik(LOGIN_ANYBODY, Nat.x("Pokladník"), null,
        String.join(",", PRAVO_PREDAJ, PRAVO_STORNO, PRAVO_ZLAVA, PRAVO_CENA, PRAVO_KONIEC));
  }


  public boolean isNobody()
  {
    return LOGIN_NONE.equals(login);
  }

  public boolean isAnybody()
  {
    return LOGIN_ANYBODY.equals(login);
  }

  /** Skutočný prihlásený pokladník */
  public boolean isSomebody()
  {
    return !isNobody() && !isAnybody();
  }


  /** Či má pokladník právo pridelené, bez pýtania sa */
  public boolean hasAccess(String pravo)
  {
    if (isNobody())
      return false;
    return prava.contains(pravo) || prava.contains(PRAVO_MANAZER);
  }


  /** Ak pokladník právo nemá, povolí ho pokladník s právom (kód a heslo alebo karta) */
  public boolean getAccess(String pravo)
  {
    if (hasAccess(pravo))
      return true;
    return PanelPravo.runModal(pravo);
  }


  public String getNameOrLogin()
  {
    return TngUtilities.isEmpty(meno) ? login : meno;
  }


  @Override
  public String toString()
  {
    return TngUtilities.isEmpty(meno) ? login : login + " - " + meno;
  }


  /** Pokladník podľa prihlasovacieho mena alebo null */
  public static Pokladnik loadByLogin(TngConnection connection, String login) throws Exception
  {
    if (login == null)
      return null;
    if (LOGIN_ANYBODY.equals(login))
      return Anybody();
    return load(connection, "xx", login.trim().toUpperCase());
  }


  /** Pokladník podľa kódu (kód pokladníka je jeho prihlasovacie meno) alebo null */
  public static Pokladnik findByKod(TngConnection connection, String kod) throws Exception
  {
    return kod == null ? null : load(connection, "xx", kod.trim().toUpperCase());
  }


  /** Pokladník podľa naskenovanej prihlasovacej karty alebo null */
  public static Pokladnik findByKarta(TngConnection connection, String karta) throws Exception
  {
    return karta == null || karta.isEmpty() ? null : load(connection, "karta", karta);
  }


  private static Pokladnik load(TngConnection connection, String column, String value) throws Exception
  {
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("SELECT xx,meno,heslo,prava FROM pokladnici WHERE " + column + "=?");
      st.setString(1, value);
      ResultSet rs = connection.executeQuery(st);
      if (!rs.next())
        return null;
      return new Pokladnik(rs.getString(1), TngUtilities.emptyToNull(rs.getString(2)), rs.getString(3), rs.getString(4));
    } finally {
      connection.close(st);
    }
  }

}
