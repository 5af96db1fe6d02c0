/*
 * Completes a sale paid by FOOD card in three resumable steps run from doSave: save the voucher,
 * run the card payment through Food.doPayment, then print. The saved and transacted flags record
 * finished steps, so a repeated confirm after a failed step resumes there instead of saving or
 * charging again. With nefiskalny set, a non-fiscal document is printed and exported; otherwise
 * the voucher is fiscalized through TlacDokladu. runModalNew reports whether the voucher was
 * saved, even if later steps did not finish.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.DisplayUtilities;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.Voucher;
import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.device.FiskalDocResult;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.plugin.Food;
import kasa.plugin.FoodCard;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngTextArea;

/**
 * Uzatvorenie predaja na FOOD kartu: uloženie, transakcia na centrále a tlač (nefiškálna pri kreditnej karte)
 */
public class PanelFoodUloz extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngTextArea jInfo = new TngTextArea();

  /**
   * One result object per panel, reused across confirm attempts and passed to fiscalization.
   */
  private final FiskalDocResult docPrinted = new FiskalDocResult();
  private Voucher voucher;
  private boolean nefiskalny;
  private boolean saved;
  private boolean transacted;


  public PanelFoodUloz ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Predaj na FOOD kartu"));
    jInfo.setReadOnly(true);
    jInfo.setPreferredSize(new Dimension(420, 130));
    add(jInfo, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  private void setData (Voucher voucher, boolean nefiskalny)
  {
    this.voucher = voucher;
    this.nefiskalny = nefiskalny;
    // The sum is computed up front so that the info text and the limit check in doSave use it.
    voucher.suma = voucher.calcSuma();
    FoodCard card = voucher.getFoodCard();
    StringBuilder h = new StringBuilder();
    h.append(Nat.x("Karta: %1", card.getOscAndMeno())).append('\n');
    h.append(Nat.x("Typ karty: %1", card.getTypNazov())).append('\n');
    h.append(Nat.x("Suma dokladu: %1", TngUtilities.price(voucher.suma))).append('\n');
    // An empty result means no remaining-balance line is shown.
    String zostatok = card.showZostatokSuma(voucher.suma);
    if (!zostatok.isEmpty())
      h.append(Nat.x("Zostatok po predaji: %1", zostatok)).append('\n');
    h.append(nefiskalny ? Nat.x("Vytlačí sa nefiškálny doklad") : Nat.x("Vytlačí sa účtenka"));
    jInfo.setText(h.toString());
  }


  @Override
  public boolean doCancel () throws Exception
  {
    // Once the save step has run, cancelling needs explicit confirmation because the stored
    // voucher is left unfinished.
    if (saved)
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol dokončený. Naozaj si želáte pokračovať bez dokončenia?"));
    return true;
  }


  @Override
  public boolean doSave () throws Exception
  {
    if (!saved) {
      // A non-null text from Food.checkDokladSuma is shown and blocks the save.
      String h = Food.checkDokladSuma(voucher.getFoodCard(), voucher.suma);
      if (h != null)
        return TngSwing.msgNovalid(h);
      // Changing the document type recalculates the voucher. The sum is then recomputed, and one
      // FOOD payment for that amount replaces any earlier payments.
      voucher.changeTypDokladuAndRecalcAll(nefiskalny ? Voucher.TYP_VYDAJ_FOOD : Voucher.TYP_PREDAJ_UCTENKA);
      voucher.suma = voucher.calcSuma();
      voucher.vystup = Voucher.VYSTUP_PRINTER;
      voucher.platby.clear();
      voucher.platby.add(VoucherPlatba.createFoodPlatba(voucher.suma));
      voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
      voucher.saveAndCommit(KasaShare.connectionLocal);
      saved = true;
    }

    if (!transacted) {
      // A failed payment returns false with saved already true, so the next confirm skips the save
      // and retries only the payment.
      if (!Food.doPayment(voucher))
        return false;
      transacted = true;
    }

    if (nefiskalny) {
      FoodCard card = voucher.getFoodCard();
      // Debit cards print Food.vytlackyDebet copies; all other cards print one.
      if (!Food.printNonFiscal(voucher, card.isDebet() ? Food.vytlackyDebet : 1))
        return !TngSwing.msgAsk(Nat.x("Doklad nebol vytlačený. Želáte si tlač zopakovať?"));
      voucher.exportAfterSave();
      return true;
    }
    // FiskalUtilities.fiskalizeVoucher is passed as a lambda, so it runs only when
    // fiskalizeAndExport calls it, using the shared docPrinted.
    return TlacDokladu.fiskalizeAndExport(voucher, docPrinted, () -> FiskalUtilities.fiskalizeVoucher(voucher.createFiskalDocVoucher(), docPrinted, false));
  }


  /**
   * Run as modal dialog, true ak bol doklad uložený
   */
  public static boolean runModalNew (Voucher voucher, boolean nefiskalny)
  {
    try {
      PanelFoodUloz p = new PanelFoodUloz();
      p.setData(voucher, nefiskalny);
      WindowDialog.runModal(p, 19);
      // Returns saved whatever the dialog returned, because the voucher is stored once the save
      // step has run.
      return p.saved;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    } finally {
      // DisplayUtilities.idle runs in finally on every exit path, including errors.
      DisplayUtilities.idle();
    }
  }

}
