package kasa.device;

import java.math.BigInteger;

import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Uprava kodu nacitaneho citackou kariet
 */
public class CodeTransform
{
  public int bits; // > 0: kod je hexadecimalny, pouzije sa dolnych 'bits' bitov ako desiatkove cislo
  public int fixLength; // > 0: dlzka vysledku (doplnenie nulami zlava, resp. orezanie zlava)
  public String repositions; // Poradie znakov vysledku: pozicie znakov (od 1) oddelene ciarkou, napr. "7,8,5,6,3,4,1,2"

  public String transform(String code) throws Exception
  {
    if (bits > 0) {
      BigInteger v = new BigInteger(code, 16);
      code = v.and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE)).toString();
    }
    if (fixLength > 0) {
      if (code.length() > fixLength) code = code.substring(code.length() - fixLength);
      else code = TngUtilities.strPadLeft(code, fixLength, '0');
    }
    if (!TngUtilities.isEmpty(repositions)) {
      StringBuilder r = new StringBuilder();
      for (String p : repositions.split(",")) {
        int i = Integer.parseInt(p.trim()) - 1;
        if (i < 0 || i >= code.length()) throw new Exception(Nat.x("Kód %1 nemá pozíciu %2", code, p.trim()));
        r.append(code.charAt(i));
      }
      code = r.toString();
    }
    return code;
  }
}
