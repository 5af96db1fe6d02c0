/*
 * Configuration panel and factory for TerminalSonetEcr2, without IDS. createTerminal fills host
 * (null fallback, empty in the panel), port (DEF_PORT fallback), the shared HANDLER and the
 * logging flag from p.
 */
package kasa.panel.config;

import kasa.device.TerminalSonetEcr2;
import kasa.library.TngPrmTree;

/**
 * Nastavenie platobného terminálu Sonet ECR2
 */
public class PanelConfigTerminalSonetEcr2 extends PanelConfigTerminal
{
  public PanelConfigTerminalSonetEcr2()
  {
    super(TerminalSonetEcr2.NAME, "", TerminalSonetEcr2.DEF_PORT, 0);
  }


  /** Terminál podľa nastavenia p */
  public static TerminalSonetEcr2 createTerminal(TngPrmTree p) throws Exception
  {
    TerminalSonetEcr2 t = new TerminalSonetEcr2();
    t.setHost(getHost(p, null));
    t.setPort(getPort(p, TerminalSonetEcr2.DEF_PORT));
    t.setHandler(HANDLER);
    t.setLogging(isLogging(p));
    return t;
  }
}
