package kasa.library;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

/**
 * Strom parametrov (napr. Kasa/Nastavenia/...): hodnoty ako text pod menom, podstromy pod menom.
 * Cely strom sa uklada cez {@link TngPrmSql} do tabulky TN_PRM (kluc = cela cesta).
 */
public class TngPrmTree
{
    private final String name;
    private final TngPrmTree parent;
    private final Map<String, String> values = new TreeMap<>();
    private final Map<String, TngPrmTree> subs = new TreeMap<>();

    public TngPrmTree(String name)
    {
        this(name, null);
    }

    private TngPrmTree(String name, TngPrmTree parent)
    {
        this.name = name;
        this.parent = parent;
    }

    /** Zamok celeho stromu (koren). */
    Object lock()
    {
        return parent == null ? this : parent.lock();
    }

    /** Cesta uzla s lomitkom na konci, napr. {@code Kasa/Nastavenia/}. */
    public String getPath()
    {
        return (parent == null ? "" : parent.getPath()) + name + "/";
    }

    /** Podstrom s danym menom alebo cestou a/b (ak neexistuje, vytvori sa). */
    public TngPrmTree getSubParams(String subName)
    {
        int i = subName.indexOf('/');
        if (i >= 0)
            return getSubParams(subName.substring(0, i)).getSubParams(subName.substring(i + 1));
        synchronized (lock())
        {
            return subs.computeIfAbsent(subName, n -> new TngPrmTree(n, this));
        }
    }

    /** Zmaze hodnoty uzla aj vsetkych podstromov (objekty podstromov zostavaju platne). */
    public void clear()
    {
        synchronized (lock())
        {
            values.clear();
            for (TngPrmTree s : subs.values())
                s.clear();
        }
    }

    public String getString(String key)
    {
        synchronized (lock())
        {
            return values.get(key);
        }
    }

    /** Kluc je v strome, aj s prazdnou hodnotou (ulozene prazdne pole sa nacita ako null) */
    public boolean containsKey(String key)
    {
        synchronized (lock())
        {
            return values.containsKey(key);
        }
    }

    public String getString(String key, String def)
    {
        String v = getString(key);
        return v == null ? def : v;
    }

    public void setString(String key, String value)
    {
        synchronized (lock())
        {
            values.put(key, value);
        }
    }

    public int getInt(String key, int def)
    {
        String v = getString(key);
        if (v == null)
            return def;
        try
        {
            return Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public void setInt(String key, int value)
    {
        setString(key, Integer.toString(value));
    }

    public boolean getBoolean(String key, boolean def)
    {
        String v = getString(key);
        if (v == null || v.trim().isEmpty())
            return def;
        v = v.trim().toUpperCase();
        return v.equals("1") || v.equals("A") || v.equals("TRUE") || v.equals("Y");
    }

    public void setBoolean(String key, boolean value)
    {
        setString(key, value ? "1" : "0");
    }

    public BigDecimal getBigDecimal(String key, BigDecimal def)
    {
        String v = getString(key);
        if (v == null)
            return def;
        try
        {
            return new BigDecimal(v.trim().replace(',', '.'));
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    /** Vsetky hodnoty stromu ako cesta -> hodnota (podstromy len ak recursive). */
    void collect(Map<String, String> target, boolean recursive)
    {
        synchronized (lock())
        {
            String path = getPath();
            for (Map.Entry<String, String> e : values.entrySet())
                target.put(path + e.getKey(), e.getValue());
            if (recursive)
                for (TngPrmTree s : subs.values())
                    s.collect(target, true);
        }
    }

    /** Nastavi hodnotu podla relativnej cesty (a/b/kluc). */
    void put(String relativePath, String value)
    {
        int i = relativePath.indexOf('/');
        if (i < 0)
            setString(relativePath, value);
        else
            getSubParams(relativePath.substring(0, i)).put(relativePath.substring(i + 1), value);
    }
}
