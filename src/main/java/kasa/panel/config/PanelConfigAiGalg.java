/*
 * Configuration dialog for an AI goods-recognition device, built only from the PanelConfigBase
 * item table with three text settings.
 */
package kasa.panel.config;

import kasa.device.AiGalg;
import kasa.library.Nat;

/**
 * Nastavenie AI rozpoznávania tovaru Galg
 */
public class PanelConfigAiGalg extends PanelConfigBase
{
  /**
   * The %1 in the host label shows AiGalg.DEF_PORT; the host field starts as localhost until
   * saved.
   */
  private static final String[][] ITEMS = {
      {"Host", "S", "localhost", Nat.x("Adresa (host[:port], predvolený port %1)", AiGalg.DEF_PORT)},
      {"Camera", "S", "", Nat.x("Kamera")},
      {"Resolution", "S", "", Nat.x("Rozlíšenie")},
  };

  public PanelConfigAiGalg()
  {
    super(Nat.x("AI rozpoznávanie tovaru %1", AiGalg.NAME), ITEMS);
    setOptimalSize();
  }
}
