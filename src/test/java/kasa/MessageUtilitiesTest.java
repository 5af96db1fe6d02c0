/*
 * Checks which saved log messages count as unread: level 0 does not, level 2 does. Marking
 * messages as read clears the unread state, while every message stays loadable.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.library.TngConnection;

class MessageUtilitiesTest
{
  @Test
  void onlyWarningsAndErrorsCountAsUnreaded(@TempDir Path dir) throws Exception
  {
    TngConnection c = VoucherCenaTest.openDb(dir);
    KasaShare.connectionLocal = c;

    MessageUtilities.saveAndCommit("START", 0, "Spustenie programu", "PC Kasa", true);
    assertFalse(MessageUtilities.hasUnreaded());
    MessageUtilities.saveAndCommit("SYNC", 2, "Aktualizácia údajov", "chyba", false);
    assertTrue(MessageUtilities.hasUnreaded());
    assertEquals(2, MessageUtilities.loadMessages().size());
    // The two calls differ in their last argument, and exactly one of the saved rows is left
    // without an export mark.
    assertEquals(1, c.queryInt("SELECT COUNT(*) FROM pckasalog WHERE exportovane IS NULL"));
    MessageUtilities.setReaded();
    assertFalse(MessageUtilities.hasUnreaded());
    c.close();
  }
}
