package kasa;

import java.util.HashSet;
import java.util.Set;

/**
 * Funkčné tlačidlá predaja: ktoré funkcie sú povolené. Funkcia je povolená, ak ju podporuje
 * aktuálna konfigurácia (setSupported) a nie je vypnutá v nastaveniach (Kasa/Nastavenia/FunkcieVypnute,
 * čísla funkcií oddelené čiarkou).
 */
public class Fkeys
{
  /** Objednávky z centrály */
  private static final int OBJEDNAVKY = 40;

  private final Set<Integer> unsupported = new HashSet<>();


  /** Zistí podľa konfigurácie, ktoré funkcie nie sú podporované */
  public synchronized void setSupported()
  {
    unsupported.clear();
    if (!KasaShare.isApi())
      unsupported.add(OBJEDNAVKY);
    String off = KasaShare.getSubParams(KasaShare.PARAMS_SETTINGS).getString("FunkcieVypnute");
    if (off != null) {
      for (String s : off.split("[,; ]+")) {
        try {
          unsupported.add(Integer.parseInt(s));
        } catch (NumberFormatException e) {
          // neplatné číslo funkcie sa ignoruje
        }
      }
    }
  }


  public synchronized boolean isAllowed(int function)
  {
    return !unsupported.contains(function);
  }

}
