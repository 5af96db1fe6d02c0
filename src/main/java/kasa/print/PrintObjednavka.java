/*
 * Prints a received order as a text slip on the fiscal printer. createText writes the order header
 * fields and then fetches the order's lines from the central server through the order_view script,
 * filtered by the order's xx and sorted by R.xn. It adds each line with its quantity and, when
 * priced, its line total, then the grand total and the note. print shows any exception instead of
 * throwing it.
 */
package kasa.print;

import java.math.BigDecimal;
import java.util.HashMap;

import kasa.FiskalUtilities;
import kasa.KasaUtilities;
import kasa.library.DokladBuilder;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiSql;
import kasa.plugin.Objednavka;
import kasa.plugin.PckasaScript;
import kasa.swing.TngSwing;

/**
 * Tlač prijatej objednávky (OBP) s jej riadkami z centrály.
 */
public class PrintObjednavka
{
  public static void print(Objednavka objednavka, Api api)
  {
    try
    {
      String text = createText(objednavka, api);
      FiskalUtilities.fiskalPrintText(text, 4);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private static String createText(Objednavka o, Api api) throws Exception
  {
    DokladBuilder doklad = new DokladBuilder();
    doklad.initializeWidthByFiskal();
    doklad.addCenter(Nat.x("OBJEDNÁVKA %1", o.doklad));
    doklad.addLeft(Nat.x("Dátum: %1", TngUtilities.dateToStr(o.datum)));
    if (!TngUtilities.isEmpty(o.meno)) doklad.addLeft(Nat.x("Zákazník: %1", o.meno));
    if (!TngUtilities.isEmpty(o.telefon)) doklad.addLeft(Nat.x("Telefón: %1", o.telefon));
    if (!TngUtilities.isEmpty(o.firma)) doklad.addLeft(Nat.x("Firma: %1", TngUtilities.strExt(o.firma, ".", o.pobocka)));
    doklad.addLeft(Nat.x("Stav: %1", Objednavka.getRsstavNazov(o.rsstav)));
    doklad.addSeparator();

    // A one-element array lets the lambda accumulate the sum, since captured locals must be
    // effectively final.
    BigDecimal[] suma = {KasaUtilities.SUMA_ZERO};
    HashMap<String, String> parameters = PckasaScript.params("order_view", Filter.equals("R.xh", o.xx), "R.xn");
    ApiSql.select(api, parameters, (count, row, values) -> {
      // A missing quantity counts as zero.
      BigDecimal mn = KasaUtilities.nullToZero(values.getNumberCanNull("mn"));
      BigDecimal cena = values.getNumberCanNull("cenasdph");
      String nazov = TngUtilities.strExt(values.getStrCanNull("kod"), " ", values.getStrCanNull("nazov"));
      String right = TngUtilities.numberToString(mn) + " " + TngUtilities.nullToEmpty(values.getStrCanNull("mj"));
      // Lines without a price show only their quantity and add nothing to the computed sum.
      if (cena != null)
      {
        BigDecimal s = KasaUtilities.calcSumaItem(cena, mn);
        suma[0] = suma[0].add(s);
        right += " x " + TngUtilities.price(cena) + " = " + TngUtilities.price(s);
      }
      doklad.addDuo(nazov, right);
      String popis = values.getStrCanNull("popis");
      if (!TngUtilities.isEmpty(popis)) doklad.addText(popis);
    });

    doklad.addSeparator();
    // The stored order total wins; the sum of the priced lines is used only when o.suma is null.
    doklad.addDuo(Nat.x("SPOLU:"), TngUtilities.price(o.suma != null ? o.suma : suma[0]));
    if (!TngUtilities.isEmpty(o.poznamka))
    {
      doklad.addEmptyLine();
      doklad.addText(o.poznamka);
    }
    return doklad.toString();
  }
}
