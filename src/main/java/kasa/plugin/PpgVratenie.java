package kasa.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kasa.library.Filter;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiSql;
import kasa.library.api.RecordProcess;
import kasa.library.api.Values;

/**
 * Faktúra PPG a riadky jej dodacieho listu, ktoré je možné vrátiť.
 */
public final class PpgVratenie {

  /** Druh faktúry, ktorý je povolený pre vrátenie (nastavenie). */
  public static String configDf = "FAV";
  /** Koľko dní po vystavení faktúry je možné tovar vrátiť (nastavenie). */
  public static int configMaxDays = 30;

  /** Riadok dodacieho listu. */
  public static final class Row {
    public String xx;
    public String kod;
    public String nazov;
    public BigDecimal mn;
    public String mj;
    public BigDecimal cenasd;
  }

  public boolean exists;
  public String cfgDf;
  public int cfgMaxDays;
  public String xx;
  public String df;
  public String faktc;
  public Date vystavene;
  public String firma;
  /** Počet dodacích listov faktúry. */
  public int dlcount;
  /** Číslo jediného dodacieho listu faktúry, null ak neexistuje. */
  public String dl;
  public String dlxx;
  public final List<Row> rows = new ArrayList<>();

  /**
   * Načíta faktúru podľa XX alebo podľa čísla faktúry povoleného druhu.
   */
  public void load(Api api, String id, boolean idIsXx) throws Exception {
    exists = false;
    cfgDf = TngUtilities.nullToEmpty(configDf);
    cfgMaxDays = configMaxDays;
    rows.clear();

    HashMap<String, String> parameters = PckasaScript.params("favs_view", idIsXx ? Filter.equals("xx", id) : Filter.equals("faktc", id) + " AND " + Filter.equals("df", cfgDf), "xx");
    Values values = ApiSql.selectOneRow(api, parameters);
    if (values == null) return;

    xx = values.getStrNotNull("xx");
    df = values.getStrNotNull("df");
    faktc = values.getStrNotNull("faktc");
    vystavene = values.getDateOnlyNotNull("datum");
    firma = TngUtilities.strExt(values.getStrCanNull("firma"), ".", values.getStrCanNull("pobocka"));
    dlcount = values.getInt("dlcount", 0);
    dl = values.getStrCanNull("dl");
    dlxx = values.getStrCanNull("dlxx");
    exists = true;
  }

  /** Riadky dodacieho listu s kladným množstvom. */
  public void loadRows(Api api) throws Exception {
    rows.clear();
    RecordProcess rp = (count, row, values) -> {
      BigDecimal mn = values.getNumberCanNull("mn");
      if (mn == null || mn.signum() <= 0) return;
      Row r = new Row();
      r.xx = values.getStrNotNull("xx");
      r.kod = values.getStrNotNull("kod");
      r.nazov = values.getStrCanNull("nazov");
      r.mn = mn;
      r.mj = values.getStrCanNull("mj");
      r.cenasd = values.getNumberNotNull("cenasd");
      rows.add(r);
    };

    HashMap<String, String> parameters = PckasaScript.params("skldoc_view", Filter.equals("R.xh", dlxx), "R.xn");
    ApiSql.select(api, parameters, rp);
  }

}
