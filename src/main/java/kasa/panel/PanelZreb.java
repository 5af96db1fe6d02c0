/*
 * Pays out a winning Niké lottery ticket at the till. The ticket code is checked with Nike.verify
 * when Enter is pressed in the field, when a reader sends a code, or on save if the field no
 * longer matches the last verified code. On save the win is paid out through Nike.payout, a cash
 * voucher with the negated win is saved locally, and it is printed through
 * TlacDokladu.fiskalizeAndExport. The paid and saved flags let a repeated OK after a print failure
 * skip the payout and the save and only retry printing.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.DisplayUtilities;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.device.FiskalDocResult;
import kasa.device.ReadersListener;
import kasa.library.DokladBuilder;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.plugin.Nike;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Výplata výhry žrebu Niké: overenie žrebu, výplata u Niké, výdavkový doklad a jeho tlač
 */
public class PanelZreb extends TngPanel implements ReadersListener
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelKod = new TngLabel();
  private final TngTextField jKod = new TngTextField(16);
  private final TngLabel jLabelVyhra = new TngLabel();
  private final TngTextFieldBigDecimal jVyhra = new TngTextFieldBigDecimal();

  /**
   * Kept across OK attempts, so fiskalizeAndExport can see that the document was already printed
   * and not print it again.
   */
  private final FiskalDocResult docPrinted = new FiskalDocResult();
  /**
   * Filled and saved at most once per dialog, then reused by every print retry.
   */
  private final Voucher voucher = new Voucher();
  /**
   * Code whose win is in vyhra; it stays null until a verification succeeds.
   */
  private String kod;
  private BigDecimal vyhra;
  /**
   * Set only after Nike.payout returns. It locks the code field, blocks rescans and
   * re-verification, and makes cancelling ask for confirmation.
   */
  private boolean paid;
  /**
   * Set after saveAndCommit returns, so a later OK does not write a second voucher.
   */
  private boolean saved;


  public PanelZreb ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Výplata výhry žrebu Niké"));
    jLabelKod.setText(Nat.x("Kód žrebu"));
    jLabelVyhra.setText(Nat.x("Výhra"));
    jKod.setColumns(18);
    // Enter verifies only before the payout; afterwards the code must not change.
    jKod.addActionListener(e -> { if (!paid) verify(); });
    jVyhra.setMinDecimals(2);
    jVyhra.setColumns(12);
    jVyhra.setReadOnly(true);
    add(jLabelKod, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jKod, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelVyhra, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jVyhra, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  @Override
  public void codeReaded (String code, boolean isBarcode)
  {
    // After the payout, scanned codes are ignored so the paid ticket cannot be replaced.
    if (paid)
      return;
    jKod.setText(code);
    verify();
  }


  /**
   * Overí výhru žrebu u Niké
   */
  private boolean verify ()
  {
    // Cleared first, so a failed check leaves kod null and doSave will verify again.
    kod = null;
    vyhra = null;
    jVyhra.setEmpty();
    String h = jKod.getTextTrimOrNull();
    if (h == null)
      return TngSwing.msgNovalid(Nat.x("Naskenujte alebo zadajte kód žrebu"), jKod);
    try {
      TngWaitCursor.setOn();
      vyhra = Nike.verify(KasaShare.getPokladnik().login, h);
      // kod is assigned only after Nike.verify returns; if that throws, kod stays null.
      kod = h;
      jVyhra.setBigDecimal(vyhra);
      return true;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    } finally {
      TngWaitCursor.setOff();
    }
  }


  @Override
  public boolean doCancel () throws Exception
  {
    // The money is already paid out, but the voucher or its print is unfinished, so closing needs
    // explicit confirmation.
    if (paid)
      return TngSwing.msgAsk(Nat.x("Výhra bola u Niké vyplatená, ale doklad nebol dokončený. Naozaj si želáte pokračovať bez dokončenia?"));
    return true;
  }


  @Override
  public boolean doSave () throws Exception
  {
    if (!paid) {
      // Re-verify when nothing has been verified yet or the field was edited without Enter, e.g.
      // verified 123 but the field now shows 124.
      if (kod == null || !kod.equals(jKod.getTextTrimOrNull())) {
        if (!verify())
          return false;
      }
      if (vyhra == null || vyhra.signum() <= 0)
        return TngSwing.msgNovalid(Nat.x("Žreb %1 nie je výherný", kod), jKod);
      // A null limit means there is no cap. Example: with a limit of 500, a win of 600 is refused,
      // while 500 passes because only compareTo > 0 rejects.
      if (Nike.limit != null && vyhra.compareTo(Nike.limit) > 0)
        return TngSwing.msgNovalid(Nat.x("Výhru vyššiu ako %1 nie je možné vyplatiť na pokladnici", TngUtilities.price(Nike.limit)), jKod);
      try {
        TngWaitCursor.setOn();
        // If the payout throws, the exception leaves doSave with paid still false, so the next OK
        // retries the payout.
        Nike.payout(KasaShare.getPokladnik().login, kod, vyhra);
      }
      finally { TngWaitCursor.setOff(); }
      paid = true;
      jKod.setReadOnly(true);
    }

    if (!saved) {
      // A negative sum marks cash going out: a win of 25.00 gives a voucher sum of -25.00 and one
      // cash payment of -25.00.
      BigDecimal suma = vyhra.negate();
      voucher.typdokladu = Voucher.TYP_ZREB;
      voucher.suma = suma;
      voucher.zrebkod = kod;
      voucher.poznamka = Nat.x("Výhra žrebu Niké");
      // Cleared so that a retried save holds exactly one cash payment.
      voucher.platby.clear();
      voucher.platby.add(VoucherPlatba.createHotovost(suma));
      voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
      voucher.vystup = Voucher.VYSTUP_PRINTER;
      voucher.saveAndCommit(KasaShare.connectionLocal);
      // If saveAndCommit throws, saved stays false and the next OK retries the save without paying
      // out again.
      saved = true;
    }

    // If printing fails and the user wants a retry, this returns false and the dialog stays open;
    // the next OK skips both blocks above and only prints.
    return TlacDokladu.fiskalizeAndExport(voucher, docPrinted, () -> {
      DokladBuilder doklad = new DokladBuilder();
      doklad.initializeWidthByFiskal();
      doklad.addCenter(Nat.x("VÝPLATA VÝHRY NIKÉ"));
      doklad.addLeft(Nat.x("Žreb: %1", kod));
      doklad.addLeft(Nat.x("Výhra: %1", TngUtilities.price(vyhra)));
      FiskalUtilities.fiskalizeCashInOut(voucher, doklad.toString(), docPrinted);
    });
  }


  /**
   * Run as modal dialog
   */
  public static void runModalNew ()
  {
    try {
      // The module check comes before the access check; a disabled module shows a warning and
      // opens nothing.
      if (!Nike.isEnabled()) {
        TngSwing.msgWarning(Nat.x("Modul Žreby Niké nie je zapnutý"));
        return;
      }
      if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ))
        return;
      WindowDialog.runModal(new PanelZreb(), 19);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    } finally {
      // Runs on every path, including the early returns and errors.
      DisplayUtilities.idle();
    }
  }

}
