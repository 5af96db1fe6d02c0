package kasa.library.api;

/**
 * Subor na centrale.
 */
public class DataFile
{
  /** Cas poslednej zmeny v ms. */
  public long time;
}
