package kasa.library.api;

/**
 * Vydaj jedla v jedalni (napr. obed) s casom od-do v minutach dna.
 */
public class DataMeal
{
  public String code;
  public String name;
  public int minutesStart;
  public int minutesEnd;
  public String notice;
  /** Vydaj prave prebieha. */
  public boolean actual;

  public String getNameOrCode()
  {
    return (name == null || name.isEmpty()) ? code : name;
  }
}
