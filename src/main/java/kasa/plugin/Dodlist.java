/*
 * Holds a delivery note from the central server, loaded by its xx through the API into the
 * inherited DodlistBase fields and its own. load always clears everything first, so exists tells
 * whether the last load found a row. The firm name is looked up lazily in the local database and
 * cached. createDodlistBase copies the base fields into a plain DodlistBase.
 */
package kasa.plugin;

import java.util.HashMap;

import kasa.Firma;
import kasa.KasaShare;
import kasa.library.Filter;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiSql;
import kasa.library.api.Values;

/**
 * Dodací list (SKL) z centrály.
 */
public final class Dodlist extends DodlistBase {

  public boolean exists;
  public String kodFirma;
  public String mena;
  /** Typ daňového dokladu vystaveného k dodaciemu listu, null ak ešte nie je. */
  public String ddtyp;
  public String poznamka;

  private String firmaInfo;

  /**
   * Clears every field except xx, which load sets right after.
   */
  public void init() {
    exists = false;
    datum = null;
    doklad = null;
    sumabd = null;
    sumasd = null;
    pobocka = null;
    xp = null;
    kodFirma = null;
    mena = null;
    ddtyp = null;
    poznamka = null;
    firmaInfo = null;
  }

  public void load(Api api, String xx) throws Exception {
    init();
    this.xx = xx;

    HashMap<String, String> parameters = PckasaScript.params("skldocs_view", Filter.equals("xx", xx), "xx");
    Values values = ApiSql.selectOneRow(api, parameters);
    // With no row found the object stays cleared and exists stays false.
    if (values == null) return;

    datum = values.getDateOnlyNotNull("datum");
    doklad = values.getStrNotNull("doklad");
    sumabd = values.getNumberNotNull("sumabd");
    sumasd = values.getNumberNotNull("sumasd");
    kodFirma = values.getStrNotNull("firma");
    pobocka = values.getStrCanNull("pobocka");
    xp = values.getStrCanNull("xp");
    mena = values.getStrCanNull("mena");
    ddtyp = values.getStrCanNull("ddtyp");
    // Line breaks in the note are converted from CR LF to LF.
    poznamka = TngUtilities.strCrLf2Lf(values.getStrCanNull("poznamka"));
    exists = true;
  }

  /** Názov firmy dodacieho listu z lokálnej databázy, pri chybe kód firmy. */
  public String getFirmaInfoLazySafe() {
    if (firmaInfo == null) {
      // The firm code joined with the branch by strExt is set before the lookup. A missing local
      // firm or a failure therefore still returns that text, and it stays cached.
      firmaInfo = TngUtilities.strExt(kodFirma, ".", pobocka);
      try {
        Firma f = new Firma();
        if (f.load(KasaShare.connectionLocal, kodFirma, pobocka)) firmaInfo = f.toString();
      } catch (Throwable e) {
        TngUtilities.exceptionLog(e);
      }
    }
    return firmaInfo;
  }

  /**
   * Only base fields are copied; firm, currency, tax document type and note are dropped.
   */
  public DodlistBase createDodlistBase() {
    DodlistBase db = new DodlistBase();
    db.xx = xx;
    db.datum = datum;
    db.doklad = doklad;
    db.sumabd = sumabd;
    db.sumasd = sumasd;
    db.pobocka = pobocka;
    db.xp = xp;
    return db;
  }

}
