/*
 * Expects findBadAddress to return null for lists split by semicolons or commas. Otherwise it
 * returns a failing entry: one lacking @, one whose domain has no dot, or an empty one between
 * separators.
 */
package kasa.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PanelMailRecipeintsTest
{
  @Test
  void najdeNespravnuAdresuVZozname ()
  {
    assertNull(PanelMailRecipeints.findBadAddress("jan@firma.sk; eva.k@mail.firma.sk,x@y.cz"));
    assertEquals("jan.firma.sk", PanelMailRecipeints.findBadAddress("eva@firma.sk, jan.firma.sk"));
    assertEquals("a@b", PanelMailRecipeints.findBadAddress("a@b"));
    assertEquals("", PanelMailRecipeints.findBadAddress("a@b.sk;;c@d.sk"));
  }
}
