/*
 * Writes text lines and raw control bytes to a path opened as a FileOutputStream, converting
 * Unicode text to the configured code page first. The stream is opened lazily by the first
 * sendBytes and closed by finish or close, so each printed document reopens it; finish also
 * appends the configured feed bytes. Drawer and feed sequences are optional byte arrays set by the
 * owner, and barcodes are attempted only in ESC/POS mode. checkOpen tests whether the output path
 * can be opened without keeping it open.
 */
package kasa.device;

import java.io.FileOutputStream;

import kasa.library.Nat;
import kasa.library.TngBytes;
import kasa.library.TngConversion;
import kasa.library.TngUtilities;

/**
 * Tlaciaren
 */

//***** 1) pre posielanie dat
//***** 2) pre otvaranie zasuvky
public class PrinterText {

    public static final String OUTPUT_LPT = "";

    public static final int DEF_WIDTH = 48;

    // Specialitky tlaciaren
    public static final int LANGUAGE_UNKNOWN = 0; // Bezny text
    public static final int LANGUAGE_ESC_POS = 1; // Prikazy ESC-POS

    // Kodove stranky (CP ako code page)
    public static final int CODEPAGE_ASCII = 0; // Cisty ascii
    public static final int CODEPAGE_WIN1250 = 1; // Win 1250
    public static final int CODEPAGE_LATIN2 = 2; // Latin 2 (PC852)

    public static String[] getCodepages() {
        return new String[]{Nat.x("ASCII (bez diakritiky)"), Nat.x("Windows 1250"), Nat.x("Latin 2 (PC852)")};
    }

    public static String[] getLanguages() {
        return new String[]{Nat.x(""), Nat.x("")};
    }

    private String outputName;
    private boolean outputAppend;
    private int width = DEF_WIDTH;

    private int codepage = CODEPAGE_ASCII;
    private int language = LANGUAGE_UNKNOWN;
    private byte[] bytesFeed;
    private byte[] bytesDrawer;

    private FileOutputStream streamOut;
    private final TngBytes bytes = new TngBytes(64, 2048); // Pisem rovno na 2 KB

    public void setOutput(String output) {
        // A leading '+' selects append mode and is stripped, so "+log/training.txt" appends to
        // log/training.txt; the string must be non-empty because charAt(0) is read.
        outputAppend = output.charAt(0) == '+';
        if (outputAppend) output = TngUtilities.strCut(output, 1);
        outputName = output;
    }

    public String getOutput() {
        // Restores the '+' prefix, so the value round-trips through setOutput.
        return (outputAppend ? "+" : "") + outputName;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setCodepage(int codepage) {
        this.codepage = codepage;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setFeed(byte[] bytesFeed) {
        // An empty array is stored as null, so finish then sends no feed; setDrawer below does the
        // same, which makes isDrawer false.
        this.bytesFeed = (bytesFeed == null || bytesFeed.length == 0) ? null : bytesFeed;
    }

    public void setDrawer(byte[] bytesDrawer) {
        this.bytesDrawer = (bytesDrawer == null || bytesDrawer.length == 0) ? null : bytesDrawer;
    }

    public boolean isDrawer() {
        return (bytesDrawer != null); // Zasuvku mozem otvorit iba vtedy, ked mam bytesDrawer
    }

    public void openDrawer() throws Exception {
        if (bytesDrawer == null) return;
        sendBytes(bytesDrawer, bytesDrawer.length);
    }

    // Konverzia textu v Unicode podla zadanych moznosti
    private String convert(String text) {
        // Any code page value other than the two named ones falls back to plain ASCII conversion.
        if (codepage == CODEPAGE_WIN1250) return TngConversion.unicodeToWin1250(text);
        else if (codepage == CODEPAGE_LATIN2) return TngConversion.unicodeToLatin2(text);
        else return TngConversion.unicodeToAscii(text);
    }

    public void printLine(String line) throws Exception {
        line = convert(line);

        // The shared byte buffer is cleared for each line, and every line ends with CR LF.
        bytes.clear();
        bytes.add(line);
        bytes.add('\r');
        bytes.add('\n');
        sendBytes(bytes.getBytes(), bytes.length());
    }

    // Tlac EAN zatial iba pre ESC_POS. Pre inu textovu tlaciaren sa nepodari
    public boolean printEan(String ean) throws Exception {
        // Returns false without writing anything when the code is not 13 characters long or the
        // printer is not in ESC/POS mode.
        if (ean == null || ean.length() != 13) return false; // EAN13
        if (language != LANGUAGE_ESC_POS) return false;

        bytes.clear();
        bytes.add("     "); // Odsadenie o 5 znakov
        bytes.add(new char[]{});
        bytes.add(new char[]{});
        bytes.add(new char[]{});
        bytes.add(new char[]{});
        bytes.add(ean);

        sendBytes(bytes.getBytes(), bytes.length());
        return true;
    }

    public void sendBytes(byte[] bytes, int count) throws Exception {
        // A null or empty array returns early and does not open the stream; count, not the array
        // length, limits how many bytes are written.
        if (bytes == null || bytes.length == 0) return;
        // The stream is opened here on the first write after finish or close, honouring the append
        // flag.
        if (streamOut == null) streamOut = new FileOutputStream(outputName, outputAppend);
        streamOut.write(bytes, 0, count);
        streamOut.flush();
    }

    public void finish(boolean feed) throws Exception {
        // When nothing was written since the last close, no feed is sent and no stream is opened.
        if (streamOut == null) return; // Nemal som co tlacit
        if (feed && bytesFeed != null) sendBytes(bytesFeed, bytesFeed.length);
        streamOut.flush();
        streamOut.close();
        streamOut = null;
    }

    /**
     * Closes without sending feed bytes and resets the stream so the next write opens it again.
     */
    public void close() {
        TngUtilities.closeSafe(streamOut);
        streamOut = null;
    }

    public Throwable checkOpen() {
        FileOutputStream streamTest = null;
        try {
            // Creates missing parent folders first; when append is off, the trial open truncates
            // an existing file, because FileOutputStream does so.
            new java.io.File(outputName).getAbsoluteFile().getParentFile().mkdirs(); // napr. priecinok log pri prvom spusteni
            streamTest = new FileOutputStream(outputName, outputAppend);
            TngUtilities.closeSafe(streamTest);
            return null;
        } catch (Throwable e) {
            return e;
        }
    }

}
