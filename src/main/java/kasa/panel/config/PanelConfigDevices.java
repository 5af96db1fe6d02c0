/*
 * Provides the device setup panel of the cash register: it maps a TngPrmTree of integer indexes
 * and strings onto combo boxes, writes them back, and opens the chosen peripherals into the static
 * fields of KasaShare. setData must run before doSave, because doSave clears and refills the tree
 * that setData received. Item listeners enable one configure button per device, and each button
 * edits that device's own sub-tree, fetched from KasaShare.getSubParams by a PARAMS_ path, in a
 * modal dialog. After saving, applyWithWorker or apply runs openDevices, which closes all devices
 * and reopens each kind in a fixed order, reading the same keys and sub-trees.
 */
package kasa.panel.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.math.BigDecimal;

import javax.swing.JPanel;

import kasa.FiskalUtilities;
import kasa.Kasa;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.TerminalUtilities;
import kasa.WindowDialog;
import kasa.WindowWorker;
import kasa.device.Ai;
import kasa.device.AiGalg;
import kasa.device.CodeTransform;
import kasa.device.Display;
import kasa.device.DisplayDsp800;
import kasa.device.DisplayEd2500;
import kasa.device.DisplayFl2024;
import kasa.device.DisplayGvpos;
import kasa.device.Fiskal;
import kasa.device.FiskalEtrzby;
import kasa.device.FiskalHotovostCz;
import kasa.device.FiskalPortos;
import kasa.device.FiskalPro;
import kasa.device.FiskalTraining;
import kasa.device.Readers;
import kasa.device.RfidXr480;
import kasa.device.Scale;
import kasa.device.ScaleCasEd;
import kasa.device.ScaleCasEdH;
import kasa.device.ScaleCasEr;
import kasa.device.SecondaryMonitor;
import kasa.device.TerminalAxa;
import kasa.device.TerminalBesteron;
import kasa.device.TerminalCsobCz;
import kasa.device.TerminalCsobSk;
import kasa.device.TerminalFiskalPro;
import kasa.device.TerminalGpEcr2;
import kasa.device.TerminalGpEcr3;
import kasa.device.TerminalGpeCz;
import kasa.device.TerminalPrintecBase;
import kasa.device.TerminalPrintecCoop;
import kasa.device.TerminalSonetEcr2;
import kasa.library.Nat;
import kasa.library.ReportUtils;
import kasa.library.TngPrmTree;
import kasa.library.TngSerialPort;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngProgressable;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngComboBox;
import kasa.swing.component.TngComboBoxEditable;
import kasa.swing.component.TngLabel;

/**
 * Most choices are stored as the combo's selected index, so each device's position in its model
 * list is part of the saved format. The open and button methods test the same numbers, and
 * reordering a list changes what existing saved indexes mean. The fiscal module is the exception
 * and is stored as a code string.
 */
public class PanelConfigDevices extends TngPanel {

    /**
     * Sub-tree paths passed to KasaShare.getSubParams. The button handler that edits a device and
     * the static method that opens it use the same constant, so settings edited in a device dialog
     * are the ones read at open time.
     */
    public static final String PARAMS_SECONDARY_MONITOR = "Monitor/SecondaryMonitor";
    public static final String PARAMS_DISPLEJ_ED2500 = "Displej/Ed2500";
    public static final String PARAMS_DISPLEJ_GVPOS = "Displej/Gvpos";
    public static final String PARAMS_DISPLEJ_FL2024 = "Displej/Fl2024";
    public static final String PARAMS_DISPLEJ_DSP800 = "Displej/Dsp800";
    public static final String PARAMS_VAHA_CAS_ED = "Vaha/CASED";
    public static final String PARAMS_VAHA_CAS_EDH = "Vaha/CASED_H";
    public static final String PARAMS_VAHA_CASE_ER = "Vaha/CASE_ER";
    public static final String PARAMS_KITCHEN_PRINTER = "KitchenPrinter/Text";
    public static final String PARAMS_RFID_MOTOROLA = "Rfid/Motorola";
    public static final String PARAMS_RFID_TSS = "Rfid/Tss";
    public static final String PARAMS_FISKAL_TRENING = "Fiskal/Trening";
    public static final String PARAMS_FISKAL_PORTOS = "Fiskal/Portos";
    public static final String PARAMS_FISKAL_PRO = "Fiskal/FiskalPro";
    public static final String PARAMS_FISKAL_ETRZBY = "Fiskal/Etrzby";
    public static final String PARAMS_FISKAL_HOTOVOST_CZ = "Fiskal/HotovostCz";
    public static final String PARAMS_TERMINAL_AXA = "Terminal/Axa";
    public static final String PARAMS_TERMINAL_PRINTEC_COOP = "Terminal/Printec";
    public static final String PARAMS_TERMINAL_CSOB_CZ = "Terminal/Csob";
    public static final String PARAMS_TERMINAL_CSOB_SK = "Terminal/CsobSk";
    public static final String PARAMS_TERMINAL_PRINTEC_BASE = "Terminal/PrintecBase";
    public static final String PARAMS_TERMINAL_FISKAL_PRO = "Terminal/FiskalPro";
    public static final String PARAMS_TERMINAL_GPE_CZ = "Terminal/GpeCz";
    public static final String PARAMS_TERMINAL_BESTERON = "Terminal/Besteron";
    public static final String PARAMS_TERMINAL_GP_ECR2 = "Terminal/GpEcr2";
    public static final String PARAMS_TERMINAL_GP_ECR3 = "Terminal/GpEcr3";
    public static final String PARAMS_TERMINAL_SONET_ECR2 = "Terminal/SonetEcr2";
    public static final String PARAMS_AI_GALG = "Ai/Galg";

  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final GridBagLayout gridBagLayout2 = new GridBagLayout();
  private final GridBagLayout gridBagLayout3 = new GridBagLayout();
  /**
   * Holds the reader type combo and its port combo together in one grid cell of the main layout;
   * panelCardReader2 does the same for the second reader.
   */
  private final JPanel panelCardReader1 = new JPanel();
  private final JPanel panelCardReader2 = new JPanel();
  private final TngLabel jLabelBarcode1 = new TngLabel();
  private final TngLabel jLabelBarcode2 = new TngLabel();
  private final TngLabel jLabelCardReader1 = new TngLabel();
  private final TngLabel jLabelCardReader2 = new TngLabel();
  private final TngLabel jLabelRfidReader = new TngLabel();
  private final TngLabel jLabelCustomerMonitor = new TngLabel();
  private final TngLabel jLabelCustomerDisplay = new TngLabel();
  private final TngLabel jLabelMouseCursor = new TngLabel();
  private final TngLabel jLabelVaha = new TngLabel();
  private final TngLabel jLabelTouchPanel = new TngLabel();
  private final TngLabel jLabelDisplayNazovPlu = new TngLabel();
  private final TngLabel jLabelFiskal = new TngLabel();
  private final TngLabel jLabelTerminal = new TngLabel();
  private final TngLabel jLabelKitchenPrinter = new TngLabel();
  private final TngLabel jLabelDocPrinter = new TngLabel();
  private final TngLabel jLabelAi = new TngLabel();
  private final ToolsButtonDefault btnCardRedaer1 = new ToolsButtonDefault();
  private final ToolsButtonDefault btnCardRedaer2 = new ToolsButtonDefault();
  private final ToolsButtonDefault btnFiskal = new ToolsButtonDefault();
  private final ToolsButtonDefault btnTerminal = new ToolsButtonDefault();
  private final ToolsButtonDefault btnCustomerMonitor = new ToolsButtonDefault();
  private final ToolsButtonDefault btnCustomerDisplej = new ToolsButtonDefault();
  private final ToolsButtonDefault btnVaha = new ToolsButtonDefault();
  private final ToolsButtonDefault btnKitchenPrinter = new ToolsButtonDefault();
  private final ToolsButtonDefault btnRfidReader = new ToolsButtonDefault();
  private final ToolsButtonDefault btnAi = new ToolsButtonDefault();
  /**
   * Editable port choosers. Their text, not an index, is stored under Barcode1Port and
   * Barcode2Port, and openReaders opens an EAN reader on each.
   */
  private final TngComboBoxEditable<String> jBarcode1 = new TngComboBoxEditable<>();
  private final TngComboBoxEditable<String> jBarcode2 = new TngComboBoxEditable<>();
  /**
   * Index into CARD_READER_MODELS, saved as CardReader; 0 means no reader, and getCardReaderType
   * turns it into null.
   */
  private final TngComboBox<String> jCardReader1 = new TngComboBox<>();
  private final TngComboBoxEditable<String> jCardReader1Com = new TngComboBoxEditable<>();
  private final TngComboBox<String> jCardReader2 = new TngComboBox<>();
  private final TngComboBoxEditable<String> jCardReader2Com = new TngComboBoxEditable<>();
  private final TngComboBox<String> jRfidReader = new TngComboBox<>();
  private final TngComboBox<String> jTouchPanel = new TngComboBox<>();
  private final TngComboBox<String> jMouseCursor = new TngComboBox<>();
  private final TngComboBox<String> jFiskal = new TngComboBox<>();
  /**
   * Index 0 means no terminal; 1 to 11 select the terminal classes in the order given to
   * initModel, and openTerminal and btnTerminal_actionPerformed test those same numbers.
   */
  private final TngComboBox<String> jTerminal = new TngComboBox<>();
  private final TngComboBox<String> jSecondaryMonitor = new TngComboBox<>();
  private final TngComboBox<String> jCustomerDisplay = new TngComboBox<>();
  private final TngComboBox<String> jVaha = new TngComboBox<>();
  private final TngComboBox<String> jDisplayNazovPlu = new TngComboBox<>();
  /**
   * Two entries with index 0 as the enabled choice, the reverse of the rule in the other device
   * combos, where index 0 means none. openKitchenPrinter and the item listener both treat 0 as on.
   */
  private final TngComboBox<String> jKitchenPrinter = new TngComboBox<>();
  private final TngComboBox<String> jDocPrinter = new TngComboBox<>();
  private final TngComboBox<String> jAi = new TngComboBox<>();

  /**
   * The tree passed to setData. doSave clears and rewrites it, so it stays null and doSave cannot
   * work until setData has run.
   */
  private TngPrmTree params;

  /**
   * Errors raised while building the components are shown in a dialog and swallowed, so
   * construction does not throw, but the panel may be left partly built.
   */
  public PanelConfigDevices() {
    try {
      jbInit();
    } catch ( Throwable e ) {
      TngSwing.exceptionShow( e );
    }
  }

  /**
   * Lays the form out as a three-column grid: labels in column 0, selectors in column 1 and
   * configure buttons in column 2, one device per row from 1 to 16. The two barcode rows and the
   * document printer row have no button and span columns 1 and 2; the display-name, touch panel
   * and mouse cursor rows leave column 2 empty. After the layout it wires the listeners and fills
   * the lists.
   */
  private void jbInit() throws Exception {
    setTitle(Nat.x("Konfigurácia zariadení"));
    setLayout( gridBagLayout1 );
    panelCardReader1.setLayout( gridBagLayout2 );
    panelCardReader1.setOpaque( false );
    panelCardReader2.setLayout( gridBagLayout3 );
    panelCardReader2.setOpaque( false );
    jLabelBarcode1.setText( Nat.x("1. skener čiarového kódu") );
    jLabelBarcode2.setText( Nat.x("2. skener čiarového kódu") );
    jLabelCardReader1.setText( Nat.x("1. skener čipových kariet") );
    jLabelCardReader2.setText( Nat.x("2. skener čipových kariet") );
    jLabelCustomerMonitor.setText( Nat.x("Grafický zákaznícky displej") );
    jLabelCustomerDisplay.setText( Nat.x("Textový zákaznícky displej") );
    jLabelDisplayNazovPlu.setText( Nat.x("Zobraziť na displej") );
    jLabelMouseCursor.setText(Nat.x("Kurzor myši"));
    jLabelVaha.setText(Nat.x("Váha"));
    jLabelTouchPanel.setText(Nat.x("Dotykový monitor"));
    jLabelFiskal.setText(Nat.x("Fiškálny modul"));
    jLabelTerminal.setText(Nat.x("Platobný terminál"));
    jLabelKitchenPrinter.setText(Nat.x("Kuchynská tlačiareň"));
    jLabelDocPrinter.setText(Nat.x("Tlačiareň dokumentov"));
    jLabelRfidReader.setText(Nat.x("RFID skener"));
    jLabelAi.setText(Nat.x("AI rozpoznávanie tovaru"));
    // Inside the card reader cell, the type combo keeps its natural width and the port combo, with
    // weightx 1.0, takes the remaining space.
    panelCardReader1.add(jCardReader1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    panelCardReader1.add(jCardReader1Com, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    add( jLabelBarcode1, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0 ) );
    add( jLabelBarcode2, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 1, 5), 0, 0 ) );
    add( jLabelCardReader1, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0 ) );
    add( jLabelCardReader2, new GridBagConstraints( 0, 4, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0 ) );
    // The 16-pixel top inset on this row, matched on jDocPrinter, opens a visual gap between the
    // reader rows and the output device rows.
    add(jLabelDocPrinter, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(16, 0, 1, 5), 0, 0));
    add( jLabelKitchenPrinter, new GridBagConstraints( 0, 6, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0 ) );
    add(jLabelVaha, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jLabelCustomerMonitor, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add( jLabelCustomerDisplay, new GridBagConstraints( 0, 9, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0 ) );
    add(jLabelDisplayNazovPlu, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add( jLabelTouchPanel, new GridBagConstraints( 0, 11, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0 ) );
    add(jLabelMouseCursor, new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add( jLabelFiskal, new GridBagConstraints( 0, 13, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0 ) );
    add( jLabelTerminal, new GridBagConstraints( 0, 14, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0 ) );
    add(jLabelRfidReader, new GridBagConstraints(0, 15, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    add(jLabelAi, new GridBagConstraints(0, 16, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    add(jBarcode1, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jBarcode2, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(panelCardReader1, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(panelCardReader2, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add( jDocPrinter, new GridBagConstraints( 1, 5, 2, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 1, 0), 0, 0 ) );
    add( jKitchenPrinter, new GridBagConstraints( 1, 6, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0 ) );
    add( jVaha, new GridBagConstraints( 1, 7, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0 ) );
    add(jSecondaryMonitor, new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add( jCustomerDisplay, new GridBagConstraints( 1, 9, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0 ) );
    add( jDisplayNazovPlu, new GridBagConstraints( 1, 10, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0 ) );
    add( jTouchPanel, new GridBagConstraints( 1, 11, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0 ) );
    add(jMouseCursor, new GridBagConstraints(1, 12, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add( jFiskal, new GridBagConstraints( 1, 13, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0 ) );
    add( jTerminal, new GridBagConstraints( 1, 14, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0 ) );
    add(jRfidReader, new GridBagConstraints(1, 15, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    add(jAi, new GridBagConstraints(1, 16, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Configure buttons have weightx 0, so all spare width goes to the selectors in column 1.
    add(btnCardRedaer1, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0));
    add(btnCardRedaer2, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0));
    add( btnKitchenPrinter, new GridBagConstraints( 2, 6, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0 ) );
    add(btnVaha, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0));
    add(btnCustomerMonitor, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0));
    add( btnCustomerDisplej, new GridBagConstraints( 2, 9, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0 ) );
    add( btnFiskal, new GridBagConstraints( 2, 13, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0 ) );
    add( btnTerminal, new GridBagConstraints( 2, 14, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 0), 0, 0 ) );
    add(btnRfidReader, new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
    add(btnAi, new GridBagConstraints(2, 16, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
    panelCardReader2.add( jCardReader2, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0 ) );
    panelCardReader2.add( jCardReader2Com, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0 ) );
    // These listeners keep each configure button, each card reader's port chooser and the mouse
    // cursor choice enabled only when the current selection has something to configure. They act
    // on SELECTED events only.
    jCardReader1.addItemListener( this::cardReader1_itemStateChanged );
    jCardReader2.addItemListener( this::cardReader2_itemStateChanged );
    jTouchPanel.addItemListener( this::touchPanel_itemStateChanged );
    btnCardRedaer1.setText(Nat.x("Nastaviť"));
    btnCardRedaer1.addActionListener( e -> btnCardRedaer1_actionPerformed() );
    btnCardRedaer2.setText(Nat.x("Nastaviť"));
    btnCardRedaer2.addActionListener( e -> btnCardRedaer2_actionPerformed() );
    btnFiskal.setText(Nat.x("Nastaviť"));
    btnFiskal.addActionListener( e -> btnFiskal_actionPerformed() );
    jTerminal.addItemListener( this::terminal_itemStateChanged );
    btnTerminal.addActionListener( e -> btnTerminal_actionPerformed() );
    btnTerminal.setText(Nat.x("Nastaviť"));
    jSecondaryMonitor.addItemListener( this::secondaryMonitor_itemStateChanged );
    jCustomerDisplay.addItemListener( this::zakaznickyDisplej_itemStateChanged );
    btnCustomerMonitor.setText(Nat.x("Nastaviť"));
    btnCustomerMonitor.addActionListener( e -> btnSecondaryMonitor_actionPerformed() );
    btnCustomerDisplej.setText(Nat.x("Nastaviť"));
    btnCustomerDisplej.addActionListener( e -> btnCustomerDisplej_actionPerformed() );
    jVaha.addItemListener( this::vaha_itemStateChanged );
    btnVaha.setText(Nat.x("Nastaviť"));
    btnVaha.addActionListener( e -> btnVaha_actionPerformed() );
    btnKitchenPrinter.setText(Nat.x("Nastaviť"));
    btnKitchenPrinter.addActionListener( e -> btnKitchenPrinter_actionPerformed() );
    jKitchenPrinter.addItemListener( this::kitchenPrinter_itemStateChanged );
    btnRfidReader.setText( Nat.x("Nastaviť") );
    btnRfidReader.addActionListener( e -> btnRfidReader_actionPerformed() );
    jRfidReader.addItemListener( this::rfidReader_itemStateChanged );
    btnAi.setText( Nat.x("Nastaviť") );
    btnAi.addActionListener( e -> btnAi_actionPerformed() );
    jAi.addItemListener( this::ai_itemStateChanged );

    btnFiskal.setHightByComponent( jFiskal );
    btnTerminal.setHightByComponent( jTerminal );
    btnCustomerDisplej.setHightByComponent( jCustomerDisplay );
    btnVaha.setHightByComponent(jVaha);
    btnKitchenPrinter.setHightByComponent(jKitchenPrinter);

    // Kitchen printer index 0 is Áno, which openKitchenPrinter reads as enabled; the stored
    // default of 1 therefore means off.
    jKitchenPrinter.initModel(new String[]{Nat.x("Áno"), Nat.x("Nie")});
    jDocPrinter.initModel( ReportUtils.getPrinters() );
    jTouchPanel.initModel( new String[]{ Nat.x("Áno"),  Nat.x("Nie")} );
    jMouseCursor.initModel(new String[]{Nat.x("Zobraziť"), Nat.x("Skryť")});
    // Both readers share one list, so getCardReaderType can translate either combo's index with
    // the same table.
    jCardReader1.initModel( CARD_READER_MODELS );
    jCardReader2.initModel( CARD_READER_MODELS );
    jSecondaryMonitor.initModel(new String[]{Nat.x("Žiaden"),  Nat.x("Prídavný monitor")} );
    // Entry order must stay in step with the typ values 1 to 4 tested in openDisplay and
    // btnCustomerDisplej_actionPerformed.
    jCustomerDisplay.initModel(new String[]{Nat.x("Žiaden"), "ED-2500", "GVPOS", "FL-2024MW", "DSP-800"} );
    // Scale order matches typ 1 to 3 in openScale and btnVaha_actionPerformed; index 0 means no
    // scale.
    jVaha.initModel( new String[]{Nat.x("Žiadna"), ScaleCasEd.NAME, ScaleCasEdH.NAME, ScaleCasEr.NAME} );
    jDisplayNazovPlu.initModel( new String[]{ Nat.x("Skrátený názov tovaru"), Nat.x("Dlhý názov tovaru")} );
    // FISKALS is laid out so that each position equals its FISKAL_IDX_ constant.
    jFiskal.initModel( FISKALS );
    // Twelve entries: index 0 is none, and indexes 1 to 11 follow the same order as the branches
    // in openTerminal. setData later sets the popup row count to 12, so the whole list shows at
    // once.
    jTerminal.initModel(new String[]{Nat.x("Žiaden"), TerminalAxa.NAME, TerminalPrintecCoop.NAME, TerminalCsobCz.NAME
            , TerminalPrintecBase.NAME, TerminalFiskalPro.NAME, TerminalCsobSk.NAME, TerminalGpeCz.NAME, TerminalBesteron.NAME
            , TerminalGpEcr2.NAME, TerminalSonetEcr2.NAME, TerminalGpEcr3.NAME } );
    // Index 1 opens the Motorola device through openRfidMotorola, and index 2 registers a TSS
    // reader through the barcode reader set, as openRfidReader shows.
    jRfidReader.initModel(new String[]{Nat.x("Žiaden"), "Motorola RX480", "TSS"} );
    jAi.initModel( new String[]{Nat.x("Žiadne"), AiGalg.NAME} );

    // All three port lists start out built with the parameter string 9600,N,8,1. The card reader 1
    // list is rebuilt by cardReader1_itemStateChanged with the reader type's own defaults, and
    // jCardReader2Com gets its list the same way from cardReader2_itemStateChanged.
    jBarcode1.initModel( TngSerialPort.getPorts( "9600,N,8,1" ) );
    jBarcode2.initModel( TngSerialPort.getPorts( "9600,N,8,1" ) );
    jCardReader1Com.initModel( TngSerialPort.getPorts( "9600,N,8,1" ) );

    setOptimalSize();
  }


  /**
   * Loads every control from the stored tree and keeps the tree for doSave. Keys missing from the
   * tree fall back to the defaults given here, mostly index 0, the none or first entry.
   */
  public void setData(TngPrmTree p) {
    params = p;

    // These selections are cleared first so that setting the stored index below is a change from
    // the current one. Their item listeners then get a SELECTED event and recompute the enabled
    // state of the configure buttons, even when the stored value equals what was already selected.
    jCardReader1.setSelectedIndex( -1 );
    jCardReader2.setSelectedIndex( -1 );
    jSecondaryMonitor.setSelectedIndex( -1 );
    jCustomerDisplay.setSelectedIndex( -1 );
    jVaha.setSelectedIndex( -1 );
    jKitchenPrinter.setSelectedIndex( -1 );
    jTerminal.setSelectedIndex( -1 );
    jRfidReader.setSelectedIndex( -1 );
    jAi.setSelectedIndex( -1 );

    jBarcode1.setText( p.getString("Barcode1Port") );
    jBarcode2.setText( p.getString("Barcode2Port") );
    // The reader type is set before its port text because the type's item listener rebuilds the
    // port list and selects an empty item. Setting the port afterwards keeps the stored port from
    // being wiped.
    jCardReader1.setSelectedIndex( p.getInt("CardReader", 0) );
    jCardReader1Com.setText( p.getString("CardReaderPort") );
    // The card code transforms live in fields rather than in controls, so the card reader dialogs
    // can edit them and doSave can write them back.
    codeTransform1 = loadCardCodeTransform1( p );
    jCardReader2.setSelectedIndex( p.getInt("CardReader2", 0) );
    jCardReader2Com.setText( p.getString("CardReader2Port") );
    codeTransform2 = loadCardCodeTransform2( p );
    jTouchPanel.setSelectedIndex( p.getInt("DotykovyDisplej", 0) );
    jMouseCursor.setSelectedIndex(p.getInt("KurzorMysi", 0));
    jSecondaryMonitor.setSelectedIndex( p.getInt("ZakaznickyMonitor", 0) );
    jCustomerDisplay.setSelectedIndex( p.getInt("ZakaznickyDisplej", 0) );
    jDisplayNazovPlu.setSelectedIndex( p.getInt("ZakaznickyDisplejNazovPlu", 0) );
    // The second argument is 0 here and for the terminal, and the training index for the fiscal
    // module. In each case it is the entry that stands for no device or for the training module.
    jVaha.setSelectedIndex( p.getInt("Vaha", 0), 0 );
    // The fiscal module is stored as a code, not an index. An empty value maps to training, and an
    // unknown code shows a warning and also maps to training.
    jFiskal.setSelectedIndex( getFiskalIdxWithWarning(p.getString("FiskalnyModul")), FISKAL_IDX_TRENING_SK );
    jTerminal.setSelectedIndex( p.getInt("PlatobnyTerminal", 0), 0 );
    jDocPrinter.setText(p.getString("Tlaciaren"));
    // The default 1 selects Nie, so a tree without this key leaves the kitchen printer off.
    jKitchenPrinter.setSelectedIndex(p.getInt("KuchynskaTlaciaren", 1));
    jRfidReader.setSelectedIndex( p.getInt("RfidReader", 0) );
    jAi.setSelectedIndex( p.getInt("Ai", 0) );

    jTerminal.setMaximumRowCount( 12 );
  }

  // A sub-configuration was already saved, so cancelling this dialog is no longer offered
  private void subconfigChanged() {
    // Only a WindowDialog host has a cancel button to disable. When the panel sits in another
    // window, or has no window yet, getTopLevelAncestor is not a WindowDialog and nothing happens.
    if( !(getTopLevelAncestor() instanceof WindowDialog) ) return;
    WindowDialog dlg = (WindowDialog)getTopLevelAncestor();
    dlg.jCancel.setEnabled(false);
  }

  @Override
  public boolean doSave() throws Exception {
    if( !KasaUtilities.verifyServicePassword() ) return false;

    params.clear();
    params.setString( "Barcode1Port", jBarcode1.getText() );
    params.setString( "Barcode2Port", jBarcode2.getText() );
    params.setInt( "CardReader", jCardReader1.getSelectedIndex() );
    params.setString( "CardReaderPort", jCardReader1Com.getText() );
    // Card transform values come from codeTransform1 and codeTransform2, which the card reader
    // dialogs edit. They are saved in this tree, not in a device sub-tree.
    params.setInt( "CardBits", codeTransform1.bits );
    params.setInt( "CardFixLength", codeTransform1.fixLength );
    params.setString( "CardRepositions", codeTransform1.repositions );
    params.setInt( "CardReader2", jCardReader2.getSelectedIndex() );
    params.setString( "CardReader2Port", jCardReader2Com.getText() );
    params.setInt( "CardBits2", codeTransform2.bits );
    params.setInt( "CardFixLength2", codeTransform2.fixLength  );
    params.setString( "CardRepositions2", codeTransform2.repositions );
    params.setInt( "DotykovyDisplej", jTouchPanel.getSelectedIndex() );
    params.setInt("KurzorMysi", jMouseCursor.getSelectedIndex());
    params.setInt("ZakaznickyMonitor", jSecondaryMonitor.getSelectedIndex());
    params.setInt( "ZakaznickyDisplej", jCustomerDisplay.getSelectedIndex() );
    params.setInt( "ZakaznickyDisplejNazovPlu", jDisplayNazovPlu.getSelectedIndex() );
    params.setInt( "Vaha", jVaha.getSelectedIndex() );
    // Converts the selected index back to its code; getFiskalCode turns -1 or any unknown index
    // into TRENING_SK.
    params.setString( "FiskalnyModul", getFiskalCode(
            jFiskal.getSelectedIndex()
    ));
    params.setInt( "PlatobnyTerminal", jTerminal.getSelectedIndex() );
    // An index below 1, that is no selection or the first entry of the printer list, is saved as
    // an empty string rather than as the entry text.
    params.setString( "Tlaciaren", jDocPrinter.getSelectedIndex() < 1 ? "" : jDocPrinter.getText() );
    params.setInt( "KuchynskaTlaciaren", jKitchenPrinter.getSelectedIndex() );
    params.setInt( "RfidReader", jRfidReader.getSelectedIndex() );
    params.setInt( "Ai", jAi.getSelectedIndex() );

    KasaShare.saveParams( params );

    // Device errors are caught and shown inside applyWithWorker and the open methods, so a device
    // that fails to open does not turn this save into a failure, and doSave still returns true.
    applyWithWorker( params );

    Kasa.getInstance().configChanged( false );

    return true;
  }


  /**
   * Reopens all devices under a WindowWorker with a progress window. Any exception that escapes
   * openDevices is shown instead of thrown.
   */
  public static void applyWithWorker( TngPrmTree params ) {
    try {
      WindowWorker.execute( Nat.x("Zmena konfigurácie"), progress -> {
          openDevices( params, progress );
      } );
    } catch ( Throwable e ) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Same as applyWithWorker, but runs on the calling thread with a progress object supplied by the
   * caller.
   */
  public static void apply( TngPrmTree params, TngProgressable progress ) {
    try {
      openDevices( params, progress );
    } catch ( Throwable e ) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Copies the UI-related flags into KasaShare.config, closes the devices, then opens each kind in
   * turn. Each open method except openReaders catches and shows its own errors, so one failing
   * device does not stop the ones after it. An exception from openReaders leaves this method and
   * skips the rest.
   */
  private static void openDevices( TngPrmTree params, TngProgressable progress ) {
    progress.setStatus(Nat.x("Inicializácia zariadení"));

    // Index 0 is the first list entry (Áno, the short name, Zobraziť), so each flag is true when 0
    // is stored or the key is missing.
    KasaShare.config.touchPanel = params.getInt("DotykovyDisplej", 0) == 0;
    KasaShare.config.displejNazovPlu = params.getInt("ZakaznickyDisplejNazovPlu", 0) == 0;
    boolean mouseCursor = params.getInt("KurzorMysi", 0) == 0;
    KasaShare.config.docPrinter = params.getString("Tlaciaren");
    // The wait cursor is hidden only on a touch panel whose mouse cursor is set to hide. For
    // example, DotykovyDisplej 0 and KurzorMysi 1 give true && !false, so hidden mode is on; any
    // other pair turns it off.
    TngWaitCursor.setHiddenMode( KasaShare.config.touchPanel && !mouseCursor);

    // Runs before any open call, so the previous devices are closed before their replacements are
    // created.
    KasaShare.closeDevices();
    openReaders( params );
    openRfidReader( params );
    openMonitor( params );
    openDisplay( params );
    openFiskal( params );
    openTerminal( params );
    openScale( params );
    openKitchenPrinter( params );
    openAi( params );
  }

  /**
   * Opens both barcode scanners as EAN readers and then both card readers, each with its port and
   * its code transform read straight from the tree, so it works without a panel instance. A card
   * reader index of 0 gives a null type.
   */
  private static void openReaders( TngPrmTree params ) {
    Readers readers = KasaShare.readers;
    readers.openNextBarcodeReader( "EAN", params.getString("Barcode1Port") );
    readers.openNextBarcodeReader( "EAN", params.getString("Barcode2Port") );
    String cardReaderType1 = getCardReaderType( params.getInt("CardReader", 0) );
    String cardReaderPort1 = params.getString("CardReaderPort");
    CodeTransform codeTRansform1 = loadCardCodeTransform1( params );
    readers.openNextCarReader( cardReaderType1, cardReaderPort1, codeTRansform1 );
    String cardReaderType2 = getCardReaderType( params.getInt("CardReader2", 0) );
    String cardReaderPort2 = params.getString("CardReader2Port");
    CodeTransform codeTransform2 = loadCardCodeTransform2( params );
    readers.openNextCarReader( cardReaderType2, cardReaderPort2, codeTransform2 );
  }

  /**
   * Reads the first reader's transform. When CardFixLength is missing, its default depends on
   * CardBits: with CardBits 26 the fixed length is 10, and with CardBits 0 it is 0. The second
   * reader's loader below defaults fixLength to 0 whatever CardBits holds.
   */
  private static CodeTransform loadCardCodeTransform1( TngPrmTree params ){
    CodeTransform codeTransform = new CodeTransform();
    codeTransform.bits = params.getInt( "CardBits", 0 );
    codeTransform.fixLength = params.getInt( "CardFixLength", codeTransform.bits > 0 ? 10 : 0 );
    codeTransform.repositions = params.getString( "CardRepositions" );
    return codeTransform;
  }

  private static CodeTransform loadCardCodeTransform2( TngPrmTree params ){
    CodeTransform codeTransform = new CodeTransform();
    codeTransform.bits = params.getInt( "CardBits2", 0 );
    codeTransform.fixLength = params.getInt( "CardFixLength2", 0 );
    codeTransform.repositions = params.getString( "CardRepositions2" );
    return codeTransform;
  }

  /**
   * Only index 1 opens the extra monitor. A failure is wrapped in an exception with a
   * monitor-specific message and shown, and KasaShare.secondaryMonitor is then not assigned.
   */
  private static void openMonitor( TngPrmTree params ) {
    try {
      int typ = params.getInt("ZakaznickyMonitor", 0);
      if (typ == 1)
        KasaShare.secondaryMonitor = openSecondaryMonitor();
    } catch ( Throwable e ) {
      Throwable e1 = new Exception(Nat.x("Chyba pri inicializácii grafického displeja"), e);
      TngSwing.exceptionShow( e1 );
    }
  }

  /**
   * Uses the default secondary monitor number; a value below 1 means none was found and is an
   * error. The scale factor comes from the monitor's sub-tree, with 1 as the default, and is
   * converted to float. Any failure closes the half-built monitor before rethrowing, so the object
   * is returned only after open has succeeded.
   */
  private static SecondaryMonitor openSecondaryMonitor() throws Exception {
    SecondaryMonitor secondaryMonitor = new SecondaryMonitor();
    try {
      int monitorNumber = SecondaryMonitor.getSecondaryMonitorDefault();
      if( monitorNumber < 1 )
        throw new Exception(Nat.x("Nebol nájdený žiaden prídavný monitor"));

      TngPrmTree par = KasaShare.getSubParams( PARAMS_SECONDARY_MONITOR );
      BigDecimal scale = par.getBigDecimal("Scale", BigDecimal.ONE);
      // assert is evaluated only when assertions are enabled in the JVM.
      assert scale != null;
      secondaryMonitor.setScale( scale.floatValue() );

      secondaryMonitor.open( monitorNumber );
      return secondaryMonitor;
    } catch ( Throwable e ) {
      secondaryMonitor.close();
      throw e;
    }
  }

  /**
   * Indexes 1 to 4 select the display class in the same order as the combo entries; 0 or any other
   * value creates no display.
   */
  private static void openDisplay( TngPrmTree params ) {
    try {
      int typ = params.getInt("ZakaznickyDisplej", 0);
      if( typ == 1 )
        KasaShare.customerDisplay = openDisplayEd2500();
      else if( typ == 2 )
        KasaShare.customerDisplay = openDisplayGvpos();
      else if( typ == 3 )
        KasaShare.customerDisplay = openDisplayFl2024();
      else if( typ == 4 )
        KasaShare.customerDisplay = openDisplayDsp800();
    } catch ( Throwable e ) {
      Throwable e1 = new Exception(Nat.x("Chyba pri inicializácii textového displeja"), e);
      TngSwing.exceptionShow( e1 );
    }
  }

  /**
   * Applies the port and the Riadok1, Riadok2 and PriUkonceni settings before open; any nonzero
   * PriUkonceni becomes true. If anything fails, the display is closed and the error rethrown for
   * openDisplay to report.
   */
  private static Display openDisplayEd2500() throws Exception {
    DisplayEd2500 ed2500 = new DisplayEd2500();
    try {
      TngPrmTree par = KasaShare.getSubParams(PARAMS_DISPLEJ_ED2500);
      ed2500.setComPort( par.getString("ComPort") );
      ed2500.setConfig( par.getString("Riadok1"), par.getString("Riadok2")
          , par.getInt( "PriUkonceni", 0 ) != 0 );
      ed2500.open();
      return ed2500;
    } catch ( Throwable e ) {
      ed2500.close();
      throw e;
    }
  }

  /**
   * Needs only a port; the same close-and-rethrow pattern keeps a failed open from leaving a
   * half-opened device.
   */
  private static Display openDisplayGvpos() throws Exception {
    DisplayGvpos gvpos = new DisplayGvpos();
    try {
      TngPrmTree par = KasaShare.getSubParams(PARAMS_DISPLEJ_GVPOS);
      gvpos.setComPort( par.getString("ComPort") );
      gvpos.open();
      return gvpos;
    } catch ( Throwable e ) {
      gvpos.close();
      throw e;
    }
  }

  /**
   * Same setup as the ED-2500 display, plus a Latin2 flag that defaults to false.
   */
  private static Display openDisplayFl2024() throws Exception {
    DisplayFl2024 fl = new DisplayFl2024();
    try {
      TngPrmTree par = KasaShare.getSubParams( PARAMS_DISPLEJ_FL2024 );
      fl.setComPort( par.getString("ComPort") );
      fl.setLatin2( par.getBoolean("Latin2", false) );
      fl.setConfig( par.getString("Riadok1"), par.getString("Riadok2")
          , par.getInt( "PriUkonceni", 0 ) != 0 );
      fl.open();
      return fl;
    } catch ( Throwable e ) {
      fl.close();
      throw e;
    }
  }

  /**
   * Same setup as the ED-2500 display, on its own sub-tree.
   */
  private static Display openDisplayDsp800() throws Exception {
    DisplayDsp800 gigatek = new DisplayDsp800();
    try {
      TngPrmTree par = KasaShare.getSubParams(PARAMS_DISPLEJ_DSP800);
      gigatek.setComPort( par.getString("ComPort") );
      gigatek.setConfig( par.getString("Riadok1"), par.getString("Riadok2")
          , par.getInt( "PriUkonceni", 0 ) != 0 );
      gigatek.open();
      return gigatek;
    } catch ( Throwable e ) {
      gigatek.close();
      throw e;
    }
  }

  /**
   * Index 1 opens a reader object addressed by host and stores it in KasaShare.rfid. Index 2
   * creates no separate object; it adds a TSS reader on the configured port to KasaShare.readers,
   * the same set that holds the barcode and card readers.
   */
  private static void openRfidReader( TngPrmTree params ) {
    try {
      int typ = params.getInt("RfidReader", 0);
      if( typ == 1 )
        KasaShare.rfid = openRfidMotorola();
      else if( typ == 2 ) {
        TngPrmTree par = KasaShare.getSubParams(PARAMS_RFID_TSS);
        KasaShare.readers.openNextBarcodeReader("TSS", par.getString("ComPort"));
      }
    } catch ( Throwable e ) {
      Throwable e1 = new Exception(Nat.x("Chyba pri inicializácii RFID skenera"), e);
      TngSwing.exceptionShow( e1 );
    }
  }

  /**
   * Connects to the Host from the device's sub-tree; on failure the object is closed and the error
   * rethrown.
   */
  private static RfidXr480 openRfidMotorola() throws Exception {
    RfidXr480 rx480 = new RfidXr480();
    try {
      TngPrmTree par = KasaShare.getSubParams(PARAMS_RFID_MOTOROLA);
      rx480.setHost( par.getString("Host") );
      rx480.open();
      return rx480;
    } catch ( Throwable e ) {
      rx480.close();
      throw e;
    }
  }

  /**
   * Creates the recognizer only for index 1, but the open step tests the shared KasaShare.ai
   * field, so it opens whatever instance that field holds at this point.
   */
  private static void openAi( TngPrmTree params ) {
    try {
      int typ = params.getInt("Ai", 0);
      if( typ == 1 )
        KasaShare.ai = createAiGalg();
      if( KasaShare.ai != null )
        openAiWithAsk( KasaShare.ai );
    } catch ( Throwable e ) {
      Throwable e1 = new Exception(Nat.x("Chyba pri inicializácii AI"), e);
      TngSwing.exceptionShow( e1 );
    }
  }

  // Retries opening until it succeeds or the user declines
  private static void openAiWithAsk( Ai ai ) {
    while( true ) {
      try {
        ai.open();
        break;
      } catch ( Throwable e ) {
        // Closing after each failure gives the next attempt a fresh start. The loop ends on
        // success or when the user answers no; in that case the object stays in KasaShare.ai
        // unopened.
        ai.close();
        TngSwing.exceptionShow( e );
        if( !TngSwing.msgAsk(Nat.x("Došlo k chybe pri inicializácii AI %1", ai.getName())+".\n"
                +Nat.x("Želáte si zopakovať inicializáciu AI?")) )
          break;
      }
    }
  }

  /**
   * Only configures the object, with Host defaulting to localhost and the camera and resolution
   * taken from the sub-tree; opening is left to openAiWithAsk.
   */
  private static AiGalg createAiGalg() throws Exception {
    AiGalg aiGalg = new AiGalg();
    TngPrmTree par = KasaShare.getSubParams( PARAMS_AI_GALG );
    aiGalg.setHost( par.getString("Host", "localhost")  );
    aiGalg.setCamera( par.getString("Camera"), par.getString("Resolution") );
    return aiGalg;
  }

  /**
   * Every branch creates a fiscal module: the four known indexes pick their class, and anything
   * else, including the training index, falls back to the training module. The instance is stored
   * in KasaShare.fiskal before its panel class initializes it, so if initialization throws, the
   * field still holds the unopened instance and the open step is skipped.
   */
  private static void openFiskal( TngPrmTree params ) {
    try {
      // An unknown stored code shows a warning here too and opens the training module.
      int typ = getFiskalIdxWithWarning(params.getString("FiskalnyModul"));
      if (typ == FISKAL_IDX_PORTOS_SK) {
        FiskalPortos fiskal = new FiskalPortos();
        KasaShare.fiskal = fiskal;
        PanelConfigFiskalPortos.initializeFiskal( fiskal
            , KasaShare.getSubParams(PARAMS_FISKAL_PORTOS) );
      } else if (typ == FISKAL_IDX_PRO_SK) {
        FiskalPro fiskal = new FiskalPro();
        KasaShare.fiskal = fiskal;
        PanelConfigFiskalPro.initializeFiskal( fiskal
            , KasaShare.getSubParams(PARAMS_FISKAL_PRO) );
      } else if (typ == FISKAL_IDX_ETRZBY_CZ) {
        FiskalEtrzby fiskal = new FiskalEtrzby();
        KasaShare.fiskal = fiskal;
        PanelConfigFiskalEtrzby.initializeFiskal( fiskal
            , KasaShare.getSubParams(PARAMS_FISKAL_ETRZBY) );
      } else if (typ == FISKAL_IDX_HOTOVOST_CZ) {
        FiskalHotovostCz fiskal = new FiskalHotovostCz();
        KasaShare.fiskal = fiskal;
        PanelConfigFiskalHotovostCz.initializeFiskal( fiskal
            , KasaShare.getSubParams(PARAMS_FISKAL_HOTOVOST_CZ) );
      } else {
        FiskalTraining fiskal = new FiskalTraining();
        KasaShare.fiskal = fiskal;
        PanelConfigFiskalTraining.initializeFiskal( fiskal
            , KasaShare.getSubParams(PARAMS_FISKAL_TRENING) );
      }
      // Reached only when the branch above created and initialized the module without throwing.
      openFiskalWithAsk( KasaShare.fiskal );
    } catch ( Throwable e ) {
      Throwable e1 = new Exception(Nat.x("Chyba pri inicializácii fiškálneho modulu"), e);
      TngSwing.exceptionShow( e1 );
    }
  }

  /**
   * Retries like openAiWithAsk. Warnings are shown only if an attempt succeeded, because the loop
   * also ends when the user stops retrying.
   */
  private static void openFiskalWithAsk( Fiskal fiskal ) {
    while( true ) {
      try {
        fiskal.open();
        break;
      } catch (Throwable e) {
        fiskal.close();
        TngSwing.exceptionShow(e);
        if (!TngSwing.msgAsk(Nat.x("Došlo k chybe pri inicializácii fiškálneho modulu %1", fiskal.getName()) + ".\n"
                + Nat.x("Želáte si zopakovať inicializáciu fiškálneho modulu?")))
          break;
      }
    }
    if( fiskal.isOpened() )
      FiskalUtilities.fiskalShowWarnings();
  }

  /**
   * Each index from 1 to 11 lets the matching config panel class build the terminal from its
   * sub-tree. Other values leave KasaShare.terminal as it is, and TerminalUtilities.tryOpen is
   * called with that field in every case.
   */
  private static void openTerminal( TngPrmTree params ) {
    try {
      int typ = params.getInt("PlatobnyTerminal", 0);
      if ( typ == 1 )
        KasaShare.terminal = PanelConfigTerminalAxa.createTerminal(
            KasaShare.getSubParams(PARAMS_TERMINAL_AXA) );
      else if ( typ == 2 )
        KasaShare.terminal = PanelConfigTerminalPrintecCoop.createTerminal(
            KasaShare.getSubParams(PARAMS_TERMINAL_PRINTEC_COOP) );
      else if ( typ == 3 )
        KasaShare.terminal = PanelConfigTerminalCsobCz.createTerminal(
            KasaShare.getSubParams(PARAMS_TERMINAL_CSOB_CZ) );
      else if (typ == 4)
        KasaShare.terminal = PanelConfigTerminalPrintecBase.createTerminal(
            KasaShare.getSubParams(PARAMS_TERMINAL_PRINTEC_BASE));
      else if (typ == 5)
        KasaShare.terminal = PanelConfigTerminalFiskalPro.createTerminal(
            KasaShare.getSubParams(PARAMS_TERMINAL_FISKAL_PRO));
      else if (typ == 6)
        KasaShare.terminal = PanelConfigTerminalCsobSk.createTerminal(
            KasaShare.getSubParams(PARAMS_TERMINAL_CSOB_SK));
      else if (typ == 7)
        KasaShare.terminal = PanelConfigTerminalGpeCz.createTerminal(
            KasaShare.getSubParams(PARAMS_TERMINAL_GPE_CZ));
      else if (typ == 8)
        KasaShare.terminal = PanelConfigTerminalBesteron.createTerminal(
            KasaShare.getSubParams(PARAMS_TERMINAL_BESTERON));
      else if (typ == 9)
        KasaShare.terminal = PanelConfigTerminalGpEcr2.createTerminal(
            KasaShare.getSubParams(PARAMS_TERMINAL_GP_ECR2));
      else if (typ == 10)
        KasaShare.terminal = PanelConfigTerminalSonetEcr2.createTerminal(
            KasaShare.getSubParams(PARAMS_TERMINAL_SONET_ECR2));
      else if (typ == 11)
        KasaShare.terminal = PanelConfigTerminalGpEcr3.createTerminal(
            KasaShare.getSubParams(PARAMS_TERMINAL_GP_ECR3));
      TerminalUtilities.tryOpen(KasaShare.terminal);
    } catch ( Throwable e ) {
      Throwable e1 = new Exception(Nat.x("Chyba pri inicializácii platobného terminálu"), e);
      TngSwing.exceptionShow( e1 );
    }
  }

  /**
   * Indexes 1 to 3 create the matching scale with only its port set. Opening and retrying happen
   * in openScaleWithAsk, and only when KasaShare.scale is non-null.
   */
  private static void openScale( TngPrmTree params ) {
    int typ = params.getInt("Vaha", 0);
    try {
      if( typ == 1 )
        KasaShare.scale = createScaleCasEd();
      else if( typ == 2 )
        KasaShare.scale = createScaleCasEdH();
      else if( typ == 3 )
        KasaShare.scale = createScaleCasEr();
      if( KasaShare.scale != null )
        openScaleWithAsk( KasaShare.scale );
    } catch ( Throwable e ) {
      Throwable e1 = new Exception(Nat.x("Chyba pri inicializácii váhy"), e);
      TngSwing.exceptionShow( e1 );
    }
  }

  /**
   * Same retry loop as for the fiscal module and AI: close, show the error, and ask before each
   * new attempt.
   */
  private static void openScaleWithAsk( Scale scale ) {
    while( true ) {
      try {
        scale.open();
        break;
      } catch ( Throwable e ) {
        scale.close();
        TngSwing.exceptionShow( e );
        if( !TngSwing.msgAsk(Nat.x("Došlo k chybe pri inicializácii váhy %1", scale.getName())+".\n"
                +Nat.x("Želáte si zopakovať inicializáciu váhy?")) )
          break;
      }
    }
  }

  /**
   * Each scale factory reads only ComPort from its own sub-tree and does not open the port.
   */
  private static ScaleCasEd createScaleCasEd() throws Exception {
    ScaleCasEd casEd = new ScaleCasEd();
    TngPrmTree par = KasaShare.getSubParams(PARAMS_VAHA_CAS_ED);
    casEd.setPort( par.getString("ComPort") );
    return casEd;
  }

  private static ScaleCasEdH createScaleCasEdH() throws Exception {
    ScaleCasEdH casEdH = new ScaleCasEdH();
    TngPrmTree par = KasaShare.getSubParams(PARAMS_VAHA_CAS_EDH);
    casEdH.setPort( par.getString("ComPort") );
    return casEdH;
  }

  private static ScaleCasEr createScaleCasEr() throws Exception {
    ScaleCasEr casEr = new ScaleCasEr();
    TngPrmTree par = KasaShare.getSubParams(PARAMS_VAHA_CASE_ER);
    casEr.setPort( par.getString("ComPort") );
    return casEr;
  }

  /**
   * Index 0 means enabled, and the missing-key default 1 means disabled. Errors are shown as
   * raised, without the wrapping message the other devices add.
   */
  private static void openKitchenPrinter( TngPrmTree params ) {
    try {
      boolean enabled = params.getInt("KuchynskaTlaciaren", 1) == 0;
      if( enabled )
        KasaShare.kitchenPrinter = PanelConfigKitchenPrinter.openPrinter(
            KasaShare.getSubParams(PARAMS_KITCHEN_PRINTER) );
    } catch ( Throwable e ) {
      TngSwing.exceptionShow( e );
    }
  }

  /**
   * Opens the setup dialog that matches the selected terminal, on that terminal's sub-tree, and
   * calls subconfigChanged when runModal returns true. Index 0 or -1 matches no branch and does
   * nothing.
   */
  private void btnTerminal_actionPerformed() {
    int typ = jTerminal.getSelectedIndex();
    if( typ == 1 ) {
      PanelConfigTerminalAxa p = new PanelConfigTerminalAxa();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_AXA));
      if (WindowDialog.runModal(p, 3))
        subconfigChanged();
    }
    if( typ == 2 ) {
      PanelConfigTerminalPrintecCoop p = new PanelConfigTerminalPrintecCoop();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_PRINTEC_COOP));
      if (WindowDialog.runModal(p, 3))
        subconfigChanged();
    }
    if( typ == 3 ) {
      PanelConfigTerminalCsobCz p = new PanelConfigTerminalCsobCz();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_CSOB_CZ));
      if (WindowDialog.runModal(p, 3))
        subconfigChanged();
    }
    if (typ == 4) {
      PanelConfigTerminalPrintecBase p = new PanelConfigTerminalPrintecBase();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_PRINTEC_BASE));
      if (WindowDialog.runModal(p, 3))
        subconfigChanged();
    }
    if (typ == 5) {
      PanelConfigTerminalFiskalPro p = new PanelConfigTerminalFiskalPro();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_FISKAL_PRO));
      if (WindowDialog.runModal(p, 3))
        subconfigChanged();
    }
    if (typ == 6) {
      PanelConfigTerminalCsobSk p = new PanelConfigTerminalCsobSk();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_CSOB_SK));
      if (WindowDialog.runModal(p, 3))
        subconfigChanged();
    }
    if (typ == 7) {
      PanelConfigTerminalGpeCz p = new PanelConfigTerminalGpeCz();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_GPE_CZ));
      if (WindowDialog.runModal(p, 3))
        subconfigChanged();
    }
    if (typ == 8) {
      PanelConfigTerminalBesteron p = new PanelConfigTerminalBesteron();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_BESTERON));
      if (WindowDialog.runModal(p, 3))
        subconfigChanged();
    }
    if (typ == 9) {
      PanelConfigTerminalGpEcr2 p = new PanelConfigTerminalGpEcr2();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_GP_ECR2));
      if (WindowDialog.runModal(p, 3))
        subconfigChanged();
    }
    if (typ == 10) {
      PanelConfigTerminalSonetEcr2 p = new PanelConfigTerminalSonetEcr2();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_SONET_ECR2));
      if (WindowDialog.runModal(p, 3))
        subconfigChanged();
    }
    if (typ == 11) {
      PanelConfigTerminalGpEcr3 p = new PanelConfigTerminalGpEcr3();
      p.setData(KasaShare.getSubParams(PARAMS_TERMINAL_GP_ECR3));
      if (WindowDialog.runModal(p, 3))
        subconfigChanged();
    }
  }

  /**
   * Item events arrive for both the deselected and the selected entry, and only SELECTED is
   * handled. The button is enabled for any real terminal, that is any index above 0.
   */
  private void terminal_itemStateChanged(ItemEvent e) {
    if( e.getStateChange() != ItemEvent.SELECTED ) return;
    boolean enabled = jTerminal.getSelectedIndex() > 0;
    btnTerminal.setEnabled(enabled);
  }

  /**
   * Working copies of the two card reader transforms. setData replaces them from the tree,
   * configCardReader passes the same object to the dialog without reassigning the field, and
   * doSave writes whatever values the object holds at that time.
   */
  private CodeTransform codeTransform1 = new CodeTransform();
  private CodeTransform codeTransform2 = new CodeTransform();

  private void btnCardRedaer1_actionPerformed() {
    configCardReader( codeTransform1 );
  }

  private void btnCardRedaer2_actionPerformed() {
    configCardReader( codeTransform2 );
  }

  /**
   * Unlike the other devices, these values are not in a sub-tree, so dialog changes reach the
   * stored configuration only when doSave runs.
   */
  private void configCardReader( CodeTransform codeTransform ) {
    PanelConfigCodeTransfer p = new PanelConfigCodeTransfer();
    p.setData(codeTransform);
    if( WindowDialog.runModal(p, 3) )
      subconfigChanged();
  }

  /**
   * Chooses the setup dialog by fiscal index. When the Etrzby dialog is confirmed and asks for it,
   * the selection switches to HotovostCz and its settings are copied before subconfigChanged runs.
   */
  private void btnFiskal_actionPerformed() {
    int typ = jFiskal.getSelectedIndex();
    if( typ == FISKAL_IDX_PORTOS_SK ) {
      PanelConfigFiskalPortos p = new PanelConfigFiskalPortos();
      p.setData(KasaShare.getSubParams(PARAMS_FISKAL_PORTOS));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
    else if( typ == FISKAL_IDX_PRO_SK ) {
      PanelConfigFiskalPro p = new PanelConfigFiskalPro();
      p.setData(KasaShare.getSubParams(PARAMS_FISKAL_PRO));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
    else if( typ == FISKAL_IDX_ETRZBY_CZ ) {
      PanelConfigFiskalEtrzby p = new PanelConfigFiskalEtrzby();
      p.setData(KasaShare.getSubParams(PARAMS_FISKAL_ETRZBY));
      if( WindowDialog.runModal(p, 3) ) {
        if( p.isSwitchToHotovostCz() )
          switchFromEtrzbyCzToHotovostCz();
        subconfigChanged();
      }
    }
    else if( typ == FISKAL_IDX_HOTOVOST_CZ ) {
      PanelConfigFiskalHotovostCz p = new PanelConfigFiskalHotovostCz();
      p.setData(KasaShare.getSubParams(PARAMS_FISKAL_HOTOVOST_CZ));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
    else if( typ == FISKAL_IDX_TRENING_SK ) {
      PanelConfigFiskalTraining p = new PanelConfigFiskalTraining();
      p.setData(KasaShare.getSubParams(PARAMS_FISKAL_TRENING));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
  }

  /**
   * Same pattern as the terminal button, for the four text displays.
   */
  private void btnCustomerDisplej_actionPerformed() {
    int typ = jCustomerDisplay.getSelectedIndex();
    if( typ == 1 ) {
      PanelConfigDisplayEd2500 p = new PanelConfigDisplayEd2500();
      p.setData(KasaShare.getSubParams(PARAMS_DISPLEJ_ED2500));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
    if( typ == 2 ) {
      PanelConfigDisplayGvpos p = new PanelConfigDisplayGvpos();
      p.setData(KasaShare.getSubParams(PARAMS_DISPLEJ_GVPOS));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
    if( typ == 3 ) {
      PanelConfigDisplayFl2024 p = new PanelConfigDisplayFl2024();
      p.setData(KasaShare.getSubParams(PARAMS_DISPLEJ_FL2024));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
    if( typ == 4 ) {
      PanelConfigDisplayDsp800 p = new PanelConfigDisplayDsp800();
      p.setData(KasaShare.getSubParams(PARAMS_DISPLEJ_DSP800));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
  }

  /**
   * Only index 1 has settings to edit.
   */
  private void btnSecondaryMonitor_actionPerformed() {
    int typ = jSecondaryMonitor.getSelectedIndex();
    if( typ == 1 ) {
      PanelConfigSecondaryMonitor p = new PanelConfigSecondaryMonitor();
      p.setData(KasaShare.getSubParams(PARAMS_SECONDARY_MONITOR));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
  }

  /**
   * Both display listeners recompute the product-name choice, since it matters when either the
   * graphical or the text display is in use.
   */
  private void secondaryMonitor_itemStateChanged(ItemEvent e) {
    if( e.getStateChange() != ItemEvent.SELECTED ) return;
    boolean enabled = jSecondaryMonitor.getSelectedIndex() > 0;
    btnCustomerMonitor.setEnabled(enabled);
    reenableDisplayNazovPlu();
  }

  private void zakaznickyDisplej_itemStateChanged(ItemEvent e) {
    if( e.getStateChange() != ItemEvent.SELECTED ) return;
    boolean enabled = jCustomerDisplay.getSelectedIndex() > 0;
    btnCustomerDisplej.setEnabled(enabled);
    reenableDisplayNazovPlu();
  }

  /**
   * Enables the name choice when at least one display is selected; with both at index 0 it is
   * disabled.
   */
  private void reenableDisplayNazovPlu(){
    boolean monitor = jSecondaryMonitor.getSelectedIndex() > 0;
    boolean display = jCustomerDisplay.getSelectedIndex() > 0;
    jDisplayNazovPlu.setEnabled(monitor || display);
  }

  /**
   * Index 0 (Áno) enables the button, matching openKitchenPrinter.
   */
  private void kitchenPrinter_itemStateChanged(ItemEvent e) {
    if( e.getStateChange() != ItemEvent.SELECTED ) return;
    boolean enabled = jKitchenPrinter.getSelectedIndex() == 0;
    btnKitchenPrinter.setEnabled(enabled);
  }

  private void btnKitchenPrinter_actionPerformed() {
    if( jKitchenPrinter.getSelectedIndex() == 0 ){
      PanelConfigKitchenPrinter p = new PanelConfigKitchenPrinter();
      p.setData(KasaShare.getSubParams(PARAMS_KITCHEN_PRINTER));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
  }

  private void rfidReader_itemStateChanged(ItemEvent e) {
    if( e.getStateChange() != ItemEvent.SELECTED ) return;
    boolean enabled = jRfidReader.getSelectedIndex() > 0;
    btnRfidReader.setEnabled(enabled);
  }

  /**
   * TSS settings at index 2 are edited here, and openRfidReader uses them to open a reader through
   * KasaShare.readers.
   */
  private void btnRfidReader_actionPerformed() {
    int typ = jRfidReader.getSelectedIndex();
    if( typ == 1 ) {
      PanelConfigRfidXr480 p = new PanelConfigRfidXr480();
      p.setData(KasaShare.getSubParams(PARAMS_RFID_MOTOROLA));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
    if( typ == 2 ) {
      PanelConfigRfidTss p = new PanelConfigRfidTss();
      p.setData(KasaShare.getSubParams(PARAMS_RFID_TSS));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
 }

  /**
   * The button is enabled for any index above 0, though only index 1, the AiGalg entry, has a
   * dialog.
   */
  private void ai_itemStateChanged(ItemEvent e) {
    if( e.getStateChange() != ItemEvent.SELECTED ) return;
    boolean enabled = jAi.getSelectedIndex() > 0;
    btnAi.setEnabled( enabled );
  }

  private void btnAi_actionPerformed() {
    int typ = jAi.getSelectedIndex();
    if( typ == 1 ) {
      PanelConfigAiGalg p = new PanelConfigAiGalg();
      p.setData(KasaShare.getSubParams( PARAMS_AI_GALG ) );
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
  }

  /**
   * The mouse cursor setting matters only with a touch panel at index 0, and openDevices also uses
   * it only in that case.
   */
  private void touchPanel_itemStateChanged(ItemEvent e) {
    if( e.getStateChange() != ItemEvent.SELECTED ) return;
    boolean enabled = jTouchPanel.getSelectedIndex() == 0;
    jMouseCursor.setEnabled(enabled);
  }

  /**
   * Same pattern as the terminal button, for the three scales.
   */
  private void btnVaha_actionPerformed() {
    int typ = jVaha.getSelectedIndex();
    if( typ == 1 ) {
      PanelConfigScaleCasEd p = new PanelConfigScaleCasEd();
      p.setData(KasaShare.getSubParams(PARAMS_VAHA_CAS_ED));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
    if( typ == 2 ) {
      PanelConfigScaleCasEdH p = new PanelConfigScaleCasEdH();
      p.setData(KasaShare.getSubParams(PARAMS_VAHA_CAS_EDH));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
    if( typ == 3 ) {
      PanelConfigScaleCasEr p = new PanelConfigScaleCasEr();
      p.setData(KasaShare.getSubParams(PARAMS_VAHA_CASE_ER));
      if( WindowDialog.runModal(p, 3) )
        subconfigChanged();
    }
  }

  private void vaha_itemStateChanged(ItemEvent e) {
    if( e.getStateChange() != ItemEvent.SELECTED ) return;
    boolean enabled = jVaha.getSelectedIndex() > 0;
    btnVaha.setEnabled(enabled);
  }


  /**
   * Index 0 means no reader; indexes 1 to 6 are the type names passed to the Readers set and to
   * Readers.getDefComportParams. The saved value is the index, so new types must be appended to
   * keep older configurations pointing at the same reader.
   */
  private static final String[] CARD_READER_MODELS = new String[]{
      Nat.x("Žiaden")
      , "AR"
      , "GP", "KABA", "DUHA", "AHL", "DIP"
  };

  /**
   * Returns null for 0, for -1 (no selection) and for any index past the end; for example, index 2
   * gives GP.
   */
  private static String getCardReaderType( int index ){
    if( index >= 1 && index < CARD_READER_MODELS.length )
      return CARD_READER_MODELS[index];
    else
      return null;
  }

  /**
   * Rebuilds the port list for the chosen type's default serial parameters and selects an empty
   * port, so changing the type discards the port entered before. With index 0 the type is null,
   * and the port chooser and button are disabled.
   */
  private void cardReader1_itemStateChanged(ItemEvent e) {
    if( e.getStateChange() != ItemEvent.SELECTED ) return;
    boolean enabled = jCardReader1.getSelectedIndex() > 0;
    String type = getCardReaderType( jCardReader1.getSelectedIndex() );
    String comportParams = Readers.getDefComportParams( type );
    String[] serialPorts = TngSerialPort.getPorts( comportParams );
    jCardReader1Com.initModel( serialPorts );
    jCardReader1Com.setSelectedItem( "" );
    jCardReader1Com.setEnabled( enabled );
    btnCardRedaer1.setEnabled( enabled );
  }

  private void cardReader2_itemStateChanged(ItemEvent e) {
    if( e.getStateChange() != ItemEvent.SELECTED ) return;
    boolean enabled = jCardReader2.getSelectedIndex() > 0;
    String type = getCardReaderType( jCardReader2.getSelectedIndex() );
    String comportParams = Readers.getDefComportParams( type );
    String[] serialPorts = TngSerialPort.getPorts( comportParams );
    jCardReader2Com.initModel( serialPorts );
    jCardReader2Com.setSelectedItem( "" );
    jCardReader2Com.setEnabled( enabled );
    btnCardRedaer2.setEnabled( enabled );
  }

  /**
   * Positions must equal the FISKAL_IDX_ constants below, because the combo index is converted
   * through those constants.
   */
  private static final String[] FISKALS = new String[]{
      FiskalTraining.NAME
      , FiskalPortos.NAME
      , FiskalPro.NAME
      , FiskalEtrzby.NAME
      , FiskalHotovostCz.NAME
  };
  /**
   * 0 is both the training entry and the fallback used by setData, getFiskalIdxWithWarning and
   * getFiskalCode.
   */
  private static final int FISKAL_IDX_TRENING_SK = 0;
  private static final int FISKAL_IDX_PORTOS_SK = 1;
  private static final int FISKAL_IDX_PRO_SK = 2;
  private static final int FISKAL_IDX_ETRZBY_CZ = 3;
  private static final int FISKAL_IDX_HOTOVOST_CZ = 4;


  /**
   * Codes written under FiskalnyModul. getFiskalIdxWithWarning and getFiskalCode translate between
   * these and the indexes; for example, ETRZBY_CR maps to 3 and back.
   */
  private static final String FISKAL_CODE_TRENING_SK = "TRENING_SK";
  private static final String FISKAL_CODE_PORTOS_SK = "PORTOS_SK";
  private static final String FISKAL_CODE_PRO_SK = "FISKALPRO_SK";
  private static final String FISKAL_CODE_ETRZBY_CZ = "ETRZBY_CR";
  private static final String FISKAL_CODE_HOTOVOST_CZ = "HOTOVOST_CR";


  /**
   * Maps a stored code to a combo index. Input that TngUtilities.isEmpty treats as empty gives the
   * training index without a message. An unrecognized code shows a warning naming it and then also
   * gives the training index.
   */
  private static int getFiskalIdxWithWarning( String code ){
    if( TngUtilities.isEmpty(code) ) return FISKAL_IDX_TRENING_SK;
    if( code.equals( FISKAL_CODE_TRENING_SK ) ) return FISKAL_IDX_TRENING_SK;
    if( code.equals( FISKAL_CODE_PORTOS_SK ) ) return FISKAL_IDX_PORTOS_SK;
    if( code.equals( FISKAL_CODE_PRO_SK ) ) return FISKAL_IDX_PRO_SK;
    if( code.equals( FISKAL_CODE_ETRZBY_CZ ) ) return FISKAL_IDX_ETRZBY_CZ;
    if( code.equals( FISKAL_CODE_HOTOVOST_CZ ) ) return FISKAL_IDX_HOTOVOST_CZ;
    TngSwing.msgWarning( Nat.x(
        "Neznámy kód fiškálneho modulu %1, použije sa %2", code, FISKAL_CODE_TRENING_SK ) );
    return FISKAL_IDX_TRENING_SK;
  }

  /**
   * Inverse of getFiskalIdxWithWarning. -1 or any index outside 0 to 4 yields the training code,
   * so a save never writes a code this class cannot read back.
   */
  private static String getFiskalCode( int idx ){
    if( idx == FISKAL_IDX_TRENING_SK ) return FISKAL_CODE_TRENING_SK;
    if( idx == FISKAL_IDX_PORTOS_SK ) return FISKAL_CODE_PORTOS_SK;
    if( idx == FISKAL_IDX_PRO_SK ) return FISKAL_CODE_PRO_SK;
    if( idx == FISKAL_IDX_ETRZBY_CZ ) return FISKAL_CODE_ETRZBY_CZ;
    if( idx == FISKAL_IDX_HOTOVOST_CZ ) return FISKAL_CODE_HOTOVOST_CZ;
    return FISKAL_CODE_TRENING_SK;
  }

  /**
   * Selects the HotovostCz entry in the combo, which is persisted only when doSave runs. It then
   * copies the Etrzby sub-tree settings into the HotovostCz sub-tree through
   * PanelConfigFiskalEtrzby. Errors are shown rather than thrown, so the dialog flow continues.
   */
  private void switchFromEtrzbyCzToHotovostCz() {
    try {
      jFiskal.setSelectedIndex( FISKAL_IDX_HOTOVOST_CZ );
      TngPrmTree paramsEtrzby = KasaShare.getSubParams( PARAMS_FISKAL_ETRZBY );
      TngPrmTree paramsHotovost = KasaShare.getSubParams( PARAMS_FISKAL_HOTOVOST_CZ );
      PanelConfigFiskalEtrzby.copyParamsToHotovostCz( paramsEtrzby, paramsHotovost );
    } catch ( Throwable e ) {
      TngSwing.exceptionShow(e);
    }
  }

}
