/*
 * Checks how Etrzby.recalcVatsUhradyFa spreads an invoice payment over the rates in voucher.vats.
 * KasaShare.fiskal is set to a FiskalEtrzby for the test and back to null in finally.
 */
package kasa.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.device.FiskalEtrzby;
import kasa.device.FiskalVat;

class EtrzbyTest
{
  private static BigDecimal d(String s)
  {
    return new BigDecimal(s);
  }

  @Test
  void uhradaFakturySaRozpisujePomerneKRozpisuFaktury()
  {
    KasaShare.fiskal = new FiskalEtrzby();
    try {
      Voucher voucher = new Voucher();
      voucher.suma = d("10.00");
      // Each of the three rates holds 100.00 of a 300.00 invoice, so the 10.00 payment splits into
      // thirds: 3.33 + 3.33 + 3.34.
      List<FiskalVat> favats = List.of(
        new FiskalVat(d("21"), 'A', d("82.64"), d("17.36"), d("100.00")),
        new FiskalVat(d("12"), 'A', d("89.29"), d("10.71"), d("100.00")),
        new FiskalVat(d("0"), 'A', d("100.00"), d("0.00"), d("100.00")));

      Etrzby.recalcVatsUhradyFa(voucher, favats);
      assertEquals(3, voucher.vats.size());
      assertEquals(d("3.33"), voucher.vats.get(0).sdph);
      assertEquals(d("3.33"), voucher.vats.get(1).sdph);
      assertEquals(d("3.34"), voucher.vats.get(2).sdph); // zvysok zaokruhlenia na poslednu sadzbu
      // 3.33 × 0.1736 = 0.578..., which rounds to 0.58.
      assertEquals(d("0.58"), voucher.vats.get(0).dan); // cesky koeficient 0,1736

      Etrzby.recalcVatsUhradyFa(voucher, null); // rucne zadana faktura
      assertEquals(1, voucher.vats.size());
      // Without invoice rates, a single row at getEtrzbyDphDefault takes the whole 10.00.
      assertEquals(0, voucher.vats.get(0).sadzba.compareTo(Etrzby.getEtrzbyDphDefault()));
      assertEquals(d("10.00"), voucher.vats.get(0).sdph);
    } finally {
      KasaShare.fiskal = null;
    }
  }
}
