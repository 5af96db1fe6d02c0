/*
 * Shows a summary of the sale voucher in three labels. The top-left label holds the customer and
 * any cards, and the label below it holds the item count, voucher discount, receipt and note. The
 * right label spans both rows and shows the cash amount to pay when cash rounding changes the
 * total. initialize fills all three from the sale's voucher with a zero total, and showInfo is
 * called again with the current total to refresh them.
 */
package kasa.panel.tools.predaj;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.JPanel;

import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.Zakaznik;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.panel.tools.ToolsPanelPredaj;
import kasa.swing.component.TngLabel;

/**
 * Informácie o doklade predaja: zákazník (karta, firma), počet položiek, zľava dokladu, paragón, poznámka
 * a suma na úhradu v hotovosti, ak sa hotovosť zaokrúhľuje.
 */
@SuppressWarnings("serial")
public class PredajPanelInfo extends JPanel {

    private final TngLabel jZakaznik = new TngLabel();
    private final TngLabel jDoklad = new TngLabel();
    private final TngLabel jSuma = new TngLabel();

    public PredajPanelInfo() {
        setLayout(new GridBagLayout());
        setOpaque(false);
        jZakaznik.setHorizontalAlignment(TngLabel.LEFT);
        jDoklad.setHorizontalAlignment(TngLabel.LEFT);
        jSuma.changeFontRelative(Font.BOLD, 1.3f);
        add(jZakaznik, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(jDoklad, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
        // The amount label spans both rows in column 1 with zero weight and no fill, so the two
        // left labels take all extra width.
        add(jSuma, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
    }

    public void initialize(ToolsPanelPredaj predaj) {
        showInfo(predaj.getVoucher(), BigDecimal.ZERO);
    }

    public void showInfo(Voucher voucher, BigDecimal suma) {
        // z stays null until some part is found, so strExt can join the parts with ", " and the
        // no-customer text can be chosen at the end.
        String z = null;
        Zakaznik zakaznik = voucher.getZakaznik();
        if (zakaznik != null) {
            z = zakaznik.toString();
        }
        if (voucher.getFoodCard() != null) {
            z = TngUtilities.strExt(z, ", ", Nat.x("Karta FOOD %1", voucher.getFoodCard().toString()));
        }
        if (voucher.getCoopCard() != null) {
            z = TngUtilities.strExt(z, ", ", Nat.x("Karta Coop %1", voucher.getCoopCard().toString()));
        }
        jZakaznik.setText(z == null ? Nat.x("Bez zákazníka") : z);

        // Only allowed rows are counted; discount, receipt and note are appended only when
        // present.
        String d = Nat.x("Položiek: %1", voucher.calcAllowedRows());
        if (voucher.zlava != null) {
            d = TngUtilities.strExt(d, ", ", Nat.x("Zľava dokladu %1 %", TngUtilities.numberToString(voucher.zlava)));
        }
        if (voucher.isParagon()) {
            d = TngUtilities.strExt(d, ", ", Nat.x("Paragón %1", voucher.getParagon()));
        }
        if (!TngUtilities.isEmpty(voucher.poznamka)) {
            d = TngUtilities.strExt(d, ", ", voucher.poznamka);
        }
        jDoklad.setText(d);
        // The total is rounded only when cash rounding is needed. The label stays empty when
        // rounding gives null or an equal value, so it appears only when the cash amount differs
        // from suma.
        BigDecimal hotovost = KasaUtilities.needRoundHotovost(false) ? KasaUtilities.roundHotovost(suma, false) : suma;
        jSuma.setText(hotovost == null || hotovost.compareTo(suma) == 0 ? "" : Nat.x("V hotovosti %1", TngUtilities.price(hotovost)));
    }
}
