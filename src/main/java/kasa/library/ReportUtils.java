/*
 * Lists the names of the print services known to the system, in lookup order, for choosing a
 * report printer.
 */
package kasa.library;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Pomocne funkcie pre tlac zostav.
 */
public final class ReportUtils
{
    private ReportUtils()
    {
    }

    /** Mena tlaciarni v systeme. */
    public static String[] getPrinters()
    {
        // Null flavor and attributes apply no filtering, and an empty array results when no
        // printer is installed.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        String[] names = new String[services.length];
        for (int i = 0; i < services.length; i++)
            names[i] = services[i].getName();
        return names;
    }
}
