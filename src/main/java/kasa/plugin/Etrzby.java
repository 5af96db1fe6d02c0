package kasa.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.device.FiskalEtrzby;
import kasa.device.FiskalVat;

/**
 * Evidencia tržieb ČR (EET) cez fiškálny modul Etržby ČR.
 */
public final class Etrzby {

  private Etrzby() {
  }

  public static boolean isEtrzby() {
    return KasaShare.fiskal instanceof FiskalEtrzby;
  }

  /** Odosielanie dokladov je dočasne vypnuté. */
  public static boolean isRegistraciaOff() {
    return isEtrzby() && ((FiskalEtrzby) KasaShare.fiskal).eetIsDisabled();
  }

  /** Úhrada faktúry sa eviduje s rozpisom DPH faktúry. */
  public static boolean needRozpisDphUhradyFa() {
    return isEtrzby();
  }

  public static BigDecimal getEtrzbyDphDefault() {
    return FiskalEtrzby.getDphDefault();
  }

  /**
   * Rozpis DPH úhrady faktúry: rozpis faktúry pomerne k sume úhrady (zvyšok zaokrúhlenia
   * na poslednú sadzbu); bez rozpisu faktúry celá suma na základnú sadzbu.
   */
  public static void recalcVatsUhradyFa(Voucher voucher, List<FiskalVat> favats) {
    voucher.vats.clear();
    if (!needRozpisDphUhradyFa()) return;
    BigDecimal suma = voucher.suma;
    BigDecimal total = BigDecimal.ZERO;
    if (favats != null) {
      for (FiskalVat v : favats) total = total.add(v.sdph);
    }
    if (total.signum() == 0) {
      FiskalVat.addSdphCz(voucher.vats, suma, getEtrzbyDphDefault(), 'A');
      return;
    }
    BigDecimal rest = suma;
    for (int i = 0; i < favats.size(); i++) {
      FiskalVat v = favats.get(i);
      BigDecimal part = (i == favats.size() - 1) ? rest
        : v.sdph.multiply(suma).divide(total, 2, RoundingMode.HALF_UP);
      rest = rest.subtract(part);
      FiskalVat.addSdphCz(voucher.vats, part, v.sadzba, v.flgDph);
    }
  }

}
