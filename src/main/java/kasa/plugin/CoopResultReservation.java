package kasa.plugin;

import java.math.BigDecimal;

/**
 * Rezervácia sumy na Coop karte alebo darčekovej karte; opakovaná rezervácia
 * s rovnakými údajmi použije ten istý autorizačný kód.
 */
public final class CoopResultReservation {

  public String cardCode;
  public BigDecimal amount;
  public boolean podiel;
  /** Autorizačný kód rezervácie. */
  public String ac;
  /** Zostatok na karte po rezervácii. */
  public BigDecimal zostatok;

}
