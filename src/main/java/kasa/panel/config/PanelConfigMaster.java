package kasa.panel.config;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngPrmTree;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.button.ToolsButtonDefault;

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

  private final ToolsButtonDefault btnTest = new ToolsButtonDefault();


  public PanelConfigMaster()
  {
    super(Nat.x("Databáza košíkov a otvorených účtov"), ITEMS);
    jbInit();
  }


  private void jbInit()
  {
    btnTest.setText(Nat.x("Test pripojenia"));
    btnTest.addActionListener(e -> btnTest_actionPerformed());
    addRow("", btnTest);
    setOptimalSize();
  }


  private void btnTest_actionPerformed()
  {
    TngConnection connection = null;
    try {
      TngWaitCursor.setOn();
      TngPrmTree p = new TngPrmTree("Test");
      if (!save(p))
        return;
      connection = createConnection(p);
      if (connection == null) {
        TngSwing.msgWarning(Nat.x("Server nie je zadaný"));
        return;
      }
      connection.connect();
      connection.queryObject("SELECT SYSDATE FROM dual");
      TngSwing.msgInfo(Nat.x("Pripojenie je v poriadku"));
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    } finally {
      if (connection != null)
        connection.closeSilent();
      TngWaitCursor.setOff();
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
    try {
      PanelConfigMaster p = new PanelConfigMaster();
      p.setData(KasaShare.getSubParams(KasaShare.PARAMS_MASTER));
      WindowDialog.runModal(p, 3);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }
}
