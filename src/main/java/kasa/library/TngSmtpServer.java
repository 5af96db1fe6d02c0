package kasa.library;

/**
 * Nastavenie mailoveho servera pre odosielanie (SMTP).
 */
public class TngSmtpServer
{
    public String host;
    public int port = 25;
    /** Prihlasovacie meno; prazdne = bez prihlasenia. */
    public String user;
    public String password;
    /** Adresa odosielatela. */
    public String from;
    /** Sifrovanie STARTTLS. */
    public boolean starttls;
}
