/*
 * Runs a modal dialog that records a cash-register payment, or a reversal, of an invoice for a
 * customer firm. An invoice reaches the form in one of three ways: it is passed in by id to
 * runModal and looked up in doAfterShow, it is picked in the search dialog, or it is read from a
 * FAV barcode. Each way ends in showFakturaAndLoadRozpisDph, which fills the fields and takes a
 * snapshot key. The shared voucher collects the customer, the receipt and, in doSave, the payment
 * fields, and is then handed to PanelUhradaFakturyUloz. Comparing the snapshot key with the
 * current fields decides whether the invoice counts as looked-up or as typed by hand.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;

import kasa.BarcodeDocument;
import kasa.DisplayUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.Zakaznik;
import kasa.device.FiskalVat;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.panel.table.PanelFakturaSelect;
import kasa.plugin.Etrzby;
import kasa.plugin.Faktura;
import kasa.swing.Icons;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngButton;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;
import kasa.swing.component.TngTextFieldUpperCase;

public class PanelUhradaFaktury extends TngPanel implements ReadersListener {

    private final GridBagLayout gridBagLayout1=new GridBagLayout();

    private final TngLabel jLabelFirmaNazov=new TngLabel();
    private final TngLabel jLabelSuma=new TngLabel();
    private final TngLabel jLabelFaktVs=new TngLabel();
    private final TngLabel jLabelPoznamka=new TngLabel();
    private final TngLabel jLabelFaktura=new TngLabel();
    private final TngLabel jLabelParagon=new TngLabel();

    private final TngTextField jFirmaNazov=new TngTextField();
    private final TngTextFieldBigDecimal jSuma=new TngTextFieldBigDecimal();
    private final TngTextFieldUpperCase jFaktVs=new TngTextFieldUpperCase(12);
    private final TngTextFieldUpperCase jFaktura=new TngTextFieldUpperCase(30);
    private final TngTextField jParagon=new TngTextField();
    private final TngTextField jPoznamka=new TngTextField(250);

    private final TngButton jBtnSearch=new TngButton();
    private final TngButton jBtnParagon=new TngButton();
    private final TngButton jBtnViewFa=new TngButton();

    /**
     * Private, so instances are created only by runModal, which calls setData before the dialog is
     * shown.
     */
    private PanelUhradaFaktury() throws Exception {
        jbInit();
    }

    private void jbInit() throws Exception {

        setSize(new Dimension(741, 587));
        setLayout(gridBagLayout1);
        setTitle(Nat.x("Úhrada faktúry"));

        jLabelFirmaNazov.setText(Nat.x("Firma"));
        jLabelSuma.setText(Nat.x("Suma úhrady"));
        jLabelFaktVs.setText(Nat.x("Var. symbol"));
        jLabelFaktura.setText(Nat.x("Faktúra"));
        jLabelParagon.setText(Nat.x("Paragón"));
        jLabelPoznamka.setText(Nat.x("Poznámka"));

        jSuma.setFieldSize('±', 11, 2);
        jSuma.setMinDecimals(2);

        jBtnSearch.setText(Nat.x("Hľadať faktúru"));
        jBtnSearch.setHitKey(KeyEvent.VK_F4);
        jBtnSearch.setIcon(Icons.getIcon("filter.png"));
        jBtnSearch.addActionListener(e -> jBtnSearch_actionPerformed());
        jBtnParagon.setText(Nat.x("Paragón"));
        jBtnParagon.setHitKey(KeyEvent.VK_F6);
        jBtnParagon.setIcon(Icons.getIcon("copy.png"));
        jBtnParagon.addActionListener(e -> jBtnParagon_actionPerformed());
        jBtnViewFa.setText(Nat.x("Zobraziť faktúru"));
        jBtnViewFa.setHitKey(KeyEvent.VK_F7);
        jBtnViewFa.setIcon(Icons.getIcon("view.png"));
        jBtnViewFa.addActionListener(e -> jBtnView_actionPerformed());

        add(jLabelFirmaNazov, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        add(jFirmaNazov, new GridBagConstraints(1, 1, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));

        add(jLabelSuma, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        add(jSuma, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));

        add(jLabelFaktVs, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        add(jFaktVs, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        add(jLabelFaktura, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 1, 10), 0, 0));
        add(jFaktura, new GridBagConstraints(3, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));

        add(jLabelParagon, new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
        add(jParagon, new GridBagConstraints(3, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        add(jLabelPoznamka, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
        add(jPoznamka, new GridBagConstraints(1, 4, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        add(jBtnSearch, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
        add(jBtnParagon, new GridBagConstraints(4, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
        add(jBtnViewFa, new GridBagConstraints(4, 4, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));

        // The firm name is filled only by setAndShowZakaznik and the receipt only by showParagon,
        // so the user cannot type into these two.
        jFirmaNazov.setReadOnly(true);
        jParagon.setReadOnly(true);

        jSuma.setColumns(12);
        jFaktVs.setColumns(12);

        setOptimalHeight();
    }

    /**
     * Shared record for the whole dialog: it holds the chosen customer and the receipt, and doSave
     * fills in the payment fields before handing it to the save dialog.
     */
    private final Voucher voucher=new Voucher();

    /**
     * VAT breakdown of the looked-up invoice; it is loaded only when Etrzby.needRozpisDphUhradyFa
     * is true and otherwise stays null or keeps an earlier value.
     */
    private ArrayList<FiskalVat> favats;
    /**
     * Key taken from createFavKey right after an invoice is loaded; it stays null until the first
     * lookup.
     */
    private String fakey;
    /**
     * Invoice id: set from runModal through setData and replaced on each lookup; it is used for
     * viewing and is stored on the voucher only for a looked-up invoice.
     */
    private String faxx;
    private String fass;
    private String faucet;

    /**
     * Only stores the id; the lookup itself waits for doAfterShow, so its warnings and wait cursor
     * appear over a visible dialog.
     */
    private void setData(String faxx,Zakaznik zakaznik) {
        this.faxx=faxx;
        setAndShowZakaznik(zakaznik);
        setOptimalHeight();
    }

    @Override
    public void doAfterShow() {
        // Czech installations hide the whole receipt row together with its button.
        if (KasaUtilities.isCzech()) {
            jLabelParagon.setVisible(false);
            jParagon.setVisible(false);
            jBtnParagon.setVisible(false);
        }
        if (faxx!=null) {
            findFaByXx(faxx);
        }
    }

    @Override
    public boolean doSave() throws Exception {

        final BigDecimal suma=jSuma.getBigDecimal();

        // A zero amount is rejected, while a negative amount passes on to the reversal
        // confirmation below.
        if (suma.signum()==0) {
            return TngSwing.msgNovalid(Nat.x("Zadajte sumu úhrady"),jSuma);
        }

        if (jFaktVs.isEmpty()) {
            return TngSwing.msgNovalid(Nat.x("Zadajte variabilný symbol"),jFaktVs);
        }

        // The limit is checked against the absolute value, so it bounds payments and reversals
        // alike.
        final BigDecimal limit=KasaShare.config.limitFakturaUhrada;
        if (KasaUtilities.isAbsSumaAbove(suma,limit)) {
            return TngSwing.msgNovalid(Nat.x("Absolútna hodnota sumy úhrady je vyššia ako %1",TngUtilities.price(limit)));
        }
        if (suma.signum()<0) {
            if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte vykonať storno úhrady faktúry?"))) {
                return false;
            }
        }

        // This runs before the key comparison, so a looked-up invoice whose number was empty gets
        // the VS copied in and then differs from fakey: "X~~100" becomes "X~100~100" and the
        // invoice is treated as typed by hand.
        if (jFaktura.isEmpty()) {
            jFaktura.setText(jFaktVs.getText());
        }

        // rucna is true when no lookup has happened (fakey is null, so equals fails) or when the
        // firm, invoice number or VS has changed since the last lookup.
        final boolean rucna=!createFavKey().equals(fakey);
        if (rucna) {
            // Only when a VAT breakdown is required does a hand-typed invoice need a confirmation,
            // because its whole amount will go to the default rate.
            if (Etrzby.needRozpisDphUhradyFa()) {
                if (!TngSwing.msgAsk(Nat.x("Ručne zadaná faktúra bude mať celú sumu úhrady zaregistrovanú na sadzbu DPH %1%.\nNaozaj si želáte vykonať úhradu faktúry?",Etrzby.getEtrzbyDphDefault()))) {
                    return false;
                }
            }
        }

        // For a hand-typed invoice the id is left null and the VAT recalculation gets a null list;
        // the symbols and account still come from the last lookup.
        voucher.typdokladu='F';
        voucher.faktxx=rucna ? null : faxx;
        voucher.faktvs=jFaktVs.getText();
        voucher.faktss=fass;
        voucher.faktucet=faucet;
        voucher.faktura=jFaktura.getText();
        voucher.poznamka=jPoznamka.getText().trim();
        voucher.suma=suma;

        Etrzby.recalcVatsUhradyFa(voucher,rucna ? null : favats);

        // If the save dialog does not complete, the voucher is shown on the customer display again
        // and doSave reports no save.
        if (!PanelUhradaFakturyUloz.runModalNew(voucher,false)) {
            DisplayUtilities.monitorVoucher(voucher);
            return false;
        }
        return true;
    }

    private void jBtnParagon_actionPerformed() {
        if (PanelParagon.runModal(voucher)) {
            showParagon();
        }
    }

    private void showParagon() {
        jParagon.setText(voucher.getParagon());
    }

    /**
     * Searching needs a firm, so the firm is asked for first when the voucher has no customer or
     * its customer is not a firm; cancelling that choice ends the search.
     */
    private void jBtnSearch_actionPerformed() {
        Zakaznik zakaznik=voucher.getZakaznik();
        if (zakaznik==null || !zakaznik.isFirma()) {
            zakaznik=PanelFirma.chooseZakaznikCopy(zakaznik,Nat.x("Výber firmy pre vyhľadanie faktúry"));
            if (zakaznik==null) {
                return;
            }
            setAndShowZakaznik(zakaznik);
        }
        try {
            // Any failure in the search dialog or in loading the VAT breakdown is shown as a
            // message instead of propagating to the button handler.
            Faktura fa=PanelFakturaSelect.runModal(zakaznik.firma);
            if (fa!=null) {
                showFakturaAndLoadRozpisDph(fa);
            }
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    /**
     * Viewing requires, in this order, an invoice number, a match with the last lookup, an invoice
     * id and an API connection; the first check that fails stops with a message.
     */
    private void jBtnView_actionPerformed() {
        if (jFaktura.isEmpty()) {
            TngSwing.msgNovalid(Nat.x("Najprv vyhľadajte faktúru alebo naskenujte čiarový kód faktúry"),jFaktura);
            return;
        }

        if (!createFavKey().equals(fakey)) {
            TngSwing.msgNovalid(Nat.x("Ručne zadanú faktúru nie je možné zobraziť"),jFaktura);
            return;
        }

        if (TngUtilities.isEmpty(faxx)) {
            TngSwing.msgNovalid(Nat.x("Faktúra nemá zadaný XX"),jFaktura);
            return;
        }

        final Api api=KasaUtilities.getApiOrWarning(Nat.x("Teraz nie je možné zobraziť faktúru"));
        if (api==null) {
            return;
        }

        Faktura.viewByInvoiceXx(api,faxx);
    }

    /**
     * Fields are set before fakey is computed, so the key matches exactly what was loaded. For
     * example, invoice number F100 with VS 100 for firm key A gives "A~F100~100". The remaining
     * balance is preferred, and the total is used only when the invoice reports no balance.
     */
    private void showFakturaAndLoadRozpisDph(Faktura fa) throws Exception {
        if (Etrzby.needRozpisDphUhradyFa()) {
            favats=loadVatsFromFavrozuct(fa.xx);
        }
        jFaktura.setText(fa.faktura);
        jFaktVs.setText(fa.vs);
        jSuma.setBigDecimal(fa.zostatok!=null ? fa.zostatok : fa.suma);
        faxx=fa.xx;
        fass=fa.ss;
        faucet=fa.ucet;
        fakey=createFavKey();
    }

    /**
     * Joins the firm's branch key, the invoice number and the VS with "~"; without a customer the
     * first part is empty, as in "~F100~100".
     */
    private String createFavKey() {
        final Zakaznik zakaznik=voucher.getZakaznik();
        return (zakaznik==null ? "" : zakaznik.firma.getFirmaPobocka())+"~"+jFaktura.getText()+"~"+jFaktVs.getText();
    }

    /**
     * An empty firm clears the customer; otherwise the firm is loaded from the local database
     * connection, and a load failure is shown as a message while the previous customer stays.
     */
    private void setAndShowFirma(String firma) {
        try {
            if (TngUtilities.isEmpty(firma)) {
                setAndShowZakaznik(null);
            } else {
                final Zakaznik z=new Zakaznik();
                z.firma.load(KasaShare.connectionLocal,firma);
                setAndShowZakaznik(z);
            }
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    private void setAndShowZakaznik(Zakaznik zakaznik) {
        voucher.setZakaznik(zakaznik);
        if (zakaznik==null) {
            jFirmaNazov.setEmpty();
        } else {
            jFirmaNazov.setText(zakaznik.firma.toString());
        }
    }

    /**
     * Never returns null: if the id is missing or no API is available, the user is told and an
     * empty list is returned, which means the whole amount goes to the default VAT rate.
     */
    private ArrayList<FiskalVat> loadVatsFromFavrozuct(String faxx) throws Exception {
        ArrayList<FiskalVat> vats=new ArrayList<>();
        if (TngUtilities.isEmpty(faxx)) {
            TngSwing.msgNovalid(Nat.x("Faktúra nemá zadaný XX a preto nie je možné načítať rozpis DPH, celá suma úhrady bude zaregistrovaná na sadzbu DPH %1%",Etrzby.getEtrzbyDphDefault()));
            return vats;
        }

        final Api api=KasaUtilities.getApiOrWarning(Nat.x("Teraz nie je možné načítať faktúru, celá suma úhrady bude zaregistrovaná na sadzbu DPH %1%",Etrzby.getEtrzbyDphDefault()));
        if (api==null) {
            return vats;
        }

        vats=Faktura.loadVatsFromFavrozuct(api,faxx);
        // An invoice without a VAT breakdown is accepted but produces a warning, and the empty
        // list is kept.
        if (vats.isEmpty()) {
            TngSwing.msgWarning(Nat.x("Faktúra nemá rozpis DPH, celá suma úhrady bude zaregistrovaná na sadzbu DPH %1%",Etrzby.getEtrzbyDphDefault()));
        }

        return vats;
    }

    /**
     * Returns true only when the invoice exists and the form is filled; a missing invoice returns
     * the result of the warning. The finally block turns the wait cursor off on every exit.
     */
    private boolean findFaByXx(String faktxx) {
        try {
            final Api api=KasaUtilities.getApiOrWarning(Nat.x("Teraz nie je možné vyhľadať faktúru"));
            if (api==null) {
                return false;
            }

            TngWaitCursor.setOn();
            final Faktura fa=new Faktura();
            fa.load(api,faktxx);
            if (!fa.exists) {
                return TngSwing.msgWarning(Nat.x("Faktúra %1 neexistuje",faktxx));
            }

            // The firm comes from the invoice itself, replacing any customer chosen when the
            // dialog was opened.
            setAndShowFirma(fa.firma);
            showFakturaAndLoadRozpisDph(fa);
            return true;
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return false;
        } finally {
            TngWaitCursor.setOff();
        }
    }

    @Override
    public void codeReaded(String code,boolean isBarcode) {
        if (isBarcode) {
            final BarcodeDocument bd=BarcodeDocument.createFromBarcode(code);
            if (bd!=null && bd.isModuleFav()) {
                findFaByXx(bd.id);
                return;
            }
        }
        TngSwing.msgWarning(Nat.x("V tomto okne je možné použiť len čiarový kód dokumentu FAV"));
    }

    /**
     * Opening the dialog requires the cashier's sales right.
     */
    private static boolean isPossible() {
        return KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ);
    }

    public static boolean runModal(Zakaznik zakaznik) {
        return runModal(null,zakaznik);
    }

    public static boolean runModal(String faxx) {
        return runModal(faxx,null);
    }

    /**
     * Without an invoice id the user must first choose a firm, and cancelling that choice returns
     * false before the panel is built. The finally block calls DisplayUtilities.idle on every
     * exit, including the early returns and exceptions.
     */
    private static boolean runModal(String faxx,Zakaznik zakaznik) {
        try {
            if (!isPossible()) {
                return false;
            }
            if (faxx==null) {
                zakaznik=PanelFirma.chooseZakaznikCopy(zakaznik,Nat.x("Výber firmy pre vyhľadanie faktúry"));
                if (zakaznik==null) {
                    return false;
                }
            }
            final PanelUhradaFaktury p=new PanelUhradaFaktury();
            p.setData(faxx,zakaznik);
            return WindowDialog.runModal(p,19);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return false;
        } finally {
            DisplayUtilities.idle();
        }
    }
}
