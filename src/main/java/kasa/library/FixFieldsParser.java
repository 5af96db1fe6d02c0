/*
 * Cuts a text line into consecutive fixed-width fields. The constructor turns field widths into
 * start offsets, and the getters take a zero-based field index, cut the field out, trim it and
 * convert it.
 */
package kasa.library;

import java.math.BigDecimal;

/**
 * Citanie poli pevnej dlzky z textoveho riadka.
 */
public class FixFieldsParser
{
    private final int[] begins;
    private final int[] sizes;
    private final int size;

    /** Dlzky poli za sebou. */
    public FixFieldsParser(int[] sizes)
    {
        // The widths are cloned, so later changes to the caller's array do not move the offsets.
        this.sizes = sizes.clone();
        this.begins = new int[sizes.length];
        int b = 0;
        for (int i = 0; i < sizes.length; i++)
        {
            // Widths {3,5,2} give begins {0,3,8} and a total size of 10.
            begins[i] = b;
            b += sizes[i];
        }
        this.size = b;
    }

    /** Celkova dlzka riadka. */
    public int getSize()
    {
        return size;
    }

    /** Pole bez okrajovych medzier. */
    public String getFieldString(String line, int field)
    {
        // A line shorter than the field's end throws StringIndexOutOfBoundsException.
        return line.substring(begins[field], begins[field] + sizes[field]).trim();
    }

    public int getFieldInt(String line, int field) throws Exception
    {
        String s = getFieldString(line, field);
        try
        {
            // A blank field reads as 0. Error messages number fields from 1.
            return s.isEmpty() ? 0 : Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            throw new TngException(Nat.x("Pole %1 neobsahuje celé číslo: %2", field + 1, s));
        }
    }

    /** Cislo s desatinnou bodkou/ciarkou, alebo bez nej s danym poctom desatinnych miest (00150 a 2 = 1.50). */
    public BigDecimal getFieldBigDecimal(String line, int field, int decimals) throws Exception
    {
        String s = getFieldString(line, field);
        try
        {
            if (s.isEmpty())
                return BigDecimal.ZERO.setScale(decimals);
            // An explicit separator overrides decimals, so "1,5" gives 1.5.
            if (s.indexOf('.') >= 0 || s.indexOf(',') >= 0)
                return new BigDecimal(s.replace(',', '.'));
            // "00150" with decimals 2 gives 1.50. A blank field gives zero at that scale, for
            // example 0.00.
            return new BigDecimal(s).movePointLeft(decimals);
        }
        catch (NumberFormatException e)
        {
            throw new TngException(Nat.x("Pole %1 neobsahuje číslo: %2", field + 1, s));
        }
    }
}
