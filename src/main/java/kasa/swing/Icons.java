package kasa.swing;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import kasa.library.TngUtilities;

/**
 * Ikony a obrázky: najprv z priečinka custom (prispôsobenie predajne), potom z resources /icons.
 * Neexistujúci obrázok vráti prázdnu ikonu, rozpoznateľnú cez isUnknown.
 */
public final class Icons
{
  private static final ImageIcon UNKNOWN = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  private static final Map<String, ImageIcon> cache = new HashMap<>();

  private Icons()
  {
  }

  public static synchronized ImageIcon getIcon(String name)
  {
    return cache.computeIfAbsent(name, Icons::load);
  }

  /** Načíta obrázok vždy znova (súbor v custom sa mohol zmeniť) */
  public static ImageIcon getIconNoCached(String name)
  {
    return load(name);
  }

  /** Obrázok nebol nájdený */
  public static boolean isUnknown(Icon icon)
  {
    return icon == null || icon == UNKNOWN;
  }

  private static ImageIcon load(String name)
  {
    try {
      BufferedImage img = null;
      File file = new File(TngUtilities.CUSTOM_DIR, name);
      if (file.isFile()) {
        img = ImageIO.read(file);
      } else {
        URL url = Icons.class.getResource("/icons/" + name);
        if (url != null)
          img = ImageIO.read(url);
      }
      if (img != null)
        return new ImageIcon(img);
    } catch (Exception e) {
      TngUtilities.exceptionLog(e);
    }
    return UNKNOWN;
  }
}
