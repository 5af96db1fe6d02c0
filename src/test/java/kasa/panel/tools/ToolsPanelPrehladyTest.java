/*
 * Seeds pckasadokh in a fresh database from VoucherCenaTest.openDb and checks the text
 * createPrehladDen makes for kasa K1 and one day. Besides the rows to be counted, it inserts one
 * flagged zmazany, one of kasa K2 and one of the day before, and none of these three may reach the
 * totals.
 */
package kasa.panel.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.VoucherCenaTest;
import kasa.library.TngConnection;

class ToolsPanelPrehladyTest {

    @Test
    void prehladDenSumsValidDocumentsOfRegisterAndDay(@TempDir Path dir) throws Exception {
        TngConnection c = VoucherCenaTest.openDb(dir);
        // Counted: A1 and A2 of type A give 10+5=15, and C1 of type C gives 20. Hotovosť is
        // p_hotovost 4+5+20=29, Banková karta is p_banka 6 (a NULL adds nothing), and Spolu is
        // 29+6=35.
        c.exec("INSERT INTO pckasadokh(xx,kasa,datum,typdokladu,suma,p_hotovost,p_banka) VALUES"
                + "('A1','K1',DATE '2026-12-10','A',10,4,6),('A2','K1',DATE '2026-12-10','A',5,5,NULL),"
                + "('C1','K1',DATE '2026-12-10','C',20,20,NULL)");
        c.exec("INSERT INTO pckasadokh(xx,kasa,datum,typdokladu,suma,p_hotovost,zmazany) VALUES('A3','K1',DATE '2026-12-10','A',100,100,'A')");
        c.exec("INSERT INTO pckasadokh(xx,kasa,datum,typdokladu,suma,p_hotovost) VALUES('A4','K2',DATE '2026-12-10','A',100,100),"
                + "('A5','K1',DATE '2026-12-09','A',100,100)");
        c.commit();

        String h = ToolsPanelPrehlady.createPrehladDen(c, new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-10"), "K1");

        assertTrue(h.contains("počet 2, suma 15,00"), h);   // predaj bez zrušeného dokladu
        assertTrue(h.contains("počet 1, suma 20,00"), h);   // vklad
        assertTrue(h.contains("Hotovosť: 29,00"), h);
        assertTrue(h.contains("Banková karta: 6,00"), h);
        assertTrue(h.contains("Spolu: 35,00"), h);
        assertFalse(h.contains("Stravné"), h);            // skupina bez platieb sa nevypisuje
        c.close();
    }
}
