/*
 * Stand-in for the Czech EET receipt server ("Evidence tržeb", SOAP v3), the server behind kasa.device.Eet and
 * FiskalEtrzby. HTTPS (JDK HttpsServer) on 127.0.0.1 only.
 *
 * Start: java stubs/eet/EetServer.java [port] [dir]   (default 8443 and etrzby, 0 = any free port)
 * Prints "EetServer listening on https://127.0.0.1:PORT/eet/services/EETServiceSOAP/v3" when ready.
 * dir is the program's "etrzby" folder: at each start the server makes a new key (keytool of the JDK, certificate
 * for IP 127.0.0.1 / localhost) and puts its certificate into dir/eet-trust.jks (password eeteet, alias
 * eet-stand-in), the trust store kasa.device.Eet reads; if dir/EET_CA1_Playground-CZ1212121218.p12 is missing it
 * creates it (password "eet", RSA key, CN=CZ1212121218), as the playground certificate of the EET default settings.
 * Settings: Kasa/Fiskal/Etrzby EetUrl = the printed address (EetCertifikat, EetHeslo, EetDic as by default).
 *
 * Each request is checked as the real server does: XML signature of the body (digest and RSA-SHA256 signature with
 * the certificate in the message), PKP (signature of dic|provoz|pokladna|cislo|datum|suma) and BKP (SHA-1 of PKP).
 * Answer: Potvrzeni with a FIK (the same FIK again when the same BKP is resent), in verification mode Chyba kod 0,
 * on a check failure Chyba kod 4 (signature) or 5 (PKP/BKP); warning 1 when the DIČ differs from the certificate's.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EetServer
{
  static final String NS_EET = "http://fs.mfcr.cz/eet/schema/v3";
  static final String NS_WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
  static final String PATH = "/eet/services/EETServiceSOAP/v3";
  static final char[] PASS = "stand-in".toCharArray();

  /** Registered sales: BKP -> FIK */
  static final Map<String, String> fiks = new HashMap<>();

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
    File dir = new File(args.length > 1 ? args[1] : "etrzby");
    dir.mkdirs();
    Path tmp = Files.createTempDirectory("eet-stand-in");
    File serverKey = tmp.resolve("server.p12").toFile();
    keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", serverKey.getPath(), "-storepass", new String(PASS));
    File taxpayer = new File(dir, "EET_CA1_Playground-CZ1212121218.p12");
    if (!taxpayer.exists()) {
      // keytool wants 6 characters at least: made with ours, stored again with "eet"
      File t = tmp.resolve("taxpayer.p12").toFile();
      keytool("-genkeypair", "-alias", "CZ1212121218", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
              "-dname", "CN=CZ1212121218", "-storetype", "PKCS12", "-keystore", t.getPath(), "-storepass", new String(PASS));
      KeyStore src = KeyStore.getInstance("PKCS12"), dst = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(t)) {
        src.load(in, PASS);
      }
      dst.load(null, null);
      dst.setKeyEntry("CZ1212121218", src.getKey("CZ1212121218", PASS), "eet".toCharArray(), src.getCertificateChain("CZ1212121218"));
      try (FileOutputStream out = new FileOutputStream(taxpayer)) {
        dst.store(out, "eet".toCharArray());
      }
      Files.delete(t.toPath());
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(serverKey)) {
      ks.load(in, PASS);
    }
    File trust = new File(dir, "eet-trust.jks");
    KeyStore ts = KeyStore.getInstance("JKS");
    if (trust.exists())
      try (FileInputStream in = new FileInputStream(trust)) {
        ts.load(in, "eeteet".toCharArray());
      }
    else
      ts.load(null, null);
    ts.setCertificateEntry("eet-stand-in", ks.getCertificate("server"));
    try (FileOutputStream out = new FileOutputStream(trust)) {
      ts.store(out, "eeteet".toCharArray());
    }
    Files.delete(serverKey.toPath());
    Files.delete(tmp);

    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, PASS);
    SSLContext ssl = SSLContext.getInstance("TLSv1.2");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext(PATH, EetServer::handle);
    server.start();
    System.out.println("EetServer listening on https://127.0.0.1:" + server.getAddress().getPort() + PATH);
  }

  static void keytool(String... args) throws Exception
  {
    String[] cmd = new String[args.length + 1];
    cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    System.arraycopy(args, 0, cmd, 1, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0)
      throw new IllegalStateException("keytool: " + out);
  }

  static void handle(HttpExchange ex)
  {
    try (ex) {
      String answer;
      int status = 200;
      try {
        if (!"POST".equals(ex.getRequestMethod()))
          throw new IllegalArgumentException("POST expected");
        answer = process(ex.getRequestBody().readAllBytes());
      }
      catch (Exception e) {
        status = 500;
        answer = envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                          + "</faultstring></soapenv:Fault>");
      }
      byte[] b = answer.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
      ex.sendResponseHeaders(status, b.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(b);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  static String process(byte[] request) throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(request));
    Element hlavicka = first(doc, NS_EET, "Hlavicka"), data = first(doc, NS_EET, "Data");
    Element token = first(doc, "*", "BinarySecurityToken"), body = first(doc, "*", "Body");
    if (hlavicka == null || data == null || token == null || body == null)
      throw new IllegalArgumentException("Trzba, Hlavicka, Data or BinarySecurityToken missing");
    String uuid = hlavicka.getAttribute("uuid_zpravy");
    boolean verification = "true".equals(hlavicka.getAttribute("overeni"));
    String pkp = first(doc, NS_EET, "pkp").getTextContent().trim(), bkp = first(doc, NS_EET, "bkp").getTextContent().trim();
    // The certificate is taken from the message and only its key is used; its issuer is not
    // checked here, unlike the real EET server, which requires a certificate issued by its own
    // certification authority.
    X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509")
      .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(token.getTextContent().trim())));

    body.setIdAttributeNS(NS_WSU, "Id", true);
    DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), first(doc, XMLSignature.XMLNS, "Signature"));
    if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx))
      return answer(uuid, bkp, verification, null, 4, "Neplatny podpis SOAP zpravy", null);

    String signed = String.join("|", data.getAttribute("dic_popl"), data.getAttribute("id_provoz"), data.getAttribute("id_pokl"),
                                data.getAttribute("porad_cis"), data.getAttribute("dat_trzby"), data.getAttribute("celk_trzba"));
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initVerify(cert.getPublicKey());
    sig.update(signed.getBytes(StandardCharsets.UTF_8));
    byte[] pkpBytes = Base64.getDecoder().decode(pkp);
    StringBuilder b = new StringBuilder();
    byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(pkpBytes);
    for (int i = 0; i < sha1.length; i++)
      b.append(i > 0 && i % 4 == 0 ? "-" : "").append(String.format("%02X", sha1[i]));
    if (!sig.verify(pkpBytes) || !b.toString().equalsIgnoreCase(bkp))
      return answer(uuid, bkp, verification, null, 5, "Neplatny kontrolni bezpecnostni kod poplatnika (BKP)", null);

    String warning = cert.getSubjectX500Principal().getName().contains("CN=" + data.getAttribute("dic_popl")) ? null
                     : "DIC poplatnika v datove zprave se neshoduje s DIC v certifikatu";
    if (verification)
      return answer(uuid, bkp, true, null, 0, "Datova zprava evidovana v overovacim modu", warning);
    String fik;
    synchronized (fiks) {
      fik = fiks.computeIfAbsent(bkp.toUpperCase(), k -> UUID.randomUUID() + "-ff");
    }
    System.out.println("sale " + data.getAttribute("id_pokl") + "/" + data.getAttribute("porad_cis") + " "
                       + data.getAttribute("celk_trzba") + " BKP " + bkp + " FIK " + fik);
    return answer(uuid, bkp, false, fik, -100, null, warning);
  }

  /** eet:Odpoved with a FIK, or with an error (code > -100) */
  static String answer(String uuid, String bkp, boolean test, String fik, int code, String error, String warning)
  {
    String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
    StringBuilder r = new StringBuilder("<eet:Odpoved xmlns:eet=\"" + NS_EET + "\">");
    r.append("<eet:Hlavicka uuid_zpravy=\"").append(esc(uuid)).append("\" bkp=\"").append(esc(bkp)).append("\" ")
      .append(fik != null ? "dat_prij" : "dat_odmit").append("=\"").append(now).append("\"/>");
    if (fik != null)
      r.append("<eet:Potvrzeni fik=\"").append(fik).append("\" test=\"").append(test).append("\"/>");
    else
      r.append("<eet:Chyba kod=\"").append(code).append("\" test=\"").append(test).append("\">").append(esc(error)).append("</eet:Chyba>");
    if (warning != null)
      r.append("<eet:Varovani kod_varov=\"1\">").append(esc(warning)).append("</eet:Varovani>");
    return envelope(r.append("</eet:Odpoved>").toString());
  }

  static String envelope(String body)
  {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
           + "<soapenv:Header/><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
  }

  static Element first(Document doc, String ns, String name)
  {
    return (Element)doc.getElementsByTagNameNS(ns, name).item(0);
  }

  static String esc(String s)
  {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
