package kasa.plugin;

import java.math.BigDecimal;

import kasa.library.Nat;

/**
 * Vernostná Coop karta zákazníka načítaná z Coop Bonus servera.
 */
public final class CoopCard {

  /** Doklad sa tlačí. */
  public static final int SAVE_MODE_PRINTER = 0;
  /** Zákazník si môže zvoliť elektronický doklad alebo tlač. */
  public static final int SAVE_MODE_COOP_OR_PRINTER = 1;
  /** Doklad sa posiela len elektronicky cez Coop. */
  public static final int SAVE_MODE_COOP = 2;

  public String kartaKod;
  public String meno;
  public String typ;
  public String region;
  public BigDecimal obrat;
  public BigDecimal zostatokZlava;
  /** Zostatok podielu, len pre členskú kartu (inak null). */
  public BigDecimal zostatokPodiel;

  private int saveMode = SAVE_MODE_PRINTER;

  /**
   * Karta bez údajov zo servera (server nie je povolený alebo nedostupný, alebo načítaný doklad).
   */
  public static CoopCard createFake(String kartaKod, boolean vystupCoop) {
    CoopCard c = new CoopCard();
    c.kartaKod = kartaKod;
    c.saveMode = vystupCoop ? SAVE_MODE_COOP : SAVE_MODE_PRINTER;
    return c;
  }

  /**
   * @param eDoklad 0 tlač, 1 elektronický doklad alebo tlač, 2 len elektronický doklad
   * @param regionMailTyp typ mailu regiónu zákazníka (0, 2, 4), na spôsob uloženia nemá vplyv
   */
  public void setSaveMode(int eDoklad, int regionMailTyp) {
    if (eDoklad == 2) saveMode = SAVE_MODE_COOP;
    else if (eDoklad == 1) saveMode = SAVE_MODE_COOP_OR_PRINTER;
    else saveMode = SAVE_MODE_PRINTER;
  }

  public int getSaveMode() {
    return saveMode;
  }

  /** Text odberateľa na doklade. */
  public String getInfoToVoucher() {
    StringBuilder h = new StringBuilder(Nat.x("Coop karta: %1", kartaKod));
    if (meno != null && !meno.isEmpty()) h.append('\n').append(meno);
    if (typ != null) h.append('\n').append(typ);
    return h.toString();
  }

  @Override
  public String toString() {
    return meno == null ? kartaKod : kartaKod + " " + meno;
  }

}
