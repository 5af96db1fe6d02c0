package kasa.plugin;

import java.math.BigDecimal;

/**
 * Neaktivovaná darčeková Coop karta na predaj (aktivuje sa predajom).
 */
public final class CoopDcardBuy {

  public String dkartaKod;
  /** EAN tovaru darčekovej karty. */
  public String ean;
  /** Hodnota karty. */
  public BigDecimal hodnota;

  /** Kód predajnej položky darčekovej karty podľa hodnoty, napr. BONDK20. */
  public String createItemCode() {
    return Coop.ITEM_CODE_DCARD_PREFIX + hodnota.stripTrailingZeros().toPlainString();
  }

}
