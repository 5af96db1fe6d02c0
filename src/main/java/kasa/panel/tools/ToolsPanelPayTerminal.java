/*
 * Builds the payment terminal screen under four headings: services, closings, terminal and
 * receipts. Each button forwards to a static TerminalUtilities operation. Five buttons are kept in
 * fields because refresh sets their visibility from the matching capability checks. The remaining
 * buttons are always shown.
 */
package kasa.panel.tools;

import kasa.TerminalUtilities;
import kasa.library.Nat;
import kasa.swing.button.ToolsButton3Lines;

/**
 * Obrazovka Terminál: služby, uzávierky, testy a potvrdenky platobného terminálu (TerminalUtilities).
 * Tlačidlá, ktoré terminál nepodporuje, sa nezobrazujú.
 */
@SuppressWarnings("serial")
public class ToolsPanelPayTerminal extends ToolsPanel {

    /**
     * Only buttons whose visibility depends on a terminal capability are kept; addButton's return
     * value is stored for this.
     */
    private final ToolsButton3Lines jTopUp;
    private final ToolsButton3Lines jUnikasa;
    private final ToolsButton3Lines jRefund;
    private final ToolsButton3Lines jLast;
    private final ToolsButton3Lines jActualize;

    public ToolsPanelPayTerminal() {
        addGroup(Nat.x("Služby"));
        jTopUp = addButton(Nat.x("Dobitie mobilu"), TerminalUtilities::topUpAny);
        jUnikasa = addButton(Nat.x("UniKasa"), TerminalUtilities::payCheque);
        jRefund = addButton(Nat.x("Vrátenie sumy na kartu"), TerminalUtilities::refundCard);
        addGroup(Nat.x("Uzávierky"));
        addButton(Nat.x("Prehľadová uzávierka"), TerminalUtilities::reportDX);
        addButton(Nat.x("Denná uzávierka"), TerminalUtilities::reportDZ);
        addGroup(Nat.x("Terminál"));
        jLast = addButton(Nat.x("Stav poslednej transakcie"), TerminalUtilities::lastTransaction);
        addButton(Nat.x("Test pripojenia autorizačného centra"), TerminalUtilities::testLinkAC);
        addButton(Nat.x("Test pripojenia služby AVAS"), TerminalUtilities::testLinkAVAS);
        jActualize = addButton(Nat.x("Aktualizácia terminálu"), TerminalUtilities::actualize);
        addButton(Nat.x("Informácie o termináli"), TerminalUtilities::showInfo);
        addGroup(Nat.x("Potvrdenky"));
        addButton(Nat.x("Potvrdenky"), TerminalUtilities::viewDocuments);
        addButton(Nat.x("Tlač poslednej potvrdenky"), TerminalUtilities::printLastDocument);
        addButton(Nat.x("Uložiť potvrdenky AVAS"), TerminalUtilities::saveDocumentsAvas);
    }

    @Override
    protected void refresh() {
        // Visibility is toggled rather than enabled state, so an unsupported function disappears
        // from its group instead of appearing greyed out. The refund button follows canRefundSolo.
        jTopUp.setVisible(TerminalUtilities.canTopUpAny());
        jUnikasa.setVisible(TerminalUtilities.canUnikasa());
        jRefund.setVisible(TerminalUtilities.canRefundSolo());
        jLast.setVisible(TerminalUtilities.canLastTransaction());
        jActualize.setVisible(TerminalUtilities.canActualize());
    }
}
