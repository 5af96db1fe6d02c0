/*
 * Tests quantity promotions built from akcien and akcienr rows. Each test inserts one promotion A1
 * with rules for K1 and K2, builds a voucher and runs AkcieNSolver.resolve. It then checks the
 * extra discounts, the unclaimed quantity mnnz and the doplnit list of products still to be added.
 * In these tests, resolve returns false exactly when it fills that list.
 */
package kasa.akcie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.Voucher;
import kasa.VoucherCenaTest;
import kasa.VoucherExtraZlava;
import kasa.VoucherItem;
import kasa.VoucherKupon;
import kasa.VoucherTovar;
import kasa.library.TngConnection;

class AkcieNSolverTest
{
  private TngConnection c;

  /**
   * The caller passes the complete promotion INSERT. AkcieNCache is unloaded after the commit so
   * that the new rows are read, not cached ones.
   */
  private TngConnection open(Path dir, String akcia) throws Exception
  {
    c = VoucherCenaTest.openDb(dir);
    c.exec(akcia);
    c.exec("INSERT INTO akcienr(xx,xh,kod) VALUES('R1','A1','K1')");
    c.exec("INSERT INTO akcienr(xx,xh,kod) VALUES('R2','A1','K2')");
    c.commit();
    AkcieNCache.unload();
    return c;
  }

  /**
   * Unloading again keeps these rows out of later tests that share the static cache.
   */
  @AfterEach
  void close()
  {
    AkcieNCache.unload();
    if (c != null) c.close();
  }

  /**
   * Like VoucherTest.item, but with a fixed rate of 20 and discount type 'B'.
   */
  private static VoucherItem item(String kod, String mn, String cena)
  {
    VoucherTovar t = new VoucherTovar();
    t.kod = kod;
    t.nazov = kod;
    t.sadzbaDph = new BigDecimal("20");
    VoucherItem vi = new VoucherItem(t, new BigDecimal(mn), "CEN");
    vi.changeCenaAndZlavaTyp(new BigDecimal(cena), 'B');
    return vi;
  }

  /**
   * clearBeforeSave runs after the items are added. The tests call it again before each repeated
   * evaluation.
   */
  private static Voucher voucher(VoucherItem... items)
  {
    Voucher v = new Voucher();
    for (VoucherItem vi : items) v.add(vi);
    v.clearBeforeSave();
    return v;
  }

  @Test
  void threeForTwoCheapestFree(@TempDir Path dir) throws Exception
  {
    // The promotion needs 3 pieces and has bonus type Z: 1 piece at 100 % discount.
    open(dir, "INSERT INTO akcien(xx,nazov,pocet,bonus_typ,bonus_pocet,bonus_zlava) VALUES('A1','3 za 2',3,'Z',1,100)");
    VoucherItem drahy = item("K1", "2", "3.00");
    VoucherItem lacny = item("K2", "2", "1.00");
    Voucher v = voucher(drahy, lacny, item("INY", "5", "0.10"));

    List<AkciaNKodMn> doplnit = new ArrayList<>();
    assertTrue(new AkcieNSolver().resolve(c, v, doplnit));

    assertEquals(1, v.extraZlavy.size());
    VoucherExtraZlava z = v.extraZlavy.get(0);
    assertEquals(VoucherExtraZlava.EXTRA_ZLAVA_AKCIAN, z.extraKod);
    assertEquals(0, new BigDecimal("-1.00").compareTo(z.sumaZlava)); // zadarmo najlacnejší kus zo skupiny 3,3,1
    assertEquals(0, BigDecimal.ONE.compareTo(lacny.mnnz));           // štvrtý kus ostal pre ďalšie akcie
    assertEquals(0, BigDecimal.ZERO.compareTo(drahy.mnnz));
    // K1 3, 3 and K2 1 form one group of three, and its cheapest piece, 1.00, is free. INY has no
    // akcienr rule, so it takes no part. Total: 2 × 3.00 + 2 × 1.00 + 5 × 0.10 − 1.00 = 7.50.
    assertEquals(0, new BigDecimal("7.50").compareTo(v.calcSuma()));

    // opakované vyhodnotenie nepridá zľavu druhýkrát
    v.clearBeforeSave();
    assertTrue(new AkcieNSolver().resolve(c, v, doplnit));
    assertEquals(1, v.extraZlavy.size());
  }

  @Test
  void couponNeededAndGiftAddedWhenMissing(@TempDir Path dir) throws Exception
  {
    // Two pieces earn one GIFT item, but only when the voucher carries a coupon whose code fits
    // kupon_maska.
    open(dir, "INSERT INTO akcien(xx,nazov,pocet,bonus_typ,bonus_pocet,bonus_kod,kupon_maska) VALUES('A1','Darček',2,'D',1,'GIFT','9??????????1?')");
    Voucher v = voucher(item("K1", "2", "3.00"));
    List<AkciaNKodMn> doplnit = new ArrayList<>();

    assertTrue(new AkcieNSolver().resolve(c, v, doplnit)); // bez kupónu sa akcia neuplatní
    assertTrue(v.extraZlavy.isEmpty());

    VoucherKupon kupon = new VoucherKupon("9001000100017");
    v.kuponyIn.add(kupon);
    // With a fitting coupon the promotion qualifies, but the gift is not on the voucher yet.
    // resolve returns false and asks for GIFT.
    assertFalse(new AkcieNSolver().resolve(c, v, doplnit));
    assertEquals(1, doplnit.size());
    assertEquals("GIFT", doplnit.get(0).kodTovaru);

    // After the gift is added, both clear calls reset the voucher and doplnit is emptied. The next
    // run then starts fresh: it adds the discount and uses up the coupon.
    v.add(item("GIFT", "1", "0.00"));
    v.clearBeforeSave();
    v.clearBeforeAkcieN();
    doplnit.clear();
    assertTrue(new AkcieNSolver().resolve(c, v, doplnit));
    assertEquals(1, v.extraZlavy.size());
    assertFalse(kupon.isFree());
  }

  @Test
  void giftOfPromotionItemIsAPieceMore(@TempDir Path dir) throws Exception
  {
    // The gift here is K1, the same product that triggers the promotion.
    open(dir, "INSERT INTO akcien(xx,nazov,pocet,bonus_typ,bonus_pocet,bonus_kod) VALUES('A1','2+1',2,'D',1,'K1')");
    VoucherItem k1 = item("K1", "2", "3.00");
    Voucher v = voucher(k1);
    List<AkciaNKodMn> doplnit = new ArrayList<>();

    assertFalse(new AkcieNSolver().resolve(c, v, doplnit)); // dva kúpené kusy nie sú zároveň darčekom
    assertEquals("K1", doplnit.get(0).kodTovaru);
    assertEquals(0, BigDecimal.ONE.compareTo(doplnit.get(0).mnozstvo));
    assertTrue(v.extraZlavy.isEmpty());
    // No discount is applied, so both K1 pieces stay unclaimed and one more piece is requested.
    assertEquals(0, new BigDecimal("2").compareTo(k1.mnnz));
  }
}
