/*
 * Summarises a voucher for FOOD in one pass over its rows. Each allowed row with an amount adds
 * either to the full-price total or to the subsidised total. Subsidised rows also add their meal
 * count to the counter of their type A to F.
 */
package kasa.plugin;

import java.math.BigDecimal;

import kasa.Voucher;
import kasa.VoucherItem;

/**
 * Súhrn dokladu pre FOOD: suma položiek za plnú cenu, suma dotovaných položiek
 * a počty dotovaných jedál podľa druhu A až F.
 */
public final class FoodStatistic {

  public BigDecimal amountFull = BigDecimal.ZERO;
  public BigDecimal amountSubvence = BigDecimal.ZERO;
  public int countSubvenceA;
  public int countSubvenceB;
  public int countSubvenceC;
  public int countSubvenceD;
  public int countSubvenceE;
  public int countSubvenceF;

  public static FoodStatistic calcStatistic(Voucher voucher) {
    FoodStatistic s = new FoodStatistic();
    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      // Rows that are not allowed and rows without an amount are skipped.
      if (!vi.isAllowed() || vi.suma == null) continue;
      // '\0' marks a row with no subsidy type.
      if (vi.dotaciaPx == '\0') {
        s.amountFull = s.amountFull.add(vi.suma);
        continue;
      }
      s.amountSubvence = s.amountSubvence.add(vi.suma);
      // Meal count per row comes from Food.getCountPx. A type outside A to F still adds to
      // amountSubvence but to no counter.
      int c = Food.getCountPx(vi);
      switch (vi.dotaciaPx) {
        case 'A': s.countSubvenceA += c; break;
        case 'B': s.countSubvenceB += c; break;
        case 'C': s.countSubvenceC += c; break;
        case 'D': s.countSubvenceD += c; break;
        case 'E': s.countSubvenceE += c; break;
        case 'F': s.countSubvenceF += c; break;
        default: break;
      }
    }
    return s;
  }

}
