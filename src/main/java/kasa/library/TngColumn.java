package kasa.library;

import java.awt.Color;

import kasa.swing.table.TngVisualizerBase;

/**
 * Stlpec tabulky: nadpis, meno hodnoty, zobrazenie a sirka.
 */
public class TngColumn
{
    private final String title;
    private final String name;
    private final TngVisualizerBase visualizer;
    private int fixedWidth;
    private boolean hidden;
    private boolean priorityColorColumn;
    /** Farba textu stlpca (null = podla riadka). */
    public Color foregroundColor;

    public TngColumn(String title, String name)
    {
        this(title, name, null);
    }

    public TngColumn(String title, String name, TngVisualizerBase visualizer)
    {
        this.title = title;
        this.name = name;
        this.visualizer = visualizer;
    }

    public String getTitle()
    {
        return title;
    }

    public String getName()
    {
        return name;
    }

    /** Zobrazenie hodnoty; null = toString. */
    public TngVisualizerBase getVisualizer()
    {
        return visualizer;
    }

    /** Pevna sirka v bodoch, 0 = nie je pevna. */
    public int getFixedWidth()
    {
        return fixedWidth;
    }

    public TngColumn setFixedWidth(int width)
    {
        this.fixedWidth = width;
        return this;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public TngColumn setHidden()
    {
        this.hidden = true;
        return this;
    }

    /** Farba stlpca ma prednost pred farbou riadka. */
    public boolean isPriorityColorColumn()
    {
        return priorityColorColumn;
    }

    public TngColumn setPriorityColorColumn()
    {
        this.priorityColorColumn = true;
        return this;
    }
}
