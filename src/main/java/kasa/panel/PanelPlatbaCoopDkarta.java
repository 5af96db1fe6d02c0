package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.plugin.Coop;
import kasa.plugin.CoopDcardPay;
import kasa.plugin.CoopResultReservation;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Platba darčekovou Coop kartou: rezervácia sumy na Coop serveri
 */
public class PanelPlatbaCoopDkarta extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jKarta = new TngLabel();
  private final TngLabel jLabelZostatok = new TngLabel();
  private final TngTextFieldBigDecimal jZostatok = new TngTextFieldBigDecimal();
  private final TngLabel jLabelSuma = new TngLabel();
  private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

  private final CoopResultReservation reservation = new CoopResultReservation();
  private CoopDcardPay dcard;
  private BigDecimal zostatokDokladu;


  public PanelPlatbaCoopDkarta ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Darčeková karta"));
    jLabelZostatok.setText(Nat.x("Zostatok na karte"));
    jLabelSuma.setText(Nat.x("Suma"));
    jZostatok.setMinDecimals(2);
    jZostatok.setColumns(12);
    jZostatok.setReadOnly(true);
    jSuma.setFieldSize('+', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    add(jKarta, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelZostatok, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jZostatok, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelSuma, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }


  private void setData (CoopDcardPay dcard, BigDecimal zostatokDokladu)
  {
    this.dcard = dcard;
    this.zostatokDokladu = zostatokDokladu;
    jKarta.setText(Nat.x("Karta %1; platí do %2; región %3", dcard.dkartaKod, TngUtilities.dateOrDateTimeToStr(dcard.platiDo), dcard.region));
    jZostatok.setBigDecimal(dcard.zostatok);
    jSuma.setBigDecimal(dcard.zostatok.min(zostatokDokladu));
    setOptimalSize();
  }


  @Override
  public boolean doSave () throws Exception
  {
    BigDecimal suma = jSuma.getBigDecimal();
    String h = PanelPlatbaEdit.checkSuma(suma, false, zostatokDokladu);
    if (h != null)
      return TngSwing.msgNovalid(h, jSuma);
    if (suma.compareTo(dcard.zostatok) > 0)
      return TngSwing.msgNovalid(Nat.x("Suma je vyššia ako zostatok na karte"), jSuma);
    try {
      TngWaitCursor.setOn();
      Coop.dcardReserve(dcard.dkartaKod, suma, reservation);
    }
    finally { TngWaitCursor.setOff(); }
    return true;
  }


  /**
   * Run as modal dialog, zarezervovanú sumu zapíše do vp
   */
  public static boolean runModal (CoopDcardPay dcard, VoucherPlatba vp, BigDecimal zostatokDokladu)
  {
    if (dcard.zostatok == null || dcard.zostatok.signum() <= 0)
      return TngSwing.msgWarning(Nat.x("Darčeková karta %1 nemá zostatok", dcard.dkartaKod));
    PanelPlatbaCoopDkarta p = new PanelPlatbaCoopDkarta();
    p.setData(dcard, zostatokDokladu);
    if (!WindowDialog.runModal(p, 19))
      return false;
    vp.suma = p.reservation.amount;
    vp.setCoopDkarta(dcard.dkartaKod, p.reservation.ac, dcard.platiDo, dcard.region, p.reservation.zostatok);
    return true;
  }

}
