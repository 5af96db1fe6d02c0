/*
 * Configuration panel and factory for TerminalPrintecCoop, built with IDS. createTerminal reads
 * host without a default, port with DEF_PORT, and the IdAplikacie and IdTerminalu values from p,
 * then sets HANDLER and logging.
 */
package kasa.panel.config;

import kasa.device.TerminalPrintecCoop;
import kasa.library.TngPrmTree;

/**
 * Nastavenie platobného terminálu Printec COOP
 */
public class PanelConfigTerminalPrintecCoop extends PanelConfigTerminal
{
  public PanelConfigTerminalPrintecCoop()
  {
    super(TerminalPrintecCoop.NAME, "", TerminalPrintecCoop.DEF_PORT, IDS);
  }


  /** Terminál podľa nastavenia p */
  public static TerminalPrintecCoop createTerminal(TngPrmTree p) throws Exception
  {
    TerminalPrintecCoop t = new TerminalPrintecCoop();
    t.setHost(getHost(p, null));
    t.setPort(getPort(p, TerminalPrintecCoop.DEF_PORT));
    t.setIdApplication(p.getString("IdAplikacie"));
    t.setIdTerminal(p.getString("IdTerminalu"));
    t.setHandler(HANDLER);
    t.setLogging(isLogging(p));
    return t;
  }
}
