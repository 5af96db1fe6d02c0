/*
 * Configuration panel for one payment terminal type, plus a factory that builds a
 * TerminalFiskalPro from saved parameters p. The terminal's default host and port are passed to
 * getHost and getPort as fallbacks, and the handler is the shared HANDLER.
 */
package kasa.panel.config;

import kasa.device.TerminalFiskalPro;
import kasa.library.TngPrmTree;

/**
 * Nastavenie platobného terminálu FiskalPRO SK
 */
public class PanelConfigTerminalFiskalPro extends PanelConfigTerminal
{
  public PanelConfigTerminalFiskalPro()
  {
    super(TerminalFiskalPro.NAME, TerminalFiskalPro.DEF_HOST, TerminalFiskalPro.DEF_PORT, 0);
  }


  /** Terminál podľa nastavenia p */
  public static TerminalFiskalPro createTerminal(TngPrmTree p) throws Exception
  {
    TerminalFiskalPro t = new TerminalFiskalPro();
    t.setHost(getHost(p, TerminalFiskalPro.DEF_HOST));
    t.setPort(getPort(p, TerminalFiskalPro.DEF_PORT));
    t.setHandler(HANDLER);
    t.setLogging(isLogging(p));
    return t;
  }
}
