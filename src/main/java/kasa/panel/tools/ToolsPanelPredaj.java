/*
 * Runs the register's sales screen. One Voucher object holds the open sale, and the public action
 * methods change it. Those actions come from typed codes, scans, hotkeys, RFID tags, imported
 * files and modal dialogs for quantity, price, discount, notes and loaded documents. Most actions
 * first call checkSaving, and some also call CamareroNoeditable; after a change they call
 * voucherChanged, which refreshes stock, the row table, the totals and the customer display. New
 * items go through insertRow, which resolves the barcode, weight, stock, warranty and price before
 * it appends the row. actionSave validates the voucher, saves it, then prints, shows documents and
 * starts a new voucher.
 */
package kasa.panel.tools;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import kasa.BarcodeDocument;
import kasa.BarcodeEkasa;
import kasa.BarcodeItem;
import kasa.Config;
import kasa.DisplayUtilities;
import kasa.Firma;
import kasa.Hotkey;
import kasa.HotkeyCommand;
import kasa.Kasa;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.Retpck;
import kasa.Rvms;
import kasa.StavyUtilities;
import kasa.Voucher;
import kasa.VoucherCena;
import kasa.VoucherCenyParams;
import kasa.VoucherExtraZlava;
import kasa.VoucherItem;
import kasa.VoucherItemGroup;
import kasa.VoucherSaver;
import kasa.VoucherTovar;
import kasa.WarningTexts;
import kasa.WindowDialog;
import kasa.WindowWorker;
import kasa.Zakaznik;
import kasa.akcie.AkciaNKodMn;
import kasa.akcie.AkcieNSolver;
import kasa.device.ScaleResult;
import kasa.library.CommandLine;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.panel.PanelAi;
import kasa.panel.PanelBalenie;
import kasa.panel.PanelCena;
import kasa.panel.PanelDocuments;
import kasa.panel.PanelFirma;
import kasa.panel.PanelFoodKredit;
import kasa.panel.PanelFoodLock;
import kasa.panel.PanelFoodMenu;
import kasa.panel.PanelFoodUloz;
import kasa.panel.PanelHromadnySken;
import kasa.panel.PanelKarta;
import kasa.panel.PanelKupony;
import kasa.panel.PanelMedzisucet;
import kasa.panel.PanelMnozstvo;
import kasa.panel.PanelOrigDoklad;
import kasa.panel.PanelParagon;
import kasa.panel.PanelPicture;
import kasa.panel.PanelPoznamkaDoklad;
import kasa.panel.PanelPoznamkaPolozka;
import kasa.panel.PanelPredavac;
import kasa.panel.PanelSada;
import kasa.panel.PanelScale;
import kasa.panel.PanelSzk;
import kasa.panel.PanelTalosKredit;
import kasa.panel.PanelUhradaDodlisty;
import kasa.panel.PanelUhradaFaktury;
import kasa.panel.PanelVyrcislo;
import kasa.panel.PanelZaruka;
import kasa.panel.PanelZasobyInfo;
import kasa.panel.PanelZlava;
import kasa.panel.PanelZlavaDoklad;
import kasa.panel.PanelZreb;
import kasa.panel.table.PanelDokladyView;
import kasa.panel.table.PanelExtdocsCentralView;
import kasa.panel.table.PanelExtdocsLocalView;
import kasa.panel.table.PanelObjednavkaView;
import kasa.panel.table.PanelObjednavkyView;
import kasa.panel.tools.predaj.PredajPanelControl;
import kasa.panel.tools.predaj.PredajPanelInfo;
import kasa.panel.tools.predaj.PredajPanelKupony;
import kasa.panel.tools.predaj.PredajPanelLayout;
import kasa.panel.tools.predaj.PredajPanelTable;
import kasa.plugin.Camarero;
import kasa.plugin.Coop;
import kasa.plugin.CoopCard;
import kasa.plugin.CoopDcardBuy;
import kasa.plugin.Food;
import kasa.plugin.FoodCard;
import kasa.plugin.PanelPpgVratenie;
import kasa.plugin.Ucet;
import kasa.print.PrintKitchen;
import kasa.swing.TngMsgException;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngScrollPane;

/**
 * The public child panels are plain fields that other classes can reach directly. This class
 * places them, and initialize passes the panel itself to the table, control and info children.
 */
public class ToolsPanelPredaj extends ToolsPanel {

    // FOOD rezim
    private boolean isFoodMode = false;

    // true pocas ukladania dokladu
    private boolean inSaving = false;

    /**
     * The same Voucher instance serves every sale: voucherNew resets it with newVoucher rather
     * than replacing it. getVoucher therefore returns one object for the whole life of the panel.
     */
    private final Voucher voucher = new Voucher();

    /**
     * The row table. Its selected row is how getSelectedItem and getSelectedGroup pick the item an
     * action works on. Most insert paths move the selection to the new row.
     */
    public final PredajPanelTable jPanelRows = new PredajPanelTable();
    /**
     * The three hotkey grids are placed by relayout. The left grid stays in column 0 in both
     * arrangements, and the under grid sits in row 1 beneath the table column.
     */
    public final ToolsPanelMatrixGrid jPanelHotkeysRight = new ToolsPanelMatrixGrid();
    public final ToolsPanelMatrixGrid jPanelHotkeysUnder = new ToolsPanelMatrixGrid();
    public final ToolsPanelMatrixGrid jPanelHotkeysLeft = new ToolsPanelMatrixGrid();
    /**
     * Owns the code entry field. This class uses getKodOrNull, clearKod and focusKod on it, and
     * voucherChanged sends it the voucher total through showSuma.
     */
    public final PredajPanelControl jPanelControl = new PredajPanelControl();
    /**
     * Not added to this panel in the code shown; configChanged forwards the configuration change
     * to it.
     */
    public final PredajPanelLayout jPredajLayout = new PredajPanelLayout();

    /**
     * A vertical stack of the info bar, the scrolling row table and the coupon bar. relayout
     * places the whole stack to the left or right of the control panel.
     */
    public final JPanel jPanelTable = new JPanel();
    private final GridBagLayout gridBagLayout2 = new GridBagLayout();
    private final GridBagLayout gridBagLayout3 = new GridBagLayout();
    private final TngScrollPane jScrollPaneRows = new TngScrollPane();
    private final PredajPanelInfo jPanelInfo = new PredajPanelInfo();
    private final PredajPanelKupony jPanelKupony = new PredajPanelKupony();

    /**
     * Any Throwable from building the components is shown in a dialog instead of propagating, so
     * the constructor returns even when jbInit stopped part way.
     */
    public ToolsPanelPredaj() {
        try {
            jbInit();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    /**
     * Builds the table column once. The outer arrangement is left to relayout, so construction and
     * configChanged share the same placement code.
     */
    private void jbInit() throws Exception {
        setLayout(gridBagLayout2);
        setSize(new Dimension(794, 680));
        // Each time the panel becomes visible, focus goes back to the code field, so typing or
        // scanning can start without a click.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                this_componentShown();
            }
        });
        jPanelTable.setLayout(gridBagLayout3);
        jPanelTable.setOpaque(false);
        jPanelTable.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
        // Only the scroll pane has weighty 1. The info and coupon bars have weighty 0, so extra
        // height goes to the item list and the bars keep their preferred height.
        jPanelTable.add(jPanelInfo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 2), 0, 0));
        jPanelTable.add(jScrollPaneRows, new GridBagConstraints(0, 1, 1, 1, 1.0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanelTable.add(jPanelKupony, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.jScrollPaneRows.getViewport().add(jPanelRows, null);
        // The vertical scrollbar is always shown, so the viewport width stays the same whether or
        // not the rows fill the visible height.
        this.jScrollPaneRows.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        relayout();
    }

    /**
     * Null until the first relayout, which therefore always builds the layout. After that it holds
     * the side last used, and relayout returns early while funckeysOnLeftSide keeps that value.
     */
    private Boolean funckeysLeftLast = null;

    /**
     * With the function keys on the left the columns are: left hotkeys, control panel, right
     * hotkeys, table. Otherwise they are: left hotkeys, table, right hotkeys, control panel. The
     * side panels span both rows (gridheight 2). The under grid fills row 1 below the table, in
     * column 3 or column 1 to match the table's column.
     */
    private void relayout() {
        boolean left = KasaShare.config.funckeysOnLeftSide;
        if (funckeysLeftLast != null && funckeysLeftLast == left) {
            return; // layout treba menit len pri zmene config.funckeysOnLeftSide
        }
        // Drops the current children so they can be added again with the new column order and
        // constraints.
        removeAll();
        if (left) {
            add(jPanelHotkeysLeft, new GridBagConstraints(0, 0, 1, 2, 0, 1, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
            add(jPanelControl, new GridBagConstraints(1, 0, 1, 2, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 2), 0, 0));
            add(jPanelHotkeysRight, new GridBagConstraints(2, 0, 1, 2, 0, 1, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
            add(jPanelTable, new GridBagConstraints(3, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            add(jPanelHotkeysUnder, new GridBagConstraints(3, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                    0, 0, 0, 0), 0, 0));
        } else {
            add(jPanelHotkeysLeft, new GridBagConstraints(0, 0, 1, 2, 0, 1, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
            add(jPanelTable, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            add(jPanelHotkeysRight, new GridBagConstraints(2, 0, 1, 2, 0, 1, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
            add(jPanelControl, new GridBagConstraints(3, 0, 1, 2, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 2), 0, 0));
            add(jPanelHotkeysUnder, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                    0, 0, 0, 0), 0, 0));
        }
        funckeysLeftLast = left;
    }

    /**
     * Called from the componentShown listener registered in jbInit.
     */
    private void this_componentShown() {
        jPanelControl.focusKod();
    }

    public Voucher getVoucher() {
        return voucher;
    }

    /**
     * Each child receives this panel as its owner.
     */
    public void initialize() {
        jPanelRows.initialize(this);
        jPanelControl.initialize(this);
        jPanelInfo.initialize(this);
    }

    /**
     * Pri zmene konfiguracie.
     */
    public void configChanged() {
        // An empty voucher is reset silently, so isFoodMode is read again and the coupon bar and
        // totals are redrawn under the new settings. A voucher with rows is left as it is. Silent
        // mode skips the after-new check and the card or company prompts.
        if (voucher.count() == 0) {
            voucherNew(true);
        }
        relayout();
        jPredajLayout.configChanged();
        jPanelRows.setRenderers();
    }

    public boolean hasRows() {
        return voucher.count() > 0;
    }

    public Zakaznik getZakaznik() {
        return voucher.getZakaznik();
    }

    /**
     * Volane pri kazdych zmenach v dokl. Pocita sumy, vola repaint a zobrazuje
     * na zakaznicky display.
     */
    private void voucherChanged() {
        // Stock is looked up before the table refresh, so the refreshed rows can show the values
        // that were just found.
        actualizeStavy();
        jPanelRows.refresh();
        voucher.extraZlavy.clear(); // zmenil sa doklad, treba zrusit extra zlavy
        // The total is computed after the extra discounts are cleared, so the control and info
        // panels both get a sum without them.
        BigDecimal suma = voucher.calcSuma();
        jPanelControl.showSuma(voucher, suma);
        jPanelInfo.showInfo(voucher, suma);
        displayRefresh();
    }

    /**
     * The customer display shows the idle screen when isClearHeavy is true, and the current
     * voucher otherwise. insertRow and actionScale call this after the scale dialog closes, to put
     * the voucher back on the display.
     */
    private void displayRefresh() {
        if (voucher.isClearHeavy()) {
            DisplayUtilities.idle();
        } else {
            DisplayUtilities.monitorVoucher(voucher);
        }
    }

    // nastavi novy prazdny doklad, vola sa aj po uspesnom ulozeni dokladu
    public void voucherNew() {
        voucherNew(false);
    }

    /**
     * The order matters. errorOnStavZasob is reset so that a stock lookup failure is reported
     * again in the new sale. The food flag is read after newVoucher, and the coupons and totals
     * are refreshed before any card or company dialog opens. With silent false, zaciatokPredaja
     * can open the card or company dialog at once.
     */
    private void voucherNew(boolean silent) {
        errorOnStavZasob = false;
        voucher.newVoucher();
        isFoodMode = Food.isEnabled(); // zapinat iba pri novom prazdnom doklade
        jPanelKupony.showKupony(voucher);
        voucherChanged();
        if (!silent) {
            KasaUtilities.checkAfterNewVoucher();
            if (KasaShare.config.zaciatokPredaja == Config.ZACIATOK_PREDAJA_KARTA) {
                actionKarta();
            } else if (KasaShare.config.zaciatokPredaja == Config.ZACIATOK_PREDAJA_FIRMA) {
                actionFirma();
            }
        }
    }

    /**
     * Used after a successful save. With LOGIN_MODE_EVERY, the cashier logs in again before the
     * next sale starts.
     */
    private void voucherNewWithRelogin() {
        voucherNew();
        if (KasaShare.config.loginMode == Config.LOGIN_MODE_EVERY) {
            Kasa.getInstance().relogin();
        }
    }

    /**
     * A cancelled company dialog returns null and leaves the voucher unchanged. The change goes
     * through changeZakaznik, so prices are reloaded or discounts recalculated as needed.
     */
    public void actionFirma() {
        if (isFoodMode) { // firma sa v Food rezime nemeni
            return;
        }
        if (!checkSaving()) {
            return;
        }
        Zakaznik zakaznik = PanelFirma.runModal(voucher, true, Nat.x("Zmena firmy"));
        if (zakaznik == null) {
            return;
        }
        changeZakaznik(zakaznik);
    }

    public void actionKarta() {
        if (!checkSaving()) {
            return;
        }
        // In food mode the card is read for the voucher's accounting date. changeFoodCard reloads
        // every price, so when any price was set by hand the cashier must confirm first. A null
        // card leaves the voucher unchanged.
        if (isFoodMode) {
            if (voucher.anyCenaRucne()
                    && !TngSwing.msgAsk(Nat.x("Doklad obsahuje zmenené ceny položiek. Pri zmene karty sa tieto ceny prepočítajú. Naozaj si želáte zmeniť kartu?"))) {
                return;
            }
            FoodCard foodCard = Food.readCard(voucher.getDateUct());
            if (foodCard == null) {
                return;
            }
            changeFoodCard(foodCard);
        } else {
            Zakaznik zakaznik = PanelKarta.runModal(voucher);
            if (zakaznik == null) {
                return;
            }
            changeZakaznik(zakaznik);
        }
    }

    /**
     * The checks run in this order: food mode, saving, whether the customer may get a discount,
     * then the PRAVO_ZLAVA cashier right. The dialog result sets both the voucher note and the
     * document discount.
     */
    public void actionZlavaDoklad() {
        if (isFoodMode) { // zlava dokladu sa v Food rezime nemeni
            return;
        }
        if (!checkSaving()) {
            return;
        }
        Zakaznik z = voucher.getZakaznik();
        if (z != null && !z.canZlava()) {
            TngSwing.msgWarning(Nat.x("%1 nemá povolenú zákaznícku zľavu", z.toString()));
            return;
        }
        if (!KasaShare.getAccess(Pokladnik.PRAVO_ZLAVA)) {
            return;
        }
        PanelZlavaDoklad p = new PanelZlavaDoklad();
        p.setData(voucher);
        if (!WindowDialog.runModal(p, 19)) {
            return;
        }
        // The note is stored before changeZlavaDoklad, so the voucherChanged call inside it shows
        // both changes together.
        voucher.poznamka = p.getPoznamka();
        changeZlavaDoklad(p.getZlava());
    }

    public void actionParagon() {
        if (!checkSaving()) {
            return;
        }
        if (!PanelParagon.runModal(voucher)) {
            return;
        }
        voucherChanged();
    }

    /**
     * The AtomicReference holders let the modal dialog hand back two edited strings. The voucher
     * fields are written only when the dialog is confirmed. When notes are required for discounts
     * and the discount was changed, the dialog receives a text that makes the note mandatory.
     */
    public void actionPoznamkaDoklad() {
        if (!checkSaving()) {
            return;
        }
        String mandatoryText = null;
        if (KasaShare.config.povinnaPoznamkaPriZlave && voucher.isZlavaChanged()) {
            mandatoryText = Nat.x("Doklad so zmenenou zľavou musí mať zadanú poznámku");
        }
        AtomicReference<String> refPoznamka = new AtomicReference<>(voucher.poznamka);
        AtomicReference<String> refFaktpovodna = new AtomicReference<>(voucher.faktpovodna);
        if (!PanelPoznamkaDoklad.runModal(mandatoryText, refPoznamka, refFaktpovodna)) {
            return;
        }
        voucher.poznamka = refPoznamka.get();
        voucher.faktpovodna = refFaktpovodna.get();
        voucherChanged();
    }

    /**
     * insertKod first adds any typed code as a new, selected row, so the note goes to that row.
     * With an empty field it only checks that the voucher has rows. When choosing the mandatory
     * text, a storno row (negative quantity) takes precedence over a hand-set price.
     */
    public void actionPoznamkaPolozka() {
        if (!insertKod()) {
            return;
        }
        if (!checkSaving()) {
            return;
        }
        VoucherItem vi = getSelectedItem();
        if (vi == null) {
            return;
        }
        String mandatoryText = null;
        if (KasaShare.config.povinnaPoznamkaPriStorne && vi.mnozstvo.signum() < 0) {
            mandatoryText = Nat.x("Storno položka musí mať zadanú poznámku");
        } else if (KasaShare.config.povinnaPoznamkaPriZlave && vi.isCenaRucna()) {
            mandatoryText = Nat.x("Položka so zmenenou cenou musí mať zadanú poznámku");
        }
        AtomicReference<String> refPoznamka = new AtomicReference<>(vi.poznamka);
        if (!PanelPoznamkaPolozka.runModal(refPoznamka, mandatoryText)) {
            return;
        }
        vi.poznamka = refPoznamka.get();
        voucherChanged();
    }

    /**
     * Works on the whole group, so changeOrigDoklad can apply the reference to the master and its
     * children. needStornoOrigdok on the master decides whether the dialog insists on a value.
     */
    public void actionOrigDoklad() {
        if (!insertKod()) {
            return;
        }
        if (!checkSaving()) {
            return;
        }
        VoucherItemGroup vig = getSelectedGroup();
        if (vig == null) {
            return;
        }

        AtomicReference<String> refOrigdok = new AtomicReference<>(vig.viMaster.ekasaOrigdok);
        String mandatoryText = null;
        if (vig.viMaster.needStornoOrigdok()) {
            mandatoryText = Nat.x("Položka musí mať zadaný originálny doklad");
        }
        if (!PanelOrigDoklad.runModal(refOrigdok, mandatoryText)) {
            return;
        }
        vig.changeOrigDoklad(refOrigdok.get());
        voucherChanged();
    }

    /**
     * Takes a snapshot of the price parameters before the customer changes, so
     * afterZakaznikOrCardChanged can compare the old and new values. Passing null
     * (actionZrusZakaznik) removes the customer.
     */
    private void changeZakaznik(Zakaznik zakaznik) {
        VoucherCenyParams vcpOld = voucher.createCenyData();
        voucher.changeZakaznik(zakaznik);
        afterZakaznikOrCardChanged(vcpOld);
    }

    /**
     * If cenyNeedReload reports that the price parameters differ, every row is repriced from the
     * local price list and hand-set prices are overwritten after a warning. Otherwise only the
     * discounts are recalculated. In both cases the totals are refreshed and the customer is shown
     * on the display.
     */
    private void afterZakaznikOrCardChanged(VoucherCenyParams vcpOld) {
        VoucherCenyParams vcpActual = this.voucher.createCenyData();
        if (vcpActual.cenyNeedReload(vcpOld)) {
            if (voucher.anyCenaRucne()) {
                TngSwing.msgWarning(Nat.x("Doklad obsahuje zmenené ceny položiek, ceny sa prepočítajú podľa cenníka"));
            }
            voucher.recalcCenyAll(KasaShare.connectionLocal);
        } else {
            voucher.recalcZlavy();
        }
        voucherChanged();
        DisplayUtilities.displayZakaznik(voucher);
    }

    /**
     * Unlike a customer change, nothing is compared: every price is reloaded. Food.changeCard runs
     * after the card is stored on the voucher. null, from actionZrusFoodCard, removes the card.
     */
    private void changeFoodCard(FoodCard foodCard) {
        voucher.changeFoodCard(foodCard);
        Food.changeCard(this.voucher);
        voucher.recalcCenyAll(KasaShare.connectionLocal);
        voucherChanged();
        DisplayUtilities.displayZakaznik(voucher);
    }

    /**
     * Follows the same snapshot-and-compare path as changeZakaznik; null, from actionZrusCoopCard,
     * removes the card.
     */
    private void changeCoopCard(CoopCard coopCard) {
        VoucherCenyParams vcpOld = voucher.createCenyData();
        voucher.changeCoopCard(coopCard);
        afterZakaznikOrCardChanged(vcpOld);
    }

    /**
     * zeroToNull turns a zero discount into null before the discounts are recalculated on the
     * rows.
     */
    private void changeZlavaDoklad(BigDecimal zlava) {
        voucher.zlava = KasaUtilities.zeroToNull(zlava);
        voucher.recalcZlavy();
        voucherChanged();
    }

    /**
     * Spracuje naskenovany ciarovy kod.
     */
    public void actionBarcode(String barcode) {
        // The code field is cleared before parsing, so the scan does not mix with text that was
        // typed. Recognition order: document barcode, eKasa QR (refused with a hint), returnable
        // packaging, card code, gift card code, bonus code. Anything else is treated as an item
        // barcode by adding the '#' prefix that insertRow expects. Exceptions, including the
        // duplicate packaging message, are shown in a dialog.
        if (CamareroNoeditable()) {
            return;
        }
        jPanelControl.clearKod();
        try {
            BarcodeDocument bd = BarcodeDocument.createFromBarcode(barcode);
            if (bd != null) {
                actionBarcodeDocument(bd);
                return;
            }
            BarcodeEkasa be = BarcodeEkasa.createFromBarcode(barcode);
            if (be != null) {
                TngSwing.msgWarning(Nat.x("QR kód eKasa je možné naskenovať v okne zobrazenom na funkčný kláves Originálny doklad"));
                return;
            }
            Retpck retpck = Rvms.createFromBarcode(barcode);
            if (retpck != null) {
                if (!checkSaving()) {
                    return;
                }
                // The same packaging barcode cannot go into one voucher twice. The TngMsgException
                // is caught below and shown to the cashier.
                if (voucher.hasRetpckBarcode(barcode)) {
                    throw new TngMsgException(Nat.x("Tieto vrátené obaly už sú v doklade"));
                }
                insertRowsForRetpck(retpck);
                return;
            }
            if (Coop.isCardCode(barcode)) {
                if (!checkSaving()) {
                    return;
                }
                coopCardScanned(barcode);
                return;
            }
            if (Coop.isDcardCode(barcode)) {
                if (!checkSaving()) {
                    return;
                }
                coopDcardScanned(barcode);
                return;
            }
            if (Coop.isBonusCode(barcode)) {
                Coop.bonusScannedWithWait(barcode);
                return;
            }
            insertRow("#" + barcode, BigDecimal.ONE);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    /**
     * The amounts are in hundredths. Each of the two packaging kinds with a positive amount
     * becomes its own row, carrying the scanned barcode. A barcode with both amounts at zero adds
     * nothing.
     */
    private void insertRowsForRetpck(Retpck retpck) throws Exception {
        if (retpck.amountGlass100 > 0) {
            insertRowRetpck(VoucherTovar.createRetpckGlass(), retpck.amountGlass100, retpck.barcode);
        }
        if (retpck.amountPetCan100 > 0) {
            insertRowRetpck(VoucherTovar.createRetpckPetCan(), retpck.amountPetCan100, retpck.barcode);
        }
    }

    private void insertRowRetpck(VoucherTovar retpckTovar, int amount100, String barcode) throws Exception {
        // Example: amount100 = 250 becomes 2.50 through movePointLeft(2).
        BigDecimal amount = new BigDecimal(amount100).movePointLeft(2);
        VoucherItem vi = VoucherItem.createRetpackItem(retpckTovar, amount, barcode);
        insertRowAlone(vi);
    }

    /**
     * FAV and SKL barcodes open payment dialogs and do not touch the voucher. An OBP barcode loads
     * that order into the voucher, and a basket label adds the basket's rows. Other modules get a
     * warning.
     */
    private void actionBarcodeDocument(BarcodeDocument bd) {
        if (bd.isModuleFav()) {
            PanelUhradaFaktury.runModal(bd.id);
        } else if (bd.isModuleSkl()) {
            PanelUhradaDodlisty.runModal(bd.id);
        } else if (bd.isModuleObp()) {
            actionObjednavkaLoad(bd.id);
        } else if (bd.isModuleKosik()) {
            addItemsFromKosik(bd.id);
        } else {
            TngSwing.msgWarning(Nat.x("V tomto okne je možné použiť len čiarový kód dokumentu FAV, SKL, OBP alebo štítok košíka"));
        }
    }

    /**
     * Ak je zadany kod, vlozi polozku s mnozstvom 1.
     */
    private boolean insertKod() {
        // Returns false when the field and the voucher are both empty, so callers such as
        // actionMnozstvo stop when there is nothing to work on. With a typed code, the result is
        // whether insertRow added the row.
        String kod = jPanelControl.getKodOrNull();
        if (kod == null) {
            return voucher.count() > 0;
        }
        return insertRow(kod, BigDecimal.ONE);
    }

    /**
     * Public form with quantity 1. Hotkeys, RFID, the menu, the price-list picker and the
     * selection dialog use it.
     */
    public boolean insertRow(String kod) {
        return insertRow(kod, BigDecimal.ONE);
    }

    /**
     * Vlozi jednu polozku (riadok) s mnozstvom mn. Kod zacinajuci "#" je ciarovy kod.
     *
     * @return true ak sa operacia podarila
     */
    private boolean insertRow(String kod, BigDecimal mn) {
        // A null or empty code fails with no message.
        if (kod == null || kod.isEmpty()) {
            return false;
        }
        // Special items and extra discount codes may not be typed or scanned. Like other warnings
        // here, the return value of msgWarning becomes this method's result.
        if (VoucherTovar.isSpecialKod(kod) || VoucherExtraZlava.isExtraZlava(kod)) {
            return TngSwing.msgWarning(Nat.x("Tento tovar nie je možné vložiť do predaja manuálne"));
        }
        try {
            BarcodeItem bi = null;
            // The '#' prefix marks a barcode. It is stripped and resolved to an item code through
            // findBarcode. bi keeps the barcode's extra data (amount, package flag, price,
            // discount, zaruka, vyrcislo) for the steps below.
            if (kod.startsWith("#")) {
                String barcode = TngUtilities.strCut(kod, "#".length());
                if (inSaving) {
                    return TngSwing.msgWarning(Nat.x("Doklad sa uzatvára, nie je možné pridať načítaný čiarový kód %1", barcode));
                }
                bi = KasaUtilities.findBarcode(barcode, voucher);
                if (bi == null) {
                    return false;
                }
                kod = bi.getTovar();
            }
            // The saving check is repeated after the barcode branch, so typed codes are blocked as
            // well. For scans the earlier message names the barcode rather than the item.
            if (inSaving) {
                return TngSwing.msgWarning(Nat.x("Doklad sa uzatvára, nie je možné pridať tovar %1", kod));
            }
            VoucherTovar t = new VoucherTovar();
            if (!t.loadAndCheckForPredaj(kod)) {
                return false;
            }
            // The field is cleared only after the item has loaded, so a rejected code stays in the
            // field for correction.
            jPanelControl.clearKod();
            // Multiplier sources, in priority order: the barcode's amount (scale 3), then the
            // package size for package barcodes, then the scale weight for weight units. Example:
            // a package barcode for an item with balenie 6 turns quantity 1 into 6.
            BigDecimal multiplicator = null;
            if (bi != null) {
                if (bi.hasAmount()) {
                    multiplicator = bi.getAmount(3);
                } else if (bi.isBalenie()) {
                    // A package barcode needs a package size, because balenie 0 would make the
                    // quantity zero.
                    if (t.balenie == 0) {
                        return TngSwing.msgWarning(Nat.x("Položka %1 nemá zadaný počet kusov v balení, preto nie je možný predaj na balenia", t.toString()));
                    }
                    multiplicator = new BigDecimal(t.balenie);
                }
            }
            // Weighing happens only when the barcode gave no multiplier and the unit is a weight
            // unit. With no open scale, or a cancelled scale dialog, the multiplier is 0 and the
            // row is added with quantity 0. validateDoklad later refuses to save that.
            if (multiplicator == null && ScaleResult.getWeightUnit(t.mj) != null) {
                BigDecimal weight = null;
                if (KasaShare.isScaleOpened()) {
                    weight = PanelScale.runModal(t.getNazov(KasaShare.config.displejNazovPlu), t.mj);
                    displayRefresh();
                }
                multiplicator = KasaUtilities.nullToZero(weight); // bez vahy bude 0
            }
            if (multiplicator != null) {
                mn = mn.multiply(multiplicator);
            }
            // Only this row's quantity is compared with stock here; validateDoklad checks the
            // summed quantity across rows. A zero or negative quantity never triggers the prompt.
            findStavZasobIfNeed(t);
            if (!checkStavZasobDoMinusu(t, mn)) {
                String mP = TngUtilities.numberToString(mn) + " " + t.mj;
                String mS = TngUtilities.numberToString(t.stavZasob) + " " + t.mj;
                if (!TngSwing.msgAsk(
                        Nat.x("Položka %1 v množstve %2 nie je k dispozícii, na sklade je len %3", t.toString(), mP, mS) + ".\n"
                        + Nat.x("Želáte si pokračovať v predaji?"))) {
                    return false;
                }
            }
            // null means the food plugin refused the item.
            VoucherItem vi = createVoucherItem(t, mn);
            if (vi == null) {
                return false;
            }
            // Barcode data is copied onto the row before the price lookup. An expired warranty
            // blocks the sale unless predajPoZaruke is set, and even then the cashier must
            // confirm.
            if (bi != null) {
                vi.balenie = bi.isBalenie();
                vi.zaruka = bi.getZaruka();
                vi.vyrcislo = bi.getVyrcislo();
                if (vi.dniDoZaruky(voucher.getDateUct()) < 0) {
                    String h = Nat.x("Záruka položky %1 skončila dňa %2", t.toString(), TngUtilities.dateToStr(bi.getZaruka()));
                    if (!KasaShare.config.predajPoZaruke) {
                        return TngSwing.msgWarning(h);
                    }
                    if (!TngSwing.msgAsk(h + ".\n" + Nat.x("Želáte si pokračovať v predaji?"))) {
                        return false;
                    }
                }
            }
            if (!findCena(vi)) {
                return false;
            }
            // This runs after findCena, so a fixed price or discount in the barcode overrides the
            // price-list values.
            changePriceFromBarcode(vi, bi); // z barcode si moze zmenit parametre ceny
            voucher.add(vi);
            voucherChanged();
            // The new row is selected, so follow-up actions (quantity dialog, note, price) work on
            // it.
            selectLastRow();
            displayItem(vi);
            // A linked packaging item gets the same quantity as its master.
            if (t.obal != null && !t.obal.isEmpty()) {
                insertViazanyObal(vi, t.obal, mn);
            }
            // With zadatMnozstvo set, the quantity dialog opens when the quantity did not come
            // from the barcode or the scale, or came out zero. Example: no scale weight gives a
            // multiplier of 0, so the dialog opens.
            if ((multiplicator == null || multiplicator.signum() == 0) && KasaShare.config.zadatMnozstvo) {
                actionMnozstvo(); // otvori PanelMnozstvo alebo PanelBalenie, az po vlozeni do vouchera
            }
        } catch (Throwable e) {
            // Any exception is shown and turns into false. applyHotkey then removes the rows it
            // added.
            TngSwing.exceptionShow(e);
            return false;
        }
        return true;
    }

    /**
     * Ak bi ma v sebe pevnu cenu, prepise cenu a zlavaTyp ulozeny vo vi,
     * ak v sebe ma tovarovu zlavu, nastavi ju tovaru, ak ju moze VoucherItem prijat.
     */
    private void changePriceFromBarcode(VoucherItem vi, BarcodeItem bi) {
        if (bi == null) {
            return;
        }
        if (bi.hasPrice()) {
            // The getters are called with scales 5 for the price and 2 for the discount. The row
            // keeps its zlavaTypCennik as the discount type.
            BigDecimal price = bi.getPrice(5);
            vi.changeCenaAndZlavaTyp(price, vi.zlavaTypCennik);
        }
        if (bi.hasDiscount()) {
            BigDecimal discount = bi.getDiscount(2);
            // A discount the item cannot take is reported and dropped. A fixed price already set
            // from the barcode stays in place.
            if (!vi.canChangeZlava()) {
                TngSwing.msgWarning(Nat.x("Pre položku %1 nie je možné použiť zľavu z čiarového kódu %2%, pretože nie je povolená tovarová zľava",
                        vi.toString(), TngUtilities.numberToString(discount)));
                return;
            }
            vi.changeZlava(discount, vi.zlavaTypCennik);
        }
    }

    /**
     * Company sales have their prices hidden on the customer display unless displejFiremneCeny is
     * set.
     */
    private void displayItem(VoucherItem vi) {
        boolean nonePrices = !KasaShare.config.displejFiremneCeny && voucher.getFirma() != null;
        DisplayUtilities.displayItem(vi, nonePrices);
    }

    /**
     * Vlozi viazany obal k masteru. Master dostane blok 'A', obal blok 'B'.
     */
    private boolean insertViazanyObal(VoucherItem master, String kod, BigDecimal mn) throws Exception {
        // Loaded with load only, without the sale checks that loadAndCheckForPredaj applies to the
        // master.
        VoucherTovar t = new VoucherTovar();
        if (!t.load(KasaShare.connectionLocal, kod)) {
            return TngSwing.msgWarning(Nat.x("Obal %1 neexistuje", kod));
        }
        findStavZasobIfNeed(t);
        VoucherItem vi = createVoucherItem(t, mn);
        if (vi == null) {
            return false;
        }
        // The master becomes block 'A' and the packaging block 'B', and both share the master's xx
        // as blokXx. This links the packaging row to its master.
        master.blokTyp = 'A';
        master.blokXx = master.xx;
        vi.blokTyp = 'B';
        vi.blokXx = master.blokXx;
        // For a packaging child with no price, findCena warns but returns true, so the row is
        // still added.
        if (!findCena(vi)) {
            return false;
        }
        voucher.add(vi);
        voucherChanged();
        selectLastRow();
        return true;
    }

    /**
     * Vlozi riadok na koniec dokladu.
     */
    private void insertRowAlone(VoucherItem vi) {
        // Appends a row that was built elsewhere, without insertRow's stock, warranty and price
        // checks. Returned packaging and gift cards use this path.
        voucher.add(vi);
        voucherChanged();
        selectLastRow();
        displayItem(vi);
    }

    /**
     * Builds the row in the voucher's price group. Food.changeVoucherItem can adjust the row or
     * refuse it with false, in which case this returns null. Then validateMn runs on the starting
     * quantity.
     */
    private VoucherItem createVoucherItem(VoucherTovar t, BigDecimal mn) throws Exception {
        VoucherItem vi = new VoucherItem(t, mn, voucher.censkup);
        if (!Food.changeVoucherItem(voucher, vi, -1)) {
            return null;
        }
        vi.validateMn(vi.mnozstvo);
        return vi;
    }

    /**
     * Najde stavy zasob pre vsetky platne polozky.
     */
    private void actualizeStavy() {
        // The same condition makes findStavZasobIfNeed return early, so the loop is skipped when
        // nothing would be looked up.
        if (!jPanelRows.isStavVisible() && KasaShare.config.predajDoMinusu) {
            return;
        }
        for (int i = 0; i < voucher.count(); i++) {
            VoucherItem vi = voucher.get(i);
            if (vi.isAllowed()) {
                findStavZasobIfNeed(vi.tovar);
            }
        }
    }

    /**
     * Remembers a failed stock lookup so the error dialog appears once per voucher; voucherNew
     * resets it.
     */
    private boolean errorOnStavZasob = false;

    /**
     * The result is cached on the item object: a non-null stavZasob is reused. Category 'O' never
     * needs a stock check; other items need one when selling into minus is off. A lookup runs when
     * the stock column is visible or a check is needed. If it fails, stavZasob stays null, which
     * needCheckStavZasobDoMinusu treats as "skip the check".
     */
    private void findStavZasobIfNeed(VoucherTovar tovar) {
        if (tovar.stavZasob != null) { // bolo najdene uz skor
            return;
        }
        if (StavyUtilities.isIgnored(tovar.kod, tovar.kategoria)) {
            return;
        }
        boolean needForCheck = tovar.kategoria == 'O'
                ? false : !KasaShare.config.predajDoMinusu;
        if (!jPanelRows.isStavVisible() && !needForCheck) {
            return;
        }
        try {
            tovar.stavZasob = StavyUtilities.findStav(tovar.kod, tovar.kategoria);
        } catch (Throwable e) {
            if (!errorOnStavZasob) {
                TngSwing.exceptionShow(e);
                if (!KasaShare.config.predajDoMinusu) {
                    TngSwing.msgWarning(Nat.x("Došlo k chybe pri zisťovaní stavu zásob, nie je možné overiť, či sa tovary nepredávajú do mínusu"));
                }
            }
            errorOnStavZasob = true;
        }
    }

    /**
     * Najde a nastavi cenu polozky. Ak ju nenajde, upozorni alebo sa spyta na pokracovanie.
     *
     * @return true ak sa ma v predaji pokracovat
     */
    private boolean findCena(VoucherItem vi) throws Exception {
        // Fallbacks when no price is found: a food card sale is refused, a packaging child goes
        // ahead after a warning, and other items ask the cashier. A row can therefore enter the
        // voucher without a price. validateDoklad's zero-price checks deal with it before saving.
        if (voucher.findAndSetCena(KasaShare.connectionLocal, vi)) {
            return true;
        }
        if (voucher.getFoodCard() != null) {
            return TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2 a preto nemôže byť predaná", vi.toString(), vi.censkup));
        }
        if (vi.isBlokChildObal()) {
            TngSwing.msgWarning(Nat.x("Viazaný obal %1 nemá cenu v cenovej skupine %2", vi.toString(), vi.censkup) + ".\n" + Nat.x("Cenu môžete zadať manuálne") + ".");
            return true;
        }
        if (TngSwing.msgAsk(Nat.x("Položka %1 nemá cenu v cenovej skupine %2", vi.toString(), vi.censkup) + ".\n"
                + Nat.x("Cenu môžete zadať manuálne") + ".\n" + Nat.x("Želáte si pokračovať v predaji?"))) {
            return true;
        }
        return false;
    }

    /**
     * Vyberie zadany riadok a posunie ho do viditelnej oblasti.
     */
    private void selectRow(int row) {
        // Out-of-range indexes are ignored. Example: with no selection getSelectedRow is -1, so
        // selectNextRow selects row 0, while selectPrevRow asks for -2 and does nothing.
        if (row >= 0 && row < voucher.count()) {
            jPanelRows.setRowSelectionInterval(row, row);
            Rectangle rect = jPanelRows.getCellRect(row, 0, true);
            jPanelRows.scrollRectToVisible(rect);
        }
    }

    /**
     * On an empty voucher this asks for row -1, which selectRow ignores.
     */
    private void selectLastRow() {
        selectRow(voucher.count() - 1);
    }

    /**
     * Zrusi vsetky riadky dokladu a ulozi ho. Ak je doklad prazdny, zacne novy.
     */
    public void actionClearVoucher() {
        // An empty voucher just starts a new sale without asking. The food basket-dispensing modes
        // go to clearVoucherVydajneMiesto.
        if (!checkSaving()) {
            return;
        }
        if (CamareroNoeditable()) {
            return;
        }
        jPanelControl.clearKod();
        if (voucher.count() == 0) {
            voucherNew();
            return;
        }
        if (Food.isKosikVydajAny()) {
            this.clearVoucherVydajneMiesto();
            return;
        }
        if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť všetky položky a začať nový doklad?"))) {
            return;
        }
        // Rows are not removed: each has its source cleared and is flagged deleted. The voucher is
        // then saved with actionSave(true), so the cancellation is stored.
        for (int i = 0; i < voucher.count(); i++) {
            VoucherItem vi = voucher.get(i);
            vi.clearSource();
            vi.zmazany = true;
        }
        voucherChanged();
        actionSave(true);
    }

    /**
     * If every row came from a basket, a new voucher starts without saving. Otherwise only rows
     * without a basket link are flagged deleted, and the voucher is saved.
     */
    private void clearVoucherVydajneMiesto() {
        if (allRowsInKosik()) {
            voucherNew();
            return;
        }
        if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť všetky položky a začať nový doklad?"))) {
            return;
        }
        for (int i = 0; i < voucher.count(); i++) {
            VoucherItem vi = voucher.get(i);
            if (vi.kosikXx == null) {
                vi.clearSource();
                voucher.get(i).zmazany = true;
            }
        }
        voucherChanged();
        actionSave(true);
    }

    /**
     * Also true for an empty voucher, but actionClearVoucher only gets here with rows.
     */
    private boolean allRowsInKosik() {
        for (int i = 0; i < voucher.count(); i++) {
            if (voucher.get(i).kosikXx == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Zrusi alebo obnovi vybranu skupinu riadkov. Riadky z uctu, objednavky
     * alebo externeho dokladu z dokladu odstrani, riadky z kosika stornuje v kosiku.
     */
    public void actionDeleteRow() {
        // Source decides the action, checked in this order: account, basket, order, external
        // document. Only rows with none of these toggle the deleted flag, so deleting a deleted
        // group restores it.
        if (!checkSaving()) {
            return;
        }
        if (CamareroNoeditable()) {
            return;
        }
        VoucherItemGroup vig = getSelectedGroup();
        if (vig == null) {
            return;
        }
        if (vig.viMaster.ucetXx != null) {
            removeUcetRows(vig);
            return;
        }
        if (vig.viMaster.kosikXx != null) {
            stornoKosikRows(vig);
            return;
        }
        if (vig.viMaster.obpXx != null) {
            removeObjednavkaRows(vig);
            return;
        }
        if (vig.viMaster.extdocLocalXx != null || vig.viMaster.extdocCentralXx != null) {
            removeExtdocRows(vig);
            return;
        }
        final String operation = vig.viMaster.zmazany ? Nat.x("obnoviť") : Nat.x("zrušiť");
        if (!askRemove(vig, operation)) {
            return;
        }
        vig.changeFlagZmazany(!vig.viMaster.zmazany); // undo, ak je uz zmazany
        voucherChanged();
    }

    /**
     * Account rows are removed from the voucher rather than flagged. The prompt names the account
     * number.
     */
    private void removeUcetRows(VoucherItemGroup vig) {
        final int ucet = vig.viMaster.ucet;
        if (!askRemove(vig, Nat.x("vrátiť späť na účet %1", ucet))) {
            return;
        }
        vig.removeFromVoucher(voucher);
        voucherChanged();
    }

    /**
     * The flag change goes through Food.changeFlagZmazanyInKosik. The success message and the
     * refresh happen only when it returns true.
     */
    private void stornoKosikRows(VoucherItemGroup vig) {
        final String operation = vig.viMaster.zmazany ? Nat.x("obnoviť v košíku") : Nat.x("zrušiť v košíku");
        if (!askRemove(vig, operation)) {
            return;
        }
        if (!Food.changeFlagZmazanyInKosik(vig, !vig.viMaster.zmazany)) {
            return;
        }
        TngSwing.msgInfo(Nat.x("Zvolená položka bola úspešne stornovaná v košíku"));
        voucherChanged();
    }

    /**
     * Order rows are removed from the voucher rather than flagged.
     */
    private void removeObjednavkaRows(VoucherItemGroup vig) {
        if (!askRemove(vig, Nat.x("vrátiť späť do objednávky"))) {
            return;
        }
        vig.removeFromVoucher(voucher);
        voucherChanged();
    }

    /**
     * External document rows are removed from the voucher rather than flagged.
     */
    private void removeExtdocRows(VoucherItemGroup vig) {
        if (!askRemove(vig, Nat.x("vynechať externú"))) {
            return;
        }
        vig.removeFromVoucher(voucher);
        voucherChanged();
    }

    /**
     * The question depends on the kind of group: a set (with its subitem count), an item with
     * linked packaging, or a single item. Example: "zrušiť" on a set with 3 subitems asks about
     * the whole set and states the count 3.
     */
    private boolean askRemove(VoucherItemGroup vig, final String operation) {
        String ask;
        if (vig.isSada()) {
            ask = Nat.x("Želáte si %1 celú sadu %2?\nSada obsahuje viac položiek, počet %3.",
                    operation, vig.viMaster.toString(), vig.subitems.size());
        } else if (vig.isVazba()) {
            ask = Nat.x("Želáte si %1 položku %2\ns viazaným obalom?", operation, vig.viMaster.toString());
        } else {
            ask = Nat.x("Želáte si %1 položku %2?", operation, vig.viMaster.toString());
        }
        return TngSwing.msgAsk(ask);
    }

    /**
     * Vlozi tovar podla zadaneho kodu.
     */
    public void actionKod() {
        if (CamareroNoeditable()) {
            return;
        }
        insertKod();
    }

    public void selectNextRow() {
        selectRow(jPanelRows.getSelectedRow() + 1);
    }

    public void selectPrevRow() {
        selectRow(jPanelRows.getSelectedRow() - 1);
    }

    /**
     * Vrati vybranu polozku, nie cez ItemGroup.
     * @return null ak nie je vybrany ziadny riadok
     */
    private VoucherItem getSelectedItem() {
        final int row = jPanelRows.getSelectedRow();
        return voucher.getSafe(row);
    }

    /**
     * Vrati skupinu vybraneho riadku (master a jeho childy).
     * @return null ak nie je vybrany ziadny riadok alebo pri chybe
     */
    private VoucherItemGroup getSelectedGroup() {
        // If VoucherItemGroup.load throws, the error is shown and null is returned, so callers
        // simply stop.
        try {
            int row = jPanelRows.getSelectedRow();
            // Ak sa nic nevybralo, vyda row = -1
            if (row < 0) {
                return null;
            }
            return VoucherItemGroup.load(voucher, row);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return null;
        }
    }

    /**
     * Callers return when this is false. While saving, the result is whatever msgWarning returns.
     */
    public boolean checkSaving() {
        if (!inSaving) {
            return true;
        }
        return TngSwing.msgWarning(Nat.x("Doklad sa uzatvára, nie je možné ho teraz meniť"));
    }

    /**
     * Shared checks for the quantity, package, scale and hotkey quantity changes. A typed code is
     * inserted first. Then deleted groups, returned packaging, account and basket rows and gift
     * cards are refused, each with its own message.
     */
    private VoucherItemGroup beforeChangeMn() {
        if (!insertKod()) {
            return null;
        }
        VoucherItemGroup vig = getSelectedGroup();
        if (vig == null) {
            return null;
        }
        if (vig.viMaster.zmazany) {
            TngSwing.msgWarning(Nat.x("Nie je možné zmeniť množstvo zrušenej položke"));
            return null;
        }
        if (vig.viMaster.tovar.isRetpckAny()) {
            TngSwing.msgWarning(Nat.x("Nie je možné zmeniť množstvo vrátených obalov"));
            return null;
        }
        if (vig.viMaster.ucetXx != null) {
            TngSwing.msgWarning(Nat.x("Nie je možné zmeniť množstvo položky z účtu"));
            return null;
        }
        if (vig.viMaster.kosikXx != null) {
            TngSwing.msgWarning(Nat.x("Nie je možné zmeniť množstvo položky z košíka"));
            return null;
        }
        if (vig.viMaster.tovar.isCoopDcard()) {
            TngSwing.msgWarning(Nat.x("Nie je možné zmeniť množstvo darčekovej karty"));
            return null;
        }
        return vig;
    }

    /**
     * validateMn runs on the master before the group changes, so an invalid quantity leaves every
     * row as it was.
     */
    private boolean changeMn(VoucherItemGroup vig, BigDecimal mn) {
        if (!vig.viMaster.validateMn(mn)) {
            return false;
        }
        vig.changeMn(mn);
        voucherChanged();
        displayItem(vig.viMaster);
        return true;
    }

    /**
     * Returns true in every case. The boolean lets applyHotkeyUnsafe treat it like the other
     * command steps.
     */
    private boolean changeZlava(VoucherItemGroup vig, VoucherItem viChange, BigDecimal zl_t, char zlavaTyp) {
        vig.changeZlava(viChange, zl_t, zlavaTyp);
        voucherChanged();
        displayItem(vig.viMaster);
        return true;
    }

    /**
     * Package rows (balenie) get the package dialog, other rows the plain quantity dialog.
     * insertRow also calls this right after adding a row when zadatMnozstvo is set.
     */
    public void actionMnozstvo() {
        if (!checkSaving()) {
            return;
        }
        if (CamareroNoeditable()) {
            return;
        }
        VoucherItemGroup vig = beforeChangeMn();
        if (vig == null) {
            return;
        }
        BigDecimal mn;
        if (vig.viMaster.balenie) {
            mn = PanelBalenie.runModal(vig.viMaster);
        } else {
            mn = PanelMnozstvo.runModal(vig.viMaster);
        }
        if (mn == null) {
            return;
        }
        changeMn(vig, mn);
    }

    /**
     * Same checks as actionMnozstvo, but the package dialog opens for any row.
     */
    public void actionBalenie() {
        if (!checkSaving()) {
            return;
        }
        if (CamareroNoeditable()) {
            return;
        }
        VoucherItemGroup vig = beforeChangeMn();
        if (vig == null) {
            return;
        }

        BigDecimal mn = PanelBalenie.runModal(vig.viMaster);
        if (mn == null) {
            return;
        }
        changeMn(vig, mn);
    }

    /**
     * Refused first: a deleted row, a set master, a mandatory price, or zlavaTypCennik 'D'. A row
     * without a price-list entry (cennik null) needs the manager right. A priced row needs the
     * customer's discount permission and the PRAVO_CENA right.
     */
    private VoucherItem beforeChangeCena() {
        if (!insertKod()) {
            return null;
        }
        VoucherItem vi = getSelectedItem();
        if (vi == null) {
            return null;
        }
        if (vi.zmazany) {
            TngSwing.msgWarning(Nat.x("Nie je možné zmeniť cenu, zvolená položka je zrušená"));
            return null;
        }
        if (vi.isBlokMasterSada()) {
            TngSwing.msgWarning(Nat.x("Sada nemá povolenú zmenu ceny"));
            return null;
        }
        if (vi.isCenaZavazna()) {
            TngSwing.msgWarning(Nat.x("Položka %1 má záväznú cenu", vi.toString()));
            return null;
        }
        if (vi.zlavaTypCennik == 'D') {
            TngSwing.msgWarning(Nat.x("Položka %1 nemá povolenú zmenu ceny, má povolenú len dokladovú zľavu", vi.toString()));
            return null;
        }
        if (vi.cennik == null) {
            if (!KasaShare.getAccess(Pokladnik.PRAVO_MANAZER)) {
                return null;
            }
        } else {
            Zakaznik z = voucher.getZakaznik();
            if (z != null && !z.canZlava()) {
                TngSwing.msgWarning(Nat.x("%1 nemá povolenú zmenu ceny", z.toString()));
                return null;
            }
            if (!KasaShare.getAccess(Pokladnik.PRAVO_CENA)) {
                return null;
            }
        }
        return vi;
    }

    /**
     * checkChangeZlava returns a message when the item cannot take a discount, and null when it
     * can. The customer permission and the PRAVO_ZLAVA right are checked after that.
     */
    private VoucherItem beforeChangeZlava() {
        if (!insertKod()) {
            return null;
        }
        VoucherItem vi = getSelectedItem();
        if (vi == null) {
            return null;
        }
        if (vi.zmazany) {
            TngSwing.msgWarning(Nat.x("Nie je možné zmeniť zľavu, zvolená položka je zrušená"));
            return null;
        }
        if (vi.isCenaZavazna()) {
            TngSwing.msgWarning(Nat.x("Položka %1 má záväznú cenu", vi.toString()));
            return null;
        }
        final String h = vi.checkChangeZlava();
        if (h != null) {
            TngSwing.msgWarning(h);
            return null;
        }
        Zakaznik z = voucher.getZakaznik();
        if (z != null && !z.canZlava()) {
            TngSwing.msgWarning(Nat.x("%1 nemá povolenú zmenu zľavy", z.toString()));
            return null;
        }
        if (!KasaShare.getAccess(Pokladnik.PRAVO_ZLAVA)) {
            return null;
        }
        return vi;
    }

    public void actionZlava() {
        if (!checkSaving()) {
            return;
        }
        VoucherItem vi = beforeChangeZlava();
        if (vi == null) {
            return;
        }
        // The checks use the selected row. The change is applied through its group, and the
        // selected row, not the master, is passed as the row being changed.
        VoucherItemGroup vig = getSelectedGroup();
        if (vig == null) {
            return;
        }
        PanelZlava.Data data = PanelZlava.runModal(vi);
        if (data == null) {
            return;
        }
        vi.poznamka = data.poznamka;
        changeZlava(vig, vi, data.zlava, data.zlavaTyp);
    }

    public void actionCena() {
        if (!checkSaving()) {
            return;
        }
        VoucherItem vi = beforeChangeCena();
        if (vi == null) {
            return;
        }
        PanelCena.Data data = PanelCena.runModal(vi);
        if (data == null) {
            return;
        }
        vi.poznamka = data.poznamka;
        // recalcSadaByChild updates the set this row belongs to, so the set master's totals follow
        // the new child price.
        vi.changeCenaAndZlavaTyp(data.cena, data.zlavaTyp);
        voucher.recalcSadaByChild(vi);
        voucherChanged();
        displayItem(vi);
    }

    public void actionVyrcislo() {
        if (!insertKod()) {
            return;
        }
        if (!checkSaving()) {
            return;
        }
        actionVyrcisloForce(false);
    }

    /**
     * With onSave true (from validateDoklad, which has already selected the row), the dialog names
     * the item. sledovatVyrcislo is passed so the dialog knows whether the item tracks serial
     * numbers. Cancelling returns false, and validateDoklad then stops the save.
     */
    private boolean actionVyrcisloForce(boolean onSave) {
        VoucherItem vi = getSelectedItem();
        if (vi == null) {
            return false;
        }
        AtomicReference<String> vyrcislo = new AtomicReference<>(vi.vyrcislo);
        String info = null;
        if (onSave) {
            info = Nat.x("Položka") + " " + vi.toString();
        }
        if (!PanelVyrcislo.runModal(vyrcislo, vi.tovar.sledovatVyrcislo, info)) {
            return false;
        }
        vi.vyrcislo = vyrcislo.get();
        voucherChanged();
        return true;
    }

    public void actionZaruka() {
        if (!insertKod()) {
            return;
        }
        if (!checkSaving()) {
            return;
        }
        VoucherItem vi = getSelectedItem();
        if (vi == null) {
            return;
        }
        // A non-empty zarzlav means the price depends on the warranty date, so the price is looked
        // up again after the date changes. A changed price would be overwritten, so the cashier
        // confirms first. A repricing error is shown, but the new date is kept.
        boolean recalcCena = !TngUtilities.isEmpty(vi.tovar.zarzlav); // priznak tov. zarucnej zlavy
        if (vi.isCenaIna() && recalcCena
                && !TngSwing.msgAsk(Nat.x("Položka %1 má zmenenú cenu. Pri zmene záruky sa cena prepočíta podľa cenníka z dôvodu predzáručnej zľavy. Naozaj si želáte zmeniť dátum záruky?", vi.toString()))) {
            return;
        }
        PanelZaruka p = new PanelZaruka();
        p.setData(vi.zaruka);
        if (!WindowDialog.runModal(p, 19)) {
            return;
        }
        vi.zaruka = p.getZaruka();
        try {
            if (recalcCena) {
                voucher.findAndSetCena(KasaShare.connectionLocal, vi);
            }
        } catch (Exception e) {
            TngSwing.exceptionShow(e);
        }
        voucherChanged();
        displayItem(vi);
    }

    public void actionSzk() {
        if (!insertKod()) {
            return;
        }
        if (!checkSaving()) {
            return;
        }
        VoucherItem vi = getSelectedItem();
        if (vi == null) {
            return;
        }

        // The three fields are edited through holders and written back only when the dialog is
        // confirmed.
        AtomicReference<String> str = new AtomicReference<>(vi.str);
        AtomicReference<String> zak = new AtomicReference<>(vi.zak);
        AtomicReference<String> kp = new AtomicReference<>(vi.kp);
        if (!PanelSzk.runModal(str, zak, kp)) {
            return;
        }
        vi.str = str.get();
        vi.zak = zak.get();
        vi.kp = kp.get();
        voucherChanged();
    }

    public void actionSadaPridaj() {
        if (!checkSaving()) {
            return;
        }
        // createNewSada prepares an empty group. The dialog fills it into the voucher, and then
        // its master row is selected and shown on the display.
        VoucherItemGroup vig = VoucherItemGroup.createNewSada(voucher);
        if (!PanelSada.runModal(voucher, vig)) {
            return;
        }
        voucherChanged();
        selectRow(vig.rowMaster);
        displayItem(vig.viMaster);
    }

    public void actionSadaOprav() {
        if (!checkSaving()) {
            return;
        }
        if (CamareroNoeditable()) {
            return;
        }
        // beforeChangeSada refuses anything that is not an editable set.
        VoucherItemGroup vig = beforeChangeSada();
        if (vig == null) {
            return;
        }
        if (!PanelSada.runModal(voucher, vig)) {
            return;
        }
        voucherChanged();
        selectRow(vig.rowMaster);
        displayItem(vig.viMaster);
    }

    public void actionHromadnySken() {
        if (!checkSaving()) {
            return;
        }
        if (!PanelHromadnySken.runModal(voucher)) {
            return;
        }
        voucherChanged();
        selectLastRow();
    }

    /**
     * Opens its dialog without touching the voucher or the saving flag.
     */
    public void actionZreb() {
        PanelZreb.runModalNew();
    }

    /**
     * Typed codes are inserted first, as in the other item actions, so the info dialog can target
     * a new row.
     */
    public void actionZasobyInfo() {
        if (!insertKod()) {
            return;
        }
        if (!checkSaving()) {
            return;
        }
        VoucherItem vi = getSelectedItem();
        if (vi == null) {
            return;
        }
        PanelZasobyInfo.runModal(vi.tovar.kod, vi.tovar.nazov, vi.tovar.kategoria);
    }

    public void actionPredavac() {
        if (!insertKod()) {
            return;
        }
        if (!checkSaving()) {
            return;
        }
        VoucherItemGroup vig = getSelectedGroup();
        if (vig == null) {
            return;
        }
        PanelPredavac p = new PanelPredavac();
        // existsEmptyPredavac tells the dialog whether any row has no seller.
        p.setData(vig.viMaster.predavac, existsEmptyPredavac());
        if (!WindowDialog.runModal(p, 18)) {
            return;
        }

        final String predavac = p.getPredavac();
        final int changeMode = p.getChangeMode();
        // changeMode 0 sets the seller on the selected group, 1 on every row, and 2 only on rows
        // with no seller. Any other value is reported as an error, but the totals are still
        // refreshed.
        if (changeMode == 1) {
            changePredavacAll(predavac);
        } else if (changeMode == 2) {
            changePredavacEmpty(predavac);
        } else if (changeMode == 0) {
            vig.changePredavac(predavac);
        } else {
            TngSwing.msgError(Nat.x("Neznáma zmena predavača"));
        }
        voucherChanged();
    }

    private boolean existsEmptyPredavac() {
        for (int i = 0; i < voucher.count(); i++) {
            if (voucher.get(i).predavac == null) {
                return true;
            }
        }
        return false;
    }

    private void changePredavacAll(String predavac) {
        for (int i = 0; i < voucher.count(); i++) {
            voucher.get(i).predavac = predavac;
        }
    }

    private void changePredavacEmpty(String predavac) {
        for (int i = 0; i < voucher.count(); i++) {
            VoucherItem vi = voucher.get(i);
            if (vi.predavac == null) {
                vi.predavac = predavac;
            }
        }
    }

    /**
     * Refuses rows outside a set, deleted sets, sets with a mandatory or hand-set price
     * (isCenaIna), and sets from an account or a basket.
     */
    private VoucherItemGroup beforeChangeSada() {
        VoucherItemGroup vig = getSelectedGroup();
        if (vig == null) {
            return null;
        }
        if (!vig.isSada()) {
            TngSwing.msgWarning(Nat.x("Nie je možné opraviť sadu, zvolená položka nie je v sade"));
            return null;
        }
        if (vig.viMaster.zmazany) {
            TngSwing.msgWarning(Nat.x("Nie je možné opraviť zrušenú sadu"));
            return null;
        }
        if (vig.viMaster.isCenaIna()) {
            TngSwing.msgWarning(Nat.x("Nie je možné opraviť sadu so záväznou alebo ručnou cenou"));
            return null;
        }
        if (vig.viMaster.ucetXx != null) {
            TngSwing.msgWarning(Nat.x("Nie je možné opraviť sadu z účtu"));
            return null;
        }
        if (vig.viMaster.kosikXx != null) {
            TngSwing.msgWarning(Nat.x("Nie je možné opraviť sadu z košíka"));
            return null;
        }
        return vig;
    }

    public void actionKupony() {
        if (!checkSaving()) {
            return;
        }
        if (!PanelKupony.runModal(voucher)) {
            return;
        }
        // Only the coupon bar is redrawn after the dialog.
        jPanelKupony.showKupony(voucher);
    }

    /**
     * Overi, ci je mozne ulozit doklad na ucet: bez riadkov z ineho zdroja,
     * bez sad a viazanych obalov a so zadanym mnozstvom.
     */
    private boolean validateForSaveUcet() {
        for (int i = 0; i < voucher.count(); i++) {
            VoucherItem vi = voucher.get(i);
            if (vi.isAllowed()) {
                // Rows loaded from an account may go back to an account. Any other source blocks
                // the account save.
                if (vi.hasAnySource() && vi.ucetXx == null) {
                    jPanelRows.setRow(i);
                    return TngSwing.msgWarning(Nat.x("Položka %1 je načítaná z košíka, objednávky alebo externého dokladu", vi.toString()));
                }
                // Any block row (set or linked packaging) blocks the save. The row is selected
                // with setRow before the message, so the cashier sees which one.
                if (!vi.isBlokNone()) {
                    jPanelRows.setRow(i);
                    if (vi.isBlokMasterObal() || vi.isBlokChildObal()) {
                        return TngSwing.msgWarning(Nat.x("Položka %1 je s viazaným obalom", vi.toString()));
                    }
                    return TngSwing.msgWarning(Nat.x("Položka %1 je sada", vi.toString()));
                }
                if (!vi.validateMn(vi.mnozstvo)) {
                    jPanelRows.setRow(i);
                    return false;
                }
                if (vi.mnozstvo.signum() == 0) {
                    jPanelRows.setRow(i);
                    return TngSwing.msgWarning(Nat.x("Položka %1 nemá zadané množstvo", vi.toString()));
                }
            }
        }
        return true;
    }

    /**
     * Overi doklad pred ulozenim. Pri chybe vypise spravu, nastavi chybny riadok a vrati false.
     */
    private boolean validateDoklad() {
        // An empty voucher cannot be saved. Deleting every row goes through actionClearVoucher
        // instead, which has rows flagged rather than removed.
        if (voucher.count() == 0) {
            return TngSwing.msgWarning(Nat.x("Doklad je prázdny"));
        }
        // If the accounting date has moved on, everything was recalculated. The refreshed voucher
        // is shown and saving stops, so the new totals can be reviewed.
        if (voucher.checkDateUctAndRecalcAllIfOld()) {
            voucherChanged();
            return false;
        }
        // Records which item codes this pass has already checked (the values are unused). An item
        // on several rows is checked once, against its summed quantity.
        HashMap<String, String> stavyChecked = new HashMap<>(voucher.count()); // co sme v tomto volani kontrolovali
        actualizeStavy();
        for (int i = 0; i < voucher.count(); i++) {
            // The row is selected before its checks, so messages refer to the visible row and
            // actionVyrcisloForce edits this row.
            jPanelRows.setRow(i);
            VoucherItem vi = voucher.get(i);
            if (vi.isAllowed()) {
                if (!vi.validateMn(vi.mnozstvo)) {
                    return false;
                }
                if (vi.mnozstvo.signum() == 0) {
                    return TngSwing.msgWarning(Nat.x("Položka %1 nemá zadané množstvo", vi.toString()));
                }
                if (!checkStavZasobKumulative(stavyChecked, vi.tovar)) {
                    return false;
                }
                if (KasaShare.config.povinnaPoznamkaPriStorne && vi.mnozstvo.signum() < 0 && missingNotice(vi, i)) {
                    return TngSwing.msgWarning(Nat.x("Storno položka %1 musí mať zadanú poznámku", vi.toString()));
                }
                if (KasaShare.config.povinnaPoznamkaPriZlave && vi.isCenaRucna() && missingNotice(vi, i)) {
                    return TngSwing.msgWarning(Nat.x("Položka so zmenenou cenou %1 musí mať zadanú poznámku", vi.toString()));
                }
                if (vi.needStornoOrigdok() && vi.ekasaOrigdok == null) {
                    return TngSwing.msgWarning(Nat.x("Storno položka %1 musí mať zadaný originálny doklad", vi.toString()));
                }
                // A zero unit price passes only for a mandatory-price row when dotaciaPx is 0.
                // When dotaciaPx is non-zero, it passes when a price-list price exists or the
                // price is set otherwise (isCenaIna).
                if (vi.cena_t.signum() == 0) {
                    if (vi.dotaciaPx == 0 && !vi.isCenaZavazna()) {
                        return TngSwing.msgWarning(Nat.x("Položka %1 nemá zadanú jednotkovú cenu", vi.toString()));
                    }
                    if (vi.dotaciaPx != 0 && !vi.cenaCennikExists() && !vi.isCenaIna()) {
                        return TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2 a jednotková cena nie je zadaná", vi.toString(), vi.censkup));
                    }
                }
                if (!validateAndResolveMinCena(vi)) {
                    return false;
                }
                if (!vi.validateFlgDph(voucher.getFlgDph())) {
                    return TngSwing.msgWarning(Nat.x("Položka %1 nemá nastavený správny režim DPH", vi.toString()));
                }
                if (vi.tovar.sledovatVyrcislo && (vi.vyrcislo == null || vi.vyrcislo.isEmpty())
                        && !actionVyrcisloForce(true)) {
                    return false;
                }
                // An expired warranty blocks the save when predajPoZaruke is off. Otherwise "yes"
                // means "fix the item" and stops the save, while "no" goes on.
                if (vi.dniDoZaruky(voucher.getDateUct()) < 0) {
                    if (!KasaShare.config.predajPoZaruke) {
                        return TngSwing.msgWarning(Nat.x("Záruka tovaru %1 skončila dňa %2.", vi.toString(), TngUtilities.dateToStr(vi.zaruka)));
                    }
                    if (TngSwing.msgAsk(Nat.x("Záruka tovaru %1 skončila dňa %2", vi.toString(), TngUtilities.dateToStr(vi.zaruka)) + ".\n"
                            + Nat.x("Želáte si opraviť položku?")
                            )) {
                        return false;
                    }
                }
            }
        }
        // WarningTexts runs only after every row has passed. The food checks come last.
        WarningTexts.fromVoucher(voucher);
        return validateDokladFood();
    }

    /**
     * Returned packaging never needs a note, and a row with its own note is fine. A child row
     * without one counts as noted when its master has a note. If the master lookup fails, the note
     * counts as present, so validation goes on.
     */
    private boolean missingNotice(VoucherItem vi, int row) {
        if (vi.tovar.isRetpckAny()) {
            return false;
        }
        if (vi.poznamka != null) {
            return false;
        }
        if (!vi.isBlokChildAny()) {
            return true;
        }
        try { // child moze mat poznamku zadanu na masteri
            final VoucherItem master = VoucherItemGroup.findMaster(voucher, row);
            return master.poznamka == null;
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return false;
        }
    }

    /**
     * When the food mode dispenses by card and no card is set, the card dialog opens. Saving goes
     * on only if a card was read, and then Food.validateDoklad decides.
     */
    private boolean validateDokladFood() {
        if (Food.isKosikVydajKarta() && voucher.getFoodCard() == null) {
            actionKarta();
            if (voucher.getFoodCard() == null) {
                return false;
            }
        }
        return Food.validateDoklad(voucher);
    }

    /**
     * Kontroluje predaj do minusu pre sucet mnozstiev tovaru v celom doklade.
     * Kazdy tovar kontroluje v jednom volani len raz.
     */
    private boolean checkStavZasobKumulative(HashMap<String, String> stavyChecked, VoucherTovar tovar) {
        // Example: stock 5 with two rows of 3 gives a sum of 6, and 5 - 6 < 0, so the cashier is
        // asked. "Yes" (fix the item) stops the save. "No" still needs the manager right to go on.
        if (!needCheckStavZasobDoMinusu(tovar)) {
            return true;
        }
        if (stavyChecked.containsKey(tovar.kod)) {
            return true; // uz sme to robili
        }
        stavyChecked.put(tovar.kod, null); // oznaci, ze uz sme v tomto volani tovar kontrolovali
        BigDecimal sumMn = this.sumMnozstvo(tovar.kod);
        if (checkStavZasobDoMinusu(tovar, sumMn)) {
            return true;
        }
        String mP = TngUtilities.numberToString(sumMn) + " " + tovar.mj;
        String mS = TngUtilities.numberToString(tovar.stavZasob) + " " + tovar.mj;
        if (TngSwing.msgAsk(Nat.x("Tovar %1 v množstve %2 nie je k dispozícii, na sklade je len %3", tovar.toString(), mP, mS) + ".\n"
                + Nat.x("Želáte si opraviť položku?")
                )) {
            return false;
        }
        if (!KasaShare.getAccess(Pokladnik.PRAVO_MANAZER)) {
            return false;
        }
        return true;
    }

    // Vrati false, ak by predaj mnozstva mn presiahol zistený stav zasob.
    private boolean checkStavZasobDoMinusu(VoucherTovar tovar, BigDecimal mn) {
        // Example: stock 2.5 and mn 3 give zost -0.5, so the result is false. mn = -1 (a return)
        // is accepted without comparing.
        if (!needCheckStavZasobDoMinusu(tovar)) {
            return true;
        }
        if (mn.signum() <= 0) {
            return true;
        }
        BigDecimal zost = tovar.stavZasob.subtract(mn);
        if (zost.signum() >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Selling into minus being allowed, category 'O', or unknown stock (null, for example after a
     * failed lookup) each turn the check off.
     */
    private boolean needCheckStavZasobDoMinusu(VoucherTovar tovar) {
        if (KasaShare.config.predajDoMinusu) {
            return false;
        }
        if (tovar.kategoria == 'O') {
            return false;
        }
        if (tovar.stavZasob == null) { // nenajdene stavy zasob
            return false;
        }
        return true;
    }

    /**
     * Compares item codes on allowed rows only. Negative quantities reduce the sum.
     */
    private BigDecimal sumMnozstvo(String kod) {
        BigDecimal sumMn = BigDecimal.ZERO;
        for (int i = 0; i < voucher.count(); i++) {
            VoucherItem vi = voucher.get(i);
            if (vi.isAllowed() && vi.tovar.kod.equals(kod)) {
                sumMn = sumMn.add(vi.mnozstvo);
            }
        }
        return sumMn;
    }

    /**
     * Kontroluje minimalnu cenu polozky. Ak je povoleny predaj pod minimalnou cenou,
     * iba upozorni, inak ponukne pouzit minimalnu cenu.
     *
     * @return false ak obsluha odmietla pouzit minimalnu cenu
     */
    private boolean validateAndResolveMinCena(VoucherItem vi) {
        // Set masters and mandatory-price rows are not checked, and neither are items with no
        // minimum price.
        if (vi.isBlokMasterSada()) {
            return true;
        }
        if (vi.isCenaZavazna()) {
            return true;
        }
        BigDecimal minCena = findMinCena(vi.tovar, vi.flgDph);
        if (minCena == null) {
            return true;
        }
        // Example: minimum 1.20 and price 1.00 give compareTo > 0, so the warning or the question
        // follows. Equal prices pass.
        if (minCena.compareTo(vi.cena) <= 0) {
            return true;
        }
        final String h = Nat.x("Položka %1 má cenu nižšiu ako je minimálna cena %2", vi.toString(), TngUtilities.numberToString(minCena));
        if (KasaShare.config.povolitPredajPodMinCenu) {
            TngSwing.msgWarning(h);
            return true;
        }
        if (!TngSwing.msgAsk(h + ".\n" + Nat.x("Želáte si použiť minimálnu cenu?"))) {
            return false;
        }
        changeCenaToMinimal(vi, minCena);
        return true;
    }

    /**
     * The minimum comes from the configured censkupMin price group, for the voucher's date,
     * company and branch. flgDph 'A' picks cenaSdph, otherwise cenaBdph, matching the row. No
     * group, no price, or a lookup error gives null, which turns the check off.
     */
    private BigDecimal findMinCena(VoucherTovar tovar, char flgDph) {
        final String censkupMin = KasaShare.config.censkupMin;
        if (censkupMin == null || censkupMin.isEmpty()) {
            return null;
        }
        try {
            VoucherCena cena = tovar.findCena(KasaShare.connectionLocal, censkupMin, voucher.getDateUct(), voucher.getFirmaKodForCeny(), voucher.getPobockaKodForCeny());
            if (cena == null) {
                return null;
            }
            return flgDph == 'A' ? cena.cenaSdph : cena.cenaBdph;
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return null;
        }
    }

    /**
     * The minimum is set with zlavaTyp 'A', and the set containing the row is recalculated.
     */
    private void changeCenaToMinimal(VoucherItem vi, BigDecimal minCena) {
        vi.changeCenaAndZlavaTyp(minCena, 'A');
        voucher.recalcSadaByChild(vi);
        voucherChanged();
    }

    /**
     * Filled by AkcieNSolver.resolve inside doSaveOnly. It is emptied at the start of actionSave
     * and after autoInsert, so items from one save attempt do not carry over to the next.
     */
    private final ArrayList<AkciaNKodMn> autoInsertItems = new ArrayList<>(); // tovary, ktore treba po akciach doplnit do predaja

    private void autoInsert() {
        inSaving = false; // insertRow pri ukladani nevklada
        // Inserting stops at the first item that fails. The finally block empties the list whether
        // or not every item went in.
        int i = 0;
        try {
            for (; i < autoInsertItems.size(); i++) {
                AkciaNKodMn kmn = autoInsertItems.get(i);
                if (!insertRow(kmn.kodTovaru, kmn.mnozstvo)) {
                    return;
                }
            }
        } finally {
            autoInsertItems.clear();
        }
    }

    /**
     * Overi a ulozi doklad. Po uspesnom ulozeni vytlaci do kuchyne a zacne novy doklad.
     */
    public void actionSave(boolean automaticChoose) {
        // The flag covers validation and saving, and the finally block clears it before the steps
        // that follow. On failure the voucher is refreshed, items requested by the promotions are
        // inserted, and take-away tax changes are undone, in that order. On success the voucher
        // goes to the kitchen printer, the safety documents are shown, and a new voucher starts.
        if (inSaving) {
            return;
        }
        inSaving = true;
        boolean saved = false;
        try {
            autoInsertItems.clear();
            jPanelControl.clearKod();
            if (!validateDoklad()) {
                return;
            }
            this.jedloSoSebouResolve();
            saved = this.doSaveOnly(automaticChoose);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        } finally {
            inSaving = false;
        }
        if (!saved) {
            voucherChanged();
            autoInsert();
            this.unresolveJedloSoSebouSafe();
            return;
        }
        PrintKitchen.print(this.voucher, 0);
        PanelDocuments.runModalShowSafetyInstructions(this.voucher, false);
        voucherNewWithRelogin();
    }

    /**
     * clearBeforeSave and clearBeforeAkcieN run before any path is chosen. Paths, in order: basket
     * dispensing saves the basket; a voucher with no allowed row is saved as cancelled; a required
     * food payment opens the food payment dialog; otherwise promotions are resolved and
     * VoucherSaver saves. Promotions are skipped when zrusitZlavy is true or a food card is set.
     */
    private boolean doSaveOnly(boolean automaticChoose) {
        voucher.clearBeforeSave();
        voucher.clearBeforeAkcieN();
        if (Food.isKosikVydajAny()) {
            return Food.saveKosik(voucher);
        }
        if (!voucher.hasAllowedRow()) {
            return KasaUtilities.saveZrusenyDoklad(voucher);
        }
        if (Food.needFoodPlatba(voucher)) {
            return PanelFoodUloz.runModalNew(this.voucher, Food.isPredajNefiskalny(voucher.getFoodCard()));
        }
        if (!voucher.zrusitZlavy() && voucher.getFoodCard() == null) {
            AkcieNSolver solver = new AkcieNSolver();
            // resolve can add items to autoInsertItems. When it returns false here, actionSave
            // inserts them.
            if (!solver.resolve(KasaShare.connectionLocal, voucher, autoInsertItems)) {
                return false;
            }
        }
        if (!VoucherSaver.saveVoucher(voucher, automaticChoose)) {
            // After VoucherSaver fails, changeTypDokladuAndRecalcAll('?') is called before false
            // is returned.
            voucher.changeTypDokladuAndRecalcAll('?');
            return false;
        }
        return true;
    }

    /**
     * Vyberie tovar z cennika a vlozi ho do dokladu.
     */
    public void actionCennik() {
        if (!checkSaving()) {
            return;
        }
        if (CamareroNoeditable()) {
            return;
        }

        // The typed text becomes the search string for the price-list picker.
        String search = jPanelControl.getKodOrNull();
        String kod = KasaUtilities.cennik(voucher, search, false);
        if (kod == null) {
            return;
        }
        insertRow(kod);
    }

    /**
     * Vykona prikazy rychleho klavesu. Pri neuspechu odstrani riadky, ktore pribudli.
     *
     * @return true ak to bolo uspesne
     */
    public boolean applyHotkey(Hotkey hotkey) {
        if (!checkSaving()) {
            return false;
        }
        if (CamareroNoeditable()) {
            return false;
        }
        // Rollback: rows appended after countBefore are removed from the end after a failure or an
        // exception. Example: countBefore 4 and two rows added before a failure: index 5 is
        // removed, then index 4. Changes made to rows that were already there stay.
        final int countBefore = voucher.count();
        try {
            if (this.applyHotkeyUnsafe(hotkey)) {
                return true;
            }
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        if (voucher.count() == countBefore) {
            return false;
        }
        for (int i = voucher.count(); i > countBefore; i--) {
            voucher.remove(i - 1);
        }
        voucherChanged();
        selectLastRow();
        return false;
    }

    private boolean applyHotkeyUnsafe(Hotkey hotkey) throws Exception {
        // Commands run in order, each on the state left by the one before. A quantity or discount
        // command therefore works on the row selected by the preceding code insertion. A discount
        // command changes the group master and uses the selected row's zlavaTyp. Unknown command
        // types throw, and applyHotkey shows the error.
        if (hotkey == null || hotkey.commands == null || hotkey.commands.isEmpty()) {
            return false;
        }
        for (int i = 0; i < hotkey.commands.size(); i++) {
            HotkeyCommand cmd = hotkey.commands.get(i);
            if (cmd.isKod()) {
                if (!this.insertRow(cmd.getKod())) {
                    return false;
                }
            } else if (cmd.isMn()) {
                VoucherItemGroup vig = beforeChangeMn();
                if (vig == null) {
                    return false;
                }
                if (!this.changeMn(vig, cmd.getMn())) {
                    return false;
                }
            } else if (cmd.isZlava()) {
                final VoucherItem vi = beforeChangeZlava();
                if (vi == null) {
                    return false;
                }
                final VoucherItemGroup vig = this.getSelectedGroup();
                if (vig == null) {
                    return false;
                }
                if (!this.changeZlava(vig, vig.viMaster, cmd.getZlava(), vi.zlavaTyp)) {
                    return false;
                }
            } else if (cmd.isProgram()) {
                if (!this.runProgramAndWait(cmd.getProgram())) {
                    return false;
                }
            } else {
                throw new Exception(Nat.x("Rýchly kláves %1 obsahuje nepodporovaný príkaz %2", hotkey.name, cmd.toString()));
            }
        }
        return true;
    }

    /**
     * Blocks for up to 24 hours with the wait cursor on. Non-null output is shown in an info
     * dialog titled with the program. The finally block turns the cursor off even after an
     * exception.
     */
    private boolean runProgramAndWait(String program) {
        try {
            TngWaitCursor.setOn();
            CommandLine c = new CommandLine();
            c.runProcessAndWait(program, 24L, TimeUnit.HOURS);
            String output = c.getOutputLinesAsText(24);
            if (output != null) {
                TngSwing.msgInfo(program, output);
            }
            return true;
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return false;
        } finally {
            TngWaitCursor.setOff();
        }
    }

    /**
     * Vlozi tovary nacitane RFID skenerom.
     */
    public void actionRfid() {
        if (KasaShare.isRfidOpened()) {
            InsertFromRfid();
        }
    }

    /**
     * Tags are collected in a worker behind a progress window. Each tag with a barcode is then
     * inserted like a '#' scan. A failed insert does not stop the loop, and tags without a barcode
     * only produce a warning.
     */
    private void InsertFromRfid() {
        if (!checkSaving()) {
            return;
        }
        try {
            final List<String> tags = new ArrayList<>();
            WindowWorker.execute(Nat.x("Skenovanie tovarov"), () -> {
                KasaShare.rfid.getVisibeTags(tags);
            });
            if (tags.isEmpty()) {
                TngSwing.msgWarning(Nat.x("Skener nenašiel v dosahu žiaden tovar"));
                return;
            }
            for (int i = 0; i < tags.size(); i++) {
                String barcode = this.RfidTagToBarcode(tags.get(i));
                if (barcode == null) {
                    TngSwing.msgWarning(Nat.x("RFID tag %1 neobsahuje čiarový kód. Tovar sa nevloží do dokladu.", tags.get(i)));
                } else {
                    this.insertRow("#" + barcode);
                }
            }
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    /**
     * Accepts only 24-character tags with "FFF" at positions 8 to 10, and returns the 13
     * characters from position 11 to the end. Any other tag, including null, gives null.
     */
    private String RfidTagToBarcode(String tag) {
        if (tag != null && tag.length() == 24) {
            String h = tag.substring(8, 11);
            if (!h.equals("FFF")) {
                return null;
            }
            h = tag.substring(11, 24);
            return h;
        } else {
            return null;
        }
    }

    /**
     * Nacita existujuci doklad.
     */
    public void actionDokladLoad() {
        if (!checkSaving()) {
            return;
        }
        // The dialog appends the rows. recalcCenyUnknown runs before the refresh, and the last row
        // is selected.
        if (!PanelDokladyView.runModalAndInsertToVoucher(voucher)) {
            return;
        }
        voucher.recalcCenyUnknown(KasaShare.connectionLocal);
        voucherChanged();
        selectLastRow();
    }

    /**
     * Vola sa az po zmene vouchera.
     */
    private void resolveIfZakaznikChanged(FoodCard cardOld, Zakaznik zakaznikOld) {
        // Uses identity (==): only a different object counts as a change. When a company is set,
        // its saldo is loaded if needSaldo asks for it, and the display shows the customer.
        if (zakaznikOld == voucher.getZakaznik() && cardOld == voucher.getFoodCard()) {
            return;
        }
        Firma firma = voucher.getFirma();
        if (firma != null && firma.needSaldo()) {
            firma.loadSaldo();
        }
        DisplayUtilities.displayZakaznik(voucher);
    }

    public void actionUcetLoad() {
        if (!checkSaving()) {
            return;
        }
        // The card and customer are saved before loading, so resolveIfZakaznikChanged can tell
        // whether the account brought its own.
        FoodCard cardOld = voucher.getFoodCard();
        Zakaznik zakaznikOld = voucher.getZakaznik();
        if (!Ucet.load(voucher)) {
            return;
        }
        resolveIfZakaznikChanged(cardOld, zakaznikOld);
        voucher.recalcCenyUnknown(KasaShare.connectionLocal);
        voucherChanged();
        selectLastRow();
    }

    public void actionUcetSave() {
        if (inSaving) {
            return;
        }
        try {
            inSaving = true;
            jPanelControl.clearKod();
            if (!validateForSaveUcet()) {
                return;
            }
            if (!Ucet.save(voucher)) {
                return;
            }
            // inSaving is cleared before voucherNewWithRelogin, because voucherNew can call
            // actionKarta or actionFirma, and their checkSaving would refuse while the flag is
            // set.
            inSaving = false;
            voucherNewWithRelogin();
        } finally {
            inSaving = false;
        }
    }

    /**
     * Nacita existujucu objednavku.
     */
    public void actionObjednavkaLoad() {
        if (!checkSaving()) {
            return;
        }
        // The card and customer are saved before the dialog, so a customer brought in by the order
        // is displayed.
        FoodCard cardOld = voucher.getFoodCard();
        Zakaznik zakaznikOld = voucher.getZakaznik();
        if (!PanelObjednavkyView.runModal(voucher)) {
            return;
        }
        resolveIfZakaznikChanged(cardOld, zakaznikOld);
        voucher.recalcCenyUnknown(KasaShare.connectionLocal);
        voucherChanged();
        selectLastRow();
    }

    public void actionPpgVratenie() {
        if (!checkSaving()) {
            return;
        }
        PanelPpgVratenie.runModal();
    }

    /**
     * Nacita objednavku podla naskenovaneho ciaroveho kodu.
     */
    private void actionObjednavkaLoad(String obpXx) {
        if (!checkSaving()) {
            return;
        }
        FoodCard cardOld = voucher.getFoodCard();
        Zakaznik zakaznikOld = voucher.getZakaznik();
        // Only VOUCHER_CHANGED leads to the customer check, the repricing and the refresh.
        int r = PanelObjednavkaView.runModal(voucher, obpXx);
        if (r != PanelObjednavkaView.VOUCHER_CHANGED) {
            return;
        }
        resolveIfZakaznikChanged(cardOld, zakaznikOld);
        voucher.recalcCenyUnknown(KasaShare.connectionLocal);
        voucherChanged();
        selectLastRow();
    }

    public void actionExtdokLocalLoad() {
        if (!checkSaving()) {
            return;
        }
        // Same as actionDokladLoad, using local external documents.
        if (!PanelExtdocsLocalView.runModal(voucher)) {
            return;
        }
        voucher.recalcCenyUnknown(KasaShare.connectionLocal);
        voucherChanged();
        selectLastRow();
    }

    public void actionExtdokCentralLoad() {
        if (!checkSaving()) {
            return;
        }
        // Same as actionDokladLoad, using central external documents.
        if (!PanelExtdocsCentralView.runModal(voucher)) {
            return;
        }
        voucher.recalcCenyUnknown(KasaShare.connectionLocal);
        voucherChanged();
        selectLastRow();
    }

    /**
     * Allowed with no basket mode or with label dispensing. In label mode the voucher must be
     * empty, so rows from two baskets do not mix. Every price is reloaded after the rows are
     * added.
     */
    private void addItemsFromKosik(String osc) {
        if (!Food.isKosikNone() && !Food.isKosikVydajStitok()) {
            TngSwing.msgWarning(Nat.x("V nastavenom FOOD režime nie je možné pridať do dokladu riadky z košíka"));
            return;
        }
        if (Food.isKosikVydajStitok() && voucher.count() != 0) {
            TngSwing.msgWarning(Nat.x("Najprv ukončte rozpracovaný predaj, potom môžete načítať riadky z iného košíka"));
            return;
        }
        if (!Food.addItemsFromKosik(voucher, osc)) {
            return;
        }
        voucher.recalcCenyAll(KasaShare.connectionLocal);
        voucherChanged();
    }

    /**
     * Praca s kreditom FOOD karty.
     */
    public void actionFoodKredit() {
        if (!PanelFoodKredit.runModalNew(voucher.getFoodCard(), voucher.getDateUct())) {
            return;
        }
        // With rows, the card is reloaded and changeFoodCard reprices everything with the new
        // data. An empty voucher starts again instead, which may prompt for a card.
        if (voucher.count() != 0) { // predaj v priebehu
            FoodCard foodCard = FoodCard.reloadCard(voucher.getFoodCard(), voucher.getDateUct());
            changeFoodCard(foodCard);
        } else { // prazdny doklad
            this.voucherNew();
        }
    }

    public void actionFoodZablokuj() {
        PanelFoodLock.runModal();
    }

    /**
     * Each code returned by the menu is inserted with quantity 1. A failed insert does not stop
     * the others.
     */
    public void actionFoodMenu() {
        if (!checkSaving()) {
            return;
        }
        if (CamareroNoeditable()) {
            return;
        }
        ArrayList<String> tovary = PanelFoodMenu.runModal();
        if (tovary == null) {
            return;
        }
        for (int i = 0; i < tovary.size(); i++) {
            this.insertRow(tovary.get(i));
        }
    }

    public void windowActivated() {
        if (!Camarero.isEnabled()) {
            return;
        }
        if (voucher.count() != 0) {
            return;
        }
        // Deferred with invokeLater so the import runs after the activation event.
        // loadCamareroFile checks again that the voucher is still empty.
        SwingUtilities.invokeLater(this::loadCamareroFile);
    }

    /**
     * Nacita prvy subor Camarero do prazdneho dokladu. Poznamku dokladu nastavi
     * podla stola z prveho riadku.
     */
    public void loadCamareroFile() {
        if (!checkSaving()) {
            return;
        }
        File file = null;
        try {
            if (voucher.count() != 0) {
                return;
            }
            Camarero.beforeLoadCamarero();
            file = Camarero.getFirstFile();
            if (file == null) {
                return;
            }
            ArrayList<Camarero> tags = new ArrayList<>();
            Camarero.parseFile(tags, file);
            int errors = 0;
            if (!tags.isEmpty()) {
                Camarero tag = tags.get(0);
                // The voucher note comes from the first row's stol, cut to 3 characters by
                // strLeft. Without a stol the note is cleared.
                if (tag.stol != null && !tag.stol.isEmpty()) {
                    voucher.poznamka = Nat.x("Objednávka %1", TngUtilities.strLeft(tag.stol, 3));
                } else {
                    voucher.poznamka = null;
                }
                voucherChanged();
            }
            // A failed insert is counted and does not stop the import. fileImported gets true only
            // with no errors, and false after an exception.
            for (int i = 0; i < tags.size(); i++) {
                Camarero tag = tags.get(i);
                if (!insertRow(tag.tovar, tag.mnozstvo)) {
                    errors++;
                }
            }
            Camarero.fileImported(file, errors == 0);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            Camarero.fileImported(file, false);
        }
    }

    /**
     * V Camarero rezime zobrazi upozornenie a vrati true.
     */
    private boolean CamareroNoeditable() {
        // Used as a guard by the editing actions. In this mode they show the warning and return.
        if (!Camarero.isEnabled()) {
            return false;
        }
        TngSwing.msgWarning(Nat.x("Nie je možné vykonať zvolenú operáciu v Camarero režime"));
        return true;
    }

    /**
     * Zmeni mnozstvo vybranej polozky podla vahy.
     */
    public void actionScale() {
        // Needs an open scale. The measured weight replaces the master quantity through changeMn,
        // so validateMn applies.
        if (!KasaShare.isScaleOpened()) {
            return;
        }
        if (!checkSaving()) {
            return;
        }
        if (CamareroNoeditable()) {
            return;
        }
        VoucherItemGroup vig = beforeChangeMn();
        if (vig == null) {
            return;
        }
        final VoucherItem vi = vig.viMaster;
        BigDecimal weight = PanelScale.runModal(vi.getNazov(KasaShare.config.displejNazovPlu), vi.tovar.mj);
        displayRefresh();
        if (weight == null) {
            return;
        }
        changeMn(vig, weight);
    }

    public void actionTalosKredit() {
        PanelTalosKredit.runModalNew();
    }

    public void actionMedzisucet() {
        if (!checkSaving()) {
            return;
        }
        PanelMedzisucet.runModal(voucher);
    }

    /**
     * Zobrazi obrazok priradeny k polozke.
     */
    public void actionItemPic() {
        // Typed codes are inserted first, so the picture dialog can show a new row.
        if (!insertKod()) {
            return;
        }
        if (!checkSaving()) {
            return;
        }
        VoucherItem vi = getSelectedItem();
        if (vi == null) {
            return;
        }
        PanelPicture.runModal(vi.tovar.kod, vi.tovar.nazov);
    }

    /**
     * Zobrazi dokumenty priradene k polozke.
     */
    public void actionItemDoc() {
        if (!insertKod()) {
            return;
        }
        if (!checkSaving()) {
            return;
        }
        VoucherItem vi = getSelectedItem();
        if (vi == null) {
            return;
        }
        // The customer's mail from the voucher is passed to the documents dialog.
        PanelDocuments.runModalShowDocuments(vi.tovar.kod, vi.tovar.nazov, voucher.getZakaznikMail());
    }

    public void actionZrusFoodCard() {
        changeFoodCard(null);
    }

    public void actionZrusCoopCard() {
        changeCoopCard(null);
    }

    public void actionZrusZakaznik() {
        changeZakaznik(null);
    }

    /* Ak je v predaji jedlo, ktore je mozne vziat so sebou, spyta sa na konzumaciu
     * a pri odpovedi nie zmeni jeho DPH na sadzbu pre jedlo so sebou.
     */
    private void jedloSoSebouResolve() {
        // A "yes" answer (eaten on site) keeps every rate. "No" switches each eligible row to the
        // take-away tax. If an exception stops the loop, rows already switched stay switched, and
        // the recalculation still runs when anything changed.
        final Date datum = voucher.getDateUct();
        boolean modified = false;
        try {
            int c = this.jedloSoSebouPossibleCount(datum);
            if (c == 0) {
                return;
            }
            if (TngSwing.msgAsk(
                    Nat.x("V predaji je jedlo, ktoré je možné vziať so sebou, počet %1.\n"
                            + "Konzumované na mieste, ponechat nižšiu sadzbu DPH?", c))) {
                return;
            }
            for (int i = 0; i < voucher.count(); i++) {
                VoucherItem vi = voucher.get(i);
                if (vi.jedloSoSebouIsPossible(datum)) {
                    vi.jedloSoSebouChangeTax(datum, true);
                    modified = true;
                }

            }
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        if (modified) {
            voucher.recalcCenyBezDphAndSady();
        }
    }

    /**
     * Counts the rows whose jedloSoSebouIsPossible returns true for the given date.
     */
    private int jedloSoSebouPossibleCount(final Date datum) {
        int possible = 0;
        for (int i = 0; i < voucher.count(); i++) {
            VoucherItem vi = voucher.get(i);
            if (vi.jedloSoSebouIsPossible(datum)) {
                possible++;
            }
        }
        return possible;
    }

    /**
     * After a failed save, rows with jedloSoSebouZapnute are switched back, so the next save asks
     * again from the starting state.
     */
    private void unresolveJedloSoSebouSafe() {
        boolean modified = false;
        try {
            Date datum = voucher.getDateUct();
            for (int i = 0; i < voucher.count(); i++) {
                VoucherItem vi = voucher.get(i);
                if (vi.jedloSoSebouZapnute) {
                    vi.jedloSoSebouChangeTax(datum, false);
                    modified = true;
                }
            }
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        if (modified) {
            voucher.recalcCenyBezDphAndSady();
        }
    }

    /**
     * Spracuje naskenovanu kartu Coop.
     */
    private void coopCardScanned(String cardCode) {
        // A null result from the card lookup leaves the voucher's card unchanged.
        CoopCard coopCard = Coop.cardScannedWithWait(cardCode);
        if (coopCard != null) {
            changeCoopCard(coopCard);
        }
    }

    /**
     * Spracuje naskenovanu darcekovu kartu Coop: najde jej predajnu polozku a vlozi ju do dokladu.
     */
    private boolean coopDcardScanned(String cardCode) {
        // Checks that the gift card's sale item exists, has an ean, and that this ean matches the
        // card's. It then prices the item at quantity 1, stores the card code as vyrcislo, and
        // inserts the row without insertRow's checks. beforeChangeMn later refuses quantity
        // changes for such rows.
        CoopDcardBuy coopDcardBuy = Coop.dcardBuyScannedWithWait(cardCode);
        if (coopDcardBuy == null) {
            return false;
        }
        try {
            String itemCode = coopDcardBuy.createItemCode();
            VoucherTovar t = new VoucherTovar();
            if (!t.load(KasaShare.connectionLocal, itemCode)) {
                return TngSwing.msgWarning(Nat.nox("Naskenovaná darčeková karta má hodnotu %1 ale v cenníku nebola nájdená predajná položka s kódom %2",
                        TngUtilities.price(coopDcardBuy.hodnota), itemCode));
            }
            if (TngUtilities.isEmpty(t.ean)) {
                return TngSwing.msgWarning(Nat.nox("Naskenovaná darčeková karta má hodnotu %1 a čiarový kód %2 ale predajná položka %3 nemá čiarový kód",
                        TngUtilities.price(coopDcardBuy.hodnota), coopDcardBuy.ean, itemCode));
            }
            if (!coopDcardBuy.ean.equals(t.ean)) {
                return TngSwing.msgWarning(Nat.nox("Naskenovaná darčeková karta má hodnotu %1 a čiarový kód %2 ale predajná položka %3 má čiarový kód %4",
                        TngUtilities.price(coopDcardBuy.hodnota), coopDcardBuy.ean, itemCode, t.ean));
            }
            VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, this.voucher.censkup);
            if (!voucher.findAndSetCena(KasaShare.connectionLocal, vi)) {
                return TngSwing.msgWarning(Nat.nox("Naskenovaná darčeková karta má hodnotu %1 ale predajná položka %2 nemá cenu",
                        TngUtilities.price(coopDcardBuy.hodnota), itemCode));
            }
            vi.vyrcislo = coopDcardBuy.dkartaKod;
            insertRowAlone(vi);
            return true;
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return false;
        }
    }

    /**
     * Zobrazi Ai panel a vlozi vybrany tovar.
     */
    public void actionAi(int brand) {
        // The returned code is inserted with quantity 1 like a typed code. Exceptions from the
        // dialog are shown.
        if (!checkSaving()) {
            return;
        }
        try {
            String kod = PanelAi.runModal(brand);
            if (kod != null) {
                this.insertRow(kod);
            }
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }
}
