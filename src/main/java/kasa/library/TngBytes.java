package kasa.library;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Rastuci buffer bajtov pre komunikaciu so zariadeniami; znak (char) nesie hodnotu bajtu 0..255.
 */
public class TngBytes
{
    private final int maxSize;
    private byte[] data;
    private int length;
    private byte[] saved;

    /** Buffer s pociatocnou a maximalnou velkostou. */
    public TngBytes(int initialSize, int maxSize)
    {
        this.data = new byte[Math.max(1, initialSize)];
        this.maxSize = maxSize;
    }

    private void ensure(int more)
    {
        int need = length + more;
        if (need > maxSize)
            throw new IllegalStateException(Nat.x("Prekročená maximálna veľkosť dát %1 bajtov", maxSize));
        if (need > data.length)
            data = Arrays.copyOf(data, Math.min(maxSize, Math.max(need, data.length * 2)));
    }

    public void clear()
    {
        length = 0;
    }

    public int length()
    {
        return length;
    }

    public void add(int b)
    {
        ensure(1);
        data[length++] = (byte) b;
    }

    public void add(char c)
    {
        add((int) c);
    }

    /** Prida znaky retazca ako bajty (dolnych 8 bitov); null neprida nic. */
    public void add(String s)
    {
        if (s == null)
            return;
        ensure(s.length());
        for (int i = 0; i < s.length(); i++)
            data[length++] = (byte) s.charAt(i);
    }

    public void add(char[] chars)
    {
        ensure(chars.length);
        for (char c : chars)
            data[length++] = (byte) c;
    }

    public void add(byte[] bytes)
    {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, length, bytes.length);
        length += bytes.length;
    }

    public void add(TngBytes bytes)
    {
        ensure(bytes.length);
        System.arraycopy(bytes.data, 0, data, length, bytes.length);
        length += bytes.length;
    }

    /** Prida cislo ako dekadicky text. */
    public void addIntAsString(int value)
    {
        add(Integer.toString(value));
    }

    public char charAt(int index)
    {
        if (index >= length)
            throw new IndexOutOfBoundsException(index);
        return (char) (data[index] & 0xFF);
    }

    public void set(int index, int b)
    {
        if (index >= length)
            throw new IndexOutOfBoundsException(index);
        data[index] = (byte) b;
    }

    public void set(int index, char c)
    {
        set(index, (int) c);
    }

    /** Text z bajtov begin..end-1, kazdy bajt jeden znak. */
    public String substring(int begin, int end)
    {
        if (end > length || begin > end)
            throw new IndexOutOfBoundsException(Nat.nox("%1..%2 (%3)", begin, end, length));
        return new String(data, begin, end - begin, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Text z bajtov begin..end-1 v kodovani charset; prazdny ako null. */
    public String substringOrNull(int begin, int end, Charset charset)
    {
        if (end > length || begin > end)
            throw new IndexOutOfBoundsException(Nat.nox("%1..%2 (%3)", begin, end, length));
        if (begin == end)
            return null;
        return new String(data, begin, end - begin, charset);
    }

    /** Vnutorne pole (platnych je {@link #length()} bajtov). */
    public byte[] getBytes()
    {
        return data;
    }

    /** Odlozi aktualny obsah (pre opakovanie vysielania). */
    public void saveData()
    {
        saved = Arrays.copyOf(data, length);
    }

    /** Obnovi obsah odlozeny cez {@link #saveData()}. */
    public void restoreData()
    {
        length = 0;
        if (saved != null)
            add(saved);
    }
}
