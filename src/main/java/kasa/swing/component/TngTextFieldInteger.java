package kasa.swing.component;

import java.math.BigDecimal;

/**
 * Celočíselné pole, prázdne pole má hodnotu 0
 */
@SuppressWarnings("serial")
public class TngTextFieldInteger extends TngTextFieldBigDecimal
{
  public TngTextFieldInteger()
  {
    setMaxDecimals(0);
  }

  /**
   * Rozsah čísla
   * @param sign '+' len kladné, '±' aj záporné
   * @param digits počet číslic
   */
  public void setFieldSize(char sign, int digits)
  {
    setFieldSize(sign, digits, 0);
  }

  public int getInteger()
  {
    return getBigDecimal().intValue();
  }

  public void setInteger(int value)
  {
    setBigDecimal(new BigDecimal(value));
  }
}
