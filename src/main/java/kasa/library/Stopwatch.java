package kasa.library;

/**
 * Meranie casu od posledneho startu; nespustene stopky su "nekonecne dlho".
 */
public class Stopwatch
{
    private long startTime;
    private boolean started;

    public synchronized void start()
    {
        startTime = System.currentTimeMillis();
        started = true;
    }

    /** Zrusi start: dalsia kontrola casu bude hned kladna. */
    public synchronized void unstart()
    {
        started = false;
    }

    /** Cele minuty od startu; nespustene = Integer.MAX_VALUE. */
    public synchronized int getMinutes()
    {
        if (!started)
            return Integer.MAX_VALUE;
        return (int) ((System.currentTimeMillis() - startTime) / TngUtilities.MS_PER_MINUTE);
    }

    /** Ak od startu ubehlo aspon minutes minut (alebo nebol spusteny), spusti znova a vrati true. */
    public synchronized boolean overMinutesAndStart(int minutes)
    {
        if (getMinutes() < minutes)
            return false;
        start();
        return true;
    }
}
