/*
 * Builds the SMTP and invoice-report settings the way the configuration panel applies them. It
 * then sends a cash invoice to a local SMTP server started from source, which saves each message
 * it receives as an .eml file, and parses that file to check the recipient, sender, subject and
 * attachment name. Shared static configuration is changed, so it is reset after each test.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import kasa.device.StandIn;
import kasa.library.TngPrmTree;
import kasa.panel.config.PanelConfigKasa;

/**
 * Hotovostna faktura odoslana mailom (VoucherSaver -> KasaUtilities) cez SMTP server z nastaveni (zastupca stubs/smtp).
 */
class SmtpStandInTest
{
  /**
   * KasaShare state is static, so the SMTP server, report file and head-office address are cleared
   * to keep them out of later tests.
   */
  @AfterEach
  void reset()
  {
    KasaShare.setSmtpServer(null);
    KasaShare.config.tlacFaReportFile = null;
    KasaShare.config.adresaCentrala = null;
  }

  @Test
  void invoiceMailIsDelivered(@TempDir Path dir) throws Exception
  {
    Path mail = dir.resolve("mail");
    // StandIn.start runs the given Java source with the mail folder as its argument; stub.port is
    // the port it listens on.
    try (StandIn stub = StandIn.start(null, "stubs/smtp/SmtpServer.java", mail.toString())) {
      // The report template uses ${...} placeholders for the invoice number and the supplier name.
      Path report = Files.writeString(dir.resolve("faktura.txt"), "FAKTURA ${Faktura}\n${DodavatelNazov}\n");
      TngPrmTree kasa = new TngPrmTree("Kasa");
      TngPrmTree settings = kasa.getSubParams(KasaShare.PARAMS_SETTINGS);
      settings.setString("SmtpHost", "127.0.0.1");
      settings.setInt("SmtpPort", stub.port);
      settings.setString("SmtpFrom", "kasa@example.sk");
      settings.setString("TlacFaReportFile", report.toString());
      PanelConfigKasa.apply(kasa.getSubParams(KasaShare.PARAMS_PREDAJNA), settings);
      // The head-office address supplies the supplier name for the report.
      KasaShare.config.adresaCentrala = new Adresa();
      KasaShare.config.adresaCentrala.nazov1 = "Predajna s.r.o.";
      Voucher v = new Voucher();
      v.faktura = "FA2026001";
      // For this invoice, vystup carries the recipient's e-mail address.
      v.vystup = "odberatel@example.cz";

      assertTrue(KasaUtilities.sendMailHotovostnaFaktura(v, true));

      File[] saved = mail.toFile().listFiles((d, n) -> n.endsWith(".eml"));
      assertEquals(1, saved.length);
      try (InputStream in = Files.newInputStream(saved[0].toPath())) {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), in);
        assertEquals("odberatel@example.cz", m.getAllRecipients()[0].toString());
        assertEquals("kasa@example.sk", m.getFrom()[0].toString());
        // The subject is built from a fixed heading plus the invoice number.
        assertEquals("HOTOVOSTNÍ FAKTURA FA2026001", m.getSubject());
        // The attachment name includes the invoice number.
        assertTrue(new String(Files.readAllBytes(saved[0].toPath())).contains("faktura_FA2026001.pdf"));
      }
    }
  }
}
