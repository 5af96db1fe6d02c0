/*
 * Parses a dot-separated version into integer parts and orders versions part by part. Missing
 * trailing parts count as zero, so 25.2, 25.02 and 25.2.0 are equal. equals and hashCode follow
 * compareTo, and toString returns the trimmed original text.
 */
package kasa.library.dm;

/**
 * Verzia v tvare cisel oddelenych bodkou (napr. 25.02); porovnava sa po castiach ako cisla.
 */
public class Version implements Comparable<Version>
{
    private final String text;
    private final int[] parts;

    public Version(String text)
    {
        this.text = text.trim();
        String[] p = this.text.split("\\.");
        parts = new int[p.length];
        for (int i = 0; i < p.length; i++)
            parts[i] = Integer.parseInt(p[i].trim());
    }

    @Override
    public int compareTo(Version o)
    {
        for (int i = 0; i < Math.max(parts.length, o.parts.length); i++)
        {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < o.parts.length ? o.parts[i] : 0;
            if (a != b)
                return Integer.compare(a, b);
        }
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode()
    {
        int n = parts.length;
        // Trailing zero parts are dropped so that equal versions such as 1.2 and 1.2.0 get the
        // same hash.
        while (n > 0 && parts[n - 1] == 0)
            n--;
        int h = 0;
        for (int i = 0; i < n; i++)
            h = h * 31 + parts[i];
        return h;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
