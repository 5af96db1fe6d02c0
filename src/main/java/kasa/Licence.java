/*
 * Checks a licence key against the cash register code and the current date, verifying an Ed25519
 * signature with the embedded public key. check returns null when the key is valid and stores the
 * expiry date. checkExpireCome then uses that date to warn within 30 days of expiry. setKey and
 * check synchronize because they share key and platnostDo.
 */
package kasa;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Licencia programu. Licenčný kľúč má tvar KASA;PLATNOST_DO(yyyy-MM-dd);PODPIS
 * a podpis (Ed25519) musí sedieť na údaje "KASA;PLATNOST_DO" voči verejnému kľúču vydavateľa.
 * Bez platného kľúča je program v DEMO režime.
 */
public class Licence
{
  private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAjxdNijjOgOOOAhxXb5gqTKziNdgISX6ONHiU/GQ1vdE=";
  private static final int EXPIRE_WARNING_DAYS = 30;
  private static final long DAY = 24L * 60 * 60 * 1000;

  private String key;
  private Date platnostDo;


  public synchronized void setKey(String key)
  {
    // The key is trimmed, and an empty string is stored as null, which check reports as not
    // entered.
    this.key = TngUtilities.emptyToNull(key == null ? null : key.trim());
  }


  /** null ak je licencia platná, inak správa o DEMO režime */
  public String check()
  {
    return check(KasaShare.config.kasaKod, new Date());
  }


  synchronized String check(String kasaKod, Date today)
  {
    // Reset first so that a failed check leaves no expiry date behind.
    platnostDo = null;
    if (key == null)
      return Nat.x("DEMO režim: licenčný kľúč nie je zadaný");
    String[] parts = key.split(";");
    // Anything but exactly three ;-separated parts, or a date that does not parse, counts as
    // invalid before the signature is even checked.
    Date date = parts.length == 3 ? parseDate(parts[1]) : null;
    if (date == null || !verify(parts[0] + ";" + parts[1], parts[2]))
      return Nat.x("DEMO režim: licenčný kľúč nie je platný");
    if (!parts[0].equals(kasaKod))
      return Nat.x("DEMO režim: licenčný kľúč je určený pre pokladňu %1", parts[0]);
    // A key stays valid through its whole last day: the parsed date is that day's midnight, and
    // adding DAY moves the cutoff to midnight at the end of it.
    if (date.getTime() + DAY <= today.getTime())
      return Nat.x("DEMO režim: platnosť licenčného kľúča skončila %1", TngUtilities.dateToStr(date));
    platnostDo = date;
    return null;
  }


  /** Upozornenie, že platnosť licencie sa blíži ku koncu, inak null */
  public String checkExpireCome()
  {
    if (check() != null)
      return null;
    synchronized (this) {
      // Days left are counted to the end of the expiry day and truncated: 30.9 days gives 30,
      // which still warns, while 31 or more does not.
      long days = (platnostDo.getTime() + DAY - System.currentTimeMillis()) / DAY;
      if (days > EXPIRE_WARNING_DAYS)
        return null;
      return Nat.x("Platnosť licenčného kľúča skončí %1", TngUtilities.dateToStr(platnostDo));
    }
  }


  private static Date parseDate(String s)
  {
    try {
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
      // Strict parsing rejects values such as month 13 instead of rolling them into the next year.
      f.setLenient(false);
      return f.parse(s);
    } catch (Throwable e) {
      return null;
    }
  }


  private static boolean verify(String data, String signature)
  {
    try {
      PublicKey pk = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
      Signature s = Signature.getInstance("Ed25519");
      s.initVerify(pk);
      s.update(data.getBytes(StandardCharsets.UTF_8));
      return s.verify(Base64.getDecoder().decode(signature));
    } catch (Throwable e) {
      return false;
    }
  }

}
