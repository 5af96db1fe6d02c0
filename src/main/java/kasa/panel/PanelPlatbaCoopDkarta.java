/*
 * Payment by a Coop gift card: the cashier confirms an amount and it is reserved on the Coop
 * server. The static runModal refuses cards without a positive balance. It then fills the panel
 * through its own setData and, on acceptance, copies the reservation result into the voucher
 * payment.
 */
package kasa.panel;

import java.math.BigDecimal;

import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.plugin.Coop;
import kasa.plugin.CoopDcardPay;
import kasa.plugin.CoopResultReservation;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;

/**
 * Platba darčekovou Coop kartou: rezervácia sumy na Coop serveri
 */
public class PanelPlatbaCoopDkarta extends PanelPlatbaKartaBase
{
  /**
   * Filled by Coop.dcardReserve during doSave; runModal reads amount, ac and zostatok from it
   * after the dialog closes.
   */
  private final CoopResultReservation reservation = new CoopResultReservation();
  private CoopDcardPay dcard;


  public PanelPlatbaCoopDkarta ()
  {
    // The '+' sign mode allows only positive sums, since a gift card here only pays.
    super(Nat.x("Zostatok na karte"), '+');
    setTitle(Nat.x("Darčeková karta"));
  }


  private void setData (CoopDcardPay dcard, BigDecimal zostatokDokladu)
  {
    this.dcard = dcard;
    // Sets the base fields directly rather than through the base setData; negative is false, so
    // doSave also checks the sum against the card balance.
    this.zostatok = dcard.zostatok;
    this.negative = false;
    this.sumaLimit = zostatokDokladu;
    jKarta.setText(Nat.x("Karta %1; platí do %2; región %3", dcard.dkartaKod, TngUtilities.dateOrDateTimeToStr(dcard.platiDo), dcard.region));
    jZostatok.setBigDecimal(dcard.zostatok);
    // Pre-fills the smaller of balance and remaining amount, e.g. balance 20.00 with 35.50 still
    // due gives 20.00.
    jSuma.setBigDecimal(dcard.zostatok.min(zostatokDokladu));
    setOptimalSize();
  }


  @Override
  void reserve (BigDecimal suma) throws Exception
  {
    try {
      TngWaitCursor.setOn();
      Coop.dcardReserve(dcard.dkartaKod, suma, reservation);
    }
    finally { TngWaitCursor.setOff(); }
  }


  /**
   * Run as modal dialog, zarezervovanú sumu zapíše do vp
   */
  public static boolean runModal (CoopDcardPay dcard, VoucherPlatba vp, BigDecimal zostatokDokladu)
  {
    // A null or zero or negative balance is reported without opening the dialog.
    if (dcard.zostatok == null || dcard.zostatok.signum() <= 0)
      return TngSwing.msgWarning(Nat.x("Darčeková karta %1 nemá zostatok", dcard.dkartaKod));
    PanelPlatbaCoopDkarta p = new PanelPlatbaCoopDkarta();
    p.setData(dcard, zostatokDokladu);
    if (!WindowDialog.runModal(p, 19))
      return false;
    // The stored sum is the amount the server reserved, not the value typed into the field.
    vp.suma = p.reservation.amount;
    vp.setCoopDkarta(dcard.dkartaKod, p.reservation.ac, dcard.platiDo, dcard.region, p.reservation.zostatok);
    return true;
  }

}
