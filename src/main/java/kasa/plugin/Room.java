package kasa.plugin;

/**
 * Miestnosť otvorených účtov: koľko účtov (stolov) sa ponúka a v koľkých stĺpcoch.
 */
public final class Room {

  /** Počet účtov, čísla 1 až pocet. */
  public int pocet = 20;
  /** Počet stĺpcov tlačidiel účtov. */
  public int stlpce = 5;

}
