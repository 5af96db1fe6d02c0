package kasa.library;

/**
 * Operacia bola prerusena pouzivatelom (nie je to chyba na zobrazenie).
 */
public class TngExceptionAbort extends TngException
{
    public TngExceptionAbort()
    {
        super(Nat.x("Operácia bola prerušená"));
    }
}
