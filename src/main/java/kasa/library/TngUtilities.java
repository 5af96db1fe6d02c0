/*
 * Static helpers for dates, strings, BigDecimal text with a decimal comma, exception text, an
 * error log, and file and stream I/O in WINDOWS-1250. Date formatting and parsing run on shared
 * SimpleDateFormat instances and a reusable Date, mostly under the fastDate monitor. Calendar
 * arithmetic runs on one shared GregorianCalendar under its own monitor. exceptionLog turns a
 * stack trace into text for errorLog, which suppresses repeated texts, prints to standard error
 * and appends, through strAppendToFileSilent and createBufferedWriter, to a monthly file under
 * LOG_DIR. getArgumentString reads applicationArgs, so that field must be assigned before lookups
 * return anything but the default.
 */
package kasa.library;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static helpers; the private constructor blocks instances. Many methods share the
 * static formatter and calendar fields below, so new code that touches those fields must take the
 * same locks.
 */
public final class TngUtilities
{
    /**
     * Both directories are relative paths, so they resolve against the process working directory;
     * LOG_DIR is where errorLog writes its monthly error files.
     */
    public static final File LOG_DIR = new File("log");
    public static final File CUSTOM_DIR = new File("custom");

    private TngUtilities()
    {
    }

    // ********************************************************************* //
    // Date and times format and convert functions                           //
    // ********************************************************************* //
    public static final char NO_BREAK_SPACE = '\u00A0';

    /**
     * 86,400,000 ms; dateDifferenceDays divides by it after cutting both dates to midnight.
     * MS_PER_MINUTE (60,000) is the divisor for the minute differences, and the long literals keep
     * the products out of int arithmetic.
     */
    public static final long MS_PER_DAY = 24L * 60L * 60L * 1000L;
    public static final long MS_PER_MINUTE = 60L * 1000L;
    /**
     * dateOrDateTimeToStr relies on DATETIME_FORMAT starting with the 10-character date and ending
     * in HH:mm:ss.
     */
    public static final String DATE_FORMAT = "dd.MM.yyyy";
    public static final String DATETIME_FORMAT = "dd.MM.yyyy HH:mm:ss";
    public static final String DATETIMEMILLIS_FORMAT = "dd.MM.yyyy HH:mm:ss.SSS";
    /**
     * Charset for every file this class writes: the error log appends, strWriteToFile, and
     * whatever callers pass to createBufferedWriter.
     */
    public static final Charset WINDOWS1250 = Charset.forName("WINDOWS-1250");
    /**
     * numberToString, price and the related methods turn the point from toPlainString into this
     * comma, and stringToNumber turns it back before parsing.
     */
    public static final String DECIMAL_POINT = ".";
    public static final String DECIMAL_COMMA = ",";

    /**
     * Ordered so that Calendar.DAY_OF_WEEK minus one indexes it: the first entry pairs with
     * Calendar.SUNDAY, which is 1. dateDayName depends on this order.
     */
    public static final String[] daysOfWeek = {Nat.x("Nedeľa"), Nat.x("Pondelok"), Nat.x("Utorok"), Nat.x("Streda"), Nat.x("Štvrtok"), Nat.x("Piatok"), Nat.x("Sobota")};
    /**
     * Twelve entries in Calendar.MONTH order, so the zero-based month from a Calendar indexes it
     * directly.
     */
    public static final String[] months = {Nat.x("Január"), Nat.x("Február"), Nat.x("Marec"), Nat.x("Apríl"), Nat.x("Máj"), Nat.x("Jún"), Nat.x("Júl"), Nat.x("August"), Nat.x("September"), Nat.x("Október"), Nat.x("November"), Nat.x("December")};

    /**
     * SimpleDateFormat keeps working state inside the instance, so most methods here format or
     * parse with these shared instances inside synchronized (fastDate).
     */
    private static final SimpleDateFormat fmtDate = new SimpleDateFormat(DATE_FORMAT);
    private static final SimpleDateFormat fmtDateTime = new SimpleDateFormat(DATETIME_FORMAT);
    private static final SimpleDateFormat fmtDateTimeMillis = new SimpleDateFormat(DATETIMEMILLIS_FORMAT);
    private static final SimpleDateFormat fmtDateYYYYMM = new SimpleDateFormat("yyyyMM");
    /**
     * Serves two roles: it is the lock object for the shared formatters, and it is a reusable
     * Date. The long-millis methods reset it with setTime before formatting instead of allocating
     * a new Date for each call.
     */
    private static final Date fastDate = new Date();
    /**
     * Single calendar reused by the date arithmetic methods. Each method holds its monitor for the
     * whole setTime, read and set sequence, because another thread's setTime in between would mix
     * two dates. It uses the default time zone and locale.
     */
    private static final GregorianCalendar fastCal = new GregorianCalendar();

    /**
     * Formats only the date part as dd.MM.yyyy; a null date gives null.
     */
    public static String dateToStr(Date date)
    {
        if (date == null)
            return null;

        synchronized (fastDate) // fmtDate is shared
        {
            return fmtDate.format(date);
        }
    }

    /**
     * Shows only the date when the time of day prints as midnight. A value formatted as dd.MM.yyyy
     * 00:00:00 is cut to its first 10 characters, and any other time keeps the full text.
     * Milliseconds are not printed, so midnight plus a few milliseconds also shows as a bare date.
     */
    public static String dateOrDateTimeToStr(Date date)
    {
        if (date == null)
            return null;

        String h = dateTimeToStr(date);
        if (h.endsWith("00:00:00"))
            h = h.substring(0, 10);
        return h;
    }

    /**
     * Parses strictly as dd.MM.yyyy. Null or empty text, or any parse failure, gives null rather
     * than an exception.
     */
    public static Date strToDate(String datestr)
    {
        return strToDateTime(datestr, fmtDate);
    }

    public static Date strToDateTime(String datestr)
    {
        return strToDateTime(datestr, fmtDateTime);
    }

    /**
     * Null or empty text, a null format, or any parse error all give null, so callers cannot tell
     * bad input from missing input. The format is switched to non-lenient, so day 32 fails instead
     * of rolling into the next month, and the setting stays on that instance afterwards.
     * SimpleDateFormat.parse(String) may stop before the end of the text, so trailing characters
     * after a valid value are not rejected.
     */
    public static Date strToDateTime(String datestr, SimpleDateFormat sdf)
    {
        if (datestr == null || datestr.isEmpty())
            return null;
        if (sdf == null)
            return null;

        try
        {
            synchronized (fastDate) // use fastDate as synchronize object, dont use sdf because is exposed to others
            {
                sdf.setLenient(false);
                return sdf.parse(datestr);
            }
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Formats a millisecond timestamp with a format the caller chooses, reusing fastDate under its
     * own lock. Unlike the other long overloads, zero is formatted as the epoch instead of giving
     * null.
     */
    public static String dateTimeToStr(long millis, SimpleDateFormat sdf)
    {
        synchronized (fastDate)
        {
            fastDate.setTime(millis);
            return sdf.format(fastDate);
        }
    }

    /**
     * Formats with the caller's format directly; a null date gives null.
     */
    public static String dateTimeToStr(Date date, SimpleDateFormat sdf)
    {
        if (date == null)
            return null;
        return sdf.format(date);
    }

    /**
     * Formats as dd.MM.yyyy HH:mm:ss with the shared formatter; a null date gives null.
     */
    public static String dateTimeToStr(Date date)
    {
        if (date == null)
            return null;
        synchronized (fastDate) // fmtDateTime is shared
        {
            return fmtDateTime.format(date);
        }
    }

    /**
     * A millis value of exactly zero means no date and gives null, so the epoch instant itself
     * cannot be formatted through this overload or the two that follow.
     */
    public static String dateToStr(long millis)
    {
        if (millis == 0)
            return null;

        synchronized (fastDate) // fastDate is shared
        {
            fastDate.setTime(millis);
            return fmtDate.format(fastDate);
        }
    }

    public static String dateTimeToStr(long millis)
    {
        if (millis == 0)
            return null;

        synchronized (fastDate) // fastDate is shared
        {
            fastDate.setTime(millis);
            return fmtDateTime.format(fastDate);
        }
    }

    /**
     * Same zero-means-null rule, with milliseconds in the output, as dd.MM.yyyy HH:mm:ss.SSS.
     */
    public static String dateTimeMillisToStr(long millis)
    {
        if (millis == 0)
            return null;

        synchronized (fastDate) // fastDate is shared
        {
            fastDate.setTime(millis);
            return fmtDateTimeMillis.format(fastDate);
        }
    }

    public static String dateTimeMillisToStr(Date date)
    {
        if (date == null)
            return null;

        synchronized (fastDate) // fmtDateTimeMillis is shared
        {
            return fmtDateTimeMillis.format(date);
        }
    }

    /**
     * Checks each time field in the default time zone, from milliseconds up to hour, and returns
     * true at the first non-zero one. A date exactly at local midnight gives false. date must not
     * be null, because Calendar.setTime needs a value.
     */
    public static boolean dateHasTime(Date date)
    {
        synchronized (fastCal)
        {
            fastCal.setTime(date);

            if (fastCal.get(Calendar.MILLISECOND) != 0)
                return true;
            if (fastCal.get(Calendar.SECOND) != 0)
                return true;
            if (fastCal.get(Calendar.MINUTE) != 0)
                return true;
            if (fastCal.get(Calendar.HOUR_OF_DAY) != 0)
                return true;

            return false;
        }
    }

    // ********************************************************************* //
    // String functions                                                      //
    // ********************************************************************* //
    public static String strExt(String s1, String div, String s2)
    {
        // Null parts count as empty. The divider is dropped only when s1 or s2 is empty, and
        // whitespace counts as content. Example: ("a", ", ", "b") gives "a, b", while ("", ", ",
        // "b") gives "b".
        if (s1 == null)
            s1 = "";
        if (div == null)
            div = "";
        if (s2 == null)
            s2 = "";

        if (s1.isEmpty())
            return s2;
        if (s2.isEmpty())
            return s1;
        return s1 + div + s2;
    }

    /**
     * Joins the non-blank values with div between them. isEmpty decides what is blank (null or
     * whitespace only), but the kept values are appended untrimmed. Example: ("-", "a", " ", "b")
     * gives "a-b". When no value is non-blank, the result is an empty string.
     */
    public static String strDivConcat(String div, String... values)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (!isEmpty(values[i]))
            {
                if (result.length() != 0)
                    result.append(div);

                result.append(values[i]);
            }
        }
        return result.toString();
    }

    /**
     * Returns the last len characters, or the whole text when it is not longer than len; null
     * stays null.
     */
    public static String strRight(String text, int len)
    {
        if (text == null)
            return null;
        if (text.length() <= len)
            return text;
        return text.substring(text.length() - len);
    }

    public static String strLeft(String text, int len)
    {
        if (text == null)
            return null;
        if (text.length() <= len)
            return text;
        return text.substring(0, len);
    }

    /**
     * Drops the first len characters: ("abcdef", 2) gives "cdef". When len reaches the text
     * length, the result is an empty string, not null.
     */
    public static String strCut(String text, int len)
    {
        if (text == null)
            return null;

        int n = text.length() - len;
        if (n <= 0)
            return "";

        return strRight(text, n);
    }

    /**
     * Drops the last len characters: ("abcdef", 2) gives "abcd".
     */
    public static String strCutEnd(String text, int len)
    {
        if (text == null)
            return null;

        int n = text.length() - len;
        if (n <= 0)
            return "";

        return strLeft(text, n);
    }

    /**
     * Handles nulls: two nulls are equal, a null never equals a string, and the identity check
     * returns early for the same instance.
     */
    public static boolean strEquals(String str1, String str2)
    {
        if (str1 == str2)
            return true;
        if (str1 == null && str2 != null)
            return false;
        if (str1 != null && str2 == null)
            return false;

        return str1.equals(str2);
    }

    /**
     * Counts the trailing characters at or below the space code, which include tabs, CR, LF and
     * other control characters, then cuts them with one substring. The same instance comes back
     * when there is nothing to cut.
     */
    public static String rightTrim(String text)
    {
        if (text == null)
            return null;

        int count = 0;
        for (int i = text.length() - 1; i >= 0; i--)
        {
            if (text.charAt(i) <= ' ')
                count++;
            else
                break;
        }
        if (count == 0)
            return text;
        return text.substring(0, text.length() - count);
    }

    /**
     * Text longer than maxlength keeps maxlength - 3 characters plus three dots, so the result is
     * exactly maxlength long: ("abcdefghij", 6) gives "abc...". For longer text, maxlength must be
     * at least 3.
     */
    public static String strTruncate(String text, int maxlength)
    {
        if (text == null)
            return null;
        if (text.length() <= maxlength)
            return text;
        return text.substring(0, maxlength - 3) + "...";
    }

    public static char strFirstChar(String text, char defChar)
    {
        if (text == null || text.isEmpty())
            return defChar;
        return text.charAt(0);
    }

    /**
     * Closes without letting anything escape: a null argument is ignored, and any Throwable from
     * close is swallowed. The finally blocks below rely on this when the writer may already be
     * closed and set to null.
     */
    public static void closeSafe(Closeable obj)
    {
        if (obj == null)
            return;

        try
        {
            obj.close();
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * Blank counts as empty. trim removes the characters at or below the space code, so
     * whitespace-only text returns true.
     */
    public static boolean isEmpty(String value)
    {
        if (value == null)
            return true;
        return value.trim().isEmpty();
    }

    /**
     * Builds length uppercase letters. The random double is scaled by 1000 and taken modulo 26 to
     * give an offset from 0 to 25. Example: 0.4321 becomes 432.1, and 432.1 % 26 = 16.1, which
     * truncates to 16 and gives 'Q'. A length below 1 gives an empty string.
     */
    public static String randomString(int length)
    {
        if (length < 1)
            return "";
        StringBuilder result = new StringBuilder(length);
        final int range = 'Z' - 'A' + 1;
        for (int i = 0; i < length; i++)
        {
            int offset = (int) (1000.0 * Math.random() % range);
            result.append((char) ('A' + offset));
        }
        return result.toString();
    }

    /**
     * Same scheme with a range of 10, giving the digits '0' to '9'.
     */
    public static String randomNumbers(int length)
    {
        if (length < 1)
            return "";
        StringBuilder result = new StringBuilder(length);
        final int range = 10;
        for (int i = 0; i < length; i++)
        {
            int offset = (int) (1000.0 * Math.random() % range);
            result.append((char) ('0' + offset));
        }
        return result.toString();
    }

    /**
     * Accepts only '0' to '9' and uppercase 'A' to 'F'; 'C' gives 12. Lowercase hex digits and any
     * other character throw NumberFormatException.
     */
    public static int hexCharTo(char hex) throws NumberFormatException
    {
        if (hex >= '0' && hex <= '9')
            return hex - '0';
        else if (hex >= 'A' && hex <= 'F')
            return hex - 'A' + 0x0A;
        else
            throw new NumberFormatException();
    }

    /**
     * Uses only the low four bits, so callers can pass a shifted byte without masking it: 0x1F
     * gives 'F' and 0x25 gives '5'.
     */
    public static char hexCharFrom(int value)
    {
        value = value & 0x0F;
        if (value <= 9)
            return (char) ('0' + value);
        else
            return (char) ('A' + value - 10);
    }

    /**
     * Writes the high nibble to dest[0] and the low nibble to dest[1], so dest needs at least two
     * slots. Example: 0xA7 gives 'A' and '7'. For a value above 0xFF, dest[0] takes bits 4 to 7.
     */
    public static void hexCharsFromByte(int value, char[] dest)
    {
        dest[0] = hexCharFrom(value >>> 4);
        dest[1] = hexCharFrom(value >>> 0);
    }

    public static String strPadLeft(String s, int len)
    {
        return strPadLeft(s, len, ' ');
    }

    /**
     * Keeps s at the left and appends c after it until the length reaches len: ("7", 3, '0') gives
     * "700". A null s counts as empty, and text already at or over len is returned uncut.
     */
    public static String strPadLeft(String s, int len, char c)
    {
        if (s == null)
            s = "";

        int slen = s.length();
        if (slen >= len)
            return s;

        StringBuilder result = new StringBuilder(len);
        result.append(s);
        int missing = len - slen;
        for (int i = 0; i < missing; i++)
        {
            result.append(c);
        }

        return result.toString();
    }

    public static String strPadRight(String s, int len)
    {
        return strPadRight(s, len, ' ');
    }

    /**
     * Puts the fill before s, so s ends up right-aligned: ("7", 3, '0') gives "007". Longer text
     * is returned uncut.
     */
    public static String strPadRight(String s, int len, char c)
    {
        if (s == null)
            s = "";

        int slen = s.length();
        if (slen >= len)
            return s;

        StringBuilder result = new StringBuilder(len);
        int missing = len - slen;
        for (int i = 0; i < missing; i++)
        {
            result.append(c);
        }
        result.append(s);

        return result.toString();
    }

    public static String strPadCenter(String s, int len)
    {
        return strPadCenter(s, len, ' ');
    }

    /**
     * Half of the missing width, rounded down by the shift, goes before s and the rest goes after
     * it. Example: ("ab", 7) is 5 short, so 2 spaces go before and 3 after, giving "  ab   ".
     */
    public static String strPadCenter(String s, int len, char c)
    {
        if (s == null)
            s = "";

        int slen = s.length();
        if (slen >= len)
            return s;

        slen = (len - slen) >> 1;

        StringBuilder result = new StringBuilder(len);
        int i;
        for (i = 0; i < slen; i++)
        {
            result.append(c);
        }
        result.append(s);
        for (i = result.length(); i < len; i++)
        {
            result.append(c);
        }

        return result.toString();
    }

    public static String minutyToStr(int minuty)
    {
        return minutyToStr(minuty, 2);
    }

    /**
     * Converts a minute count to hours:minutes. Hours are zero-padded to at least hhdigits digits
     * and do not wrap at 24. Examples: 125 with 2 gives "02:05", 1500 gives "25:00", and 125 with
     * 1 gives "2:05". Negative input gives null.
     */
    public static String minutyToStr(int minuty, int hhdigits)
    {
        if (minuty < 0)
            return null;
        int h = (minuty / 60);
        int m = minuty - h * 60;

        StringBuilder buff = new StringBuilder(8);
        String hh = Integer.toString(h);
        int zeros = hhdigits - hh.length();
        for (int i = 0; i < zeros; i++)
        {
            buff.append('0');
        }
        buff.append(hh);
        buff.append(':');
        if (m < 10)
            buff.append('0');
        buff.append(m);
        return buff.toString();
    }

    /**
     * Parses "h:mm" or a bare minute count into total minutes: "1:30" gives 90, "45" gives 45,
     * "2:" gives 120. A colon in the first position is not split, so ":30" fails to parse and
     * gives -1, as do null, empty and non-numeric text. Minutes above 59 are accepted: "1:75"
     * gives 135.
     */
    public static int strToMinuty(String time)
    {
        if (time == null || time.isEmpty())
            return -1;

        try
        {
            String hh = "";
            String mm = time;

            int d = time.indexOf(':');
            if (d > 0)
            {
                hh = time.substring(0, d);
                mm = time.substring(d + 1);
            }

            int h = hh.isEmpty() ? 0 : Integer.parseInt(hh);
            int m = mm.isEmpty() ? 0 : Integer.parseInt(mm);
            return h * 60 + m;
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    /**
     * Builds a short message. A null or blank message yields just the class name. TngException and
     * plain Exception yield only the trimmed message. Any other type yields "ClassName: message".
     * If reading the exception throws anything, the result comes from exceptionCorruptedToString
     * instead.
     */
    public static String exceptionText(Throwable e)
    {
        if (e == null)
            return null;

        try
        {
            String txt = e.getMessage() == null ? null : e.getMessage().trim();
            txt = emptyToNull(txt);

            if (txt == null)
                return e.getClass().getName();
            if (e instanceof TngException)
                return txt;
            if (e.getClass() == Exception.class)
                return txt;

            return e.getClass().getName() + ": " + txt;
        }
        catch (Throwable ex)
        {
            return exceptionCorruptedToString(e);
        }
    }

    /**
     * Lists the exception and up to seven causes, one exceptionText line each, and appends "..."
     * when the chain goes deeper than eight. The cap also ends the loop if the cause chain forms a
     * cycle.
     */
    public static String exceptionTextExtend(Throwable e)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; e != null && i < 8; i++, e = e.getCause())
        {
            if (i != 0)
                result.append('\n');
            result.append(exceptionText(e));
        }
        if (e != null)
            result.append("\n...");

        return result.toString();
    }

    /**
     * Like exceptionTextExtend, but goes up to 50 levels deep, and each line is the exception's
     * own toString as returned through exceptionToStringSafe.
     */
    public static String exceptionTextExtendExtend(Throwable e)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; e != null && i < 50; i++, e = e.getCause())
        {
            if (i != 0)
                result.append('\n');

            String txt = exceptionToStringSafe(e);
            result.append(txt);
        }
        if (e != null)
            result.append("\n...");

        return result.toString();
    }

    private static String exceptionToStringSafe(Throwable e)
    {
        if (e == null)
            return null;

        try
        {
            return e.toString();
        }
        catch (Throwable ex)
        {
            return exceptionCorruptedToString(e);
        }
    }

    /**
     * Sends the full stack trace text from exceptionDetails, including causes as printStackTrace
     * prints them, to errorLog.
     */
    public static void exceptionLog(Throwable e)
    {
        errorLog(exceptionDetails(e));
    }

    /**
     * Captures printStackTrace output in a string instead of printing it to a stream; the text
     * ends with the line separator that PrintWriter writes.
     */
    public static String exceptionDetails(Throwable e)
    {
        if (e == null)
            return null;
        try
        {
            StringWriter writer = new StringWriter();
            PrintWriter out = new PrintWriter(writer);
            e.printStackTrace(out);
            return writer.toString();
        }
        catch (Throwable ex)
        {
            return exceptionCorruptedToString(e);
        }
    }

    /**
     * Fallback for when the exception's own methods throw. It reads only the class name, which
     * does not call into the exception's own code.
     */
    private static String exceptionCorruptedToString(Throwable e)
    {
        String name = e.getClass().getName();
        return name + Nat.nox(" (corrupted exception, no more information possible)");
    }

    //----------------------------------------------------------------------
    // Error log functionality
    //----------------------------------------------------------------------
    private static final Object errorLock = new Object();
    /**
     * Set by the application. applicationFull goes into the header of each new error log entry,
     * and applicationArgs feeds getArgumentString.
     */
    public static String applicationTitle = null;
    public static String applicationFull = null;
    public static Image applicationIcon = null;
    public static String[] applicationArgs = null;
    /**
     * Error-log state, read and written only inside errorLock: the last distinct text, and how
     * many times it has repeated since.
     */
    private static String lastTextLogged; // last error text
    private static int lastTextRepeat = 0;   // last error repeat count

    /**
     * Writes text to standard error and to the monthly error file. A text equal to the previous
     * one becomes a short line "timestamp -||- n". Once n passes 100, further repeats are dropped,
     * so at most 101 repeat lines follow one entry. A different text resets the count and is
     * written with a timestamp and an applicationFull header. Any Throwable is caught and printed,
     * so this method does not throw to its caller.
     */
    public static void errorLog(String text)
    {
        try
        {
            synchronized (errorLock) // use unique application lock
            {
                Date now = new Date();
                if (text.equals(lastTextLogged))
                {
                    if (lastTextRepeat > 100)
                        return;
                    lastTextRepeat++;
                    text = dateTimeToStr(now) + " -||- " + lastTextRepeat;
                }
                else
                {
                    lastTextRepeat = 0;
                    lastTextLogged = text;
                    text = dateTimeToStr(now) + " " + applicationFull + "\n" + text + "\n";
                }

                System.err.println(text);

                // The file name uses the same now as the timestamp, so an entry and its file agree
                // on the month even at a month boundary.
                File file = getFileLogYYYYMM(LOG_DIR, "error", now);
                strAppendToFileSilent(file, text);
            }
        }
        catch (Throwable ex)
        {
            System.err.println("Can't log error because: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Builds path/name_yyyyMM.log. Example: "log", "error" and a date in month MM of year yyyy
     * give log/error_yyyyMM.log, so each month gets a new file. A null date uses the current time.
     */
    public static File getFileLogYYYYMM(File path, String logNameWithoutExtension, Date now)
    {
        String yyyymm;
        if (now == null)
            yyyymm = dateTimeToStr(System.currentTimeMillis(), fmtDateYYYYMM);
        else
            yyyymm = fmtDateYYYYMM.format(now);
        return new File(path, logNameWithoutExtension + "_" + yyyymm + ".log");
    }

    /**
     * Appends text without converting line endings, creating any missing parent directories first.
     * The explicit close inside the try routes flush errors into the same handler, and nulling the
     * writer keeps the finally block from closing it twice. Failures are printed to standard
     * error, never thrown.
     */
    public static void strAppendToFileSilent(File file, String text)
    {
        BufferedWriter foswriter = null;
        try
        {
            File path = file.getParentFile();
            if (path != null && !path.isDirectory())
            {
                if (!path.mkdirs())
                    throw new Exception("Error when create directory");
            }

            foswriter = createBufferedWriter(file, WINDOWS1250, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            foswriter.write(text);
            foswriter.close();
            foswriter = null;
        }
        catch (Throwable ex)
        {
            System.err.println("Can't write to file " + file.getAbsolutePath() + ": " + ex.toString());
            ex.printStackTrace();
        }
        finally
        {
            closeSafe(foswriter);
        }
    }

    /**
     * Writes text to fileName, appending or replacing the content and creating the file if it does
     * not exist. Unlike strAppendToFileSilent, it does not create directories and lets exceptions
     * reach the caller.
     */
    public static void strWriteToFile(String fileName, String text, boolean append) throws Exception
    {
        BufferedWriter foswriter = null;
        try
        {
            File file = new File(fileName);
            foswriter = createBufferedWriter(file, WINDOWS1250, StandardOpenOption.CREATE, (append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING));
            foswriter.write(text);
            foswriter.close();
            foswriter = null;
        }
        finally
        {
            closeSafe(foswriter);
        }
    }

    // ********************************************************************* //
    // Arguments and Parameters                                         
    // ********************************************************************* //
    /**
     * Returns the command-line argument value. A bare argument NAME gives an
     * empty string, NAME=VALUE gives VALUE.
     *
     * @param name Argument name
     * @param defValue Default value if it is not specified.
     * @return Argument value (defValue if not exists)
     */
    public static String getArgumentString(String name, String defValue) // argument or parameter
    {
        if (applicationArgs == null || name == null || name.isEmpty())
            return defValue;

        // Arguments match case-insensitively, either exactly as a bare flag or by the NAME=
        // prefix, and the first match wins. Example: with args {"debug", "port=8080"}, "PORT"
        // gives "8080" and "DEBUG" gives an empty string.
        String aname = name + "=";
        for (int i = 0; i < applicationArgs.length; i++)
        {
            String a = applicationArgs[i];
            // PARAM
            if (name.equalsIgnoreCase(a))
                return "";
            // PARAM=VALUE
            if (aname.equalsIgnoreCase(strLeft(a, aname.length())))
                return a.substring(aname.length());
        }
        return defValue;
    }

    /**
     * A bare flag gives an empty string, which strToInt turns into defValue, just as it does for a
     * missing or non-numeric argument.
     */
    public static int getArgumentInteger(String name, int defValue)
    {
        String value = getArgumentString(name, null);
        return strToInt(value, defValue);
    }

    // ********************************************************************* //
    // Convert functions                                                     //
    // ********************************************************************* //
    public static int strToInt(String value, int defValue)
    {
        // Null, empty or unparseable text gives defValue. Nothing is trimmed, so a value with
        // surrounding spaces also gives defValue.
        if (value != null)
        {
            if (!value.isEmpty())
            {
                try
                {
                    return Integer.parseInt(value);
                }
                catch (Exception ex)
                {
                }
            }
        }
        return defValue;
    }

    /**
     * Parses the object's toString, so an Integer or a numeric StringBuilder both work; a null
     * object gives defValue.
     */
    public static int strToInt(Object value, int defValue)
    {
        if (value == null)
            return defValue;
        return strToInt(value.toString(), defValue);
    }

    // ********************************************************************* //
    // Date and times calculations                                           //
    // ********************************************************************* //
    public static Date dateOnly(Date date)
    {
        synchronized (fastCal)
        {
            fastCal.setTime(date);
            int year = fastCal.get(Calendar.YEAR);
            int month = fastCal.get(Calendar.MONTH);
            int day = fastCal.get(Calendar.DAY_OF_MONTH);
            // The epoch reset matters: set(year, month, day, hour, minute, second) does not touch
            // MILLISECOND, so without it the result would keep the input's milliseconds. The
            // result is local midnight of the same calendar day.
            fastCal.setTimeInMillis(0);
            fastCal.set(year, month, day, 0, 0, 0);
            return fastCal.getTime();
        }
    }

    /**
     * Indexes daysOfWeek with DAY_OF_WEEK - 1, so Sunday, which is 1, gives entry 0.
     */
    public static String dateDayName(Date date)
    {
        synchronized (fastCal)
        {
            fastCal.setTime(date);
            return daysOfWeek[fastCal.get(Calendar.DAY_OF_WEEK) - 1];
        }
    }

    /**
     * Compares calendar days only and ignores the time. A null date sorts before any non-null one.
     * When the years differ, the result is the year difference; otherwise it is the day-of-year
     * difference. So across years the magnitude is not a day count: the last day of one year
     * against the first day of the next gives -1, from the year part.
     */
    public static int dateCompare(Date a, Date b)
    {
        if (a == null)
            return (b == null ? 0 : -1);

        if (b == null)
            return (a == null ? 0 : 1);

        synchronized (fastCal)
        {
            fastCal.setTime(a);
            int aYear = fastCal.get(Calendar.YEAR);
            int aDays = fastCal.get(Calendar.DAY_OF_YEAR);
            fastCal.setTime(b);
            int bYear = fastCal.get(Calendar.YEAR);
            int bDays = fastCal.get(Calendar.DAY_OF_YEAR);

            int yearDiff = aYear - bYear;
            if (yearDiff != 0)
                return yearDiff;
            return aDays - bDays;
        }
    }

    /**
     * Compares the time of day only, to the second; the date and the milliseconds are ignored. The
     * result is the first non-zero difference of hour, minute and second, and nulls sort first as
     * in dateCompare.
     */
    public static int timeCompare(Date a, Date b)
    {
        if (a == null)
            return (b == null ? 0 : -1);

        if (b == null)
            return (a == null ? 0 : 1);

        synchronized (fastCal)
        {
            fastCal.setTime(a);
            int aHour = fastCal.get(Calendar.HOUR_OF_DAY);
            int aMin = fastCal.get(Calendar.MINUTE);
            int aSec = fastCal.get(Calendar.SECOND);
            fastCal.setTime(b);
            int bHour = fastCal.get(Calendar.HOUR_OF_DAY);
            int bMin = fastCal.get(Calendar.MINUTE);
            int bSec = fastCal.get(Calendar.SECOND);

            int diff = aHour - bHour;
            if (diff != 0)
                return diff;
            diff = aMin - bMin;
            if (diff != 0)
                return diff;
            return aSec - bSec;
        }
    }

    /**
     * Minutes since local midnight for a millisecond time: 14:35 gives 875. Seconds are dropped.
     */
    public static int timeDayMinutes(long time)
    {
        synchronized (fastCal)
        {
            fastCal.setTimeInMillis(time);
            int hour = fastCal.get(Calendar.HOUR_OF_DAY);
            int min = fastCal.get(Calendar.MINUTE);
            return hour * 60 + min;
        }
    }

    /**
     * Splits a minute count into hours and minutes: 605 sets 10:05:00 on the same day.
     */
    public static Date dateSetMinutes(Date date, int minutes)
    {
        int hour = minutes / 60;
        int min = minutes - hour * 60;
        return dateSetTime(date, hour, min, 0);
    }

    /**
     * Keeps the year, month and day and sets the given time. fastCal is lenient by default, so
     * hour 25 moves into the next day. Unlike dateOnly, the calendar is not reset first, so the
     * original milliseconds stay in the result.
     */
    public static Date dateSetTime(Date date, int hour, int min, int sec)
    {
        synchronized (fastCal)
        {
            fastCal.setTime(date);
            fastCal.set(
                    fastCal.get(Calendar.YEAR),
                    fastCal.get(Calendar.MONTH),
                    fastCal.get(Calendar.DAY_OF_MONTH),
                    hour, min, sec);
            return fastCal.getTime();
        }
    }

    /**
     * Uses a new calendar instead of fastCal, so no lock is needed. Calendar.add clamps the day to
     * the target month's length, so adding one month to the 31st lands on that month's last day.
     */
    public static Date dateAddMonths(Date date, int months)
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    /**
     * Adds days through the calendar, so month and year boundaries roll over, and the local clock
     * time stays the same across a daylight-saving change.
     */
    public static Date dateAddDays(Date date, int days)
    {
        synchronized (fastCal)
        {
            fastCal.setTime(date);
            fastCal.add(Calendar.DAY_OF_MONTH, days);
            return fastCal.getTime();
        }
    }

    /**
     * Local midnight on the first day of the date's year; the epoch reset clears the milliseconds,
     * as in dateOnly.
     */
    public static Date dateYearBegin(Date date)
    {
        synchronized (fastCal)
        {
            fastCal.setTime(date);
            int year = fastCal.get(Calendar.YEAR);
            fastCal.setTimeInMillis(0);
            fastCal.set(year, 0, 1, 0, 0, 0);
            return fastCal.getTime();
        }
    }

    public static Date dateMonthBegin(Date date)
    {
        synchronized (fastCal)
        {
            fastCal.setTime(date);
            int year = fastCal.get(Calendar.YEAR);
            int month = fastCal.get(Calendar.MONTH);
            fastCal.setTimeInMillis(0);
            fastCal.set(year, month, 1, 0, 0, 0);
            return fastCal.getTime();
        }
    }

    /**
     * getActualMaximum is read before the reset, so it reflects the date's own month and year:
     * February of a leap year gives day 29. The result is midnight at the start of that last day,
     * not its end.
     */
    public static Date dateMonthEnd(Date date)
    {
        synchronized (fastCal)
        {
            fastCal.setTime(date);
            int year = fastCal.get(Calendar.YEAR);
            int month = fastCal.get(Calendar.MONTH);
            int lastDay = fastCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            fastCal.setTimeInMillis(0);
            fastCal.set(year, month, lastDay, 0, 0, 0);
            return fastCal.getTime();
        }
    }

    /**
     * Takes a 1-based month and passes month - 1 to Calendar, so (y, 1, 15) gives the 15th day of
     * Calendar.JANUARY at local midnight, with zero milliseconds.
     */
    public static Date dateCreate(int year, int month, int day)
    {
        synchronized (fastCal)
        {
            fastCal.setTimeInMillis(0);
            fastCal.set(year, month - 1, day, 0, 0, 0); // month base 1
            return fastCal.getTime();
        }
    }

    /**
     * Both dates are cut to midnight first, so the times of day do not matter. Example: a late
     * hour on day 10 against an early hour on day 7 of the same month gives 3. The result is
     * positive when dateA is later.
     */
    public static int dateDifferenceDays(Date dateA, Date dateB)
    {
        dateA = dateOnly(dateA);
        dateB = dateOnly(dateB);
        long ms = dateA.getTime() - dateB.getTime();
        int days = (int) (ms / MS_PER_DAY);
        return days;
    }

    /**
     * Truncates toward zero: 90 seconds apart gives 1, and -90 seconds gives -1.
     */
    public static int dateDifferenceMinutes(Date dateA, Date dateB)
    {
        long ms = dateA.getTime() - dateB.getTime();
        int minutes = (int) (ms / MS_PER_MINUTE);
        return minutes;
    }

    public static int dateDifferenceMinutes(long timeA, long timeB)
    {
        long ms = timeA - timeB;
        int minutes = (int) (ms / MS_PER_MINUTE);
        return minutes;
    }

    // ********************************************************************* //
    // String tokens                                                         //
    // ********************************************************************* //
    public static int strCharCount(String text, char div)
    {
        if (text == null)
            return 0;

        int count = 0;

        int length = text.length();
        for (int i = 0; i < length; i++)
        {
            if (text.charAt(i) == div)
                count++;
        }
        return count;
    }

    /**
     * Null or empty text gives an empty array instead of null.
     */
    public static String[] strTokenizeNotNull(String text, char div)
    {
        String[] items = strTokenizeOrNull(text, div);
        if (items == null)
            return new String[0];
        return items;
    }

    /**
     * Splits on every div and keeps empty pieces, so for non-empty text the array has count + 1
     * entries: "a,,b" gives [a, "", b] and "a," gives [a, ""]. Null or empty text gives null.
     */
    public static String[] strTokenizeOrNull(String text, char div)
    {
        if (text == null || text.isEmpty())
            return null;

        int count = strCharCount(text, div);
        String[] items = new String[count + 1];
        if (count == 0)
        {
            items[0] = text;
            return items;
        }

        int x = 0;
        int offset = 0;
        int length = text.length();
        // The loop stops once every divider has been consumed; the remainder after the last
        // divider is added below as the final piece.
        for (int i = 0; i < length && count > 0; i++)
        {
            if (text.charAt(i) == div)
            {
                items[x++] = text.substring(offset, i);
                offset = i + 1;
                count--;
            }
        }
        items[x] = text.substring(offset);

        return items;
    }

    /**
     * Trims the pieces, skips blank ones, and lets the set collapse duplicates: " a, b ,a,," gives
     * {a, b}. Null or empty input gives null, not an empty set.
     */
    public static Set<String> strTokenizeToSet(String censkupiny, char div)
    {
        String[] items = strTokenizeOrNull(censkupiny, div);

        if (items == null)
            return null;
        Set<String> set = new HashSet<>(items.length);
        for (int i = 0; i < items.length; i++)
        {
            String censkup = items[i].trim();
            if (!censkup.isEmpty())
                set.add(censkup);
        }
        return set;
    }

    // ********************************************************************* //
    // String formatting                                                     //
    // ********************************************************************* //
    public static String strRepeat(char c, int count)
    {
        // Builds count copies of c, sized up front to avoid regrowth.
        StringBuilder s = new StringBuilder(count);
        for (int i = 0; i < count; i++)
        {
            s.append(c);
        }
        return s.toString();
    }

    /**
     * Lays out left, between and right in exactly len characters where possible: right stays whole
     * at the end, left is cut to fit, and spaces fill the gap. Example with len 10 and right "12":
     * "Name" and ": " give "Name:   12", while "Customer" is cut to "Custom", giving "Custom: 12".
     * When right alone fills len, it is returned unchanged. When right plus between fill len,
     * strPadRight puts spaces in front of right.
     */
    public static String strStretchCutLeft(String left, String between, String right, int len)
    {
        if (left == null)
            left = "";
        if (between == null)
            between = "";
        if (right == null)
            right = "";

        int rightLen = right.length();
        int betweenLen = between.length();

        if (rightLen >= len)
        {
            return right;
        }

        // Room left for the left text once right and between are reserved.
        int leftSide = len - (rightLen + betweenLen);
        if (leftSide <= 0)
        {
            return strPadRight(right, len, ' ');
        }

        StringBuilder buff = new StringBuilder(len);
        buff.append(left);

        if (leftSide < buff.length())
        {
            // zmensit lavu stranu
            buff.setLength(leftSide);
        }

        buff.append(between);

        // The target is now the start position of right; spaces fill between and right up to it.
        leftSide = len - rightLen;

        while (buff.length() < leftSide)
        {
            buff.append(' ');
        }

        buff.append(right);

        return buff.toString();
    }

    /**
     * Clears lines, splits text at each newline, and wraps each segment separately with addLines,
     * so blank source lines become empty entries. Example: "ab\n\ncd" gives [ab, "", cd]. A
     * trailing newline adds nothing, because the loop ends at the text length. Null or empty text,
     * or maxWidth below 1, leaves lines empty.
     */
    public static void strWrap(List<String> lines, String text, int maxWidth)
    {
        lines.clear();
        if (text == null || text.isEmpty() || maxWidth < 1)
        {
            return;
        }
        for (int begin = 0; begin < text.length();)
        {
            // text sa rozdeli na riadky podla noveho riadka
            int end = text.indexOf('\n', begin);
            if (end < 0)
            {
                end = text.length();
            }
            // end - 1 is the last index before the newline, because addLines takes an inclusive
            // end.
            addLines(lines, text, begin, end - 1, maxWidth);
            begin = end + 1;
        }
    }

    /**
     * Wraps the text into lines of at most width characters. The last line is
     * removed from the list and returned; if it is longer than widthLastLine,
     * it is wrapped again at widthLastLine and only its final part is returned.
     *
     * @return the last line, or null if there are no lines
     * @throws java.lang.Exception
     */
    public static String wrapSpecial(List<String> lines, String text, int width, int widthLastLine) throws Exception
    {
        // Example with width 10 and widthLastLine 4: if the final wrapped line is "abc def", it is
        // rewrapped into [abc, def]. "def" is returned, and "abc" stays appended to lines.
        strWrap(lines, text, width);
        if (lines.isEmpty())
            return null;
        String line = lines.get(lines.size() - 1);
        lines.remove(lines.size() - 1);
        if (line.length() <= widthLastLine)
            return line;
        addLines(lines, line, 0, line.length() - 1, widthLastLine);
        line = lines.get(lines.size() - 1);
        lines.remove(lines.size() - 1);
        return line;
    }

    /**
     * Wraps text[begin..end], an inclusive range, into lines of at most maxWidth characters. It
     * breaks at the last space at or before begin + maxWidth and splits a word with no space hard
     * at maxWidth. Spaces around each break are dropped. Example: "aaa bbb ccc" with width 5 first
     * breaks at the space at index 3, giving aaa, bbb, ccc.
     */
    private static void addLines(List<String> lines, String text, int begin, int end, int maxWidth)
    {
        // cut end space
        for (; end >= begin && text.charAt(end) == ' '; end--)
        {
        }
        // return empty if is empty
        if (begin > end)
        {
            // A segment that is empty or only spaces still yields one empty line, so blank lines
            // survive wrapping.
            lines.add("");
            return;
        }

        for (int next; begin <= end;)
        {
            int wrapAt = begin + maxWidth;
            if (wrapAt > end)
            {
                // return from here (return all final lines)
                String line = text.substring(begin, end + 1);
                lines.add(line);
                return;
            }

            // The character at begin + maxWidth may itself be a space, which lets a line be
            // exactly maxWidth long.
            for (; wrapAt >= begin && text.charAt(wrapAt) != ' '; wrapAt--)
            {
            } // find last space on end
            // There is no space in range, so the word is cut and the line holds maxWidth
            // characters.
            if (wrapAt < begin)
                wrapAt = begin + maxWidth - 1;

            next = wrapAt + 1;

            // cut redundant spaces
            for (; wrapAt >= begin && text.charAt(wrapAt) == ' '; wrapAt--)
            {
            }

            String line = text.substring(begin, wrapAt + 1);
            lines.add(line);

            // Skips the leading spaces of the next line.
            for (; next <= end && text.charAt(next) == ' '; next++)
            {
            }
            begin = next;
        }
    }

    // ********************************************************************* //
    // BigDecimal and numbers as text                                        //
    // ********************************************************************* //
    public static boolean isInteger(java.math.BigDecimal num)
    {
        // True for zero, for a non-positive scale, or when stripping trailing zeros leaves no
        // fraction: 5.00 and 1E+3 are integers, 5.01 is not. null gives false.
        if (num == null)
            return false;
        return num.signum() == 0 || num.scale() <= 0 || num.stripTrailingZeros().scale() <= 0;
    }

    /**
     * Moves the scale toward decimals without ever dropping a non-zero digit: trailing zeros
     * beyond decimals are stripped, and zeros are added when there are fewer places. Examples with
     * decimals 1: 1.500 gives 1.5, 2 gives 2.0, and 1.2345 stays 1.2345. With decimals 0, 100.0
     * strips to 1E+2 (scale -2), which setScale turns back into 100. A negative decimals counts as
     * 0.
     */
    public static java.math.BigDecimal shrinkDecimals(java.math.BigDecimal num, int decimals)
    {
        if (num == null)
            return null;

        if (decimals < 0)
            decimals = 0;

        if (num.scale() == decimals)
            return num;
        // Zero comes back with exactly decimals places: decimals 2 gives 0.00.
        if (num.signum() == 0)
            return (decimals == 0 ? BigDecimal.ZERO : BigDecimal.ZERO.movePointLeft(decimals));
        if (num.scale() > decimals)
            num = num.stripTrailingZeros(); // remove trailing zeroes
        if (num.scale() == decimals)
            return num;
        if (num.scale() < decimals)
            return num.setScale(decimals, java.math.RoundingMode.HALF_UP); // minimalny pocet desatinnych miest
        return num;
    }

    /**
     * Keeps at least minDecimals and at most maxDecimals places; a negative maxDecimals means no
     * upper limit. Example: 1.23456 with (2, 3) stays 1.23456 after shrinkDecimals, then rounds
     * HALF_UP to 1.235. 1.5 with (2, 3) becomes 1.50.
     */
    public static java.math.BigDecimal trimDecimals(java.math.BigDecimal num, int minDecimals, int maxDecimals)
    {
        if (num == null)
            return null;

        if (minDecimals < 0)
            minDecimals = 0;

        // When the bounds conflict, the value is rounded at maxDecimals first and then padded to
        // minDecimals: 1.2567 with (3, 1) becomes 1.3, then 1.300.
        if (maxDecimals >= 0 && minDecimals > maxDecimals)
        {
            num = num.setScale(maxDecimals, java.math.RoundingMode.HALF_UP); // set decimal places
            num = num.setScale(minDecimals, java.math.RoundingMode.HALF_UP);
            return num;
        }

        num = shrinkDecimals(num, minDecimals);

        if (maxDecimals >= 0 && num.scale() > maxDecimals)
            num = num.setScale(maxDecimals, java.math.RoundingMode.HALF_UP);

        return num;
    }

    /**
     * Gives at least two decimals, a comma separator and no exponent: 5 gives "5,00", and 1.234
     * keeps "1,234". HALF_UP never actually rounds here, because the scale only grows.
     */
    public static String price(java.math.BigDecimal value)
    {
        if (value == null)
            return null;

        if (value.scale() < 2)
            value = value.setScale(2, java.math.RoundingMode.HALF_UP);

        String result = value.toPlainString();
        result = result.replace(DECIMAL_POINT, DECIMAL_COMMA);
        return result;
    }

    /**
     * toPlainString avoids exponent notation, so 1E+3 prints as "1000".
     */
    public static String numberToString(BigDecimal number)
    {
        if (number == null)
            return null;

        String result = number.toPlainString();
        result = result.replace(DECIMAL_POINT, DECIMAL_COMMA);
        return result;
    }

    /**
     * Rounds HALF_UP to exactly decimals places: 2.345 with 2 gives "2,35". A negative decimals
     * rounds to tens or higher: 1234 with -2 gives "1200".
     */
    public static String numberToString(BigDecimal number, int decimals)
    {
        if (number == null)
            return null;

        number = number.setScale(decimals, RoundingMode.HALF_UP);
        String result = number.toPlainString();
        result = result.replace(DECIMAL_POINT, DECIMAL_COMMA);
        return result;
    }

    /**
     * Goes through shrinkDecimals, so the value is never rounded: 2.500 with 1 gives "2,5", and
     * 2.345 with 1 stays "2,345".
     */
    public static String numberToStringShrinkDecimals(BigDecimal number, int decimals)
    {
        if (number == null)
            return null;

        number = shrinkDecimals(number, decimals);
        String result = number.toPlainString();
        result = result.replace(DECIMAL_POINT, DECIMAL_COMMA);
        return result;
    }

    /**
     * Accepts either a comma or a point as the separator. Null, empty or unparseable text gives
     * null. Because every comma becomes a point, grouped text such as "1,234,5" fails to parse and
     * gives null.
     */
    public static BigDecimal stringToNumber(String text)
    {
        if (text == null || text.isEmpty())
            return null;

        try
        {
            text = text.replace(DECIMAL_COMMA, DECIMAL_POINT);
            BigDecimal result = new BigDecimal(text);
            return result;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    // ********************************************************************* //
    // String conversions                                              
    // ********************************************************************* //
    public static String strLf2CrLf(String text)
    {
        // Turns each LF into CRLF; the indexOf test returns the same instance when there is
        // nothing to change.
        if (text == null || text.isEmpty())
            return text;
        if (text.indexOf('\n') < 0)
            return text;
        return text.replace("\n", "\r\n");
    }

    /**
     * Removes every CR, including lone ones that are not followed by LF.
     */
    public static String strCrLf2Lf(String text)
    {
        return deleteCharAll(text, '\r');
    }

    /**
     * Flattens text to one line of at most maxlength characters. CR is dropped, LF and tab become
     * spaces, and other control characters become '?'. When text is cut, the last three kept
     * characters become dots: "abcdefgh" with 5 gives "ab...". A cut result of two characters or
     * fewer gets no dots.
     */
    public static String textToLineWithTruncate(String text, int maxlength)
    {
        if (text == null || text.isEmpty())
            return text;

        boolean truncated = false;

        int n = text.length();
        // Caps the builder capacity at the text length.
        if (n < maxlength)
            maxlength = n;
        StringBuilder line = new StringBuilder(maxlength);
        for (int i = 0; i < n; i++)
        {
            char c = text.charAt(i);
            if (c == '\r')
                continue;

            if (c == '\n' || c == '\t')
                c = ' ';
            else if (c < ' ')
                c = '?';

            if (line.length() >= maxlength)
            {
                truncated = true;
                break;
            }

            line.append(c);
        }

        if (truncated)
        {
            int lastPos = line.length();
            if (lastPos > 2)
            {
                lastPos--;
                line.setCharAt(lastPos, '.');
                lastPos--;
                line.setCharAt(lastPos, '.');
                lastPos--;
                line.setCharAt(lastPos, '.');
            }
        }

        return line.toString();
    }

    public static String nullToEmpty(String value)
    {
        if (value == null)
            return "";
        return value;
    }

    /**
     * Only the empty string becomes null; whitespace-only text is kept.
     */
    public static String emptyToNull(String value)
    {
        if (value != null && value.isEmpty())
            return null;
        return value;
    }

    /**
     * Deletes in place, starting at the first occurrence. i is not advanced after a deletion,
     * because the next character shifts into position i. Text without c comes back as the same
     * instance.
     */
    public static String deleteCharAll(String text, char c)
    {
        if (text == null || text.isEmpty())
            return text;

        int i = text.indexOf(c);
        if (i < 0)
            return text;

        StringBuilder result = new StringBuilder(text);
        while (i < result.length())
        {
            if (result.charAt(i) == c)
                result.deleteCharAt(i);
            else
                i++;
        }

        return result.toString();
    }

    /**
     * Replaces every character below the space code, including tab, CR and LF, with c.
     */
    public static String replaceBinaryCharAll(String text, char c)
    {
        if (text == null || text.isEmpty())
            return text;

        StringBuilder result = new StringBuilder(text);
        for (int i = 0; i < result.length(); i++)
        {
            if (result.charAt(i) < ' ')
                result.setCharAt(i, c);
        }

        return result.toString();
    }

    /**
     * Parses comma-separated decimal byte codes such as "65, 66,255" into bytes, trimming each
     * value. An unparseable value, or one outside 0 to 255, throws an Exception that names the
     * value and the whole text. Codes 128 to 255 become negative Java bytes. Null or empty text
     * gives null.
     */
    public static byte[] getBytesFromString(String bytesString) throws Exception
    {
        String[] values = strTokenizeOrNull(bytesString, ',');
        if (values == null)
            return null;

        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            String h = values[i].trim();
            int code = strToInt(h, -1);
            if (code < 0 || code > 255)
            {
                throw new Exception(Nat.x("Chybná hodnota %1 v reťazci dekadických kódov %2", values[i], bytesString));
            }
            bytes[i] = (byte) code;
        }

        return bytes;
    }

    /**
     * Checks the first six characters case-insensitively, which is enough for the "https:" prefix.
     */
    public static boolean isSourceHttp(String source)
    {
        String h = strLeft(source, 6).toLowerCase();
        return h.startsWith("http:") || h.startsWith("https:");
    }

    /**
     * Appends a readable dump: bytes 65, 66, 10 give "Bytes(3){AB[0x0A]}". At most 128 bytes are
     * shown, followed by "..." when there are more. count, not data.length, decides how many bytes
     * are read, so data must hold at least min(count, 128) bytes.
     */
    public static void addBytesInfo(StringBuilder buffer, byte[] data, int count)
    {
        final int max = 128;
        buffer.append("Bytes(");
        buffer.append(count);
        buffer.append("){");

        int acceptedCount = (count > max ? max : count);
        for (int i = 0; i < acceptedCount; i++)
        {
            int oneByte = Byte.toUnsignedInt(data[i]);
            addByteInfo(buffer, oneByte);
        }

        if (count > max)
            buffer.append("...");

        buffer.append('}');
    }

    /**
     * Dumps characters instead of bytes and ends with a "[n bytes]" suffix whose n counts chars. A
     * char above 0xFF prints its full hex code, such as [0x20AC].
     */
    public static void addBytesInfo(StringBuilder buffer, CharSequence data, int maxLength)
    {
        int count = data.length();

        int acceptedCount = (count > maxLength ? maxLength : count);
        for (int i = 0; i < acceptedCount; i++)
        {
            int oneByte = data.charAt(i);
            addByteInfo(buffer, oneByte);
        }

        if (count > maxLength)
            buffer.append("...");

        buffer.append("[");
        buffer.append(count);
        buffer.append(" bytes]");
    }

    /**
     * Codes 32 through 127 print as themselves. Other codes print as [0xNN], with a leading zero
     * for single hex digits: 9 gives [0x09].
     */
    public static void addByteInfo(StringBuilder buffer, int oneByte)
    {
        if (oneByte >= 32 && oneByte <= 127)
        {
            buffer.append((char) oneByte);
        }
        else
        {
            buffer.append("[0x");
            String hex = Integer.toHexString(oneByte).toUpperCase();
            if (hex.length() == 1)
                buffer.append('0');
            buffer.append(hex);
            buffer.append(']');
        }
    }

    /**
     * Appends line only when it is not blank, starting it on a new line unless the builder is
     * empty.
     */
    public static void appendLine(StringBuilder h, String line)
    {
        if (isEmpty(line))
            return;

        if (h.length() > 0)
            h.append('\n');
        h.append(line);
    }

    /**
     * Deletes one file or empty directory, making it writable first. Files.delete throws for a
     * missing path or a non-empty directory. Every failure is rethrown as an Exception carrying
     * the path, the exceptionText reason, and the original exception as its cause.
     */
    public static void removeFolderOrFileExtended(File file) throws Exception
    {
        // removes with java.nio.files
        try
        {
            // check write permission
            if (!file.canWrite())
                file.setWritable(true);

            // try delete
            java.nio.file.Files.delete(file.toPath());

            // success
            return;
        }
        catch (Throwable ex)
        {
            String reason = TngUtilities.exceptionText(ex);

            // throw exception
            throw new Exception(Nat.x("Súbor alebo adresár %1 nie je možné zmazať z dôvodu %2", file.getAbsolutePath(), reason), ex);
        }
    }

    /**
     * Opens the file with the given options and an encoder that writes the charset's replacement
     * bytes for malformed or unmappable characters instead of throwing. With no options,
     * Files.newOutputStream creates or truncates the file. The caller must close the returned
     * writer.
     */
    public static BufferedWriter createBufferedWriter(File file, Charset charset, OpenOption... options) throws IOException
    {
        CharsetEncoder encoder = charset.newEncoder();
        encoder.onMalformedInput(CodingErrorAction.REPLACE);
        encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        encoder.reset();
        Writer writer = new OutputStreamWriter(Files.newOutputStream(file.toPath(), options), encoder);
        return new BufferedWriter(writer);
    }

    /**
     * Reads with a decoder that turns malformed or unmappable bytes into U+FFFD instead of
     * failing; the caller must close the returned reader.
     */
    public static BufferedReader createBufferedReader(File file, Charset charset) throws IOException
    {
        CharsetDecoder decoder = charset.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        decoder.reset();
        Reader reader = new InputStreamReader(java.nio.file.Files.newInputStream(file.toPath()), decoder);
        return new BufferedReader(reader);
    }

    /**
     * Reads the whole stream into memory and decodes it with charset. The stream is not closed
     * here.
     */
    public static String readString(InputStream is, Charset charset) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[512]; // small buffer
        while (true)
        {
            int n = TngUtilities.readBufferFull(is, buffer);
            if (n < 0)
                break;
            bos.write(buffer, 0, n);
        }
        return bos.toString(charset.name());
    }

    /**
     * Reads bytes from the input stream one at a time until the buffer is
     * full or the stream ends. At the end of the stream fewer bytes than the
     * buffer length may be returned.
     *
     * @param is Input Stream
     * @param buffer buffer for read data
     * @return number of readed bytes in buffer positions 0..returned ; on end
     * of stream returns -1 (nothing readed)
     * @throws java.lang.Exception if the buffer length is zero or reading fails
     */
    public static int readBufferFull(InputStream is, byte[] buffer) throws Exception
    {
        // Reading one byte at a time keeps filling until the buffer is full;
        // InputStream.read(byte[]) may return after fewer bytes.
        int len = buffer.length;
        if (len == 0)
            throw new Exception(Nat.nox("Buffer length is zero"));

        // A stream already at its end gives -1 before anything is stored, and readString uses that
        // as its signal to stop.
        int byteRead = is.read();
        if (byteRead == -1)
            return -1;

        int readed = 0;
        buffer[readed++] = (byte) byteRead;

        while (readed < len)
        {
            byteRead = is.read();

            if (byteRead == -1)
                break;

            buffer[readed++] = (byte) byteRead;
        }

        return readed;
    }
}
