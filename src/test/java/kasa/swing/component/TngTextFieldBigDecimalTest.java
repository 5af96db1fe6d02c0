/*
 * Checks the number text fields. A setText the field size forbids keeps the previous text, and an
 * empty field reads as zero. Values show with a decimal comma and setMinDecimals, and isRetyped
 * turns true only through setText, not setBigDecimal.
 */
package kasa.swing.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class TngTextFieldBigDecimalTest
{
  @Test
  void fieldSizeLimitsDigitsSignAndDecimals()
  {
    TngTextFieldBigDecimal f = new TngTextFieldBigDecimal();
    f.setFieldSize('+', 4, 2);   // ako NUMBER(4,2): najviac 99,99
    f.setText("12,5");
    assertEquals(new BigDecimal("12.5"), f.getBigDecimal());
    // 123 needs three integer digits, 1,234 needs three decimals and -1 needs a sign that '+'
    // forbids, so each attempt keeps 12,5.
    f.setText("123");
    assertEquals("12,5", f.getText());
    f.setText("1,234");
    assertEquals("12,5", f.getText());
    f.setText("-1");
    assertEquals("12,5", f.getText());

    f.setFieldSize('±', 11, 2);
    // Under '±', a dot is accepted as the decimal separator and a minus as the sign.
    f.setText("-7.25");
    assertEquals(new BigDecimal("-7.25"), f.getBigDecimal());
  }

  @Test
  void emptyIsZeroAndValueIsFormattedWithMinDecimals()
  {
    TngTextFieldBigDecimal f = new TngTextFieldBigDecimal();
    f.setMinDecimals(2);
    assertTrue(f.isEmpty());
    assertEquals(BigDecimal.ZERO, f.getBigDecimal());
    f.setBigDecimal(new BigDecimal("12.5"));
    assertEquals("12,50", f.getText());
    f.setBigDecimal(null);
    assertEquals("", f.getText());
  }

  @Test
  void retypedOnlyAfterUserInput()
  {
    TngTextFieldBigDecimal f = new TngTextFieldBigDecimal();
    f.setBigDecimal(new BigDecimal("20"));
    assertFalse(f.isRetyped());
    f.setText("10");
    assertTrue(f.isRetyped());
  }

  @Test
  void integerFieldRejectsDecimals()
  {
    TngTextFieldInteger f = new TngTextFieldInteger();
    f.setFieldSize('±', 3);
    f.setText("-12");
    assertEquals(-12, f.getInteger());
    f.setText("1,5");
    f.setText("1234");
    assertEquals(-12, f.getInteger());
  }
}
