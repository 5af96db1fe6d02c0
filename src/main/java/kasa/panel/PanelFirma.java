/*
 * Picks a firm as the customer, either by exact code or by searching names and IČO in the local
 * database. Pressing Enter in the text field runs findFirma. It first tries the text as a code
 * through loadFirma and otherwise fills the result list; choosing a row then loads that firm. The
 * firma field holds whatever loadFirma last loaded successfully. doSave checks that field, and run
 * copies it into a new Zakaznik. The two public entry points differ only in whether saldo is shown
 * and where the starting customer comes from; both report errors as null.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

import kasa.Firma;
import kasa.KasaShare;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.Zakaznik;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextArea;
import kasa.swing.component.TngTextFieldUpperCase;

/**
 * Výber firmy (odberateľa) podľa kódu, alebo vyhľadaním podľa názvu či IČO
 */
public class PanelFirma extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelKod = new TngLabel();
  private final TngTextFieldUpperCase jKod = new TngTextFieldUpperCase(30);
  private final TngScrollPane jScrollPane1 = new TngScrollPane();
  private final JList<String> jList = new JList<>();
  private final TngTextArea jInfo = new TngTextArea();

  /**
   * Firm codes parallel to the list rows, used by the selection listener to load the chosen firm.
   */
  private final List<String> found = new ArrayList<>();
  /**
   * Set by run before the dialog opens; loadFirma shows receivables only when it is true.
   */
  private boolean showSaldo;
  /**
   * Stays null until a load succeeds. Every loadFirma call clears it first, so a failed lookup
   * leaves no stale firm behind.
   */
  private Firma firma;


  public PanelFirma () throws Exception
  {
    setLayout(gridBagLayout1);
    jLabelKod.setText(Nat.x("Kód, názov alebo IČO firmy"));
    jKod.setColumns(20);
    jKod.addActionListener(e -> findFirma());
    jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jList.addListSelectionListener(e -> {
      int i = jList.getSelectedIndex();
      // Checking getValueIsAdjusting skips the intermediate events fired while the selection is
      // still changing, so loadFirma runs once per final choice.
      if (!e.getValueIsAdjusting() && i >= 0)
        loadFirma(found.get(i));
    });
    jScrollPane1.getViewport().add(jList, null);
    jScrollPane1.setPreferredSize(new Dimension(480, 150));
    jInfo.setReadOnly(true);
    jInfo.setPreferredSize(new Dimension(480, 110));
    add(jLabelKod, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 6, 10), 0, 0));
    add(jKod, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
    add(jScrollPane1, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
    add(jInfo, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  /**
   * Zadaný text je kód firmy, inak sa firmy vyhľadajú podľa názvu alebo IČO
   */
  private void findFirma ()
  {
    String text = jKod.getTextTrimOrNull();
    if (text == null)
      return;
    // An exact code match wins and skips the search; the list keeps its previous contents in that
    // case.
    if (loadFirma(text))
      return;
    found.clear();
    List<String> rows = new ArrayList<>();
    TngConnection connection = KasaShare.connectionLocal;
    PreparedStatement st = null;
    try {
      // Lists only firms with null neaktivna whose do column is not 'D'; NVL lets a null do pass.
      // The name may match anywhere, while IČO must match as a prefix. Example: "123" matches IČO
      // "12345678" and any name containing "123".
      st = connection.prepareStatement("SELECT F.xx,TRIM(F.nazov1||' '||F.nazov2),F.mesto FROM firmy F WHERE F.neaktivna IS NULL AND NVL(F.do,'O')<>'D'"
                                     + " AND (UPPER(F.nazov1||' '||F.nazov2) LIKE ? OR F.ico LIKE ?) ORDER BY F.nazov1,F.xx");
      st.setString(1, "%" + text + "%");
      st.setString(2, text + "%");
      ResultSet rs = connection.executeQuery(st);
      // Results are capped at 200 rows. found and rows grow together, so their indexes match.
      while (rs.next() && found.size() < 200) {
        found.add(rs.getString(1));
        rows.add(rs.getString(1) + "  " + TngUtilities.strExt(rs.getString(2), ", ", rs.getString(3)));
      }
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    } finally {
      // The statement is closed in finally even when the query fails.
      connection.close(st);
    }
    // After an error, the list shows only the rows collected before the failure, and the not-found
    // warning follows if there are none.
    jList.setListData(rows.toArray(new String[0]));
    if (rows.isEmpty())
      TngSwing.msgWarning(Nat.x("Nenájdená žiadna firma pre %1", text));
  }


  /**
   * Načíta firmu podľa kódu firma[.pobočka] a zobrazí jej údaje
   */
  private boolean loadFirma (String kod)
  {
    // Reset before loading so that a failed or throwing load leaves firma null and the info area
    // empty.
    firma = null;
    jInfo.setText("");
    try {
      Firma f = new Firma();
      if (!f.load(KasaShare.connectionLocal, kod))
        return false;
      firma = f;
      StringBuilder h = new StringBuilder(f.toString());
      if (f.ico != null)
        h.append('\n').append(Nat.x("IČO: %1", f.ico));
      if (f.zlava != null && f.canZlava)
        h.append('\n').append(Nat.x("Zľava: %1 %", TngUtilities.numberToString(f.zlava)));
      if (f.neaktivna)
        h.append('\n').append(Nat.x("Firma je neaktívna"));
      // Saldo lines appear only when the caller asked for them, needSaldo agrees, loadSaldo
      // succeeds and saldoPohladavky is set. Short-circuiting means loadSaldo is not called when
      // an earlier test fails.
      if (showSaldo && f.needSaldo() && f.loadSaldo() && f.saldoPohladavky != null) {
        h.append('\n').append(Nat.x("Pohľadávky: %1, po splatnosti: %2", TngUtilities.price(f.saldoPohladavky), TngUtilities.price(f.saldoPohladavkyPoSplatnosti)));
        // The limit line appears only for a non-zero saldoMax.
        if (f.saldoMax != null && f.saldoMax.signum() != 0)
          h.append('\n').append(Nat.x("Limit: %1, zostatok: %2", TngUtilities.price(f.saldoMax), TngUtilities.price(f.saldoZostatok)));
      }
      jInfo.setText(h.toString());
      return true;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }


  @Override
  public boolean doSave () throws Exception
  {
    // If the user typed text but never pressed Enter, confirming runs the lookup first, so a valid
    // typed code is accepted directly.
    if (firma == null) {
      findFirma();
      if (firma == null)
        return TngSwing.msgNovalid(Nat.x("Zadajte alebo vyberte firmu"), jKod);
    }
    // Inactive firms and firms that are not customers can be viewed but not chosen.
    if (firma.neaktivna)
      return TngSwing.msgNovalid(Nat.x("Firma %1 je neaktívna", firma.toString()), jKod);
    if (!firma.isOdberatel)
      return TngSwing.msgNovalid(Nat.x("Firma %1 nie je odberateľ", firma.toString()), jKod);
    return true;
  }


  private static Zakaznik run (Zakaznik zakaznik, boolean showSaldo, String title) throws Exception
  {
    PanelFirma p = new PanelFirma();
    p.setTitle(title);
    p.showSaldo = showSaldo;
    // An existing firm customer is preloaded into both the field and the info area.
    if (zakaznik != null && zakaznik.isFirma()) {
      p.jKod.setText(zakaznik.firma.getFirmaPobocka());
      p.loadFirma(zakaznik.firma.getFirmaPobocka());
    }
    if (!WindowDialog.runModal(p, 19))
      return null;
    // Builds a new Zakaznik by copying the passed customer first, if there is one, and then
    // copying the chosen firm over its firma.
    Zakaznik z = new Zakaznik();
    if (zakaznik != null)
      z.copyFrom(zakaznik);
    z.firma.copyFrom(p.firma);
    return z;
  }


  /**
   * Zmena firmy dokladu, karta dokladu ostáva; showSaldo zobrazí pohľadávky firmy
   */
  public static Zakaznik runModal (Voucher voucher, boolean showSaldo, String title)
  {
    try {
      return run(voucher.getZakaznik(), showSaldo, title);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }


  /**
   * Výber firmy do kópie zákazníka, pôvodný zákazník sa nemení
   */
  public static Zakaznik chooseZakaznikCopy (Zakaznik zakaznik, String title)
  {
    try {
      return run(zakaznik, false, title);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }

}
