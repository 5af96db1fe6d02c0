package kasa.device;

/**
 * Obsluha platobneho terminalu zo strany pokladnice: chyby, otazky, tlac a ukladanie potvrdeniek
 */
public interface TerminalHandler
{
  /** Zobrazi chybu operacie */
  void doError(Throwable e);

  /** Zobrazi chybove hlasenie terminalu */
  void doError(String error);

  /** Otazka obsluhe; vrati znak z keys podla zvolenej moznosti, 0 ak sa nevybralo nic */
  char doAsk(String question, String[] options, String keys, long timeEnds) throws Exception;

  /** Vytlaci potvrdenku; vrati null ak tlac prebehla, inak text chyby */
  String doPrint(String document, boolean feed);

  /** Okamzita tlac pocas transakcie (napr. doklad na overenie podpisu) */
  void doPrintImmediate(String document, long timeEnds) throws Exception;

  /** Ak je true, potvrdenka platby sa netlaci */
  boolean noPrintPay();

  /** Ulozi potvrdenku terminalu */
  void saveDocument(TerminalDocument document) throws Exception;
}
