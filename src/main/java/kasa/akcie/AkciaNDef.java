package kasa.akcie;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Definícia akcie N+M z tabuliek AKCIEN a AKCIENR: pri kúpe N kusov tovarov akcie
 * dostane zákazník bonus podľa typu.
 */
public class AkciaNDef
{
  /** M najlacnejších kusov z každých N so zľavou bonusZlava % */
  public static final char BONUS_ZLAVA = 'Z';
  /** N kusov za spoločnú cenu bonusCena */
  public static final char BONUS_CENA = 'S';
  /** M kusov tovaru bonusKod ako darček */
  public static final char BONUS_DARCEK = 'D';
  /** za každých N kusov jeden vytlačený zľavový kupón */
  public static final char BONUS_KUPON = 'K';

  public String kodAkcie;
  public String nazov;
  public Date datumOd;
  public int pocet;
  public char bonusTyp;
  public int bonusPocet;
  public BigDecimal bonusZlava;
  public BigDecimal bonusCena;
  public String bonusKod;
  public int bonusKuponKod;
  public String bonusKuponText;
  /** maska kupónu, ktorý musí byť v doklade, aby sa akcia uplatnila; null = bez kupónu */
  public String kuponMaska;
  public final Set<String> tovary = new HashSet<>();

  public boolean containsTovar(String kod)
  {
    return tovary.contains(kod);
  }

  @Override
  public String toString()
  {
    return kodAkcie + " " + nazov;
  }
}
