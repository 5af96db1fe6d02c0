/*
 * Collects recipients, subject, text and attachments, then post() builds a Jakarta Mail session
 * from the TngSmtpServer settings and sends one multipart message. The setters and add methods
 * only fill fields; nothing contacts the server until post(). Attachment files and their mail
 * names live in two parallel lists that addFile always extends together, and post pairs them by
 * index.
 */
package kasa.library;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Odoslanie mailu s prilohami cez SMTP server (Jakarta Mail).
 */
public class TngSmtp
{
    private final TngSmtpServer server;
    private final List<String> recipients = new ArrayList<>();
    private final List<File> files = new ArrayList<>();
    private final List<String> fileNames = new ArrayList<>();
    private String subject;
    private String message;

    public TngSmtp(TngSmtpServer server)
    {
        this.server = server;
    }

    /** Adresati oddeleni ciarkou alebo bodkociarkou. */
    public void addRecipients(String list)
    {
        if (list == null)
            return;
        // Splits on commas or semicolons, trims each part and skips blank ones, so "a@x; ,b@y"
        // adds two recipients. Duplicates are kept.
        for (String r : list.split("[,;]"))
            if (!r.trim().isEmpty())
                recipients.add(r.trim());
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    /** Priloha s menom v maili. */
    public void addFile(File file, String nameInMail)
    {
        // Both lists grow together so the file at index i gets the name at index i in post.
        files.add(file);
        fileNames.add(nameInMail);
    }

    public void addFiles(List<File> list)
    {
        if (list == null)
            return;
        for (File f : list)
            addFile(f, f.getName());
    }

    /** Odosle mail. */
    public void post() throws Exception
    {
        // Checked before any session or message is built, so an empty recipient list fails without
        // contacting the server.
        if (recipients.isEmpty())
            throw new TngException(Nat.x("Nie je zadaný adresát mailu"));
        Properties p = new Properties();
        p.put("mail.smtp.host", server.host);
        p.put("mail.smtp.port", Integer.toString(server.port));
        // Connection timeout of 20 s and read timeout of 60 s, both in milliseconds.
        p.put("mail.smtp.connectiontimeout", "20000");
        p.put("mail.smtp.timeout", "60000");
        // Authentication is switched on only when a user name is set. In that case the
        // Authenticator below supplies user and password; otherwise the session gets no
        // authenticator.
        boolean auth = !TngUtilities.isEmpty(server.user);
        p.put("mail.smtp.auth", Boolean.toString(auth));
        if (server.starttls)
            p.put("mail.smtp.starttls.enable", "true");
        Session session = Session.getInstance(p, !auth ? null : new Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication(server.user, server.password);
            }
        });
        MimeMessage m = new MimeMessage(session);
        m.setFrom(new InternetAddress(server.from));
        for (String r : recipients)
            m.addRecipient(Message.RecipientType.TO, new InternetAddress(r));
        // Subject and body are encoded as UTF-8; a null message becomes an empty text part, which
        // is always the first part.
        m.setSubject(subject, "UTF-8");
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(message == null ? "" : message, "UTF-8");
        mp.addBodyPart(text);
        for (int i = 0; i < files.size(); i++)
        {
            MimeBodyPart a = new MimeBodyPart();
            a.attachFile(files.get(i));
            // attachFile takes its default name from the file; setFileName then replaces it with
            // the name given for the mail.
            a.setFileName(fileNames.get(i));
            mp.addBodyPart(a);
        }
        m.setContent(mp);
        m.setSentDate(new java.util.Date());
        try
        {
            Transport.send(m);
        }
        catch (Exception e)
        {
            // Only failures of Transport.send are wrapped with the server host. A bad address or
            // an unreadable attachment fails earlier and is thrown unchanged.
            throw new TngException(Nat.x("Mail nebol odoslaný cez server %1", server.host), TngUtilities.exceptionText(e), e);
        }
    }
}
