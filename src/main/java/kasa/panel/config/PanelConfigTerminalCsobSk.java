/*
 * Configures a ČSOB SK terminal with only host, port and logging. createTerminal builds it with
 * the shared handler and throws when the host is empty.
 */
package kasa.panel.config;

import kasa.device.TerminalCsobSk;
import kasa.library.TngPrmTree;

/**
 * Nastavenie platobného terminálu ČSOB SK
 */
public class PanelConfigTerminalCsobSk extends PanelConfigTerminal
{
  public PanelConfigTerminalCsobSk()
  {
    super(TerminalCsobSk.NAME, "", TerminalCsobSk.DEF_PORT, 0);
  }


  /** Terminál podľa nastavenia p */
  public static TerminalCsobSk createTerminal(TngPrmTree p) throws Exception
  {
    TerminalCsobSk t = new TerminalCsobSk();
    t.setHost(getHost(p, null));
    t.setPort(getPort(p, TerminalCsobSk.DEF_PORT));
    t.setHandler(HANDLER);
    t.setLogging(isLogging(p));
    return t;
  }
}
