/*
 * Holds the register's application-wide state as static members: the parameter tree read from the
 * local database, the local and master database connections, the current Pokladnik, the API and
 * SMTP server handles, the licence and the device handles. At startup loadAll replaces the local
 * connection and builds a second connection for Backworks from it. Inside a progress task it then
 * loads parameters and applies the API, master, WebTalos, PlatbaPoddruh, licence and device
 * settings in that order, and afterwards starts Backworks. loadOnlyConfig reapplies the shop
 * settings without reconnecting, and closeAllBeforeExit closes devices, Backworks and connections.
 * The api, master and smtpServer fields are read and written only through synchronized methods
 * that share the class lock.
 */
package kasa;

import java.util.concurrent.atomic.AtomicBoolean;

import kasa.backwork.Backworks;
import kasa.device.Ai;
import kasa.device.Display;
import kasa.device.Fiskal;
import kasa.device.KitchenPrinter;
import kasa.device.Readers;
import kasa.device.RfidXr480;
import kasa.device.Scale;
import kasa.device.SecondaryMonitor;
import kasa.device.Terminal;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngPrmSql;
import kasa.library.TngPrmTree;
import kasa.library.TngSmtp;
import kasa.library.TngSmtpServer;
import kasa.library.api.Api;
import kasa.library.dm.Version;
import kasa.panel.config.PanelConfigApi;
import kasa.panel.config.PanelConfigDbLocal;
import kasa.panel.config.PanelConfigDevices;
import kasa.panel.config.PanelConfigKasa;
import kasa.panel.config.PanelConfigLicence;
import kasa.panel.config.PanelConfigMaster;
import kasa.panel.config.PanelConfigWebTalos;
import kasa.swing.TngSwing;

/**
 *
 * @see KasaUtilities
 */
public final class KasaShare {
    public final static String API_FOLDER_UPDATE = "update_pckasa";
    public final static String API_FOLDER_CUSTOM = "custom_pckasa";
    public final static String API_FOLDER_ITEMS = "documents/ITEMS";
    /**
     * Names of sub-trees of params; each is passed to params.getSubParams, so changing one reads
     * and writes a different branch of the stored parameters.
     */
    public final static String PARAMS_SETTINGS = "Nastavenia";
    public final static String PARAMS_PREDAJNA = "Predajna";
    public final static String PARAMS_API = "Api";
    public final static String PARAMS_MASTER = "Master";
    public final static String PARAMS_WEB_TALOS = "WebTalos";
    public final static String PARAMS_DEVICES = "Zariadenia";
    public final static String PARAMS_LICENCE = "Licencia";
    public final static String PARAMS_FIRMA_INFO = "FirmaInfo";
    public final static String PARAMS_ZASOBY_INFO = "StavyZasob";
    public final static String PARAMS_OBJEDNAVKY_FILTER = "ObjednavkyFilter";
    public final static String PARAMS_TABLES = "Tabulky";
    
    /**
     * Root of all stored parameters, filled from the local database by loadParams and read through
     * sub-trees; it stays unfilled while the local connection is down.
     */
    private final static TngPrmTree params = new TngPrmTree("Kasa");
    public final static Config config = new Config();
    /**
     * Replaced by a new object, not reconnected, in initializeConnectionCanRestart, so a reference
     * taken earlier keeps pointing at the old connection.
     */
    public static TngConnection connectionLocal = new TngConnection("Local session");
    private static TngConnection master = null;
    /**
     * Starts as Pokladnik.None() so getAccess and hasAccess have an object to ask before
     * setPokladnik is called.
     */
    private static Pokladnik pokladnik = Pokladnik.None();
    private static Api api = null;
    private static TngSmtpServer smtpServer = null;
    private final static Licence licence = new Licence();

    public final static Fkeys fkeys = new Fkeys();
    public final static Hotkeys hotkeys = new Hotkeys();
    public final static VoucherView voucherView = new VoucherView();
    public final static VoucherSubtotal voucherSubtotal = new VoucherSubtotal();
    public final static VoucherPrint voucherPrint = new VoucherPrint();
    
    // zariadenia
    public static Fiskal fiskal;
    /**
     * Device handles stay null until opened and are set back to null by closeDevices; the
     * is...Opened checks treat null as not opened.
     */
    public static Terminal terminal;
    public static SecondaryMonitor secondaryMonitor;
    public static Display customerDisplay;
    public static KitchenPrinter kitchenPrinter;
    public static RfidXr480 rfid;
    public static Scale scale;
    public static Ai ai;
    /**
     * Unlike the device handles, readers is final and never null; closeDevices closes it but keeps
     * the object.
     */
    public final static Readers readers = new Readers();

    private KasaShare() {
    }

    public static TngPrmTree getSubParams(String name) {
        return params.getSubParams(name);
    }
    
    /**
     * Cleared at the start of loadAll and set only after its steps have run; atomic so other
     * threads see the current value.
     */
    private final static AtomicBoolean isConfigLoaded = new AtomicBoolean();
    /**
     * Reset to null on every connection attempt, so a failed connect or version read leaves it
     * null.
     */
    private static Version schemaVersion;

    public static boolean isConfigLoaded() {
        return isConfigLoaded.get();
    }

    /**
     * Can be start at app star time or at config change inside the app.
     */
    public static void loadAll() {
        // If the local connection is already connected, a changed local database setting is not
        // applied; the user is told it takes effect only after a restart.
        if (connectionLocal.isConnected()) {
            TngSwing.msgWarning(Nat.x("Zmena pripojenia na lokálnu databázu sa prejaví "
                    + "až po reštarte programu"));
            return;
        }
        isConfigLoaded.set(false);
        // Must run before the task, because loadParams and the later steps use connectionLocal and
        // skip their work when it is not connected.
        KasaShare.initializeConnectionCanRestart();
        WindowWorker.TaskProgressable r = (progress) -> {
            progress.setStatus(Nat.x("Načítanie konfigurácie"));
            // Loaded first because every apply call below reads a sub-tree of params.
            loadParams();
            progress.setStatus(Nat.x("Nastavenie centrály"));
            PanelConfigApi.apply(params.getSubParams(PARAMS_API));
            progress.setStatus(Nat.x("Nastavenie master databázy"));
            PanelConfigMaster.apply(params.getSubParams(PARAMS_MASTER));
            progress.setStatus(Nat.x("Nastavenie WEB Talos"));
            PanelConfigWebTalos.apply(params.getSubParams(PARAMS_WEB_TALOS));
            progress.setStatus(Nat.x("Načítanie druhov platieb"));
            PlatbaPoddruh.loadSafe();
            progress.setStatus(Nat.x("Overenie liecencie"));
            PanelConfigLicence.apply(params.getSubParams(PARAMS_LICENCE));
            PanelConfigDevices.apply(params.getSubParams(PARAMS_DEVICES), progress);
            // Set at the end of the task, after the devices were applied;
            // isPhaseAfterDevicesOpened reports it.
            phaseAfterDevicesOpened = true;
        };
        WindowWorker.executeSafe(Nat.x("Spúšťanie programu"), r);
        Kasa.getInstance().configChanged(false);
        isConfigLoaded.set(true);
        // Started last, after setConnectionToBackwork has handed Backworks its connection.
        Backworks.getInstance().start();
    }

    public static Version getSchemaVersion() {
        return schemaVersion;
    }

    /**
     * Restart is required to start Backworks engine.
     */
    private static void initializeConnectionCanRestart() {
        // A fresh connection is filled from the local database settings; if that fails, the method
        // returns before changing connectionLocal, schemaVersion or the Backworks connection.
        final TngConnection connection = new TngConnection("Local session");
        try {
            PanelConfigDbLocal.setConnectionData(connection);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return;
        }
        boolean canUse = false;
        schemaVersion = null;
        connectionLocal = connection; // all start of backwork supposed it is set
        try {
            connectionLocal.connect();
            schemaVersion = KasaUtilities.readSchemaVersion(connectionLocal, "EKO");
            config.unsafeLoadOnStart();
            MessageUtilities.saveAndCommit("START", 0, Nat.x("Spustenie programu"),
                    AppInfo.APPLICATION_FULL, true);
            // canUse stays false unless this returns true; an exception from connect, the version
            // read, the config load or the START message also leaves it false.
            canUse = KasaUtilities.upgradeSchemaOrActualizeAndRestart(schemaVersion, AppInfo.VERSION);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        if (!canUse) {
            // An unusable database is closed, so the isConnected checks elsewhere leave the
            // program in the limited mode the warning describes.
            connectionLocal.closeSilent();
        }
        if (!connectionLocal.isConnected()) {
            TngSwing.msgWarning(Nat.x("Lokálna databáza nie je pripojená. Program "
                    + "nebude pracovať, je možné len zmeniť konfiguráciu lokálnej databázy "
                    + "a vykonať aktualizáciu programu."));
        }
        // Runs whether or not the local connection is usable, so Backworks gets a connection
        // object even when it is not connected.
        setConnectionToBackwork();
    }

    private static void setConnectionToBackwork() {
        // Copies host, service, schema, user and password from connectionLocal so Backworks uses
        // the same database through its own session; it connects only when the local session is
        // connected, and after a failed connect the object is still handed to Backworks.
        final TngConnection connection = new TngConnection("Backworks session");
        try {
            connection.setHost(connectionLocal.getHost());
            connection.setService(connectionLocal.getService());
            connection.setSchema(connectionLocal.getSchema());
            connection.setUser(connectionLocal.getUser());
            connection.setPassword(connectionLocal.getPassword());
            if (connectionLocal.isConnected()) {
                connection.connect();
            }
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        Backworks.getInstance().setConnection(connection);
    }

    /**
     * Can be start next at app star time or at config without restart in the application.
     * @param reloadParams 
     */
    public static void loadOnlyConfig(boolean reloadParams) {
        // With false the tree already in memory is used, for example right after loadAll has
        // loaded it.
        if (reloadParams) {
            loadParams();
        }
        final TngPrmTree paramsPredajna = params.getSubParams(PARAMS_PREDAJNA);
        final TngPrmTree paramsSettings = params.getSubParams(PARAMS_SETTINGS);
        PanelConfigKasa.apply(paramsPredajna, paramsSettings);
        // Dependency data and the hotkey set are read from the database, so they are skipped when
        // there is no local connection.
        if (connectionLocal.isConnected()) {
            config.loadDependency(connectionLocal);
            hotkeys.loadSada(connectionLocal, config.hotkeysSada);
        }
        fkeys.setSupported();
        // This local variable shadows the field; getApi reads it under the class lock.
        final Api api = KasaShare.getApi();
        // Reapplies the API settings only when an API exists and its clientName differs from
        // config.kasaKod, e.g. clientName "K1" and kasaKod "K2".
        if (api != null && !api.clientName.equals(config.kasaKod)) {
            // in case we change modes at runtime
            PanelConfigApi.apply(params.getSubParams(PARAMS_API));
        }
    }

    private static void loadParams() {
        // Without a connection the tree is left as it is; a load error is shown and not rethrown,
        // so callers go on with whatever the tree holds.
        if (!connectionLocal.isConnected()) {
            return;
        }
        try {
            TngPrmSql.load(connectionLocal, params);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    private static boolean phaseAfterDevicesOpened = false;

    public static boolean isPhaseAfterDevicesOpened() {
        return phaseAfterDevicesOpened;
    }

    public static void reopenDevices() {
        // Reapplies the device settings in a progress window; phaseAfterDevicesOpened is not
        // changed here.
        final WindowWorker.TaskProgressable r = (progress) -> {
            PanelConfigDevices.apply(params.getSubParams(PARAMS_DEVICES), progress);
        };
        WindowWorker.executeSafe(Nat.x("Opätovné otvorenie zariadení"), r);
    }

    /**
     * Each device is closed and its field nulled, so the is...Opened checks return false and a
     * later device apply starts from null handles.
     */
    public static void closeDevices() {
        // zavriet zariadenia
        if (KasaShare.fiskal != null) {
            KasaShare.fiskal.close();
            KasaShare.fiskal = null;
        }
        if (KasaShare.terminal != null) {
            KasaShare.terminal.close();
            KasaShare.terminal = null;
        }
        if (KasaShare.rfid != null) {
            KasaShare.rfid.close();
            KasaShare.rfid = null;
        }
        if (KasaShare.kitchenPrinter != null) {
            KasaShare.kitchenPrinter.close();
            KasaShare.kitchenPrinter = null;
        }
        if (KasaShare.secondaryMonitor != null) {
            KasaShare.secondaryMonitor.close();
            KasaShare.secondaryMonitor = null;
        }
        if (KasaShare.customerDisplay != null) {
            KasaShare.customerDisplay.close();
            KasaShare.customerDisplay = null;
        }
        if (KasaShare.scale != null) {
            KasaShare.scale.close();
            KasaShare.scale = null;
        }
        if (KasaShare.ai != null) {
            KasaShare.ai.close();
            KasaShare.ai = null;
        }
        KasaShare.readers.close();
    }

    public static void closeAllBeforeExit() {
        // The end message is written first, while connectionLocal is still open.
        MessageUtilities.saveAndCommit("KONIEC", 0, Nat.x("Ukončenie programu"),
                AppInfo.APPLICATION_FULL, true);
        closeDevices();
        // Backworks is stopped before connectionLocal is closed.
        Backworks.getInstance().stop();
        connectionLocal.close();
        // The master connection is optional and is closed only when set and connected.
        if (master != null && master.isConnected()) {
            master.close();
        }
    }

    public static void setPokladnik(Pokladnik p) {
        pokladnik = p;
    }

    public static Pokladnik getPokladnik() {
        return pokladnik;
    }

    public static boolean getAccess(String pravo) {
        return pokladnik.getAccess(pravo);
    }

    /**
     * Checks if allows this right.
     *
     * @param pravo
     * @return
     */
    public static boolean hasAccess(String pravo) {
        return pokladnik.hasAccess(pravo);
    }

    public static boolean isRfidOpened() {
        return rfid != null && rfid.isOpened();
    }

    /**
     * Setting the API restarts Backworks; passing null turns the API off, which isApi then
     * reports.
     */
    public static synchronized void setApi(Api apiNew) {
        api = apiNew;
        Backworks.getInstance().invokeRestart();
    }

    public static synchronized Api getApi() {
        return api;
    }

    public static synchronized boolean isApi() {
        return api != null;
    }

    public static synchronized void setMaster(TngConnection masterNew) {
        // The previous master connection is closed quietly before the field is replaced.
        if (master != null) {
            master.closeSilent();
        }
        master = masterNew;
    }

    public static synchronized boolean isMaster() {
        return master != null;
    }

    public static synchronized TngConnection getMasterUnsafe() {
        return master;
    }

    public static synchronized void setSmtpServer(TngSmtpServer smtp) {
        smtpServer = smtp;
    }

    public static synchronized TngSmtpServer getSmtpServer() {
        return smtpServer;
    }

    public static synchronized boolean isSmtpServer() {
        return smtpServer != null;
    }

    /**
     * Returns null when no server is set; otherwise each call builds a new TngSmtp over the shared
     * server.
     */
    public static synchronized TngSmtp createSmtp() {
        if (smtpServer == null) {
            return null;
        } else {
            return new TngSmtp(smtpServer);
        }
    }

    /**
     * Writes the given tree through connectionLocal and commits; unlike loadParams, errors reach
     * the caller.
     */
    public static void saveParams(TngPrmTree p) throws Exception {
        TngPrmSql.saveWithCommit(connectionLocal, p, true);
    }

    /**
     * Is physical connected and is able to communicate
     *
     * @return
     */
    public static boolean isScaleOpened() {
        return scale != null && scale.isOpened();
    }
    
    /**
     * Is physical connected and is able to communicate
     *
     * @return
     */
    public static boolean isAiOpened() {
        return ai != null && ai.isOpened();
    }

    public static void setLicenceKey(String key) {
        licence.setKey(key);
    }
    
    public static String checkLicence() {
        return licence.check();
    }

    public static Licence getLicence() {
        return licence;
    }
}
