/*
 * Runs the Coop plugin against a local server that StandIn starts before all tests and closes
 * after them. Each test turns the plugin's static switches on and points serverUrl at that server.
 * Afterwards those statics, KasaShare.connectionLocal and the Pokladnik set through
 * KasaShare.setPokladnik are reset, because they are global and a later test would see them. One
 * test reads a member card; the other pays with a bonus code and expects the same code to be
 * refused once the document was sent.
 */
package kasa.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.KasaShare;
import kasa.PlatbaDef;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.VoucherCenaTest;
import kasa.VoucherPlatba;
import kasa.VoucherTest;
import kasa.device.StandIn;
import kasa.library.TngConnection;

/**
 * Kontrola Coop karty zakaznika proti zastupcovi Coop Bonus servera stubs/coop.
 */
class CoopStandInTest
{
  /** One stand-in for the class: the plugin keeps its login token */
  private static StandIn stub;

  @BeforeAll
  static void start() throws Exception
  {
    stub = StandIn.start(null, "stubs/coop/CoopServer.java");
  }

  @AfterAll
  static void stop() throws Exception
  {
    stub.close();
  }

  @BeforeEach
  void enable()
  {
    Coop.coopEnabled = true;
    Coop.bonusEnabled = true;
    Coop.testMode = true;
    // Everything from the first http in firstLine to its end becomes the URL, so that line must
    // end with the address. With no http, indexOf gives -1 and substring throws.
    Coop.serverUrl = stub.firstLine.substring(stub.firstLine.indexOf("http"));
  }

  @AfterEach
  void reset()
  {
    Coop.coopEnabled = false;
    Coop.bonusEnabled = false;
    Coop.testMode = false;
    Coop.serverUrl = null;
    // A new, unconnected TngConnection replaces the database connection that the bonus test
    // installed and closed.
    KasaShare.connectionLocal = new TngConnection("Local session");
    KasaShare.setPokladnik(Pokladnik.None());
  }

  @Test
  void memberCardIsReadWithBalances() throws Exception
  {
    CoopCard card = Coop.cardScannedWithWait("9990000000017");

    assertEquals("Jana Nováková", card.meno);
    assertEquals("Členská", card.typ);
    assertEquals(new BigDecimal("12.50"), card.zostatokZlava);
    assertEquals(new BigDecimal("30.00"), card.zostatokPodiel);
    assertEquals(CoopCard.SAVE_MODE_COOP_OR_PRINTER, card.getSaveMode());
  }

  @Test
  void bonusCodePaidWithIsRefusedNextTime(@TempDir Path dir) throws Exception
  {
    String code = "BON-0000-0000-0000-0000-0000-0000-000-01"; // kupón 5 EUR
    TngConnection c = VoucherCenaTest.openDb(dir);
    KasaShare.connectionLocal = c;
    c.exec("INSERT INTO c_platby(xx,druh,podtyp,nazov,poradie) VALUES('BONUS','C','B','Coop bonus',9)");
    // Loads the DRUH_POUKAZKA payment definitions and takes the first, relying on it being the
    // BONUS row just inserted.
    PlatbaDef bonus = PlatbaDef.load(c, new char[]{PlatbaDef.DRUH_POUKAZKA}, true).get(0);

    Voucher v = new Voucher();
    v.typdokladu = Voucher.TYP_PREDAJ_UCTENKA;
    v.add(VoucherTest.item("CHLIEB", "10", "10", "1.00"));
    BigDecimal suma = v.calcSuma();
    assertTrue(Coop.addPlatbaCoopBonusWithWait(v.platby, bonus, code, suma, suma, v));
    v.suma = suma;
    KasaShare.setPokladnik(Pokladnik.Anybody());
    v.setNewHeaderBeforeSave(c);
    v.saveAndCommit(c);
    assertTrue(Coop.sendDocAndPrintBonusesAndCommitWithWait(v)); // as VoucherSaver.finish

    List<VoucherPlatba> again = new ArrayList<>();
    // A fresh list shows that the refusal adds no payment for the code already used.
    assertFalse(Coop.addPlatbaCoopBonusWithWait(again, bonus, code, suma, suma, v));
    assertTrue(again.isEmpty());
    c.close();
  }
}
