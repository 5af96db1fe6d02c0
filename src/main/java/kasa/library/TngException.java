/*
 * An exception whose message joins the user text and an optional detail: message "A" with detail
 * "B" becomes "A\nB", and a null detail leaves the message alone.
 */
package kasa.library;

/**
 * Chyba s textom pre pouzivatela a podrobnostami.
 */
public class TngException extends Exception
{
    public TngException(String message)
    {
        this(message, null, null);
    }

    public TngException(String message, String detail)
    {
        this(message, detail, null);
    }

    public TngException(String message, String detail, Throwable cause)
    {
        super(detail == null ? message : message + "\n" + detail, cause);
    }
}
