/*
 * Tests the real config.ini and config.key in the working directory, backing files up into a
 * temporary folder and restoring them. One checks the decrypted password and a local H2
 * connection; the other checks that the password is unreadable without the key.
 */
package kasa.panel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.KasaUtilities;
import kasa.library.TngConnection;

class PanelConfigDbLocalTest
{
  @TempDir
  Path dir;

  @Test
  void configIniConnectsLocalH2() throws Exception
  {
    File ini = new File("config.ini");
    File backup = new File(dir.toFile(), "config.ini.bak");
    boolean existed = ini.exists();
    if (existed)
      Files.copy(ini.toPath(), backup.toPath());
    try {
      // The password is stored encrypted, so the assertion below checks that it comes back as
      // plain text.
      Files.write(ini.toPath(), ("[DATABASE]\r\nhost=h2:" + dir.toAbsolutePath() + "\r\nservice=kasa\r\nschema=eko\r\n"
          + "user=pokladna\r\npassword=" + KasaUtilities.encryptPassword("tajne") + "\r\n").getBytes(StandardCharsets.UTF_8));
      TngConnection connection = new TngConnection("Local session");
      PanelConfigDbLocal.setConnectionData(connection);
      assertEquals("tajne", connection.getPassword());
      connection.connect();
      try {
        assertEquals(1, connection.queryInt("SELECT 1 FROM dual"));
      } finally {
        connection.close();
      }
    } finally {
      // Restores the former config.ini, or deletes the test one if none existed.
      if (existed)
        Files.copy(backup.toPath(), ini.toPath(), StandardCopyOption.REPLACE_EXISTING);
      else
        ini.delete();
    }
  }


  @Test
  void passwordIsReadOnlyWithTheInstallationsKey() throws Exception
  {
    String crypted = KasaUtilities.encryptPassword("tajne");
    assertEquals("tajne", KasaUtilities.decryptPassword(crypted, "eko"));
    File key = new File("config.key");
    File backup = new File(dir.toFile(), "config.key.bak");
    Files.move(key.toPath(), backup.toPath());
    try {
      // Without the key the stored text cannot be read, and the given default is expected back.
      assertEquals("eko", KasaUtilities.decryptPassword(crypted, "eko"));
    } finally {
      // REPLACE_EXISTING lets this succeed even if a key file was created meanwhile.
      Files.move(backup.toPath(), key.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
