/*
 * Checks cashier access rights parsed from a comma-separated list, the two built-in cashiers None
 * and Anybody, and lookups of cashiers in the database by card, login and code.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.library.TngConnection;

class PokladnikTest
{
  @Test
  void rights()
  {
    // Spaces after commas in the rights list must not stop STORNO from being recognised.
    Pokladnik predavac = new Pokladnik("EVA", null, "x", "PREDAJ, STORNO");
    assertTrue(predavac.hasAccess(Pokladnik.PRAVO_STORNO));
    assertFalse(predavac.hasAccess(Pokladnik.PRAVO_CENA));
    // MANAZER alone is expected to grant the end-of-shift right as well.
    assertTrue(new Pokladnik("JAN", null, "x", "MANAZER").hasAccess(Pokladnik.PRAVO_KONIEC));
    assertFalse(Pokladnik.None().hasAccess(Pokladnik.PRAVO_PREDAJ));
    // Anybody can sell but holds no manager right and does not count as a real cashier.
    assertTrue(Pokladnik.Anybody().hasAccess(Pokladnik.PRAVO_PREDAJ));
    assertFalse(Pokladnik.Anybody().hasAccess(Pokladnik.PRAVO_MANAZER));
    assertFalse(Pokladnik.Anybody().isSomebody());
  }

  @Test
  void loadFromDatabase(@TempDir Path dir) throws Exception
  {
    TngConnection c = VoucherCenaTest.openDb(dir);
    c.exec("INSERT INTO pokladnici(xx,meno,heslo,karta,prava) VALUES('EVA','Eva Nová','123','K77','PREDAJ')");
    c.commit();
    // The display name is preferred over the login when a name is stored.
    assertEquals("Eva Nová", Pokladnik.findByKarta(c, "K77").getNameOrLogin());
    // The lowercase login still finds the uppercase row, so the login lookup ignores case.
    Pokladnik p = Pokladnik.loadByLogin(c, "eva");
    assertEquals("123", p.heslo);
    assertTrue(p.hasAccess(Pokladnik.PRAVO_PREDAJ));
    assertNull(Pokladnik.findByKod(c, "JAN"));
    c.close();
  }
}
