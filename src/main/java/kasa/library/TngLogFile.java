/*
 * Writes timestamped text and device traffic to a monthly log file. open closes any previous
 * writer, creates the log directory and appends to the file for the current month. Every write
 * goes through writeRaw, which does nothing until open succeeds and closes the writer after the
 * first I/O error, so logging then stops quietly until the next open. Writes are synchronized, so
 * entries from different threads do not interleave.
 */
package kasa.library;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Log subor log/&lt;nazov&gt;_YYYYMM.log. Kym nie je otvoreny, zapisy sa ignoruju; chyba zapisu log neprerusi.
 */
public class TngLogFile
{
    private Writer writer;
    private boolean pureAppend;
    /**
     * Defaults to 256 characters per packet.
     */
    private int maxDataLine = 256;

    /** Pri true sa pri otvoreni nezapisuje hlavicka, zaznamy sa len pridavaju. */
    public void setPureAppend(boolean pureAppend)
    {
        this.pureAppend = pureAppend;
    }

    /** Najvacsi pocet znakov dat zapisanych z jedneho paketu. */
    public void setMaxDataLine(int maxDataLine)
    {
        this.maxDataLine = maxDataLine;
    }

    public synchronized void open(String name)
    {
        // Reopening closes the old file first, so a later open moves to the file for the current
        // month.
        close();
        try
        {
            File file = TngUtilities.getFileLogYYYYMM(TngUtilities.LOG_DIR, name, new Date());
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory())
                dir.mkdirs();
            // Opened in append mode, so earlier entries of the same month are kept.
            writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            if (!pureAppend)
                writeRaw("\n==== " + TngUtilities.dateTimeToStr(new Date()) + " " + TngUtilities.applicationFull + "\n");
        }
        catch (IOException e)
        {
            TngUtilities.exceptionLog(e);
            // A failed open leaves the log inactive, and later writes are ignored.
            writer = null;
        }
    }

    public synchronized void close()
    {
        if (writer == null)
            return;
        try
        {
            writer.close();
        }
        catch (IOException e)
        {
            TngUtilities.exceptionLog(e);
        }
        writer = null;
    }

    private synchronized void writeRaw(String text)
    {
        if (writer == null)
            return;
        try
        {
            writer.write(text);
            // Flushed after every entry, so it reaches the file even if the program ends abruptly.
            writer.flush();
        }
        catch (IOException e)
        {
            TngUtilities.exceptionLog(e);
            // After a failed write, all later writes are ignored until open is called again.
            close();
        }
    }

    public void write(String text)
    {
        writeRaw(TngUtilities.dateTimeMillisToStr(System.currentTimeMillis()) + " " + text + "\n");
    }

    /** Viac riadkov pod jednym casom (null sa vynecha). */
    public void writeLines(String... lines)
    {
        // The timestamp sits alone on the first line with each non-null line below it: ("a", null,
        // "b") gives the time, then "a", then "b".
        StringBuilder sb = new StringBuilder(TngUtilities.dateTimeMillisToStr(System.currentTimeMillis()));
        for (String l : lines)
            if (l != null)
                sb.append('\n').append(l);
        writeRaw(sb.append('\n').toString());
    }

    public void writeSeparator()
    {
        writeRaw("--------------------------------------------------------------------------------\n");
    }

    public void writeError(String text)
    {
        write("ERROR: " + text);
    }

    public void writeError(Throwable e)
    {
        write("ERROR: " + TngUtilities.exceptionTextExtend(e));
    }

    public void writeDataSend(TngBytes bytes)
    {
        write("> " + dataToStr(bytes));
    }

    public void writeDataRecv(TngBytes bytes)
    {
        write("< " + dataToStr(bytes));
    }

    public void writeDataSend(char c)
    {
        write("> " + charToStr(c));
    }

    public void writeDataRecv(char c)
    {
        write("< " + charToStr(c));
    }

    private static String charToStr(char c)
    {
        // Printable ASCII 32..126 is written as is; anything else becomes two hex digits in angle
        // brackets, so a carriage return (13) becomes "<0D>".
        return c >= 32 && c < 127 ? String.valueOf(c) : String.format("<%02X>", (int) c);
    }

    private String dataToStr(TngBytes bytes)
    {
        StringBuilder sb = new StringBuilder();
        int n = Math.min(bytes.length(), maxDataLine);
        for (int i = 0; i < n; i++)
            sb.append(charToStr(bytes.charAt(i)));
        // Example: 300 bytes with the limit at 256 show the first 256, then "... (300 B)".
        if (bytes.length() > n)
            sb.append(Nat.nox("... (%1 B)", bytes.length()));
        return sb.toString();
    }
}
