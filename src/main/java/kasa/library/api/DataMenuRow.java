package kasa.library.api;

/**
 * Riadok jedalneho listka: druh jedla (px) a jedlo (tovar; code null = nie je na vydaj).
 */
public class DataMenuRow
{
  public String pxCode;
  public String pxName;
  public String code;
  public String name;

  public String getPxNameOrCode()
  {
    return (pxName == null || pxName.isEmpty()) ? pxCode : pxName;
  }
}
