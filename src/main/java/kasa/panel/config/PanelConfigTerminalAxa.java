/*
 * Configures an AXA terminal with application and terminal identifiers plus an AXAPAY code.
 * createTerminal builds it from saved parameters with the shared handler and throws when the host
 * is empty.
 */
package kasa.panel.config;

import kasa.device.TerminalAxa;
import kasa.library.TngPrmTree;

/**
 * Nastavenie platobného terminálu AXA
 */
public class PanelConfigTerminalAxa extends PanelConfigTerminal
{
  public PanelConfigTerminalAxa()
  {
    super(TerminalAxa.NAME, "", TerminalAxa.DEF_PORT, IDS | AXAPAY);
  }


  /** Terminál podľa nastavenia p */
  public static TerminalAxa createTerminal(TngPrmTree p) throws Exception
  {
    TerminalAxa t = new TerminalAxa();
    t.setHost(getHost(p, null));
    t.setPort(getPort(p, TerminalAxa.DEF_PORT));
    t.setApplicationId(p.getString("IdAplikacie"));
    t.setTerminalId(p.getString("IdTerminalu"));
    t.setAxapayCode(p.getString("AxapayKod"));
    t.setHandler(HANDLER);
    t.setLogging(isLogging(p));
    return t;
  }
}
