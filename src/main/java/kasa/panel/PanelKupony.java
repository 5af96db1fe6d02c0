/*
 * Edits the list of coupons used on a Voucher in a modal dialog. setData copies voucher.kuponyIn
 * into the working list items, which the table model reads row by row. Coupons come from the text
 * field with Enter, the add button or a barcode reader. Each one is checked for duplicates and
 * then validated by VoucherKupon.load against the local connection and the voucher's accounting
 * date. Only doSave writes items back into the voucher, so a cancel leaves the voucher unchanged.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.VoucherKupon;
import kasa.WindowDialog;
import kasa.device.Readers;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.swing.Icons;
import kasa.swing.KeyListenerPressed;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextField;
import kasa.swing.table.TngTable;
import kasa.swing.table.TngTableModel;
import kasa.swing.table.TngTableRow;

/**
 * Zoznam pouzitych kuponov vo vydaju.
 */
public class PanelKupony extends TngPanel implements ReadersListener {

  /**
   * Indexes of the two columns, used both for the TngColumn array and for each row's values.
   */
  private static final int IDX_KUPON = 0;
  private static final int IDX_AKCIA = 1;
  private static final int COLUMNS = 2;
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelKupon = new TngLabel();
  private final TngTextField jKupon = new TngTextField(20);
  private final TngScrollPane jScrollPane = new TngScrollPane();
  private final TngTable jTable = new TngTable();
  private final ToolsButtonDefault jAdd = new ToolsButtonDefault();
  private final ToolsButtonDefault jDelete = new ToolsButtonDefault();

  public PanelKupony() throws Exception {
    jbInit();
  }

  /**
   * Volanie zo sveta
   */
  public static boolean runModal(Voucher voucher) {
    try {
      PanelKupony p = new PanelKupony();
      p.setData(voucher);
      // The dialog's result is returned; the voucher is changed only when doSave ran through to
      // addItemsToVoucher.
      return WindowDialog.runModal(p, 19);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  private void jbInit() throws Exception {
    setSize(new Dimension(500, 283));
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Kupóny"));
    jLabelKupon.setText(Nat.x("Kupón"));
    jScrollPane.getViewport().add(jTable, null);

    add(jLabelKupon, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
    add(jKupon, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
    add(jAdd, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
    add(jDelete, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
    add(jScrollPane, new GridBagConstraints(0, 1, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    jAdd.setIcon(Icons.getIcon("add.png"));
    jAdd.setHitKeyText("Enter");
    jAdd.setHorizontalAlignment(SwingConstants.CENTER);
    jAdd.addActionListener((e) -> {
      addKupon();
    });

    jDelete.setIcon(Icons.getIcon("delete.png"));
    jDelete.setHitKey(KeyEvent.VK_F8);
    jDelete.setHorizontalAlignment(SwingConstants.CENTER);
    jDelete.addActionListener((e) -> {
      deleteKupon();
    });

    jKupon.setColumns(20);
    // Enter adds the coupon without moving focus, and keys pressed in the field go to the table's
    // key handler, so the table reacts while the user types.
    jKupon.suppressActionOnLostFocus();
    jKupon.enterNotTransferFocus();
    jKupon.addActionListener((e) -> {
      addKupon();
    });
    jKupon.addKeyListener(new KeyListenerPressed((e) -> jTable.listenerKeyPressed(e)));
    
    // The table can't take focus, so input stays in the coupon field.
    jTable.setRowMarkable(false);
    jTable.setFocusable(false);
    jTable.setSettingName(this);
    jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

    initTableModel();
  }

  /**
   * Working copy of the coupons; voucher.kuponyIn is replaced from it only on save.
   */
  private final List<VoucherKupon> items = new ArrayList<>();

  private Voucher voucher;

  private void setData(Voucher voucher) {
    this.voucher = voucher;
    items.addAll(voucher.kuponyIn);
    jTable.refreshAndLastRow();
  }

  @Override
  public boolean doSave() throws Exception {
    // Text left in the field is added first and the save is refused, so the user sees the result.
    // If the coupon is rejected the text stays, and saving keeps failing until the field is
    // emptied.
    if (!jKupon.isEmpty()) {
      addKupon();
      return false;
    }
    addItemsToVoucher();
    return true;
  }

  private void addItemsToVoucher() {
    voucher.kuponyIn.clear();
    voucher.kuponyIn.addAll(items);
  }

  private void deleteKupon() {
    // Table row index equals the index in items, because the model builds rows in items order.
    // setRow(r) keeps the cursor at the same position, which now holds the next coupon.
    int r = jTable.getSelectedRow();
    if (r >= 0) {
      items.remove(r);
      jTable.refreshDataOnly();
      jTable.setRow(r);
    }
  }

  @Override
  public void codeReaded(String code, boolean isBarcode) {
    // Barcodes follow the same path as typed input; other reader codes are reported as unused.
    if (isBarcode) {
      jKupon.setText(code);
      addKupon();
    } else {
      Readers.showMsgUnusedCode(code);
    }
  }

  private void initTableModel() throws Exception {
    TngColumn[] c = new TngColumn[COLUMNS];
    // The coupon column has a fixed width of 120; the action column takes the rest.
    c[IDX_KUPON] = new TngColumn(Nat.x("Kupón"), "kupon").setFixedWidth(100 + 20);
    c[IDX_AKCIA] = new TngColumn(Nat.x("Akcia"), "akcia");
    TngTableModel tm = new TngTableModel() {
      @Override
      protected int prepareData() throws Exception {
        return items.size();
      }

      @Override
      protected void getRowValues(TngTableRow r) {
        VoucherKupon vp = items.get(r.getInternalRow());
        r.values[IDX_KUPON] = vp.kupon;
        r.values[IDX_AKCIA] = vp.getNazov();
      }
    };
    tm.setColumns(c);
    jTable.setModel(tm);
  }

  private void addKupon() {
    // Order: empty check, then duplicate check (exact match after trimming), then validation. load
    // returning false means the coupon fits no promotion. finally returns focus to the field after
    // each validation attempt, even on error, but the early returns above skip it.
    String kupon = jKupon.getText().trim();
    if (kupon.isEmpty()) {
      TngSwing.msgNovalid(Nat.x("Zadajte kupón"));
      return;
    }
    if (existsKupon(kupon)) {
      TngSwing.msgWarning(Nat.x("Kupón %1 už je v zozname kupónov", kupon));
      return;
    }
    VoucherKupon vp = new VoucherKupon(kupon);
    try {
      if (!vp.load(KasaShare.connectionLocal, voucher.getDateUct())) {
        TngSwing.msgWarning(Nat.x("Kupón %1 nie je možné použiť v žiadnej akcii", kupon));
        return;
      }
      items.add(vp);
      jTable.refreshAndLastRow();
      jKupon.setEmpty();
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    } finally {
      jKupon.requestFocusInWindow();
    }
  }

  /**
   * Linear scan with case-sensitive String.equals over the working list.
   */
  private boolean existsKupon(String kupon) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).kupon.equals(kupon)) {
        return true;
      }
    }
    return false;
  }
}
