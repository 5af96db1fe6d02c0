/*
 * Builds the cash register screen: cash deposit and withdrawal, fiscal module tasks, invoice and
 * delivery note settlement for the customer in the sales panel, and data import. Fiscal tasks
 * share one helper, which first checks that KasaShare.fiskal is open. It then runs the task in a
 * wait window between join and unjoin on "SCREEN". The deposit/withdrawal dialog commits its
 * voucher once; later save attempts only repeat fiscalization and export. refresh adapts three
 * buttons to the fiscal module currently set.
 */
package kasa.panel.tools;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.FiskalUtilities;
import kasa.Kasa;
import kasa.KasaShare;
import kasa.PlatbaDef;
import kasa.Pokladnik;
import kasa.EetUtilities;
import kasa.ImportUtilities;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.WindowWorker;
import kasa.device.Fiskal;
import kasa.device.FiskalDocResult;
import kasa.device.FiskalEtrzby;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.panel.PanelUhradaDodlisty;
import kasa.panel.PanelUhradaFaktury;
import kasa.panel.TlacDokladu;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;
import kasa.swing.button.ToolsButton3Lines;

/**
 * Obrazovka Pokladňa: vklad a výber hotovosti, fiškálny modul (kópia posledného dokladu, zásuvka, test spojenia,
 * odoslanie neodoslaných dokladov, pozastavenie EET), úhrada faktúry a dodacích listov, aktualizácia údajov.
 */
@SuppressWarnings("serial")
public class ToolsPanelPokladna extends ToolsPanel {

    /**
     * Pause length in minutes, used both in the confirmation question and in the eetSetDisable
     * call, so the two always agree.
     */
    private static final int EET_PAUZA_MINUT = 60;

    private final ToolsButton3Lines jZasuvka;
    private final ToolsButton3Lines jOdoslanie;
    private final ToolsButton3Lines jEetPauza;

    public ToolsPanelPokladna() {
        addGroup(Nat.x("Hotovosť"));
        addButton(Nat.x("Vklad hotovosti"), () -> vkladVyber(Voucher.TYP_VKLAD));
        addButton(Nat.x("Výber hotovosti"), () -> vkladVyber(Voucher.TYP_VYBER));
        addGroup(Nat.x("Fiškálny modul"));
        // Method references such as Fiskal::copyLastDocument fit FiskalTask because its single
        // method takes the module as its argument.
        addButton(Nat.x("Kópia posledného dokladu"), () -> fiskal(Nat.x("Kópia posledného dokladu"), Fiskal::copyLastDocument));
        jZasuvka = addButton(Nat.x("Otvoriť zásuvku"), () -> fiskal(Nat.x("Otvorenie zásuvky"), Fiskal::openDrawer));
        addButton(Nat.x("Test spojenia"), this::testConnection);
        jOdoslanie = addButton(Nat.x("Odoslať neodoslané doklady"), EetUtilities::odoslanieNeodoslanychDokladov);
        jEetPauza = addButton(Nat.x("Pozastaviť odosielanie EET"), this::eetPauza);
        addGroup(Nat.x("Úhrady"));
        addButton(Nat.x("Úhrada faktúry"), () -> PanelUhradaFaktury.runModal(Kasa.getPanelPredaj().getZakaznik()));
        addButton(Nat.x("Úhrada dodacích listov"), () -> PanelUhradaDodlisty.runModal(Kasa.getPanelPredaj().getZakaznik()));
        addGroup(Nat.x("Údaje"));
        addButton(Nat.x("Aktualizácia údajov"), ImportUtilities::importData);
    }

    @Override
    protected void refresh() {
        Fiskal f = KasaShare.fiskal;
        // The drawer button is only disabled when there is no module or it cannot open the drawer.
        // The two EET buttons are hidden instead.
        jZasuvka.setEnabled(f != null && f.canOpenDrawer());
        jOdoslanie.setVisible(f != null && f.useEet());
        jEetPauza.setVisible(f instanceof FiskalEtrzby);
    }

    /**
     * Like Runnable, but it receives the fiscal module and may throw checked exceptions, which the
     * worker lambda lets through.
     */
    private interface FiskalTask {
        void run(Fiskal fiskal) throws Exception;
    }

    /**
     * Vykona ulohu fiskalneho modulu s cakacim oknom.
     */
    private static void fiskal(String title, FiskalTask task) {
        try {
            // The module is read once into f, so the check and the worker lambda use the same
            // instance.
            Fiskal f = KasaShare.fiskal;
            // A missing or closed module gives a warning and no wait window is started.
            if (f == null || !f.isOpened()) {
                TngSwing.msgWarning(Nat.x("Fiškálny modul nie je otvorený"));
                return;
            }
            WindowWorker.execute(title, () -> {
                // unjoin sits in finally, so the "SCREEN" join is released even when the task
                // throws.
                f.join("SCREEN");
                try {
                    task.run(f);
                } finally {
                    f.unjoin("SCREEN");
                }
            });
        } catch (Throwable e) {
            // Failures from the checks or from execute are shown in a dialog and do not propagate
            // to the button handler.
            TngSwing.exceptionShow(e);
        }
    }

    private void testConnection() {
        // The one-element array lets the lambda hand back the check result. It stays null if the
        // module is not open or the task fails. Because it is read right after fiskal returns, the
        // text is shown only if the task has finished by then.
        String[] result = new String[1];
        fiskal(Nat.x("Test spojenia"), f -> result[0] = f.checkConnection());
        if (result[0] != null) {
            TngSwing.msgInfo(result[0]);
        }
    }

    private void eetPauza() {
        // The cast below needs this type check, since the button's visibility from refresh does
        // not fix the module type at click time.
        if (!(KasaShare.fiskal instanceof FiskalEtrzby)) {
            return;
        }
        // Pausing EET needs the manager right; when access is refused the method just returns.
        if (!KasaShare.getAccess(Pokladnik.PRAVO_MANAZER)) {
            return;
        }
        if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte pozastaviť odosielanie dokladov do EET na %1 minút?", EET_PAUZA_MINUT))) {
            return;
        }
        ((FiskalEtrzby) KasaShare.fiskal).eetSetDisable(EET_PAUZA_MINUT);
    }

    private void vkladVyber(char typ) {
        // Deposits and withdrawals need the sales right.
        if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ)) {
            return;
        }
        PanelVkladVyber p = new PanelVkladVyber(typ);
        WindowDialog.runModal(p, 19);
    }

    /**
     * Vklad alebo vyber hotovosti: suma a poznamka, ulozenie dokladu a tlac vo fiskalnom module.
     */
    private static final class PanelVkladVyber extends TngPanel {
        private final TngLabel jLabelSuma = new TngLabel();
        private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
        private final TngLabel jLabelPoznamka = new TngLabel();
        private final TngTextField jPoznamka = new TngTextField(200);
        /**
         * One voucher per dialog, initialised blank in the constructor and reused by every save
         * attempt.
         */
        private final Voucher voucher = new Voucher();
        /**
         * Kept across repeated doSave calls and passed both to fiscalizeAndExport and to
         * fiscalizeCashInOut.
         */
        private final FiskalDocResult docPrinted = new FiskalDocResult();
        private final char typ;
        /**
         * Becomes true once the voucher is committed. After that, doSave skips validation and
         * saving, and doCancel asks before closing.
         */
        private boolean saved;

        PanelVkladVyber(char typ) {
            this.typ = typ;
            setLayout(new GridBagLayout());
            setTitle(typ == Voucher.TYP_VKLAD ? Nat.x("Vklad hotovosti") : Nat.x("Výber hotovosti"));
            jLabelSuma.setText(Nat.x("Suma"));
            jLabelPoznamka.setText(Nat.x("Poznámka"));
            jSuma.setFieldSize(11, 2);
            jSuma.setMinDecimals(2);
            jSuma.setColumns(12);
            jPoznamka.setColumns(30);
            add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
            add(jSuma, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
            add(jLabelPoznamka, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
            add(jPoznamka, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            voucher.newVoucher();
        }

        @Override
        public boolean doCancel() throws Exception {
            // Once saved, cancelling leaves a stored but unprinted document, so the user must
            // confirm. Before saving, cancel is always allowed.
            if (saved) {
                return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
            }
            return true;
        }

        @Override
        public boolean doSave() throws Exception {
            if (!saved) {
                BigDecimal suma = jSuma.getBigDecimal();
                // Only positive amounts are accepted; the sign comes from typ. For example, a
                // withdrawal of 50.00 is stored as -50.00 with HOTOVOST_VYDANA, and a deposit of
                // 50.00 as 50.00 with HOTOVOST_PRIJATA.
                if (suma.signum() <= 0) {
                    return TngSwing.msgNovalid(Nat.x("Zadajte sumu"), jSuma);
                }
                voucher.typdokladu = typ;
                voucher.suma = typ == Voucher.TYP_VYBER ? suma.negate() : suma;
                voucher.poznamka = jPoznamka.getTextTrimOrNull();
                voucher.setPlatbaForVkladVyber(typ == Voucher.TYP_VYBER ? PlatbaDef.HOTOVOST_VYDANA : PlatbaDef.HOTOVOST_PRIJATA);
                voucher.vystup = Voucher.VYSTUP_PRINTER;
                // The header is assigned on the local connection before the voucher is saved and
                // committed there.
                voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
                voucher.saveAndCommit(KasaShare.connectionLocal);
                saved = true;
                // The inputs are locked after commit, so a retry cannot print values that differ
                // from the saved voucher.
                jSuma.setReadOnly(true);
                jPoznamka.setReadOnly(true);
            }
            // Runs on the first save and on every retry, and its boolean becomes doSave's result.
            // A null note is passed to fiscalizeCashInOut as an empty string.
            return TlacDokladu.fiskalizeAndExport(voucher, docPrinted,
                () -> FiskalUtilities.fiskalizeCashInOut(voucher, TngUtilities.nullToEmpty(voucher.poznamka), docPrinted));
        }
    }
}
