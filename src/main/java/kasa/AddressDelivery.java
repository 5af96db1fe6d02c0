/*
 * Holds a branch delivery address as public string fields. clear and copyFrom reset or overwrite
 * it field by field, and TngUtilities helpers render the name and address either on one line or as
 * lines appended to a caller's StringBuilder.
 */
package kasa;

import kasa.library.TngUtilities;

/**
 * Dodacia adresa pobočky firmy.
 */
public class AddressDelivery
{
  public String company;
  public String firstname;
  public String lastname;
  public String addr1;
  public String addr2;
  public String post;
  public String city;
  public String country;

  /**
   * Sets all eight fields to null so a reused instance carries nothing over.
   */
  public void clear()
  {
    company = null;
    firstname = null;
    lastname = null;
    addr1 = null;
    addr2 = null;
    post = null;
    city = null;
    country = null;
  }

  /**
   * Copies all eight references from z, which must not be null.
   */
  public void copyFrom(AddressDelivery z)
  {
    company = z.company;
    firstname = z.firstname;
    lastname = z.lastname;
    addr1 = z.addr1;
    addr2 = z.addr2;
    post = z.post;
    city = z.city;
    country = z.country;
  }

  private String getPerson()
  {
    return TngUtilities.strExt(firstname, " ", lastname);
  }

  /**
   * Joins the company and the person with ", " through strExt; the person part is first and last
   * name joined with a space.
   */
  public String getNameSingleLine()
  {
    return TngUtilities.strExt(company, ", ", getPerson());
  }

  public void formatName(StringBuilder h)
  {
    TngUtilities.appendLine(h, company);
    TngUtilities.appendLine(h, getPerson());
  }

  /**
   * Appends the street lines, then post code and city on one line, then the country. formatName is
   * a separate call, so the caller decides whether and where the name goes.
   */
  public void formatAddress(StringBuilder h)
  {
    TngUtilities.appendLine(h, addr1);
    TngUtilities.appendLine(h, addr2);
    TngUtilities.appendLine(h, TngUtilities.strExt(post, " ", city));
    TngUtilities.appendLine(h, country);
  }
}
