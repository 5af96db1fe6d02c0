package kasa.plugin;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Aktivovaná darčeková Coop karta použitá na platbu.
 */
public final class CoopDcardPay {

  public String dkartaKod;
  public BigDecimal zostatok;
  public Date platiDo;
  public String region;

}
