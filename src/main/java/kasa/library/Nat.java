/*
 * Loads an optional translation dictionary once, when the class is first used, and fills numbered
 * placeholders in messages. x looks up the whole message text as a key and falls back to the text
 * itself, then nox replaces %1..%n with the arguments. Load failures are stored instead of thrown,
 * so messages stay untranslated and getError returns the cause.
 */
package kasa.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Texty pre pouzivatela: preklad podla jazyka z config.ini ([GLOBAL] language, subor lang/&lt;jazyk&gt;.properties)
 * a dosadenie parametrov %1..%n.
 */
public final class Nat
{
    private static Properties dictionary;
    private static Exception error;

    static
    {
        try
        {
            TngIniReader ini = new TngIniReader("config.ini");
            ini.load();
            String language = ini.getString("GLOBAL", "language", "");
            // An empty language, the literal "null" or "sk" means no dictionary, so texts are used
            // as written.
            if (!language.isEmpty() && !language.equals("null") && !language.equalsIgnoreCase("sk"))
            {
                Properties p = new Properties();
                // The file is read as UTF-8 from lang relative to the working directory, for
                // example lang/en.properties.
                try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File("lang", language + ".properties")), StandardCharsets.UTF_8))
                {
                    p.load(r);
                }
                dictionary = p;
            }
        }
        catch (Exception e)
        {
            // dictionary stays null after any failure, so x then behaves like nox.
            error = new TngException("Nie je možné načítať preklady", e.getMessage(), e);
        }
    }

    private Nat()
    {
    }

    /** Text pre pouzivatela (prekladany), %1..%n nahradene argumentmi. */
    public static String x(String text, Object... args)
    {
        if (text != null && dictionary != null)
            text = dictionary.getProperty(text, text);
        return nox(text, args);
    }

    /** Text, ktory sa neprekladá, %1..%n nahradene argumentmi. */
    public static String nox(String text, Object... args)
    {
        if (text == null || args == null || args.length == 0)
            return text;
        StringBuilder sb = new StringBuilder(text.length() + 32);
        int n = text.length();
        for (int i = 0; i < n; i++)
        {
            char c = text.charAt(i);
            // Only a percent sign followed by a digit starts a placeholder; a trailing "%" or "%d"
            // is copied as-is.
            if (c == '%' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))
            {
                int j = i + 1;
                while (j < n && Character.isDigit(text.charAt(j)))
                    j++;
                int k = Integer.parseInt(text.substring(i + 1, j));
                // Digits are read greedily, so %12 means argument 12. An out-of-range number such
                // as %0, or %5 with two arguments, is copied literally. For example, nox("%1:%2",
                // "host", 5084) gives "host:5084".
                if (k >= 1 && k <= args.length)
                {
                    sb.append(args[k - 1]);
                    // i is moved to the last digit, so the loop increment resumes just after the
                    // placeholder.
                    i = j - 1;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Chyba pri nacitani prekladov alebo null. */
    public static Exception getError()
    {
        return error;
    }
}
