package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.plugin.Coop;
import kasa.plugin.CoopCard;
import kasa.plugin.CoopResultReservation;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Platba Coop kartou ako zľava: rezervácia sumy na Coop serveri
 */
public class PanelPlatbaCoopKartaZlava extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jKarta = new TngLabel();
  private final TngLabel jLabelZostatok = new TngLabel();
  private final TngTextFieldBigDecimal jZostatok = new TngTextFieldBigDecimal();
  private final TngLabel jLabelSuma = new TngLabel();
  private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

  private final CoopResultReservation reservation = new CoopResultReservation();
  private CoopCard card;
  private BigDecimal zostatok;
  private boolean negative;
  private BigDecimal sumaLimit;


  public PanelPlatbaCoopKartaZlava ()
  {
    setLayout(gridBagLayout1);
    jLabelZostatok.setText(Nat.x("Zostatok na karte"));
    jLabelSuma.setText(Nat.x("Suma"));
    jZostatok.setMinDecimals(2);
    jZostatok.setColumns(12);
    jZostatok.setReadOnly(true);
    jSuma.setFieldSize('±', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    add(jKarta, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelZostatok, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jZostatok, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelSuma, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }


  private void setData (CoopCard card, VoucherPlatba vp, boolean negative, BigDecimal sumaLimit)
  {
    this.card = card;
    this.zostatok = card.zostatokZlava;
    this.negative = negative;
    this.sumaLimit = sumaLimit;
    setTitle(vp.getName());
    jKarta.setText(card.toString());
    jZostatok.setBigDecimal(zostatok);
    BigDecimal suma = sumaLimit;
    if (!negative && zostatok != null && zostatok.compareTo(suma) < 0)
      suma = zostatok.max(BigDecimal.ZERO);
    jSuma.setBigDecimal(suma);
    setOptimalSize();
  }


  @Override
  public boolean doSave () throws Exception
  {
    BigDecimal suma = jSuma.getBigDecimal();
    String h = PanelPlatbaEdit.checkSuma(suma, negative, sumaLimit);
    if (h != null)
      return TngSwing.msgNovalid(h, jSuma);
    if (!negative && zostatok != null && suma.compareTo(zostatok) > 0)
      return TngSwing.msgNovalid(Nat.x("Suma je vyššia ako zostatok na karte"), jSuma);
    try {
      TngWaitCursor.setOn();
      Coop.cardReserve(card.kartaKod, suma, false, reservation);
    }
    finally { TngWaitCursor.setOff(); }
    return true;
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
