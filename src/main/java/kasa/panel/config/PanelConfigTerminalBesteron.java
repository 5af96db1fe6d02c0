/*
 * Configures a Besteron terminal with application and terminal identifiers. createTerminal copies
 * host, port, identifiers and logging from saved parameters, attaches the shared handler and
 * throws when the host is empty.
 */
package kasa.panel.config;

import kasa.device.TerminalBesteron;
import kasa.library.TngPrmTree;

/**
 * Nastavenie platobného terminálu Besteron
 */
public class PanelConfigTerminalBesteron extends PanelConfigTerminal
{
  public PanelConfigTerminalBesteron()
  {
    super(TerminalBesteron.NAME, "", TerminalBesteron.DEF_PORT, IDS);
  }


  /** Terminál podľa nastavenia p */
  public static TerminalBesteron createTerminal(TngPrmTree p) throws Exception
  {
    TerminalBesteron t = new TerminalBesteron();
    t.setHost(getHost(p, null));
    t.setPort(getPort(p, TerminalBesteron.DEF_PORT));
    t.setApplicationId(p.getString("IdAplikacie"));
    t.setTerminalId(p.getString("IdTerminalu"));
    t.setHandler(HANDLER);
    t.setLogging(isLogging(p));
    return t;
  }
}
