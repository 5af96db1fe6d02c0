/*
 * Builds a draft voucher of mobile top-up items and saves it. Items come from the barcode field,
 * the Add button, a reader callback or a price-list pick; every path goes through insertPhone and
 * then topUp. topUp reserves the top-up on the payment terminal first and only then adds the item,
 * storing the terminal's authorization code in the item's remark. Deleting an item reverts that
 * reservation on the terminal using the stored code. The single voucher field is shared by the
 * table model, the customer display and doSave; doCancel either unrealizes pending terminal work
 * or ends the terminal session.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.JTable;
import javax.swing.SwingConstants;

import kasa.BarcodeItem;
import kasa.DisplayUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.VoucherCena;
import kasa.VoucherItem;
import kasa.VoucherTovar;
import kasa.WindowDialog;
import kasa.device.Readers;
import kasa.device.ReadersListener;
import kasa.device.TerminalResultTopUp;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngUtilities;
import kasa.panel.table.PanelCennikSelect;
import kasa.swing.Icons;
import kasa.swing.KeyListenerPressed;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextField;
import kasa.swing.table.TngTable;
import kasa.swing.table.TngTableModel;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerCena;

/*
 * Dobitie mobilov.
 */
public class PanelTopUp extends TngPanel implements ReadersListener {

    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final TngLabel jLabelSuma = new TngLabel();
    private final TngLabel jSuma = new TngLabel();
    private final TngLabel jLabelBarcode = new TngLabel();
    private final TngTextField jBarcode = new TngTextField();
    private final ToolsButtonDefault jAdd = new ToolsButtonDefault();
    private final ToolsButtonDefault jCennik = new ToolsButtonDefault();
    private final ToolsButtonDefault jDelete = new ToolsButtonDefault();
    private final TngTable jTable = new TngTable();
    private final TngScrollPane jScrollPane = new TngScrollPane();
    /**
     * These indices position each column in the TngColumn array and in every row's values array,
     * so they must stay distinct and below COLUMNS.
     */
    private static final int IDX_KOD = 0;
    private static final int IDX_NAZOV = 1;
    private static final int IDX_CENA = 2;
    private static final int IDX_POZNAMKA = 3;
    private static final int COLUMNS = 4;

    /**
     * Konstruktor.
     */
    public PanelTopUp() throws Exception {
        jbInit();
    }

    /*
     * Vizualne komponenty.
     */
    private void jbInit() throws Exception {
        setLayout(gridBagLayout1);
        setSize(new Dimension(600, 346));
        setTitle(Nat.x("Dobitie mobilov"));
        jLabelSuma.setText(Nat.x("SPOLU"));
        jLabelSuma.changeFontRelative(Font.BOLD, 2.9f);
        jSuma.changeFontRelative(Font.BOLD, 2.9f);
        // This text only fills the label until setData calls updateSuma, which replaces it with
        // the real total.
        jSuma.setText(Nat.nox("9999,99"));
        jLabelBarcode.setText(Nat.x("Čiarový kód"));
        jScrollPane.getViewport().add(jTable, null);
        add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        add(jSuma, new GridBagConstraints(1, 0, 4, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 40, 0));
        add(jLabelBarcode, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
        add(jBarcode, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
        add(jAdd, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
        add(jCennik, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
        add(jDelete, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
        add(jScrollPane, new GridBagConstraints(0, 2, 5, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jBarcode.setColumns(20);
        jBarcode.suppressActionOnLostFocus();
        jBarcode.enterNotTransferFocus();
        jBarcode.addActionListener(e -> jBarcode_actionPerformed());
        // Key presses in the barcode field are forwarded to the table, so table keys work while
        // focus stays in the field.
        jBarcode.addKeyListener(new KeyListenerPressed(jTable::listenerKeyPressed));
        jAdd.setIcon(Icons.getIcon("add.png"));
        jAdd.setHitKeyText("Enter");
        jAdd.setHorizontalAlignment(SwingConstants.CENTER);
        jAdd.addActionListener(e -> jAdd_actionPerformed());
        jCennik.setIcon(Icons.getIcon("filter.png"));
        jCennik.setHitKey(KeyEvent.VK_F5);
        jCennik.setHorizontalAlignment(SwingConstants.CENTER);
        jCennik.addActionListener(e -> jCennik_actionPerformed());
        jDelete.setIcon(Icons.getIcon("delete.png"));
        jDelete.setHitKey(KeyEvent.VK_F8);
        jDelete.setHorizontalAlignment(SwingConstants.CENTER);
        jDelete.addActionListener(e -> jDelete_actionPerformed());
        jTable.setRowMarkable(false);
        jTable.setSettingName(this);
        jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        initTableModel();
    }

    /*
     * Nastavenie modelu tabulky.
     */
    private void initTableModel() throws Exception {
        TngColumn[] c = new TngColumn[COLUMNS];
        c[IDX_KOD] = new TngColumn(Nat.x("Kód"), "kod")
                .setFixedWidth(110);
        c[IDX_NAZOV] = new TngColumn(Nat.x("Názov"), "nazov");
        c[IDX_CENA] = new TngColumn(Nat.x("Cena"), "cena", new TngVisualizerCena())
                .setFixedWidth(90);
        c[IDX_POZNAMKA] = new TngColumn(Nat.x("Poznámka"), "poznamka");
        // The model reads straight from the voucher field; field initializers run before the
        // constructor calls jbInit, so voucher already exists here. prepareData returns the row
        // count and getRowValues maps each internal row to a voucher item.
        TngTableModel tm = new TngTableModel()  {
            @Override
            protected int prepareData() throws Exception {
                return voucher.count();
            }
            @Override
            protected void getRowValues(TngTableRow r) {
                VoucherItem vi = voucher.get(r.getInternalRow());
                r.values[IDX_KOD] = vi.tovar.kod;
                r.values[IDX_NAZOV] = vi.tovar.nazov;
                r.values[IDX_CENA] = vi.suma;
                // The remark column shows vyrcislo, which for these items holds the "{AC:...}"
                // authorization marker set in topUp.
                r.values[IDX_POZNAMKA] = vi.vyrcislo;
            }
        };
        tm.setColumns(c);
        jTable.setModel(tm);
    }

    /**
     * Spracovanie kodu z citaciek.
     */
    @Override
    public void codeReaded(String code, boolean isBarcode) {
        // A barcode from a reader clears the field and follows the same path as a typed code; any
        // other code is rejected with a message.
        if (isBarcode) {
            jBarcode.setEmpty();
            insertBarcode(code);
        } else
            Readers.showMsgUnusedCode(code);
    }

    /*
     * Pridanie polozky podla ciaroveho kodu.
     */
    private void jBarcode_actionPerformed() {
        insertBarcode(jBarcode.getText());
    }

    /**
     * Pridanie.
     */
    private void jAdd_actionPerformed() {
        insertBarcode(jBarcode.getText());
    }

    /**
     * Vyber z cennika.
     */
    private void jCennik_actionPerformed() {
        // The price-list pick is limited to the configured top-up product group and uses the
        // voucher's price group and accounting date; a null result means nothing was picked.
        String lockedTovskup = KasaShare.config.tovskupTopup;
        String kod = PanelCennikSelect.runModal(KasaShare.connectionLocal
                , Nat.x("Výber služby dobitia mobilu"), true, false, false
                , voucher.censkup, voucher.getDateUct()
                , null, null, null, null, null, lockedTovskup, false);
        if (kod != null)
            insertPhone(kod);
    }

    /*
     * Pridanie polozky podla ciaroveho kodu.
     */
    private boolean insertBarcode(String barcode) {
        try {
            // Empty text only shows a validation message; an unknown barcode returns false. On
            // every path, finally puts focus back in the barcode field for the next scan.
            if (barcode.isEmpty())
                return TngSwing.msgNovalid(Nat.x("Zadajte čiarový kód"));
            BarcodeItem b = KasaUtilities.findBarcode(barcode, voucher);
            if (b == null)
                return false;
            return insertPhone(b.getTovar());
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return false;
        } finally {
            jBarcode.requestFocusInWindow();
        }
    }

    private boolean insertPhone(String kod) {
        // Checks run in this order: the item exists, it is a top-up item, it has an EAN (topUp
        // sends it to the terminal), and it has a price in the voucher's price group; the first
        // failing check shows its warning and stops.
        try {
            VoucherTovar t = new VoucherTovar();
            if (!t.load(KasaShare.connectionLocal, kod))
                return TngSwing.msgWarning(Nat.x("Položka %1 neexistuje", kod));
            if (!t.isTopUp())
                return TngSwing.msgWarning(Nat.x("Položka %1 nie je určená pre dobitie mobilu", kod));
            if (TngUtilities.isEmpty(t.ean))
                return TngSwing.msgWarning(Nat.x("Položka %1 nemá zadaný čiarový kód pre dobitie mobilu", kod));
            VoucherCena cena = t.findCena(KasaShare.connectionLocal, voucher.censkup, voucher.getDateUct(), null, null);
            if (cena == null)
                return TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2", kod, voucher.censkup));
            topUp(t, cena);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return false;
    }

    /*
     * Dobitie mobilu
     */
    private void topUp(VoucherTovar t, VoucherCena cena) {
        TerminalResultTopUp res = new TerminalResultTopUp();
        // The terminal reservation comes first; if it is refused, nothing is added, so every item
        // in the voucher has a reservation behind it.
        if (!TerminalUtilities.reserveTopUp(t.ean, res))
            return;
        // BigDecimal compareTo ignores scale, so a list price of 10.00 and a terminal amount of 10
        // give no warning. On a real mismatch the item is still added at the price-list price.
        if (res.amount.compareTo(cena.cenaSdph) != 0)
            TngSwing.msgWarning(Nat.x("Položka %1 má cenu v cenníku %2, "
                    + "ale platobný terminál vrátil cenu %3"
                    , t.toString(), TngUtilities.numberToString(cena.cenaSdph), TngUtilities.numberToString(res.amount)));
        VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, cena.censkup);
        vi.setCenaForTopUp(cena.cenaSdph, cena.sadzbaDph);
        // The code is wrapped as "{AC:...}" so getAuthCode can find it again when the item is
        // deleted.
        vi.vyrcislo = "{AC:" + res.authCode + "}"; // Poznámka s autorizačným kódom platby
        voucher.add(vi);
        DisplayUtilities.monitorVoucher(voucher);
        DisplayUtilities.displayItem(vi, false);
        updateSuma();
        jTable.refreshAndLastRow();
        jBarcode.setEmpty();
    }

    /**
     * Nacitanie autorizacneho kodu z poznamky.
     */
    public static String getAuthCode(VoucherItem vi) {
        // Example: "{AC:123456}" starts and ends with the markers; cutting 4 leading characters
        // gives "123456}", and cutting 1 trailing character gives "123456". Any other text returns
        // null.
        String text = vi.vyrcislo;
        if (!text.startsWith("{AC:"))
            return null;
        if (!text.endsWith("}"))
            return null;
        text = TngUtilities.strCut(text, 4);
        text = TngUtilities.strCutEnd(text, 1);
        return text;
    }

    /**
     * Zrusenie polozky.
     */
    private void jDelete_actionPerformed() {
        // The selected row is used directly as the voucher index; with no selection nothing
        // happens.
        int r = jTable.getSelectedRow();
        if (r < 0)
            return;
        VoucherItem vi = voucher.get(r);
        String authCode = getAuthCode(vi);
        if (authCode == null) {
            TngSwing.msgError(Nat.x("Položka %1 nemá autorizačný kód"));
            return;
        }
        if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť položku %1?", vi.tovar)))
            return;
        // The item is removed only after the terminal confirms the revert; otherwise it stays in
        // the voucher and on screen. setRow then keeps the selection near the same position.
        if (!TerminalUtilities.revertTopUp(vi.tovar.ean, authCode))
            return;
        voucher.remove(vi);
        updateSuma();
        jTable.refreshDataOnly();
        jTable.setRow(r);
    }

    /*
     * Rozpracovany doklad dobitia.
     */
    private final Voucher voucher = new Voucher();

    /**
     * Nacitanie dat do view mody.
     */
    private void setData() {
        voucher.newVoucher();
        updateSuma();
        jTable.refreshAndFirstRow();
    }

    /**
     * Prepocita sumu a umiestni ju na display.
     */
    private void updateSuma() {
        BigDecimal suma = voucher.calcSuma();
        jSuma.setText(TngUtilities.numberToString(suma));
    }

    /**
     * Esc prerusenie.
     */
    @Override
    public boolean doCancel() throws Exception {
        // If terminal work needs realizing, the user confirms only when items exist, and then
        // unrealize is called; otherwise the terminal session is ended. Returning false keeps the
        // dialog open.
        if (TerminalUtilities.needRealize()) {
            if (voucher.count() > 0) // Pri pocte polozek 0 nie je co mazat
                if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť rozpracované položky dobitia mobilu?")))
                    return false;
            TerminalUtilities.unrealize();
        } else
            TerminalUtilities.endSession();
        return true;
    }

    /**
     * Ulozenie dokladu, boli zadane vsetky mobilne sluzby.
     */
    @Override
    public boolean doSave() throws Exception {
        // Leftover text in the barcode field is processed as a scan instead of saving, so the user
        // must save again.
        if (!jBarcode.isEmpty()) {
            insertBarcode(jBarcode.getText());
            return false;
        }
        if (voucher.count() == 0)
            return TngSwing.msgNovalid(Nat.x("Načítajte čiarový kód položky dobitia mobilu"), jBarcode);
        // Order matters: the document type change recalculates the items, so the total is computed
        // only after it; then a new VS is created and the finished voucher is shown on the
        // display.
        voucher.clearBeforeSave();
        voucher.changeTypDokladuAndRecalcAll('K');
        voucher.poznamka = Voucher.getPoznamkaForTopUp(false);
        voucher.suma = voucher.calcSuma();
        voucher.createNewVs();
        DisplayUtilities.monitorVoucher(voucher);
        // If the save dialog is cancelled, the voucher is shown on the display again and the panel
        // stays open for more edits.
        if (!PanelTopUpUloz.runModalNew(voucher)) {
            DisplayUtilities.monitorVoucher(voucher);
            return false;
        }
        return true;
    }

    /**
     * Modalne zobrazenie panelu.
     */
    public static boolean runModal() {
        try {
            // When top-up is not possible, the method returns false without opening the panel;
            // finally sets the customer display to idle on every exit.
            if (!TerminalUtilities.isTopUpPossible())
                return false;
            PanelTopUp p = new PanelTopUp();
            p.setData();
            return WindowDialog.runModal(p, 19);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return false;
        } finally {
            DisplayUtilities.idle();
        }
    }
}
