/*
 * Builds the About screen with a heading, three left-aligned labels stacked in a grid bag
 * sub-panel, and two buttons. One button reports the central server's version. The other opens the
 * program update dialog. The label texts are set only in refresh, not in the constructor, so they
 * show the schema version and licence state from the moment that hook runs.
 */
package kasa.panel.tools;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import kasa.AppInfo;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.library.Nat;
import kasa.library.dm.Version;
import kasa.panel.config.PanelConfigUpdate;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;

/**
 * Obrazovka Pomoc (aj po odhlásení): program, verzie programu, lokálnej databázy a centrály, licencia, aktualizácia programu.
 */
@SuppressWarnings("serial")
public class ToolsPanelOPrograme extends ToolsPanel {

    private final TngLabel jProgram = new TngLabel();
    private final TngLabel jSchema = new TngLabel();
    private final TngLabel jLicencia = new TngLabel();

    public ToolsPanelOPrograme() {
        addGroup(Nat.x("O programe"));
        JPanel info = new JPanel(new GridBagLayout());
        info.setOpaque(false);
        jProgram.changeFontRelative(Font.BOLD, 1.5f);
        int y = 0;
        // Each label takes the next grid row, so y++ gives rows 0, 1 and 2 in array order.
        // Reordering the array reorders the display.
        for (TngLabel l : new TngLabel[]{jProgram, jSchema, jLicencia}) {
            l.setHorizontalAlignment(TngLabel.LEFT);
            info.add(l, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 4, 6), 0, 0));
        }
        addComponent(info);
        addGroup(Nat.x("Verzie"));
        addButton(Nat.x("Verzia centrály"), this::versionCentrala);
        addButton(Nat.x("Aktualizácia programu"), () -> PanelConfigUpdate.runModal(false));
    }

    @Override
    protected void refresh() {
        jProgram.setText(AppInfo.APPLICATION_FULL);
        Version schema = KasaShare.getSchemaVersion();
        // A null schema version is shown as "?" instead of a version string.
        jSchema.setText(Nat.x("Verzia lokálnej databázy: %1", schema == null ? "?" : schema.toString()));
        // The licence is checked only when the configuration is loaded; otherwise "?" is shown, so
        // the screen still fills without a configuration.
        jLicencia.setText(Nat.x("Licencia: %1", KasaShare.isConfigLoaded() ? KasaShare.checkLicence() : "?"));
    }

    private void versionCentrala() {
        Version v = KasaUtilities.getVersionCentralaOrMsg();
        // A null version ends the action here with no further message from this method.
        if (v == null) {
            return;
        }
        String h = Nat.x("Verzia centrály: %1", v.toString());
        String check = KasaUtilities.checkSchemaVersion(KasaShare.connectionLocal, AppInfo.SCHEMA_TEMPLATE, v);
        // The schema check text is added on a second line only when checkSchemaVersion returns
        // non-null; otherwise only the version line is shown.
        TngSwing.msgInfo(check == null ? h : h + "\n" + check);
    }
}
