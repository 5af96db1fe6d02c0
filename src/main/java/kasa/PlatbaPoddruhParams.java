package kasa;

import java.math.BigDecimal;

import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Parametre poddruhu platby zo súboru c_platby_poddruhy.txt
 * v tvare kľúč=hodnota oddelené čiarkou, napr. HODNOTA=3.60.
 */
public class PlatbaPoddruhParams
{
  /** Nominálna hodnota jedného lístka, null ak nie je zadaná. */
  public BigDecimal hodnota;

  public void loadParams(String parametre) throws Exception
  {
    hodnota = null;
    for (String item : TngUtilities.strTokenizeNotNull(parametre, ','))
    {
      String h = item.trim();
      if (h.isEmpty()) continue;
      int p = h.indexOf('=');
      String key = (p < 0) ? h : h.substring(0, p).trim();
      String value = (p < 0) ? "" : h.substring(p + 1).trim();
      if ("HODNOTA".equalsIgnoreCase(key))
      {
        hodnota = TngUtilities.stringToNumber(value);
        if (hodnota == null) throw new Exception(Nat.x("Chybná hodnota %1 parametra %2 poddruhu platby", value, key));
      }
      else
      {
        throw new Exception(Nat.x("Neznámy parameter %1 poddruhu platby", key));
      }
    }
  }
}
