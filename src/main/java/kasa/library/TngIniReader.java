package kasa.library;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Citanie INI suboru: [SEKCIA] a riadky kluc=hodnota; ; a # su poznamky. Mena sekcii a klucov bez ohladu na velkost pismen.
 */
public class TngIniReader
{
    private final String fileName;
    private final Map<String, String> values = new HashMap<>();

    public TngIniReader(String fileName)
    {
        this.fileName = fileName;
    }

    /** Nacita subor; ak neexistuje, plati predvolene hodnoty. */
    public void load() throws Exception
    {
        values.clear();
        File file = new File(fileName);
        if (!file.exists())
            return;
        String section = "";
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
                continue;
            if (line.startsWith("[") && line.endsWith("]"))
            {
                section = line.substring(1, line.length() - 1).trim().toUpperCase();
                continue;
            }
            int i = line.indexOf('=');
            if (i > 0)
                values.put(section + "\n" + line.substring(0, i).trim().toUpperCase(), line.substring(i + 1).trim());
        }
    }

    /** Hodnota kluca v sekcii alebo def, ak chyba. */
    public String getString(String section, String key, String def)
    {
        String v = values.get(section.toUpperCase() + "\n" + key.toUpperCase());
        return v == null ? def : v;
    }
}
