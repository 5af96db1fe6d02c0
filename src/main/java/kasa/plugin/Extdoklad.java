/*
 * Loads an external document header by its xx key, either through the Api view extdocs_view or
 * from the local extdokh table, and copies its rows into a Voucher. Both load methods reset the
 * fields with init() and then keep xx, which loadRows uses as its row filter, so a load must run
 * before insertToVoucher. Rows whose xx is already in the caller's list are skipped; local rows
 * are tagged in extdocLocalXx and Api rows in extdocCentralXx. After the voucher is saved,
 * afterVoucherSave marks the local headers whose rows were used.
 */
package kasa.plugin;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kasa.Voucher;
import kasa.VoucherItem;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.ApiSql;
import kasa.library.api.RecordProcess;
import kasa.library.api.Values;
import kasa.swing.TngSwing;

public final class Extdoklad {

  /**
   * Set to true only when a header row was found.
   */
  public boolean exists;

  public String xx;
  public Date datum;
  public String cislo;
  public String pda;
  public String poznamka;

  public void init() {
    exists = false;

    xx = null;
    datum = null;
    cislo = null;
    pda = null;
    poznamka = null;
  }

  public void load(Api api, String xx) throws Exception {
    init();
    // xx is kept even if no row is found, so later row loading still filters on it.
    this.xx = xx;

    HashMap<String, String> parameters = new HashMap<>();
    parameters.put("name", "extdocs_view");
    parameters.put("folder", "pckasa");
    parameters.put("filter", Filter.equals("xx", xx));
    parameters.put("order", "xx");

    Values values = ApiSql.selectOneRow(api, parameters);
    // No matching row leaves exists false and the other fields null.
    if (values == null) return;

    datum = values.getDateOnlyNotNull("datum");
    cislo = values.getStrNotNull("cislo");
    pda = values.getStrCanNull("pda");
    // Converts CR LF line endings in the note to LF.
    poznamka = TngUtilities.strCrLf2Lf(values.getStrCanNull("poznamka"));

    exists = true;
  }

  public void load(TngConnection connection, String xx) throws Exception {
    init();
    this.xx = xx;

    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("SELECT datum,cislo,pda,poznamka FROM extdokh WHERE xx=?");
      st.setString(1, xx);

      ResultSet rs = connection.executeQuery(st);
      // Only the first matching row is read.
      if (!rs.next()) return;

      datum = rs.getDate(1);
      cislo = rs.getString(2);
      pda = rs.getString(3);
      poznamka = TngUtilities.strCrLf2Lf(rs.getString(4));

      exists = true;

    } finally {
      // The statement is closed on every exit, including the early return when no row is found.
      connection.close(st);
    }
  }

  /**
   * Vlozi polozky externeho dokladu do voucher, okrem uz pouzitych
   */
  public boolean insertToVoucher(Api api, Voucher voucher, List<String> listExtdocCentralxx) throws Exception {
    List<VoucherItem> rows = loadRows(api, listExtdocCentralxx, voucher.censkup);

    return insertToVoucher(voucher, rows);
  }

  /**
   * Vlozi polozky externeho dokladu do voucher, okrem uz pouzitych
   */
  public boolean insertToVoucher(TngConnection connection, Voucher voucher, List<String> listExtdocCentralxx) throws Exception {
    List<VoucherItem> rows = loadRows(connection, listExtdocCentralxx, voucher.censkup);

    return insertToVoucher(voucher, rows);
  }

  /**
   * Pri prazdnom zozname vracia TngSwing.msgWarning
   */
  private boolean insertToVoucher(Voucher voucher, List<VoucherItem> rows) throws Exception {
    // With no usable rows nothing is added, and the result of msgWarning is returned.
    if (rows.isEmpty()) return TngSwing.msgWarning(Nat.x("Z externého dokladu nie je možné pridať žiadnu položku do predaja"));

    for (int i = 0; i < rows.size(); i++) {
      VoucherItem vi = rows.get(i);
      voucher.add(vi);
    }
    return true;
  }

  private List<VoucherItem> loadRows(TngConnection connection, List<String> listExtdocXx, String censkup) throws Exception {
    List<VoucherItem> rows = new ArrayList<>();

    PreparedStatement st = null;
    try {
      // Reads the rows of this header, keyed by xh = this.xx, in xn order.
      st = connection.prepareStatement("SELECT xx,kod,mn,poznamka FROM extdokr WHERE xh=? ORDER BY xn");
      st.setString(1, xx);

      ResultSet rs = connection.executeQuery(st);
      while (rs.next()) {
        String rxx = rs.getString(1);
        String kod = rs.getString(2);

        BigDecimal mn = rs.getBigDecimal(3);
        String poznamka = rs.getString(4);

        if (!listExtdocXx.contains(rxx)) addItem(rows, rxx, kod, mn, poznamka, censkup, true);
      }

      return rows;
    } finally {
      connection.close(st);
    }
  }

  private List<VoucherItem> loadRows(Api api, List<String> listExtdocXx, String censkup) throws Exception {
    List<VoucherItem> rows = new ArrayList<>();

    // Called once per row by ApiSql.select; each row whose xx is not in the list is appended to
    // rows.
    RecordProcess rp = (count, row, values) -> {
      String rxx = values.getStrNotNull("xx");
      String kod = values.getStrNotNull("kod");

      BigDecimal mn = values.getNumberNotNull("mn");
      String poznamka = values.getStrCanNull("poznamka");

      if (!listExtdocXx.contains(rxx)) addItem(rows, rxx, kod, mn, poznamka, censkup, false);
    };

    HashMap<String, String> parameters = new HashMap<>();
    parameters.put("name", "extdoc_view");
    parameters.put("folder", "pckasa");
    parameters.put("filter", Filter.equals("R.xh", xx));
    parameters.put("order", "R.xn");

    ApiSql.select(api, parameters, rp);
    return rows;
  }

  /**
   * Builds an item for kod and quantity mn in the price group and cuts the note to 250 characters.
   * It sets exactly one of the two tags, according to local, and calls adjust() only after all
   * fields are set.
   */
  private void addItem(List<VoucherItem> rows, String rxx, String kod, BigDecimal mn, String poznamka, String censkup, boolean local) throws Exception {
    VoucherItem vi = VoucherItem.create(kod, mn, censkup);
    vi.poznamka = TngUtilities.strLeft(poznamka, 250);
    vi.extdocLocalXx = (local ? rxx : null);
    vi.extdocCentralXx = (local ? null : rxx);

    vi.adjust();

    rows.add(vi);
  }

  /**
   * Oznaci lokalne externe doklady pouzite vo voucher ako pouzite
   */
  public static void afterVoucherSave(Voucher voucher, TngConnection local) throws Exception {
    // When no item carries a local tag, no SQL is run.
    if (!hasExtdocLocal(voucher)) return;

    List<String> rxxs = createListExtdocLocalxx(voucher);

    // The subquery selects the headers that own any of the used rows, so a header is updated once
    // even when several of its rows were used.
    String filter = "xx IN(select R.xh from EXTDOKR R where " + Filter.in("R.xx", rxxs) + ")";

    // Sets stav to '2' and raises xc by one on each call.
    String sql = "UPDATE extdokh SET stav='2',xc=xc+1 WHERE " + filter;
    local.exec(sql);
  }

  public static boolean hasExtdocLocal(Voucher voucher) {
    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      if (vi.extdocLocalXx != null) return true;
    }
    return false;
  }

  public static boolean hasExtdocCentral(Voucher voucher) {
    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      if (vi.extdocCentralXx != null) return true;
    }
    return false;
  }

  public static List<String> createListExtdocLocalxx(Voucher voucher) {
    List<String> list = new ArrayList<>();

    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      if (vi.extdocLocalXx != null) list.add(vi.extdocLocalXx);
    }
    return list;
  }

  public static List<String> createListExtdocCentralxx(Voucher voucher) {
    List<String> list = new ArrayList<>();

    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      if (vi.extdocCentralXx != null) list.add(vi.extdocCentralXx);
    }
    return list;
  }
}
