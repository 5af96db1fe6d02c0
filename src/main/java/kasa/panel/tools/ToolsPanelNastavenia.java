/*
 * Settings screen of the main window, built from three button groups: configuration dialogs,
 * display and payment lists, and maintenance. Most buttons open a modal dialog. The firm-data and
 * stock-display buttons load an info object from a parameter subtree, edit it in the shared
 * PanelPolia list, and save the tree only when the dialog is confirmed. PanelPoddruhy edits the
 * global payment-subtype list directly, saving on OK and reloading on cancel. On each showing, the
 * Coop and Niké connection tests are hidden unless that plugin is enabled.
 */
package kasa.panel.tools;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import javax.swing.JPanel;

import kasa.FirmaInfo;
import kasa.KasaShare;
import kasa.PlatbaDef;
import kasa.PlatbaPoddruh;
import kasa.WindowDialog;
import kasa.WindowWorker;
import kasa.ZasobyInfo;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngPrmTree;
import kasa.panel.PanelDbsClear;
import kasa.panel.config.PanelConfigApi;
import kasa.panel.config.PanelConfigDbLocal;
import kasa.panel.config.PanelConfigDevices;
import kasa.panel.config.PanelConfigKasa;
import kasa.panel.config.PanelConfigLicence;
import kasa.panel.config.PanelConfigMaster;
import kasa.panel.config.PanelConfigPredajna;
import kasa.panel.config.PanelConfigWebTalos;
import kasa.plugin.Coop;
import kasa.plugin.Nike;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.button.ToolsButton3Lines;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngComboBox;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldUpperCase;
import kasa.swing.table.TngTable;
import kasa.swing.table.TngTableModel;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerBase;

/**
 * Obrazovka Nastavenie: nastavenia programu, predajne, centrály, databáz, služieb a licencie, zariadenia
 * (aj ich nové otvorenie), zobrazené údaje firmy a stavy zásob, poddruhy platieb, testy spojení Coop a Niké
 * a vymazanie starých údajov.
 */
@SuppressWarnings("serial")
public class ToolsPanelNastavenia extends ToolsPanel {

    /**
     * These two buttons are kept as fields so that refresh can change their visibility on each
     * display.
     */
    private final ToolsButton3Lines jCoop;
    private final ToolsButton3Lines jNike;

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
        addGroup(Nat.x("Zobrazenie a platby"));
        addButton(Nat.x("Údaje firmy"), this::firmaInfo);
        addButton(Nat.x("Stavy zásob"), this::zasobyInfo);
        // The dialog is opened with the same WindowDialog argument as the firm-data and stock
        // dialogs below.
        addButton(Nat.x("Poddruhy platieb"), () -> WindowDialog.runModal(new PanelPoddruhy(), 19 + 64));
        addGroup(Nat.x("Údržba"));
        addButton(Nat.x("Znovu otvoriť zariadenia"), this::reopenDevices);
        addButton(Nat.x("Vymazať staré údaje"), PanelDbsClear::runModal);
        // Each connection test runs through test(), which shows the wait cursor and reports
        // success only when no exception is thrown.
        jCoop = addButton(Nat.x("Test spojenia Coop Bonus"), () -> test(() -> Coop.testConnection(Coop.testMode, Coop.logEnabled)));
        jNike = addButton(Nat.x("Test spojenia Niké"), () -> test(() -> Nike.testConnection(Nike.organization, Nike.key, Nike.testMode, Nike.logEnabled)));
    }

    @Override
    protected void refresh() {
        // Visibility is rechecked on every display, so a plugin enabled elsewhere shows its button
        // the next time the screen is shown.
        jCoop.setVisible(Coop.isCoopEnabled());
        jNike.setVisible(Nike.isEnabled());
    }

    private void devices() {
        PanelConfigDevices p = new PanelConfigDevices();
        // The dialog is given the devices subtree of the shared parameters; this method saves
        // nothing itself.
        p.setData(KasaShare.getSubParams(KasaShare.PARAMS_DEVICES));
        WindowDialog.runModal(p, 3);
    }

    private void reopenDevices() {
        try {
            // Reopening runs under WindowWorker with a progress title, and any exception it lets
            // out is shown here.
            WindowWorker.execute(Nat.x("Otváranie zariadení"), KasaShare::reopenDevices);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    /**
     * Like Runnable, but may throw checked exceptions, so test calls that throw can be passed as
     * lambdas.
     */
    private interface Test {
        void run() throws Exception;
    }

    /**
     * The finally block turns the wait cursor off on both success and failure. On failure the
     * method returns after the error dialog, so the success message appears only when run
     * completes, and by then the cursor is already off.
     */
    private static void test(Test test) {
        try {
            TngWaitCursor.setOn();
            test.run();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return;
        } finally {
            TngWaitCursor.setOff();
        }
        TngSwing.msgInfo(Nat.x("Test spojenia prebehol úspešne"));
    }

    private void firmaInfo() {
        try {
            // Edits are made on an in-memory FirmaInfo. The subtree is written back and persisted
            // only when the dialog returns true; otherwise the changes are dropped with the
            // object.
            TngPrmTree params = KasaShare.getSubParams(KasaShare.PARAMS_FIRMA_INFO);
            FirmaInfo info = new FirmaInfo();
            info.loadFromParams(params);
            // The lambdas bind PanelPolia to this object's items by row index: label and
            // visibility are read, toggle flips one flag, and moving and show/hide-all are
            // delegated to the info object.
            PanelPolia p = new PanelPolia(Nat.x("Zobrazené údaje firmy"), info.count(), i -> info.getItem(i).label,
                i -> info.getItem(i).visible, i -> info.getItem(i).visible = !info.getItem(i).visible, info::changePosition, info::setVisibleAll);
            if (WindowDialog.runModal(p, 19 + 64)) {
                info.saveToParams(params);
                KasaShare.saveParams(params);
            }
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    private void zasobyInfo() {
        try {
            TngPrmTree params = KasaShare.getSubParams(KasaShare.PARAMS_ZASOBY_INFO);
            ZasobyInfo info = new ZasobyInfo();
            info.loadFromParams(params);
            // Same load, edit and save-on-OK pattern as firmaInfo, except that items are read
            // through the getItems array.
            PanelPolia p = new PanelPolia(Nat.x("Zobrazené stavy zásob"), info.count(), i -> info.getItems()[i].label,
                i -> info.getItems()[i].visible, i -> info.getItems()[i].visible = !info.getItems()[i].visible, info::changePosition, info::setVisibleAll);
            if (WindowDialog.runModal(p, 19 + 64)) {
                info.saveToParams(params);
                KasaShare.saveParams(params);
            }
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    /**
     * Returns whether the item moved; PanelPolia uses this to shift the selection along with the
     * item.
     */
    private interface Move {
        boolean move(int oldPosition, int newPosition);
    }

    private interface Toggle {
        void toggle(int index);
    }

    private interface VisibleAll {
        void set(boolean visible);
    }

    /**
     * Zobrazenie a poradie poloziek (udaje firmy, sklady): medzernik/tlacidlo zobrazi alebo skryje, tlacidla presunu.
     */
    private static final class PanelPolia extends TngPanel {
        private final TngTable jTable = new TngTable();

        /**
         * count is fixed when the panel is built and returned on every refresh, and table rows map
         * one-to-one to item indexes. Moving reorders items but must keep their number unchanged.
         */
        PanelPolia(String title, int count, IntFunction<String> label, IntPredicate visible, Toggle toggle, Move move, VisibleAll all) {
            setTitle(title);
            setLayout(new GridBagLayout());
            TngTableModel model = new TngTableModel() {
                @Override
                protected int prepareData() {
                    return count;
                }

                @Override
                protected void getRowValues(TngTableRow r) {
                    // Visible items get "A" in the first column, and hidden ones get null.
                    r.values[0] = visible.test(r.getInternalRow()) ? "A" : null;
                    r.values[1] = label.apply(r.getInternalRow());
                }
            };
            model.setColumns(new TngColumn[]{new TngColumn(Nat.x("Zobraziť"), "zobrazit", TngVisualizerBase.yes()).setFixedWidth(80),
                new TngColumn(Nat.x("Názov"), "nazov")});
            jTable.setModel(model);
            jTable.setRowMarkable(false);
            TngScrollPane jScroll = new TngScrollPane();
            jScroll.getViewport().add(jTable);
            JPanel buttons = new JPanel(new GridBagLayout());
            String[] texts = {Nat.x("Zobraziť / skryť"), Nat.x("Hore"), Nat.x("Dole"), Nat.x("Zobraziť všetky"), Nat.x("Skryť všetky")};
            for (int b = 0; b < texts.length; b++) {
                // Final copy of the loop index, so each listener knows its button: 0 toggle, 1 up,
                // 2 down, 3 show all, 4 hide all.
                final int action = b;
                ToolsButtonDefault button = new ToolsButtonDefault();
                button.setText(texts[b]);
                button.addActionListener(e -> {
                    int r = jTable.getSelectedRow();
                    // Toggle needs a selected row. Up and down pass r unchanged, even -1, and
                    // leave it to move to refuse. A successful move shifts the selection with it;
                    // for example, moving row 3 up then selects row 2.
                    if (action == 0 && r >= 0) {
                        toggle.toggle(r);
                    } else if (action == 1 && move.move(r, r - 1)) {
                        r--;
                    } else if (action == 2 && move.move(r, r + 1)) {
                        r++;
                    } else if (action > 2) {
                        all.set(action == 3);
                    }
                    // Every action ends with a data refresh and reselects r, so a toggle, a
                    // refused move or a show/hide-all keeps the same row selected.
                    jTable.refreshDataOnly();
                    jTable.setRow(r);
                });
                buttons.add(button, new GridBagConstraints(0, b, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
            }
            // Internal padding of 300 by 250 enlarges the scroll pane beyond the table's own
            // preferred size.
            add(jScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 6), 300, 250));
            add(buttons, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            jTable.refreshAndFirstRow();
        }
    }

    /**
     * Poddruhy platieb (stravne listky, poukazky): pridanie a zrusenie, OK ulozi subor poddruhov.
     */
    private static final class PanelPoddruhy extends TngPanel {
        /**
         * Only these two payment kinds have editable subtypes. Their order sets the combo entries,
         * the order of table rows, and the mapping from combo index back to kind.
         */
        private static final char[] DRUHY = {PlatbaDef.DRUH_STRAVNE, PlatbaDef.DRUH_POUKAZKA};
        private final List<PlatbaPoddruh> list = new ArrayList<>();
        private final TngTable jTable = new TngTable();
        private final TngComboBox<String> jDruh = new TngComboBox<>();
        private final TngTextFieldUpperCase jKod = new TngTextFieldUpperCase(10);
        private final TngTextField jNazov = new TngTextField(50);
        private final TngTextField jParametre = new TngTextField(200);

        PanelPoddruhy() {
            setTitle(Nat.x("Poddruhy platieb"));
            setLayout(new GridBagLayout());
            TngTableModel model = new TngTableModel() {
                @Override
                protected int prepareData() {
                    // Rebuilt on every refresh from PlatbaPoddruh for both kinds, so a table row
                    // index is also the subtype's position in list.
                    list.clear();
                    for (char d : DRUHY) {
                        list.addAll(PlatbaPoddruh.getPoddruhy(d));
                    }
                    return list.size();
                }

                @Override
                protected void getRowValues(TngTableRow r) {
                    PlatbaPoddruh p = list.get(r.getInternalRow());
                    r.values[0] = druhName(p.druh);
                    r.values[1] = p.poddruh;
                    r.values[2] = p.nazov;
                    r.values[3] = p.parametre;
                }
            };
            model.setColumns(new TngColumn[]{new TngColumn(Nat.x("Druh"), "druh"), new TngColumn(Nat.x("Kód"), "poddruh"),
                new TngColumn(Nat.x("Názov"), "nazov"), new TngColumn(Nat.x("Parametre"), "parametre")});
            jTable.setModel(model);
            jTable.setRowMarkable(false);
            // Combo indexes follow DRUHY, which add relies on to turn the selection back into a
            // kind.
            jDruh.initModel(new String[]{druhName(DRUHY[0]), druhName(DRUHY[1])});
            jKod.setColumns(6);
            jNazov.setColumns(20);
            jParametre.setColumns(16);
            jParametre.setToolTipText(Nat.nox("HODNOTA=3.60"));
            ToolsButtonDefault jAdd = new ToolsButtonDefault();
            jAdd.setText(Nat.x("Pridať"));
            jAdd.addActionListener(e -> add());
            ToolsButtonDefault jRemove = new ToolsButtonDefault();
            jRemove.setText(Nat.x("Zrušiť"));
            jRemove.addActionListener(e -> remove());
            TngScrollPane jScroll = new TngScrollPane();
            jScroll.getViewport().add(jTable);
            JPanel row = new JPanel(new GridBagLayout());
            Object[] cells = {jDruh, label(Nat.x("Kód")), jKod, label(Nat.x("Názov")), jNazov, label(Nat.x("Parametre")), jParametre, jAdd, jRemove};
            for (int i = 0; i < cells.length; i++) {
                // Cells are placed left to right in one row, in array order, with a 4-pixel gap
                // after each.
                row.add((java.awt.Component) cells[i], new GridBagConstraints(i, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
            }
            add(jScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 500, 250));
            add(row, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            jTable.refreshAndFirstRow();
        }

        private static TngLabel label(String text) {
            TngLabel l = new TngLabel();
            l.setText(text);
            return l;
        }

        private static String druhName(char druh) {
            // Any kind other than meal vouchers gets the vouchers label, which covers the second
            // entry of DRUHY.
            return druh == PlatbaDef.DRUH_STRAVNE ? Nat.x("Stravné lístky") : Nat.x("Poukážky");
        }

        private void add() {
            try {
                // A blank code or name becomes null and is rejected, with focus moved to that
                // field, before anything is added.
                String kod = jKod.getTextTrimOrNull();
                String nazov = jNazov.getTextTrimOrNull();
                if (kod == null) {
                    TngSwing.msgNovalid(Nat.x("Zadajte kód poddruhu"), jKod);
                    return;
                }
                if (nazov == null) {
                    TngSwing.msgNovalid(Nat.x("Zadajte názov poddruhu"), jNazov);
                    return;
                }
                // find receives only the code, so a code already used by either kind is refused.
                if (PlatbaPoddruh.find(kod) != null) {
                    TngSwing.msgNovalid(Nat.x("Poddruh %1 už existuje", kod), jKod);
                    return;
                }
                // A selected index of -1 falls back to the first kind.
                PlatbaPoddruh p = new PlatbaPoddruh(DRUHY[Math.max(0, jDruh.getSelectedIndex())], kod, nazov, jParametre.getTextTrimOrNull());
                // Parameters are parsed before the subtype is added. If they throw, the error is
                // shown and the list stays unchanged.
                p.resolveParams(); // kontrola parametrov
                PlatbaPoddruh.add(p);
                jKod.setEmpty();
                jNazov.setEmpty();
                jParametre.setEmpty();
                // Inputs are cleared only after a successful add, and the table moves to its last
                // row.
                jTable.refreshAndLastRow();
            } catch (Throwable e) {
                TngSwing.exceptionShow(e);
            }
        }

        private void remove() {
            int r = jTable.getSelectedRow();
            if (r < 0) {
                return;
            }
            // The selected row indexes list directly, which holds because list is rebuilt on each
            // refresh.
            PlatbaPoddruh p = list.get(r);
            if (p.isReserved()) {
                TngSwing.msgWarning(Nat.x("Poddruh %1 nie je možné zrušiť", p.nazov));
                return;
            }
            if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť poddruh %1?", p.nazov))) {
                return;
            }
            // Removal changes only the in-memory list: doSave writes it when the dialog is
            // confirmed, and doCancel reloads over it.
            PlatbaPoddruh.remove(p);
            jTable.refreshDataOnly();
            // The same row index is reselected, which now holds the subtype that followed the
            // removed one.
            jTable.setRow(r);
        }

        @Override
        public boolean doSave() throws Exception {
            // All adds and removes made in this dialog are written in one call.
            PlatbaPoddruh.save();
            return true;
        }

        @Override
        public boolean doCancel() throws Exception {
            // Cancel reloads the subtypes, discarding adds and removes made while the dialog was
            // open.
            PlatbaPoddruh.loadSafe(); // zrusenie zmien
            return true;
        }
    }
}
