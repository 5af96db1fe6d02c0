/*
 * Configuration panel and factory for TerminalGpEcr3, built with IDS instead of 0. createTerminal
 * sets host and port like the other terminals, and also copies application and terminal IDs from
 * the keys IdAplikacie and IdTerminalu of p.
 */
package kasa.panel.config;

import kasa.device.TerminalGpEcr3;
import kasa.library.TngPrmTree;

/**
 * Nastavenie platobného terminálu GP ECR3
 */
public class PanelConfigTerminalGpEcr3 extends PanelConfigTerminal
{
  public PanelConfigTerminalGpEcr3()
  {
    super(TerminalGpEcr3.NAME, "", TerminalGpEcr3.DEF_PORT, IDS);
  }


  /** Terminál podľa nastavenia p */
  public static TerminalGpEcr3 createTerminal(TngPrmTree p) throws Exception
  {
    TerminalGpEcr3 t = new TerminalGpEcr3();
    t.setHost(getHost(p, null));
    t.setPort(getPort(p, TerminalGpEcr3.DEF_PORT));
    t.setIdApplication(p.getString("IdAplikacie"));
    t.setIdTerminal(p.getString("IdTerminalu"));
    t.setHandler(HANDLER);
    t.setLogging(isLogging(p));
    return t;
  }
}
