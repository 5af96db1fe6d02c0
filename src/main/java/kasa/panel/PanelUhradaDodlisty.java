/*
 * Shows a modal dialog that collects delivery notes (Dodlist) for one company and turns them into
 * a single invoice, paid either immediately or later. runModal is the only way in: it checks the
 * sales permission, gets an Api, and builds the starting list from one scanned document or from a
 * chosen customer. It then creates the panel and calls setData. The dls list feeds the table model
 * and the totals, and it grows through barcode reads in codeReaded and shrinks through deleteDl.
 * On confirm, doSave checks the input, createFaktura creates the invoice on the server once and
 * caches it, the invoice is printed, and for immediate payment a payment voucher dialog opens.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import kasa.BarcodeDocument;
import kasa.DisplayUtilities;
import kasa.Duplicates;
import kasa.Firma;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.Zakaznik;
import kasa.device.FiskalVat;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiPckasa;
import kasa.panel.table.PanelDodlistView;
import kasa.panel.table.PanelDodlistySelect;
import kasa.plugin.Dodlist;
import kasa.plugin.DodlistBase;
import kasa.plugin.Etrzby;
import kasa.plugin.Faktura;
import kasa.swing.Icons;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.button.ToolsButtonDlg;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;
import kasa.swing.component.TngTextFieldInteger;
import kasa.swing.table.TngTable;
import kasa.swing.table.TngTableModel;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerCena;
import kasa.swing.table.TngVisualizerDate;

/**
 * Implements ReadersListener so that scanner input reaches codeReaded while the dialog is open.
 */
public class PanelUhradaDodlisty extends TngPanel implements ReadersListener {
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	private final GridBagLayout gridBagLayout2 = new GridBagLayout();
	private final GridBagLayout gridBagLayout3 = new GridBagLayout();
	private final JPanel jPanelFuncs = new JPanel();
	private final JPanel jPanelButtons = new JPanel();
	private final TngLabel jLabelFirmaNazov = new TngLabel();
	private final TngLabel jLabelPocet = new TngLabel();
	private final TngLabel jLabelSumabd = new TngLabel();
	private final TngLabel jLabelSumasd = new TngLabel();
	private final TngTextField jFirmaNazov = new TngTextField();
	private final TngTextFieldInteger jPocet = new TngTextFieldInteger();
	private final TngTextFieldBigDecimal jSumabd = new TngTextFieldBigDecimal();
	private final TngTextFieldBigDecimal jSumasd = new TngTextFieldBigDecimal();
	private final TngTable jTable = new TngTable();
	private final TngScrollPane jScrollPane = new TngScrollPane();
	private final ToolsButtonDefault jBtnViewDl = new ToolsButtonDefault();
	private final ToolsButtonDefault jBtnDelete = new ToolsButtonDefault();
	private final ToolsButtonDlg jBtnCreateFaPayNow = new ToolsButtonDlg();
	private final ToolsButtonDlg jBtnCreateFaPayLater = new ToolsButtonDlg();
	private final ToolsButtonDlg jBtnCancel = new ToolsButtonDlg();

	/**
	 * Set only by setData. The dls list is shared by the table model, updateInfo, deleteDl,
	 * addDlByXx and createFaktura, so table rows and list indices stay in step.
	 */
	private Api api;
	private Zakaznik zakaznik;
	private List<DodlistBase> dls;

	/**
	 * Private, so a panel is built only by runModal, which supplies its data through setData
	 * before the dialog is shown.
	 */
	private PanelUhradaDodlisty() throws Exception {
		jbInit();
	}

	private void jbInit() throws Exception {
		this.setSize(new Dimension(620, 400));
		this.setLayout(gridBagLayout1);
		this.setTitle(Nat.x("Úhrada dodacích listov"));
		jPanelFuncs.setLayout(gridBagLayout2);
		jPanelFuncs.setOpaque(false);
		jPanelButtons.setLayout(gridBagLayout3);
		jPanelButtons.setOpaque(false);
		jLabelFirmaNazov.setText(Nat.x("Firma"));
		jLabelPocet.setText(Nat.x("Počet"));
		jLabelSumabd.setText(Nat.x("Spolu bez DPH"));
		jLabelSumasd.setText(Nat.x("Orientačne s DPH"));
		jScrollPane.getViewport().add(jTable, null);

		jBtnViewDl.setHitKey(KeyEvent.VK_F7);
		jBtnViewDl.setIcon(Icons.getIcon("button_vydaj.png"));
		jBtnViewDl.setHorizontalAlignment(SwingConstants.CENTER);
		jBtnViewDl.addActionListener(e -> viewDl());
		jBtnDelete.setIcon(Icons.getIcon("delete.png"));
		jBtnDelete.setHitKey(KeyEvent.VK_F8);
		jBtnDelete.setHorizontalAlignment(SwingConstants.CENTER);
		jBtnDelete.addActionListener(e -> deleteDl());

		// Both invoice buttons go through jSave_actionPerformed and differ only in the payLater
		// flag they pass.
		jBtnCreateFaPayNow.setHitKey(KeyEvent.VK_F2);
		jBtnCreateFaPayNow.setText(Nat.x("<html>Okamžitá<br>platba</html>"));
		jBtnCreateFaPayNow.setIcon(Icons.getIcon("button_ok.png"));
		jBtnCreateFaPayNow.addActionListener(e -> jSave_actionPerformed(false));
		jBtnCreateFaPayLater.setHitKey(KeyEvent.VK_F3);
		jBtnCreateFaPayLater.setText(Nat.x("<html>Odložená<br>platba</html>"));
		jBtnCreateFaPayLater.setIcon(Icons.getIcon("button_ok.png"));
		jBtnCreateFaPayLater.addActionListener(e -> jSave_actionPerformed(true));
		jBtnCancel.setHitKey(KeyEvent.VK_ESCAPE);
		jBtnCancel.setText(Nat.x("<html>Späť</html>"));
		jBtnCancel.setIcon(Icons.getIcon("button_cancel.png"));
		jBtnCancel.addActionListener(e -> dlgCancelAction());

		jFirmaNazov.setReadOnly(true);
		jPocet.setReadOnly(true);
		jPocet.setColumns(8);
		jSumabd.setReadOnly(true);
		jSumabd.setColumns(14);
		jSumabd.setMinDecimals(2);
		jSumasd.setReadOnly(true);
		jSumasd.setColumns(14);
		jSumasd.setMinDecimals(2);

		jTable.setRowMarkable(false);
		jTable.setSettingName(this);
		jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		// The model is installed here, but it reads dls only when the table is refreshed, which
		// first happens in setData.
		initTableModel();

		jPanelFuncs.add(jBtnViewDl, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
		jPanelFuncs.add(jBtnDelete, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
		this.add(jLabelFirmaNazov, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
		this.add(jFirmaNazov, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
		this.add(jLabelPocet, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		this.add(jPocet, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jLabelSumabd, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		this.add(jSumabd, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jLabelSumasd, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 6, 10), 0, 0));
		this.add(jSumasd, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
		this.add(jPanelFuncs, new GridBagConstraints(2, 1, 1, 3, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(jScrollPane, new GridBagConstraints(0, 4, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add(jPanelButtons, new GridBagConstraints(0, 5, 3, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 0, 0), 0, 0));

		jPanelButtons.add(jBtnCreateFaPayNow, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
		jPanelButtons.add(jBtnCreateFaPayLater, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
		jPanelButtons.add(jBtnCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Records which invoice button started the save; doSave reads it, and false means immediate
	 * payment.
	 */
	private boolean payLater = false;

	/**
	 * The pay-later button is hidden when invoicing is disabled; doSave checks the same condition
	 * again. The table is refreshed before updateInfo so the list and the totals show the same
	 * data.
	 */
	private void setData(Api api, List<DodlistBase> dls, Zakaznik zakaznik) {
		this.api = api;
		this.dls = dls;
		this.zakaznik = zakaznik;
		jBtnCreateFaPayLater.setVisible(!Duplicates.isFaDisabled());
		jFirmaNazov.setText(zakaznik.firma.toString());
		jTable.refreshAndFirstRow();
		this.updateInfo();
	}

	/**
	 * The flag must be set before dlgOkAction, because that call leads to doSave, which picks its
	 * branch from the flag.
	 */
	private void jSave_actionPerformed(boolean payLater) {
		this.payLater = payLater;
		dlgOkAction();
	}

	/**
	 * An empty list is rejected first. Deferred payment needs the firm to allow it and invoicing
	 * to be enabled; it creates the invoice with "P" and no limit, then prints it. Immediate
	 * payment checks the total with VAT against the configured limit, creates the invoice with "H"
	 * and that limit, prints it, and then opens the payment voucher.
	 */
	@Override
	public boolean doSave() throws Exception {
		if (dls.isEmpty()) {
			return TngSwing.msgNovalid(Nat.x("Nie je zvolený žiaden dodací list"));
		}
		if (payLater) {
			if (!zakaznik.firma.canOdlozenaPlatba()) {
				return TngSwing.msgNovalid(Nat.x("Firma %1 nemá povolenú faktúru na odloženú platbu", zakaznik.firma.toString()));
			}
			if (Duplicates.isFaDisabled()) {
				return TngSwing.msgNovalid(Nat.x("V konfigurácii fakturácie nie je povolená tlač faktúry"));
			}

			Faktura fa = createFaktura("P", null);
			PanelFakturaPrint.runModal(api, fa);
			return true;
		}

		// --- hotova uhrada faktúry
		BigDecimal suma = jSumasd.getBigDecimal();
		BigDecimal limit = KasaShare.config.limitFakturaUhrada;
		// The check uses the absolute value, so a negative total with a large magnitude is refused
		// as well.
		if (KasaUtilities.isAbsSumaAbove(suma, limit)) {
			return TngSwing.msgNovalid(Nat.x("Absolútna hodnota sumy úhrady je vyššia ako %1", TngUtilities.price(limit)));
		}
		// vystavenie faktúry
		Faktura fa = createFaktura("H", limit);
		PanelFakturaPrint.runModal(api, fa);
		// vystavenie úhrady faktúry
		createUhradaFaktury(fa);
		return true;
	}

	/**
	 * A note whose xx is already listed is not reloaded; the table jumps to its row instead. A new
	 * note must pass dlCheck and belong to the customer's firm before it is appended, the view
	 * moves to the last row and the totals are recalculated. Errors are shown rather than thrown,
	 * and the finally block always clears the wait cursor.
	 */
	private void addDlByXx(String sklxx) {
		try {
			TngWaitCursor.setOn();
			int r = findDlInDls(sklxx);
			if (r >= 0) {
				jTable.toRow(r);
				DodlistBase d = dls.get(r);
				TngSwing.msgNovalid(Nat.x("Dodací list %1 už je v zozname", d.doklad));
				return;
			}
			Dodlist dl = new Dodlist();
			dl.load(api, sklxx);
			if (!dlCheck(dl)) {
				return;
			}
			if (!dl.kodFirma.equals(zakaznik.firma.kodFirma)) {
				String f = dl.getFirmaInfoLazySafe();
				TngSwing.msgNovalid(Nat.x("Dodací list %1 je na firmu %2", dl.doklad, f));
				return;
			}

			DodlistBase db = dl.createDodlistBase();
			dls.add(db);
			jTable.refreshAndLastRow();
			this.updateInfo();

		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		} finally {
			TngWaitCursor.setOff();
		}
	}

	/**
	 * Linear scan by xx; the returned index is a position in dls, which is also the table row the
	 * model maps to it, or -1 if not found.
	 */
	private int findDlInDls(String sklxx) {
		for (int i = 0; i < dls.size(); i++) {
			DodlistBase db = dls.get(i);
			if (sklxx.equals(db.xx)) {
				return i;
			}
		}
		return -1; // nenajdene
	}

	/**
	 * Static variant used by runModal before any panel exists. It returns null when dlCheck fails,
	 * and by then the warning has already been shown.
	 */
	private static Dodlist findDlBeforeCreate(Api api, String sklxx) throws Exception {
		try {
			TngWaitCursor.setOn();
			Dodlist dl = new Dodlist();
			dl.load(api, sklxx);
			if (dlCheck(dl)) {
				return dl;
			}
			return null;
		} finally {
			TngWaitCursor.setOff();
		}
	}

	/**
	 * Checks in order: the note exists, its currency is known, its currency equals the home
	 * currency, and no tax document (ddtyp) exists for it yet. The first failing check shows its
	 * message and returns that message call's result.
	 */
	private static boolean dlCheck(Dodlist dl) {
		if (!dl.exists) {
			return TngSwing.msgWarning(Nat.x("Dodací list %1 neexistuje", dl.xx));
		}
		// --- kontrola meny
		String currencyHome = KasaUtilities.getCurrencyCode();
		String mena = dl.mena;
		if (mena == null) {
			return TngSwing.msgNovalid(Nat.x("Dodací list %1 nemá známu peňažnú menu", dl.doklad));
		}
		if (!currencyHome.equals(mena)) {
			return TngSwing.msgNovalid(Nat.x("Dodací list %1 je v cudzej mene", dl.doklad));
		}

		// --- ak má DL vytvorený doklad, tak ho nejde pridať
		if (dl.ddtyp != null) {
			return TngSwing.msgNovalid(Nat.x("Dodací list %1 už má daňový doklad", dl.doklad));
		}

		return true;
	}

	/**
	 * These indices place each column in the column array and each value in the row, so both must
	 * follow the same order.
	 */
	private static final int IDX_DATUM = 0;
	private static final int IDX_DOKLAD = 1;
	private static final int IDX_SUMABD = 2;
	private static final int IDX_SUMASD = 3;
	private static final int IDX_POBOCKA = 4;
	private static final int IDX_XP = 5;
	private static final int COLUMNS = 6;

	private void initTableModel() throws Exception {
		TngColumn c[] = new TngColumn[COLUMNS];
		c[IDX_DATUM] = new TngColumn(Nat.x("Dátum"), "datum", new TngVisualizerDate()).setFixedWidth(86);
		c[IDX_DOKLAD] = new TngColumn(Nat.x("Doklad"), "doklad");
		c[IDX_SUMABD] = new TngColumn(Nat.x("Suma bez DPH"), "sumabd", new TngVisualizerCena()).setFixedWidth(110);
		c[IDX_SUMASD] = new TngColumn(Nat.x("Suma s DPH"), "sumasd", new TngVisualizerCena()).setFixedWidth(110);
		c[IDX_POBOCKA] = new TngColumn(Nat.x("Pobočka"), "pobocka").setFixedWidth(76);
		c[IDX_XP] = new TngColumn(Nat.x("Predajňa"), "xp").setFixedWidth(74);

		// The model keeps no copy of the data: prepareData reports the current list size and
		// getRowValues reads each row straight from dls by its internal row index.
		TngTableModel tm = new TngTableModel() {
			@Override
			protected int prepareData() throws Exception {
				return dls.size();
			}

			@Override
			protected void getRowValues(TngTableRow r) {
				DodlistBase db = dls.get(r.getInternalRow());
				r.values[IDX_DATUM] = db.datum;
				r.values[IDX_DOKLAD] = db.doklad;
				r.values[IDX_SUMABD] = db.sumabd;
				r.values[IDX_SUMASD] = db.sumasd;
				r.values[IDX_POBOCKA] = db.pobocka;
				r.values[IDX_XP] = db.xp;
			}
		};
		tm.setColumns(c);
		jTable.setModel(tm);
	}

	/**
	 * Uses the selected row directly as the index into dls; nothing happens when no row is
	 * selected.
	 */
	private void viewDl() {
		int r = jTable.getSelectedRow();
		if (r < 0) {
			return;
		}
		DodlistBase db = dls.get(r);
		String selectedXx = db.xx;
		PanelDodlistView.runModal(selectedXx);
	}

	/**
	 * After confirmation the note is removed and the totals recalculated. The selection is then
	 * put back at the same index, so the note that followed the deleted one becomes selected.
	 */
	private void deleteDl() {
		int r = jTable.getSelectedRow();
		if (r < 0) {
			return;
		}
		DodlistBase db = dls.get(r);
		if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte odstrániť zo zoznamu dodací list %1?", db.doklad))) {
			return;
		}

		dls.remove(db);
		updateInfo();
		jTable.refreshDataOnly();
		jTable.setRow(r);
	}

	/**
	 * Sums both amounts over the list. For example, notes of 10.00/12.00 and 5.50/6.60 give count
	 * 2 and totals 15.50 and 18.60, and an empty list gives 0. doSave later reads jSumasd for the
	 * limit check.
	 */
	private void updateInfo() {
		jPocet.setInteger(dls.size());
		BigDecimal totalbd = BigDecimal.ZERO;
		BigDecimal totalsd = BigDecimal.ZERO;
		for (DodlistBase db : dls) {
			totalbd = totalbd.add(db.sumabd);
			totalsd = totalsd.add(db.sumasd);
		}
		jSumabd.setBigDecimal(totalbd);
		jSumasd.setBigDecimal(totalsd);
	}

	/**
	 * Only a barcode that decodes to a document of the SKL module is accepted; any other barcode,
	 * and all non-barcode input, shows the warning.
	 */
	@Override
	public void codeReaded(String code, boolean isBarcode) {
		if (isBarcode) {
			BarcodeDocument bd = BarcodeDocument.createFromBarcode(code);
			if (bd != null && bd.isModuleSkl()) {
				addDlByXx(bd.id);
				return;
			}
		}
		TngSwing.msgWarning(Nat.x("V tomto okne je možné použiť len čiarový kód dokumentu SKL"));
	}

	/**
	 * Builds a voucher of type 'F' from the invoice's identifiers and amount. The VAT breakdown is
	 * loaded and recalculated only when Etrzby requires it. Exceptions are shown and not rethrown,
	 * so doSave still returns true once the invoice exists.
	 */
	private void createUhradaFaktury(Faktura fa) {
		try {
			Voucher voucher = new Voucher();
			voucher.typdokladu = 'F';
			voucher.setZakaznik(zakaznik);
			voucher.faktxx = fa.xx;
			voucher.faktvs = fa.vs;
			voucher.faktss = fa.ss;
			voucher.faktucet = fa.ucet;
			voucher.faktura = fa.faktura;
			voucher.suma = fa.suma;

			if (Etrzby.needRozpisDphUhradyFa()) {
				List<FiskalVat> vats = Faktura.loadVatsFromFavrozuct(api, fa.xx);
				Etrzby.recalcVatsUhradyFa(voucher, vats);
			}
			PanelUhradaFakturyUloz.runModalNew(voucher, true);

		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		}
	}

	private static boolean checkFirma(Firma firma) {
		if (!firma.checkFirma()) {
			return false;
		}
		return true;
	}

	/**
	 * Opening the dialog requires the sales permission of the current cashier.
	 */
	private static boolean isPossible() {
		return KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ);
	}

	/**
	 * Caches the invoice per panel. Once the server has returned faxx, a repeated save reuses it
	 * instead of creating a second invoice, and an invoice that has already loaded is returned
	 * without going to the server.
	 */
	private String faxx = null;
	Faktura fa = new Faktura();

	/**
	 * The server call gets the configured store and shop codes, the payment type, the limit and
	 * the notes' xx values joined by commas, for example "A,B". The new invoice is then loaded,
	 * and if it cannot be found an exception is thrown so that printing and payment do not go
	 * ahead.
	 */
	private Faktura createFaktura(String spuhrady, BigDecimal limit) throws Exception {
		if (fa.exists) {
			return fa;
		}

		try {
			TngWaitCursor.setOn();
			if (faxx == null) {
				String store = KasaShare.config.sklad;
				String xp = KasaShare.config.predajnaKod;
				StringJoiner dlsxx = new StringJoiner(",");
				for (DodlistBase db : dls) {
					dlsxx.add(db.xx);
				}
				faxx = ApiPckasa.createFavFromDls(api, store, xp, spuhrady, limit, dlsxx.toString());
			}
			fa.load(api, faxx);
			if (!fa.exists) {
				throw new Exception(Nat.x("Práve vytvorená faktúra %1 už neexistuje", faxx));
			}
			return fa;
		} finally {
			TngWaitCursor.setOff();
		}
	}

	/**
	 * Entry point for an already known customer; it still passes through the firm choice dialog
	 * below.
	 */
	public static boolean runModal(Zakaznik zakaznik) {
		return runModal(null, zakaznik);
	}

	/**
	 * Entry point for a scanned or typed delivery note; the firm is taken from that note.
	 */
	public static boolean runModal(String sklxx) {
		return runModal(sklxx, null);
	}

	/**
	 * Returns false on missing permission, missing Api, any cancelled or failed step, or an
	 * exception; otherwise it returns the dialog's result.
	 */
	private static boolean runModal(String sklxx, Zakaznik zakaznik) {
		try {
			if (!isPossible()) {
				return false;
			}
			Api api = KasaUtilities.getApiOrWarning(Nat.x("Teraz nie je možné uhradiť dodací list"));
			if (api == null) {
				return false;
			}

			List<DodlistBase> dls; // zoznam dodacich listov

			if (sklxx != null) {
				// --- zadany konkretny DL, firma sa nacita z neho
				Dodlist dl = findDlBeforeCreate(api, sklxx);
				if (dl == null) {
					return false;
				}
				Firma firma = new Firma();
				// The firm is loaded from the local connection by the note's firm code, with no
				// branch argument.
				firma.load(KasaShare.connectionLocal, dl.kodFirma, null);
				if (!checkFirma(firma)) {
					return false;
				}
				zakaznik = new Zakaznik();
				zakaznik.firma = firma;
				dls = new ArrayList<DodlistBase>();
				dls.add(dl.createDodlistBase());
			} else {
				// --- firma zvolena, bude hladat DL na danu firmu
				zakaznik = PanelFirma.chooseZakaznikCopy(zakaznik, Nat.x("Výber firmy pre úhradu dodacích listov"));
				if (zakaznik == null) {
					return false;
				}
				Firma firma = zakaznik.firma;
				// --- pri zvolenej pobocke nacitat firmu nanovo
				if (!TngUtilities.isEmpty(firma.kodPobocka)) {
					firma.load(KasaShare.connectionLocal, firma.kodFirma, null);
				}
				if (!checkFirma(firma)) {
					return false;
				}

				// The selection dialog supplies the starting list, and null means it was
				// cancelled.
				dls = PanelDodlistySelect.runModal(firma);
				if (dls == null) {
					return false;
				}
			}

			PanelUhradaDodlisty p = new PanelUhradaDodlisty();
			p.setData(api, dls, zakaznik);
			return WindowDialog.runModal(p, 16);

		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
			return false;
		} finally {
			// Runs in every outcome, whether the dialog succeeded, was cancelled or failed with an
			// error.
			DisplayUtilities.idle();
		}
	}
}
