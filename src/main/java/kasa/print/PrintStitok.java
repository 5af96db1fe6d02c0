/*
 * Prints a basket label with its code on the fiscal printer; it returns false if building the text
 * fails, otherwise the print call's result.
 */
package kasa.print;

import kasa.FiskalUtilities;
import kasa.library.DokladBuilder;
import kasa.library.Nat;
import kasa.swing.TngSwing;

/**
 * Štítok košíka s kódom na naskenovanie pri pokladni.
 */
public class PrintStitok
{
  public static boolean print(String barcode, String notice)
  {
    DokladBuilder doklad = new DokladBuilder();
    try
    {
      doklad.initializeWidthByFiskal();
      doklad.addCenter(Nat.x("KOŠÍK"));
      doklad.addSeparator();
      doklad.addCenter(barcode);
      // Only exactly 13 digits get the extra "<ean>" line; other codes print as text only.
      if (barcode.matches("\\d{13}")) doklad.addUnlimit("<ean>" + barcode);
      doklad.addSeparator();
      doklad.addText(notice);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
    return FiskalUtilities.fiskalPrintText(doklad.toString(), 4);
  }
}
