package kasa.panel;

import java.math.BigDecimal;

import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.plugin.CoopCard;
import kasa.swing.TngSwing;

/**
 * Platba Coop kartou ako zľava: rezervácia sumy na Coop serveri
 */
public class PanelPlatbaCoopKartaZlava extends PanelPlatbaCoopKartaBase
{

  public PanelPlatbaCoopKartaZlava ()
  {
    super(Nat.x("Zostatok na karte"), false);
  }


  /**
   * Run as modal dialog, zarezervovanú sumu zapíše do vp
   */
  public static boolean runModal (CoopCard card, VoucherPlatba vp, boolean negative, BigDecimal sumaLimit)
  {
    if (card == null)
      return TngSwing.msgWarning(Nat.x("Najprv je potrebné naskenovať Coop kartu"));
    PanelPlatbaCoopKartaZlava p = new PanelPlatbaCoopKartaZlava();
    p.setData(card, vp, negative, sumaLimit);
    if (!WindowDialog.runModal(p, 19))
      return false;
    vp.suma = p.reservation.amount;
    vp.setCoopKartaZlava(p.reservation.ac, card.toString(), p.reservation.zostatok);
    return true;
  }

}
