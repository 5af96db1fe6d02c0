/*
 * Keeps the payment subtypes, each tied to a one-character payment kind, in one static list shared
 * by all callers. load clears the list, adds the built-in reserved entry "X" and then one entry
 * per line of a semicolon-separated Windows-1250 file in the working directory. save writes the
 * list back to that file without the reserved entry. The add, remove, find and getPoddruhy methods
 * work on that list; load, save and remove sort it by subtype code, while add does not.
 */
package kasa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

public class PlatbaPoddruh  {
    public char druh; // enPlatbaDruh
    public String poddruh;
    public String nazov;
    public String parametre;

    /**
     * Shared by every static method and not synchronized.
     */
    private final static List<PlatbaPoddruh> poddruhyAll = new ArrayList<>();

    private final static String FILE = "c_platby_poddruhy.txt";

    public PlatbaPoddruh(char druh, String poddruh, String nazov, String parametre) {
        this.druh = druh;
        this.poddruh = poddruh;
        this.nazov = nazov;
        this.parametre = parametre;
    }
    
    @Override
    public String toString() {
        return nazov;
    }
    
    /**
     * Builds a new list on each call, in the shared list's current order; a kind with no entries
     * gives an empty list.
     */
    public static List<PlatbaPoddruh> getPoddruhy(char druh) {
        List<PlatbaPoddruh> poddruhy = new ArrayList<>();
        for (int i = 0; i < poddruhyAll.size(); i++) {
            final PlatbaPoddruh p = poddruhyAll.get(i);
            if (p.druh == druh) {
                poddruhy.add(p);
            }
        }
        return poddruhy;
    }
    
    public static void add(PlatbaPoddruh poddruh) {
        poddruhyAll.add(poddruh);
    }
    
    public static void remove(PlatbaPoddruh poddruh) {
        // The class does not override equals, so only the very same instance is removed.
        poddruhyAll.remove(poddruh);
        resort();
    }
    
    /**
     * Returns the first entry with an equal code, or null when none matches.
     */
    public static PlatbaPoddruh find(String poddruh) {
        for (int i = 0; i < poddruhyAll.size(); i++) {
            final PlatbaPoddruh p = poddruhyAll.get(i);
            if (p.poddruh.equals(poddruh)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Parses parametre into a new params object on each call; parse errors reach the caller.
     */
    public PlatbaPoddruhParams resolveParams() throws Exception {
        final PlatbaPoddruhParams params = new PlatbaPoddruhParams();
        params.loadParams(parametre);
        return params;
    }
    
    private final static String PODDRUH_RESERVED = "X";
    
    /**
     * Poddruh X represents other kind of lunch vouchers than talos.
     * @return 
     */
    public boolean isReserved() {
        return PODDRUH_RESERVED.equals(poddruh);
    }
    
    public static void loadSafe() {
        try {
            // Errors are shown, not thrown, so the list may hold the reserved entry plus the lines
            // read before the failure.
            load();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }
    
    public static void load() throws Exception {
        poddruhyAll.clear();
        // Added before the file is checked, so even a missing file or a bad line leaves the
        // reserved entry in the list.
        PlatbaPoddruh p = new PlatbaPoddruh('D', PODDRUH_RESERVED, Nat.x("Iné stravné lístky"), null);
        poddruhyAll.add(p);
        
        final File file = new File(FILE);
        if (!file.exists()) {
            throw new Exception(Nat.x("Nebol nájdený súbor poddruhov platieb %1", file.getAbsolutePath()));
        }
        BufferedReader reader = null;
        try {
            reader = TngUtilities.createBufferedReader(file, TngUtilities.WINDOWS1250);
            int row = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                // Example: the line "D;A1;Name;p=1" gives kind 'D', code "A1", name "Name" and
                // parameters "p=1"; tokens past the fourth are ignored.
                final String[] data = TngUtilities.strTokenizeNotNull(line, DIV_ITEM);
                if (data.length < 4) {
                    throw new Exception(Nat.x("Nesprávny počet parametrov poddruhu platby v %1. riadku, súbor: %2", row+1, file.getAbsolutePath()));
                }
                final String druh = TngUtilities.emptyToNull(data[0].trim());
                final String poddruh = TngUtilities.emptyToNull(data[1].trim());
                final String nazov = TngUtilities.emptyToNull(data[2].trim());
                final String parametre = TngUtilities.emptyToNull(data[3].trim());
                // The kind must be exactly one character after trimming; a blank kind becomes null
                // and is rejected as well.
                if (druh == null || druh.length() > 1) {
                    throw new Exception(Nat.x("Neznámy druh platby %1 v %2. riadku, súbor: %3", druh, row+1, file.getAbsolutePath()));
                }
                if (poddruh == null) {
                    throw new Exception(Nat.x("Nezadaný kód poddruhu platby v %1. riadku, súbor: %2", row+1, file.getAbsolutePath()));
                }
                if (nazov == null) {
                    throw new Exception(Nat.x("Nezadaný názov poddruhu platby %1 v %2. riadku, súbor: %3", poddruh, row+1, file.getAbsolutePath()));
                }
                poddruhyAll.add(new PlatbaPoddruh(druh.charAt(0), poddruh, nazov, parametre));
                // row counts accepted lines, so error messages give row+1 as the line number.
                row++;
            }
        } finally {
            TngUtilities.closeSafe(reader);
        }
        resort();
    }
    
    private final static char DIV_ITEM = ';';
    
    public static void save() throws Exception {
        final File file = new File(FILE);
        BufferedWriter writer = null;
        try {
            resort();
            final StringBuilder w = new StringBuilder();
            writer = TngUtilities.createBufferedWriter(file, TngUtilities.WINDOWS1250);
            for (int i = 0; i < poddruhyAll.size(); i++) {
                final PlatbaPoddruh p = poddruhyAll.get(i);
                w.setLength(0);
                // The buffer is cleared first so a skipped entry leaves nothing behind; the
                // reserved entry is not written because load adds it itself.
                if (p.isReserved()) {
                    continue;
                }
                w.append(p.druh);
                w.append(DIV_ITEM);
                w.append(p.poddruh);
                w.append(DIV_ITEM);
                w.append(p.nazov);
                w.append(DIV_ITEM);
                // empty parameters are read back as null by load()
                w.append(p.parametre == null ? "" : p.parametre);
                w.append("\r\n");
                writer.write(w.toString());
            }
            writer.flush();
            writer.close();
            // Nulled after a normal close so the finally block closes the writer only when an
            // exception came earlier.
            writer = null;
        } finally {
            TngUtilities.closeSafe(writer);
        }
    }

    private static void resort() {
        poddruhyAll.sort((o1, o2) -> o1.poddruh.compareTo(o2.poddruh));
    }
}
