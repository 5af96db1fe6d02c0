package kasa.panel.terminal;

import kasa.FiskalUtilities;
import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.library.Nat;
import kasa.swing.TngSwing;

/**
 * Uloženie dokladu platby UniKasa (šek, PBS): platby (prípadne len kartou), potvrdenie na termináli,
 * uloženie a tlač ako príjem hotovosti.
 */
@SuppressWarnings("serial")
public class PanelUnikasaUloz extends PanelTerminalUloz {

  private UnikasaInfo info;

  private PanelUnikasaUloz() {
    super(Nat.x("UniKasa"));
  }

  @Override
  protected boolean isBankOnly() {
    return info.payWithBankOnly;
  }

  @Override
  protected boolean realize() {
    if (!TerminalUtilities.realize()) {
      return TngSwing.msgWarning(Nat.x("Platba UniKasa nebola potvrdená"));
    }
    return true;
  }

  @Override
  protected void fiskalize() throws Exception {
    FiskalUtilities.fiskalizeCashInOut(voucher, info.compose(), docPrinted);
  }

  /**
   * @return true ak bol doklad ulozeny
   */
  public static boolean runModalNew(UnikasaInfo info, Voucher voucher) {
    try {
      voucher.typdokladu = Voucher.TYP_UNIKASA;
      PanelUnikasaUloz p = new PanelUnikasaUloz();
      p.info = info;
      p.setData(voucher, info.compose());
      return p.run();
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }
}
