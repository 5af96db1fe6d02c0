/*
 * Evaluates N+M promotions on a voucher before it is saved. resolve first drops the promotion
 * discounts and issued coupons left by any earlier run, resets each item's unconsumed quantity
 * (mnnz), then lets each promotion loaded for the voucher's accounting date consume item pieces in
 * turn. An item piece consumed by one promotion is therefore unavailable to later ones, so the
 * order of the loaded list matters. Missing gift goods are collected in autoInsert, and the caller
 * must add them to the sale and call resolve again.
 */
package kasa.akcie;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherExtraZlava;
import kasa.VoucherItem;
import kasa.VoucherKupon;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Vyhodnotí akcie N+M na doklade pred uložením: pridá extra zľavy a kupóny,
 * znížené nezľavnené množstvá (mnnz) použitých položiek. Chýbajúce darčeky
 * vráti v zozname na doplnenie do predaja.
 */
public class AkcieNSolver
{
  /** Jeden kus tovaru akcie */
  private static final class Unit
  {
    /**
     * The item is shared by every piece created from it, so lowering vi.mnnz through any piece
     * affects them all.
     */
    final VoucherItem vi;
    final BigDecimal cena;

    Unit(VoucherItem vi)
    {
      this.vi = vi;
      // A missing price counts as zero, so such pieces sort last and are the first to be left
      // unused.
      this.cena = KasaUtilities.nullToZero(vi.cena);
    }
  }

  /**
   * @param autoInsert sem pridá darčeky, ktoré v doklade chýbajú
   * @return false ak doklad nemožno uložiť (chýba darček, chyba)
   */
  public boolean resolve(TngConnection connection, Voucher voucher, List<AkciaNKodMn> autoInsert)
  {
    try
    {
      // Without this cleanup, a repeated resolve would stack duplicate discounts and coupons on
      // the voucher.
      removeAkcieExtra(voucher);
      // The steps below only ever lower mnnz, so every run must start from a reset.
      for (int i = 0; i < voucher.count(); i++) voucher.get(i).resetNz();

      List<AkciaNDef> akcie = AkcieNCache.load(connection, voucher.getDateUct());
      for (AkciaNDef akcia : akcie)
      {
        resolveAkcia(voucher, akcia, autoInsert);
      }
      // A non-empty list means at least one gift promotion is unmet, so saving is refused until
      // the gifts are added.
      if (!autoInsert.isEmpty())
      {
        StringBuilder h = new StringBuilder();
        for (AkciaNKodMn k : autoInsert)
          TngUtilities.appendLine(h, Nat.x("Tovar %1, množstvo %2", k.kodTovaru, TngUtilities.numberToString(k.mnozstvo)));
        TngSwing.msgInfo(Nat.x("Do dokladu sa pridajú darčeky z akcie") + ":\n" + h);
        return false;
      }
      return true;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(new Exception(Nat.x("Chyba pri vyhodnotení akcií"), e));
      return false;
    }
  }

  private static void removeAkcieExtra(Voucher voucher)
  {
    // The loop runs backwards so that removing an entry does not shift entries that have not been
    // checked yet.
    for (int i = voucher.extraZlavy.size() - 1; i >= 0; i--)
    {
      VoucherExtraZlava z = voucher.extraZlavy.get(i);
      if (VoucherExtraZlava.EXTRA_ZLAVA_AKCIAN.equals(z.extraKod) || z.isKuponOut()) voucher.extraZlavy.remove(i);
    }
  }

  private void resolveAkcia(Voucher voucher, AkciaNDef akcia, List<AkciaNKodMn> autoInsert)
  {
    VoucherKupon kupon = null;
    if (akcia.kuponMaska != null)
    {
      kupon = findFreeKupon(voucher, akcia);
      // A promotion with a coupon mask applies only while an unused matching coupon is present on
      // the voucher.
      if (kupon == null) return;
    }

    // kusy zoradené od najdrahšieho, zvyšok po deleniu N sú najlacnejšie a ostanú nevyužité
    List<Unit> units = new ArrayList<>();
    for (int i = 0; i < voucher.count(); i++)
    {
      VoucherItem vi = voucher.get(i);
      if (!vi.canUseInAkciaAll() || !vi.canUseInAkciaNz() || !akcia.containsTovar(vi.tovar.kod)) continue;
      // Only whole pieces count, because intValue truncates: an mnnz of 2.5 gives two pieces, and
      // zero or negative gives none.
      int kusy = vi.mnnz.signum() > 0 ? vi.mnnz.intValue() : 0;
      for (int k = 0; k < kusy; k++) units.add(new Unit(vi));
    }
    units.sort((a, b) -> b.cena.compareTo(a.cena));

    // For example, with N=3 and seven pieces priced 10,9,8,5,4,3,2 there are two groups, and the
    // pieces priced 3 and 2 stay unused.
    int pocet = units.size() / akcia.pocet;
    if (pocet == 0) return;
    List<Unit> used = units.subList(0, pocet * akcia.pocet);

    switch (akcia.bonusTyp)
    {
      case AkciaNDef.BONUS_ZLAVA:
        addZlavaPerc(voucher, akcia, used, pocet);
        break;
      case AkciaNDef.BONUS_CENA:
        addZlavaCena(voucher, akcia, used, pocet);
        break;
      case AkciaNDef.BONUS_DARCEK:
        // The condition pieces are consumed before gifts are searched, so when the gift is also a
        // promotion good, it cannot double as its own condition.
        for (Unit u : used) u.vi.mnnz = u.vi.mnnz.subtract(BigDecimal.ONE);
        if (!addDarcek(voucher, akcia, pocet * akcia.bonusPocet, autoInsert))
        {
          // On failure, only the condition pieces get their quantities back.
          for (Unit u : used) u.vi.mnnz = u.vi.mnnz.add(BigDecimal.ONE);
          return;
        }
        if (kupon != null) kupon.setUsed(akcia);
        return;
      case AkciaNDef.BONUS_KUPON:
        // One coupon is issued per complete group.
        for (int i = 0; i < pocet; i++) voucher.extraZlavy.add(VoucherExtraZlava.createKuponOut(akcia));
        break;
      default:
        // Unknown bonus types leave the voucher and the coupon untouched.
        return;
    }

    for (Unit u : used) u.vi.mnnz = u.vi.mnnz.subtract(BigDecimal.ONE);
    if (kupon != null) kupon.setUsed(akcia);
  }

  private static VoucherKupon findFreeKupon(Voucher voucher, AkciaNDef akcia)
  {
    for (VoucherKupon k : voucher.kuponyIn)
    {
      if (k.isFree() && k.validByMask(akcia.kuponMaska)) return k;
    }
    return null;
  }

  /** V každej skupine N kusov dostane M najlacnejších zľavu bonusZlava %. */
  private static void addZlavaPerc(Voucher voucher, AkciaNDef akcia, List<Unit> used, int pocet)
  {
    if (akcia.bonusZlava == null || akcia.bonusZlava.signum() == 0) return;
    int m = Math.min(akcia.bonusPocet, akcia.pocet);
    Map<BigDecimal, BigDecimal> zaklad = new TreeMap<>();
    Map<BigDecimal, Integer> kusy = new TreeMap<>();
    for (int s = 0; s < pocet; s++)
    {
      // Each group is sorted from dearest to cheapest, so its last m indexes are its cheapest
      // pieces. With N=3, M=1 and prices 10,8,5,4,3,2, the pieces priced 5 and 2 get the discount.
      for (int i = (s + 1) * akcia.pocet - m; i < (s + 1) * akcia.pocet; i++)
      {
        Unit u = used.get(i);
        BigDecimal sadzba = sadzba(u.vi);
        // The bases are summed per VAT rate, giving one percentage discount per rate.
        zaklad.merge(sadzba, u.cena, BigDecimal::add);
        kusy.merge(sadzba, 1, Integer::sum);
      }
    }
    for (Map.Entry<BigDecimal, BigDecimal> e : zaklad.entrySet())
    {
      voucher.extraZlavy.add(VoucherExtraZlava.createZlavaPerc(akcia, kusy.get(e.getKey()), e.getValue(), e.getKey()));
    }
  }

  /** Každá skupina N kusov za cenu bonusCena; zľava sa rozdelí podľa sadzieb DPH v pomere cien. */
  private static void addZlavaCena(Voucher voucher, AkciaNDef akcia, List<Unit> used, int pocet)
  {
    if (akcia.bonusCena == null) return;
    Map<BigDecimal, BigDecimal> zlavy = new TreeMap<>();
    for (int s = 0; s < pocet; s++)
    {
      List<Unit> set = used.subList(s * akcia.pocet, (s + 1) * akcia.pocet);
      BigDecimal setSuma = BigDecimal.ZERO;
      for (Unit u : set) setSuma = setSuma.add(u.cena);
      // For example, a group priced 6 and 4 with bonusCena 8 gives a discount of 2. A group that
      // already costs at most bonusCena gets no discount.
      BigDecimal zlava = setSuma.subtract(akcia.bonusCena);
      if (zlava.signum() <= 0) continue;
      BigDecimal rest = zlava;
      for (int i = 0; i < set.size(); i++)
      {
        Unit u = set.get(i);
        // Each piece takes a share of the discount in proportion to its price (2·6/10 = 1.2), and
        // the last piece takes the rest (0.8), so rounding never changes the group total.
        BigDecimal part = (i == set.size() - 1) ? rest
            : KasaUtilities.sumaDecimals(zlava.multiply(u.cena).divide(setSuma, 10, RoundingMode.HALF_UP));
        rest = rest.subtract(part);
        zlavy.merge(sadzba(u.vi), part, BigDecimal::add);
      }
    }
    for (Map.Entry<BigDecimal, BigDecimal> e : zlavy.entrySet())
    {
      if (e.getValue().signum() == 0) continue;
      voucher.extraZlavy.add(VoucherExtraZlava.createZlavaSuma(akcia, pocet, e.getKey(), e.getValue()));
    }
  }

  /**
   * Darček: v doklade musí byť tovar bonusKod v množstve kusov, ktoré ešte
   * nepoužila iná akcia. Chýbajúce kusy pridá na doplnenie a vráti false.
   */
  private static boolean addDarcek(Voucher voucher, AkciaNDef akcia, int kusov, List<AkciaNKodMn> autoInsert)
  {
    if (akcia.bonusKod == null) return false;
    BigDecimal need = new BigDecimal(kusov);
    BigDecimal found = BigDecimal.ZERO;
    for (int i = 0; i < voucher.count() && found.compareTo(need) < 0; i++)
    {
      VoucherItem vi = voucher.get(i);
      if (!vi.canUseInAkciaAll() || !vi.canUseInAkciaNz() || !akcia.bonusKod.equals(vi.tovar.kod)) continue;
      if (vi.mnnz.signum() <= 0) continue;
      // Gift quantity may be fractional here, and it is taken from several lines in voucher order
      // until the need is met.
      BigDecimal take = vi.mnnz.min(need.subtract(found));
      vi.mnnz = vi.mnnz.subtract(take);
      found = found.add(take);
    }
    if (found.compareTo(need) < 0)
    {
      autoInsert.add(new AkciaNKodMn(akcia.bonusKod, need.subtract(found)));
      return false;
    }
    voucher.extraZlavy.add(VoucherExtraZlava.createDarcek(akcia, kusov));
    return true;
  }

  private static BigDecimal sadzba(VoucherItem vi)
  {
    // The VAT rate is normalized by trimDecimals so that it works as a grouping key in the
    // TreeMaps above.
    return TngUtilities.trimDecimals(KasaUtilities.nullToZero(vi.sadzbaDph), 0, 2);
  }
}
