/*
 * Checks lottery tickets against a remote HTTP service and records their payout, with settings
 * held in public static fields that every call reads. verify and payout build a URL from the
 * prefix, organization, operator, action and ticket id, and sendAndReceive posts it with the key
 * in a header. analyse then reads the reply's id, status and prize using a small string scanner,
 * rejecting mismatched ids, non-valid statuses and prizes over the limit. payout also requires the
 * service's amount to equal the amount the caller passes in.
 */
package kasa.plugin;

import java.io.File;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngMsgException;
import kasa.swing.TngSwing;

public final class Nike
{
    public static final BigDecimal DEF_LIMIT = new BigDecimal("50.00");
    
    private static final String URL_PREFIX_REAL = "https://zreby.nike.sk/zreby/v1/";
    private static final String URL_PREFIX_TEST = "https://testzreby.nike.sk/zreby/v1/";
    /**
     * Timeouts are in milliseconds: 8 seconds to connect and 6 seconds to wait for data.
     */
    private static final int CONNECTION_TIMEOUT = 8000;
    private static final int READ_TIMEOUT = 6000;
    
    public static boolean enabled;
    public static String organization;
    public static String key;
    public static BigDecimal limit;
    public static boolean testMode;
    public static boolean logEnabled;
    /** Adresa služby z nastavení (napr. http://127.0.0.1:8092/zreby/v1/), prázdna = predvolená */
    public static String serverUrl;

    private Nike()
    {
    }   
    
    public static boolean isEnabled()
    {
        return enabled;
    }
    
    /**
     * Only shows warnings and does not disable the module, so both warnings can appear one after
     * the other.
     */
    public static void checkConfig()
    {
        // check if configuration is valid
        
        if (!enabled)
            return;

        if (organization == null || organization.isEmpty())
            TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul Žreby Niké, ale nie je nakonfigurovaný identifikátor organizácie"));
        
        if (key == null || key.isEmpty())
            TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul Žreby Niké, ale nie je nakonfigurovaný autorizačný kľúč"));        
    }
    
    /**
     * Uses its arguments rather than the static fields, so settings can be checked before they are
     * stored; any failure surfaces as the exception from sendAndReceive.
     */
    public static void testConnection(String organization, String key, boolean test, boolean logEnabled) throws Exception
    {
        URL url = new URL(getUrlPrefix(test) + organization + "/test_connection/zreb/0");
        sendAndReceive(url, key, logEnabled);
    }
    
    public static BigDecimal verify(String operator, String id) throws Exception
    {
        // kontrola vyhernosti zrebu u Nike

        if (id.length() > 16)
            throw new Exception(Nat.x("Čiarový kód %1 nie je výherný kód žrebu Niké", id));
        
    	URL url = new URL(getUrlPrefix(testMode) + organization + "/" + operator + "/zreb/" + id);
        
        String json = sendAndReceive(url, key, logEnabled);
     
        BigDecimal prize = analyse(json, id);
        return prize;
    }

    public static void payout(String operator, String id, BigDecimal prize) throws Exception
    {   
        // pokus o vyplatenie vyhry zrebu
        
    	URL url = new URL(getUrlPrefix(testMode) + organization + "/" + operator + "/vypzreb/" + id);
        
        String json = sendAndReceive(url, key, logEnabled);
     
        BigDecimal prizeAnswer = analyse(json, id);
        
        // compareTo ignores scale, so 5.0 and 5.00 count as equal; a different amount rejects the
        // payout after the request was already sent.
        if (prizeAnswer.compareTo(prize) != 0)
            throw new Exception(Nat.x("Suma výhry žrebu Niké %1 je %2 a nie %3", id, TngUtilities.price(prizeAnswer), TngUtilities.price(prize)));
    }

    /**
     * Returns the raw reply body; every failure, including the TngMsgException from resolveError,
     * is rethrown as one generic Exception whose cause is the original.
     */
    private static String sendAndReceive(URL url, String key, boolean logEnabled) throws Exception
    {
        File logfile = null;
        HttpURLConnection con = null;
        
        try
        {
            // When logging is off logfile stays null and each log call does nothing.
            if (logEnabled)
                logfile = TngUtilities.getFileLogYYYYMM(new File("log"), "nike", null);
            
            // Headers, method and timeouts must be set before getResponseCode opens the
            // connection, since HttpURLConnection rejects changes after connecting.
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("X-nike-app-key", key);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoOutput(true);
            
            con.setConnectTimeout(CONNECTION_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            
            log(logfile, url.toString());
            
            // getResponseCode performs the request; any status other than 200 ends in
            // resolveError, which always throws.
            if (con.getResponseCode() != 200)
                resolveError(con);
            
            String response = TngUtilities.readString(con.getInputStream(), StandardCharsets.UTF_8);
            log(logfile, response);
            return response;
        }
        catch (Throwable e)
        {
            log(logfile, TngUtilities.exceptionText(e));
            throw new Exception(Nat.x("Došlo k chybe pri komunikácii so serverom Niké"), e);
        }
        finally
        {
            // Runs on both paths, so the connection is released whether a reply was read or not.
            closeSafe(con);
        }
    }

    private static void log(File logfile, String text)
    {
        if (logfile == null)
            return;
        
        String h = TngUtilities.dateTimeToStr(System.currentTimeMillis()) + " " + text + "\n";
        TngUtilities.strAppendToFileSilent(logfile, h);
    }
    
    /**
     * Only 403, 404 and 500 get an extra explanation line; other codes give just "HTTP error" and
     * the number.
     */
    private static void resolveError(HttpURLConnection con) throws Exception
    {
        int respCode = con.getResponseCode();
        String error = Nat.x("HTTP error %1", respCode);
        
        String detail = null;
        
        if (respCode == 403)
            detail = Nat.x("Neautorizovaná požiadavka, nesprávny identifikátor organizácie alebo nesprávny autorizačný kľúč");
        else if (respCode == 404)        
            detail = Nat.x("Chybná URL");
        else if (respCode == 500)
            detail = Nat.x("Chyba na serveri Niké, je potrebné upozorniť servisného technika Niké");
        
        if (detail != null)
            error = error + "\n" + detail;
        
        throw new TngMsgException(error);
    }
    
    /**
     * Swallows failures so that a disconnect error in the finally block cannot replace the
     * exception already being thrown.
     */
    private static void closeSafe(HttpURLConnection con)
    {
        if (con == null)
            return;

        try
        {
            con.disconnect();
        }
        catch (Throwable e)
        {
        }
    }
    
    /**
     * Returns the prize only when the reply's id equals the requested id and its status is
     * "valid". "checked" and "aboveLimit" have their own messages, and any other status, including
     * a missing one, is reported as a non-winning ticket.
     */
    private static BigDecimal analyse(String json, String id) throws Exception
    {
        String answerId = getJsonValue(json, "id");
        
        if (!id.equals(answerId))
            throw new TngMsgException(Nat.x("Server Niké vrátil ID žrebu %1, očakávalo sa %2", answerId, id));

        BigDecimal prize;
        
        String answerStatus = getJsonValue(json, "status");
        
        if ("checked".equals(answerStatus))
            throw new TngMsgException(Nat.x("Výherný žreb Niké %1 už bol vyplatený", id));
        else if ("aboveLimit".equals(answerStatus))
            throw new TngMsgException(Nat.x("Výhra žrebu Niké %1 je vysoká, nie je možné ju vyplatiť v tejto predajni", id));
        else if (!"valid".equals(answerStatus))
            throw new TngMsgException(Nat.x("Žreb Niké %1 je nevýherný", id));
        else
        {
            String answerPrice = getJsonValue(json, "prize");
            
            prize = TngUtilities.stringToNumber(answerPrice);

            if (prize == null)
                throw new TngMsgException(Nat.x("Server Niké vrátil chybnú sumu výhry %1", answerPrice));
            
            // The prize is cut to two decimals before the limit check.
            prize = TngUtilities.shrinkDecimals(prize, 2);
            
            // A null limit means no cap; with a limit of 50.00, a prize of 50.00 passes and 50.01
            // is rejected.
            if (limit != null && limit.compareTo(prize) < 0)
                throw new TngMsgException(Nat.x("Výhra %1 žrebu Niké %2 je nad limit, nie je možné ju vyplatiť v tejto predajni", TngUtilities.price(prize), id));
        }
        
        return prize;
    }
    
    /**
     * Matches the first occurrence of the quoted name and returns only a quoted string value. For
     * {"id": "123"} and name id, the name ends at index 5, ':' gives 6, the space is skipped and
     * the quote gives 8, the closing quote is at 11, and the result is "123". Unquoted values such
     * as numbers return null.
     */
    private static String getJsonValue(String json, String name)
    {
        String find = "\"" + name + "\"";
        int p = json.indexOf(find);
        if (p < 0)
            return null;
    
        p += find.length();
        p = findNextChar(json, p, ':');
        if (p < 0)
            return null;
        
        p = findNextChar(json, p, '\"');
        if (p < 0)
            return null;
        
        int e = json.indexOf('\"', p);
        if (e < 0)
            return null;
        
        return json.substring(p, e);
    }
    
    /**
     * Returns the index just after findChar, skipping only spaces, tabs and line breaks, and -1 on
     * any other character; the loop never examines the final character of text.
     */
    private static int findNextChar(String text, int from, char findChar)
    {
        for (int i = from; (i < text.length() - 1); i++)
        {
            char c = text.charAt(i);
            
            if (c == findChar)
                return i + 1;
            
            if (c != ' ' && c != '\r' && c != '\n' && c != '\t')
                return -1; // breaks after invalid char
        }
        
        return -1;
    }

    private static String getUrlPrefix(boolean test)
    {
        // A non-empty configured address overrides both built-in prefixes and ignores the test
        // flag.
        if (serverUrl != null && !serverUrl.isEmpty()) return serverUrl;
        return test ? URL_PREFIX_TEST : URL_PREFIX_REAL; 
    }    
}
