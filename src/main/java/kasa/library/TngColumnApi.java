/*
 * Adds a read type to the table column, telling how a value from the central server is read: text,
 * date and time, or number. The shorter constructors default to text.
 */
package kasa.library;

import kasa.swing.table.TngVisualizerBase;

/**
 * Stlpec tabulky s hodnotami z centraly; typ urcuje citanie hodnoty (0 text, 2 datum a cas, 4 cislo).
 */
public class TngColumnApi extends TngColumn
{
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_DATE = 2;
    public static final int TYPE_NUMBER = 4;

    private final int type;

    public TngColumnApi(String title, String name)
    {
        this(title, name, TYPE_TEXT, null);
    }

    public TngColumnApi(String title, String name, TngVisualizerBase visualizer)
    {
        this(title, name, TYPE_TEXT, visualizer);
    }

    public TngColumnApi(String title, String name, int type, TngVisualizerBase visualizer)
    {
        super(title, name, visualizer);
        // Any int is accepted; only the three constants have a defined meaning.
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
