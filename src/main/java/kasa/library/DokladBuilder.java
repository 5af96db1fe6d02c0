package kasa.library;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kasa.KasaShare;

/**
 * Textovy doklad pre tlac na fiskalnej tlaciarni: riadky zarovnane na sirku tlace.
 */
public class DokladBuilder
{
    /** Sirka, ak nie je fiskalny modul. */
    public static final int WIDTH_DEFAULT = 40;

    private final List<String> lines = new ArrayList<>();
    private int width = WIDTH_DEFAULT;

    /** Sirka riadka podla pouziteho fiskalneho modulu. */
    public void initializeWidthByFiskal()
    {
        if (KasaShare.fiskal != null && KasaShare.fiskal.getTextWidth() > 0)
            width = KasaShare.fiskal.getTextWidth();
    }

    /** Riadok zarovnany vlavo, orezany na sirku. */
    public void addLeft(String text)
    {
        lines.add(TngUtilities.strTruncate(text == null ? "" : text, width));
    }

    /** Riadok na stred. */
    public void addCenter(String text)
    {
        lines.add(TngUtilities.strPadCenter(TngUtilities.strTruncate(text == null ? "" : text, width), width).replaceAll("\\s+$", ""));
    }

    /** Text zalomeny do viacerych riadkov (aj podla \n). */
    public void addText(String text)
    {
        if (text == null)
            return;
        List<String> wrapped = new ArrayList<>();
        for (String part : text.split("\n", -1))
        {
            TngUtilities.strWrap(wrapped, part, width);
            if (wrapped.isEmpty())
                lines.add("");
            lines.addAll(wrapped);
        }
    }

    /** Riadok bez obmedzenia sirky (napr. prikaz {@code <ean>kod}). */
    public void addUnlimit(String text)
    {
        lines.add(text);
    }

    /** Lavy text a pravy text zarovnany vpravo (lavy sa skrati). */
    public void addDuo(String left, String right)
    {
        lines.add(TngUtilities.strStretchCutLeft(left, " ", right, width));
    }

    /** Lavy text a suma s 2 desatinnymi miestami vpravo. */
    public void addDuo(String left, BigDecimal amount)
    {
        addDuo(left, TngUtilities.price(amount));
    }

    public void addSeparator()
    {
        lines.add(TngUtilities.strRepeat('-', width));
    }

    public void addEmptyLine()
    {
        lines.add("");
    }

    /** Text dokladu, riadky oddelene \n. */
    @Override
    public String toString()
    {
        return String.join("\n", lines);
    }
}
