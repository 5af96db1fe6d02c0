package kasa.panel.tools;

import kasa.KasaShare;
import kasa.WindowDialog;
import kasa.WindowWorker;
import kasa.library.Nat;
import kasa.panel.PanelDbsClear;
import kasa.panel.config.PanelConfigApi;
import kasa.panel.config.PanelConfigDbLocal;
import kasa.panel.config.PanelConfigDevices;
import kasa.panel.config.PanelConfigKasa;
import kasa.panel.config.PanelConfigLicence;
import kasa.panel.config.PanelConfigMaster;
import kasa.panel.config.PanelConfigPredajna;
import kasa.panel.config.PanelConfigWebTalos;
import kasa.swing.TngSwing;

/**
 * Obrazovka Nastavenie: nastavenia programu, predajne, centrály, databáz, služieb a licencie, zariadenia
 * (aj ich nové otvorenie) a vymazanie starých údajov.
 */
@SuppressWarnings("serial")
public class ToolsPanelNastavenia extends ToolsPanel {

    public ToolsPanelNastavenia() {
        addGroup(Nat.x("Nastavenia"));
        addButton(Nat.x("Program"), PanelConfigKasa::runModal);
        addButton(Nat.x("Predajňa"), PanelConfigPredajna::runModal);
        addButton(Nat.x("Zariadenia"), this::devices);
        addButton(Nat.x("Centrála"), PanelConfigApi::runModal);
        addButton(Nat.x("Databáza účtov"), PanelConfigMaster::runModal);
        addButton(Nat.x("Lokálna databáza"), PanelConfigDbLocal::runModal);
        addButton(Nat.x("WebTalos"), PanelConfigWebTalos::runModal);
        addButton(Nat.x("Licencia"), PanelConfigLicence::runModal);
        addGroup(Nat.x("Údržba"));
        addButton(Nat.x("Znovu otvoriť zariadenia"), this::reopenDevices);
        addButton(Nat.x("Vymazať staré údaje"), PanelDbsClear::runModal);
    }

    private void devices() {
        PanelConfigDevices p = new PanelConfigDevices();
        p.setData(KasaShare.getSubParams(KasaShare.PARAMS_DEVICES));
        WindowDialog.runModal(p, 3);
    }

    private void reopenDevices() {
        try {
            WindowWorker.execute(Nat.x("Otváranie zariadení"), KasaShare::reopenDevices);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }
}
