/*
 * Holds shared colors and screen dimensions and maps the current width and height to one of three
 * size variants that index the button and icon size tables. width and height are public and must
 * be set before changeVariantSize, because the variant is recomputed only there; until then the
 * normal variant applies. Also formats the day-and-time text for the info bar.
 */
package kasa;

import java.awt.Color;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kasa.library.Nat;

/**
 * Vzhľad programu: farby, rozmery obrazovky a veľkostný variant podľa nej.
 */
public final class Design
{
  public static final Color COLOR_INFOBAR_TEXT = new Color(0x30, 0x30, 0x30);
  public static final Color COLOR_BACKWORKS_UNKNOWN = Color.LIGHT_GRAY;
  public static final Color COLOR_BACKWORKS_OK = new Color(0x2E, 0xA0, 0x43);
  public static final Color COLOR_BACKWORKS_ERROR = new Color(0xD0, 0x20, 0x20);
  public static final Color COLOR_LOGOUT = new Color(0xE0, 0x80, 0x00);
  public static final Color COLOR_ORDERS_COUNT = new Color(0xD0, 0x20, 0x20);
  public static final Color COLOR_WARNING = new Color(0xC0, 0x00, 0x00);
  public static final Color COLOR_DELETED = Color.GRAY;
  public static final Color COLOR_UCET = new Color(0x00, 0x60, 0xC0);
  public static final Color COLOR_CHILD_SADA = new Color(0x70, 0x50, 0x20);
  public static final Color COLOR_DOTACIA = new Color(0x00, 0x80, 0x80);
  public static final Color COLOR_EXTRA_ZLAVA = new Color(0x80, 0x00, 0x80);
  public static final Color COLOR_DOPLATIT = new Color(0xC0, 0x00, 0x00);
  public static final Color COLOR_VRATIT = new Color(0x00, 0x80, 0x00);
  public static final Color COLOR_BARCODE_MAIN = new Color(0x00, 0x00, 0xC0);
  public static final Color COLOR_NEAKTIVNA = Color.GRAY;
  public static final Color COLOR_BUTTON_SELECTED = new Color(0xFF, 0xD8, 0x70);

  /** Veľkostné varianty obrazovky */
  private static final int VARIANT_SMALL = 0;
  private static final int VARIANT_NORMAL = 1;
  private static final int VARIANT_LARGE = 2;

  public static int width = 1024;
  public static int height = 768;
  private static int variantSize = VARIANT_NORMAL;

  /**
   * These tables are indexed by variantSize, so each needs one entry per variant in the order
   * small, normal, large.
   */
  private static final int[] BUTTON_WIDTH = {100, 120, 150};
  private static final int[] BUTTON_HEIGHT = {40, 50, 64};
  private static final int[] ICON_BUTTON = {40, 50, 64};


  private Design()
  {
  }


  /** Nastaví veľkostný variant podľa rozmerov obrazovky (width, height) */
  public static void changeVariantSize()
  {
    // Small if either side is below 1024 by 700; large only if both reach 1600 by 1000. For
    // example, 1280×1024 gives normal, 1920×1080 gives large and 1366×680 gives small.
    if (width < 1024 || height < 700)
      variantSize = VARIANT_SMALL;
    else if (width >= 1600 && height >= 1000)
      variantSize = VARIANT_LARGE;
    else
      variantSize = VARIANT_NORMAL;
  }


  public static boolean isScreenSmall()
  {
    return variantSize == VARIANT_SMALL;
  }


  public static int getDefaultButtonWidth()
  {
    return BUTTON_WIDTH[variantSize];
  }


  public static int getDefaultButtonHeight()
  {
    return BUTTON_HEIGHT[variantSize];
  }


  /** Rozmer štvorcového tlačidla s ikonou */
  public static Dimension getIconButtonDim()
  {
    // The icon button is square, taking its side from the same variant index.
    return new Dimension(ICON_BUTTON[variantSize], ICON_BUTTON[variantSize]);
  }


  /** Deň v týždni, dátum a čas pre informačný riadok */
  public static String actualDayAndTime(Date date)
  {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    // Array order follows Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday,
    // hence the index minus one below.
    String[] days = {Nat.x("Nedeľa"), Nat.x("Pondelok"), Nat.x("Utorok"), Nat.x("Streda"),
                     Nat.x("Štvrtok"), Nat.x("Piatok"), Nat.x("Sobota")};
    // Day and month are unpadded and the time uses the 24-hour clock.
    return days[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + new SimpleDateFormat("d.M.yyyy HH:mm").format(date);
  }


  /** Text v informačnom riadku, keď nie je prihlásený žiaden pokladník */
  public static String pokladnikNone()
  {
    return Nat.x("Nikto");
  }

}
