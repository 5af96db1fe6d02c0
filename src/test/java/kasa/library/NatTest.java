/*
 * Checks numbered placeholder substitution in Nat.x and Nat.nox.
 */
package kasa.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NatTest
{
    @Test
    void fillsPlaceholdersByNumber()
    {
        assertEquals("Databáza h/s je určená pre projekt X a nie pre projekt EKO",
            Nat.x("Databáza %1/%2 je určená pre projekt %3 a nie pre projekt %4", "h", "s", "X", "EKO"));
        assertEquals("b a b", Nat.nox("%2 %1 %2", "a", "b"));
    }

    @Test
    void twoDigitPlaceholderAndUnknownStayAsText()
    {
        // %10 is read as one placeholder, the tenth argument "j", and a % not followed by a digit
        // stays as text.
        assertEquals("j b 50%", Nat.nox("%10 %2 50%", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j"));
        // A number past the argument count stays as literal text.
        assertEquals("%2 ostáva", Nat.x("%2 ostáva", "a"));
    }
}
