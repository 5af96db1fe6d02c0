/*
 * Parses reply envelopes with EetResponse. envelope wraps the given elements in a fixed SOAP body
 * and Odpoved element. The tests check the fiscal code, the warnings, and how the error code sets
 * isError and isErrorFatal.
 */
package kasa.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EetResponseTest
{
  private static String envelope(String odpoved)
  {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soapenv:Body><eet:Odpoved xmlns:eet=\"http://fs.mfcr.cz/eet/schema/v3\">" + odpoved
        + "</eet:Odpoved></soapenv:Body></soapenv:Envelope>";
  }

  @Test
  void acceptedSaleGivesFikAndWarnings() throws Exception
  {
    EetResponse r = new EetResponse(envelope(
        "<eet:Hlavicka uuid_zpravy=\"u1\" bkp=\"01234567-89ABCDEF-01234567-89ABCDEF-01234567\" dat_prij=\"2016-08-05T00:30:12+02:00\"/>"
        + "<eet:Potvrzeni fik=\"b3309b52-7c87-4014-a496-4c7a53cf9125-ff\" test=\"true\"/>"
        + "<eet:Varovani kod_varov=\"1\">DIC poplatnika se neshoduje</eet:Varovani>"));

    // A Potvrzeni element gives the fik and no error. The warning text is collected in warnings.
    assertFalse(r.isError());
    assertEquals("b3309b52-7c87-4014-a496-4c7a53cf9125-ff", r.fik);
    assertTrue(r.hasWarnings());
    assertTrue(r.warnings.contains("DIC poplatnika"));
  }

  @Test
  void positiveErrorCodeIsFatalNegativeIsTemporary() throws Exception
  {
    EetResponse fatal = new EetResponse(envelope("<eet:Hlavicka uuid_zpravy=\"u1\"/><eet:Chyba kod=\"4\" test=\"true\">Neplatny podpis SOAP zpravy</eet:Chyba>"));
    EetResponse temporary = new EetResponse(envelope("<eet:Hlavicka uuid_zpravy=\"u1\"/><eet:Chyba kod=\"-1\">Docasna technicka chyba</eet:Chyba>"));

    // Code 4 is both an error and fatal: its text is returned by getError and no fik is set. Code
    // −1 is an error but not fatal.
    assertTrue(fatal.isError() && fatal.isErrorFatal());
    assertTrue(fatal.getError().contains("Neplatny podpis"));
    assertNull(fatal.fik);
    assertTrue(temporary.isError());
    assertFalse(temporary.isErrorFatal());
  }

  @Test
  void verificationModeCodeZeroIsNoError() throws Exception
  {
    EetResponse r = new EetResponse(envelope("<eet:Hlavicka uuid_zpravy=\"u1\"/><eet:Chyba kod=\"0\" test=\"true\">Datovou zpravu se podarilo zpracovat</eet:Chyba>"));

    // Code 0 counts as neither an error nor fatal, even though it arrives in a Chyba element.
    assertFalse(r.isError());
    assertFalse(r.isErrorFatal());
  }
}
