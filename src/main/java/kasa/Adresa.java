/*
 * Extends the headquarters address with contact and business identifiers. It renders any
 * combination of name, address, contact and business sections, chosen by Firma flag bits, into one
 * multi-line string.
 */
package kasa;

import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Adresa predajne (centrála, pobočka) z tabuľky ADRESA.
 */
public class Adresa extends AddressHeadquarters
{
  public String telefon;
  public String fax;
  public String email;
  public String ico;
  public String icdphs;
  public String dicdu;
  public String liehEvc;

  /**
   * Formátuje adresu podľa príznakov Firma.FMT_NAME, FMT_ADDRESS, FMT_CONTACT, FMT_BUSINESS.
   */
  public String format(int fmtFlags)
  {
    // Sections always come in the order name, address, contact, business, whatever the flag order.
    // For example, FMT_NAME|FMT_BUSINESS gives the name lines followed by the IČO and tax lines.
    StringBuilder h = new StringBuilder();
    if ((fmtFlags & Firma.FMT_NAME) != 0) formatName(h);
    if ((fmtFlags & Firma.FMT_ADDRESS) != 0) formatAddress(h);
    if ((fmtFlags & Firma.FMT_CONTACT) != 0)
    {
      if (!TngUtilities.isEmpty(telefon)) TngUtilities.appendLine(h, Nat.x("Tel.: %1", telefon));
      if (!TngUtilities.isEmpty(fax)) TngUtilities.appendLine(h, Nat.x("Fax: %1", fax));
      if (!TngUtilities.isEmpty(email)) TngUtilities.appendLine(h, Nat.x("Email: %1", email));
    }
    if ((fmtFlags & Firma.FMT_BUSINESS) != 0)
    {
      if (!TngUtilities.isEmpty(ico)) TngUtilities.appendLine(h, Nat.x("IČO: %1", ico));
      // The VAT id shown is whatever Firma.getIcdphDefault picks from icdphs; a null result omits
      // the line.
      String icdph = Firma.getIcdphDefault(icdphs);
      if (icdph != null) TngUtilities.appendLine(h, Nat.x("IČ DPH: %1", icdph));
      // The DIČ line is skipped whenever KasaUtilities.isCzech() is true, even if dicdu is filled.
      if (!TngUtilities.isEmpty(dicdu) && !KasaUtilities.isCzech()) TngUtilities.appendLine(h, Nat.x("DIČ: %1", dicdu));
      if (!TngUtilities.isEmpty(liehEvc)) TngUtilities.appendLine(h, Nat.x("EVČ liehu: %1", liehEvc));
    }
    return h.toString();
  }
}
