/*
 * Builds the reports screen: a daily summary of this register's documents and two document list
 * dialogs. prehladDen first runs checkBeforePrehladDen. It then builds the summary under a wait
 * cursor, for the current accounting date and the configured register code. The text is shown and
 * can optionally be printed. createPrehladDen sums non-deleted document headers per document type
 * and per payment group in one grouped query. It then lists the non-zero payment totals and a
 * grand total.
 */
package kasa.panel.tools;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.panel.table.PanelDokladyView;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;

/**
 * Obrazovka Prehľady: denný prehľad dokladov (po kontrolách checkBeforePrehladDen), zoznam dokladov, nevytlačené doklady.
 */
@SuppressWarnings("serial")
public class ToolsPanelPrehlady extends ToolsPanel {

    public ToolsPanelPrehlady() {
        addGroup(Nat.x("Prehľady"));
        addButton(Nat.x("Denný prehľad"), this::prehladDen);
        addGroup(Nat.x("Doklady"));
        addButton(Nat.x("Doklady"), PanelDokladyView::runModal);
        addButton(Nat.x("Nevytlačené doklady"), () -> PanelDokladyView.runModalViewUnprinted(null));
    }

    private void prehladDen() {
        if (!KasaUtilities.checkBeforePrehladDen()) {
            return;
        }
        try {
            String text;
            // The inner try only restores the cursor; any exception still reaches the outer catch,
            // which shows it.
            try {
                TngWaitCursor.setOn();
                text = createPrehladDen(KasaShare.connectionLocal, KasaUtilities.calcDateUctAcutal(), KasaShare.config.kasaKod);
            } finally {
                TngWaitCursor.setOff();
            }
            TngSwing.textShow(Nat.x("Denný prehľad"), text, 500, 500, false);
            if (TngSwing.msgAsk(Nat.x("Želáte si vytlačiť denný prehľad?"))) {
                // Printing is offered only after the text has been displayed, and only if the user
                // agrees.
                FiskalUtilities.printText(text, 1, Nat.x("Denný prehľad nebol vytlačený"));
            }
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    /**
     * Sucty platnych dokladov kasy za den podla typu dokladu a skupin platieb.
     */
    static String createPrehladDen(TngConnection connection, Date datum, String kasa) throws Exception {
        // Label order matches the p_ columns in the SELECT, so label i belongs to result column 4
        // + i.
        String[] platby = {Nat.x("Hotovosť"), Nat.x("Banková karta"), Nat.x("Stravné lístky"), Nat.x("Poukážky"), Nat.x("FOOD")};
        // Index 0 holds the sum of suma; indexes 1 to 5 hold the payment groups. Entries stay null
        // until a non-null value is added.
        BigDecimal[] spolu = new BigDecimal[platby.length + 1];
        StringBuilder h = new StringBuilder();
        h.append(Nat.x("Denný prehľad %1, kasa %2", TngUtilities.dateToStr(datum), kasa)).append("\n\n");
        Statement st = null;
        try {
            // Grouping by typdokladu gives one row per document type, sorted by type. Rows with
            // zmazany set are left out.
            st = connection.execStatement("SELECT typdokladu,COUNT(*),SUM(suma),SUM(p_hotovost),SUM(p_banka),SUM(p_strlistok),SUM(p_poukazka),SUM(p_food)"
                    + " FROM pckasadokh WHERE zmazany IS NULL AND " + Filter.equals("kasa", kasa) + " AND " + Filter.dateEquals("datum", datum)
                    + " GROUP BY typdokladu ORDER BY typdokladu");
            ResultSet rs = st.getResultSet();
            while (rs.next()) {
                // The type is the first character of the column, with TYP_UNKNOWN as the fallback
                // passed to strFirstChar.
                h.append(Voucher.getDokladTypeName(TngUtilities.strFirstChar(rs.getString(1), Voucher.TYP_UNKNOWN)))
                        .append(": ").append(Nat.x("počet %1, suma %2", rs.getInt(2), TngUtilities.price(rs.getBigDecimal(3)))).append('\n');
                // Example: type rows with suma 120.00 and -20.00 give spolu[0] = 100.00. A null
                // SUM leaves the running value unchanged.
                spolu[0] = add(spolu[0], rs.getBigDecimal(3));
                for (int i = 0; i < platby.length; i++) {
                    spolu[i + 1] = add(spolu[i + 1], rs.getBigDecimal(4 + i));
                }
            }
        } finally {
            // The statement is closed through the connection even when reading the rows fails.
            connection.close(st);
        }
        h.append('\n');
        for (int i = 0; i < platby.length; i++) {
            // Payment groups with no value or a zero total are left out. The grand total below is
            // always printed, as zero when there were no documents.
            if (spolu[i + 1] != null && spolu[i + 1].signum() != 0) {
                h.append(platby[i]).append(": ").append(TngUtilities.price(spolu[i + 1])).append('\n');
            }
        }
        h.append(Nat.x("Spolu: %1", TngUtilities.price(spolu[0] == null ? BigDecimal.ZERO : spolu[0]))).append('\n');
        return h.toString();
    }

    /**
     * Null-tolerant addition: null plus null stays null, null plus x gives x.
     */
    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        if (b == null) {
            return a;
        }
        return a == null ? b : a.add(b);
    }
}
