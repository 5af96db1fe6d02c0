/*
 * Fixes the exact SQL text that Filter builds for literal quoting, NULL, IN lists, LIKE prefixes
 * and an end date.
 */
package kasa.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class FilterTest
{
    @Test
    void equalsEscapesAndHandlesNull()
    {
        // A single quote in the value is doubled inside the literal.
        assertEquals("B.barcode='85''1'", Filter.equals("B.barcode", "85'1"));
        assertEquals("H.flgstav='E'", Filter.equals("H.flgstav", 'E'));
        assertEquals("sklad IS NULL", Filter.equals("sklad", null));
    }

    @Test
    void inEmptyIsNullAndOver1000IsSplit()
    {
        // An empty list gives null rather than an empty IN(); and() wraps each part in
        // parentheses.
        assertNull(Filter.in("xx", Collections.emptyList()));
        assertEquals("(sklad='S1') AND (kod IN('A','B'))", Filter.and(Filter.equals("sklad", "S1"), Filter.in("kod", Arrays.asList("A", "B"))));
        List<String> many = new ArrayList<>();
        for (int i = 0; i < 1001; i++)
            many.add("K" + i);
        String f = Filter.in("kod", many);
        // 1001 values must give two IN( groups; the count is the number of split pieces minus one.
        assertEquals(2, f.split(" IN\\(").length - 1);
    }

    @Test
    void startsWithEscapesLikeCharacters()
    {
        // The _ and % characters in the prefix are escaped with a backslash, and one unescaped %
        // is appended as the wildcard.
        assertEquals("xx LIKE 'Kasa/Nast\\_a\\%%' ESCAPE '\\'", Filter.startsWith("xx", "Kasa/Nast_a%"));
    }

    @Test
    void dateToCoversWholeDay()
    {
        // The time of day is dropped and one day is added, so the < comparison includes the whole
        // end day.
        assertEquals("datum<TO_DATE('31.12.2024','DD.MM.YYYY')+1",
            Filter.dateTo("datum", new GregorianCalendar(2024, 11, 31, 15, 30).getTime()));
    }
}
