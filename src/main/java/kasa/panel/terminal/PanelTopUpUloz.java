package kasa.panel.terminal;

import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.library.Nat;
import kasa.swing.TngSwing;

/**
 * Uloženie dokladu dobitia mobilov s položkami rezervovanými na termináli (PanelTopUp):
 * platby, potvrdenie dobitia, uloženie a tlač.
 */
@SuppressWarnings("serial")
public class PanelTopUpUloz extends PanelTerminalUloz {

  private PanelTopUpUloz() {
    super(Nat.x("Dobitie mobilov"));
  }

  @Override
  protected boolean realize() {
    if (!TerminalUtilities.realize()) {
      return TngSwing.msgWarning(Nat.x("Dobitie mobilov nebolo potvrdené"));
    }
    voucher.poznamka = Voucher.getPoznamkaForTopUp(true);
    return true;
  }

  /**
   * @return true ak bol doklad ulozeny
   */
  public static boolean runModalNew(Voucher voucher) {
    try {
      PanelTopUpUloz p = new PanelTopUpUloz();
      p.setData(voucher, Nat.x("Dobitie mobilov, položiek %1", voucher.count()));
      return p.run();
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }
}
