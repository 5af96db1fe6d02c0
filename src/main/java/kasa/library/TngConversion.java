/*
 * Converts between Unicode strings and byte strings in which each char holds one byte of
 * Windows-1250 or ISO-8859-2, and strips diacritics for ASCII-only output. ISO-8859-1 is the
 * bridge because it maps bytes 0..255 one-to-one onto chars 0..255.
 */
package kasa.library;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * Prevody textu medzi Unicode a kodovymi strankami zariadeni. Zakodovany text nesie v kazdom znaku hodnotu bajtu 0..255.
 */
public final class TngConversion
{
    private static final Charset LATIN2 = Charset.forName("ISO-8859-2");

    private TngConversion()
    {
    }

    private static String encode(String text, Charset charset)
    {
        if (text == null)
            return null;
        // Characters the target charset cannot represent become that charset's replacement byte.
        return new String(text.getBytes(charset), StandardCharsets.ISO_8859_1);
    }

    private static String decode(String text, Charset charset)
    {
        if (text == null)
            return null;
        // Chars above 255 cannot be bytes in ISO-8859-1 and turn into '?' before decoding.
        return new String(text.getBytes(StandardCharsets.ISO_8859_1), charset);
    }

    public static String unicodeToWin1250(String text)
    {
        return encode(text, TngUtilities.WINDOWS1250);
    }

    public static String win1250ToUnicode(String text)
    {
        return decode(text, TngUtilities.WINDOWS1250);
    }

    public static String unicodeToLatin2(String text)
    {
        return encode(text, LATIN2);
    }

    public static String iso8859_2ToUnicode(String text)
    {
        return decode(text, LATIN2);
    }

    /** Jeden znak (bajt 0..255 v ISO-8859-2) na Unicode. */
    public static char iso8859_2ToUnicode(char c)
    {
        // The cast keeps only the low 8 bits of c.
        return new String(new byte[]{(byte) c}, LATIN2).charAt(0);
    }

    /** Odstrani diakritiku; ostatne znaky mimo ASCII nahradi '?'. */
    public static String unicodeToAscii(String text)
    {
        if (text == null)
            return null;
        // NFD splits accented letters into a base letter plus a combining mark, which the loop
        // drops: "Žilina" gives "Zilina", while a letter with no decomposition, such as 'ß',
        // becomes '?'.
        String n = Normalizer.normalize(text, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++)
        {
            char c = n.charAt(i);
            if (Character.getType(c) == Character.NON_SPACING_MARK)
                continue;
            sb.append(c < 128 ? c : '?');
        }
        return sb.toString();
    }
}
