/*
 * Parses a SOAP reply from the EET v3 service in the constructor and exposes the results: bkp from
 * Hlavicka, fik from Potvrzeni, an error from Chyba and newline-joined warnings from Varovani
 * elements. Elements are looked up by namespace anywhere in the document, and the first match is
 * used. A reply without Odpoved throws, reporting the SOAP Fault text when one is present. Fields
 * that are not found stay null, and error stays false.
 */
package kasa.device;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kasa.library.Nat;

/**
 * Odpoved servera EET (SOAP, schema http://fs.mfcr.cz/eet/schema/v3): FIK, chyba alebo varovania
 */
public class EetResponse
{
  private static final String NS_EET = "http://fs.mfcr.cz/eet/schema/v3";

  public String fik;
  public String bkp;
  public String warnings; // Varovania oddelene novym riadkom, null ak nie su

  private boolean error;
  private int errorCode;
  private String errorText;

  public EetResponse(String response) throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    // Any document with a DOCTYPE declaration is rejected with a parse exception.
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));

    Element odpoved = first(doc, "Odpoved");
    if (odpoved == null) {
      // Fault is matched in any namespace; without one, the whole response text goes into the
      // message.
      NodeList fault = doc.getElementsByTagNameNS("*", "Fault");
      String text = (fault.getLength() > 0) ? fault.item(0).getTextContent().trim() : response;
      throw new Exception(Nat.x("Odpoveď EET neobsahuje element Odpoved: %1", text));
    }

    Element hlavicka = first(doc, "Hlavicka");
    if (hlavicka != null && hlavicka.hasAttribute("bkp")) bkp = hlavicka.getAttribute("bkp");

    Element potvrzeni = first(doc, "Potvrzeni");
    if (potvrzeni != null && potvrzeni.hasAttribute("fik")) fik = potvrzeni.getAttribute("fik");

    Element chyba = first(doc, "Chyba");
    if (chyba != null) {
      // A missing or non-numeric kod makes parseInt throw NumberFormatException, which fails the
      // whole constructor.
      errorCode = Integer.parseInt(chyba.getAttribute("kod").trim());
      errorText = chyba.getTextContent().trim();
      error = errorCode != 0; // 0 = uspesne spracovanie v overovacom mode
    }

    NodeList varovani = doc.getElementsByTagNameNS(NS_EET, "Varovani");
    StringBuilder w = new StringBuilder();
    for (int i = 0; i < varovani.getLength(); i++) {
      Element v = (Element)varovani.item(i);
      if (w.length() > 0) w.append('\n');
      // Each warning becomes "kod: text", so two warnings give for example "1: first\n5: second".
      w.append(v.getAttribute("kod_varov")).append(": ").append(v.getTextContent().trim());
    }
    if (w.length() > 0) warnings = w.toString();
  }

  private static Element first(Document doc, String name)
  {
    NodeList list = doc.getElementsByTagNameNS(NS_EET, name);
    return (list.getLength() == 0) ? null : (Element)list.item(0);
  }

  /** Server vratil chybu, trzba nebola zaevidovana */
  public boolean isError()
  {
    return error;
  }

  /** Chyba s kladnym kodom: opakovane odoslanie rovnakej spravy neuspeje; zaporny kod je docasna chyba */
  public boolean isErrorFatal()
  {
    // Returns false when no Chyba was parsed or its code was 0, because error stays false in both
    // cases.
    return error && errorCode > 0;
  }

  public String getError()
  {
    if (!error) return null;
    return Nat.x("Chyba EET %1: %2", errorCode, errorText);
  }

  public boolean hasWarnings()
  {
    return warnings != null;
  }
}
