/*
 * Reads strings stored with Values.setStr back through typed getters. A null value gives null
 * through a CanNull getter but throws through a NotNull one, and text that does not convert throws
 * in either kind. The second test parses a rowset whose header count of 2 exceeds its one row:
 * count and columns are read first, and the row step is expected to throw.
 */
package kasa.library.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

class ValuesTest
{
  /**
   * Turns local wall-clock fields into a Date in the JVM default zone.
   */
  private static Date date(int y, int m, int d, int h, int min)
  {
    return Date.from(LocalDateTime.of(y, m, d, h, min).atZone(ZoneId.systemDefault()).toInstant());
  }

  @Test
  void typedConversions() throws Exception
  {
    Values v = new Values();
    v.setStr("DATUM", "2026-12-09 10:15:00");
    v.setStr("den", "2026-12-09");
    v.setStr("mn", "2.500");
    v.setStr("n", null);
    // Stored as DATUM and read as datum and Datum, so key lookup is expected to ignore case.
    assertEquals(date(2026, 12, 9, 10, 15), v.getDateTimeCanNull("datum"));
    assertEquals(date(2026, 12, 9, 0, 0), v.getDateOnlyNotNull("Datum"));
    assertEquals(date(2026, 12, 9, 0, 0), v.getDateTimeCanNull("den"));
    assertEquals(new BigDecimal("2.500"), v.getNumberNotNull("mn"));
    assertEquals(-1, v.getInt("infix", -1));
    assertNull(v.getStrCanNull("n"));
    assertThrows(Exception.class, () -> v.getIntNotNull("mn"));
    assertThrows(Exception.class, () -> v.getStrNotNull("n"));
    assertThrows(Exception.class, () -> v.getDateTimeCanNull("mn"));
  }

  @Test
  void rowsetWithFewerRowsThanHeaderFails() throws Exception
  {
    String text = "{\"header\":{\"count\":2},\"columns\":[{\"name\":\"xx\",\"type\":\"VARCHAR2\",\"size\":30}],\"rows\":[{\"xx\":\"a\"}]}";
    try (JsonParser json = new JsonFactory().createParser(text)) {
      int count = JsonResultImport.parseRowsetCount(json);
      assertEquals("XX", JsonResultImport.parseRowsetStructure(json).get(0).name);
      assertThrows(Exception.class, () -> JsonResultImport.parseRowsetRows(json, count, (c, r, values) -> { }));
    }
  }
}
