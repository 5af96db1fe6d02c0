/*
 * Holds an issued invoice from the central server. load reads one row from favs_view by xx after
 * clearing all fields, so exists shows whether it was found. loadVatsFromFavrozuct reads the
 * invoice's VAT breakdown into a list of FiskalVat. viewByInvoiceXx loads an invoice and opens the
 * modal print panel, or warns when it does not exist.
 */
package kasa.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kasa.device.FiskalVat;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiSql;
import kasa.library.api.RecordProcess;
import kasa.library.api.Values;
import kasa.panel.PanelFakturaPrint;
import kasa.swing.TngSwing;

/**
 * Vydaná faktúra (FAV) z centrály.
 */
public final class Faktura {

  public boolean exists;
  public String xx;
  /** Číslo faktúry na zobrazenie (druh/číslo). */
  public String faktura;
  public String vs;
  public String ss;
  public String ucet;
  /** Firma a pobočka odberateľa (firma.pobočka). */
  public String firma;
  public Date datum;
  public String mena;
  public BigDecimal suma;
  /** Neuhradený zostatok, null ak nie je známy. */
  public BigDecimal zostatok;

  /**
   * xx is not cleared here; load sets it right after.
   */
  public void init() {
    exists = false;
    faktura = null;
    vs = null;
    ss = null;
    ucet = null;
    firma = null;
    datum = null;
    mena = null;
    suma = null;
    zostatok = null;
  }

  public void load(Api api, String xx) throws Exception {
    init();
    this.xx = xx;

    HashMap<String, String> parameters = PckasaScript.params("favs_view", Filter.equals("xx", xx), "xx");
    Values values = ApiSql.selectOneRow(api, parameters);
    // When no row is found, exists stays false and the other fields stay null.
    if (values == null) return;

    faktura = values.getStrNotNull("faktura");
    vs = values.getStrCanNull("vs");
    ss = values.getStrCanNull("ss");
    ucet = values.getStrCanNull("ucet");
    // Firm and branch are joined with "." into one field.
    firma = TngUtilities.strExt(values.getStrCanNull("firma"), ".", values.getStrCanNull("pobocka"));
    datum = values.getDateOnlyNotNull("datum");
    mena = values.getStrCanNull("mena");
    suma = values.getNumberNotNull("suma");
    // Unlike suma, the remaining balance may be null when it is not known.
    zostatok = values.getNumberCanNull("zostatok");
    exists = true;
  }

  /** Rozpis DPH faktúry. */
  public static ArrayList<FiskalVat> loadVatsFromFavrozuct(Api api, String faxx) throws Exception {
    ArrayList<FiskalVat> vats = new ArrayList<>();
    // Each row becomes one FiskalVat with rate, VAT flag, base, VAT and total; a missing flag
    // defaults to 'A'.
    RecordProcess rp = (count, row, values) -> {
      BigDecimal sadzba = values.getNumberNotNull("sadzba");
      char flgDph = TngUtilities.strFirstChar(values.getStrCanNull("flgdph"), 'A');
      vats.add(new FiskalVat(sadzba, flgDph, values.getNumberNotNull("bdph"), values.getNumberNotNull("dph"), values.getNumberNotNull("sdph")));
    };

    // Rows are filtered by the invoice xx in R.xh and sorted by rate.
    HashMap<String, String> parameters = PckasaScript.params("favrozuct_view", Filter.equals("R.xh", faxx), "R.sadzba");
    ApiSql.select(api, parameters, rp);
    return vats;
  }

  /** Zobrazí faktúru podľa XX. */
  public static void viewByInvoiceXx(Api api, String faxx) {
    try {
      Faktura fa = new Faktura();
      fa.load(api, faxx);
      if (!fa.exists) {
        TngSwing.msgWarning(Nat.x("Faktúra %1 neexistuje", faxx));
        return;
      }
      PanelFakturaPrint.runModal(api, fa);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

}
