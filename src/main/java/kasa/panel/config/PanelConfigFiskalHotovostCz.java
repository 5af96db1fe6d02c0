/*
 * Settings for a print-only fiscal module: PanelConfigPrinter items plus supplier and mail.
 * initializeFiskal applies a saved tree to the module, falling back to the module's own defaults.
 */
package kasa.panel.config;

import kasa.KasaShare;
import kasa.device.FiskalHotovostCz;
import kasa.library.Nat;
import kasa.library.TngPrmTree;

/**
 * Nastavenie fiškálneho modulu Hotovosť ČR (tlačiareň, bez EET)
 */
public class PanelConfigFiskalHotovostCz extends PanelConfigPrinter
{
  public PanelConfigFiskalHotovostCz()
  {
    super(Nat.x("Fiškálny modul %1", FiskalHotovostCz.NAME), DEF_OUTPUT, ITEM_DODAVATEL, ITEM_MAIL);
    setOptimalSize();
  }


  /** Predvolený výstup tlačiarne */
  static final String DEF_OUTPUT = "+log/hotovost.txt";


  /** Nastaví fiškálny modul podľa p */
  public static void initializeFiskal(FiskalHotovostCz fiskal, TngPrmTree p)
  {
    // The Etržby dialog also uses DEF_OUTPUT as its printer default, so both modules fall back to
    // the same output.
    fiskal.setPrinter(createPrinter(p, DEF_OUTPUT));
    fiskal.setAccessorSmtpServer(KasaShare::getSmtpServer);
    fiskal.setDodavatel(p.getString("Dodavatel", FiskalHotovostCz.DEF_DODAVATEL));
    fiskal.setMailPossibility(p.getBoolean("Mail", FiskalHotovostCz.DEF_MAIL_POSSIBILITY));
  }
}
