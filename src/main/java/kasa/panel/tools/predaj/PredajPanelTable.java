/*
 * Shows the rows of the sale voucher being edited as an unfocusable table with eight columns.
 * initialize binds the sale's voucher, builds the columns and restores saved settings. The
 * anonymous model reads the row count and values straight from that voucher on each data refresh,
 * so refresh is needed after the voucher changes. setRenderers can run again to show or hide the
 * stock column when the stock setting changes.
 */
package kasa.panel.tools.predaj;

import javax.swing.table.TableColumn;

import kasa.Config;
import kasa.KasaShare;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngUtilities;
import kasa.panel.tools.ToolsPanelPredaj;
import kasa.swing.table.TngTable;
import kasa.swing.table.TngTableModel;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerCena;
import kasa.swing.table.TngVisualizerMnozstvo;
import kasa.swing.table.TngVisualizerPercent;

/**
 * Riadky rozpracovaného dokladu predaja.
 */
@SuppressWarnings("serial")
public class PredajPanelTable extends TngTable {

    /**
     * Column indexes serve both the column array and each row's values array; COLUMNS must equal
     * their count.
     */
    private static final int IDX_KOD = 0;
    private static final int IDX_NAZOV = 1;
    private static final int IDX_MN = 2;
    private static final int IDX_MJ = 3;
    private static final int IDX_CENA = 4;
    private static final int IDX_ZLAVA = 5;
    private static final int IDX_SUMA = 6;
    private static final int IDX_STAV = 7;
    private static final int COLUMNS = 8;

    /** predvolena sirka stlpca JTable */
    private static final int DEFAULT_WIDTH = 75;

    private Voucher voucher;

    private final TngTableModel model = new TngTableModel() {
        @Override
        protected int prepareData() {
            // Before initialize there is no voucher and the table is empty.
            return voucher == null ? 0 : voucher.count();
        }

        @Override
        protected void getRowValues(TngTableRow r) {
            // The internal row is used as the voucher index, so table sorting does not change
            // which item is read.
            VoucherItem vi = voucher.get(r.getInternalRow());
            String nazov = vi.getNazov(false);
            // The name gets the serial number in brackets and the note after a dash, e.g. "Name
            // [S1] - note".
            if (!TngUtilities.isEmpty(vi.vyrcislo)) {
                nazov = nazov + " [" + vi.vyrcislo + "]";
            }
            if (!TngUtilities.isEmpty(vi.poznamka)) {
                nazov = nazov + " - " + vi.poznamka;
            }
            r.values[IDX_KOD] = vi.tovar.kod;
            r.values[IDX_NAZOV] = nazov;
            r.values[IDX_MN] = vi.mnozstvo;
            r.values[IDX_MJ] = vi.getMjNotNull();
            r.values[IDX_CENA] = vi.cena;
            r.values[IDX_ZLAVA] = vi.zlava;
            r.values[IDX_SUMA] = vi.suma;
            r.values[IDX_STAV] = vi.tovar.stavZasob;
            // Row colour is taken from the item, so colouring rules live in VoucherItem.
            r.foregroundColor = vi.getRowColor();
        }
    };

    public PredajPanelTable() {
        setFocusable(false);
        setRowMarkable(false);
        setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
    }

    public void initialize(ToolsPanelPredaj predaj) {
        voucher = predaj.getVoucher();
        setRenderers();
        setSettingName(this);
    }

    /**
     * Stlpce podla konfiguracie (stav zasob).
     */
    public void setRenderers() {
        TngColumn[] c = new TngColumn[COLUMNS];
        c[IDX_KOD] = new TngColumn(Nat.x("Kód"), "kod");
        c[IDX_NAZOV] = new TngColumn(Nat.x("Názov"), "nazov");
        c[IDX_MN] = new TngColumn(Nat.x("Množstvo"), "mn", new TngVisualizerMnozstvo());
        c[IDX_MJ] = new TngColumn(Nat.x("Mj"), "mj");
        c[IDX_CENA] = new TngColumn(Nat.x("Cena"), "cena", new TngVisualizerCena());
        c[IDX_ZLAVA] = new TngColumn(Nat.x("Zľava"), "zlava", new TngVisualizerPercent());
        c[IDX_SUMA] = new TngColumn(Nat.x("Suma"), "suma", new TngVisualizerCena());
        c[IDX_STAV] = new TngColumn(Nat.x("Stav"), "stav", new TngVisualizerMnozstvo());
        // The stock column is hidden rather than left out, so the fixed indexes still match the
        // values array.
        if (!isStavVisible()) {
            c[IDX_STAV].setHidden();
        }
        model.setColumns(c);
        // The model is set only on the first call; later calls just replace its columns.
        if (getModel() != model) {
            setModel(model);
        }
        // Column objects must be rebuilt after the column definitions change, then the data is
        // reloaded.
        createDefaultColumnsFromModel();
        refresh();
    }

    /**
     * Nazov tovaru dostane sirsi stlpec, ak sirky nie su zapamatane.
     */
    @Override
    public void createDefaultColumnsFromModel() {
        // After the standard build, a name column still at 75 is widened to 300.
        super.createDefaultColumnsFromModel();
        for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
            TableColumn tc = getColumnModel().getColumn(i);
            if (tc.getModelIndex() == IDX_NAZOV && tc.getPreferredWidth() == DEFAULT_WIDTH) {
                tc.setPreferredWidth(DEFAULT_WIDTH * 4);
            }
        }
    }

    /**
     * Zobrazuje sa stav zasob tovarov.
     */
    public boolean isStavVisible() {
        return KasaShare.config.stavZasob != Config.STAV_ZASOB_NONE;
    }

    /**
     * Nove nacitanie riadkov, vyber zostava.
     */
    public void refresh() {
        // The selected index is set again after the data reload; with no selection nothing is set.
        int r = getSelectedRow();
        refreshDataOnly();
        if (r >= 0) {
            setRow(r);
        }
    }
}
