/*
 * Records when the user last pressed a key or used the mouse, so other code can measure idle time
 * through secondsFromLast. open installs one global AWT listener that calls reset on every key,
 * mouse or wheel event, and close removes it. Both are synchronized, so the listener is never
 * registered twice.
 */
package kasa.library;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;

/**
 * Posledna aktivita pouzivatela (klavesnica, mys) v programe.
 */
public final class TngActivity
{
    /**
     * Volatile because AWT events write it on the event thread while other threads read it.
     */
    private static volatile long last = System.currentTimeMillis();
    private static AWTEventListener listener;

    private TngActivity()
    {
    }

    /** Zacne sledovat klavesnicu a mys. */
    public static synchronized void open()
    {
        // Resets even when the listener is already installed, so calling open again restarts the
        // idle count.
        reset();
        if (listener != null)
            return;
        listener = e -> reset();
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }

    public static synchronized void close()
    {
        if (listener == null)
            return;
        Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        listener = null;
    }

    /** Aktivita prave teraz. */
    public static void reset()
    {
        last = System.currentTimeMillis();
    }

    /** Sekundy od poslednej aktivity. */
    public static int secondsFromLast()
    {
        // Integer division truncates, so 2999 ms since the last event gives 2.
        return (int) ((System.currentTimeMillis() - last) / 1000L);
    }
}
