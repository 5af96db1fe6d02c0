/*
 * Tests how a product's price is picked, using a temporary H2 database. openDb connects to that
 * database and creates the schema. cena inserts one tovceny price row for product T1 on each call.
 * The test then checks that findCena and the SQL join from createJoin choose the same row. Other
 * test classes also call openDb, so every JUnit temp directory gets a fresh schema.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.library.TngConnection;
import kasa.library.TngUtilities;

public class VoucherCenaTest
{
  /**
   * Connects to an H2 database kept under dir and creates the schema before returning, so callers
   * can insert rows right away. The caller owns the connection and must close it.
   */
  public static TngConnection openDb(Path dir) throws Exception
  {
    TngConnection c = new TngConnection("test");
    c.setHost("h2:" + dir);
    c.setService("kasa");
    c.setSchema("EKO");
    c.setUser("sa");
    c.setPassword("");
    c.connect();
    UpgradeSchema.createSchema(c);
    return c;
  }

  /**
   * The INSERT is built by joining strings, so no argument may contain a quote. A null firma or
   * akcia is written as SQL NULL. All rows share one validity range and rate 20. The price without
   * VAT is computed in SQL as cenaSd / 1.2, so 1.20 gives 1.00.
   */
  private static void cena(TngConnection c, String xx, char typ, String firma, String cenaSd, String akcia) throws Exception
  {
    c.exec("INSERT INTO tovceny(xx,kod,censkup,typceny,firma,datum_od,datum_do,cm_sdph,cm_bdph,sadzba_dph,zl_typ,akcia) VALUES('"
        + xx + "','T1','CEN','" + typ + "'," + (firma == null ? "NULL" : "'" + firma + "'")
        + ",DATE '2026-01-01',DATE '2099-12-31'," + cenaSd + "," + cenaSd + "/1.2,20,'B'," + (akcia == null ? "NULL" : "'" + akcia + "'") + ")");
  }

  @Test
  void cheapestPriceButCompanyPriceWins(@TempDir Path dir) throws Exception
  {
    TngConnection c = openDb(dir);
    c.exec("INSERT INTO tovary(xx,nazov,mj,sadzba_dph) VALUES('T1','Káva','ks',20)");
    cena(c, "C1", VoucherCena.TYPCENY_ZAKLAD, null, "1.20", null);
    cena(c, "C2", VoucherCena.TYPCENY_AKCIA, null, "1.00", "LETO");
    cena(c, "C3", VoucherCena.TYPCENY_FIRMA, "F1", "1.10", null);
    c.commit();
    Date den = TngUtilities.dateCreate(2026, 6, 1);

    // Without a company, the lowest price wins: the action row at 1.00 beats the base 1.20, and
    // its action code LETO comes with it. With company F1, the company price 1.10 wins even though
    // the action price is lower. A day before the rows' validity range gives null.
    VoucherCena bezFirmy = VoucherCena.findCena(c, "T1", "CEN", den, null, null);
    assertEquals(0, new BigDecimal("1.00").compareTo(bezFirmy.cenaSdph));
    assertEquals("LETO", bezFirmy.akcia);
    VoucherCena firma = VoucherCena.findCena(c, "T1", "CEN", den, "F1", null);
    assertEquals(0, new BigDecimal("1.10").compareTo(firma.cenaSdph));
    assertNull(VoucherCena.findCena(c, "T1", "CEN", TngUtilities.dateCreate(2025, 6, 1), null, null));

    // cenník (join) vyberie ten istý riadok ako findCena
    for (String f : new String[] {null, "F1"})
    {
      // The join exposes the chosen price under alias C. For each company choice, this query must
      // return the same cm_sdph as findCena did.
      Statement st = c.execStatement("SELECT C.cm_sdph FROM tovary T " + VoucherCena.createJoin("CEN", den, f, null) + " WHERE T.xx='T1'");
      ResultSet rs = st.getResultSet();
      rs.next();
      assertEquals(0, (f == null ? bezFirmy : firma).cenaSdph.compareTo(rs.getBigDecimal(1)));
      c.close(st);
    }
    c.close();
  }
}
