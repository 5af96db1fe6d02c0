/*
 * Signs a cashier in either with a name and password checked in doSave, or with a scanned card
 * that codeReaded matches to a cashier before confirming the dialog. The card match is kept in
 * pokladnikKarta so that the next doSave accepts it without reading the fields. Otherwise the
 * login is loaded over the local connection and the password is compared. runModal returns the
 * accepted cashier, or null on cancel.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;

import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.WindowDialog;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngPasswordField;
import kasa.swing.component.TngTextFieldUpperCase;

/**
 * Prihlásenie pokladníka menom a heslom alebo prihlasovacou kartou
 */
public class PanelLogin extends TngPanel implements ReadersListener
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelLogin = new TngLabel();
  private final TngLabel jLabelHeslo = new TngLabel();
  private final TngTextFieldUpperCase jLogin = new TngTextFieldUpperCase(8);
  private final TngPasswordField jHeslo = new TngPasswordField();

  private Pokladnik pokladnik;
  /**
   * Cashier matched by the last card scan; the next doSave takes it and clears it.
   */
  private Pokladnik pokladnikKarta;


  public PanelLogin () throws Exception
  {
    jbInit();
  }


  private void jbInit () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Prihlásenie pokladníka"));
    jLabelLogin.setText(Nat.x("Prihlasovacie meno"));
    jLabelHeslo.setText(Nat.x("Heslo"));
    jLogin.setColumns(12);
    jHeslo.setColumns(12);

    add(jLabelLogin, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                           ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jLogin, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                                      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    add(jLabelHeslo, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                           ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jHeslo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                                      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  @Override
  public void codeReaded (String code, boolean isBarcode)
  {
    try {
      // A card assigned to no cashier only produces a warning, and the fields stay usable for a
      // typed login.
      pokladnikKarta = Pokladnik.findByKarta(KasaShare.connectionLocal, code);
      if (pokladnikKarta == null)
        TngSwing.msgWarning(Nat.x("Naskenovaná karta nie je pridelená žiadnemu pokladníkovi"));
      else
        dlgOkAction();
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }


  @Override
  public boolean doSave () throws Exception
  {
    // A card sign-in skips name and password. Clearing the field makes a later confirmation check
    // the fields again.
    if (pokladnikKarta != null) {
      pokladnik = pokladnikKarta;
      pokladnikKarta = null;
      return true;
    }

    String login = jLogin.getTextTrimOrNull();
    if (login == null)
      return TngSwing.msgNovalid(Nat.x("Zadajte prihlasovacie meno"), jLogin);

    Pokladnik p = Pokladnik.loadByLogin(KasaShare.connectionLocal, login);
    if (p == null)
      return TngSwing.msgNovalid(Nat.x("Pokladník %1 neexistuje", login), jLogin);

    String heslo = jHeslo.getPass();
    // A blank password is reported as missing only when the cashier has a password set.
    if (TngUtilities.isEmpty(heslo) && !TngUtilities.isEmpty(p.heslo))
      return TngSwing.msgNovalid(Nat.x("Zadajte heslo"), jHeslo);
    // Empty and null count as equal on both sides, so a cashier with no password, or an empty one,
    // passes with a blank field; any other mismatch fails.
    if (!Objects.equals(TngUtilities.emptyToNull(p.heslo), TngUtilities.emptyToNull(heslo)))
      return TngSwing.msgNovalid(Nat.x("Heslo nie je správne"), jHeslo);

    pokladnik = p;
    return true;
  }


  /**
   * Run as modal dialog, vráti prihláseného pokladníka alebo null
   */
  public static Pokladnik runModal () throws Exception
  {
    // Cancel gives null; otherwise the cashier that the successful doSave stored is returned.
    PanelLogin p = new PanelLogin();
    if (!WindowDialog.runModal(p, 19))
      return null;
    return p.pokladnik;
  }

}
