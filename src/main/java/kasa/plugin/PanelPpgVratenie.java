/*
 * Lets the cashier return goods against an invoice. runModal gets an Api, lets the user pick an
 * invoice through PanelPpgVratenieFind, fills the table with setData and shows the panel in a
 * modal dialog. doSave reads the edited return quantities and turns each nonzero quantity into a
 * negative voucher item priced at the invoice's gross price. It attaches the invoice's customer
 * when that customer loads, then saves the voucher. setData must run before doSave, because doSave
 * reads fa.
 */
package kasa.plugin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherSaver;
import kasa.WindowDialog;
import kasa.Zakaznik;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;

/**
 * PPG vrátenie: vyhľadá faktúru, pokladník zadá vrátené množstvá riadkov jej dodacieho listu
 * a z nich sa vystaví doklad vrátenia za ceny faktúry.
 */
@SuppressWarnings("serial")
public class PanelPpgVratenie extends TngPanel
{
  /**
   * Index of the "Vrátiť" column, the fifth entry of the column array; it is the only column
   * isEditable allows.
   */
  private static final int COL_VRATIT = 4;

  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jFaktura = new TngLabel();
  /**
   * Holds one row per fa.rows entry in the same order, so doSave can pair table row i with
   * fa.rows.get(i).
   */
  private final DefaultTableModel tableModel = new DefaultTableModel(new Object[] {
    Nat.x("Kód"), Nat.x("Názov"), Nat.x("Množstvo"), Nat.x("Cena s DPH"), Nat.x("Vrátiť")}, 0)
  {
    @Override
    public boolean isCellEditable(int row, int column)
    {
      return column == COL_VRATIT;
    }
  };
  private final JTable jTable = new JTable(tableModel);

  private PpgVratenie fa;

  public PanelPpgVratenie() throws Exception
  {
    jbInit();
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("PPG vrátenie"));
    add(jFaktura, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
    add(new JScrollPane(jTable), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 600, 250));
    setOptimalSize();
  }

  private void setData(PpgVratenie fa)
  {
    this.fa = fa;
    jFaktura.setText(Nat.x("Faktúra %1/%2 zo dňa %3, dodací list %4", fa.df, fa.faktc, TngUtilities.dateToStr(fa.vystavene), fa.dl));
    // Each return quantity starts at zero, so rows the cashier leaves alone are skipped in doSave.
    for (PpgVratenie.Row r : fa.rows)
      tableModel.addRow(new Object[] {r.kod, r.nazov, r.mn, r.cenasd, BigDecimal.ZERO});
  }

  @Override
  public boolean doSave() throws Exception
  {
    // Commits a cell still being edited; without this, the value just typed would not yet be in
    // the model.
    if (jTable.isEditing())
      jTable.getCellEditor().stopCellEditing();

    Voucher voucher = new Voucher();
    for (int i = 0; i < fa.rows.size(); i++)
    {
      PpgVratenie.Row r = fa.rows.get(i);
      // The value is the initial BigDecimal zero, or whatever the table editor stored for a typed
      // entry, so parseMn handles both.
      BigDecimal mn = parseMn(tableModel.getValueAt(i, COL_VRATIT));
      // The first invalid row stops the whole save. For a row with mn 3, the entries 4, -1 and
      // "abc" (parsed to null) are all rejected, while 0 through 3 pass.
      if (mn == null || mn.signum() < 0 || mn.compareTo(r.mn) > 0)
        return TngSwing.msgNovalid(Nat.x("Vrátené množstvo položky %1 musí byť od 0 do %2", r.kod, TngUtilities.numberToString(r.mn)));
      if (mn.signum() == 0)
        continue;

      // The quantity is negated so the item counts as goods coming back.
      VoucherItem vi = VoucherItem.create(r.kod, mn.negate(), voucher.censkup);
      BigDecimal sadzba = vi.tovar.sadzbaDph;
      // Net price from gross: cenasd × 100 / (100 + rate), to 4 places, rounded HALF_UP; for
      // example 12.00 at a 20 rate gives 1200 / 120 = 10.0000.
      BigDecimal bdph = r.cenasd.multiply(new BigDecimal(100)).divide(new BigDecimal(100).add(sadzba), 4, RoundingMode.HALF_UP);
      vi.setCenaZavazna(r.cenasd, bdph, sadzba);
      vi.poznamka = Nat.x("Vrátenie k faktúre %1/%2", fa.df, fa.faktc);
      vi.adjust();
      voucher.add(vi);
    }
    // Every quantity was zero, so there is nothing to return.
    if (voucher.count() == 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte množstvo aspoň jednej vrátenej položky"));

    if (!TngUtilities.isEmpty(fa.firma))
    {
      Zakaznik z = new Zakaznik();
      if (z.firma.load(KasaShare.connectionLocal, fa.firma))
        voucher.setZakaznik(z);
    }
    voucher.poznamka = Nat.x("PPG vrátenie k faktúre %1/%2", fa.df, fa.faktc);
    voucher.recalcCenyUnknown(KasaShare.connectionLocal);
    return VoucherSaver.saveVoucher(voucher, false);
  }

  /**
   * A value that is not a BigDecimal is trimmed and its comma turned into a dot, so " 1,5" gives
   * 1.5. A null value or unparsable text ends in the catch and returns null.
   */
  private static BigDecimal parseMn(Object value)
  {
    if (value instanceof BigDecimal)
      return (BigDecimal) value;
    try
    {
      return new BigDecimal(value.toString().trim().replace(',', '.'));
    }
    catch (Throwable e)
    {
      return null;
    }
  }

  public static void runModal()
  {
    try
    {
      Api api = KasaUtilities.getApiOrWarning(Nat.x("Teraz nie je možné vykonať PPG vrátenie"));
      if (api == null)
        return;
      PpgVratenie fa = PanelPpgVratenieFind.runModal(api);
      if (fa == null)
        return;
      PanelPpgVratenie p = new PanelPpgVratenie();
      p.setData(fa);
      WindowDialog.runModal(p, 19 + 64);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

}
