/*
 * Lists vouchers from the local pckasadokh table, filtered by a start date, a type, free text and
 * optionally by unprinted state, newest first. Every toolbar action goes through action(), which
 * loads the selected voucher by its hidden xx key, runs the action, then reloads the data and
 * reselects the same row index. Three static entry points open the view for browsing, for
 * unprinted vouchers, or for inserting. In insert mode the voucher field holds the sale being
 * built, and doSave copies allowed items of the chosen sale into it, optionally as storno;
 * otherwise voucher is null and doSave just closes.
 */
package kasa.panel.table;

import java.util.Date;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.WindowDialog;
import kasa.device.FiskalDocInvoice;
import kasa.device.FiskalDocResult;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngUtilities;
import kasa.panel.PanelFoodKredit;
import kasa.panel.PanelMailRecipeints;
import kasa.panel.PanelTalosKredit;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngComboBox;
import kasa.swing.component.TngTextFieldDate;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerBase;
import kasa.swing.table.TngVisualizerCena;
import kasa.swing.table.TngVisualizerDate;
import kasa.swing.table.TngVisualizerText;

/**
 * Doklady pokladnice (PCKASADOKH) od dátumu, podľa typu a hľadaného textu: zobrazenie, zrušenie, dodatočná tlač,
 * kópia z fiškálneho modulu, opätovné poslanie mailom; pri vkladaní do predaja výber vloží položky dokladu (aj ako storno).
 */
@SuppressWarnings("serial")
public class PanelDokladyView extends PanelTableSelectSql {

  /**
   * The indexes follow the SELECT column order in createSql and the TngColumn order in the
   * constructor; all three must stay aligned.
   */
  private static final int IDX_XX = 0;
  private static final int IDX_TYP = 4;
  private static final int IDX_STAV = 7;
  private static final int IDX_ZMAZANY = 8;

  private final TngTextFieldDate jDatum = new TngTextFieldDate();
  private final TngComboBox<String> jTyp = new TngComboBox<>();
  private final ToolsButtonDefault jZobraz = new ToolsButtonDefault();
  private final ToolsButtonDefault jZrus = new ToolsButtonDefault();
  private final ToolsButtonDefault jTlac = new ToolsButtonDefault();
  private final ToolsButtonDefault jKopia = new ToolsButtonDefault();
  private final ToolsButtonDefault jMail = new ToolsButtonDefault();

  /**
   * Non-null only when opened through runModalAndInsertToVoucher.
   */
  private Voucher voucher; // vkladanie do predaja
  /**
   * Adds Voucher.FLT_NEVYTLACENE to the query; it is set only by runModalViewUnprinted, before the
   * first refresh.
   */
  private boolean unprinted;

  private PanelDokladyView(boolean insert) {
    // The hidden XX column carries the key that loadSelected reads; its position must match
    // IDX_XX.
    super(KasaShare.connectionLocal, insert, false, new TngColumn[]{
        new TngColumn(Nat.nox("XX"), "xx").setHidden(),
        new TngColumn(Nat.x("Dátum"), "datum", new TngVisualizerDate()),
        new TngColumn(Nat.x("Kasa"), "kasa"),
        new TngColumn(Nat.x("Číslo"), "cdok", TngVisualizerBase.onCenter()),
        new TngColumn(Nat.x("Typ"), "typdokladu"),
        new TngColumn(Nat.x("Suma"), "suma", new TngVisualizerCena()),
        new TngColumn(Nat.x("Firma"), "firma"),
        new TngColumn(Nat.x("Stav"), "flgstav"),
        new TngColumn(Nat.x("Zrušený"), "zmazany", TngVisualizerBase.yes()),
        new TngColumn(Nat.x("Vytlačený"), "vytlaceny", TngVisualizerBase.yes()),
        new TngColumn(Nat.x("Poznámka"), "poznamka", new TngVisualizerText())});
    setTitle(insert ? Nat.x("Výber dokladu do predaja") : Nat.x("Doklady"));
    jDatum.setColumns(9);
    jDatum.setText(TngUtilities.dateToStr(KasaUtilities.calcDateUctAcutal()));
    // Changing the date or the type re-runs the query at once.
    jDatum.addActionListener(e -> tableRefresh());
    jTyp.initModel(Voucher.TEXT_TYP_ALL_WITH_EMPTY);
    jTyp.setFocusable(false);
    jTyp.addActionListener(e -> tableRefresh());
    addQuickComponent(Nat.x("Od"), jDatum);
    addQuickComponent(Nat.x("Typ"), jTyp);
    jZobraz.setText(Nat.x("Zobraziť"));
    jZobraz.addActionListener(e -> action(this::zobraz));
    addQuickComponent(null, jZobraz);
    // In insert mode only the view button is offered; cancel, reprint, copy and mail are left out.
    if (!insert) {
      jZrus.setText(Nat.x("Zrušiť"));
      jZrus.addActionListener(e -> action(this::zrus));
      jTlac.setText(Nat.x("Dodatočná tlač"));
      jTlac.addActionListener(e -> action(this::dodatocnaTlac));
      jKopia.setText(Nat.x("Kópia"));
      jKopia.addActionListener(e -> action(this::kopia));
      jMail.setText(Nat.x("Mail"));
      jMail.addActionListener(e -> action(this::mail));
      addQuickComponent(null, jZrus);
      addQuickComponent(null, jTlac);
      addQuickComponent(null, jKopia);
      // The mail button appears only when a fiscal module exists and can resend documents.
      if (KasaShare.fiskal != null && KasaShare.fiskal.canResendMail()) {
        addQuickComponent(null, jMail);
      }
    }
  }

  @Override
  protected String createSql() {
    Date od;
    try {
      // An empty or unparsable date becomes null, which drops the date condition and lists all
      // dates.
      od = jDatum.getDate();
    } catch (Throwable e) {
      od = null;
    }
    // The empty choice maps to TYP_UNKNOWN, which means no type condition.
    char typ = Voucher.getDokladTypeFromName(jTyp.getSelectedItem());
    String h = getFilterText();
    // Unused conditions are passed as null; when the result is null, no WHERE clause is added.
    String filter = Filter.and(
        od == null ? null : Filter.dateFrom("H.datum", od),
        typ == Voucher.TYP_UNKNOWN ? null : Filter.equals("H.typdokladu", Character.toString(typ)),
        unprinted ? Voucher.FLT_NEVYTLACENE : null,
        h == null ? null : "(" + Filter.containsInsensitive("TO_CHAR(H.cdok)", h) + " OR " + Filter.containsInsensitive("H.poznamka", h)
            + " OR " + Filter.containsInsensitive("H.firma", h) + " OR " + Filter.containsInsensitive("H.faktura", h) + ")");
    // vytlaceny is 'A' when dandoklad is nonzero and null otherwise, so the yes() visualizer marks
    // printed rows.
    return "SELECT H.xx,H.datum,H.kasa,H.cdok,H.typdokladu,H.suma,H.firma,H.flgstav,H.zmazany,"
        + "CASE WHEN H.dandoklad<>0 THEN 'A' END vytlaceny,H.poznamka FROM pckasadokh H"
        + (filter == null ? "" : " WHERE " + filter) + " ORDER BY H.datum DESC,H.cdok DESC";
  }

  @Override
  protected void tableRowValues(TngTableRow r) {
    // Replaces stored codes with readable names; an empty type or state falls back to the UNKNOWN
    // code before the lookup.
    String typ = (String) r.values[IDX_TYP];
    r.values[IDX_TYP] = Voucher.getDokladTypeName(TngUtilities.strFirstChar(typ, Voucher.TYP_UNKNOWN));
    r.values[IDX_STAV] = Voucher.getFlgstavName(TngUtilities.strFirstChar((String) r.values[IDX_STAV], Voucher.FLGSTAV_UNKNOWN));
    // Any non-null zmazany value marks the row as cancelled and colors it.
    if (r.values[IDX_ZMAZANY] != null) {
      r.foregroundColor = kasa.Design.COLOR_DELETED;
    }
  }

  private interface VoucherAction {
    void run(Voucher v) throws Exception;
  }

  /** Nacita zvoleny doklad a vykona akciu */
  private void action(VoucherAction a) {
    try {
      // Nothing is selected: loadSelected has already shown a message.
      Voucher v = loadSelected();
      if (v == null) {
        return;
      }
      a.run(v);
      // The row is restored by index, not by key, after the data is reloaded.
      int r = getTable().getSelectedRow();
      getTable().refreshDataOnly();
      getTable().setRow(r);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  private Voucher loadSelected() throws Exception {
    String xx = getTable().getSelectedColumnValueAsString(IDX_XX);
    // An empty key means no row is selected; null tells callers to stop.
    if (TngUtilities.isEmpty(xx)) {
      TngSwing.msgNovalid(Nat.x("Nie je zvolený žiaden doklad"));
      return null;
    }
    try {
      TngWaitCursor.setOn();
      Voucher v = new Voucher();
      v.load(KasaShare.connectionLocal, xx);
      return v;
    } finally {
      TngWaitCursor.setOff();
    }
  }

  private void zobraz(Voucher v) {
    StringBuilder h = new StringBuilder();
    h.append(v.getDokladTypeNameEx()).append(' ').append(v.toString()).append('\n');
    h.append(Nat.x("Dátum: %1", TngUtilities.dateTimeToStr(v.getTimeSaved()))).append('\n');
    if (v.getZakaznik() != null) {
      h.append(v.getZakaznik().toString()).append('\n');
    }
    if (!TngUtilities.isEmpty(v.poznamka)) {
      h.append(v.poznamka).append('\n');
    }
    h.append('\n');
    for (int i = 0; i < v.count(); i++) {
      VoucherItem vi = v.get(i);
      // Deleted items are prefixed with "x ", so the listing still shows them.
      h.append(vi.zmazany ? "x " : "  ").append(vi.tovar.kod).append("  ").append(vi.getNazov(false)).append("  ")
          .append(vi.getMnozstvoWithMj()).append("  ").append(TngUtilities.price(vi.suma)).append('\n');
    }
    h.append('\n').append(Nat.x("Suma: %1", TngUtilities.price(v.getSumaWithZaokr())));
    // The fiscal codes line is added when either bkp or fik is present.
    if (v.bkp != null || v.fik != null) {
      h.append('\n').append(TngUtilities.strExt(v.bkp, ", ", v.fik));
    }
    TngSwing.textShow(v.getDokladTypeNameEx(), h.toString(), 600, 500, false);
  }

  private void zrus(Voucher v) {
    v.zrusDoklad();
  }

  /**
   * Tlac dokladu, ktory nebol vytlaceny vo fiskalnom module (alebo dokoncenie transakcie kreditu).
   */
  private void dodatocnaTlac(Voucher v) throws Exception {
    // Cancelled vouchers are rejected first; food credit and Talos credit vouchers are handed to
    // their own panels before the fiscal checks.
    if (v.zmazany) {
      TngSwing.msgWarning(Nat.x("Zrušený doklad nie je možné vytlačiť"));
      return;
    }
    if (v.typdokladu == Voucher.TYP_FOOD_KREDIT) {
      PanelFoodKredit.runModalDodatocne(v);
      return;
    }
    if (v.isTalosKredit()) {
      PanelTalosKredit.runModalDodatocne(v);
      return;
    }
    // Only vouchers that need fiscal printing and still have DANDOKLAD_MISSING are printed here.
    if (!v.needFiscal() || v.dandoklad != Voucher.DANDOKLAD_MISSING) {
      TngSwing.msgWarning(Nat.x("Doklad %1 už bol vytlačený", v.toString()));
      return;
    }
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte vytlačiť doklad %1?", v.toString()))) {
      return;
    }
    FiskalDocResult res = new FiskalDocResult();
    char t = v.typdokladu;
    // Cash in, cash out and lottery payouts are printed as cash movements, with the voucher note
    // as the text.
    if (t == Voucher.TYP_VKLAD || t == Voucher.TYP_VYBER || t == Voucher.TYP_ZREB) {
      FiskalUtilities.fiskalizeCashInOut(v, v.poznamka, res);
    } else if (t == Voucher.TYP_UHRADA_FA) {
      // The header is the invoice line, plus a second line with the customer when there is one.
      String header = Nat.x("Úhrada faktúry %1", v.faktura) + (v.getZakaznik() == null ? "" : "\n" + v.getZakaznik().toString());
      FiskalUtilities.fiskalizeInvoice(new FiskalDocInvoice(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(), v.getVoucherMail(),
          v.xx, v.getTimeSaved(), v.cdok, v.faktura, v.suma, v.zaokruhlenie, v.paragonCislo, v.paragonDatum, header, v.createFiskalPays()), res);
    } else {
      FiskalUtilities.fiskalizeVoucher(v.createFiskalDocVoucher(), res, v.isVystupNone());
    }
    // Fiscal data and export follow only a successful print; otherwise dandoklad stays missing and
    // the reprint can be repeated.
    if (res.fiskalized) {
      v.saveFiscalDataAndCommit(KasaShare.connectionLocal, res);
      v.exportAfterSave();
    }
  }

  private void kopia(Voucher v) throws Exception {
    if (KasaShare.fiskal == null || !KasaShare.fiskal.isOpened()) {
      TngSwing.msgWarning(Nat.x("Fiškálny modul nie je otvorený"));
      return;
    }
    // A copy needs a fiscal document number; missing or none means there is nothing to copy.
    if (v.dandoklad == Voucher.DANDOKLAD_MISSING || v.dandoklad == Voucher.DANDOKLAD_NONE) {
      TngSwing.msgWarning(Nat.x("Doklad %1 nebol vytlačený vo fiškálnom module", v.toString()));
      return;
    }
    // join and unjoin with "SCREEN" bracket the module call; unjoin sits in finally so it runs
    // even when the copy fails.
    KasaShare.fiskal.join("SCREEN");
    try {
      TngWaitCursor.setOn();
      KasaShare.fiskal.copyAnyDocument(v.getTimeSaved(), v.dandoklad, v.xx);
    } finally {
      TngWaitCursor.setOff();
      KasaShare.fiskal.unjoin("SCREEN");
    }
  }

  private void mail(Voucher v) throws Exception {
    // A null result means the dialog was cancelled.
    String recipients = PanelMailRecipeints.runModal(Nat.x("Poslanie dokladu mailom"), v.getVoucherMail(), true);
    if (recipients == null) {
      return;
    }
    // The mail button is added only when KasaShare.fiskal existed at construction.
    KasaShare.fiskal.join("SCREEN");
    try {
      TngWaitCursor.setOn();
      KasaShare.fiskal.resendMail(recipients, v.kasaKod, v.cdok, v.getTimeSaved(), v.xx, v.faktura);
    } finally {
      TngWaitCursor.setOff();
      KasaShare.fiskal.unjoin("SCREEN");
    }
    // Confirmed only after resendMail returns without an exception.
    TngSwing.msgInfo(Nat.x("Doklad bol odoslaný"));
  }

  @Override
  public boolean doSave() throws Exception {
    // In the browse modes OK simply closes the dialog.
    if (voucher == null) {
      return true;
    }
    Voucher v = loadSelected();
    if (v == null) {
      // Returning false keeps the dialog open so another voucher can be chosen.
      return false;
    }
    if (v.zmazany) {
      return TngSwing.msgNovalid(Nat.x("Zrušený doklad nie je možné vložiť do predaja"));
    }
    // Only receipt and invoice sales can be inserted.
    if (v.typdokladu != Voucher.TYP_PREDAJ_UCTENKA && v.typdokladu != Voucher.TYP_PREDAJ_FAKTURA) {
      return TngSwing.msgNovalid(Nat.x("Do predaja je možné vložiť len doklad predaja"));
    }
    // Storno happens only if the voucher allows it and the user agrees; it changes the loaded
    // copy, not the list.
    if (v.isStornable() && TngSwing.msgAsk(Nat.x("Želáte si vložiť položky dokladu %1 ako storno?", v.toString()))) {
      v.storno(Nat.x("Storno dokladu %1", v.toString()));
    }
    int count = 0;
    for (int i = 0; i < v.count(); i++) {
      VoucherItem vi = v.get(i);
      // Skips disallowed items, returnable packaging and Coop card items, which are not copied
      // into the new sale.
      if (!vi.isAllowed() || vi.tovar.isRetpckAny() || vi.tovar.isCoopDcard()) {
        continue;
      }
      // Clears the link to the source voucher before the item joins the current sale.
      vi.clearSource();
      voucher.add(vi);
      count++;
    }
    // Rejected when every item was skipped, e.g. a voucher holding only packaging.
    if (count == 0) {
      return TngSwing.msgNovalid(Nat.x("Doklad neobsahuje položky, ktoré je možné vložiť do predaja"));
    }
    return true;
  }

  /**
   * Prehlad dokladov pokladnice.
   */
  public static void runModal() {
    try {
      PanelDokladyView p = new PanelDokladyView(false);
      WindowDialog.runModal(p, 96);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Nevytlacene doklady od datumu.
   */
  public static void runModalViewUnprinted(Date minDateUct) {
    try {
      PanelDokladyView p = new PanelDokladyView(false);
      // The flag and the date are set before tableRefresh so the first query already uses them; a
      // null date leaves the field empty, which means no date condition.
      p.unprinted = true;
      p.setTitle(Nat.x("Nevytlačené doklady"));
      p.jDatum.setText(minDateUct == null ? "" : TngUtilities.dateToStr(minDateUct));
      p.tableRefresh();
      WindowDialog.runModal(p, 96);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Vyber dokladu a vlozenie jeho poloziek do predaja.
   *
   * @return true ak boli polozky vlozene
   */
  public static boolean runModalAndInsertToVoucher(Voucher voucher) {
    try {
      PanelDokladyView p = new PanelDokladyView(true);
      p.voucher = voucher;
      // Returns the dialog result, true when doSave accepted the chosen voucher.
      return WindowDialog.runModal(p, 19 + 64);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }
}
