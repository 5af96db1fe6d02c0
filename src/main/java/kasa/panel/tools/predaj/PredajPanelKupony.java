/*
 * Lists the coupons entered for the sale voucher in one right-aligned label and hides the whole
 * panel while there are none; showKupony rebuilds the text from the voucher on each call.
 */
package kasa.panel.tools.predaj;

import java.awt.FlowLayout;

import javax.swing.JPanel;

import kasa.Voucher;
import kasa.VoucherKupon;
import kasa.library.Nat;
import kasa.swing.component.TngLabel;

/**
 * Kupóny zadané k dokladu predaja (zobrazuje sa len ak nejaký je).
 */
@SuppressWarnings("serial")
public class PredajPanelKupony extends JPanel {

    private final TngLabel jKupony = new TngLabel();

    public PredajPanelKupony() {
        setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        setOpaque(false);
        add(jKupony);
        // Hidden until showKupony finds at least one coupon.
        setVisible(false);
    }

    public void showKupony(Voucher voucher) {
        StringBuilder h = new StringBuilder();
        for (VoucherKupon k : voucher.kuponyIn) {
            if (h.length() > 0) {
                h.append(", ");
            }
            h.append(k.kupon);
            // Only coupons that exist get their name added in parentheses; others show just the
            // entered code.
            if (k.exists()) {
                h.append(" (").append(k.getNazov()).append(')');
            }
        }
        jKupony.setText(Nat.x("Kupóny: %1", h.toString()));
        setVisible(h.length() > 0);
    }
}
