package kasa.swing.component;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import kasa.library.TngUtilities;

/**
 * Číselné pole: znamienko, počet číslic a desatinných miest ako NUMBER(p,s), desatinná čiarka aj bodka.
 * Prázdne pole má hodnotu 0.
 */
@SuppressWarnings("serial")
public class TngTextFieldBigDecimal extends TngTextField
{
  private static final Pattern NUMBER = Pattern.compile("(-?)(\\d*)(?:[.,](\\d*))?");

  private boolean signed = true;
  private int precision = 0;     // 0 = bez obmedzenia
  private int scale = 0;
  private int maxDecimals = -1;  // -1 = bez obmedzenia
  private int minDecimals = 0;
  private boolean retyped = false;
  private boolean setting = false;

  public TngTextFieldBigDecimal()
  {
    setHorizontalAlignment(SwingConstants.RIGHT);
    setColumns(10);
    getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        changed();
      }

      public void removeUpdate(DocumentEvent e)
      {
        changed();
      }

      public void changedUpdate(DocumentEvent e)
      {
      }
    });
  }

  private void changed()
  {
    if (!setting)
      retyped = true;
  }

  /**
   * Rozsah čísla
   * @param sign '+' len kladné, '±' aj záporné
   * @param precision celkový počet číslic
   * @param decimals počet desatinných miest
   */
  public void setFieldSize(char sign, int precision, int decimals)
  {
    this.signed = sign != '+';
    setFieldSize(precision, decimals);
  }

  /** Rozsah čísla: celkový počet číslic a počet desatinných miest */
  public void setFieldSize(int precision, int decimals)
  {
    this.precision = precision;
    this.scale = decimals;
    this.maxDecimals = decimals;
    setColumns(precision + 2);
  }

  /** Najviac desatinných miest pri zápise */
  public void setMaxDecimals(int maxDecimals)
  {
    this.maxDecimals = maxDecimals;
  }

  /** Najmenej desatinných miest pri zobrazení (doplnia sa nuly) */
  public void setMinDecimals(int minDecimals)
  {
    this.minDecimals = minDecimals;
  }

  /** Hodnota poľa, prázdne pole = 0 */
  public BigDecimal getBigDecimal()
  {
    BigDecimal n = TngUtilities.stringToNumber(getText().trim());
    return n == null ? BigDecimal.ZERO : n;
  }

  /** Nastavenie hodnoty, null = prázdne pole */
  public void setBigDecimal(BigDecimal value)
  {
    setting = true;
    try {
      setTextUnfiltered(format(value));
      retyped = false;
    } finally {
      setting = false;
    }
  }

  /** Hodnotu zmenil používateľ od posledného setBigDecimal */
  public boolean isRetyped()
  {
    return retyped;
  }

  String format(BigDecimal value)
  {
    if (value == null)
      return "";
    return TngUtilities.numberToString(TngUtilities.trimDecimals(value, minDecimals, maxDecimals));
  }

  @Override
  protected void focusLost()
  {
    if (!isEmpty() && isEditable()) {
      boolean r = retyped;
      setBigDecimal(getBigDecimal());
      retyped = r;
    }
    super.focusLost();
  }

  @Override
  protected boolean acceptText(String text)
  {
    Matcher m = NUMBER.matcher(text);
    if (!m.matches())
      return false;
    if (!signed && !m.group(1).isEmpty())
      return false;
    int decimals = m.group(3) == null ? 0 : m.group(3).length();
    if (maxDecimals >= 0 && decimals > maxDecimals)
      return false;
    if (maxDecimals == 0 && m.group(3) != null)
      return false;
    return precision <= 0 || m.group(2).length() <= precision - scale;
  }
}
