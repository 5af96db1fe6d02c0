/*
 * Settings for a network fiscal device: host, port, drawer flag and mail flag, with defaults taken
 * from FiskalPro constants. initializeFiskal reads them back through Items, so the dialog and the
 * runtime share one set of defaults.
 */
package kasa.panel.config;

import kasa.device.FiskalPro;
import kasa.library.Nat;
import kasa.library.TngPrmTree;

/**
 * Nastavenie fiškálneho modulu FiskalPRO (eKasa cez sieť)
 */
public class PanelConfigFiskalPro extends PanelConfigBase
{
  private static final String[][] ITEMS = {
      {"Host", "S", FiskalPro.DEF_HOST, Nat.x("Adresa zariadenia")},
      {"Port", "I", Integer.toString(FiskalPro.DEF_PORT), Nat.x("Port")},
      {"Zasuvka", "B", FiskalPro.DEF_DRAWER ? "1" : "0", Nat.x("Pripojená zásuvka")},
      {"Mail", "B", FiskalPro.DEF_MAIL_POSSIBILITY ? "1" : "0", Nat.x("Umožniť posielanie dokladov mailom")},
  };


  public PanelConfigFiskalPro()
  {
    super(Nat.x("Fiškálny modul %1", FiskalPro.NAME), ITEMS);
    setOptimalSize();
  }


  /** Nastaví fiškálny modul podľa p */
  public static void initializeFiskal(FiskalPro fiskal, TngPrmTree p)
  {
    Items items = new Items(p, ITEMS);
    // A blank host falls back to DEF_HOST, or to null if that default is empty.
    fiskal.setHost(items.s("Host"));
    fiskal.setPort(items.i("Port"));
    fiskal.setDrawer(items.b("Zasuvka"));
    fiskal.setMailPossibility(items.b("Mail"));
  }
}
