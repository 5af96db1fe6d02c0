package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.Zakaznik;
import kasa.library.Nat;
import kasa.plugin.Talos;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Platba kartou Talos (pri režime karty A ako zľava); transakcia sa zapíše až pri uložení dokladu
 */
public class PanelPlatbaTalos extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jKarta = new TngLabel();
  private final TngLabel jLabelZostatok = new TngLabel();
  private final TngTextFieldBigDecimal jZostatok = new TngTextFieldBigDecimal();
  private final TngLabel jLabelSuma = new TngLabel();
  private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

  private BigDecimal zostatok;
  private boolean negative;
  private BigDecimal sumaLimit;


  public PanelPlatbaTalos ()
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


  @Override
  public boolean doSave () throws Exception
  {
    BigDecimal suma = jSuma.getBigDecimal();
    String h = PanelPlatbaEdit.checkSuma(suma, negative, sumaLimit);
    if (h != null)
      return TngSwing.msgNovalid(h, jSuma);
    if (!negative && zostatok != null && suma.compareTo(zostatok) > 0)
      return TngSwing.msgNovalid(Nat.x("Suma je vyššia ako zostatok na karte"), jSuma);
    return true;
  }


  /**
   * Run as modal dialog, sumu a údaje karty zapíše do vp
   */
  public static boolean runModal (Zakaznik zakaznik, VoucherPlatba vp, boolean negative, BigDecimal sumaLimit, boolean insertMode)
  {
    if (zakaznik == null || zakaznik.kartaTalosRezim == Zakaznik.TALOS_REZIM_NONE)
      return TngSwing.msgWarning(Nat.x("Najprv je potrebné načítať kartu Talos zákazníka"));
    PanelPlatbaTalos p = new PanelPlatbaTalos();
    p.setTitle(vp.getName());
    p.negative = negative;
    p.sumaLimit = sumaLimit;
    p.zostatok = Talos.getZostatok(zakaznik.kartaKod);
    p.jKarta.setText(zakaznik.toString());
    p.jZostatok.setBigDecimal(p.zostatok);
    BigDecimal suma = insertMode ? sumaLimit : vp.suma;
    if (!negative && p.zostatok != null && suma != null && p.zostatok.compareTo(suma) < 0)
      suma = p.zostatok.max(BigDecimal.ZERO);
    p.jSuma.setBigDecimal(suma);
    p.setOptimalSize();
    if (!WindowDialog.runModal(p, 19))
      return false;
    vp.suma = p.jSuma.getBigDecimal();
    BigDecimal zostatokNovy = p.zostatok == null ? null : p.zostatok.subtract(vp.suma);
    vp.setTalos(zakaznik.toString(), zostatokNovy, zakaznik.kartaTalosRezim == Zakaznik.TALOS_REZIM_ZLAVA && !negative);
    return true;
  }

}
