package kasa.plugin;

import java.math.BigDecimal;
import java.util.List;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.VoucherPlatba;
import kasa.Zakaznik;
import kasa.library.Nat;
import kasa.library.api.Api;
import kasa.library.api.ApiPckasa;
import kasa.swing.TngSwing;

/**
 * Karta Talos: účet zákazníka na centrále; platba alebo zľava kartou a dobitie/výber kreditu.
 * Transakcie sa viažu na doklad (xx), zrušenie dokladu zruší všetky jeho transakcie.
 */
public final class Talos {

  private Talos() {
  }

  public static int findFirstPlatbaTalos(List<VoucherPlatba> platby) {
    for (int i = 0; i < platby.size(); i++) {
      if (platby.get(i).platbaDef.isTalosKarta()) return i;
    }
    return -1;
  }

  public static boolean hasTalosPlatbaOrZlava(Voucher voucher) {
    return findFirstPlatbaTalos(voucher.platby) >= 0;
  }

  /** Doklad s platbou kartou Talos alebo dobitie/výber kreditu Talos. */
  public static boolean needTransact(Voucher voucher) {
    return voucher.isTalosKredit() || hasTalosPlatbaOrZlava(voucher);
  }

  /**
   * Zapíše na centrále zmeny účtov Talos podľa dokladu: platby kartou odpíšu sumu,
   * vklad kreditu pripíše, výber odpíše.
   */
  public static void transact(Voucher voucher, Api api) throws Exception {
    String card = getCard(voucher);
    if (voucher.isTalosKredit()) {
      BigDecimal amount = voucher.typdokladu == Voucher.TYP_VYBER ? voucher.suma.abs().negate() : voucher.suma.abs();
      ApiPckasa.talosTransact(api, card, amount, voucher.xx);
      return;
    }
    for (VoucherPlatba vp : voucher.platby) {
      if (!vp.platbaDef.isTalosKarta() || vp.getAuthCode() != null) continue;
      String ac = ApiPckasa.talosTransact(api, card, vp.suma.negate(), voucher.xx);
      vp.setTalosAuthCode(ac);
    }
  }

  /** Vráti transakcie neuloženého dokladu; chybu len zobrazí. */
  public static void undoTransact(Voucher voucher, Api api) {
    try {
      cancelTransactions(voucher, api);
    } catch (Throwable e) {
      TngSwing.exceptionShow(new Exception(Nat.x("Chyba pri rušení transakcií karty Talos dokladu %1", voucher.xx), e));
    }
  }

  public static void cancelTransactions(Voucher voucher, Api api) throws Exception {
    ApiPckasa.talosCancel(api, voucher.xx);
    for (VoucherPlatba vp : voucher.platby) {
      if (vp.platbaDef.isTalosKarta()) vp.clearTalosAuthCode();
    }
  }

  /** Zostatok na karte, null ak ho nie je možné zistiť. */
  public static BigDecimal getZostatok(String kartaKod) {
    Api api = KasaShare.getApi();
    if (api == null || api.isOffline() || kartaKod == null) return null;
    try {
      return ApiPckasa.talosBalance(api, kartaKod);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }

  private static String getCard(Voucher voucher) throws Exception {
    Zakaznik z = voucher.getZakaznik();
    if (z == null || z.kartaKod == null) throw new Exception(Nat.x("Doklad %1 nemá kartu Talos", voucher.xx));
    return z.kartaKod;
  }

}
