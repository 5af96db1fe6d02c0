package kasa;

import java.util.LinkedHashSet;
import java.util.Set;

import kasa.swing.TngSwing;

/**
 * Varovné texty tovarov (napr. overenie veku pri predaji alkoholu), zobrazené pred uložením dokladu.
 */
public final class WarningTexts
{
  private WarningTexts()
  {
  }


  /** Zobrazí naraz všetky rôzne varovania nezmazaných položiek dokladu */
  public static void fromVoucher(Voucher voucher)
  {
    Set<String> texts = new LinkedHashSet<>();
    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      if (!vi.zmazany && vi.tovar != null && vi.tovar.varovanie != null)
        texts.add(vi.tovar.varovanie);
    }
    if (!texts.isEmpty())
      TngSwing.msgWarning(String.join("\n\n", texts));
  }

}
