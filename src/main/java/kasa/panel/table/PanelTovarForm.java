/*
 * Swing form that adds, edits or copies one goods row in table tovary, together with its barcodes
 * in tovbarcode and a single price in the configured price group in tovceny. runModal builds the
 * panel, and setData stores the mode, the source code and the connection; for edit and copy it
 * also fills the fields from the database. The overridden doSave then validates the fields and
 * inserts or updates the goods row, writes the barcode changes and the price, and commits them
 * together; a TngSqlException rolls everything back. Barcodes are edited only in the in-memory
 * list barcodes (plus barcodesForDeleted) and reach the database only on save.
 */
package kasa.panel.table;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import kasa.Barcode;
import kasa.Design;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.VoucherCena;
import kasa.VoucherTovar;
import kasa.WindowDialog;
import kasa.akcie.AkcieNCache;
import kasa.device.Readers;
import kasa.device.ReadersListener;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngSqlException;
import kasa.library.TngUtilities;
import kasa.swing.TngMsgException;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngCheckBox;
import kasa.swing.component.TngComboBox;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngList;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;
import kasa.swing.component.TngTextFieldUpperCase;

/**
 * Form zaznam tovar (Vkladanie / Editacia / Kopia)
 */
public class PanelTovarForm extends TngPanel implements ReadersListener {

  /**
   * Modes passed to runModal. ADD starts from an empty form. EDIT loads the row and updates it,
   * keyed by the original code. COPY loads the fields and price but inserts a new row under a code
   * that must differ from the source code.
   */
  public static final int MODE_ADD = 0;
  public static final int MODE_EDIT = 1;
  public static final int MODE_COPY = 2;

  //===========================================================================
  // Components
  //===========================================================================
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final GridBagLayout gridBagLayout2 = new GridBagLayout();
  private final GridBagLayout gridBagLayout3 = new GridBagLayout();
  private final GridBagLayout gridBagLayout4 = new GridBagLayout();
  private final GridBagLayout gridBagLayout5 = new GridBagLayout();
  private final GridBagLayout gridBagLayout6 = new GridBagLayout();
  private final GridBagLayout gridBagLayout7 = new GridBagLayout();
    
  /**
   * Three tabs: base data (jPanelBase holds Detail1, Detail2 and Checks), barcodes, and price.
   */
  private final JTabbedPane jTabbedPanel = new JTabbedPane();
  private final JPanel jPanelDetail1 = new JPanel();
  private final JPanel jPanelDetail2 = new JPanel();
  private final JPanel jPanelBarcodes = new JPanel();
  private final JPanel jPanelCena = new JPanel();
  private final JPanel jPanelChecks = new JPanel();
  private final JPanel jPanelBase = new JPanel();
  
  private final TngLabel jLabelNazov = new TngLabel();
  private final TngLabel jLabelKod = new TngLabel();
  private final TngLabel jLabelTovskup = new TngLabel();
  private final TngLabel jLabelMj = new TngLabel();
  private final TngLabel jLabelKategoria = new TngLabel();
  private final TngLabel jLabelObal = new TngLabel();
  private final TngLabel jLabelSadzbaDph = new TngLabel();
  private final TngLabel jLabelCenaSdph = new TngLabel();
  private final TngLabel jLabelCenaBdph = new TngLabel();
  private final TngLabel jLabelZlava = new TngLabel();
  private final TngLabel jLabelZlavaTyp = new TngLabel();
  private final TngLabel jLabelNazovPlu = new TngLabel();
  private final TngLabel jLabelAkcia = new TngLabel();
  private final TngLabel jLabelPerc1 = new TngLabel();
  private final TngLabel jLabelPerc2 = new TngLabel();
  private final TngLabel jLabelCenaInfo = new TngLabel();

  private final TngTextFieldUpperCase jKod = new TngTextFieldUpperCase(20);
  private final TngTextField jNazov = new TngTextField(50);
  private final TngTextField jNazovPlu = new TngTextField(24);
  private final TngTextFieldUpperCase jTovskup = new TngTextFieldUpperCase(6);
  private final TngTextFieldUpperCase jObal = new TngTextFieldUpperCase(20);
  private final TngTextField jMj = new TngTextField(3);

  private final TngComboBox<String> jKategoria = new TngComboBox<>();
  private final TngTextFieldBigDecimal jSadzbaDph = new TngTextFieldBigDecimal();
  
  private final TngTextFieldBigDecimal jCenaSdph = new TngTextFieldBigDecimal();
  private final TngTextFieldBigDecimal jCenaBdph = new TngTextFieldBigDecimal();
  private final TngTextFieldBigDecimal jZlava = new TngTextFieldBigDecimal();
  
  private final TngTextFieldUpperCase jAkcia = new TngTextFieldUpperCase(8);
  private final TngComboBox<String> jZlavaTyp = new TngComboBox<>();

  private final TngCheckBox jNeaktivna = new TngCheckBox();
  private final TngCheckBox jMjcele = new TngCheckBox();
  private final TngCheckBox jVyrcislo = new TngCheckBox();

  private final ToolsButtonDefault jButtonTovskup = new ToolsButtonDefault();
  private final ToolsButtonDefault jButtonMj = new ToolsButtonDefault();
  private final ToolsButtonDefault jButtonObal = new ToolsButtonDefault();

  private final TngScrollPane jScrollPaneBarcodes = new TngScrollPane();
  private final ToolsButtonDefault bInsert = new ToolsButtonDefault();
  private final ToolsButtonDefault bEdit = new ToolsButtonDefault();
  private final ToolsButtonDefault bDelete = new ToolsButtonDefault();
  private final ToolsButtonDefault bHlavny = new ToolsButtonDefault();
  private final TngList<BarcodeTag> jBarcodes = new TngList<>();
  
  /**
   * Supplied by setData; every load and save in this form runs on it, and insertRecord and
   * updateRecord commit or roll back on it.
   */
  private TngConnection connection;
  /**
   * One of the MODE_ constants; it decides whether loadRecord runs, which SQL doSave uses, and
   * whether barcodes are loaded, moved and prices deleted.
   */
  private int mode;
  /**
   * Code passed to runModal; edit and copy load by it, and edit uses it in the WHERE clauses that
   * locate the existing goods row, prices and barcodes.
   */
  private String codeOrig;
  /**
   * Set by doSave from the code field just before writing, and returned by runModal so the caller
   * learns the saved code, which may be renamed in edit mode.
   */
  private String codeNew;
    
  //###########################################################################
  //## INITIALIZATION
  //###########################################################################

  public PanelTovarForm() throws Exception {
    // Only builds and lays out the components; no data is read here, so setData must be called
    // before the dialog is shown.
    jbInit();
  }
  
  private void jbInit() throws Exception {
    this.setLayout(gridBagLayout1);
    jPanelDetail1.setLayout(gridBagLayout4);
    jPanelCena.setLayout(gridBagLayout2);
    jPanelDetail2.setLayout(gridBagLayout3);
    jPanelChecks.setLayout(gridBagLayout5);
    jPanelBase.setLayout(gridBagLayout6);
    jPanelBarcodes.setLayout(gridBagLayout7);

    jPanelDetail1.setOpaque(false);
    jPanelBarcodes.setOpaque(false);
    jPanelCena.setOpaque(false);
    jPanelDetail2.setOpaque(false);
    jPanelChecks.setOpaque(false);
    jPanelBase.setOpaque(false);

    jLabelKod.setText(Nat.x("Kód tovaru"));
    jLabelNazov.setText(Nat.x("Názov tovaru"));
    jLabelNazovPlu.setText(Nat.x("Skrátený názov"));
    jLabelTovskup.setText(Nat.x("Tovskup"));
    jLabelMj.setText(Nat.x("Merná jednotka"));
    jLabelKategoria.setText(Nat.x("Kategória"));
    jLabelObal.setText(Nat.x("Viazaný obal"));
    jLabelSadzbaDph.setText(Nat.x("Sadzba DPH"));
    jLabelCenaSdph.setText(Nat.x("Cena s DPH"));
    jLabelCenaBdph.setText(Nat.x("Cena bez DPH"));
    jLabelZlava.setText(Nat.x("Tovarová zľava"));

    jNeaktivna.setText(Nat.x("Neaktívna"));
    jMjcele.setText(Nat.x("Len celé"));
    jVyrcislo.setText(Nat.x("Výrobné číslo"));

    jLabelZlavaTyp.setText(Nat.x("Typ zľavy"));
    jLabelAkcia.setText(Nat.x("Akcia"));
    jLabelPerc1.setText("%");
    jLabelPerc1.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelPerc2.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelPerc2.setText("%");
    // The heading names the configured price group because loadCeny and saveCeny read and write
    // prices only for KasaShare.config.censkup.
    jLabelCenaInfo.setText(Nat.x("Cena v skupine %1", KasaShare.config.censkup));
    jLabelCenaInfo.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelCenaInfo.changeFontRelative(Font.BOLD, 1.2f);
    jLabelCenaInfo.setForeground(Color.GRAY);

    // Pressing Enter in the name field overwrites the short name with the first 24 characters of
    // the name, the same width as jNazovPlu.
    jNazov.addActionListener(e -> jNazovChanged());
    jSadzbaDph.setFieldSize('+', 4, 2);
    jSadzbaDph.setMinDecimals(0);
    jCenaSdph.setFieldSize(14, 5);
    jCenaSdph.setMinDecimals(2);
    // The number of decimals allowed for the gross price comes from configuration.
    jCenaSdph.setMaxDecimals(KasaShare.config.zlavnenaCenaDesatiny);
    // Confirming a gross price immediately refreshes the derived net price; the VAT rate field
    // gets the same listener further below.
    jCenaSdph.addActionListener(e -> recalcCenaBezDph());
    jCenaBdph.setFieldSize(14, 5);
    jCenaBdph.setMinDecimals(2);
    jCenaBdph.setMaxDecimals(5);
    jZlava.setFieldSize(6, 2);
    // The net price is never typed in; it is always derived by recalcCenaBezDph from the gross
    // price and the VAT rate.
    jCenaBdph.setReadOnly(true);

    jButtonTovskup.setText(Nat.nox("..."));
    // F5, F6 and F7 open the pickers for goods group, unit and linked packaging.
    jButtonTovskup.setHitKey(KeyEvent.VK_F5);
    jButtonTovskup.addActionListener(e -> jButtonTovskup_actionPerformed());
    jButtonMj.setText(Nat.nox("..."));
    jButtonMj.setHitKey(KeyEvent.VK_F6);
    jButtonMj.addActionListener(e -> jButtonMj_actionPerformed());
    jButtonObal.setText(Nat.nox("..."));
    jButtonObal.setHitKey(KeyEvent.VK_F7);
    jButtonObal.addActionListener(e -> jButtonObal_actionPerformed());

    bInsert.setText(Nat.x("Pridať"));
    bInsert.setHitKey(KeyEvent.VK_INSERT);
    bInsert.addActionListener(e -> bInsert_actionPerformed());
    bEdit.setText(Nat.x("Upraviť"));
    bEdit.addActionListener(e -> bEdit_actionPerformed());
    bEdit.setHitKey(KeyEvent.VK_ENTER, 2);
    bDelete.setText(Nat.x("Zmazať"));
    bDelete.addActionListener(e -> bDelete_actionPerformed());
    bDelete.setHitKey(KeyEvent.VK_DELETE);
    bHlavny.setText(Nat.x("Hlavný"));
    bHlavny.addActionListener(e -> bHlavny_actionPerformed());
    bHlavny.setHitKey(KeyEvent.VK_ADD);

    jPanelDetail1.add(jLabelKod, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 1, 10), 0, 0));
    jPanelDetail1.add(jKod, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 1, 0), 0, 0));
    jPanelDetail1.add(jLabelNazov, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelDetail1.add(jNazov, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelDetail1.add(jNazovPlu, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanelDetail1.add(jLabelNazovPlu, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    jPanelDetail1.add(jLabelKategoria, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelDetail1.add(jKategoria, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));

    jPanelDetail2.add(jMj, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelDetail2.add(jLabelMj, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelDetail2.add(jObal, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelDetail2.add(jLabelObal, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelDetail2.add(jTovskup, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelDetail2.add(jLabelTovskup, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelDetail2.add(jButtonTovskup, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 0), 0, 0));
    jPanelDetail2.add(jButtonMj, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 0), 0, 0));
    jPanelDetail2.add(jButtonObal, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 0), 0, 0));

    jPanelChecks.add(jNeaktivna, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelChecks.add(jMjcele, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    jPanelChecks.add(jVyrcislo, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    jPanelBase.add(jPanelDetail1, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanelBase.add(jPanelDetail2, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(16, 0, 0, 0), 0, 0));
    jPanelBase.add(jPanelChecks, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(16, 40, 0, 0), 0, 0));

    jPanelCena.add(jLabelCenaInfo, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));
    jPanelCena.add(jLabelSadzbaDph, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelCena.add(jSadzbaDph, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    jPanelCena.add(jLabelPerc1, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 0), 0, 0));
    jPanelCena.add(jLabelCenaSdph, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelCena.add(jCenaSdph, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    jPanelCena.add(jLabelCenaBdph, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelCena.add(jCenaBdph, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    jPanelCena.add(jLabelAkcia, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelCena.add(jAkcia, new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    jPanelCena.add(jLabelZlavaTyp, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    jPanelCena.add(jZlavaTyp, new GridBagConstraints(1, 5, 2, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    jPanelCena.add(jLabelZlava, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    jPanelCena.add(jZlava, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanelCena.add(jLabelPerc2, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));

    // The barcode list spans the four button rows so that its height grows beside the Add, Edit,
    // Delete and Main buttons.
    jPanelBarcodes.add(jScrollPaneBarcodes, new GridBagConstraints(0, 1, 1, 4, 1.0, 1.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 10), 0, 0));
    jPanelBarcodes.add(bInsert, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 13));
    jPanelBarcodes.add(bEdit, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 13));
    jPanelBarcodes.add(bDelete, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 13));
    jPanelBarcodes.add(bHlavny, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
      ,GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 13));
    
    jTabbedPanel.add(Nat.x("Základné údaje"), jPanelBase);
    jTabbedPanel.add(Nat.x("Čiarové kódy"), jPanelBarcodes);
    jTabbedPanel.add(Nat.x("Cena"), jPanelCena);

    this.add(jTabbedPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
      ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // A changed VAT rate also recomputes the net price, so both inputs of calcCenaBd5 keep
    // jCenaBdph current.
    jSadzbaDph.addActionListener(e -> recalcCenaBezDph());
    
    // Each picker button takes its height from the text field next to it, so the two line up in
    // the row.
    jButtonTovskup.setHightByComponent(jTovskup);
    jButtonMj.setHightByComponent(jMj);
    jButtonObal.setHightByComponent(jObal);
    
    // The discount-type combo is filled from TEXT_ZLAVA_TYP_ALL in order; setZlavaTyp and
    // getZlavaTyp rely on position i standing for the letter 'A'+i.
    jKategoria.initModel(VoucherTovar.TEXT_KATEG_ALL);
    jZlavaTyp.initModel(VoucherCena.TEXT_ZLAVA_TYP_ALL);
    
    jBarcodes.initModelEmpty();
    // Rows whose tag has hlavny set are drawn in the main-barcode colour; other rows keep the
    // default colour.
    jBarcodes.setForegroundColoring((item,isSelected) -> item.hlavny ? Design.COLOR_BARCODE_MAIN : null);
    jScrollPaneBarcodes.getViewport().add(jBarcodes, null);
    
    jKod.setColumns(22);
    jNazov.setColumns(45);
    jCenaBdph.setColumns(10);
    jCenaSdph.setColumns(10);
    jSadzbaDph.setColumns(6);
    jAkcia.setColumns(10);
    jZlava.setColumns(7);
    setOptimalSize();
  }

  /**
   * Must run before the dialog opens: it records mode, code and connection, loads the existing
   * data unless adding, and sets the window title to match the mode.
   */
  private void setData(int mode, String kod, TngConnection connection) throws Exception {
    this.mode = mode;
    this.codeOrig = kod;
    this.connection = connection;
    // In add mode codeOrig is not used for loading, so all fields stay empty.
    if (this.mode != MODE_ADD) loadRecord();
    String h = Nat.x("Vloženie tovaru");
    if (this.mode == MODE_EDIT) h = Nat.x("Úprava tovaru");
    else if (this.mode == MODE_COPY) h = Nat.x("Kopírovanie tovaru");
    setTitle(h);
  }

  /**
   * Shows the category name for a code letter; if the combo has no such item, setSelectedItem
   * returns false and the name is appended and selected, so a category outside the standard list
   * stays visible and is saved back.
   */
  private void setKategoria(char kateg) {
    String s = VoucherTovar.getKategoriaName(kateg);
    if (!jKategoria.setSelectedItem(s, -1)) {
      jKategoria.addItem(s);
      jKategoria.setSelectedItem(s);
    }
  }
  
  /**
   * Reverse of setKategoria: a known name is mapped to its code letter; for any other text ('?'
   * result) the first character of the displayed text is stored.
   */
  private String getKategoria() {
    String h = jKategoria.getText();
    char k = VoucherTovar.getKategoriaFromName(h);
    if (k != '?') return Character.toString(k);
    else return h.substring(0,1);
  }

  /**
   * Maps a discount-type letter to a combo index, for example 'C' gives 2. For a letter past the
   * array length an item of the form "letter ???" is appended and index 4 is selected.
   */
  private void setZlavaTyp(char zlavaTyp) {
    int i = zlavaTyp - 'A';
    if (i > VoucherCena.TEXT_ZLAVA_TYP_ALL.length) {
      jZlavaTyp.addItem(zlavaTyp + " ???");
      i = 4;
    }
    jZlavaTyp.setSelectedIndex(i);
  }
  
  /**
   * Turns the selected index back into a letter, for example index 3 gives 'D'. No selection (-1)
   * is treated as 'A'. For an index past the array length the first character of the item text is
   * returned, which for an item added by setZlavaTyp is the original letter.
   */
  private char getZlavaTyp() {
    int i = jZlavaTyp.getSelectedIndex();
    if (i > VoucherCena.TEXT_ZLAVA_TYP_ALL.length) {
      return TngUtilities.strFirstChar(jZlavaTyp.getSelectedItem(), '?');
    }
    if (i < 0) i = 0;
    return (char)('A' + i);
  }
  
  /**
   * Loads the goods row by codeOrig and fills the base fields, then the barcodes and the price. A
   * missing row raises a TngMsgException saying the record was deleted in the meantime, which
   * runModal shows before returning null.
   */
  private void loadRecord() throws Exception {
    PreparedStatement st = null;
    try {
      String sql = "SELECT xx,nazov,nazovplu,kategoria,druh,obal,mj,vyrcislo,mjcele,neaktivna,sadzba_dph FROM tovary "
        + "WHERE xx=?";
      st = connection.prepareStatement(sql);
      st.setString(1, codeOrig);
      ResultSet rs = connection.executeQuery(st);
      if (!rs.next()) throw new TngMsgException(Nat.x("Záznam %1 bol medzičasom vymazaný", codeOrig));
      jKod.setText(rs.getString(1));
      jNazov.setText(rs.getString(2));
      jNazovPlu.setText(rs.getString(3));
      setKategoria(TngUtilities.strFirstChar(rs.getString(4), '?'));
      jTovskup.setText(rs.getString(5));
      jObal.setText(rs.getString(6));
      jMj.setText(rs.getString(7));
      // The flag columns count as set whenever they are non-null; the save methods write "A" for
      // set and null for clear.
      jVyrcislo.setSelected(rs.getString(8) != null);
      jMjcele.setSelected(rs.getString(9) != null);
      jNeaktivna.setSelected(rs.getString(10) != null);
      // loadCeny runs afterwards and, when a price exists, replaces this VAT rate with the one
      // stored on the price.
      jSadzbaDph.setBigDecimal(rs.getBigDecimal(11));
      loadBarcodes();
      loadCeny();
    }
    finally {
      connection.close(st);
    }  
  }  
  
  @Override
  public boolean doSave() throws Exception {
    // If the VAT rate or gross price was retyped, the net price is recomputed first so that the
    // saved net price matches the saved inputs.
    if (jSadzbaDph.isRetyped() || jCenaSdph.isRetyped()) recalcCenaBezDph();
    // Checks run in a fixed order and stop at the first failure; the message result is returned so
    // the dialog stays open and the named field is reported.
    if (jKod.isEmpty()) return TngSwing.msgNovalid(Nat.x("Zadajte kód tovaru"), jKod);
    if (jNazov.isEmpty()) return TngSwing.msgNovalid(Nat.x("Zadajte názov tovaru"), jNazov);
    if (jNazovPlu.isEmpty()) return TngSwing.msgNovalid(Nat.x("Zadajte skrátený názov tovaru"), jNazovPlu);
    if (jSadzbaDph.isEmpty()) return TngSwing.msgNovalid(Nat.x("Zadajte sadzbu DPH"), jSadzbaDph);
    if (!verifyZlava()) return false;
    if (!verifyBarcodes()) return false;
    // A copy saved under the source code would become a second insert of the same key, so the copy
    // must get a new code before anything is written.
    if (mode == MODE_COPY) {
      if (jKod.getText().equals(codeOrig))
        return TngSwing.msgNovalid(Nat.x("Zadajte nový kód tovaru"), jKod);
    }
    // Calls AkcieNCache.unload before any write.
    AkcieNCache.unload();
    // codeNew is taken here so that the insert, update, barcode and price statements all use the
    // same value.
    codeNew = jKod.getText();
    // Edit updates the existing row; add and copy both insert.
    return (mode == MODE_EDIT) ? updateRecord() : insertRecord();
  }

  /**
   * Discount types 'A' and 'D' must not carry a discount value; for example type D with 5 % is
   * rejected with a message naming the selected type text, while a zero value passes.
   */
  private boolean verifyZlava() {
    char typZlavy = getZlavaTyp();
    String textZlavy = jZlavaTyp.getSelectedItem();
    BigDecimal zlava = jZlava.getBigDecimal();
    if ((typZlavy == 'A' || typZlavy == 'D') && zlava.signum() != 0)
      return TngSwing.msgNovalid(Nat.x("Pre typ zľavy %1 nesmie byť zadaná zľava", textZlavy), jZlava);
    return true;
  }
  
  /**
   * Inserts the goods row with version xc = 1, the cashier login and the database time, then
   * writes barcodes and price and commits all of them together. On a TngSqlException everything is
   * rolled back; a unique violation is reported as "already exists" and returns false, and any
   * other SQL error is rethrown.
   */
  private boolean insertRecord() throws Exception {
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("INSERT INTO tovary(xc,xio,xid,xx,nazov,nazovplu,kategoria,"
        + "druh,obal,mj,vyrcislo,mjcele,neaktivna,sadzba_dph) "
        + "VALUES(1,?,sysdate,?,?,?,?,?,?,?,?,?,?,?)");
      st.setString(1, KasaShare.getPokladnik().login);
      st.setString(2, codeNew);
      st.setString(3, jNazov.getText());
      st.setString(4, jNazovPlu.getText());
      st.setString(5, getKategoria());
      st.setString(6, jTovskup.getText());
      st.setString(7, jObal.getText());
      st.setString(8, jMj.getText());
      st.setString(9, jVyrcislo.isSelected() ? "A" : null);
      st.setString(10, jMjcele.isSelected() ? "A" : null);
      st.setString(11, jNeaktivna.isSelected() ? "A" : null);
      st.setBigDecimal(12, jSadzbaDph.getBigDecimal());
      connection.executeUpdate(st);
      saveBarcodes();
      saveCeny();
      connection.commit();
      return true;
    }
    catch (TngSqlException f) {
      connection.rollback();
      if (f.isUniqueViolation())
        return TngSwing.msgError(Nat.x("Tovar %1 už existuje", codeNew));
      else throw f;
    }
    finally {
      connection.close(st);
    }
  }

  /**
   * Updates the row found by codeOrig and may rename its key xx to codeNew. It bumps the version
   * xc and records the cashier login and time, then saves barcodes and price in the same
   * transaction. Rollback and duplicate-code handling are the same as in insertRecord.
   */
  private boolean updateRecord() throws Exception {
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("UPDATE tovary SET xc=xc+1,xuo=?,xud=SYSDATE,xx=?,nazov=?,nazovplu=?,"
        + "kategoria=?,druh=?,obal=?,mj=?,vyrcislo=?,mjcele=?,neaktivna=?,sadzba_dph=? "
        + "WHERE xx=?");
      st.setString(1, KasaShare.getPokladnik().login);
      st.setString(2, codeNew);
      st.setString(3, jNazov.getText());
      st.setString(4, jNazovPlu.getText());
      st.setString(5, getKategoria());
      st.setString(6, jTovskup.getText());
      st.setString(7, jObal.getText());
      st.setString(8, jMj.getText());
      st.setString(9, jVyrcislo.isSelected() ? "A" : null);
      st.setString(10, jMjcele.isSelected() ? "A" : null);
      st.setString(11, jNeaktivna.isSelected() ? "A" : null);
      st.setBigDecimal(12, jSadzbaDph.getBigDecimal());
      st.setString(13, codeOrig);
      connection.executeUpdate(st);
      saveBarcodes();
      saveCeny();
      connection.commit();
      return true;
    }
    catch (TngSqlException f) {
      connection.rollback();
      if (f.isUniqueViolation())
        return TngSwing.msgError(Nat.x("Tovar %1 už existuje", codeNew));
      else throw f;
    }
    finally {
      connection.close(st);
    }
  }
  
  /**
   * Counts prices of this code in the configured group; with more than one it warns that saving
   * will delete them, because saveCeny in edit mode deletes every price of the code in that group.
   * When findCena returns no price, the price fields stay empty.
   */
  private void loadCeny() throws Exception {
    String censkup = KasaShare.config.censkup;
    int count = connection.queryInt("SELECT COUNT(*) FROM tovceny WHERE "
      + Filter.equals("kod", codeOrig) + " AND " + Filter.equals("censkup", censkup));
    if (count > 1) {
      TngSwing.msgWarning(Nat.x("Tovar %1 obsahuje viac cien v cenovej skupine %2. Editácia tovaru "
        + "podporuje len jednu cenu. Pri uložení zmien tohto tovaru budú ceny zmazané.", codeOrig, censkup));
    }
    // The three trailing nulls leave the other lookup parameters of findCena unset.
    VoucherCena cena = VoucherCena.findCena(connection, codeOrig, censkup, null, null, null);
    if (cena == null) return;
    setZlavaTyp(cena.zlavaTyp);
    jCenaSdph.setBigDecimal(cena.cenaSdph);
    jCenaBdph.setBigDecimal(cena.cenaBdph);
    jSadzbaDph.setBigDecimal(cena.sadzbaDph);
    jZlava.setBigDecimal(cena.zlavaAkcia);
    jAkcia.setText(cena.akcia);
  }

  /**
   * In edit mode it first deletes all prices of codeOrig in the configured group, so a renamed
   * code does not keep its old price. An empty gross price then means no price at all, so clearing
   * the field in edit mode removes the price. Otherwise one new price row is inserted under
   * codeNew.
   */
  private void saveCeny() throws Exception {
    PreparedStatement st = null;
    try {
      String censkup = KasaShare.config.censkup;
      if (mode == MODE_EDIT) {
        st = connection.prepareStatement("DELETE FROM tovceny WHERE kod=? AND censkup=?");
        st.setString(1, codeOrig);
        st.setString(2, censkup);
        connection.executeUpdate(st);
        // Closed here because st is reassigned to the insert statement below; the finally block
        // closes only the statement st holds last.
        connection.close(st);
      }
      if (jCenaSdph.isEmpty()) return; // Cena nie je povinna
      // The new price is valid from the current accounting date with an open-ended end date, and
      // is stored with price type 'A'.
      st = connection.prepareStatement("INSERT INTO tovceny(xc,xio,xid,xx,datum_od,datum_do,"
        + "marza,prepocet,zaokrbd,zaokrsd,kod,censkup,typceny,cm_sdph,cm_bdph,sadzba_dph,"
        + "zl_typ,zl_t,akcia) VALUES(1,?,sysdate,?,?,TO_DATE('31.12.2999','DD.MM.YYYY'),0,'A','X','X',?,?,?,?,?,?,?,?,?)");
      st.setString(1, KasaShare.getPokladnik().login);
      // Each price row gets a fresh key from getNewXx.
      st.setString(2, TngConnection.getNewXx());
      st.setDate(3, TngConnection.getSqlDateOnly(KasaUtilities.calcDateUctAcutal()));
      st.setString(4, codeNew);
      st.setString(5, censkup);
      st.setString(6, Character.toString('A'));
      st.setBigDecimal(7, jCenaSdph.getBigDecimal());
      st.setBigDecimal(8, jCenaBdph.getBigDecimal());
      st.setBigDecimal(9, jSadzbaDph.getBigDecimal());
      st.setString(10, Character.toString(getZlavaTyp()));
      st.setBigDecimal(11, jZlava.getBigDecimal());
      st.setString(12, jAkcia.getText());
      connection.executeUpdate(st);
    }
    finally {
      connection.close(st);
    }
  }
  
  /**
   * Overwrites any short name the user typed; for example a 30-character name becomes its first 24
   * characters.
   */
  private void jNazovChanged() {
    jNazovPlu.setText(TngUtilities.strLeft(jNazov.getText(), 24));
  }
  
  /**
   * Derives the net price from the gross price and the VAT rate via calcCenaBd5; the target field
   * allows up to 5 decimals.
   */
  private void recalcCenaBezDph() {
    BigDecimal dph = jSadzbaDph.getBigDecimal();
    BigDecimal cenaSdph = jCenaSdph.getBigDecimal();
    jCenaBdph.setBigDecimal(KasaUtilities.calcCenaBd5(cenaSdph, dph));
  }

  /**
   * Opens the goods-group picker modally; if the dialog is cancelled the field is left unchanged,
   * otherwise it gets the chosen group.
   */
  private void jButtonTovskup_actionPerformed() {
    jTovskup.requestFocus();
    PanelTovskupEdit p = new PanelTovskupEdit(true);
    if (!WindowDialog.runModal(p, 96)) return;
    jTovskup.setText(p.getTovskup());
  }
  
  /**
   * Same pattern as the goods-group picker, for the unit of measure.
   */
  private void jButtonMj_actionPerformed() {
    jMj.requestFocus();
    PanelMjEdit p = new PanelMjEdit(true);
    if (!WindowDialog.runModal(p, 96)) return;
    jMj.setText(p.getMj());
  }
  
  /**
   * Linked packaging is chosen from the price-list selector on the local connection, for the
   * configured price group and the current accounting date; a null result, meaning cancel, leaves
   * the field unchanged.
   */
  private void jButtonObal_actionPerformed() {
    jObal.requestFocus();
    String kod = PanelCennikSelect.runModal(KasaShare.connectionLocal, Nat.x("Výber obalu"), true
      ,false, false, KasaShare.config.censkup, KasaUtilities.calcDateUctAcutal(), null, null, null, null
      ,null, null, true);
    if (kod != null) jObal.setText(kod);
  }

  //##### VIACERE CIAROVE KODY #####

  public static class BarcodeTag {
    /**
     * Database key of the barcode row; null means the barcode was added in this form and
     * addNewBarcodes will insert it.
     */
    public String xx;
    public String ean;
    public String poznamka;
    /**
     * Exactly one tag in the list must have this set before verifyBarcodes lets the save go on.
     */
    public boolean hlavny;
    public boolean balenie;
    /**
     * Set when a stored barcode was edited or its main flag flipped; updateBarcodes rewrites only
     * stored tags that have it set.
     */
    public boolean changed;
    /**
     * Marks the tag changed only when the flag actually flips, so bHlavny rewrites just the rows
     * whose main status differs.
     */
    public void changeHlavny(boolean newValue) {
      if (hlavny != newValue) {
        hlavny = newValue;
        changed = true;
      }
    }
    @Override
    public String toString() {
      String attr = "";
      if (hlavny) attr = TngUtilities.strExt(attr, ", ", Nat.x("hlavný"));
      if (balenie) attr = TngUtilities.strExt(attr, ", ", Nat.x("balenie"));
      String h = ean;
      if (!attr.isEmpty()) h = h + " (" + attr + ")";
      if (!TngUtilities.isEmpty(poznamka)) h = h + " - " + poznamka;
      return h;
    }
  }
  
  /**
   * Working copy of the barcodes in display order; list indexes in the UI handlers point into it.
   */
  private final List<BarcodeTag> barcodes = new ArrayList<>();
  /**
   * Stored barcodes removed in the form; they stay here until deleteBarcodes deletes them by xx on
   * save. Barcodes added and removed before a save are never queued.
   */
  private final List<BarcodeTag> barcodesForDeleted = new ArrayList<>();
  
  /**
   * Only edit mode reads stored barcodes, so a copy starts with an empty list and inserts only
   * barcodes added in the form. Rows are ordered by hlavny and then barcode, and the first row is
   * selected.
   */
  private void loadBarcodes() throws Exception {
    if (mode != MODE_EDIT) return;
    PreparedStatement st = null;
    try {
      String sql = "SELECT xx,barcode,poznamka,hlavny,balenie FROM tovbarcode "
        + "WHERE kod=? ORDER BY hlavny,barcode";
      st = connection.prepareStatement(sql);
      st.setString(1, codeOrig);
      ResultSet rs = connection.executeQuery(st);
      while (rs.next()) {
        BarcodeTag barcode = new BarcodeTag();
        barcode.xx = rs.getString(1);
        barcode.ean = rs.getString(2);
        barcode.poznamka = rs.getString(3);
        barcode.hlavny = rs.getString(4) != null;
        barcode.balenie = rs.getString(5) != null;
        barcodes.add(barcode);
      }
    }
    finally {
      connection.close(st);
    }
    refreshBarcodes(0);
  }
  
  /**
   * An empty list passes, so barcodes are optional. Otherwise each ean must be non-empty and
   * unique, and exactly one must be main. Duplicates are found because findBarcodeIndex returns
   * the first match: for eans [X, Y, X], position 2 resolves to 0 and is rejected.
   */
  private boolean verifyBarcodes() {
    if (barcodes.isEmpty()) return true;
    int count = 0;
    for (int i = 0; i < barcodes.size(); i++) {
      BarcodeTag barcode = barcodes.get(i);
      if (TngUtilities.isEmpty(barcode.ean)) {
        return TngSwing.msgNovalid(Nat.x("Prázdny čiarový kód"), jBarcodes);
      }
      if (findBarcodeIndex(barcode.ean) != i) {
        return TngSwing.msgNovalid(Nat.x("Viacnásobný čiarový kód %1", barcode.ean), jBarcodes);
      }
      if (barcode.hlavny) count++;
    }
    if (count == 0) {
      return TngSwing.msgNovalid(Nat.x("Žiaden čiarový kód nie je hlavný"), jBarcodes);
    }
    else if (count > 1) {
      return TngSwing.msgNovalid(Nat.x("Viac čiarových kódov je hlavných"), jBarcodes);
    }
    return true;
  }
  
  /**
   * In edit mode with a renamed code, stored rows are first moved to codeNew; then new tags are
   * inserted, changed tags rewritten and removed tags deleted. All of these use the transaction
   * that the calling insert or update commits.
   */
  private void saveBarcodes() throws Exception {
    if (mode == MODE_EDIT) {
      if (!codeNew.equals(codeOrig)) {
        moveBarcodes();
      }
    }
    addNewBarcodes();
    updateBarcodes();
    deleteBarcodes();
  }

  /**
   * Moves every stored barcode of codeOrig to codeNew in one statement, bumping each row's
   * version, so that untouched barcodes follow the renamed goods row.
   */
  private void moveBarcodes() throws Exception {
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("UPDATE tovbarcode SET xc=xc+1,xuo=?,xud=SYSDATE,kod=? WHERE kod=?");
      st.setString(1, KasaShare.getPokladnik().login);
      st.setString(2, codeNew);
      st.setString(3, codeOrig);
      connection.executeUpdate(st);
    }
    finally {
      connection.close(st);
    }
  }
  
  /**
   * Counts the unsaved tags first so that no statement is prepared when there is nothing to
   * insert. Then one statement is reused and each new tag gets a fresh xx from getNewXx.
   */
  private void addNewBarcodes() throws Exception {
    int c = 0;
    for (int i = 0; i < barcodes.size(); i++) {
      if (barcodes.get(i).xx == null) c++;
    }
    if (c == 0) return; //nie je nic na zmenu
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("INSERT INTO tovbarcode("
        + "xc,xio,xid,xx,kod,barcode,poznamka,hlavny,balenie) "
        + "VALUES(1,?,sysdate,?,?,?,?,?,?)");
      for (int i = 0; i < barcodes.size(); i++) {
        BarcodeTag barcode = barcodes.get(i);
        if (barcodes.get(i).xx == null) {
          st.setString(1, KasaShare.getPokladnik().login);
          st.setString(2, TngConnection.getNewXx());
          st.setString(3, codeNew);
          st.setString(4, barcode.ean);
          st.setString(5, barcode.poznamka);
          st.setString(6, barcode.hlavny ? "A" : null);
          st.setString(7, barcode.balenie ? "A" : null);
          connection.executeUpdate(st);
        }
      }
    }
    finally {
      connection.close(st);
    }
  }

  /**
   * Rewrites only stored tags flagged changed, after the same count-first check. The kod column is
   * set to codeNew as well, matching any move done just before.
   */
  private void updateBarcodes() throws Exception {
    int c = 0;
    for (int i = 0; i < barcodes.size(); i++) {
      BarcodeTag barcode = barcodes.get(i);
      if (barcode.xx != null && barcode.changed) c++;
    }
    if (c == 0) return; //nie je nic na zmenu
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("UPDATE tovbarcode SET xc=xc+1,xuo=?,xud=SYSDATE,kod=?,"
        + "barcode=?,poznamka=?,hlavny=?,balenie=? WHERE xx=?");
      for (int i = 0; i < barcodes.size(); i++) {
        BarcodeTag barcode = barcodes.get(i);
        if (barcode.xx != null && barcode.changed) {
          st.setString(1, KasaShare.getPokladnik().login);
          st.setString(2, codeNew);
          st.setString(3, barcode.ean);
          st.setString(4, barcode.poznamka);
          st.setString(5, barcode.hlavny ? "A" : null);
          st.setString(6, barcode.balenie ? "A" : null);
          st.setString(7, barcode.xx);
          connection.executeUpdate(st);
        }
      }
    }
    finally {
      connection.close(st);
    }
  }
  
  /**
   * Deletes queued barcodes one by one by their database key, using a single reused statement.
   */
  private void deleteBarcodes() throws Exception {
    if (barcodesForDeleted.isEmpty()) return;
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("DELETE FROM tovbarcode WHERE xx=?");
      for (int i = 0; i < barcodesForDeleted.size(); i++) {
        BarcodeTag barcode = barcodesForDeleted.get(i);
        st.setString(1, barcode.xx);
        connection.executeUpdate(st);
      }
    }
    finally {
      connection.close(st);
    }
  }

  /**
   * Reloads the list widget from barcodes and selects the given index.
   */
  private void refreshBarcodes(int index) {
    jBarcodes.refreshItems(barcodes, index);
  }
  
  /**
   * The first barcode in an empty list becomes main automatically; any later one is added as not
   * main and selected as the new last row.
   */
  private void addNewBarcode(BarcodeTag barcode) {
    barcode.hlavny = barcodes.isEmpty(); // hlavny iba ak je prvy
    barcodes.add(barcode);
    refreshBarcodes(barcodes.size() - 1);
  }
  
  /**
   * The barcode dialog fills a fresh tag; if it is cancelled nothing is added.
   */
  private void bInsert_actionPerformed() {
    BarcodeTag barcode = new BarcodeTag();
    if (!PanelBarcodeForm.runModal(barcode)) return;
    addNewBarcode(barcode);
  }
  
  /**
   * After the dialog is confirmed, the tag is marked changed even if no value was altered, so a
   * stored barcode is rewritten on save.
   */
  private void bEdit_actionPerformed() {
    int selIndex = jBarcodes.getSelectedIndex();
    if (selIndex < 0 || selIndex > barcodes.size()) return;
    BarcodeTag barcode = barcodes.get(selIndex);
    if (!PanelBarcodeForm.runModal(barcode)) return;
    barcode.changed = true;
    refreshBarcodes(selIndex);
  }
  
  /**
   * After confirmation the tag leaves the list and, if it was stored, is queued for deletion. If
   * it was the main barcode and others remain, the first remaining one becomes main. Selection
   * stays on the same position or moves to the new last row: deleting index 2 of 3 selects index
   * 1, and emptying the list selects -1.
   */
  private void bDelete_actionPerformed() {
    int selIndex = jBarcodes.getSelectedIndex();
    if (selIndex < 0 || selIndex >= barcodes.size()) return;
    BarcodeTag barcode = barcodes.get(selIndex);
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zmazať čiarový kód %1?", barcode.ean))) return;
    barcodes.remove(selIndex);
    if (barcode.xx != null) barcodesForDeleted.add(barcode); // pridaj len existujuce
    if (barcode.hlavny && !barcodes.isEmpty()) barcodes.get(0).changeHlavny(true); // ak hlavny - nahrad prvym
    refreshBarcodes((selIndex >= barcodes.size()) ? barcodes.size() - 1 : selIndex); // ak posledny - vyfokusuj novy posledny
  }
  
  /**
   * After confirmation the selected barcode becomes the only main one; for example moving main
   * from index 0 to 2 flips and marks changed just those two tags.
   */
  private void bHlavny_actionPerformed() {
    int selIndex = jBarcodes.getSelectedIndex();
    if (selIndex < 0 || selIndex >= barcodes.size()) return;
    BarcodeTag barcode = barcodes.get(selIndex);
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte nastaviť čiarový kód %1 ako hlavný?", barcode.ean))) return;
    for (int i = 0; i < barcodes.size(); i++) {
      barcodes.get(i).changeHlavny(i == selIndex);
    }
    refreshBarcodes(selIndex);
  }

  /**
   * Returns the index of the first tag whose ean equals the argument, or -1 when there is none;
   * the argument must not be null.
   */
  private int findBarcodeIndex(String ean) {
    for (int i = 0; i < barcodes.size(); i++) {
      if (ean.equals(barcodes.get(i).ean)) return i; 
    }
    return -1;
  }
  
  /**
   * Shows the barcodes tab. A scanned ean already in the list is selected and scrolled into view;
   * an unknown one is added as a new tag holding only the ean, and it becomes main if the list was
   * empty.
   */
  private void scannedBarcode(String ean) {
    jTabbedPanel.setSelectedComponent(jPanelBarcodes);
    int index = findBarcodeIndex(ean);
    if (index >= 0) {
      jBarcodes.setSelectedIndex(index);
      jBarcodes.ensureIndexIsVisible(index);
    }
    else {
      BarcodeTag barcode = new BarcodeTag();
      barcode.ean = ean;
      addNewBarcode(barcode);
    }
  }

  /**
   * Callback from the code readers. Barcode input is normalised by Barcode.getGtinSafe before
   * lookup; any other code is reported through Readers as unused.
   */
  @Override
  public void codeReaded(String code, boolean isBarcode) {
    if (isBarcode) {
      scannedBarcode(Barcode.getGtinSafe(code));
    }
    else {
      Readers.showMsgUnusedCode(code);
    }
  }

  //###########################################################################
  //## PUBLIC INTERFACE
  //###########################################################################

  public static String runModal(int mode, String kod, TngConnection connection) {
    // Builds the form, loads it for the mode and shows it modally. Returns the saved code, or null
    // when the dialog is cancelled or any Throwable occurs; the error is shown to the user first.
    try {
      PanelTovarForm p = new PanelTovarForm();
      p.setData(mode, kod, connection);
      if (!WindowDialog.runModal(p, 19)) return null;
      // codeNew was set by the successful doSave, so it holds the code as saved, which after an
      // edit or copy may differ from kod.
      return p.codeNew;
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }

}
