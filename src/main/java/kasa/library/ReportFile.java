package kasa.library;

import java.io.File;

/**
 * Subor zostavy (sablona tlace dokladu) a jej meno na vyber.
 */
public class ReportFile
{
    public final File file;
    public final String name;

    public ReportFile(File file)
    {
        this.file = file;
        String n = file.getName();
        int dot = n.lastIndexOf('.');
        this.name = dot > 0 ? n.substring(0, dot) : n;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
