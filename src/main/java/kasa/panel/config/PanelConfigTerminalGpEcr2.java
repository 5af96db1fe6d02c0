/*
 * Configuration panel and factory for TerminalGpEcr2. The port falls back to DEF_PORT, but the
 * host has no default: the panel starts with an empty host and getHost gets null.
 */
package kasa.panel.config;

import kasa.device.TerminalGpEcr2;
import kasa.library.TngPrmTree;

/**
 * Nastavenie platobného terminálu GP ECR2
 */
public class PanelConfigTerminalGpEcr2 extends PanelConfigTerminal
{
  public PanelConfigTerminalGpEcr2()
  {
    super(TerminalGpEcr2.NAME, "", TerminalGpEcr2.DEF_PORT, 0);
  }


  /** Terminál podľa nastavenia p */
  public static TerminalGpEcr2 createTerminal(TngPrmTree p) throws Exception
  {
    TerminalGpEcr2 t = new TerminalGpEcr2();
    t.setHost(getHost(p, null));
    t.setPort(getPort(p, TerminalGpEcr2.DEF_PORT));
    t.setHandler(HANDLER);
    t.setLogging(isLogging(p));
    return t;
  }
}
