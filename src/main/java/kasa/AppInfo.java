/*
 * Holds the application's identity constants: title, version and build stamp, display strings
 * composed from them, a separate API version, and the name of the schema template.
 */
package kasa;

import kasa.library.dm.Version;

public final class AppInfo {

    // tu staci upravovat 3 konstanty
    public static final String APPLICATION_TITLE = "PC Kasa";
    public static final Version VERSION = new Version("25.02");
    public static final String BUILD = "29.04.2025 12:46";

    // tieto nemenit
    public static final String APPLICATION_VERSION = APPLICATION_TITLE + ' ' + VERSION;
    public static final String APPLICATION_FULL = APPLICATION_TITLE + ' ' + VERSION + " (build " + BUILD + ')';
    public static final Version API_VERSION = new Version("22.01");
    // template schemy
    public static final String SCHEMA_TEMPLATE = "EKO";
}
