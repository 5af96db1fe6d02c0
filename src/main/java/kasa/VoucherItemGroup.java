/*
 * Treats a master row and the consecutive child rows that share its blokXx as one group, so a
 * change to quantity, discount, deleted flag, original document or seller reaches every row. Any
 * row finds its master by searching backwards; the children are then collected forwards. For a set
 * master, actualizeMaster rebuilds the master's prices and VAT from the children after each
 * change. Other masters keep their own values.
 */
package kasa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Skupina riadkov dokladu: master (tovar s viazaným obalom alebo sada)
 * a jeho childy, ktoré v doklade nasledujú hneď za ním s rovnakým blokXx.
 * Položka bez bloku tvorí skupinu sama.
 */
public class VoucherItemGroup
{
  public VoucherItem viMaster;
  /**
   * Index of the master at load time. For createNewSada it is voucher.count(), the index the
   * master gets when appended.
   */
  public int rowMaster;
  public final List<VoucherItem> subitems = new ArrayList<>();

  public static VoucherItemGroup load(Voucher voucher, int row) throws Exception
  {
    VoucherItemGroup vig = new VoucherItemGroup();
    vig.reload(voucher, row);
    return vig;
  }

  /** Nová prázdna sada, ktorá sa pridá na koniec dokladu. */
  public static VoucherItemGroup createNewSada(Voucher voucher)
  {
    VoucherItemGroup vig = new VoucherItemGroup();
    vig.viMaster = new VoucherItem(VoucherTovar.createMasterSada(), BigDecimal.ONE, voucher.censkup);
    vig.viMaster.blokTyp = VoucherItem.BLOK_MASTER_SADA;
    // The master takes its own xx as blokXx, so rows later tagged with that value are found as its
    // children.
    vig.viMaster.blokXx = vig.viMaster.xx;
    vig.rowMaster = voucher.count();
    return vig;
  }

  public static VoucherItem findMaster(Voucher voucher, int row) throws Exception
  {
    return voucher.get(findMasterRow(voucher, row));
  }

  private static int findMasterRow(Voucher voucher, int row) throws Exception
  {
    VoucherItem vi = voucher.get(row);
    // A row that is not a child is its own master, and a single-row group.
    if (!vi.isBlokChildAny()) return row;
    // Searches only backwards; the nearest earlier master with the same blokXx is taken.
    for (int i = row - 1; i >= 0; i--)
    {
      VoucherItem m = voucher.get(i);
      if (m.isBlokMasterAny() && TngUtilities.strEquals(m.blokXx, vi.blokXx)) return i;
    }
    throw new Exception(Nat.x("Položka %1 nemá v doklade nadradenú položku", vi.toString()));
  }

  public void reload(Voucher voucher, int row) throws Exception
  {
    subitems.clear();
    rowMaster = findMasterRow(voucher, row);
    viMaster = voucher.get(rowMaster);
    if (!viMaster.isBlokMasterAny()) return;
    for (int i = rowMaster + 1; i < voucher.count(); i++)
    {
      VoucherItem vi = voucher.get(i);
      // Stops at the first row that is not a matching child, so children must directly follow
      // their master.
      if (!vi.isBlokChildAny() || !TngUtilities.strEquals(vi.blokXx, viMaster.blokXx)) break;
      subitems.add(vi);
    }
  }

  public boolean isSada()
  {
    return viMaster.isBlokMasterSada();
  }

  public boolean isVazba()
  {
    return viMaster.isBlokMasterObal();
  }

  /** Prepočíta master sady zo súčtu jeho childov. */
  public void actualizeMaster()
  {
    if (!isSada()) return;
    BigDecimal suma = KasaUtilities.SUMA_ZERO;
    BigDecimal sumaT = BigDecimal.ZERO;
    BigDecimal sumaCennik = BigDecimal.ZERO;
    VoucherItem dominant = null;
    for (VoucherItem vi : subitems)
    {
      // Rows that are not allowed add nothing to the sums and cannot be the dominant row.
      if (!vi.isAllowed()) continue;
      suma = suma.add(KasaUtilities.nullToZero(vi.suma));
      // cena_t and cennik are unit prices, so they are multiplied by quantity; suma is already a
      // line total.
      sumaT = sumaT.add(KasaUtilities.nullToZero(vi.cena_t).multiply(vi.mnozstvo));
      sumaCennik = sumaCennik.add(KasaUtilities.nullToZero(vi.cennik).multiply(vi.mnozstvo));
      // The child with the largest absolute suma supplies the master's VAT rate and flag. The
      // strict '>' keeps the first child on a tie.
      if (dominant == null || KasaUtilities.nullToZero(vi.suma).abs().compareTo(KasaUtilities.nullToZero(dominant.suma).abs()) > 0) dominant = vi;
    }

    VoucherItem m = viMaster;
    BigDecimal mn = KasaUtilities.nullToZero(m.mnozstvo);
    int decimals = KasaShare.config.zlavnenaCenaDesatiny;
    m.suma = suma;
    // Unit price is total / master quantity, rounded HALF_UP to the configured decimals: suma
    // 10.00 with mnozstvo 3 and 2 decimals gives 3.33. At quantity zero the total is used as the
    // price.
    m.cena = mn.signum() == 0 ? suma : suma.divide(mn, decimals, RoundingMode.HALF_UP);
    m.cena_t = mn.signum() == 0 ? sumaT : sumaT.divide(mn, decimals, RoundingMode.HALF_UP);
    m.cennik = mn.signum() == 0 ? sumaCennik : sumaCennik.divide(mn, decimals, RoundingMode.HALF_UP);
    m.zlava = KasaUtilities.zeroToNull(VoucherItem.calcZlavaFromCeny(m.cena_t, m.cena));
    if (dominant != null)
    {
      m.sadzbaDph = dominant.sadzbaDph;
      m.flgDph = dominant.flgDph;
    }
    m.cenaBezDph = null;
    m.sumaBezDph = null;
  }

  /** Zmení množstvo mastra, childy v rovnakom pomere. */
  public void changeMn(BigDecimal mn)
  {
    BigDecimal old = viMaster.mnozstvo;
    for (VoucherItem vi : subitems)
    {
      // Each child is scaled by mn/old: child 2, old master 1, new 3 gives 6. The scale is the
      // child's own or at least 3, with trailing zeros removed. With no old quantity every child
      // gets mn.
      BigDecimal childMn = (old == null || old.signum() == 0) ? mn
          : vi.mnozstvo.multiply(mn).divide(old, Math.max(vi.mnozstvo.scale(), 3), RoundingMode.HALF_UP).stripTrailingZeros();
      // stripTrailingZeros can yield a negative scale, e.g. 600 as 6E+2; setScale(0) turns it back
      // into 600.
      if (childMn.scale() < 0) childMn = childMn.setScale(0);
      vi.changeMnozstvo(childMn);
    }
    if (isSada())
    {
      // The set master's quantity is set directly, and its sums are then rebuilt from the already
      // scaled children.
      viMaster.mnozstvo = mn;
      actualizeMaster();
    }
    else
    {
      viMaster.changeMnozstvo(mn);
    }
  }

  /** Zmení tovarovú zľavu; pri sade všetkým childom, ktoré ju môžu prijať. */
  public void changeZlava(VoucherItem viChange, BigDecimal zl_t, char zlavaTyp)
  {
    // An identity check: a change made on a set's master goes to each child that accepts it; any
    // other change affects only viChange.
    if (isSada() && (viChange == viMaster))
    {
      for (VoucherItem vi : subitems)
      {
        if (vi.canChangeZlava()) vi.changeZlava(zl_t, zlavaTyp);
      }
    }
    else
    {
      viChange.changeZlava(zl_t, zlavaTyp);
    }
    actualizeMaster();
  }

  public void changeFlagZmazany(boolean zmazany)
  {
    viMaster.zmazany = zmazany;
    for (VoucherItem vi : subitems) vi.zmazany = zmazany;
    actualizeMaster();
  }

  public void changeOrigDoklad(String origDoklad)
  {
    viMaster.ekasaOrigdok = origDoklad;
    for (VoucherItem vi : subitems) vi.ekasaOrigdok = origDoklad;
  }

  public void changePredavac(String predavac)
  {
    viMaster.predavac = predavac;
    for (VoucherItem vi : subitems) vi.predavac = predavac;
  }

  public void removeFromVoucher(Voucher voucher)
  {
    for (VoucherItem vi : subitems) voucher.remove(vi);
    voucher.remove(viMaster);
  }
}
