/*
 * Configuration panel and factory for TerminalPrintecBase, built with IDS. createTerminal reads
 * host (no default), port (default DEF_PORT), and the IdAplikacie and IdTerminalu values from p,
 * then attaches HANDLER and the logging flag.
 */
package kasa.panel.config;

import kasa.device.TerminalPrintecBase;
import kasa.library.TngPrmTree;

/**
 * Nastavenie platobného terminálu Printec (PRTC02)
 */
public class PanelConfigTerminalPrintecBase extends PanelConfigTerminal
{
  public PanelConfigTerminalPrintecBase()
  {
    super(TerminalPrintecBase.NAME, "", TerminalPrintecBase.DEF_PORT, IDS);
  }


  /** Terminál podľa nastavenia p */
  public static TerminalPrintecBase createTerminal(TngPrmTree p) throws Exception
  {
    TerminalPrintecBase t = new TerminalPrintecBase();
    t.setHost(getHost(p, null));
    t.setPort(getPort(p, TerminalPrintecBase.DEF_PORT));
    t.setIdApplication(p.getString("IdAplikacie"));
    t.setIdTerminal(p.getString("IdTerminalu"));
    t.setHandler(HANDLER);
    t.setLogging(isLogging(p));
    return t;
  }
}
