package kasa.plugin;

import java.util.Date;
import java.util.Objects;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.Zakaznik;

/**
 * Hlavička otvoreného účtu: zákazník, poznámka, pokladnica a pokladník, ktorí účet uložili.
 */
public final class UcetHead {

  /** Zákazník je karta (zakaznik = číslo karty). */
  public static final String ZAKTYP_KARTA = "A";
  /** Zákazník je firma bez karty (zakaznik = firma.pobočka). */
  public static final String ZAKTYP_FIRMA = "F";

  public boolean exists;
  public int ucet;
  public String zakaznik;
  public String zaktyp;
  public String zakmeno;
  public String poznamka;
  public String kasaKod;
  public String pokladnik;
  public Date xd;

  /**
   * Clears every field so that fromVoucher never carries over values from a previous account.
   */
  public void init() {
    exists = false;
    ucet = 0;
    zakaznik = null;
    zaktyp = null;
    zakmeno = null;
    poznamka = null;
    kasaKod = null;
    pokladnik = null;
    xd = null;
  }

  /**
   * A customer that is neither a card nor a firm leaves zakaznik null, and toVoucher then sets no
   * customer.
   */
  public void fromVoucher(Voucher voucher) {
    init();
    Zakaznik z = voucher.getZakaznik();
    if (z != null && z.isKarta()) {
      zakaznik = z.kartaKod;
      zaktyp = ZAKTYP_KARTA;
      zakmeno = z.kartaMeno;
    } else if (z != null && z.isFirma()) {
      zakaznik = z.firma.getFirmaPobocka();
      zaktyp = ZAKTYP_FIRMA;
      zakmeno = z.firma.toString();
    }
    poznamka = voucher.poznamka;
    kasaKod = KasaShare.config.kasaKod;
    pokladnik = KasaShare.getPokladnik().login;
  }

  /**
   * Nastaví zákazníka a poznámku účtu do prázdneho dokladu; false, ak karta už nie je platná.
   */
  public boolean toVoucher(Voucher voucher) throws Exception {
    if (zakaznik != null) {
      Zakaznik z = new Zakaznik();
      // Any zaktyp other than ZAKTYP_FIRMA, including null, is loaded as a card.
      if (ZAKTYP_FIRMA.equals(zaktyp)) {
        z.firma.load(KasaShare.connectionLocal, zakaznik);
      } else {
        z.load(KasaShare.connectionLocal, zakaznik);
        // On an invalid card this returns before the voucher is touched, and its note is left
        // unchanged as well.
        if (!z.kartaCheckForUse(null)) return false;
      }
      voucher.setZakaznik(z);
    }
    // The account note is used only when the voucher has no note of its own.
    if (voucher.poznamka == null) voucher.poznamka = poznamka;
    return true;
  }

  public boolean isZakaznikCompatible(UcetHead other) {
    // Only the customer code is compared, not zaktyp. Two accounts without a customer (both null)
    // are compatible.
    return Objects.equals(zakaznik, other.zakaznik);
  }

}
