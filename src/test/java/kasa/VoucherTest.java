/*
 * Checks receipt arithmetic without a database. item builds a VoucherItem from a VAT rate, a
 * quantity and a unit price. The tests check voucher totals, the VAT split and payment totals per
 * group. VoucherSaverTest also uses item.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kasa.device.FiskalVat;

public class VoucherTest
{
  /**
   * All numbers are decimal strings. The code is also used as the name, and the price is applied
   * with the product discount type.
   */
  public static VoucherItem item(String kod, String sadzba, String mn, String cena)
  {
    VoucherTovar t = new VoucherTovar();
    t.kod = kod;
    t.nazov = kod;
    t.mj = "ks";
    t.sadzbaDph = new BigDecimal(sadzba);
    VoucherItem vi = new VoucherItem(t, new BigDecimal(mn), "CEN");
    vi.changeCenaAndZlavaTyp(new BigDecimal(cena), VoucherCena.ZLAVA_TYP_TOVAR);
    return vi;
  }

  private static void assertAmount(String expected, BigDecimal actual)
  {
    assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
  }

  @Test
  void totalsAndVatWithSetAndCancelledItem() throws Exception
  {
    Voucher v = new Voucher();
    v.add(item("CHLIEB", "10", "2", "1.50"));
    // This 9.99 item is marked deleted, so it must drop out of every total and VAT group below.
    VoucherItem zrusena = item("VINO", "20", "1", "9.99");
    zrusena.zmazany = true;
    v.add(zrusena);

    // sada z dvoch položiek: do súčtu ide len master, so sumou childov
    VoucherItemGroup sada = VoucherItemGroup.createNewSada(v);
    v.add(sada.viMaster);
    for (VoucherItem child : new VoucherItem[] {item("POHAR", "20", "2", "3.00"), item("TANIER", "20", "1", "4.00")})
    {
      child.blokTyp = VoucherItem.BLOK_CHILD_SADA;
      child.blokXx = sada.viMaster.blokXx;
      v.add(child);
    }
    // Rebuilding the group from the voucher must find both children, linked by the master's
    // blokXx, and the very same master instance.
    VoucherItemGroup loaded = VoucherItemGroup.load(v, 3);
    assertEquals(2, loaded.subitems.size());
    assertEquals(sada.viMaster, loaded.viMaster);
    loaded.actualizeMaster();
    // The master's sum is the children's sum: 2 × 3.00 + 1 × 4.00 = 10.00.
    assertAmount("10.00", sada.viMaster.suma);

    // 13.00 = bread 3.00 + set master 10.00. The deleted wine adds nothing, and the children are
    // not counted a second time.
    assertAmount("13.00", v.calcSuma());
    List<FiskalVat> vats = v.createVatsWithFlgDph();
    assertEquals(2, vats.size());
    // The order of the VAT list is not asserted, so the two groups are picked out by rate. The tax
    // is taken from the gross amount: 10.00 × 20/120 = 1.67 and 3.00 × 10/110 = 0.27.
    FiskalVat v20 = vats.get(0).sadzba.intValue() == 20 ? vats.get(0) : vats.get(1);
    FiskalVat v10 = vats.get(0) == v20 ? vats.get(1) : vats.get(0);
    assertAmount("10.00", v20.sdph);
    assertAmount("1.67", v20.dan);
    assertAmount("3.00", v10.sdph);
    assertAmount("0.27", v10.dan);

    // zmena počtu sád prepočíta childy a master
    loaded.changeMn(new BigDecimal("2"));
    // Two sets double each child's quantity (POHAR 2 becomes 4). The total becomes 3.00 + 2 ×
    // 10.00 = 23.00.
    assertAmount("4", loaded.subitems.get(0).mnozstvo);
    assertAmount("23.00", v.calcSuma());

    // zrušenie sady zruší master aj childy
    loaded.changeFlagZmazany(true);
    // Only the bread's 3.00 remains.
    assertAmount("3.00", v.calcSuma());
  }

  @Test
  void paymentsSummedByGroupsForHeader()
  {
    PlatbyRekap pr = new PlatbyRekap();
    pr.load(List.of(
        VoucherPlatba.createHotovost(new BigDecimal("20.00")),
        VoucherPlatba.createHotovost(new BigDecimal("-3.50")),
        new VoucherPlatba(PlatbaDef.load("KARTA", PlatbaDef.DRUH_BANKA, null), new BigDecimal("10.00")),
        new VoucherPlatba(PlatbaDef.load("STRAVNE", PlatbaDef.DRUH_STRAVNE, null), new BigDecimal("7.20"))));
    // Cash payments are summed with their signs: 20.00 − 3.50 = 16.50. A group with no payment
    // stays null, not zero.
    assertAmount("16.50", pr.hotovostSuma);
    assertAmount("10.00", pr.bankaSuma);
    assertAmount("7.20", pr.strlistokSuma);
    assertEquals(null, pr.poukazkaSuma);
  }
}
