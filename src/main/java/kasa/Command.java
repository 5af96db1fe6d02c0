package kasa;

import kasa.library.api.Values;

/**
 * Príkaz z centrály pre túto pokladňu (skript command_actual) a výsledok jeho vykonania.
 */
public class Command
{
  public final String id;
  public final String prikaz;
  public final String parametre;

  /** kto príkaz vykonal */
  public String execUser;
  /** chyba vykonania, null ak prebehol úspešne */
  public String execError;


  public Command(Values values) throws Exception
  {
    id = values.getStrNotNull("xx");
    prikaz = values.getStrNotNull("prikaz").trim().toUpperCase();
    parametre = values.getStrCanNull("parametre");
  }

}
