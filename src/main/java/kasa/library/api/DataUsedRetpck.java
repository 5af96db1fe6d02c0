package kasa.library.api;

import java.util.Date;

/**
 * Zaznam o uz vyplatenych vratenych obaloch.
 */
public class DataUsedRetpck
{
  /** Pobocka. */
  public String xp;
  /** Pokladnica. */
  public String kasa;
  /** Datum vyplatenia. */
  public Date date;
}
