/*
 * Edits the store and till codes, country, warehouses, price groups and receipt footer. After a
 * password-checked save it tells the running Kasa instance that its configuration changed.
 * loadKasaKodDirect reads only the till code straight from the local database at startup.
 */
package kasa.panel.config;

import kasa.Config;
import kasa.Kasa;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.library.Nat;
import kasa.library.TngPrmSql;
import kasa.library.TngUtilities;

/**
 * Nastavenie predajne a pokladne: kódy, krajina, sklad, cenové skupiny (Kasa/Predajna).
 * Do programu sa prenesie cez {@link PanelConfigKasa#apply}.
 */
public class PanelConfigPredajna extends PanelConfigBase
{
  /**
   * Each row is key, type, default and label. The C row holds its label followed by its choices,
   * separated by a vertical bar.
   */
  static final String[][] ITEMS = {
      {"KasaKod", "S", Config.KASA_KOD_DEFAULT, Nat.x("Kód pokladne")},
      {"PredajnaKod", "S", Config.PREDAJNA_KOD_CENTRALA, Nat.x("Kód predajne")},
      {"Krajina", "C", "0", Nat.x("Krajina") + "|" + Nat.x("Slovensko") + "|" + Nat.x("Česko")},
      {"HlavnySklad", "S", Config.SKLAD_DEFAULT, Nat.x("Sklad")},
      {"VelkoSklad", "S", "", Nat.x("Veľkoobchodný sklad")},
      {"Censkup", "S", Config.CENSKUP_DEFAULT, Nat.x("Cenová skupina")},
      {"CenskupMin", "S", "", Nat.x("Cenová skupina minimálnych cien")},
      {"TovskupTopup", "S", "", Nat.x("Tovarová skupina dobíjania mobilu")},
      {"HotkeysSada", "S", "", Nat.x("Sada rýchlych kláves")},
      {"PatickaUctenky", "S", "", Nat.x("Pätička účtenky")},
  };


  public PanelConfigPredajna()
  {
    super(Nat.x("Predajňa a pokladňa"), ITEMS);
    setOptimalSize();
  }


  @Override
  public boolean doSave() throws Exception
  {
    if (!KasaUtilities.verifyServicePassword() || !super.doSave())
      return false;
    Kasa.getInstance().configChanged(false);
    return true;
  }


  /**
   * Kód pokladne priamo z databázy (pri štarte, ešte pred načítaním parametrov)
   */
  public static String loadKasaKodDirect()
  {
    try {
      // The full key is the Predajna subtree path plus KasaKod, so the value can be loaded before
      // the parameter tree exists.
      String path = KasaShare.getSubParams(KasaShare.PARAMS_PREDAJNA).getPath() + "KasaKod";
      String kod = TngUtilities.emptyToNull(TngPrmSql.load(KasaShare.connectionLocal, path));
      // An empty or missing stored value yields the default code. Any failure gives the default
      // too and is only logged, so startup does not stop here.
      return kod == null ? Config.KASA_KOD_DEFAULT : kod;
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
      return Config.KASA_KOD_DEFAULT;
    }
  }


  public static void runModal()
  {
    runModal(PanelConfigPredajna::new, KasaShare.PARAMS_PREDAJNA, 3);
  }
}
