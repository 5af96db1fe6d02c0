/*
 * Imports orders from .pda files. Each file has a header line starting with 'T' and then
 * fixed-width lines, each parsed into one Camarero record whose fields follow the FIELD_ indices.
 * The static enabled flag and camareroDir are shared configuration, and checkConfig warns when the
 * module is on but has no directory. The calls fit together in order: getFirstFile picks a file,
 * parseFile reads it into records, and fileImported deletes the file on success or renames it with
 * an .err suffix on failure.
 */
package kasa.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kasa.library.FixFieldsParser;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.panel.PanelMsgDelay;
import kasa.swing.TngSwing;

public final class Camarero {

    public final static String DEF_DIR = "camarero";

    public static boolean enabled;
    public static String camareroDir;

    public String operacia;
    public int casnik;
    /**
     * Holds this value until parseLine reads the customer field from a line.
     */
    public int zakaznik = 99999999;
    public String stol;
    public String tovar;
    public BigDecimal mnozstvo;
    public BigDecimal cena;
    public BigDecimal zlava;

    private static final String OP_STORNO = "S";

    private static final int FIELD_OPERACIA = 0;
    private static final int FIELD_CASNIK = 1;
    private static final int FIELD_STOL = 2;
    private static final int FIELD_TOVAR = 3;
    private static final int FIELD_MNOZSTVO = 4;
    private static final int FIELD_CENA = 5;
    private static final int FIELD_ZAKAZNIK = 6;
    private static final int FIELD_ZLAVA = 7;

    /**
     * Widths in order of the FIELD_ indices: operation 1, casnik 3, stol 12, tovar 13, mnozstvo 6,
     * cena 7, zakaznik 8 and zlava 5 characters.
     */
    private final static FixFieldsParser parser = new FixFieldsParser(new int[]{
            1, 3, 12, 13, 6, 7, 8, 5
    });

    private Camarero(){}

    public static boolean isEnabled() {
        return enabled;
    }

    public static void checkConfig() {
        if (!enabled)
            return;
        if (camareroDir == null || camareroDir.isEmpty())
            TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul CAMARERO, ale nie je nakonfigurovaný CAMARERO adresár"));
    }

    public void parseLine(String line) throws Exception {
        // The line length must equal the parser's total size exactly, so a line of any other
        // length is rejected rather than parsed.
        if (line.length() != parser.getSize())
            throw new Exception(Nat.x("Riadok má dĺžku %1 znakov, požaduje sa %2 znakov", line.length(), parser.getSize()));
        operacia = parser.getFieldString(line, FIELD_OPERACIA);
        casnik = parser.getFieldInt(line, FIELD_CASNIK);
        zakaznik = parser.getFieldInt(line, FIELD_ZAKAZNIK);
        stol = parser.getFieldString(line, FIELD_STOL);
        tovar = parser.getFieldString(line, FIELD_TOVAR);
        mnozstvo = parser.getFieldBigDecimal(line, FIELD_MNOZSTVO, 2);
        // For a storno line the quantity is negated, so a parsed 2.00 becomes -2.00, while price
        // and discount keep their sign.
        if (operacia.equals(OP_STORNO))
            mnozstvo = mnozstvo.negate();
        cena = parser.getFieldBigDecimal(line, FIELD_CENA, 2);
        zlava = parser.getFieldBigDecimal(line, FIELD_ZLAVA, 2);
    }

    /**
     * Clears tags first, so after a failure the list holds only the records parsed before the bad
     * line. row counts the lines read, with the header as row 1, so the first data line is row 2.
     * Errors are wrapped with the file path and, when row is positive, the row number; an empty
     * file reports no row.
     */
    public static void parseFile(List<Camarero> tags, File file) throws Exception {
        BufferedReader in = null;
        tags.clear();
        int row = 0;
        try {
            in = new BufferedReader(new FileReader(file));
            String line = in.readLine();
            if (line == null)
                throw new Exception(Nat.x("Súbor je prázdny"));
            row++;
            if (!line.startsWith("T"))
                throw new Exception(Nat.x("Prvý riadok v súbore nezačína znakom 'T'"));
            while (true) {
                line = in.readLine();
                if (line == null)
                    break;
                row++;
                var tag = new Camarero();
                tag.parseLine(line);
                tags.add(tag);
            }
            row = 0;
        } catch (Throwable e) {
            var h = Nat.x("Chyba pri analýze Camarero súboru %1", file.getAbsolutePath());
            if (row > 0)
                h += ", " + Nat.x("%1. riadok", row);
            throw new Exception(h, e);
        } finally {
            TngUtilities.closeSafe(in);
        }
    }

    public static File[] getFiles(String path) throws Exception {
        // Accepts only regular files whose name ends in .pda in any letter case, for example
        // ORDER.PDA.
        FileFilter ff = pathname -> {
            if (!pathname.isFile())
                return false;
            var name = pathname.getName().toLowerCase();
            return name.endsWith(".pda");
        };
        var dir = new File(path);
        var files = dir.listFiles(ff);
        // listFiles gives null when the path is not a directory or cannot be read, and that case
        // is turned into an exception instead of an empty result.
        if (files == null)
            throw new Exception(Nat.x("Chyba pri zisťovaní zoznamu súborov z adresára %1", path));
        // Sorted by path name, so getFirstFile takes files in name order.
        Arrays.sort(files);
        return files;
    }

    /**
     * Returns null when no .pda file is waiting, and throws if camareroDir cannot be listed.
     */
    public static File getFirstFile() throws Exception {
        var files = getFiles(camareroDir);
        if (files.length == 0)
            return null;
        return files[0];
    }

    /**
     * A null file is ignored. On success the file is deleted. Otherwise it is renamed with .err
     * added, so a.pda becomes a.pda.err, which the getFiles filter no longer matches, so the file
     * is not picked up again.
     */
    public static void fileImported(File file, boolean ok) {
        if (file == null)
            return;
        if (ok){
            if (!file.delete())
                TngSwing.msgError(Nat.x("Súbor %1 nie je možné zmazať", file.getAbsolutePath()));
        } else if (!file.renameTo(new File(file.getAbsolutePath() + ".err")))
            TngSwing.msgError(Nat.x("Súbor %1 nie je možné zmazať", file.getAbsolutePath()));
    }

    public static void beforeLoadCamarero() {
        PanelMsgDelay.runModalInfo(Nat.x("Načítanie objednávky"), 1);
    }

}
