/*
 * Shows a grid of numbered accounts (tables) and either saves the current document into the chosen
 * one or loads the chosen account's rows into the document. setData records the mode, asks the
 * master connection which accounts already hold rows, and builds one button per account. Clicking
 * a button stores its number in ucet and confirms the dialog. doSave then branches on forSave.
 * Saving checks customer compatibility and calls Ucet to save, commit and print. Loading either
 * removes rows already taken from that account or loads its rows, skipping those listed in
 * without.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import kasa.Design;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.plugin.Ucet;
import kasa.plugin.UcetHead;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngButton;
import kasa.swing.component.TngLabel;

/**
 * Otvorené účty (stoly): uloženie dokladu do účtu alebo načítanie riadkov účtu do dokladu
 */
public class PanelUcetSaveLoad extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jInfo = new TngLabel();
  private final JPanel jPanelUcty = new JPanel(new GridBagLayout());

  /**
   * Maps account number to customer name for accounts with stored rows; an empty string marks an
   * occupied account that has no customer name.
   */
  private final Map<Integer, String> obsadene = new HashMap<>();
  private Voucher voucher;
  private TngConnection master;
  private boolean forSave;
  private String without;
  /**
   * Chosen account number. It stays 0 until a button is clicked, and doSave rejects that value.
   */
  private int ucet;


  public PanelUcetSaveLoad ()
  {
    setLayout(gridBagLayout1);
    jPanelUcty.setOpaque(false);
    add(jInfo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jPanelUcty, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }


  private void setData (Voucher voucher, TngConnection master, boolean forSave, String without) throws Exception
  {
    this.voucher = voucher;
    this.master = master;
    this.forSave = forSave;
    this.without = without;
    setTitle(forSave ? Nat.x("Uložiť doklad do účtu") : Nat.x("Načítať účet"));
    String used = Ucet.getUsedUctyInfo(voucher);
    jInfo.setText(used == null ? Nat.x("Zvoľte účet") : Nat.x("Zvoľte účet, doklad obsahuje riadky z účtov %1", used));

    // obsadené účty so zákazníkom
    Statement st = null;
    try {
      st = master.execStatement("SELECT h_ucet,COUNT(*),MAX(h_zakmeno) FROM pckasaucty GROUP BY h_ucet");
      ResultSet rs = st.getResultSet();
      while (rs.next())
        obsadene.put(rs.getInt(1), rs.getString(3) == null ? "" : rs.getString(3));
    }
    finally { master.close(st); }

    // Clamped to at least 1, so a room configured with 0 accounts or 0 columns still shows one
    // button and the grid position never divides by zero.
    int pocet = Math.max(Ucet.room.pocet, 1);
    int stlpce = Math.max(Ucet.room.stlpce, 1);
    for (int i = 1; i <= pocet; i++) {
      final int n = i;
      TngButton b = new TngButton();
      String zak = obsadene.get(n);
      b.setText("<html><center><b>" + n + "</b><br>" + (zak == null ? "&nbsp;" : zak.isEmpty() ? Nat.x("obsadený") : zak) + "</center></html>");
      if (zak != null)
        b.setBackground(Design.COLOR_UCET);
      // In load mode only occupied accounts can be chosen; in save mode every account can.
      b.setEnabled(forSave || zak != null);
      b.addActionListener(e -> {
        ucet = n;
        dlgOkAction();
      });
      // Buttons are placed row by row. With 4 columns, account 6 goes to column (6-1)%4 = 1 and
      // row (6-1)/4 = 1.
      jPanelUcty.add(b, new GridBagConstraints((i - 1) % stlpce, (i - 1) / stlpce, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
    }
    setOptimalSize();
  }


  /**
   * Účet, z ktorého už doklad obsahuje riadky
   */
  private boolean isUsed (int n)
  {
    for (int i = 0; i < voucher.count(); i++)
      if (voucher.get(i).ucetXx != null && voucher.get(i).ucet == n)
        return true;
    return false;
  }


  @Override
  public boolean doSave () throws Exception
  {
    if (ucet <= 0)
      return TngSwing.msgNovalid(Nat.x("Zvoľte účet"));

    if (forSave) {
      UcetHead head = new UcetHead();
      UcetHead headVoucher = new UcetHead();
      headVoucher.fromVoucher(voucher);
      // The question is asked only when the account exists and its customer is incompatible with
      // the document's; declining keeps the dialog open.
      if (Ucet.loadUcetHead(head, ucet, null, master) && !head.isZakaznikCompatible(headVoucher)
          && !TngSwing.msgAsk(Nat.x("Účet %1 má iného zákazníka. Naozaj si želáte uložiť doklad do tohto účtu?", ucet)))
        return false;
      Ucet.saveToUcetAndCommitAndPrint(voucher, ucet, master);
      return true;
    }

    if (isUsed(ucet)) {
      // opätovná voľba už načítaného účtu jeho riadky z dokladu odoberie
      if (!TngSwing.msgAsk(Nat.x("Doklad už obsahuje riadky účtu %1. Želáte si ich z dokladu odobrať?", ucet)))
        return false;
      Ucet.removeRowsFromUcet(voucher, ucet);
      return true;
    }
    // without is placed verbatim inside not in(...), so it has to be a comma-separated list of xx
    // values; null or empty adds no condition.
    String filter = "h_ucet=" + ucet;
    if (without != null && !without.isEmpty())
      filter += " AND xx not in(" + without + ")";
    return Ucet.loadUcetToVoucher(voucher, filter, master);
  }


  /**
   * Uloženie dokladu do zvoleného účtu
   */
  public static boolean runModalForSave (Voucher voucher) throws Exception
  {
    // Exceptions from here and from setData reach the caller. runModalForLoad instead shows them
    // and returns false.
    TngConnection master = KasaUtilities.getMasterOrException(Nat.x("Teraz nie je možné uložiť doklad do účtu"));
    PanelUcetSaveLoad p = new PanelUcetSaveLoad();
    p.setData(voucher, master, true, null);
    return WindowDialog.runModal(p, 2);
  }


  /**
   * Načítanie riadkov zvoleného účtu do dokladu, okrem riadkov without (zoznam xx už načítaných riadkov)
   */
  public static boolean runModalForLoad (Voucher voucher, String without, TngConnection master)
  {
    try {
      PanelUcetSaveLoad p = new PanelUcetSaveLoad();
      p.setData(voucher, master, false, without);
      return WindowDialog.runModal(p, 2);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

}
