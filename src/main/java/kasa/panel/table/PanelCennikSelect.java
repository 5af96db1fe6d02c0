/*
 * Price list of goods from a given database connection, with price, discount and promotion joined
 * through VoucherCena.createJoin for the price group, date, firm and branch. createSql combines
 * restrictions set by runModal with a text filter whose meaning follows the field combo. In
 * selection mode OK stores the chosen code in kod for runModal to return; otherwise the dialog
 * only shows prices. Edit buttons open PanelTovarForm and refilter to the returned code. Static
 * fields keep the last filter across dialogs when the config flag is on.
 */
package kasa.panel.table;

import java.awt.event.KeyEvent;
import java.util.Date;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.VoucherCena;
import kasa.WindowDialog;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngComboBox;
import kasa.swing.table.TngVisualizerCena;
import kasa.swing.table.TngVisualizerPercent;

/**
 * Cenník tovarov z lokálnej databázy s cenami cenovej skupiny (a firmy) k dátumu.
 * Pri výbere vráti kód tovaru, inak slúži na kontrolu cien. Tovary sa dajú pridať a opraviť (PanelTovarForm).
 */
@SuppressWarnings("serial")
public class PanelCennikSelect extends PanelTableSelectSql {

  /**
   * Column 0 of the table is the goods code, T.xx selected as kod.
   */
  private static final int IDX_KOD = 0;

  /**
   * Order matters: combo indexes follow these arrays (0 code, 1 name, 2 barcode), and
   * createFilterText and runModal rely on it.
   */
  private static final String[] FIELDS = {"Kod", "Nazov", "Ean"};
  private static final String[] FIELD_NAMES = {Nat.x("Kód"), Nat.x("Názov"), Nat.x("Čiarový kód")};

  /** filter cennika pri config.pametatFilterCennika */
  private static String lastFilter;
  /**
   * Combo index remembered with lastFilter; both are static, so all instances share them.
   */
  private static int lastField;

  private final TngComboBox<String> jField = new TngComboBox<>();
  private final ToolsButtonDefault jNovy = new ToolsButtonDefault();
  private final ToolsButtonDefault jOprava = new ToolsButtonDefault();
  private final ToolsButtonDefault jKopia = new ToolsButtonDefault();
  private final ToolsButtonDefault jMail = new ToolsButtonDefault();

  private final TngConnection connection;
  private final boolean select;
  /**
   * Set by runModal after construction and before the first tableRefresh, because createSql reads
   * them.
   */
  private String censkup;
  private Date datum;
  private String firma;
  private String pobocka;
  private String zakaznikMail;
  private String lockedTovskup;
  private boolean onlyObaly;
  private boolean filterOnShow;
  /**
   * Selected code, set only by doSave in selection mode; otherwise it stays null.
   */
  private String kod;

  private PanelCennikSelect(TngConnection connection, boolean select) {
    super(connection, select, false, new TngColumn[]{
        new TngColumn(Nat.x("Kód"), "kod"),
        new TngColumn(Nat.x("Názov"), "nazov"),
        new TngColumn(Nat.x("Mj"), "mj"),
        new TngColumn(Nat.x("Cena s DPH"), "cena", new TngVisualizerCena()),
        new TngColumn(Nat.x("Zľava"), "zlava", new TngVisualizerPercent()),
        new TngColumn(Nat.x("Akcia"), "akcia"),
        new TngColumn(Nat.x("Tov. skupina"), "druh")});
    this.connection = connection;
    this.select = select;
    jField.initModel(FIELD_NAMES);
    jField.setFocusable(false);
    // Only the field combo is added here; the editing buttons join the quick bar in runModal when
    // editable.
    addQuickComponent(null, jField);
    jNovy.setText(Nat.x("Nový"));
    jNovy.setHitKey(KeyEvent.VK_INSERT);
    jNovy.addActionListener(e -> edit(PanelTovarForm.MODE_ADD));
    jOprava.setText(Nat.x("Oprava"));
    jOprava.setHitKey(KeyEvent.VK_F4);
    jOprava.addActionListener(e -> edit(PanelTovarForm.MODE_EDIT));
    jKopia.setText(Nat.x("Kópia"));
    jKopia.setHitKey(KeyEvent.VK_F5);
    jKopia.addActionListener(e -> edit(PanelTovarForm.MODE_COPY));
    jMail.setText(Nat.x("Poslať mailom"));
    jMail.addActionListener(e -> sendMail());
  }

  @Override
  protected String createSql() {
    // Null parts stand for absent conditions, and a null result drops the WHERE clause; inactive
    // goods are hidden only when choosing, so price checking still lists them.
    String filter = Filter.and(
        lockedTovskup == null ? null : Filter.equals("T.druh", lockedTovskup),
        onlyObaly ? "T.kategoria='O'" : null,
        select ? "T.neaktivna IS NULL" : null,
        createFilterText());
    // The join must provide alias C, which the select list uses.
    return "SELECT T.xx kod,T.nazov,T.mj,C.cm_sdph cena,C.zl_t zlava,C.akcia,T.druh FROM tovary T "
        + VoucherCena.createJoin(censkup, datum, firma, pobocka)
        + (filter == null ? "" : " WHERE " + filter) + " ORDER BY T.nazov,T.xx";
  }

  private String createFilterText() {
    String h = getFilterText();
    if (h == null) {
      return null;
    }
    // Index 0 matches codes by prefix, and 2 matches goods having any barcode with that prefix.
    // Any other index, 1 or none, searches names case-insensitively; for example, text 123 with
    // index 2 lists goods with a barcode starting 123.
    int field = jField.getSelectedIndex();
    if (field == 0) {
      return Filter.startsWith("T.xx", h);
    } else if (field == 2) {
      return "T.xx IN (SELECT B.kod FROM tovbarcode B WHERE " + Filter.startsWith("B.barcode", h) + ")";
    }
    return Filter.containsInsensitive("T.nazov", h);
  }

  @Override
  public void tableRefresh() {
    // The filter is stored before reloading, so refreshes after an edit are remembered too.
    if (KasaShare.config.pametatFilterCennika) {
      lastFilter = getFilterText();
      lastField = jField.getSelectedIndex();
    }
    super.tableRefresh();
  }

  private void edit(int mode) {
    // Editing needs manager rights; when getAccess denies them, nothing happens.
    if (!KasaShare.getAccess(Pokladnik.PRAVO_MANAZER)) {
      return;
    }
    String k = getTable().getSelectedColumnValueAsString(IDX_KOD);
    if (mode != PanelTovarForm.MODE_ADD && k == null) {
      TngSwing.msgNovalid(Nat.x("Nie je zvolený žiaden tovar"));
      return;
    }
    String kodNew = PanelTovarForm.runModal(mode, k, connection);
    if (kodNew == null) {
      return;
    }
    // Filtering by the returned code in the code field shows the new or edited item; it is a
    // prefix match, so for 12 codes like 120 also appear.
    jField.setSelectedIndex(0);
    setFilterText(kodNew);
    tableRefresh();
  }

  /**
   * Zobrazeny cennik mailom zakaznikovi.
   */
  private void sendMail() {
    StringBuilder h = new StringBuilder();
    // Rows are read in view order and mapped to model rows, so the mail follows the current
    // sorting. Each line holds code, tab, name, tab, price, space and unit, with an empty price
    // when it is null.
    for (int i = 0; i < getTable().getRowCount(); i++) {
      Object[] v = getTableModel().getRow(getTable().convertRowIndexToModel(i)).values;
      h.append(v[0]).append('\t').append(v[1]).append('\t').append(v[3] == null ? "" : TngUtilities.price((java.math.BigDecimal) v[3]))
          .append(' ').append(TngUtilities.nullToEmpty((String) v[2])).append('\n');
    }
    KasaUtilities.sendMail(getTitle(), zakaznikMail, getTitle(), h.toString(), null);
  }

  @Override
  public void doAfterShow() {
    super.doAfterShow();
    // With filterOnShow the table does not claim focus.
    if (!filterOnShow) {
      getTable().requestFocusInWindow();
    }
  }

  @Override
  public boolean doSave() throws Exception {
    // In price-check mode OK just closes and kod stays null.
    if (!select) {
      return true;
    }
    kod = getTable().getSelectedColumnValueAsString(IDX_KOD);
    if (kod == null) {
      return TngSwing.msgNovalid(Nat.x("Nie je zvolený žiaden tovar"));
    }
    return true;
  }

  /**
   * Cennik tovarov.
   *
   * @param select true = vyber tovaru (vrati kod), false = len kontrola cien
   * @param filterOnShow kurzor po zobrazeni vo filtri (inak v zozname)
   * @param editable tovary je mozne pridat a opravit, cennik poslat mailom
   * @param filterField pole pociatocneho filtra "Kod", "Nazov", "Ean" (null = podla posledneho)
   * @param lockedTovskup len tovary tejto tovarovej skupiny (null = vsetky)
   * @param onlyObaly len obaly (kategoria O)
   * @return kod zvoleneho tovaru alebo null
   */
  public static String runModal(TngConnection connection, String title, boolean select, boolean filterOnShow, boolean editable,
      String censkup, Date datum, String firma, String pobocka, String zakaznikMail, String filterField, String filterValue,
      String lockedTovskup, boolean onlyObaly) {
    try {
      PanelCennikSelect p = new PanelCennikSelect(connection, select);
      p.setTitle(title + (censkup == null ? "" : " (" + Nat.x("cenová skupina %1", censkup) + ")"));
      p.censkup = censkup;
      p.datum = datum;
      p.firma = firma;
      p.pobocka = pobocka;
      p.zakaznikMail = zakaznikMail;
      p.lockedTovskup = lockedTovskup;
      p.onlyObaly = onlyObaly;
      if (editable) {
        p.addQuickComponent(null, p.jNovy);
        p.addQuickComponent(null, p.jOprava);
        p.addQuickComponent(null, p.jKopia);
        if (KasaShare.isSmtpServer()) {
          p.addQuickComponent(null, p.jMail);
        }
      }
      // An explicit field or value wins: the name is looked up in FIELDS, and a null or unknown
      // name falls back to 1, the name field; Ean gives index 2.
      if (filterValue != null || filterField != null) {
        int f = 1;
        for (int i = 0; i < FIELDS.length; i++) {
          if (FIELDS[i].equals(filterField)) {
            f = i;
          }
        }
        p.jField.setSelectedIndex(f);
        p.setFilterText(filterValue);
      } else if (KasaShare.config.pametatFilterCennika) {
        // Restores the remembered field and text; lastFilter is null until some refresh stored it.
        p.jField.setSelectedIndex(lastField, 1);
        p.setFilterText(lastFilter);
      } else {
        p.jField.setSelectedIndex(1);
      }
      p.filterOnShow = filterOnShow;
      // The list loads before the dialog opens, with filterOnShow already set for doAfterShow.
      p.tableRefresh();
      if (!WindowDialog.runModal(p, select ? 19 + 64 : 96)) {
        // Cancel gives null, as does any error caught below, so callers cannot tell them apart.
        return null;
      }
      return p.kod;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }
}
