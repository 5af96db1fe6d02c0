/*
 * Describes each table copied from the central update file: its name, a TMP_-prefixed helper
 * table, whether its file may be absent, and an optional filter on local rows. createTableDefs
 * builds the fixed list. The mutable fields hold per-import state: whether the table was imported,
 * and which columns were transferred, need dropping or need adding.
 */
package kasa;

import java.util.List;

import kasa.library.Filter;
import kasa.library.dm.Column;

/**
 * Tabulka prenasana z aktualizacneho suboru centraly: meno, pomocna (docasna) tabulka, filter lokalnych zaznamov
 * a stav importu.
 */
public class ImportTableDef
{
    public final String table;
    public final String tmptable;
    /** Subor tabulky v ZIP moze chybat. */
    public final boolean optional;
    /** Filter lokalnych zaznamov, ktore sa synchronizuju (null = vsetky). */
    public final String filter;
    /**
     * Import state starts false or null and is filled in while the import runs.
     */
    public boolean imported;
    public List<Column> colsTransferred;
    public List<Column> colsNeedDrop;
    public List<Column> colsNeedAdd;

    private ImportTableDef(String table, boolean optional, String filter)
    {
        this.table = table;
        // The helper table name is derived by prefix, so TOVARY gives TMP_TOVARY.
        this.tmptable = "TMP_" + table;
        this.optional = optional;
        this.filter = filter;
    }

    /** Zoznam prenasanych tabuliek; PCKASALIST (zoznam pokladnic) je prvy. */
    public static ImportTableDef[] createTableDefs()
    {
        String sada = KasaShare.config.hotkeysSada;
        // Only the two hotkey tables get a filter, limited to rows of the configured set; with no
        // set configured the filter is null and all their rows take part.
        String filterSada = sada == null ? null : Filter.equals("sada", sada);
        // The first four tables are marked required; every table after them is optional.
        return new ImportTableDef[]{
            new ImportTableDef("PCKASALIST", false, null),
            new ImportTableDef("TOVARY", false, null),
            new ImportTableDef("TOVBARCODE", false, null),
            new ImportTableDef("TOVCENY", false, null),
            new ImportTableDef("TN_PRM", true, null),
            new ImportTableDef("PCKASAHOTH", true, filterSada),
            new ImportTableDef("PCKASAHOTR", true, filterSada),
            new ImportTableDef("POKLADNICI", true, null),
            new ImportTableDef("C_PLATBY", true, null),
            new ImportTableDef("AKCIEN", true, null),
            new ImportTableDef("AKCIENR", true, null),
            new ImportTableDef("FIRMY", true, null),
            new ImportTableDef("ADRESA", true, null),
            new ImportTableDef("ECR_ZAK", true, null),
            new ImportTableDef("SKDISP", true, null),
            new ImportTableDef("SKZLAV", true, null),
            new ImportTableDef("EXTDOKH", true, null),
            new ImportTableDef("EXTDOKR", true, null),
            new ImportTableDef("C_STATY", true, null),
            new ImportTableDef("C_POPISY", true, null),
            new ImportTableDef("C_RVM", true, null),
            new ImportTableDef("C_SKLADY", true, null),
            new ImportTableDef("C_SKZARZLAV", true, null),
            new ImportTableDef("C_STR", true, null),
            new ImportTableDef("C_ZAK", true, null),
            new ImportTableDef("C_KP", true, null)
        };
    }

    public boolean isTable(String name)
    {
        // The comparison ignores case, so "tovary" matches TOVARY.
        return table.equalsIgnoreCase(name);
    }

    /** Treba zmenit X parametre tabulky (pridat alebo zmazat stlpce). */
    public boolean needRestructureXparameters()
    {
        // Null and empty lists both mean no change, so a table not yet compared needs no
        // restructure.
        return (colsNeedDrop != null && !colsNeedDrop.isEmpty()) || (colsNeedAdd != null && !colsNeedAdd.isEmpty());
    }
}
