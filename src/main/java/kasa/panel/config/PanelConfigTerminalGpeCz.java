/*
 * Configuration panel and factory for TerminalGpeCz. The port falls back to DEF_PORT, but the host
 * has none: the panel starts with an empty host and getHost receives null.
 */
package kasa.panel.config;

import kasa.device.TerminalGpeCz;
import kasa.library.TngPrmTree;

/**
 * Nastavenie platobného terminálu GPE CZ
 */
public class PanelConfigTerminalGpeCz extends PanelConfigTerminal
{
  public PanelConfigTerminalGpeCz()
  {
    super(TerminalGpeCz.NAME, "", TerminalGpeCz.DEF_PORT, 0);
  }


  /** Terminál podľa nastavenia p */
  public static TerminalGpeCz createTerminal(TngPrmTree p) throws Exception
  {
    TerminalGpeCz t = new TerminalGpeCz();
    t.setHost(getHost(p, null));
    t.setPort(getPort(p, TerminalGpeCz.DEF_PORT));
    t.setHandler(HANDLER);
    t.setLogging(isLogging(p));
    return t;
  }
}
