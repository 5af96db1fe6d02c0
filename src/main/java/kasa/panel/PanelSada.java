/*
 * Edits a set: a master voucher item and its subitems, shown as a table of goods with a per-set
 * quantity. runModal builds the panel and calls setData, which loads the group's undeleted
 * subitems into sadaItems, dividing each total quantity by the set count. The user adds goods by
 * barcode field, reader, price list or hotkeys, and can change a row's quantity or delete it;
 * jSuma previews the total from temporary items. doSave validates the head fields, then
 * updateItemsToVoucher multiplies each per-set quantity by the count and writes it back.
 * Afterwards doSave recalculates the voucher and reloads the group, and the changed flag becomes
 * the result of runModal.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import kasa.BarcodeItem;
import kasa.Hotkey;
import kasa.HotkeyCommand;
import kasa.Kasa;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherItemGroup;
import kasa.VoucherTovar;
import kasa.WindowDialog;
import kasa.device.Readers;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngUtilities;
import kasa.swing.Icons;
import kasa.swing.KeyListenerPressed;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldInteger;
import kasa.swing.component.TngTextFieldUpperCase;
import kasa.swing.table.TngTable;
import kasa.swing.table.TngTableModel;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerMnozstvo;

public class PanelSada extends TngPanel implements ReadersListener {
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	private final GridBagLayout gridBagLayout2 = new GridBagLayout();
	private final GridBagLayout gridBagLayout3 = new GridBagLayout();
	private final JPanel jPanelHead = new JPanel();
	private final JPanel jPanelTools = new JPanel();
	private final TngTextFieldInteger jPocet = new TngTextFieldInteger();
	private final TngTextField jNazov = new TngTextField(200);
	private final TngTextFieldUpperCase jVyrcislo = new TngTextFieldUpperCase(30);
	private final ToolsButtonDefault buttonPocet = new ToolsButtonDefault();
	private final ToolsButtonDefault buttonNazov = new ToolsButtonDefault();
	private final ToolsButtonDefault buttonVyrcislo = new ToolsButtonDefault();
	private final TngLabel jLabelBarcode = new TngLabel();
	private final TngTextField jBarcode = new TngTextField();
	private final ToolsButtonDefault jAdd = new ToolsButtonDefault();
	private final ToolsButtonDefault jCennik = new ToolsButtonDefault();
	private final ToolsButtonDefault jRychleKlavesy = new ToolsButtonDefault();
	private final ToolsButtonDefault jMnozstvo = new ToolsButtonDefault();
	private final ToolsButtonDefault jDelete = new ToolsButtonDefault();
	private final ToolsButtonDefault jSuma = new ToolsButtonDefault();
	private final TngTable jTable = new TngTable();
	private final TngScrollPane jScrollPane = new TngScrollPane();

	/**
	 * Positions in each row's values array and in the column array; initTableModel and
	 * getRowValues both index by these, and COLUMNS sizes the array, so all must stay in step.
	 */
	private static final int IDX_KOD = 0;
	private static final int IDX_NAZOV = 1;
	private static final int IDX_MN = 2;
	private static final int IDX_MJ = 3;
	private static final int COLUMNS = 4;

	/**
	 * Private, so panels come only from runModal, which must call setData before the dialog opens
	 * so voucher and vig are set before any action runs.
	 */
	private PanelSada() throws Exception {
		jbInit();
	}

	/**
	 * Builds three nested grid layouts: a head with name, serial number and count, a tools row
	 * with the barcode field and action buttons, and the table taking the remaining space.
	 */
	private void jbInit() throws Exception {
		setLayout(gridBagLayout1);
		setTitle(Nat.x("Sada"));

		jPanelHead.setLayout(gridBagLayout2);
		jPanelHead.setOpaque(false);

		jPanelTools.setLayout(gridBagLayout3);
		jPanelTools.setOpaque(false);
		jLabelBarcode.setText(Nat.x("Čiarový kód"));

		buttonPocet.setText(Nat.x("Počet"));
		buttonPocet.setHitKey(KeyEvent.VK_F3);

		buttonNazov.setText(Nat.x("Názov"));
		buttonNazov.setHitKey(KeyEvent.VK_F9);

		buttonVyrcislo.setText(Nat.x("Sériové číslo"));
		buttonVyrcislo.setHitKey(KeyEvent.VK_F4);
		jScrollPane.getViewport().add(jTable, null);
		// Column 0 holds the buttons that open editors for the read-only fields in column 1, so
		// these values change only through those dialogs.
		jPanelHead.add(buttonNazov,		new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 10), 0, 0));
		jPanelHead.add(jNazov,			new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		jPanelHead.add(buttonVyrcislo,	new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 10), 0, 0));
		jPanelHead.add(jVyrcislo,		new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		jPanelHead.add(buttonPocet,		new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
		jPanelHead.add(jPocet,			new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
        jPanelTools.add(jLabelBarcode,		new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        jPanelTools.add(jBarcode,			new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        jPanelTools.add(jAdd,         		new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelTools.add(jCennik,       		new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelTools.add(jRychleKlavesy,		new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelTools.add(jMnozstvo,      	new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelTools.add(jDelete,      	 	new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelTools.add(jSuma,      		new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		
        add(jPanelHead,		new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        add(jPanelTools,	new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
		add(jScrollPane,	new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        jBarcode.addActionListener(e -> jBarcode_actionPerformed());
        // Key presses in the barcode field are passed to the table's handler, since the table
        // itself is made non-focusable below and would not receive them.
        jBarcode.addKeyListener(new KeyListenerPressed(this.jTable::listenerKeyPressed));	
        jAdd.setIcon(Icons.getIcon("add.png"));
        jAdd.setHitKeyText("Enter");
        jAdd.setHorizontalAlignment(SwingConstants.CENTER);
        jAdd.addActionListener(e -> this.jAdd_actionPerformed());
        
        jCennik.setIcon(Icons.getIcon("filter.png"));
        jCennik.setHitKey(KeyEvent.VK_F5);
        jCennik.setHorizontalAlignment(SwingConstants.CENTER);
        jCennik.addActionListener(e -> this.jCennik_actionPerformed());

        jRychleKlavesy.setIcon(Icons.getIcon("rychle_klavesy.png"));
        jRychleKlavesy.setHitKey(KeyEvent.VK_F6);
        jRychleKlavesy.setHorizontalAlignment(SwingConstants.CENTER);
        jRychleKlavesy.addActionListener(e -> this.jRychleKlavesy_actionPerformed());
        
        jMnozstvo.setIcon(Icons.getIcon("edit.png"));
        jMnozstvo.setHitKey(KeyEvent.VK_F7);
        jMnozstvo.setHorizontalAlignment(SwingConstants.CENTER);
        jMnozstvo.addActionListener(e -> this.jMnozstvo_actionPerformed());
        
        jDelete.setIcon(Icons.getIcon("delete.png"));
        jDelete.setHitKey(KeyEvent.VK_F8);
        jDelete.setHorizontalAlignment(SwingConstants.CENTER);
        jDelete.addActionListener(e -> this.jDelete_actionPerformed());
        
        jSuma.setIcon(Icons.getIcon("icon_money.png"));
        jSuma.setHitKey(KeyEvent.VK_F10);
        jSuma.setHorizontalAlignment(SwingConstants.CENTER);
        jSuma.addActionListener(e -> this.jSuma_actionPerformed());
        
        buttonPocet.setHorizontalAlignment(SwingConstants.RIGHT);
        buttonPocet.setMargin(new Insets(0, 20, 0, 10));
        buttonPocet.addActionListener(e -> this.buttonPocet_actionPerformed());
        buttonNazov.setHorizontalAlignment(SwingConstants.RIGHT);
        buttonNazov.setMargin(new Insets(0, 20, 0, 10));
        buttonNazov.addActionListener(e -> this.buttonNazov_actionPerformed());
        buttonVyrcislo.setHorizontalAlignment(SwingConstants.RIGHT);
        buttonVyrcislo.setMargin(new Insets(0, 20, 0, 10));
        buttonVyrcislo.addActionListener(e -> this.buttonVyrcislo_actionPerformed());

        // Enter keeps focus in the barcode field, and each insert requests focus back there, so
        // codes can be typed one after another.
        jBarcode.setColumns(16);
        jBarcode.suppressActionOnLostFocus();
        jBarcode.enterNotTransferFocus();

        jPocet.setReadOnly(true);
        jNazov.setReadOnly(true);
        jVyrcislo.setReadOnly(true);
        jPocet.setColumns(10);
        // The count starts at 1 until setData replaces it with the master item's quantity.
        jPocet.setInteger(1);
		
        jTable.setRowMarkable(false);
        jTable.setFocusable(false);
        jTable.setSettingName(this);
        jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        initTableModel();
        
        setOptimalSize();
	}

    /**
     * The model reads sadaItems live: prepareData returns the list size and getRowValues maps each
     * internal row to its item, so list changes appear only after a table refresh.
     */
    private void initTableModel() throws Exception {
    	TngColumn[] c = new TngColumn[COLUMNS];
        c[IDX_KOD] = new TngColumn(Nat.x("Kód"), "kod").setFixedWidth(180);
        c[IDX_NAZOV] = new TngColumn(Nat.x("Názov"), "nazov");
        c[IDX_MN] = new TngColumn(Nat.x("Množstvo"), "mn", new TngVisualizerMnozstvo()).setFixedWidth(80);
        c[IDX_MJ] = new TngColumn(Nat.x("Mj")      , "mj").setFixedWidth(40);
        TngTableModel tm = new TngTableModel() {
			@Override
			protected int prepareData() throws Exception {
	        	return PanelSada.this.sadaItems.size();
			}
			@Override
			protected void getRowValues(TngTableRow r) {
				SadaItem item = PanelSada.this.sadaItems.get(r.getInternalRow());
				r.values[IDX_KOD]		= item.tovar.kod;
				r.values[IDX_NAZOV]		= item.tovar.nazov;
				// Shows the quantity for one set, not the total written to the voucher, which is
				// this value times the count.
				r.values[IDX_MN]		= item.mnJedn;
				r.values[IDX_MJ]		= item.tovar.mj;
			}
        };
        tm.setColumns(c);
        jTable.setModel(tm);
    }

	@Override
	public void codeReaded(String code, boolean isBarcode) {
		if (isBarcode) {
			jBarcode.setEmpty();
			insertBarcode(code);
		} else {
			Readers.showMsgUnusedCode(code);
		}
	}
	
    private void jAdd_actionPerformed() {
    	insertBarcode(jBarcode.getText());
    }
    
    /**
     * Any text in the barcode field is passed to the price list as a filter, with empty text
     * becoming null. A null result means nothing was picked; otherwise the quantity dialog runs
     * before the item is added.
     */
    private void jCennik_actionPerformed() {
    	String ean = TngUtilities.emptyToNull(jBarcode.getText());
    	String kod = KasaUtilities.cennik(voucher, ean, true);
    	if (kod == null) {
    		return;
    	}
    	insertCodeWithQuantity(kod);
    }

    /**
     * Runs the hotkey's commands in order. A code command adds the goods with quantity 1 and no
     * dialog, and sets the flag when the insert succeeds. A later quantity command overwrites the
     * last row's per-set quantity and clears the flag, so only the first quantity after a code
     * applies. For example, code A, quantity 2, quantity 5 leaves A at 2. Discount commands are
     * skipped; other commands only raise a warning.
     */
    private void jRychleKlavesy_actionPerformed() {
    	Hotkey hotkey = Kasa.getPanelPredaj().jPanelControl.showHotkeyChooser(null);
    	if (hotkey == null) {
    		return;
    	}

    	if (hotkey.hasPrikazy()) {
    		boolean changeQuantityLater = false;
    		for (int i = 0; i < hotkey.commands.size(); i++) {
    			HotkeyCommand cmd = hotkey.commands.get(i);
    			if (cmd.isKod()) {
    				if (this.insertCodeWithoutQuantity(cmd.getKod())) {
    					changeQuantityLater = true;
    				}
    			} else if (cmd.isMn()) {
    				if (changeQuantityLater) {
    					SadaItem item = sadaItems.get(sadaItems.size() - 1);
    					item.mnJedn = cmd.getMn();
    				}
    				changeQuantityLater = false;
    			} else if (cmd.isZlava()) {
    				// ignoruj
    			} else {
    				TngSwing.msgWarning(Nat.x("Rýchly kláves %1 obsahuje nepodporovaný príkaz %2", hotkey.name, cmd.toString()));
    			}
    		}
    	} else if (hotkey.hasVzorky()) {
        	// Hotkeys with samples instead open a sample chooser, whose chosen code goes through
        	// the quantity dialog like a price-list pick.
        	String kod = Kasa.getPanelPredaj().jPanelControl.showVzorkovnikChooser(hotkey);
        	if (kod == null) {
        		return;
        	}
        	insertCodeWithQuantity(kod);
    	}
    	// Needed because quantity commands change mnJedn directly, which no insert refresh would
    	// show.
    	jTable.refreshAndLastRow();
    }

    /**
     * Changes the quantity of the selected row; with no selection (-1) or a cancelled dialog
     * nothing changes, and the same row is selected again after the refresh.
     */
    private void jMnozstvo_actionPerformed() {
    	int r = jTable.getSelectedRow();
    	if (r >= 0) {
    		SadaItem item = sadaItems.get(r);
    		if (!changeMnozstvo(item)) {
    			return;
    		}
    		jTable.refreshDataOnly();
    		jTable.setRow(r);
    	}
    }
    
    /**
     * Rows that came from the voucher are remembered so that saving can mark them deleted; new
     * rows are simply dropped. Reselecting index r puts the cursor on the row that moved into the
     * gap.
     */
    private void jDelete_actionPerformed() {
    	int r = jTable.getSelectedRow();
    	if (r >= 0) {
    		SadaItem item = sadaItems.remove(r);
    		if (item.viOrig != null) {
    			removedVoucherItems.add(item.viOrig);
    		}
    		jTable.refreshDataOnly();
    		jTable.setRow(r);
    	}
    }
    
    /**
     * Previews the set total without changing the voucher. Each row becomes a voucher item with
     * quantity count × per-set quantity; for example, count 3 and 0.5 per set gives 1.5. New rows
     * get fresh items in the voucher's price group. Existing rows work on copy() of viOrig, so the
     * quantity change is applied to the copy rather than to the original.
     */
    private void jSuma_actionPerformed() {
    	TngWaitCursor.setOn();
    	try {
    		int pocet = jPocet.getInteger();
    		BigDecimal multiplier = new BigDecimal(pocet);

        	List<VoucherItem> itemsForCalcSuma = new ArrayList<>();
        	for (int i = 0; i < sadaItems.size(); i++) {
        		SadaItem si = sadaItems.get(i);
        		BigDecimal mnozstvo = multiplier.multiply(si.mnJedn);
        		VoucherItem vi;
        		if (si.viOrig == null) {
        			vi = new VoucherItem(si.tovar, mnozstvo, voucher.censkup);
        		} else {
        			vi = si.viOrig.copy();
        			vi.blokTyp = '~';
        			if (mnozstvo.compareTo(vi.mnozstvo) != 0) {
        				vi.changeMnozstvo(mnozstvo);
        			}
        		}
        		itemsForCalcSuma.add(vi);
        	}

        	BigDecimal suma = Voucher.calcOwnItemsSuma(itemsForCalcSuma, voucher);
			TngSwing.msgInfo(Nat.x("Celková suma sady je %1", TngUtilities.numberToString(suma)));
    	} catch (Throwable e) {
    		TngSwing.exceptionShow(e);
    	} finally {
    		TngWaitCursor.setOff();
    	}
    }
    
    private void buttonPocet_actionPerformed() {
    	// A result of 0 leaves the current count as it is.
    	int pocet = PanelPocet.runModal(jPocet.getInteger());
    	if (pocet == 0) {
    		return;
    	}
		jPocet.setInteger(pocet);
    }

    private void buttonNazov_actionPerformed() {
    	PanelNazov p = new PanelNazov();
    	p.setData(jNazov.getText(), true);
    	// The name is replaced only when the dialog returns true.
    	if (!WindowDialog.runModal(p, 19)) {
    		return;
    	}
    	jNazov.setText(p.getNazov());
    }

    private void buttonVyrcislo_actionPerformed() {
    	// The AtomicReference carries the current text into the dialog and the edited value back
    	// out; it is applied only when the dialog returns true.
    	AtomicReference<String> vyrcislo = new AtomicReference<>(jVyrcislo.getText());
    	if (!PanelVyrcislo.runModal(vyrcislo, false, null)) {
    		return;
    	}
    	jVyrcislo.setText(vyrcislo.get());
    }

    private void jBarcode_actionPerformed() {
    	insertBarcode(jBarcode.getText());
    }

    /**
     * Returns true when a row was added. Empty input shows a prompt, and an unknown code, a failed
     * sale check or an invalid package count return false. Any Throwable is shown and gives false,
     * and focus always returns to the barcode field.
     */
    private boolean insertBarcode(String barcode) {
    	try {
        	if (barcode.isEmpty()) {
        		TngSwing.msgNovalid(Nat.x("Zadajte čiarový kód"));
        		return false;
        	}

        	SadaItem item = createItemByBarcode(barcode);
        	if (item == null) {
        		return false;
        	}

        	addItemAndRefresh(item);
    		return true;
    	} catch (Throwable e) {
    		TngSwing.exceptionShow(e);
    		return false;
    	} finally {
    		jBarcode.requestFocusInWindow();
    	}
    }

    private boolean insertCodeWithoutQuantity(String code) {
    	return insertCode(code, false);
    }
    
    private boolean insertCodeWithQuantity(String code) {
    	return insertCode(code, true);
    }
    
    /**
     * With withQuantity the quantity dialog runs before the row is added, and cancelling it
     * discards the item. Errors are shown and return false, as in insertBarcode.
     */
    private boolean insertCode(String code, boolean withQuantity) {
    	try {
        	SadaItem item = createItemByCode(code);
        	if (item == null) {
        		return false;
        	}

        	if (withQuantity) {
        		if (!changeMnozstvo(item)) {
        			return false;
        		}
        	}

        	addItemAndRefresh(item);
    		return true;
    	} catch (Throwable e) {
    		TngSwing.exceptionShow(e);
    		return false;
    	} finally {
    		jBarcode.requestFocusInWindow();
    	}
    }
    
    /**
     * The first row names the set if the name is still empty. The table is then refreshed to
     * select the new last row, and the barcode field is cleared for the next code.
     */
    private void addItemAndRefresh(SadaItem item) {
    	if (sadaItems.isEmpty() && jNazov.isEmpty()) {
    		jNazov.setText(item.tovar.getNazov(false));
    	}
    	sadaItems.add(item);
    	jTable.refreshAndLastRow();
		jBarcode.setEmpty();
    }
    
    /**
     * Finds the barcode, then loads its goods and checks they can be sold, returning null on
     * either failure. The quantity is the barcode's own amount at 3 decimals if it has one. A
     * package barcode uses the goods' package size, so a package of 12 gives 12, but a size of 0
     * gives a warning and null. Otherwise the quantity is 1.
     */
    private SadaItem createItemByBarcode(String barcode) throws Exception {
    	BarcodeItem bi = KasaUtilities.findBarcode(barcode, voucher);
    	if (bi == null) {
    		return null;
    	}
    	String kod = bi.getTovar();

    	VoucherTovar t = new VoucherTovar();
        if (!t.loadAndCheckForPredaj(kod)) {
            return null;
        }

        BigDecimal mn = BigDecimal.ONE; 
        if (bi.hasAmount()) {
        	mn = bi.getAmount(3);
        } else if (bi.isBalenie()) {
        	if (t.balenie == 0) {
           		TngSwing.msgWarning(Nat.x(
           				"Položka %1 nemá zadaný počet kusov v balení, preto nie je možný predaj na balenia", kod));
        		return null;
        	}
        	mn = new BigDecimal(t.balenie);
        }

        return new SadaItem(t, mn);
    }
	
    /**
     * Loads and sale-checks the goods by code; every row added this way starts with per-set
     * quantity 1.
     */
    private SadaItem createItemByCode(String kod) throws Exception {
    	VoucherTovar t = new VoucherTovar();
        if (!t.loadAndCheckForPredaj(kod)) {
            return null;
        }
        return new SadaItem(t, BigDecimal.ONE);
    }
    
    /**
     * A temporary voucher item with an empty price group only carries the goods and current
     * quantity into the dialog. A null result means cancel and leaves the item unchanged.
     */
    private boolean changeMnozstvo(SadaItem item) {
    	VoucherItem vi = new VoucherItem(item.tovar, item.mnJedn, "");
    	BigDecimal mn = PanelMnozstvo.runModal(vi);
    	if (mn == null) {
    		return false;
    	}
    	item.mnJedn = mn;
    	return true;
    }
    
    /**
     * One table row. tovar is the goods, and mnJedn is the quantity for a single set. viOrig is
     * the existing subitem the row came from, or null for rows added in this dialog.
     */
    private static class SadaItem {
    	final VoucherTovar tovar;
    	final VoucherItem viOrig;
    	BigDecimal mnJedn;	// viOrig.mnozstvo / pocet sad

    	/** nova polozka sady */
		private SadaItem(VoucherTovar tovar, BigDecimal mnJedn) {
			viOrig = null;
			this.tovar = tovar;
			this.mnJedn = mnJedn;
		}
		
		/** existujuca polozka dokladu */
		private SadaItem(VoucherItem vi, BigDecimal divider) {
			viOrig = vi;
			this.tovar = vi.tovar;
			BigDecimal mn = vi.mnozstvo.divide(divider, 3, RoundingMode.HALF_UP);
			this.mnJedn = TngUtilities.trimDecimals(mn, 0, 3);
		}
    }

	//- Edit Data --------------------------------------------------------------
	
	private final ArrayList<SadaItem> sadaItems = new ArrayList<>();
	/**
	 * Original subitems deleted in this dialog; they are marked deleted only when the set is
	 * saved.
	 */
	private final ArrayList<VoucherItem> removedVoucherItems = new ArrayList<>();
	/**
	 * Set once doSave passes validation and starts writing; it is the result of runModal and
	 * blocks a second save.
	 */
	private boolean changed;
	private Voucher voucher;
	private VoucherItemGroup vig;
	
	/**
	 * The count shown is the master quantity's intValue, so any fraction is dropped, but each
	 * subitem is divided by the untruncated value. Subitems already marked deleted are not shown,
	 * and both lists are cleared first so the panel can be loaded again.
	 */
	private void setData(Voucher voucher, VoucherItemGroup vig) {
		changed = false;
		this.voucher = voucher;
		this.vig = vig;
		BigDecimal pocet = vig.viMaster.mnozstvo;
		jPocet.setInteger(pocet.intValue());
		jNazov.setText(vig.viMaster.znazov);
		jVyrcislo.setText(vig.viMaster.vyrcislo);
		sadaItems.clear();
		removedVoucherItems.clear();
		for (int i = 0; i < vig.subitems.size(); i++) {
			VoucherItem vi = vig.subitems.get(i);
			if (!vi.zmazany) {
				sadaItems.add(new SadaItem(vi, pocet));
			}
		}
		jTable.refreshAndLastRow();
	}

	@Override
	public boolean doSave() throws Exception {
		if (!jBarcode.isEmpty()) {
			insertBarcode(jBarcode.getText());
			return false;
		}

		if (changed) {
			return TngSwing.msgNovalid(Nat.x("Pri ukladaní sady došlo k chybe"));
		}

		if (jNazov.isEmpty()) {
		    return TngSwing.msgNovalid(Nat.x("Zadajte názov sady"), jNazov);
		}

		int pocet = jPocet.getInteger();
		if (pocet == 0) {
			return TngSwing.msgNovalid(Nat.x("Zadajte počet"), jBarcode);
		}

		String vyrcislo = TngUtilities.emptyToNull(jVyrcislo.getText());
		if (KasaShare.config.povinneVyrcisloSady && vyrcislo == null) {
			return TngSwing.msgNovalid(Nat.x("Zadajte sériové číslo sady"), jBarcode);
		}

		if (sadaItems.isEmpty()) {
			return TngSwing.msgNovalid(Nat.x("Sada neobsahuje žiadnu položku"), jBarcode);
		}
		BigDecimal multiplier = new BigDecimal(pocet);
		String nazov = TngUtilities.emptyToNull(jNazov.getText());

		// Set before writing, so if the update fails partway a later save attempt is refused
		// rather than applied twice.
		changed = true;
		updateItemsToVoucher(multiplier, nazov, vyrcislo);

		// Runs after the write so prices are calculated for the new and changed items before the
		// group is reloaded from the voucher.
		voucher.recalcCenyUnknown(KasaShare.connectionLocal);
		vig.reload(voucher, vig.rowMaster);
		return true;
	}

	/**
	 * The master receives the count, name and serial number, and serial tracking follows the
	 * configuration. New rows are inserted, in table order, right after the group's last existing
	 * subitem. Existing rows get quantity count × per-set quantity. Removed originals are only
	 * flagged deleted and stay in the voucher.
	 */
	private void updateItemsToVoucher(BigDecimal multiplier, String nazov, String vyrcislo) {
		String predavac = vig.viMaster.predavac;
		// With the master at row 5 and three subitems, row is 8 and the first new item goes to 9.
		// With no subitems, row equals the master's row, so the master is inserted there and new
		// items follow it.
		int row = vig.rowMaster + vig.subitems.size();

		vig.viMaster.mnozstvo = multiplier;
		vig.viMaster.znazov = nazov;
		vig.viMaster.vyrcislo = vyrcislo;
		vig.viMaster.tovar.sledovatVyrcislo = KasaShare.config.povinneVyrcisloSady;
		if (vig.subitems.isEmpty()) {
			voucher.add(row, vig.viMaster);
		}
		row++;

		for (int i = 0; i < sadaItems.size(); i++) {
    		SadaItem si = sadaItems.get(i);
    		BigDecimal mnozstvo = multiplier.multiply(si.mnJedn);
    		if (si.viOrig == null) {
    			VoucherItem vi = new VoucherItem(si.tovar, mnozstvo, voucher.censkup);
    			vi.blokTyp = 'D';
    			// New subitems copy the master's blokXx and the master's seller.
    			vi.blokXx = vig.viMaster.blokXx;
    			vi.predavac = predavac;
    			voucher.add(row++, vi);
    		} else {
    			// changeMnozstvo is called only when the scaled quantity differs, so unchanged
    			// rows keep their item as loaded.
    			if (mnozstvo.compareTo(si.viOrig.mnozstvo) != 0) {
    				si.viOrig.changeMnozstvo(mnozstvo);
    			}
    		}
		}

		for (int i = 0; i < removedVoucherItems.size(); i++) {
    		VoucherItem vi = removedVoucherItems.get(i);
			vi.zmazany = true;
		}

	}

	/**
	 * Any exception while building, loading or showing the panel is displayed and the result is
	 * false; otherwise the result is whether doSave reached the write step.
	 */
	public static boolean runModal(Voucher voucher, VoucherItemGroup vig) {
		try {
			PanelSada p = new PanelSada();
			p.setData(voucher, vig);
			WindowDialog.runModal(p, KeyEvent.VK_S);
			return p.changed;
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
			return false;
		}
	}
}
