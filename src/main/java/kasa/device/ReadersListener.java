package kasa.device;

/**
 * Okno, ktore spracuje kod nacitany skenerom ciarovych kodov alebo citackou kariet
 */
public interface ReadersListener
{
  /** isBarcode: true = ciarovy kod, false = kod karty */
  void codeReaded(String code, boolean isBarcode);
}
