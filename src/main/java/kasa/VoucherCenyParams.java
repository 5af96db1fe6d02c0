package kasa;

import kasa.library.TngUtilities;

/**
 * Parametre dokladu, od ktorých závisia ceny položiek.
 */
public class VoucherCenyParams
{
  public String censkup;
  public String firma;
  public String pobocka;
  public String foodCard;

  /** Vráti true, ak sa ceny musia znova vyhľadať oproti stavu old. */
  public boolean cenyNeedReload(VoucherCenyParams old)
  {
    return !TngUtilities.strEquals(censkup, old.censkup)
        || !TngUtilities.strEquals(firma, old.firma)
        || !TngUtilities.strEquals(pobocka, old.pobocka)
        || !TngUtilities.strEquals(foodCard, old.foodCard);
  }
}
