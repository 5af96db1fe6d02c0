/*
 * Wraps a PrinterText for kitchen orders. open fails unless a printer is set and its checkOpen
 * reports no error. print wraps the text to the printer width, prints each line and finishes with
 * a paper feed.
 */
package kasa.device;

import java.util.ArrayList;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Kuchynska tlaciaren: textova tlaciaren pre objednavky do kuchyne
 */
public class KitchenPrinter
{
  private PrinterText printer;

  public void setPrinter(PrinterText printer)
  {
    this.printer = printer;
  }

  public void open() throws Exception
  {
    if (printer == null) throw new Exception(Nat.nox("Printer is null"));
    Throwable t = printer.checkOpen();
    if (t != null) throw new Exception(Nat.x("Chyba inicializácie kuchynskej tlačiarne"), t);
  }

  public int getWidth()
  {
    return printer.getWidth();
  }

  /** Vytlaci text zalomeny na sirku tlaciarne a posunie papier */
  public synchronized void print(String text) throws Exception
  {
    List<String> lines = new ArrayList<String>();
    TngUtilities.strWrap(lines, text, printer.getWidth());
    try {
      // print is synchronized so that concurrent orders do not interleave lines; on any failure
      // the printer is closed and the error is rethrown wrapped.
      for (String line : lines) printer.printLine(line);
      printer.finish(true);
    } catch (Throwable e) {
      printer.close();
      throw new Exception(Nat.x("Chyba pri tlači na kuchynskú tlačiareň"), e);
    }
  }

  public void close()
  {
    if (printer != null) printer.close();
  }
}
