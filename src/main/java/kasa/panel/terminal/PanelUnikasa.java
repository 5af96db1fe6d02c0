/*
 * Runs a modal dialog in which the cashier pays with a UniKasa check or PBS code through the
 * payment terminal. runModal first checks sales access and terminal support, then builds the panel
 * and resets its voucher. A code that is scanned or typed goes to reserve, which asks the terminal
 * to reserve it, fills in issuer, authorization code and amount, and locks the code field and the
 * button. doSave packs these values, together with the bank-only flag kept from reserve, into the
 * voucher and hands it to PanelUnikasaUloz. doCancel either undoes a pending terminal operation or
 * ends the terminal session.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.SwingConstants;

import kasa.DisplayUtilities;
import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.device.Readers;
import kasa.device.ReadersListener;
import kasa.device.TerminalResultUnikasa;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.Icons;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngButton;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;

public class PanelUnikasa extends TngPanel implements ReadersListener {

    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final TngLabel jLabelBarcode = new TngLabel();
    private final TngTextField jBarcode = new TngTextField();
    private final TngLabel jLabelSuma = new TngLabel();
    private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
    private final TngLabel jLabelAuthCode = new TngLabel();
    private final TngTextField jAuthCode = new TngTextField();
    private final TngLabel jLabelVydavatel = new TngLabel();
    private final TngTextField jVydavatel = new TngTextField();
    private final TngButton btnReserve = new TngButton();
    /**
     * Set from the terminal result by a successful reserve and copied into the UnikasaInfo in
     * doSave; it stays false until a reservation succeeds.
     */
    private boolean payWithBankOnly = false;

    public PanelUnikasa() throws Exception {
        jbInit();
    }

    private void jbInit() throws Exception {
        this.setSize(new Dimension(714, 154));
        this.setLayout(gridBagLayout1);
        this.setTitle(Nat.x("UniKasa"));
        jLabelBarcode.setText(Nat.x("EAN šeku alebo PBS"));
        jLabelSuma.setText(Nat.x("Suma"));
        jLabelAuthCode.setText(Nat.x("Autorizačný kód"));
        jLabelVydavatel.setText(Nat.x("Vydavateľ"));
        jSuma.setFieldSize('±', 11, 2);
        jSuma.setMinDecimals(2);
        this.add(jLabelBarcode, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jBarcode, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        // The button sits in the third column beside the barcode field, which is why the issuer
        // field in the last row spans two columns to line up with it.
        this.add(btnReserve, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 3, 0, 0), 0, 0));
        this.add(jLabelSuma, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jSuma, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jLabelAuthCode, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jAuthCode, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jLabelVydavatel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        this.add(jVydavatel, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        btnReserve.setText(Nat.x("Uhradiť"));
        // F3 triggers the same reserve call as clicking the button.
        btnReserve.setHitKey(KeyEvent.VK_F3);
        btnReserve.setIcon(Icons.getIcon("filter.png"));
        btnReserve.setHorizontalAlignment(SwingConstants.CENTER);
        btnReserve.addActionListener(e -> reserve());
        jBarcode.setColumns(40);
        jSuma.setColumns(12);
        // Amount, authorization code and issuer are read-only because they are filled only from
        // the terminal result in reserve.
        jSuma.setReadOnly(true);
        jAuthCode.setColumns(12);
        jAuthCode.setReadOnly(true);
        jVydavatel.setReadOnly(true);
        setOptimalSize();
    }

    /**
     * Shared by setData, which resets it, and doSave, which fills its note and amount before
     * passing it on.
     */
    private final Voucher voucher = new Voucher();

    /**
     * runModal calls this right after construction, before the dialog opens. It starts a fresh
     * voucher with document type 'E' and clears the amount field.
     */
    private void setData() {
        voucher.newVoucher();
        voucher.typdokladu = 'E';
        jSuma.setEmpty();
    }

    @Override
    public boolean doCancel() throws Exception {
        if (TerminalUtilities.needRealize()){
            if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť rozpracovanú platbu UniKasa?")))
                return false;
            TerminalUtilities.unrealize();
            return true;
        }
        TerminalUtilities.endSession();
        return true;
    }

    @Override
    public boolean doSave() throws Exception {
        var barcode = jBarcode.getText();
        if (barcode.isEmpty())
            return TngSwing.msgNovalid(Nat.x("Načítajte čiarový kód šeku alebo PBS"), jBarcode);
        var suma = jSuma.getBigDecimal();
        if (suma.signum() == 0)
            return TngSwing.msgNovalid(Nat.x("Spusťte operáciu Uhradiť"), jBarcode);
        var unikasaInfo = new UnikasaInfo();
        unikasaInfo.payWithBankOnly = payWithBankOnly;
        unikasaInfo.barcode = barcode;
        unikasaInfo.authCode = jAuthCode.getText();
        unikasaInfo.vydavatel = jVydavatel.getText().trim();
        // The composed text goes into the voucher note, so it has to be built only after every
        // UnikasaInfo field above is set.
        voucher.poznamka = unikasaInfo.compose();
        voucher.suma = suma;
        if (!PanelUnikasaUloz.runModalNew(unikasaInfo, voucher))
            return false;
        return true;
    }

    @Override
    public void codeReaded(String code, boolean isBarcode) {
        if (isBarcode) {
            // The code field turns read-only after a successful reserve, so this check keeps a
            // second scan from overwriting the code of a payment already reserved on the terminal.
            if (!jBarcode.isEditable()){
                TngSwing.msgWarning(Nat.x("Spracovať ďalšiu platbu UniKasa je možné až po dokončení práve rozpracovanej platby"));
                return;
            }
            jBarcode.setText(code);
            reserve();
        } else
            Readers.showMsgUnusedCode(code);
    }

    /**
     * Shared by the button, the F3 key and the scanner path in codeReaded.
     */
    private void reserve() {
        var barcode = jBarcode.getText();
        if (barcode.isEmpty()) {
            jBarcode.requestFocusInWindow();
            TngSwing.msgNovalid(Nat.x("Načítajte čiarový kód šeku alebo PBS"));
            return;
        }
        // Issuer and amount are cleared before the terminal is called, so a failed reservation
        // leaves no stale values from an earlier attempt. On failure the code field stays editable
        // and gets focus for another try.
        jSuma.setEmpty();
        jVydavatel.setEmpty();
        var res = new TerminalResultUnikasa();
        if (!TerminalUtilities.reserveUnikasa(barcode, res)) {
            jBarcode.requestFocusInWindow();
            return;
        }
        // Locking the field and the button blocks a second reservation and makes codeReaded reject
        // further scans.
        jBarcode.setReadOnly(true);
        btnReserve.setEnabled(false);
        jVydavatel.setText(res.issuer);
        jAuthCode.setText(res.authCode);
        jSuma.setBigDecimal(res.amount);
        payWithBankOnly = res.unikasaBankOnly;
        // Also shows the issuer and the formatted amount on a display through DisplayUtilities;
        // runModal sets that display back to idle when the dialog ends.
        DisplayUtilities.displayLines(res.issuer, null, Nat.x("Suma"), TngUtilities.price(res.amount));
    }


    // static methods

    private static boolean isPossible() {
        if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ))
            return false;
        if (!TerminalUtilities.checkTerminal())
            return false;
        if (!TerminalUtilities.canUnikasa())
            return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje platbu UniKasa"));
        return true;
    }

    /**
     * Any failure, including one during construction, is shown and gives false. The finally block
     * sets the display to idle on every path.
     */
    public static boolean runModal() {
        try {
            if (!isPossible())
                return false;
            var p = new PanelUnikasa();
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
