package kasa.akcie;

import java.math.BigDecimal;

/**
 * Tovar a množstvo, ktoré treba po vyhodnotení akcií doplniť do predaja (darček).
 */
public class AkciaNKodMn
{
  public final String kodTovaru;
  public final BigDecimal mnozstvo;

  public AkciaNKodMn(String kodTovaru, BigDecimal mnozstvo)
  {
    this.kodTovaru = kodTovaru;
    this.mnozstvo = mnozstvo;
  }
}
