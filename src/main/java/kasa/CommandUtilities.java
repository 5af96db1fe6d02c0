package kasa;

import kasa.backwork.BackworkDownload;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.library.api.Api;

/**
 * Vykonanie príkazov z centrály (na vlákne práce na pozadí, bez okien):
 * SQL - príkazy SQL v lokálnej databáze (oddelené riadkom s bodkočiarkou na konci),
 * SPRAVA - výzva pre pokladníka, zobrazí sa pri nečinnosti (AppealUtilities),
 * AKTUALIZACIA - stiahnutie aktualizačného súboru údajov.
 */
public final class CommandUtilities
{
  private static final String SQL = "SQL";
  private static final String SPRAVA = "SPRAVA";
  private static final String AKTUALIZACIA = "AKTUALIZACIA";


  private CommandUtilities()
  {
  }


  /** Vykoná príkaz, výsledok zapíše do command.execUser a command.execError */
  public static void executeSafe(Command command, Api api, TngConnection connection)
  {
    command.execUser = KasaShare.config.kasaKod;
    command.execError = null;
    try {
      execute(command, connection);
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
      command.execError = TngUtilities.exceptionText(e);
    }
  }


  private static void execute(Command command, TngConnection connection) throws Exception
  {
    switch (command.prikaz) {
      case SQL:
        try {
          for (String sql : TngUtilities.isEmpty(command.parametre) ? new String[0] : command.parametre.split(";\\s*(\\r?\\n|$)")) {
            if (!sql.trim().isEmpty())
              connection.exec(sql.trim());
          }
          connection.commit();
        } catch (Throwable e) {
          connection.rollback();
          throw e;
        }
        break;
      case SPRAVA:
        MessageUtilities.saveAndCommit(connection, AppealUtilities.KOD_VYZVA, 1, Nat.x("Výzva z centrály"), command.parametre, false);
        break;
      case AKTUALIZACIA:
        BackworkDownload.wakeup();
        break;
      default:
        throw new Exception(Nat.x("Neznámy príkaz %1", command.prikaz));
    }
  }

}
