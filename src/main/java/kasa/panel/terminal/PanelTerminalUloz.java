/*
 * Runs a modal dialog that saves a terminal-service voucher in four steps, always in this order:
 * take the payments, confirm the service on the terminal via realize(), save the voucher to the
 * local database, then fiscal printing. The flags paid, realized and saved mark finished steps, so
 * pressing OK again after a failure resumes at the first unfinished step instead of repeating
 * earlier ones. Subclasses implement realize() and may override isBankOnly() and fiskalize().
 * setData must be called before run().
 */
package kasa.panel.terminal;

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
import kasa.panel.PanelPlatby;
import kasa.panel.TlacDokladu;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Uloženie dokladu služby platobného terminálu (dobitie, UniKasa): platby, potvrdenie služby na termináli,
 * uloženie dokladu a jeho tlač vo fiškálnom module. Každý krok sa pri chybe dá zopakovať (OK).
 */
@SuppressWarnings("serial")
abstract class PanelTerminalUloz extends TngPanel {

  private final TngLabel jLabelInfo = new TngLabel();
  private final TngTextField jInfo = new TngTextField();
  private final TngLabel jLabelSuma = new TngLabel();
  private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  protected final PanelPlatby panelPlatby = new PanelPlatby();

  protected final FiskalDocResult docPrinted = new FiskalDocResult();
  protected Voucher voucher;
  /**
   * Set only by doSave, in step order, so saved implies realized and realized implies paid.
   */
  private boolean paid;
  private boolean realized;
  protected boolean saved;

  PanelTerminalUloz(String title) {
    setLayout(new GridBagLayout());
    setTitle(title);
    setSize(new Dimension(741, 400));
    jLabelInfo.setText(Nat.x("Služba"));
    jLabelSuma.setText(Nat.x("Suma"));
    jInfo.setReadOnly(true);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    jSuma.setReadOnly(true);
    add(jLabelInfo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jInfo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    add(jLabelSuma, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(panelPlatby, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
    panelPlatby.initialize(KasaShare.config.limitUctenkaHotovost, true, false, true);
  }

  /**
   * Must precede run(): doSave reads voucher, and voucher.suma is both the displayed amount and
   * the amount to be paid.
   */
  protected void setData(Voucher voucher, String info) {
    this.voucher = voucher;
    jInfo.setText(info);
    jSuma.setBigDecimal(voucher.suma);
    panelPlatby.setVoucher(voucher);
    panelPlatby.setZakaznik(voucher.getZakaznik());
    panelPlatby.setUhrada(voucher.suma);
    setOptimalHeight();
  }

  /** Doklad sa smie uhradit len bankovou kartou */
  protected boolean isBankOnly() {
    return false;
  }

  /** Potvrdenie (vykonanie) sluzby na terminali */
  protected abstract boolean realize();

  /** Tlac ulozeneho dokladu vo fiskalnom module (uctenka), vysledok v docPrinted */
  protected void fiskalize() throws Exception {
    FiskalUtilities.fiskalizeVoucher(voucher.createFiskalDocVoucher(), docPrinted, false);
  }

  @Override
  public boolean doCancel() throws Exception {
    // Checked from the furthest step back, so only the warning for the latest finished step is
    // shown.
    if (saved) {
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
    }
    if (realized) {
      return TngSwing.msgAsk(Nat.x("Služba bola potvrdená na termináli, ale doklad nebol uložený. Naozaj si želáte pokračovať bez uloženia dokladu?"));
    }
    // Answering no keeps the dialog open; otherwise panelPlatby.doCancel makes the final decision.
    if (paid && !TngSwing.msgAsk(Nat.x("Doklad je uhradený, ale služba nebola potvrdená. Naozaj si želáte zrušiť doklad?"))) {
      return false;
    }
    return panelPlatby.doCancel();
  }

  @Override
  public boolean doSave() throws Exception {
    if (!paid) {
      // Payments are written into the voucher against voucher.suma; on failure paid stays false
      // and the dialog stays open.
      if (!panelPlatby.setPlatbyToVoucher(voucher, voucher.suma)) {
        return false;
      }
      // Runs after the payments are already in the voucher; a non-card payment leaves paid false,
      // so the next OK takes the payments again.
      if (isBankOnly()) {
        for (VoucherPlatba vp : voucher.platby) {
          if (!vp.platbaDef.isBankovaKarta()) {
            return TngSwing.msgNovalid(Nat.x("Doklad je možné uhradiť len bankovou kartou"));
          }
        }
      }
      paid = true;
      // Payments are frozen once accepted, because later retries skip this step.
      panelPlatby.freezePlatby();
    }
    if (!realized) {
      // On failure realized stays false, so the next OK retries only the terminal confirmation.
      if (!realize()) {
        return false;
      }
      realized = true;
    }
    if (!saved) {
      // The new header is assigned right before the save and commit.
      voucher.vystup = Voucher.VYSTUP_PRINTER;
      voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
      voucher.saveAndCommit(KasaShare.connectionLocal);
      saved = true;
    }
    // Runs on every OK, including after a saved voucher, until it succeeds; passing
    // this::fiskalize makes any subclass override take effect.
    return TlacDokladu.fiskalizeAndExport(voucher, docPrinted, this::fiskalize);
  }

  /** Zobrazi okno, vrati true ak bol doklad ulozeny */
  boolean run() {
    try {
      WindowDialog.runModal(this, 19);
      // Returns saved whether or not printing or the dialog succeeded, so the caller knows the
      // voucher exists; the finally block returns the display to idle.
      return saved;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return saved;
    } finally {
      DisplayUtilities.idle();
    }
  }
}
