package kasa.panel.terminal;

import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.device.TerminalResultTopUp;
import kasa.library.Nat;
import kasa.swing.TngSwing;

/**
 * Uloženie dokladu dobitia mobilu terminálom bez rezervácie (topUpSolo): platby, dobitie
 * u operátora (značka tovaru), uloženie a tlač.
 */
@SuppressWarnings("serial")
public class PanelTopUpSoloUloz extends PanelTerminalUloz {

  private PanelTopUpSoloUloz() {
    super(Nat.x("Dobitie mobilu"));
  }

  @Override
  protected boolean realize() {
    VoucherItem vi = voucher.get(0);
    TerminalResultTopUp res = new TerminalResultTopUp();
    TerminalUtilities.topUpSoloRealize(vi.tovar.znacka, voucher.suma, res);
    if (!res.success) {
      return false;
    }
    vi.vyrcislo = "{AC:" + res.authCode + "}";
    voucher.poznamka = Voucher.getPoznamkaForTopUp(true);
    return true;
  }

  /**
   * @return true ak bol doklad ulozeny
   */
  public static boolean runModalNew(Voucher voucher) {
    try {
      PanelTopUpSoloUloz p = new PanelTopUpSoloUloz();
      p.setData(voucher, voucher.get(0).toString());
      return p.run();
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }
}
