/*
 * Expects TngTextFieldDate.getDate to give null for an empty field and to accept a day and month
 * without leading zeros. It must throw TngMsgException for a day past the month's end or a
 * two-digit year.
 */
package kasa.swing.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kasa.library.TngUtilities;
import kasa.swing.TngMsgException;

class TngTextFieldDateTest
{
  @Test
  void parsesValidDateAndRejectsInvalid() throws Exception
  {
    TngTextFieldDate f = new TngTextFieldDate();
    assertNull(f.getDate());
    f.setText("1.2.2024");
    assertEquals("01.02.2024", TngUtilities.dateToStr(f.getDate()));
    f.setText("31.02.2024");
    assertThrows(TngMsgException.class, f::getDate);
    f.setText("1.2.24");
    assertThrows(TngMsgException.class, f::getDate);
  }
}
