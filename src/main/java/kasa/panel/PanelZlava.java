/*
 * Changes an item's percentage discount and note. setData fills the shared fields from the
 * VoucherItem. doSave checks the range and the note rule and builds a Data result. runModal
 * returns that result, or null on cancel or on error.
 */
package kasa.panel;

import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.VoucherItem;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Zmena tovarovej zľavy položky v percentách
 */
public class PanelZlava extends PanelZlavaBase
{
  /** Nová zľava, typ zľavy a poznámka */
  public static class Data
  {
    public BigDecimal zlava;
    public char zlavaTyp;
    public String poznamka;
  }

  private static final BigDecimal BIG_100 = new BigDecimal(100);

  private VoucherItem vi;
  private Data data;


  public PanelZlava () throws Exception
  {
    super(Nat.x("Zmena zľavy"), true);
  }


  private void setData (VoucherItem vi)
  {
    this.vi = vi;
    jTovar.setText(vi.toString());
    jZlava.setBigDecimal(vi.zl_t);
    jPoznamka.setText(vi.poznamka);
  }


  @Override
  public boolean doSave () throws Exception
  {
    BigDecimal zlava = jZlava.getBigDecimal();
    String h = checkZlava(zlava);
    if (h != null)
      return TngSwing.msgNovalid(h, jZlava);
    String poznamka = TngUtilities.emptyToNull(jPoznamka.getText().trim());
    // A note is required only when the configuration demands it, and this check runs even if the
    // discount was left unchanged.
    if (poznamka == null && KasaShare.config.povinnaPoznamkaPriZlave)
      return TngSwing.msgNovalid(Nat.x("Položka so zmenenou zľavou musí mať zadanú poznámku"), jPoznamka);

    data = new Data();
    data.zlava = zlava;
    // The discount type comes from the item when canChangeZlava allows it, otherwise from
    // zlavaTypCennik.
    data.zlavaTyp = vi.canChangeZlava() ? vi.zlavaTyp : vi.zlavaTypCennik;
    data.poznamka = poznamka;
    return true;
  }


  /**
   * Kontrola percenta zľavy, vráti text chyby alebo null
   */
  static String checkZlava (BigDecimal zlava)
  {
    // An empty field (null) passes, so clearing the discount is allowed.
    if (zlava == null)
      return null;
    // Accepts 0 to 100 inclusive: 100 passes, while 100.01 and -1 fail.
    if (zlava.signum() < 0 || zlava.compareTo(BIG_100) > 0)
      return Nat.x("Zľava musí byť od 0 do 100 %");
    return null;
  }


  /**
   * Run as modal dialog, vráti novú zľavu alebo null
   */
  public static Data runModal (VoucherItem vi)
  {
    try {
      PanelZlava p = new PanelZlava();
      p.setData(vi);
      if (!WindowDialog.runModal(p, 19))
        return null;
      return p.data;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }

}
