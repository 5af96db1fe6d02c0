/*
 * Configuration for the customer card service address: one string item Url, stored under
 * KasaShare.PARAMS_WEB_TALOS; apply passes the stored value to WebTalos.setUrl.
 */
package kasa.panel.config;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.WebTalos;
import kasa.library.Nat;
import kasa.library.TngPrmTree;

/**
 * Služba WEB Talos pre karty zákazníkov (Kasa/WebTalos)
 */
public class PanelConfigWebTalos extends PanelConfigBase
{
  private static final String[][] ITEMS = {
      {"Url", "S", "", Nat.x("Adresa služby (prázdne = karty z lokálnej databázy)")},
  };


  public PanelConfigWebTalos()
  {
    super(Nat.x("WEB Talos"), ITEMS);
    setOptimalSize();
  }


  @Override
  public boolean doSave() throws Exception
  {
    // The service password is checked first, so a failed check saves nothing; apply runs only
    // after a successful base save.
    if (!KasaUtilities.verifyServicePassword() || !super.doSave())
      return false;
    apply(params);
    return true;
  }


  /** Nastaví adresu služby WEB Talos podľa p */
  public static void apply(TngPrmTree p)
  {
    WebTalos.setUrl(new Items(p, ITEMS).s("Url"));
  }


  public static void runModal()
  {
    runModal(PanelConfigWebTalos::new, KasaShare.PARAMS_WEB_TALOS, 3);
  }
}
