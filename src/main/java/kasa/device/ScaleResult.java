package kasa.device;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Vazenie: hmotnost v kg a priznak ustalenia
 */
public class ScaleResult
{
  public BigDecimal weight; // kg
  public boolean stable;

  /** Jednotka hmotnosti z mernej jednotky tovaru (kg, dkg, g), null ak sa tovar neváži */
  public static String getWeightUnit(String mj)
  {
    if (mj == null) return null;
    String u = mj.trim().toLowerCase();
    if (u.equals("kg") || u.equals("dkg") || u.equals("g")) return u;
    return null;
  }

  /** Hmotnost v mernej jednotke tovaru */
  public BigDecimal getWeight(String mj)
  {
    String u = getWeightUnit(mj);
    if ("g".equals(u)) return weight.movePointRight(3).setScale(0, RoundingMode.HALF_UP);
    if ("dkg".equals(u)) return weight.movePointRight(2).setScale(1, RoundingMode.HALF_UP);
    return weight;
  }
}
