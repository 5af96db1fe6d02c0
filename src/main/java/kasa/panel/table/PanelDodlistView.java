/*
 * Shows the lines of one Dodlist record, looked up by its xx key, in a modal table dialog.
 * runModal rejects an empty key, gets an Api, and loads the record through loadDl. Only when the
 * record exists does it build the panel and call setData. setData fills the header and points the
 * table model at the skldoc_view script, restricted to that record's rows. Any failure along the
 * way is caught in runModal or loadDl and shown to the user, so callers never see an exception.
 */
package kasa.panel.table;

import kasa.KasaUtilities;
import kasa.WindowDialog;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngColumnApi;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.plugin.Dodlist;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.table.TngTableModelApi;
import kasa.swing.table.TngVisualizerBase;
import kasa.swing.table.TngVisualizerCena;
import kasa.swing.table.TngVisualizerMnozstvo;
import kasa.swing.table.TngVisualizerPercent;

@SuppressWarnings("serial")
public class PanelDodlistView extends PanelTableSelectApi {
	
	/**
	 * Added as the info component in jbInit and refilled from the loaded record in setData.
	 */
	private final PanelDodlistHeader panelHeader = new PanelDodlistHeader();
	
	/**
	 * Each index is a slot in the array built by initTableModel, and COLUMNS is that array's
	 * length, so adding a column needs a new index and a larger COLUMNS.
	 */
	private static final int IDX_XX        = 0;
	private static final int IDX_KOD       = 1;
	private static final int IDX_NAZOV     = 2;
	private static final int IDX_MN        = 3;
	private static final int IDX_MJ        = 4;
	private static final int IDX_CENABD    = 5;
	private static final int IDX_CENASD    = 6;
	private static final int IDX_MENA      = 7;
	private static final int IDX_SADZBA    = 8;
	private static final int IDX_FLGDPH    = 9;
	private static final int COLUMNS       = 10;
	
	private PanelDodlistView() throws Exception {
		super(false, false);
		jbInit();
	}
	
	private void jbInit() throws Exception {
		setTitle(Nat.x("Dodací list"));
		setFilterVisible(false);
		addInfoComponent(panelHeader);
	}
	
	@Override
	protected void initTableModel() {
		super.initTableModel();
		TngColumn[] c = new TngColumn[COLUMNS];
		// The row key stays in the model but is hidden, so the visible Kód column is the one at
		// IDX_KOD.
		c[IDX_XX]       = new TngColumnApi(Nat.x("Kód"), "xx").setHidden();
		c[IDX_KOD]      = new TngColumnApi(Nat.x("Kód"), "kod");
		c[IDX_NAZOV]    = new TngColumnApi(Nat.x("Názov"), "nazov");
		c[IDX_MN]       = new TngColumnApi(Nat.x("Množstvo"), "mn", 4, new TngVisualizerMnozstvo());
		c[IDX_MJ]       = new TngColumnApi(Nat.x("Mj"), "mj");
		c[IDX_CENABD]   = new TngColumnApi(Nat.x("Cena bez DPH"), "cenabd", 4, new TngVisualizerCena());
		c[IDX_CENASD]   = new TngColumnApi(Nat.x("Cena s DPH"), "cenasd", 4, new TngVisualizerCena());
		c[IDX_MENA]	    = new TngColumnApi(Nat.x("Mena"), "mena");
		c[IDX_SADZBA]	= new TngColumnApi(Nat.x("Dph"), "sadzbadph", 4, new TngVisualizerPercent());
		c[IDX_FLGDPH]   = new TngColumnApi(Nat.x("Režim Dph"), "flgdph", TngVisualizerBase.onCenter());
		getTableModel().setColumns(c);
	}

	/**
	 * The query is scoped by R.xh matching the record's xx and ordered by R.xn; the header is
	 * refreshed first from the same record.
	 */
	private void setData(Api api, final Dodlist dl) {
		panelHeader.refreshHeader(dl);

		TngTableModelApi tm = getTableModel();
		tm.setApi(api);
		tm.setScript("skldoc_view");
		tm.setFolder("pckasa");
		tm.setSqlFilterMain(Filter.equals("R.xh", dl.xx));
		tm.setSqlOrder("R.xn");
	}

	public static void runModal(String sklxx) {
		try {
			// An empty key is rejected before any Api is requested; the exception is caught below
			// and shown like any other error.
			if (TngUtilities.isEmpty(sklxx)) {
				throw new Exception(Nat.x("Nie je zadaný XX dodacieho listu"));
			}
			Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné zobraziť dodací list"));
			Dodlist dl = loadDl(api, sklxx);
			// Null means loadDl has already shown a warning or an error, so nothing more is
			// reported here.
			if (dl == null) return;
			PanelDodlistView p = new PanelDodlistView();
			p.setData(api, dl);
			WindowDialog.runModal(p, 96);
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		}
	}

	/**
	 * Returns the record only when load reports that it exists; otherwise it shows a warning or
	 * the caught error and returns null. The finally block turns the wait cursor off even when
	 * load throws.
	 */
	private static Dodlist loadDl(Api api, String sklxx) {
		try {
			TngWaitCursor.setOn();
			Dodlist dl = new Dodlist();
			dl.load(api, sklxx);
			if (dl.exists) {
				return dl;
			} else {
				TngSwing.msgWarning(Nat.x("Dodací list neexistuje"));
			}
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		} finally {
			TngWaitCursor.setOff();
		}
		return null;
	}

} // END PanelDodlistView
