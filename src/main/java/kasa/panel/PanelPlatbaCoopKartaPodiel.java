/*
 * Payment from a Coop member's shares, using the shared Coop card base with podiel set to true.
 * runModal rejects a missing card or a card without a share balance. On acceptance it writes the
 * reserved amount and reservation data into the voucher payment.
 */
package kasa.panel;

import java.math.BigDecimal;

import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.plugin.CoopCard;
import kasa.swing.TngSwing;

/**
 * Platba Coop kartou z podielov člena: rezervácia sumy na Coop serveri
 */
public class PanelPlatbaCoopKartaPodiel extends PanelPlatbaCoopKartaBase
{

  public PanelPlatbaCoopKartaPodiel ()
  {
    // True makes the base show zostatokPodiel and reserve against shares.
    super(Nat.x("Zostatok podielov"), true);
  }


  @Override
  String textNadZostatok ()
  {
    return Nat.x("Suma je vyššia ako zostatok podielov");
  }


  /**
   * Run as modal dialog, zarezervovanú sumu zapíše do vp
   */
  public static boolean runModal (CoopCard card, VoucherPlatba vp, boolean negative, BigDecimal sumaLimit)
  {
    if (card == null)
      return TngSwing.msgWarning(Nat.x("Najprv je potrebné naskenovať Coop kartu"));
    // A null share balance marks a card that is not a member card with shares.
    if (card.zostatokPodiel == null)
      return TngSwing.msgWarning(Nat.x("Karta %1 nie je členská karta s podielmi", card.toString()));
    PanelPlatbaCoopKartaPodiel p = new PanelPlatbaCoopKartaPodiel();
    p.setData(card, vp, negative, sumaLimit);
    if (!WindowDialog.runModal(p, 19))
      return false;
    // The reserved amount becomes the payment sum.
    vp.suma = p.reservation.amount;
    vp.setCoopKartaPodiel(p.reservation.ac, card.toString(), p.reservation.zostatok);
    return true;
  }

}
