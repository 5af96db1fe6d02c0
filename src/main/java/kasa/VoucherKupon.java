/*
 * Represents one scanned or generated coupon code and tracks whether an akcia already uses it.
 * load matches the code against the kuponMaska of the akcie valid on a date to find its name.
 * createCode builds a new code with the next sequence number, and printKupon prints it. Sequence
 * numbers are cached per coupon code in a static map, which resetBeforeCreateCodes clears.
 */
package kasa;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kasa.akcie.AkciaNDef;
import kasa.akcie.AkcieNCache;
import kasa.library.DokladBuilder;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/** Kupon v pokladnici
 * EAN-13, format 9XXXKKKKNNNNC, XXX = kasa, KKKK=kod kuponu(akcie), NNNN=poradove cislo, C=kontrolne cislo
 */
public class VoucherKupon {

  /**
   * Null means the coupon is free; setUsed and setUnused switch this state.
   */
  private AkciaNDef usedAkcia;
  public final String kupon;
  private String nazov;
  
  private static final char EAN_PREFIX = '9';
  
  public VoucherKupon(String kupon)
  {
    this.kupon = kupon;
  }

  public boolean isFree()
  {
    return usedAkcia == null;
  }

  public void setUnused()
  {
    usedAkcia = null;
  }
  
  public void setUsed(AkciaNDef akcia)
  {
    usedAkcia = akcia;
  }

  public AkciaNDef getUsedAkcia()
  {
    return usedAkcia;
  }

  /**
   * Scans every akcia loaded for dateUct. One matching mask gives that akcia's nazov, and several
   * give 'Akcie' followed by their codes joined with ', '. When none match, it returns false and
   * nazov stays null, which exists() also reports.
   */
  public boolean load(TngConnection connection, Date dateUct) throws Exception
  {
    nazov = null;
    StringBuilder akcieKody = new StringBuilder();
    int f = 0;
    List<AkciaNDef> akcie = AkcieNCache.load(connection, dateUct);
    for (int i = 0; i < akcie.size(); i++)
    {
      AkciaNDef akcia = akcie.get(i);
      if (validByMask(akcia.kuponMaska))
      {
        f++;
        nazov = akcia.nazov;
        if (akcieKody.length() > 0)
          akcieKody.append(", ");
        akcieKody.append(akcia.kodAkcie);
      }
    }
    if (f > 1)
      nazov = Nat.x("Akcie") + ' ' + akcieKody.toString();
    return nazov != null;
  }
  
  public boolean exists()
  {
    return nazov != null;
  }

  public String getNazov()
  {
    return nazov;
  }

  public String getInfo()
  {
    return Nat.x("Kupón %1 %2", kupon, nazov);
  }

  /**
   * The mask must be as long as the coupon. '?' matches any char and every other char must be
   * equal, so the mask '9???0012?????' accepts '9001001200057'.
   */
  public boolean validByMask(String kuponMaska)
  {
    if (kuponMaska == null || kuponMaska.length() != kupon.length())
      return false;
    for (int i = 0; i < kuponMaska.length(); i++)
    {
      char c = kuponMaska.charAt(i);
      if (c != '?' && c != kupon.charAt(i))
        return false;
    }
    return true;
  }

  /**
   * Holds the last number issued for each coupon code, so only the first code created for a code
   * string queries the database.
   */
  private static final HashMap<String,Integer> lastNumbers = new HashMap<>();
  
  public static void resetBeforeCreateCodes()
  {
    lastNumbers.clear();
  }
  
  /**
   * On a cache miss, reads the largest sequence number (characters 9 to 12 of vyr_cislo) among
   * printed-coupon lines dated from dateFrom with the same coupon code from any kasa. With no row
   * it returns 1, and a stored value of 9999 or a negative value throws.
   */
  private static int getNextNuber(String kupon, Date dateFrom) throws Exception
  {
    int number = 0;
    Integer last = lastNumbers.get(kupon);
    if (last != null)
      number = last;
    else
    {
      //hladaj posledne vygenerovane cislo kuponu s danym kodom, cislom kuponu a pre zadane platnost
      String filter = Filter.dateFrom("H.datum", dateFrom) + " AND " + Filter.equals("R.kod", VoucherExtraZlava.EXTRA_KUPON_OUT) + " AND R.vyr_cislo like '" + EAN_PREFIX + "___" + kupon + "_____'";
      Object o = KasaShare.connectionLocal.queryObject("SELECT MAX(SUBSTR(R.vyr_cislo,9,4)) FROM pckasadokh H JOIN pckasadokr R ON R.xh=H.xx WHERE " + filter);
      if (o != null)
      {
        number = TngUtilities.strToInt(o.toString(), 0);
        if (number < 0)
          throw new Exception(Nat.x("Číslo %1 posledného kupónu pre kód kupónu %2 nie je korektné", o.toString(), kupon));
        if (number >= 9999)
          throw new Exception(Nat.x("Číslo %1 posledného kupónu pre kód kupónu %2 dosiahlo maximálnu hodnotu", Integer.valueOf(number), kupon));
      }
    }
    number++;
    lastNumbers.put(kupon, number);
    return number;
  }

  public static String createCode(AkciaNDef akcia) throws Exception
  {
    // This padded code is the cache key, so akcie that share bonusKuponKod also share one counter.
    String kupon = TngUtilities.strPadRight(Integer.toString(akcia.bonusKuponKod), 4, '0'); //akcia
    int n4 = getNextNuber(kupon, akcia.datumOd); //4 cislice poradove cislo 0..9999
    String kasaFull = KasaShare.config.kasaKod;
    String kasa3 = TngUtilities.strRight(kasaFull, 3);
    // Only the last three chars of kasaKod are used, read as a number, with 0 when they cannot be
    // read.
    int kk = TngUtilities.strToInt(kasa3, 0);
    kasa3 = TngUtilities.strPadRight(Integer.toString(kk), 3, '0');
    String code = Character.toString(EAN_PREFIX) + kasa3 + kupon + TngUtilities.strPadRight(Integer.toString(n4), 4, '0');
    // Appends the EAN-13 check digit that Barcode.eanCalcChecksum computes over the 12 chars built
    // so far.
    char checkskum = Barcode.eanCalcChecksum(code, code.length());
    code += checkskum;
    return code;
  }

  /**
   * A null akcia prints a fixed Nat.x text instead of bonusKuponText. An error while building the
   * slip is shown and gives false; otherwise the result follows fiskalPrintText.
   */
  public static boolean printKupon(String code, AkciaNDef akcia)
  {
    DokladBuilder doklad = new DokladBuilder();
    try
    {
      String text = akcia == null ? Nat.x("Dodatočná tlač") : akcia.bonusKuponText;
      doklad.initializeWidthByFiskal();
      doklad.addCenter(Nat.x("ZĽAVOVÝ KUPÓN"));
      doklad.addSeparator();
      doklad.addText(text);
      doklad.addEmptyLine();
      doklad.addLeft(Nat.x("Kupón: %1", code));
      doklad.addUnlimit("<ean>" + code);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
    if (!FiskalUtilities.fiskalPrintText(doklad.toString(), 6))
      return false;
    return true;
  }
  
}
