/*
 * Builds a signed sales record as a SOAP request, posts it over HTTPS and returns the reply
 * wrapped in EetResponse. First setCertificate loads the RSA key, the X509 certificate and the
 * trust store from directory "etrzby". Then setDic_popl, setId_provoz, setRezimOnline, setUrl and
 * setTimeoutConnection set the context. initDataAndCreatePkpAndBkp starts a new record and
 * computes PKP and BKP, and the setData_ methods add optional fields. send fills three classpath
 * templates from the shared data map, logs the request and the response, and parses the reply.
 */
package kasa.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.bind.DatatypeConverter;

import kasa.library.Nat;
import kasa.library.TngLogFile;
import kasa.library.TngUtilities;

public class Eet
{
    public static final int DEF_PROVOZOVNA = 1;
    public static final String DEF_ICDPH   = "CZ1212121218";
    public static final String DEF_CERTIFIKAT = "EET_CA1_Playground-CZ1212121218";
    public static final String DEF_URL = "https://pg.eet.cz:443/eet/services/EETServiceSOAP/v3";
    public static final String DEF_HESLO = "eet";
    public static final int DEF_CAKANIE_SEKUNDY = 3;

    
    /**
     * Returns a new array on each call; the first entry equals DEF_URL.
     */
    public static String[] getUrls()
    {
        return new String[]
        {
            "https://pg.eet.cz:443/eet/services/EETServiceSOAP/v3",
            "https://prod.eet.cz:443/eet/services/EETServiceSOAP/v3"
        };
    }
    
    
    private static final File DIR = new File("etrzby");
    /**
     * Names are resolved against DIR, which is relative to the process working directory; the
     * returned names are meant for setCertificate, which appends ".p12" again.
     */
    public static String[] loadCertifications() 
    {
        FilenameFilter filter = (dir, name) ->
        {
            name = name.toLowerCase();
            // The extension test ignores case, and the length check rejects a bare ".p12" that
            // would trim to an empty name.
            return name.length() > 4 && name.endsWith(".p12");
        };
                
    	String[] files = DIR.list(filter);
    	// File.list returns null when DIR is missing or unreadable, so this yields an empty array
    	// instead.
    	if(files == null) files = new String[0];

    	for(int i = 0; i < files.length; i++)
    		files[i] = TngUtilities.strCutEnd(files[i], 4);

    	return files;
    }
    

    // ---- private ----

    // data
    private final HashMap<String, String> data = new HashMap<>();  // dáta požiadavky POST
    private String dic_popl;
    private String dic_poverujiciho;
    private String id_provoz;  // číslo prevádzky
    /**
     * Sent as "rezim": true gives "0" and false gives "1".
     */
    private boolean rezimOnline;

    /**
     * Dáta sa definujú metódami initDataAndCreatePkpAndBkp() a setData_XXX().
     */
    public String getPkp() { return data.get("pkp"); }
    public String getBkp() { return data.get("bkp"); }

    /**
     * Needs setCertificate first, because privateKey is used here, and dic_popl and id_provoz set
     * first, or the text "null" is signed. It clears the map, so any setData_ calls must come
     * after it.
     */
    public void initDataAndCreatePkpAndBkp(String pokladna, Date datum, String porad_cis, BigDecimal suma) throws Exception
    {
        String dat_trzby = formatDateSoap(datum);
        String celk_trzba = formatAmount(suma);

        data.clear();
        data.put("id_pokl", pokladna);
        data.put("dat_trzby", dat_trzby);
        data.put("porad_cis", porad_cis);
        data.put("celk_trzba", celk_trzba);

        // With the default values this looks like "CZ1212121218|1|P1|42|<dat_trzby>|100.00". It
        // uses the same formatted date and amount strings that go into the request.
        String forSigned = String.format("%s|%s|%s|%s|%s|%s",
                this.dic_popl,
                this.id_provoz,
                pokladna,
                porad_cis,
                dat_trzby,
                celk_trzba);

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(forSigned.getBytes(StandardCharsets.UTF_8));
        byte[] pkp_bytes = signature.sign();

        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // BKP is the SHA-1 digest of the PKP signature bytes, so it is 20 bytes long.
        byte[] bkp_bytes = md.digest(pkp_bytes);

        String pkp = formatPkp(pkp_bytes);
        String bkp = formatBkp(bkp_bytes);
        
        
        data.put("pkp", pkp);
        data.put("bkp", bkp);
    }

    /**
     * Each setter overwrites its key; amounts go through formatAmount like the total.
     */
    public void setData_prvni_zaslani(boolean value)      { data.put("prvni_zaslani", value ? "true" : "false"); }
    public void setData_overeni(boolean value)            { data.put("overeni", value ? "true" : "false"); }
    public void setData_zakl_nepodl_dph(BigDecimal value) { data.put("zakl_nepodl_dph", formatAmount(value)); }
    public void setData_zakl_dan1(BigDecimal value)       { data.put("zakl_dan1", formatAmount(value)); }
    public void setData_dan1(BigDecimal value)            { data.put("dan1", formatAmount(value)); }
    public void setData_zakl_dan2(BigDecimal value)       { data.put("zakl_dan2", formatAmount(value)); }
    public void setData_dan2(BigDecimal value)            { data.put("dan2", formatAmount(value)); }
    public void setData_zakl_dan3(BigDecimal value)       { data.put("zakl_dan3", formatAmount(value)); }
    public void setData_dan3(BigDecimal value)            { data.put("dan3", formatAmount(value)); }
    public void setData_cest_sluz(BigDecimal value)       { data.put("cest_sluz", formatAmount(value)); }
    public void setData_pouzit_zboz1(BigDecimal value)    { data.put("pouzit_zboz1", formatAmount(value)); }
    public void setData_pouzit_zboz2(BigDecimal value)    { data.put("pouzit_zboz2", formatAmount(value)); }
    public void setData_pouzit_zboz3(BigDecimal value)    { data.put("pouzit_zboz3", formatAmount(value)); }
    public void setData_urceno_cerp_zuct(BigDecimal value) { data.put("urceno_cerp_zuct", formatAmount(value)); }
    public void setData_cerp_zuct(BigDecimal value)       { data.put("cerp_zuct", formatAmount(value)); }
    



    /**
     * Order matters here. The body is filled first, then its SHA-256 digest and the body itself go
     * into the map for the signature template. The filled signature block is signed, and only then
     * is the outer request filled. Each call adds a fresh message UUID and send time to the same
     * map.
     */
    private String createRequest(Date now) throws Exception
    {
        data.put("uuid_zpravy", UUID.randomUUID().toString());
        data.put("dat_odesl", formatDateSoap(now));
        data.put("dic_popl", this.dic_popl);
        data.put("dic_poverujiciho", this.dic_poverujiciho);
        data.put("id_provoz", this.id_provoz);
        data.put("rezim", rezimOnline ? "0" : "1");
        data.put("certb64", this.certificateBase64);

        String templateBody = loadTemplate("body.template");
        String templateSignature = loadTemplate("signature.template");
        String templateRequest = loadTemplate("request.template");

        // The digest is taken over the exact filled text, so any change to the body template's
        // bytes, even whitespace, changes the digest.
        templateBody = fillTemplate(templateBody);

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digestRaw = md.digest(templateBody.getBytes(StandardCharsets.UTF_8));
        String digest = DatatypeConverter.printBase64Binary(digestRaw);

        data.put("soap:Body", templateBody);
        data.put("digest", digest);

        templateSignature = fillTemplate(templateSignature);
        Signature signatureEngine = Signature.getInstance("SHA256withRSA");
        signatureEngine.initSign(privateKey);
        signatureEngine.update(templateSignature.getBytes(StandardCharsets.UTF_8));
        byte[] signatureRaw = signatureEngine.sign();
        String signature = DatatypeConverter.printBase64Binary(signatureRaw);
        data.put("signature", signature);


        templateRequest = fillTemplate(templateRequest);
        return templateRequest;
    }


    /**
     * Replaces "${name}" with the map value and " @{name}" with ` name="value"`. A null value
     * drops the whole placeholder, including the attribute's leading space. For example, "
     * @{overeni}" becomes ` overeni="true"` when that value is set, and nothing when it is not.
     */
    private String fillTemplate(String template) throws Exception
    {
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < template.length(); i++)
        {
            char c = template.charAt(i);
            if(template.startsWith("${", i) || template.startsWith(" @{", i))
            {
                int p = template.indexOf('}', i + 2);
                // An opening marker with no later '}' aborts the whole fill.
                if(p < 0) throw new Exception(Nat.nox("Nenájdený koniec premennej"));
                boolean attribute = c == ' ';
                // Skips the leading space so that i + 2 lands just after the '{' in both forms.
                if(attribute) i++;
                String name = template.substring(i + 2, p);
                // The loop's i++ then moves past the closing '}'.
                i = p;
                String value = data.get(name);
                if(value != null)
                {
                    if(attribute)
                        value = String.format(" %s=\"%s\"", name, value);

                    result.append(value);
                }
            }
            else
                result.append(c);
        }

        return result.toString();
    }


    public void setDic_popl(String value) { this.dic_popl = value; }
    public void setDic_poverujiciho(String value) { this.dic_poverujiciho = value; }
    /**
     * Stored as a decimal string, because it is both signed and inserted as text.
     */
    public void setId_provoz(int value) { this.id_provoz = Integer.toString(value); }
    public String getId_provoz() { return this.id_provoz; }
    public void setRezimOnline(boolean value) { this.rezimOnline = value; }



    // ---- odosielanie požiadavky POST ----

    private URL url;
    /**
     * Passed to setConnectTimeout; the default 0 means an infinite wait for HttpURLConnection.
     */
    private int timeoutConnectionMs;

    public void setUrl(String serviceUrl) throws Exception { url = new URL(serviceUrl); }
    public void setTimeoutConnection(int timeoutMs) { this.timeoutConnectionMs = timeoutMs; }


    // ---- certifikát

    private PrivateKey privateKey;
    private String certificateBase64;
    private KeyStore keyStoreJks;

    
    /**
     * The key and certificate are cleared first, so a failed load leaves no stale key. The first
     * alias holding both an X509 certificate and an RSA private key wins, and one password opens
     * both the store and the key. The trust store is loaded only after a key is found.
     */
    public void setCertificate(String name, String password) throws Exception  // 'name' je názov *.p12 súboru bez prípony
    {
        privateKey = null; certificateBase64 = null;
        File fileP12 = new File(DIR, name + ".p12");
        char[] pswd = password.toCharArray();
                
        KeyStore ks = loadKeyStore("PKCS12", fileP12, pswd);

        Enumeration<String> aliases = ks.aliases();
        while(aliases.hasMoreElements())
        {
            String alias = aliases.nextElement();
            Certificate c = ks.getCertificate(alias);
            Key k = ks.getKey(alias, pswd);

            if((c instanceof X509Certificate) && (k instanceof RSAPrivateKey))
            {
                privateKey = (PrivateKey)k;
                X509Certificate certificate = (X509Certificate)c;
                certificateBase64 = DatatypeConverter.printBase64Binary(certificate.getEncoded());
                break;
            }
        }

        if(privateKey == null)
            throw new Exception(Nat.x("V súbore %1 nenájdený KEY certifikátu X509", fileP12.getAbsolutePath()));

        // createConnection uses this store as the only trust source for the TLS connection.
        keyStoreJks = loadKeyStore("JKS", new File(DIR, "eet-trust.jks"), "eeteet".toCharArray());
    }



    /**
     * The connection is built fresh for each request and is always disconnected in the finally
     * block.
     */
    private String sendRequest(String request) throws Exception
    {
        HttpURLConnection con = null;
        try  {
            byte[] content = request.getBytes(StandardCharsets.UTF_8);

            con = createConnection();
            con.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            // The length is the UTF-8 byte count, not the character count of the string.
            con.setRequestProperty("Content-Length", String.format("%d", content.length));
            con.setRequestProperty("SOAPAction", "http://fs.mfcr.cz/eet/OdeslaniTrzby");
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setConnectTimeout(timeoutConnectionMs);
            // The read timeout is fixed at 10 seconds and does not depend on setTimeoutConnection.
            con.setReadTimeout(10000);

            OutputStream os = con.getOutputStream();
            os.write(content);
            os.flush();
            os.close();

            // For an HTTP error status, getInputStream throws an IOException, so the error body is
            // not returned.
            InputStream is = con.getInputStream();
            return TngUtilities.readString(is, StandardCharsets.UTF_8);
        }
        finally {
            closeSafe(con);
        }
    }

    /**
     * Only HTTPS URLs are accepted, so setUrl must be called before this. The TLSv1.2 context gets
     * no key managers, so no client certificate is offered at the TLS level. If setCertificate was
     * never called, keyStoreJks is null and TrustManagerFactory falls back to the JVM default
     * trust store.
     */
    private HttpURLConnection createConnection() throws Exception
    {
        URLConnection con = url.openConnection();
        if (!(con instanceof HttpsURLConnection))
            throw new Exception(Nat.x("Neočakávaný protokol pre URL %1", url.toString()));

        HttpsURLConnection conssl = (HttpsURLConnection)con;

        SSLContext sslCtx = SSLContext.getInstance("TLSv1.2");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(keyStoreJks);

        sslCtx.init(null, tmf.getTrustManagers(), null);

        SSLSocketFactory sslSocketFactory = sslCtx.getSocketFactory();

        conssl.setSSLSocketFactory(sslSocketFactory);

        return conssl;
    }

    private String loadTemplate(String templateName) throws Exception
    {
        // The path is relative to this class's package on the classpath.
        InputStream is = getClass().getResourceAsStream("eet_templates/" + templateName);
        return TngUtilities.readString(is, StandardCharsets.UTF_8);
    }

    /**
     * The file is checked first so that a missing certificate gives a message naming its absolute
     * path; the stream is closed on both success and failure.
     */
    private KeyStore loadKeyStore(String type, File file, char[] pswd) throws Exception
    {
        if (!file.isFile())
            throw new Exception(Nat.x("Nenájdený súbor certifikátu %1", file.getAbsolutePath()));

        FileInputStream is = null;
        try
        {
            is = new FileInputStream(file);
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(is, pswd);

            return ks;
        }
        finally
        {
            TngUtilities.closeSafe(is);
        }
    }
    
    private String formatPkp(byte[] pkp_bytes) { return DatatypeConverter.printBase64Binary(pkp_bytes); }

    /**
     * Writes uppercase hex with a hyphen after every 4 bytes, so 20 SHA-1 bytes become 5 groups of
     * 8 characters, 44 characters in all. For example, bytes 0x0A 0xFF give "0AFF".
     */
    private String formatBkp(byte[] bkp_bytes)
    {
        StringBuilder bkp = new StringBuilder();
        for (int i = 0; i < bkp_bytes.length; i++)
        {
            if (i != 0 && (i % 4) == 0) bkp.append('-');
            bkp.append(String.format("%02X", bkp_bytes[i]));
        }

        return bkp.toString();
    }
    /**
     * XXX prints the offset as "+01:00" style, or "Z" for UTC, using the JVM default time zone.
     */
    private static final SimpleDateFormat sdfDateSoap = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static String formatDateSoap(Date date) { return sdfDateSoap.format(date); }
    /**
     * Rounds half up to two decimals: 12.345 becomes "12.35", 5 becomes "5.00" and -0.005 becomes
     * "-0.01".
     */
    private String formatAmount(BigDecimal amount) { return amount.setScale(2, RoundingMode.HALF_UP).toString(); }    
    

    /**
     * The request is logged under the caller's label before it is sent, so it is recorded even if
     * sending fails. Any failure is written to the log and rethrown unchanged, and the log is
     * always closed.
     */
    public EetResponse send(String label) throws Exception
    {
        TngLogFile log = new TngLogFile();
        try
        {
            log.setPureAppend(true);
            log.open("eet");
            
            Date now = new Date();
            
            String request = createRequest(now);
            log.writeLines(label, request);
                        
            String response = sendRequest(request);
            log.writeLines(Nat.nox("Odpoveď"), response);
            log.writeSeparator();
        
            EetResponse r = new EetResponse(response);
            return r;
        }    
        catch(Throwable e)
        {
            log.writeError(e);
            throw e;
        }
        finally
        {
            log.close();
        }
    }
    
    /**
     * Replaces any prepared record with a zero-amount test record marked for verification and as a
     * first submission, so data set earlier is lost.
     */
    public EetResponse checkConnection() throws Exception 
    {
        this.initDataAndCreatePkpAndBkp(Nat.nox("TEST"), new Date(), Nat.nox("Test pripojenia"), BigDecimal.ZERO);
        this.setData_overeni(true);
        this.setData_prvni_zaslani(true);
        return this.send(Nat.nox("Test pripojenia"));
    }

    /**
     * Exceptions from disconnect are swallowed so they cannot hide the result or exception of
     * sendRequest.
     */
    private void closeSafe(HttpURLConnection con)
    {
        if(con == null) return;
        try { con.disconnect(); } catch(Throwable e) { }
    }    
}
