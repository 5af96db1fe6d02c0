/*
 * Configures a ČSOB CZ terminal with only host, port and logging. createTerminal builds it with
 * the shared handler and throws when the host is empty.
 */
package kasa.panel.config;

import kasa.device.TerminalCsobCz;
import kasa.library.TngPrmTree;

/**
 * Nastavenie platobného terminálu ČSOB CZ
 */
public class PanelConfigTerminalCsobCz extends PanelConfigTerminal
{
  public PanelConfigTerminalCsobCz()
  {
    super(TerminalCsobCz.NAME, "", TerminalCsobCz.DEF_PORT, 0);
  }


  /** Terminál podľa nastavenia p */
  public static TerminalCsobCz createTerminal(TngPrmTree p) throws Exception
  {
    TerminalCsobCz t = new TerminalCsobCz();
    t.setHost(getHost(p, null));
    t.setPort(getPort(p, TerminalCsobCz.DEF_PORT));
    t.setHandler(HANDLER);
    t.setLogging(isLogging(p));
    return t;
  }
}
