package kasa;

import kasa.backwork.BackworkApi;
import kasa.library.Nat;
import kasa.library.Stopwatch;
import kasa.library.TngUtilities;
import kasa.library.dm.Version;
import kasa.panel.PanelMsgDelay;
import kasa.panel.config.PanelConfigUpdate;

/**
 * Aktualizácia programu podľa centrály: ak má centrálna databáza novšiu verziu ako program,
 * pri nečinnosti sa ponúkne aktualizácia programu (najviac raz za 30 minút); po súhlase sa program
 * stiahne z centrály a reštartuje.
 */
public final class UpdateUtilities
{
  private static final Stopwatch stopwatchUpdate = new Stopwatch();


  private UpdateUtilities()
  {
  }


  public static void onIdleUpdateByCentralaAndRestart()
  {
    if (!KasaShare.isApi() || KasaShare.getPokladnik().isNobody() || Kasa.getPanelPredaj().hasRows())
      return;
    Version centrala = BackworkApi.getVersionCentrala();
    if (centrala == null || centrala.compareTo(AppInfo.VERSION) <= 0)
      return;
    if (!stopwatchUpdate.overMinutesAndStart(30))
      return;
    String h = Nat.x("Centrála má verziu %1, program má verziu %2.\nŽeláte si aktualizovať program?", centrala, AppInfo.VERSION);
    if (!PanelMsgDelay.runModalAsk(TngUtilities.applicationTitle, h, 180))
      return;
    PanelConfigUpdate.runModal(true);
  }

}
