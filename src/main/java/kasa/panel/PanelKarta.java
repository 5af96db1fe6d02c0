/*
 * Lets the cashier choose a customer card for a voucher by typing its number or by scanning it.
 * loadKarta clears the held customer, loads the card by number over the local connection and fills
 * the read-only text with its details or a not-found line. A scan that loads an existing,
 * non-empty card confirms the dialog at once. A manual confirmation goes through doSave, which
 * reloads if the typed number differs from the loaded one and then applies the customer's own
 * usage check. runModal preloads the voucher's current card and returns the chosen customer or
 * null.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.Zakaznik;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextArea;
import kasa.swing.component.TngTextFieldUpperCase;

/**
 * Zákaznícka karta dokladu: zadanie alebo načítanie karty a zobrazenie jej údajov
 */
public class PanelKarta extends TngPanel implements ReadersListener
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelKarta = new TngLabel();
  private final TngTextFieldUpperCase jKarta = new TngTextFieldUpperCase(20);
  private final TngTextArea jInfo = new TngTextArea();

  /**
   * Customer from the last load, null after a blank or failed one; doSave compares its kartaCode
   * with the field to decide whether to reload.
   */
  private Zakaznik zakaznik;


  public PanelKarta () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Zákaznícka karta"));
    jLabelKarta.setText(Nat.x("Číslo karty"));
    jKarta.setColumns(20);
    jInfo.setReadOnly(true);
    jInfo.setLineWrap(true);
    jInfo.setWrapStyleWord(true);
    jInfo.setPreferredSize(new Dimension(420, 140));
    add(jLabelKarta, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 6, 10), 0, 0));
    add(jKarta, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    add(jInfo, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  @Override
  public void codeReaded (String code, boolean isBarcode)
  {
    // A null from the resolver leaves the field and customer unchanged.
    code = KasaUtilities.resolveCardCodeOrMsg(code, isBarcode);
    if (code == null)
      return;
    jKarta.setText(code);
    // Short-circuit order matters: zakaznik is non-null only after a successful load, so
    // kartaExists is never called on null.
    if (loadKarta() && zakaznik.kartaExists() && !zakaznik.isKartaEmpty())
      dlgOkAction();
  }


  /**
   * Načíta kartu zo zadaného čísla a zobrazí jej údaje
   */
  private boolean loadKarta ()
  {
    // Cleared first so that a blank or failed load never leaves a stale customer or stale details.
    zakaznik = null;
    jInfo.setText("");
    String karta = jKarta.getTextTrimOrNull();
    if (karta == null)
      return false;
    try {
      Zakaznik z = new Zakaznik();
      z.kartaKod = karta;
      // Numbers the check flags are refused with a message naming % and _, and the result is
      // msgNovalid's return value.
      if (z.hasKartaWildChars())
        return TngSwing.msgNovalid(Nat.x("Číslo karty nesmie obsahovať znaky %1", "% _"), jKarta);
      // A number with no card still counts as a successful load; createInfo and the callers test
      // kartaExists themselves.
      z.load(KasaShare.connectionLocal, karta);
      zakaznik = z;
      jInfo.setText(createInfo(z));
      jInfo.setCaretPosition(0);
      return true;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }


  private static String createInfo (Zakaznik z) throws Exception
  {
    if (!z.kartaExists())
      return Nat.x("Karta %1 neexistuje", z.kartaKod);
    StringBuilder h = new StringBuilder();
    h.append(z.toString()).append('\n');
    h.append(Nat.x("Platnosť: %1", z.getPlatnostInfo())).append('\n');
    if (z.getZlava() != null)
      h.append(Nat.x("Zľava: %1 %", TngUtilities.numberToString(z.getZlava()))).append('\n');
    if (z.kartaTelefon != null || z.kartaEmail != null)
      h.append(TngUtilities.strExt(z.kartaTelefon, "  ", z.kartaEmail)).append('\n');
    String stat = null;
    if (z.kartaStat != null) {
      // Looks up the country name, with single quotes doubled so the code stays within one SQL
      // string literal; if no row is found the raw code is shown.
      Object o = KasaShare.connectionLocal.queryObject("SELECT nazov FROM c_staty WHERE xx='" + z.kartaStat.replace("'", "''") + "'");
      stat = o == null ? z.kartaStat : o.toString();
    }
    // A stored address takes priority over one formatted from its parts, and an empty address adds
    // no line.
    String adresa = z.kartaAdresa != null ? z.kartaAdresa : z.formatAdresa(stat);
    if (!adresa.isEmpty())
      h.append(adresa).append('\n');
    if (z.kartaPoznamka != null)
      h.append(z.kartaPoznamka).append('\n');
    return h.toString();
  }


  @Override
  public boolean doSave () throws Exception
  {
    String karta = jKarta.getTextTrimOrNull();
    if (karta == null)
      return TngSwing.msgNovalid(Nat.x("Zadajte číslo karty"), jKarta);
    // Reloads only when nothing is loaded or the field was edited: with ABC loaded and ABD typed,
    // ABD is loaded before the check, and a failed load stops the save.
    if ((zakaznik == null || !karta.equals(zakaznik.kartaKod)) && !loadKarta())
      return false;
    // kartaCheckForUse decides whether the card is accepted and receives the card field.
    return zakaznik.kartaCheckForUse(jKarta);
  }


  /**
   * Run as modal dialog, vráti zákazníka s kartou alebo null
   */
  public static Zakaznik runModal (Voucher voucher)
  {
    try {
      PanelKarta p = new PanelKarta();
      Zakaznik z = voucher.getZakaznik();
      // Preloads only when the voucher already has a card customer, so the dialog opens with its
      // details shown.
      if (z != null && z.isKarta()) {
        p.jKarta.setText(z.kartaKod);
        p.loadKarta();
      }
      // Cancel gives null; after OK the customer from the last load, the one doSave checked, is
      // returned.
      if (!WindowDialog.runModal(p, 19))
        return null;
      return p.zakaznik;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }

}
