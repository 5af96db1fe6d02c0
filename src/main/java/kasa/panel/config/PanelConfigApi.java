/*
 * Dialog for the central-server connection, holding an enabled flag, URL, user and encrypted
 * password, edited through PanelConfigBase and stored under KasaShare.PARAMS_API. createApi turns
 * a parameter tree into an Api, or null when the connection is off. The test button uses it on
 * unsaved field values, and apply uses it after a save to install the result in KasaShare.
 */
package kasa.panel.config;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.library.Nat;
import kasa.library.TngPrmTree;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.DataInfo;
import kasa.swing.TngSwing;

/**
 * Pripojenie na centrálu (Kasa/Api)
 */
public class PanelConfigApi extends PanelConfigBase
{
  private static final String[][] ITEMS = {
      {"Enabled", "B", "0", Nat.x("Pripojenie na centrálu")},
      {"Url", "S", "", Nat.x("Adresa centrály (napr. http://server:8765/api)")},
      {"User", "S", "", Nat.x("Používateľ")},
      {"Password", "P", "", Nat.x("Heslo")},
  };


  public PanelConfigApi()
  {
    super(Nat.x("Centrála"), ITEMS);
    addTestButton(PanelConfigApi::test);
    setOptimalSize();
  }


  /**
   * Gets the form's unsaved values from testConnection and calls loadInfo. Success reports the
   * server version and time, and a missing Api gives a warning. Any exception propagates back to
   * testConnection, which shows it.
   */
  private static void test(TngPrmTree p) throws Exception
  {
    Api api = createApi(p);
    if (api == null) {
      TngSwing.msgWarning(Nat.x("Pripojenie na centrálu nie je zapnuté alebo chýba adresa"));
      return;
    }
    DataInfo info = api.loadInfo();
    TngSwing.msgInfo(Nat.x("Centrála je pripojená, verzia %1, čas %2", info.version, TngUtilities.dateTimeToStr(info.oracleTime)));
  }


  @Override
  public boolean doSave() throws Exception
  {
    // The service password is checked before anything is written. The new connection is applied
    // only after the base save succeeds, so a rejected or invalid form leaves the running Api
    // unchanged.
    if (!KasaUtilities.verifyServicePassword() || !super.doSave())
      return false;
    apply(params);
    return true;
  }


  private static Api createApi(TngPrmTree p)
  {
    Items items = new Items(p, ITEMS);
    // Items.s returns null for a blank URL whose default is also blank, so an empty address counts
    // as no central connection.
    if (!items.b("Enabled") || items.s("Url") == null)
      return null;
    return new Api(items.s("Url"), items.s("User"), items.password("Password"), KasaShare.config.kasaKod);
  }


  /** Nastaví pripojenie na centrálu podľa p (vypnuté alebo bez adresy = bez centrály) */
  public static void apply(TngPrmTree p)
  {
    // KasaShare.setApi receives createApi's result, which may be null.
    KasaShare.setApi(createApi(p));
  }


  public static void runModal()
  {
    runModal(PanelConfigApi::new, KasaShare.PARAMS_API, 3);
  }
}
