/*
 * Edits local-database connection data kept in config.ini instead of the parameter store. The
 * constructor loads ConfigIni into a temporary tree and passes it to setData. doSave reads the
 * fields back through Items and writes the file. setConnectionData applies the same file directly
 * to a TngConnection.
 */
package kasa.panel.config;

import kasa.ConfigIni;
import kasa.KasaUtilities;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngPrmTree;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Pripojenie na lokálnu databázu, uložené v config.ini; zmena sa prejaví po reštarte programu.
 * Server "h2:priečinok" je lokálna databáza H2 v danom priečinku.
 */
public class PanelConfigDbLocal extends PanelConfigBase
{
  private static final String[][] ITEMS = {
      {"Host", "S", "", Nat.x("Server (h2:priečinok = lokálna databáza H2)")},
      {"Service", "S", "", Nat.x("Databáza")},
      {"Schema", "S", "", Nat.x("Schéma")},
      {"User", "S", "", Nat.x("Používateľ")},
      {"Password", "P", "", Nat.x("Heslo")},
  };

  private final ConfigIni ini = new ConfigIni();


  public PanelConfigDbLocal() throws Exception
  {
    super(Nat.x("Lokálna databáza"), ITEMS);
    ini.load();
    TngPrmTree p = new TngPrmTree("ConfigIni");
    p.setString("Host", ini.host);
    p.setString("Service", ini.service);
    p.setString("Schema", ini.schema);
    p.setString("User", ini.user);
    // The plain password is encrypted here because setData decrypts password items.
    p.setString("Password", KasaUtilities.encryptPassword(ini.password));
    setData(p);
    setOptimalSize();
  }


  @Override
  public boolean doSave() throws Exception
  {
    // The service password is checked first. save writes the fields into the temporary tree only,
    // and the base doSave is not called, so nothing goes to KasaShare parameters.
    if (!KasaUtilities.verifyServicePassword() || !save(params))
      return false;
    Items items = new Items(params, ITEMS);
    // Items.s gives null for blank fields, and nullToEmpty turns them back into empty strings for
    // the file; Items.password returns the decrypted password.
    ini.host = TngUtilities.nullToEmpty(items.s("Host"));
    ini.service = TngUtilities.nullToEmpty(items.s("Service"));
    ini.schema = TngUtilities.nullToEmpty(items.s("Schema"));
    ini.user = TngUtilities.nullToEmpty(items.s("User"));
    ini.password = items.password("Password");
    ini.save();
    TngSwing.msgInfo(Nat.x("Zmena pripojenia na lokálnu databázu sa prejaví až po reštarte programu"));
    return true;
  }


  /** Údaje pripojenia na lokálnu databázu z config.ini */
  public static void setConnectionData(TngConnection connection) throws Exception
  {
    // Loads a fresh ConfigIni on every call, so it reflects the file as last saved.
    ConfigIni ini = new ConfigIni();
    ini.load();
    connection.setHost(ini.host);
    connection.setService(ini.service);
    connection.setSchema(ini.schema);
    connection.setUser(ini.user);
    connection.setPassword(ini.password);
  }


  public static void runModal()
  {
    try {
      WindowDialog.runModal(new PanelConfigDbLocal(), 3);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }
}
