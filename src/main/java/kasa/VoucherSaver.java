/*
 * Closes a sale. The dialog lets the user pick a document type and output and enter payments;
 * doSave then runs prepare (checks), save (numbering, storing, terminal confirmation) and finish
 * (fiscal printing, coupons, Coop, mail, export). saveVoucher either shows the dialog or, with
 * automaticChoose, runs the same steps without it for a cash receipt to the printer. Once saved is
 * set the voucher is stored, and the dialog can only retry printing.
 */
package kasa;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kasa.device.FiskalDocResult;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.panel.PanelPlatby;
import kasa.plugin.Coop;
import kasa.plugin.CoopCard;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngComboBox;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Uzatvorenie dokladu predaja: výber typu dokladu a výstupu, platby,
 * uloženie, potvrdenie platby terminálom, tlač cez fiškálny modul a export.
 */
public class VoucherSaver extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelTyp = new TngLabel();
  private final TngComboBox<String> jTyp = new TngComboBox<>();
  private final TngLabel jLabelVystup = new TngLabel();
  private final TngComboBox<String> jVystup = new TngComboBox<>();
  private final TngLabel jLabelSuma = new TngLabel();
  private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private final PanelPlatby panelPlatby = new PanelPlatby();

  /**
   * typy follows the items of jTyp by index, and vystupy those of jVystup. A vystupy entry is an
   * output code or a mail address.
   */
  private final List<Character> typy = new ArrayList<>();
  private final List<String> vystupy = new ArrayList<>();
  /**
   * Kept across doSave calls, so a retry after a failed print does not fiskalize an already
   * fiskalized voucher again.
   */
  private final FiskalDocResult docPrinted = new FiskalDocResult();
  private Voucher voucher;
  private boolean saved;


  public VoucherSaver() throws Exception
  {
    jbInit();
  }


  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Uzatvorenie dokladu"));

    jLabelTyp.setText(Nat.x("Doklad"));
    jLabelVystup.setText(Nat.x("Výstup"));
    jLabelSuma.setText(Nat.x("Suma"));
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    jSuma.setReadOnly(true);
    jTyp.addActionListener(e -> typChanged());

    add(jLabelTyp, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jTyp, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    add(jLabelVystup, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jVystup, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    add(jLabelSuma, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(panelPlatby, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

    panelPlatby.initialize(KasaShare.config.limitUctenkaHotovost, false, true, false);
  }


  private void setData(Voucher voucher)
  {
    this.voucher = voucher;
    panelPlatby.setVoucher(voucher);
    panelPlatby.setZakaznik(voucher.getZakaznik());

    List<String> texty = new ArrayList<>();
    // Types are added in the order resolveTypy gives, so a jTyp index maps straight to typy.
    for (char t : resolveTypy(voucher))
    {
      typy.add(t);
      texty.add(Voucher.getDokladTypeName(t));
    }
    jTyp.initModel(texty.toArray(new String[0]));

    List<String> vt = new ArrayList<>();
    // The printer is always the first output, and it is the default index 0.
    vystupy.add(Voucher.VYSTUP_PRINTER);
    vt.add(Nat.x("Tlačiareň"));
    String mail = voucher.getZakaznikMail();
    // Mail is offered only if the customer has an address and the fiscal module reports a mail
    // capacity above zero.
    if (mail != null && KasaShare.fiskal != null && KasaShare.fiskal.canMails() > 0)
    {
      vystupy.add(mail);
      vt.add(Nat.x("Mail %1", mail));
    }
    if (KasaShare.fiskal != null && KasaShare.fiskal.canVoucherNoPrint())
    {
      vystupy.add(Voucher.VYSTUP_NO);
      vt.add(Nat.x("Bez tlače"));
    }
    CoopCard coopCard = voucher.getCoopCard();
    // Without a Coop card the mode counts as printer, so no Coop output is offered.
    int coopMode = (coopCard == null) ? CoopCard.SAVE_MODE_PRINTER : coopCard.getSaveMode();
    if (coopMode != CoopCard.SAVE_MODE_PRINTER)
    {
      vystupy.add(Voucher.VYSTUP_COOP);
      vt.add(Nat.x("Elektronický doklad Coop"));
    }
    jVystup.initModel(vt.toArray(new String[0]));
    // The Coop output is the last one added, hence size() - 1. It is preselected only in
    // SAVE_MODE_COOP.
    jVystup.setSelectedIndex(coopMode == CoopCard.SAVE_MODE_COOP ? vystupy.size() - 1 : 0);
    jTyp.setSelectedIndex(0);
    typChanged();
    setOptimalHeight();
  }


  /** Typy dokladu, ktoré sa ponúknu: účtenka, pre firmu hotovostná faktúra a pri odloženej platbe dodací list. */
  static List<Character> resolveTypy(Voucher voucher)
  {
    List<Character> list = new ArrayList<>();
    list.add(Voucher.TYP_PREDAJ_UCTENKA);
    Firma f = voucher.getFirma();
    if (f != null)
    {
      list.add(Voucher.TYP_PREDAJ_FAKTURA);
      if (f.canOdlozenaPlatba()) list.add(Voucher.TYP_VYDAJ_FAKTURA_DODLIST);
    }
    return list;
  }


  private char getTyp()
  {
    int i = jTyp.getSelectedIndex();
    // With nothing selected, the type is a receipt.
    return i < 0 ? Voucher.TYP_PREDAJ_UCTENKA : typy.get(i);
  }


  private void typChanged()
  {
    // Also ignores events fired while voucher is not set yet, and keeps a stored voucher from
    // being retyped.
    if (voucher == null || saved) return;
    voucher.changeTypDokladuAndRecalcAll(getTyp());
    BigDecimal suma = voucher.calcSuma();
    jSuma.setBigDecimal(suma);
    // Payments are shown only when the voucher needs fiscal handling; otherwise the amount due is
    // zero.
    boolean platby = voucher.needFiscal();
    panelPlatby.setVisible(platby);
    panelPlatby.setUhrada(platby ? suma : KasaUtilities.SUMA_ZERO);
    setOptimalHeight();
  }


  @Override
  public boolean doCancel() throws Exception
  {
    if (saved)
    {
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
    }
    return panelPlatby.doCancel();
  }


  @Override
  public boolean doSave() throws Exception
  {
    if (!saved)
    {
      String h = vystupy.get(Math.max(jVystup.getSelectedIndex(), 0));
      // A failed check returns false, which keeps the dialog open for corrections.
      if (!prepare(voucher, getTyp(), h)) return false;
      if (voucher.needFiscal() && !panelPlatby.setPlatbyToVoucher(voucher, voucher.suma)) return false;
      if (!save(voucher, panelPlatby)) return true; // doklad bol po chybe potvrdenia platby zrušený
      saved = true;
    }
    // If printing fails and the user answers yes, false keeps the dialog open. The next doSave
    // skips saving and calls finish again with the same docPrinted. Answering no closes the
    // dialog.
    return finish(voucher, docPrinted) || !TngSwing.msgAsk(Nat.x("Doklad nebol vytlačený. Želáte si tlač zopakovať?"));
  }


  /**
   * Skontroluje doklad pre typ a výstup a nastaví ich.
   * @return false ak doklad takto nemožno uložiť
   */
  static boolean prepare(Voucher voucher, char typ, String vystup) throws Exception
  {
    // Recalculates for the chosen type before the checks; voucher.suma set here is the amount that
    // payments are later matched against.
    voucher.changeTypDokladuAndRecalcAll(typ);
    voucher.vystup = vystup;
    voucher.suma = voucher.calcSuma();

    BigDecimal limit = KasaShare.config.limitUctenka;
    // A receipt over the limit is refused only when a company is set, since an invoice can then be
    // chosen instead.
    if (typ == Voucher.TYP_PREDAJ_UCTENKA && KasaUtilities.isAbsSumaAbove(voucher.suma, limit) && voucher.getFirma() != null)
    {
      return TngSwing.msgNovalid(Nat.x("Suma dokladu %1 je vyššia ako limit účtenky %2, vystavte faktúru",
          TngUtilities.price(voucher.suma), TngUtilities.price(limit)));
    }

    if (typ == Voucher.TYP_VYDAJ_FAKTURA_DODLIST && !checkSaldo(voucher.getFirma(), voucher.suma)) return false;

    if (typ == Voucher.TYP_PREDAJ_FAKTURA && voucher.isVystupMail() && Duplicates.isFaDisabled())
    {
      return TngSwing.msgNovalid(Nat.x("Nie je nastavený report faktúry pre odoslanie mailom"));
    }
    return true;
  }


  /** Kontrola salda firmy pri odloženej platbe. */
  private static boolean checkSaldo(Firma f, BigDecimal suma)
  {
    // No company or no balance check passes. A balance that fails to load blocks the save.
    if (f == null || !f.needSaldo()) return true;
    if (!f.loadSaldo()) return false;

    // Overdue receivables are warned about first, and the user can stop before the limit check.
    if (f.isSaldoLpsOver())
    {
      String h = Nat.x("Firma %1 má pohľadávky po splatnosti %2", f.toString(), TngUtilities.price(f.saldoPohladavkyPoSplatnosti));
      if (!TngSwing.msgAsk(h + ".\n" + Nat.x("Želáte si pokračovať?"))) return false;
    }
    if (!f.isSaldoOver(suma)) return true;

    String h = Nat.x("Suma dokladu prekračuje saldo firmy %1, zostatok je %2", f.toString(), TngUtilities.price(f.saldoZostatok));
    switch (f.saldoKontrola)
    {
      case Firma.SALDO_KONTROLA_ZOBRAZ:
        TngSwing.msgInfo(h);
        return true;
      case Firma.SALDO_KONTROLA_UPOZORNI:
        return TngSwing.msgAsk(h + ".\n" + Nat.x("Želáte si pokračovať?"));
      case Firma.SALDO_KONTROLA_ZABLOKUJ:
        return TngSwing.msgNovalid(h);
      // Any other check mode lets the voucher through.
      default:
        return true;
    }
  }


  /**
   * Uloží doklad a potvrdí platby terminálom.
   * @param panelPlatby null ak doklad nemá platby z dialógu
   * @return false ak doklad nebol uložený alebo bol po chybe terminálu zrušený
   */
  static boolean save(Voucher voucher, PanelPlatby panelPlatby) throws Exception
  {
    TngConnection connection = KasaShare.connectionLocal;
    char typ = voucher.typdokladu;
    if (typ == Voucher.TYP_VYDAJ_FAKTURA_DODLIST)
    {
      // A delivery note gets no payments, its own number and a VAT breakdown.
      voucher.platby.clear();
      voucher.dodlist = DocNumbering.nextDodlist(connection, typ, voucher.getDateUct());
      voucher.vats = voucher.createVatsWithFlgDph();
    }
    else if (typ == Voucher.TYP_PREDAJ_FAKTURA)
    {
      // An invoice also takes its number from nextDodlist, for its own type, as a plain string,
      // and gets a new variable symbol.
      voucher.faktura = DocNumbering.nextDodlist(connection, typ, voucher.getDateUct()).toPlainString();
      voucher.createNewVs();
    }

    voucher.generateKuponyOut();
    voucher.setNewHeaderBeforeSave(connection);
    // The voucher is committed before the terminal confirmation, so a terminal failure leaves a
    // stored voucher for resolveRealizeError to handle.
    voucher.saveAndCommit(connection);

    // The terminal is confirmed only when payments came from the dialog, never on the automatic
    // path.
    if (panelPlatby != null && TerminalUtilities.needRealize() && !TerminalUtilities.realize())
    {
      String ac = null;
      for (VoucherPlatba vp : voucher.platby)
      {
        // Terminal authorisation codes are joined with ", " and passed to the error handling.
        if (vp.hasTerminalAuthCode()) ac = TngUtilities.strExt(ac, ", ", vp.getAuthCode());
      }
      // When resolveRealizeError returns true, the voucher was cancelled, and save reports false
      // after freezing the payments.
      if (TerminalUtilities.resolveRealizeError(voucher, "TERMINAL", Nat.x("Chyba pri potvrdení platby kartou"), ac))
      {
        panelPlatby.freezePlatby();
        return false;
      }
    }
    if (panelPlatby != null) panelPlatby.freezePlatby();
    return true;
  }


  /**
   * Vytlačí uložený doklad, kupóny, odošle Coop bonus a mail faktúry a odovzdá doklad na export.
   * @return false ak sa doklad nevytlačil
   */
  static boolean finish(Voucher voucher, FiskalDocResult docPrinted) throws Exception
  {
    // Skips fiskalization when docPrinted already shows success from an earlier attempt.
    if (voucher.needFiscal() && !docPrinted.fiskalized)
    {
      // Printing is skipped only for the no-print or Coop outputs, and only when the module
      // supports it; otherwise those outputs still print.
      boolean noPrint = (voucher.isVystupNone() || voucher.isVystupCoop()) && KasaShare.fiskal != null && KasaShare.fiskal.canVoucherNoPrint();
      FiskalUtilities.fiskalizeVoucher(voucher.createFiskalDocVoucher(), docPrinted, noPrint);
      if (!docPrinted.fiskalized) return false;
      // Fiscal data is stored and committed right after a successful fiskalization, before the
      // following steps.
      voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted);
    }

    voucher.printKupony();
    Coop.sendDocAndPrintBonusesAndCommitWithWait(voucher);
    if (voucher.typdokladu == Voucher.TYP_PREDAJ_FAKTURA && voucher.isVystupMail())
    {
      KasaUtilities.sendMailHotovostnaFaktura(voucher, true);
    }
    voucher.exportAfterSave();
    return true;
  }


  /**
   * Uzatvorí doklad predaja.
   * @param automaticChoose bez dialógu: účtenka na tlačiareň, zaplatená v hotovosti
   * @return true ak bol doklad uložený
   */
  public static boolean saveVoucher(Voucher voucher, boolean automaticChoose)
  {
    try
    {
      if (automaticChoose)
      {
        if (!prepare(voucher, Voucher.TYP_PREDAJ_UCTENKA, Voucher.VYSTUP_PRINTER)) return false;
        // The difference h - suma becomes the rounding. For example, a sum of 10.02 paid as 10.00
        // gives -0.02; a zero difference is stored as null. No cash payment is added when h is
        // zero.
        BigDecimal h = KasaUtilities.roundHotovost(voucher.suma, false);
        voucher.platby.clear();
        if (h.signum() != 0) voucher.platby.add(VoucherPlatba.createHotovost(h));
        voucher.zaokruhlenie = KasaUtilities.zeroToNull(h.subtract(voucher.suma));
        if (!save(voucher, null)) return false;
        // The print result is ignored; the voucher is already stored, so true is returned.
        finish(voucher, new FiskalDocResult());
        return true;
      }

      VoucherSaver p = new VoucherSaver();
      p.setData(voucher);
      WindowDialog.runModal(p, 19);
      // True once the voucher is stored, even if printing later failed and the user stopped
      // retrying.
      return p.saved;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
    finally
    {
      // Runs on every path: automatic, dialog or error.
      DisplayUtilities.idle();
    }
  }
}
