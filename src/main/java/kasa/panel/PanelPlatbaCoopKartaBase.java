/*
 * Shared base for paying with a Coop card either as a discount or from member shares. The podiel
 * flag picks which card balance is shown and checked, and which kind of reservation
 * Coop.cardReserve makes. The reservation result is kept in a field for the subclass runModal
 * methods.
 */
package kasa.panel;

import java.math.BigDecimal;

import kasa.VoucherPlatba;
import kasa.plugin.Coop;
import kasa.plugin.CoopCard;
import kasa.plugin.CoopResultReservation;
import kasa.swing.TngWaitCursor;

/**
 * Spoločný základ platby Coop kartou (ako zľava alebo z podielov): rezervácia sumy na Coop serveri
 */
abstract class PanelPlatbaCoopKartaBase extends PanelPlatbaKartaBase
{
  final CoopResultReservation reservation = new CoopResultReservation();
  /**
   * True selects the share balance and a share reservation, false the discount balance.
   */
  private final boolean podiel;
  private CoopCard card;


  PanelPlatbaCoopKartaBase (String labelZostatok, boolean podiel)
  {
    super(labelZostatok, '±');
    this.podiel = podiel;
  }


  void setData (CoopCard card, VoucherPlatba vp, boolean negative, BigDecimal sumaLimit)
  {
    this.card = card;
    // sumaLimit serves both as the limit and as the pre-filled sum; the base setData caps that sum
    // to the balance for positive payments.
    setData(vp.getName(), card.toString(), podiel ? card.zostatokPodiel : card.zostatokZlava, negative, sumaLimit, sumaLimit);
  }


  @Override
  void reserve (BigDecimal suma) throws Exception
  {
    try {
      TngWaitCursor.setOn();
      Coop.cardReserve(card.kartaKod, suma, podiel, reservation);
    }
    finally { TngWaitCursor.setOff(); }
  }

}
