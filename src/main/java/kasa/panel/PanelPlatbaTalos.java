package kasa.panel;

import java.math.BigDecimal;

import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.Zakaznik;
import kasa.library.Nat;
import kasa.plugin.Talos;
import kasa.swing.TngSwing;

/**
 * Platba kartou Talos (pri režime karty A ako zľava); transakcia sa zapíše až pri uložení dokladu
 */
public class PanelPlatbaTalos extends PanelPlatbaKartaBase
{

  public PanelPlatbaTalos ()
  {
    super(Nat.x("Zostatok na karte"), '±');
  }


  /**
   * Run as modal dialog, sumu a údaje karty zapíše do vp
   */
  public static boolean runModal (Zakaznik zakaznik, VoucherPlatba vp, boolean negative, BigDecimal sumaLimit, boolean insertMode)
  {
    if (zakaznik == null || zakaznik.kartaTalosRezim == Zakaznik.TALOS_REZIM_NONE)
      return TngSwing.msgWarning(Nat.x("Najprv je potrebné načítať kartu Talos zákazníka"));
    PanelPlatbaTalos p = new PanelPlatbaTalos();
    p.setData(vp.getName(), zakaznik.toString(), Talos.getZostatok(zakaznik.kartaKod), negative, sumaLimit, insertMode ? sumaLimit : vp.suma);
    if (!WindowDialog.runModal(p, 19))
      return false;
    vp.suma = p.jSuma.getBigDecimal();
    BigDecimal zostatokNovy = p.zostatok == null ? null : p.zostatok.subtract(vp.suma);
    vp.setTalos(zakaznik.toString(), zostatokNovy, zakaznik.kartaTalosRezim == Zakaznik.TALOS_REZIM_ZLAVA && !negative);
    return true;
  }

}
