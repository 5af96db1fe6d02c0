/*
 * Shows the lines of one Objednavka record in a modal table and lets the user act on it. Scanning
 * a barcode of an OBP-module document swaps in another record. F3 changes its status and F7 prints
 * it. doSave either creates and prints a voucher or inserts the lines into the current voucher,
 * depending on sp_uhrady. setData must run before display, because it stores the api, record,
 * voucher and listObpxx that every other method reads. runModal turns what happened during the
 * dialog into one of four result codes.
 */
package kasa.panel.table;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.SwingConstants;

import kasa.BarcodeDocument;
import kasa.Design;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.StavyUtilities;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.device.ReadersListener;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngColumnApi;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.plugin.Objednavka;
import kasa.print.PrintObjednavka;
import kasa.swing.Icons;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.table.TngTableModelApi;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerBase;
import kasa.swing.table.TngVisualizerCena;
import kasa.swing.table.TngVisualizerMnozstvo;
import kasa.swing.table.TngVisualizerText;

@SuppressWarnings("serial")
public class PanelObjednavkaView extends PanelTableSelectApi implements ReadersListener {
	
	/**
	 * Shared by setData, changeRsstav and the barcode handler, each of which refreshes it from the
	 * current record.
	 */
	private final PanelObjednavkaHeader panelHeader = new PanelObjednavkaHeader();
	private final ToolsButtonDefault btnChangeRsstav = new ToolsButtonDefault();
	private final ToolsButtonDefault btnPrint = new ToolsButtonDefault();
	
	/**
	 * Slots in the array built by initTableModel. IDX_STAV and IDX_STAV_VOSKLAD are plain
	 * TngColumn entries whose values are written per row in tableRowValues.
	 */
	private static final int IDX_XX         = 0;
	private static final int IDX_KOD        = 1;
	private static final int IDX_NAZOV      = 2;
	private static final int IDX_MNOBJ      = 3;
	private static final int IDX_MNZOST     = 4;
	private static final int IDX_STAV       = 5;
	private static final int IDX_STAV_VOSKLAD  = 6;
	private static final int IDX_MJ         = 7;
	private static final int IDX_CENA       = 8;
	private static final int IDX_ZAVAZNA    = 9;
	private static final int IDX_POPIS      = 10;
	private static final int IDX_STR        = 11;
	private static final int IDX_ZAK        = 12;
	private static final int IDX_KP         = 13;
	private static final int IDX_KATEGORIA  = 14;
	private static final int COLUMNS        = 15;
	
	/**
	 * Set in setData from StavyUtilities.canCalcStavy. It decides whether tableRowValues looks up
	 * stock and whether the two stock columns stay visible.
	 */
	private boolean stavyEnabled;
	
	private PanelObjednavkaView() throws Exception {
		super(true, false);
		jbInit();
	}
	
	private void jbInit() throws Exception {
		setTitle(Nat.x("Objednávka"));
		setFilterVisible(false);
		addInfoComponent(panelHeader);

		btnChangeRsstav.addActionListener(e -> changeRsstav());
		btnChangeRsstav.setHitKey(KeyEvent.VK_F3);
		btnChangeRsstav.setIcon(Icons.getIcon("checklist.png"));
		btnChangeRsstav.setHorizontalAlignment(SwingConstants.CENTER);
		addQuickComponent(null, btnChangeRsstav);
		
		btnPrint.addActionListener(e -> print());
		btnPrint.setHitKey(KeyEvent.VK_F7);
		btnPrint.setIcon(Icons.getIcon("print.png"));
		btnPrint.setHorizontalAlignment(SwingConstants.CENTER);
		addQuickComponent(null, btnPrint);
	}
	
	@Override
	protected void initTableModel() {
		super.initTableModel();
		TngColumn[] c = new TngColumn[COLUMNS];
		c[IDX_XX]         = new TngColumnApi(Nat.nox("XX"), "xx").setHidden();
		c[IDX_KOD]        = new TngColumnApi(Nat.x("Kód"), "kod");
		c[IDX_NAZOV]      = new TngColumnApi(Nat.x("Názov"), "nazov");
		c[IDX_MNOBJ]      = new TngColumnApi(Nat.x("Objednané"), "mn", 4, new TngVisualizerMnozstvo());
		c[IDX_MNZOST]     = new TngColumnApi(Nat.x("Zostatok"), "mnzost", 4, new TngVisualizerMnozstvo());
		c[IDX_STAV]       = new TngColumn(Nat.x("Stav"), "stav", new TngVisualizerMnozstvo());
		c[IDX_STAV_VOSKLAD]  = new TngColumn(Nat.x("Veľkosklad"), "vosklad", new TngVisualizerMnozstvo()).setPriorityColorColumn();
		c[IDX_STAV_VOSKLAD].foregroundColor = Color.GRAY;
		c[IDX_MJ]         = new TngColumnApi(Nat.x("Mj"), "mj");
		c[IDX_CENA]       = new TngColumnApi(Nat.x("Cena"), "cenasdph", 4, new TngVisualizerCena());
		c[IDX_ZAVAZNA]    = new TngColumnApi(Nat.x("Záväzná"), "zavazna", TngVisualizerBase.yes());
		c[IDX_POPIS]      = new TngColumnApi(Nat.x("Popis"), "popis", new TngVisualizerText());
		c[IDX_STR]        = new TngColumnApi(Nat.x("Stredisko"), "str");
		c[IDX_ZAK]        = new TngColumnApi(Nat.x("Zákazka"), "zak");
		c[IDX_KP]         = new TngColumnApi(Nat.x("KP"), "kp");
		c[IDX_KATEGORIA]  = new TngColumnApi(Nat.x("Kat."), "kategoria", TngVisualizerBase.onCenter());
		getTableModel().setColumns(c);
	}

	/**
	 * Row colour follows a fixed precedence. A row whose xx is already in listObpxx is grey.
	 * Otherwise the whole table is inactive-coloured when the record is vybavena. Otherwise a row
	 * is inactive-coloured when mnzost is null or zero; for example, 0.000 has signum 0 and is
	 * dimmed, while 2.5 is not.
	 */
	@Override
	protected void tableRowValues(TngTableRow r) {
		final String xx = (String) r.values[IDX_XX];
		if (listObpxx.contains(xx)) {
			r.foregroundColor = Color.GRAY;
		} else if (objednavka.vybavena) {
			r.foregroundColor = Design.COLOR_NEAKTIVNA;
		} else {
			final BigDecimal mnzost = (BigDecimal) r.values[IDX_MNZOST];
			if (mnzost == null || mnzost.signum() == 0) {
				r.foregroundColor = Design.COLOR_NEAKTIVNA;
			}
		}
		if (stavyEnabled) {
			try {
				final String tovar = (String) r.values[IDX_KOD];
				// '?' is passed as the fallback character for the category.
				final char kategoria = TngUtilities.strFirstChar((String) r.values[IDX_KATEGORIA], '?');
				// findStavy writes into the shared stavy buffer, so both values are copied into
				// the row right away before the next row reuses it.
				StavyUtilities.findStavy(tovar, kategoria, stavy);
				r.values[IDX_STAV] = stavy[0];
				r.values[IDX_STAV_VOSKLAD] = stavy[1];
			} catch (Throwable e) {
				// A failed lookup puts "?" in both stock cells instead of letting the exception
				// stop the row.
				r.values[IDX_STAV] = "?";
				r.values[IDX_STAV_VOSKLAD] = "?";
			}
		}
	}
	
	/**
	 * A two-slot buffer reused for every row. Slot 0 holds the stock for IDX_STAV and slot 1 holds
	 * the value for IDX_STAV_VOSKLAD.
	 */
	private final BigDecimal[] stavy = new BigDecimal[2];
	private Api api;
	private Voucher voucher;
	private Objednavka objednavka;
	private List<String> listObpxx;
	
	@Override
	public void codeReaded(String code, boolean isBarcode) {
		if (isBarcode) {
			BarcodeDocument bd = BarcodeDocument.createFromBarcode(code);
			if (bd != null && bd.isModuleObp()) {
				Objednavka objednavka = loadObjednavka(api, bd.id);
				if (objednavka != null) {
					panelHeader.setVisible(false);
					setData(api, objednavka, voucher);
					panelHeader.setVisible(true);
					tableRefresh();
					warningXp();
				}
				return;
			}
		}
		TngSwing.msgWarning(Nat.x("V tomto okne je možné použiť len čiarový kód dokumentu OBP"));
	}
	
	@Override
	public void doAfterShow() {
		super.doAfterShow();
		warningXp();
	}
	
	@Override
	public boolean doSave() throws Exception {
		// The 'V' path stores its result in voucherCreated, which runModal reads. The other path
		// returns true only when inserting changed the voucher's item count.
		if (objednavka.sp_uhrady == 'V') { // vystavit doklad
			voucherCreated = objednavka.createAndPrintVoucher(api);
			return voucherCreated;
		} else { // pridat polozky na uctenku
			final int count = voucher.count();
			objednavka.insertToVoucher(api, voucher, listObpxx);
			return count != voucher.count();
		}
	}

	private void warningXp() {
		// Warns only when xp is set and differs from the configured predajnaKod.
		if (objednavka.xp == null || objednavka.xp.equals(KasaShare.config.predajnaKod)) return;
		TngSwing.msgWarning(Nat.x("Objednávka je na predajňu %1", objednavka.xp));
	}
	
	private void setData(Api api, Objednavka objednavka, Voucher voucher) {
		this.api = api;
		this.objednavka = objednavka;
		this.voucher = voucher;
		// Built from the current voucher. It is used both to grey rows and to tell insertToVoucher
		// what is already there.
		listObpxx = Objednavka.createListObpxx(voucher);
		panelHeader.refreshHeader(objednavka);
		
		TngTableModelApi tm = getTableModel();
		tm.setApi(api);
		tm.setScript("order_view");
		tm.setFolder("pckasa");
		tm.setSqlFilterMain(Filter.equals("R.xh", objednavka.xx));
		tm.setSqlOrder("R.xn");
		// Columns are hidden after setColumns has run in initTableModel. IDX_STAV is hidden when
		// stock can't be calculated, and IDX_STAV_VOSKLAD is also hidden when isVelkosklad is
		// false.
		TngColumn[] c = tm.getColumns();
		stavyEnabled = StavyUtilities.canCalcStavy();
		if (!stavyEnabled) {
			c[IDX_STAV].setHidden();
		}
		if (!stavyEnabled || !StavyUtilities.isVelkosklad()) {
			c[IDX_STAV_VOSKLAD].setHidden();
		}
	}
	
	private void print() {
		PrintObjednavka.print(objednavka, api);
	}
	
	/**
	 * Only a confirmed change sets rsstavChanged and reloads the record into the header; the table
	 * rows are not refreshed here.
	 */
	private void changeRsstav() {
		try {
			if (objednavka.changeRsstavWithChoose(api)) {
				rsstavChanged = true;
				objednavka.reload(api);
				panelHeader.refreshHeader(objednavka);
			}
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		}
	}
	
	/**
	 * Results of runModal, checked in the order VOUCHER_CHANGED, VOUCHER_CREATED, ORDERS_CHANGED.
	 */
	public static final int NO_ACTION = 0;
	public static final int VOUCHER_CREATED = 1;
	public static final int VOUCHER_CHANGED = 2;
	public static final int ORDERS_CHANGED = 3;
	/**
	 * Captured in runModal before setData, then compared with the voucher's count after the dialog
	 * closes.
	 */
	private int voucherCountOrig;
	private boolean rsstavChanged;
	private boolean voucherCreated;
	
	/**
	 * A changed voucher count wins over the other outcomes. For example, inserting two lines takes
	 * the count from 3 to 5 and gives VOUCHER_CHANGED even if the status was also changed.
	 * NO_ACTION is returned when the panel was never built, for instance because the Api was
	 * unavailable or the record did not exist.
	 */
	public static int runModal(Voucher voucher, String obpXx) {
		PanelObjednavkaView p = null;
		try {
			Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné zobraziť objednávku"));
			Objednavka objednavka = loadObjednavka(api, obpXx);
			if (objednavka == null) return NO_ACTION;
			// zobrazenie objednavky ...
			p = new PanelObjednavkaView();
			p.voucherCountOrig = voucher.count();
			p.setData(api, objednavka, voucher);
			WindowDialog.runModal(p, 96);
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		}
		if (p != null) {
			if (p.voucherCountOrig != voucher.count()) {
				return VOUCHER_CHANGED;
			} else if (p.voucherCreated) {
				return VOUCHER_CREATED;
			} else if (p.rsstavChanged) {
				return ORDERS_CHANGED;
			}
		}
		return NO_ACTION;
	}

	/**
	 * Same pattern as the other loaders. It returns the record only if it exists, otherwise it
	 * shows a warning or the error and returns null, and the wait cursor is always switched off in
	 * finally.
	 */
	private static Objednavka loadObjednavka(Api api, String obpXx) {
		try {
			TngWaitCursor.setOn();
			Objednavka objednavka = new Objednavka();
			objednavka.load(api, obpXx);
			if (objednavka.exists) {
				return objednavka;
			} else {
				TngSwing.msgWarning(Nat.x("Objednávka neexistuje"));
			}
		} catch(Throwable e) {
			TngSwing.exceptionShow(e);
		} finally {
			TngWaitCursor.setOff();
		}
		return null;
	}
	
} // END PanelObjednavkaView
