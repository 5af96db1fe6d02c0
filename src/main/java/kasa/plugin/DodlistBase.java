package kasa.plugin;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Základné údaje dodacieho listu (SKL) v zozname na úhradu.
 */
public class DodlistBase {

  public String xx;
  public Date datum;
  /** Číslo dokladu na zobrazenie. */
  public String doklad;
  public BigDecimal sumabd;
  public BigDecimal sumasd;
  public String pobocka;
  /** Predajňa, ktorá dodací list vystavila. */
  public String xp;

}
