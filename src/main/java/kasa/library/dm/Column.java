package kasa.library.dm;

/**
 * Stlpec tabulky: meno, typ ako v Oracle (VARCHAR2, NUMBER, DATE, ...), dlzka alebo presnost a pocet desatinnych miest.
 */
public class Column
{
    public String name;
    public String type;
    public int size;
    public int scale;

    public Column(String name, String type, int size, int scale)
    {
        this.name = name;
        this.type = type;
        this.size = size;
        this.scale = scale;
    }
}
