/*
 * Edits the connection to the shared basket and open-account database. One ITEMS table feeds the
 * panel, the test button and apply. createConnection turns the parameters into an unconnected
 * TngConnection, or null when no host is given. apply hands that result to KasaShare, so an empty
 * host switches the feature off.
 */
package kasa.panel.config;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngPrmTree;
import kasa.swing.TngSwing;

/**
 * Databáza pre košíkový predaj a otvorené účty, spoločná pre pokladne (Kasa/Master)
 */
public class PanelConfigMaster extends PanelConfigBase
{
  private static final String[][] ITEMS = {
      {"Host", "S", "", Nat.x("Server (prázdne = bez košíkového predaja a účtov)")},
      {"Service", "S", "", Nat.x("Databáza")},
      {"Schema", "S", "", Nat.x("Schéma")},
      {"User", "S", "", Nat.x("Používateľ")},
      {"Password", "P", "", Nat.x("Heslo")},
  };


  public PanelConfigMaster()
  {
    super(Nat.x("Databáza košíkov a otvorených účtov"), ITEMS);
    addTestButton(PanelConfigMaster::test);
    setOptimalSize();
  }


  private static void test(TngPrmTree p)
  {
    // A null connection means Host is empty, so there is nothing to test.
    TngConnection connection = createConnection(p);
    if (connection == null) {
      TngSwing.msgWarning(Nat.x("Server nie je zadaný"));
      return;
    }
    try {
      connection.connect();
      // The Oracle-style query on dual confirms that login and the session work, beyond the
      // connect call.
      connection.queryObject("SELECT SYSDATE FROM dual");
      TngSwing.msgInfo(Nat.x("Pripojenie je v poriadku"));
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    } finally {
      // The test connection is closed whether the query succeeded or failed.
      connection.closeSilent();
    }
  }


  @Override
  public boolean doSave() throws Exception
  {
    if (!KasaUtilities.verifyServicePassword() || !super.doSave())
      return false;
    apply(params);
    return true;
  }


  private static TngConnection createConnection(TngPrmTree p)
  {
    Items items = new Items(p, ITEMS);
    // Only Host decides here; the other fields may stay empty and still produce a connection.
    if (items.s("Host") == null)
      return null;
    TngConnection connection = new TngConnection("Master session");
    connection.setHost(items.s("Host"));
    connection.setService(items.s("Service"));
    connection.setSchema(items.s("Schema"));
    connection.setUser(items.s("User"));
    connection.setPassword(items.password("Password"));
    return connection;
  }


  /** Nastaví databázu košíkov a účtov podľa p; pripojí sa až pri prvom použití */
  public static void apply(TngPrmTree p)
  {
    KasaShare.setMaster(createConnection(p));
  }


  public static void runModal()
  {
    runModal(PanelConfigMaster::new, KasaShare.PARAMS_MASTER, 3);
  }
}
