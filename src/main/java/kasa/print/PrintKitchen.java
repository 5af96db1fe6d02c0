package kasa.print;

import java.util.Date;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherTovar;
import kasa.device.KitchenPrinter;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Lístok do kuchyne: položky dokladu, ktoré ešte neboli odoslané do kuchyne
 * (položky načítané z otvoreného účtu už vytlačené boli).
 */
public class PrintKitchen
{
  /**
   * Vytlačí lístok na kuchynskú tlačiareň, ak je nastavená.
   * @param ucet číslo otvoreného účtu, 0 pri predaji
   */
  public static void print(Voucher voucher, int ucet)
  {
    KitchenPrinter printer = KasaShare.kitchenPrinter;
    if (printer == null) return;
    String text = createText(voucher, ucet, printer.getWidth());
    if (text == null) return;
    try
    {
      printer.print(text);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  /** Text lístka, null ak nie je čo tlačiť. */
  static String createText(Voucher voucher, int ucet, int width)
  {
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < voucher.count(); i++)
    {
      VoucherItem vi = voucher.get(i);
      if (!vi.isAllowed() || vi.ucetXx != null || vi.isBlokMasterSada() || vi.tovar.isRetpckAny()) continue;
      if (vi.tovar.kategoria == VoucherTovar.KATEG_OBAL) continue;
      rows.append(TngUtilities.numberToString(vi.mnozstvo)).append(' ').append(vi.getMjNotNull()).append("  ")
          .append(vi.getNazov(false)).append('\n');
      if (!TngUtilities.isEmpty(vi.poznamka)) rows.append("    ").append(vi.poznamka).append('\n');
    }
    if (rows.length() == 0) return null;

    String line = TngUtilities.strRepeat('-', width);
    StringBuilder h = new StringBuilder();
    h.append(TngUtilities.strPadCenter(Nat.x("KUCHYŇA"), width)).append('\n');
    if (ucet > 0) h.append(Nat.x("Účet: %1", ucet)).append('\n');
    h.append(TngUtilities.dateTimeToStr(new Date())).append("  ").append(TngUtilities.nullToEmpty(FiskalUtilities.getFiskalCashier())).append('\n');
    h.append(line).append('\n');
    h.append(rows);
    if (!TngUtilities.isEmpty(voucher.poznamka)) h.append(line).append('\n').append(voucher.poznamka).append('\n');
    h.append(line);
    return h.toString();
  }
}
