/*
 * Generic settings form driven by a table of four-string items. The constructor builds one
 * label-and-field row per item, or a new tab for type T, and keeps each field by key. setData
 * loads a parameter tree into the fields and remembers it; save validates the fields and writes
 * them back; doSave persists the remembered tree through KasaShare. runModal joins a subclass, its
 * parameter subtree and WindowDialog, while Items reads saved values with the same table's
 * defaults without any UI.
 */
package kasa.panel.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngPrmTree;
import kasa.library.TngSerialPort;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngCheckBox;
import kasa.swing.component.TngComboBox;
import kasa.swing.component.TngComboBoxEditable;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngPasswordField;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldInteger;

/**
 * Základ konfiguračných okien: riadky „popis – pole“, načítanie a uloženie podstromu parametrov.
 * Položka zoznamu: {kľúč, typ, predvolená hodnota, popis}; typ B áno/nie, I celé číslo, N číslo (prázdne = bez hodnoty),
 * S text, E sériový port, P heslo (uložené šifrované), C výber (popis|voľba0|voľba1…, hodnota = poradie voľby), T záložka (popis = názov).
 */
abstract class PanelConfigBase extends TngPanel
{
  /** Jediný parameter: sériový port */
  static final String[][] ITEMS_COM_PORT = {{"ComPort", "E", "", Nat.x("Sériový port")}};

  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final JTabbedPane jTabs = new JTabbedPane();
  /**
   * One field per item key; a duplicate key leaves only the later field mapped, although both rows
   * are shown.
   */
  private final Map<String, JComponent> fields = new HashMap<>();
  private final String[][] items;
  /**
   * Target for new rows: the panel itself until the first T item, then the row panel of the latest
   * tab.
   */
  private JPanel jRows = this;
  /**
   * Tree set by setData and written by doSave, so setData must run before doSave.
   */
  protected TngPrmTree params;


  protected PanelConfigBase(String title, String[][] items)
  {
    this.items = items;
    setTitle(title);
    setLayout(gridBagLayout1);
    for (String[] item : items)
      addItem(item);
  }


  private void addItem(String[] item)
  {
    // The description may hold parts separated by |. texts[0] is always the label, and for type C
    // the remaining parts are the choices, e.g. "Stav zásob|Nezobrazovať|Lokálny|Z centrály" gives
    // one label and three choices.
    String[] texts = item[3].split("\\|");
    JComponent field;
    switch (item[1]) {
      case "T":
        // The tab pane is added only on the first T item and spans both grid columns, filling the
        // panel.
        if (jRows == this)
          add(jTabs, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
              , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Rows after a T item go into a fresh panel. It is anchored NORTH with horizontal fill
        // inside the tab panel, so a short tab keeps its rows at the top.
        jRows = new JPanel(new GridBagLayout());
        jRows.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel jTab = new JPanel(new GridBagLayout());
        jTab.add(jRows, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jTabs.addTab(texts[0], jTab);
        // A tab item gets no entry in fields, so setData and save find null for its key and match
        // none of their branches.
        return;
      case "B":
        field = new TngCheckBox();
        break;
      case "I":
        TngTextFieldInteger jInt = new TngTextFieldInteger();
        jInt.setFieldSize('±', 6);
        field = jInt;
        break;
      case "P":
        field = new TngPasswordField();
        break;
      case "E":
        TngComboBoxEditable<String> jPort = new TngComboBoxEditable<>();
        // Choices come from TngSerialPort.getPorts; the combo is editable, so a port that is not
        // listed can still be typed.
        jPort.initModel(TngSerialPort.getPorts("9600,N,8,1"));
        field = jPort;
        break;
      case "C":
        TngComboBox<String> jCombo = new TngComboBox<>();
        // The choices are the description parts after the label. Only the selected index is
        // stored, so reordering choices changes what saved values mean.
        jCombo.initModel(Arrays.copyOfRange(texts, 1, texts.length));
        field = jCombo;
        break;
      // Types S and N, and any unrecognised letter, get a plain text field.
      default:
        field = new TngTextField();
    }
    fields.put(item[0], field);
    addRow(texts[0], field);
  }


  /** Pridá riadok s popisom a poľom */
  protected void addRow(String label, JComponent field)
  {
    TngLabel jLabel = new TngLabel();
    jLabel.setText(label);
    // Each row adds exactly two components, so with four components already present the new row
    // goes to y = 2.
    int y = jRows.getComponentCount() / 2;
    jRows.add(jLabel, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    jRows.add(field, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
  }


  /** Test pripojenia s parametrami zadanými v okne */
  protected interface ConnectionTest
  {
    void run(TngPrmTree p) throws Exception;
  }


  /** Pridá riadok s tlačidlom „Test pripojenia“ */
  protected void addTestButton(ConnectionTest test)
  {
    ToolsButtonDefault btnTest = new ToolsButtonDefault();
    btnTest.setText(Nat.x("Test pripojenia"));
    btnTest.addActionListener(e -> testConnection(test));
    addRow("", btnTest);
  }


  private void testConnection(ConnectionTest test)
  {
    try {
      TngWaitCursor.setOn();
      TngPrmTree p = new TngPrmTree("Test");
      // Values go into a throwaway tree named Test, so a test never changes params or saved
      // settings. Invalid input shows its message and ends the test there.
      if (!save(p))
        return;
      test.run(p);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    } finally {
      TngWaitCursor.setOff();
    }
  }


  public void setData(TngPrmTree p)
  {
    params = p;
    for (String[] item : items) {
      JComponent f = fields.get(item[0]);
      if (f instanceof TngCheckBox)
        ((TngCheckBox)f).setSelected(p.getBoolean(item[0], "1".equals(item[2])));
      else if (f instanceof TngTextFieldInteger)
        ((TngTextFieldInteger)f).setInteger(p.getInt(item[0], Integer.parseInt(item[2])));
      else if (f instanceof TngComboBoxEditable)
        ((TngComboBoxEditable<?>)f).setText(p.getString(item[0], item[2]));
      else if (f instanceof TngComboBox)
        ((TngComboBox<?>)f).setSelectedIndex(p.getInt(item[0], Integer.parseInt(item[2])), Integer.parseInt(item[2]));
      else if (f instanceof TngPasswordField)
        ((TngPasswordField)f).setText(KasaUtilities.decryptPassword(p.getString(item[0]), item[2]));
      else if (f instanceof JTextComponent) // predvolená hodnota len pre ešte neuložené pole
        ((JTextComponent)f).setText(p.containsKey(item[0]) ? TngUtilities.nullToEmpty(p.getString(item[0])) : item[2]);
    }
  }


  /** Kontrola a zápis polí do parametrov; false ak je niečo zle zadané */
  protected boolean save(TngPrmTree p) throws Exception
  {
    // All N items are validated before anything is written, so bad input leaves p unchanged. The
    // first invalid field is reported with msgNovalid, and its result becomes the return value.
    for (String[] item : items) {
      JComponent f = fields.get(item[0]);
      if ("N".equals(item[1]) && !isNumber(((TngTextField)f).getTextTrimOrNull()))
        return TngSwing.msgNovalid(Nat.x("Zadajte číslo"), f);
    }
    for (String[] item : items) {
      JComponent f = fields.get(item[0]);
      // The order of these instanceof tests decides the branch for a field that matches more than
      // one class; keep it the same as in setData.
      if (f instanceof TngCheckBox)
        p.setBoolean(item[0], ((TngCheckBox)f).isSelected());
      else if (f instanceof TngTextFieldInteger)
        p.setInt(item[0], ((TngTextFieldInteger)f).getInteger());
      else if (f instanceof TngComboBoxEditable)
        p.setString(item[0], ((TngComboBoxEditable<?>)f).getText().trim());
      else if (f instanceof TngComboBox)
        p.setInt(item[0], ((TngComboBox<?>)f).getSelectedIndex());
      else if (f instanceof TngPasswordField)
        p.setString(item[0], KasaUtilities.encryptPassword(((TngPasswordField)f).getPass()));
      else if (f instanceof TngTextField)
        p.setString(item[0], TngUtilities.nullToEmpty(((TngTextField)f).getTextTrimOrNull()));
    }
    return true;
  }


  /**
   * Null, meaning a blank field, counts as valid. A decimal comma is accepted, so "1,5" parses as
   * 1.5, while "1.2.3" fails.
   */
  private static boolean isNumber(String text)
  {
    try {
      if (text != null)
        new BigDecimal(text.replace(',', '.'));
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }


  @Override
  public boolean doSave() throws Exception
  {
    // save writes into the tree remembered by setData, and nothing is persisted when validation
    // fails.
    if (!save(params))
      return false;
    KasaShare.saveParams(params);
    return true;
  }


  /**
   * Otvorí okno nastavenia podstromu parametrov subParams
   */
  static void runModal(Supplier<PanelConfigBase> panel, String subParams, int flags)
  {
    // Creates the panel, fills it from the named subtree of KasaShare parameters, then shows it
    // with the given flags. Any error while building or showing is displayed, not thrown.
    try {
      PanelConfigBase p = panel.get();
      p.setData(KasaShare.getSubParams(subParams));
      WindowDialog.runModal(p, flags);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }


  /**
   * Hodnoty podstromu s predvolenými hodnotami podľa zoznamu položiek
   */
  static final class Items
  {
    private final TngPrmTree p;
    private final String[][] items;

    Items(TngPrmTree p, String[][] items)
    {
      this.p = p;
      this.items = items;
    }

    /**
     * Linear search of the table for the key's default. An unknown key throws
     * IllegalArgumentException, so every key read through Items must be in the table passed to it.
     */
    private String def(String key)
    {
      for (String[] item : items)
        if (item[0].equals(key))
          return item[2];
      throw new IllegalArgumentException(key);
    }

    boolean b(String key)
    {
      return p.getBoolean(key, "1".equals(def(key)));
    }

    int i(String key)
    {
      return p.getInt(key, Integer.parseInt(def(key)));
    }

    /** Text, prázdny = predvolený, prázdny predvolený = null */
    String s(String key)
    {
      // For example, a stored "" with default "localhost" gives "localhost", and a stored "" with
      // default "" gives null.
      String v = TngUtilities.emptyToNull(p.getString(key));
      return v == null ? TngUtilities.emptyToNull(def(key)) : v;
    }

    /** Číslo, prázdne = def */
    BigDecimal n(String key, BigDecimal def)
    {
      String v = TngUtilities.emptyToNull(p.getString(key));
      // An empty stored string returns def without parsing. The caller supplies def, so the table
      // default is not used here.
      return v == null ? def : p.getBigDecimal(key, def);
    }

    String password(String key)
    {
      // Stored passwords are encrypted, and the table default is passed to decryptPassword along
      // with the stored value.
      return KasaUtilities.decryptPassword(p.getString(key), def(key));
    }
  }

}
