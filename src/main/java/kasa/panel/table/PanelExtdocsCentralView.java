/*
 * Lists records from the extdocs_view script in a modal table, limited to rows with stav=1 and
 * typ='C' and sorted by datum then cislo. Confirming the dialog through doSave opens the selected
 * row in PanelExtdocCentralView, passing along the voucher that was saved by setData. runModal
 * reports whether the voucher's item count differs after the dialog closes, so any change made
 * from the nested view counts.
 */
package kasa.panel.table;

import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngColumnApi;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.swing.TngSwing;
import kasa.swing.table.TngTableModelApi;
import kasa.swing.table.TngVisualizerDate;
import kasa.swing.table.TngVisualizerText;

@SuppressWarnings("serial")
public class PanelExtdocsCentralView extends PanelTableSelectApi {
	
	/**
	 * Positions in the column array built by initTableModel; COLUMNS must equal the number of
	 * indices.
	 */
	private static final int IDX_XX = 0;
	private static final int IDX_DATUM = 1;
	private static final int IDX_CISLO = 2;
	private static final int IDX_PDA = 3;
	private static final int IDX_POZNAMKA = 4;
	private static final int COLUMNS = 5;
	
	/**
	 * Set only by setData and handed to the detail view in doSave.
	 */
	private Voucher voucher;

	private PanelExtdocsCentralView() throws Exception {
		super(true, false);
		setFilterVisible(false);
		jbInit();
	}
	
	private void jbInit() throws Exception {
		setTitle(Nat.x("Centrálne externé doklady"));
	}

	@Override
	protected void initTableModel() {
		super.initTableModel();
		TngColumn[] c = new TngColumn[COLUMNS];
		c[IDX_XX]        = new TngColumnApi(Nat.nox("XX"), "xx").setHidden();
		c[IDX_DATUM]     = new TngColumnApi(Nat.x("Dátum"), "datum", 2, new TngVisualizerDate());
		c[IDX_CISLO]     = new TngColumnApi(Nat.x("Doklad"), "cislo");
		c[IDX_PDA]       = new TngColumnApi(Nat.x("Zariadenie"), "pda");
		c[IDX_POZNAMKA]  = new TngColumnApi(Nat.x("Poznámka"), "poznamka", 0, new TngVisualizerText());
		getTableModel().setColumns(c);
	}
	
	@Override
	public boolean doSave() throws Exception {
		// Reads the hidden xx column of the selected row; when nothing is selected the value is
		// empty and the method stops.
		String extdocXx = getTable().getSelectedColumnValueAsString(IDX_XX);
		if (TngUtilities.isEmpty(extdocXx)) {
			// The result of msgNovalid becomes doSave's result, so the dialog's confirm handling
			// sees it directly.
			return TngSwing.msgNovalid(Nat.x("Nie je zvolený žiaden doklad"));
		}
		// otvori extDoc
		return PanelExtdocCentralView.runModal(voucher, extdocXx);
	}
		
	private void setData(Voucher voucher, Api api) {
		this.voucher = voucher;
		TngTableModelApi tm = getTableModel();
		tm.setApi(api);
		tm.setScript("extdocs_view");
		tm.setFolder("pckasa");
		tm.setSqlFilterMain("stav=1 AND typ='C'");
		tm.setSqlOrder("datum,cislo");
	}
	
	public static boolean runModal(final Voucher voucher) {
		// voucher must not be null, because count() runs outside the try. The count is taken
		// before the dialog and compared after it, even when the dialog failed with a caught
		// exception.
		final int countBefore = voucher.count();
		try {
			Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné zobraziť externé doklady"));
			PanelExtdocsCentralView p = new PanelExtdocsCentralView();
			p.setData(voucher, api);
			WindowDialog.runModal(p, 96);
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		}
		// ak sa zmenil, tak vrati true
		return countBefore != voucher.count();
	}
	
} // END PanelExtdocsCentralView
