package kasa;

import kasa.library.TngUtilities;

/**
 * Vytlačky (kópie) tlačených dokladov podľa konfigurácie fakturácie.
 */
public final class Duplicates
{
  private Duplicates()
  {
  }


  /** Tlač faktúry nie je povolená: nie je zadaný report faktúry alebo žiadna vytlačka */
  public static boolean isFaDisabled()
  {
    return TngUtilities.isEmpty(KasaShare.config.tlacFaReportFile) || count(KasaShare.config.tlacFaVytlacky) == 0;
  }


  /** Počet vytlačkov: číslo, alebo zoznam názvov vytlačkov oddelených čiarkou */
  static int count(String vytlacky)
  {
    if (vytlacky == null || vytlacky.trim().isEmpty())
      return 0;
    String v = vytlacky.trim();
    if (v.matches("\\d+"))
      return Integer.parseInt(v);
    int n = 0;
    for (String s : v.split("[,;]"))
      if (!s.trim().isEmpty())
        n++;
    return n;
  }

}
