/*
 * Shows a dialog for editing three codes: a stredisko, a zákazka and a kalkulačná položka, each
 * displayed next to its name from the local database. runModal is the only way to create the
 * panel. It fills the fields from the three references through setData, shows the window, and
 * copies the values captured by doSave back into the references only when the dialog is confirmed.
 * Each code field reloads its name when its action fires. Each "..." button (F5, F6, F7) opens a
 * picker and, on a choice, writes the code and reloads the name.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicReference;

import kasa.KasaShare;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.panel.table.PanelKpSelect;
import kasa.panel.table.PanelStrSelect;
import kasa.panel.table.PanelZakSelect;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldUpperCase;

public class PanelSzk extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelStr = new TngLabel();
  private final TngTextFieldUpperCase jStr = new TngTextFieldUpperCase(7);
  private final TngTextField jStrNazov = new TngTextField();
  private final ToolsButtonDefault jBtnStr = new ToolsButtonDefault();
  private final TngLabel jLabelZak = new TngLabel();
  private final TngTextFieldUpperCase jZak = new TngTextFieldUpperCase(10);
  private final TngTextField jZakNazov = new TngTextField();
  private final ToolsButtonDefault jBtnZak = new ToolsButtonDefault();
  private final TngLabel jLabelKp = new TngLabel();
  private final TngTextFieldUpperCase jKp = new TngTextFieldUpperCase(5);
  private final TngTextField jKpNazov = new TngTextField();
  private final ToolsButtonDefault jBtnKp = new ToolsButtonDefault();

  /**
   * Filled only by doSave. runModal reads them only after the dialog is confirmed, so on cancel
   * they stay null and are never copied out.
   */
  private String strSaved;
  private String zakSaved;
  private String kpSaved;

  /**
   * Private, so instances exist only inside runModal, which supplies the data before showing the
   * panel.
   */
  private PanelSzk() throws Exception
  {
    jbInit();
  }

  private void jbInit() throws Exception
  {
    setSize(new Dimension(486, 23));
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Zmena strediska, zákazky a kalkulačnej položky"));
    jLabelStr.setText(Nat.x("Stredisko"));
    jLabelZak.setText(Nat.x("Zákazka"));
    jLabelKp.setText(Nat.x("Kalkulačná položka"));
    add(jLabelStr,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jStr,      new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jStrNazov,  new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jBtnStr,  new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 0), 0, 0));
    add(jLabelZak,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jZak,      new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jZakNazov,  new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jBtnZak,  new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 0), 0, 0));
    add(jLabelKp,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jKp,      new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(jKpNazov,  new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jBtnKp,  new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 0), 0, 0));

    // Each code field looks its name up again whenever its action fires, so a typed code is
    // resolved without using the picker.
    jStr.addActionListener(e -> loadStr());
    jZak.addActionListener(e -> loadZak());
    jKp.addActionListener(e -> loadKp());

    jBtnStr.setText(Nat.nox("..."));
    jBtnStr.setHitKey(KeyEvent.VK_F5);
    jBtnStr.addActionListener(e -> jBtnStr_actionPerformed());
    jBtnZak.setText(Nat.nox("..."));
    jBtnZak.setHitKey(KeyEvent.VK_F6);
    jBtnZak.addActionListener(e -> jBtnZak_actionPerformed());
    jBtnKp.setText(Nat.nox("..."));
    jBtnKp.setHitKey(KeyEvent.VK_F7);
    jBtnKp.addActionListener(e -> jBtnKp_actionPerformed());
    jStr.setColumns(11);
    jStrNazov.setColumns(30);
    jStrNazov.setReadOnly(true);
    jZak.setColumns(11);
    jZakNazov.setColumns(30);
    jZakNazov.setReadOnly(true);
    jKp.setColumns(11);
    jKpNazov.setColumns(30);
    jKpNazov.setReadOnly(true);
    setOptimalSize();
  }

  /**
   * Focus moves to the code field first so it keeps focus after the picker closes. The picker
   * starts from the current text. A null result means nothing was chosen, and the field and name
   * are left unchanged.
   */
  private void jBtnStr_actionPerformed()
  {
    jStr.requestFocus();
    String str = PanelStrSelect.runModal(jStr.getText());
    if (str == null)
    {
      return;
    }

    // vybrane stredisko
    jStr.setText(str);
    loadStr();
  }

  private void jBtnZak_actionPerformed()
  {
    jZak.requestFocus();
    String zak = PanelZakSelect.runModal(jZak.getText());
    if (zak == null)
    {
      return;
    }

    // vybrana zakazka
    jZak.setText(zak);
    loadZak();
  }

  private void jBtnKp_actionPerformed()
  {
    jKp.requestFocus();
    String kp = PanelKpSelect.runModal(jKp.getText());
    if (kp == null)
    {
      return;
    }

    // vybrana kalkulacna polozka
    jKp.setText(kp);
    loadKp();
  }

  /**
   * loadStr, loadZak and loadKp differ only in the table and the field pair they use, and all
   * delegate to loadNazov.
   */
  private void loadStr()
  {
    String nazov = loadNazov("c_str", jStr.getText());
    jStrNazov.setText(nazov);
  }

  private void loadZak()
  {
    String nazov = loadNazov("c_zak", jZak.getText());
    jZakNazov.setText(nazov);
  }

  private void loadKp()
  {
    String nazov = loadNazov("c_kp", jKp.getText());
    jKpNazov.setText(nazov);
  }

  /**
   * nacita nazov zo zvolenej tabulky pre zvoleny kod
   * @param table tabulka
   * @param xx kod
   * @return nazov
   */
  private String loadNazov(String table, String xx)
  {
    // An empty code skips the query and returns null rather than "?", so a blank code gives a
    // blank name instead of a not-found marker.
    if (TngUtilities.isEmpty(xx))
    {
      return null;
    }

    final TngConnection connection = KasaShare.connectionLocal;

    PreparedStatement st = null;
    try
    {
      // The table name is concatenated into the SQL and the code is bound as a parameter. The
      // three callers pass only the literals c_str, c_zak and c_kp.
      st = connection.prepareStatement("SELECT nazov FROM " + table + " WHERE xx=?");
      st.setString(1, xx);

      ResultSet rs = connection.executeQuery(st);
      // "?" is the result when no row matches, for example when a code was typed that is not in
      // the table. Only the first matching row is used.
      String nazov = "?";
      if (rs.next())
      {
        nazov = rs.getString(1);
      }

      return nazov;
    }
    catch (Throwable e)
    {
      // Errors are shown to the user and turned into a localized "Chyba" text, so callers never
      // see an exception. The finally block still closes the statement.
      TngSwing.exceptionShow(e);
      return Nat.x("Chyba");
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * All three codes are written before any lookup, and each lookup runs its own query. setData is
   * called once, from runModal, before the window is shown.
   */
  private void setData(String str, String zak, String kp)
  {
    jStr.setText(str);
    jZak.setText(zak);
    jKp.setText(kp);

    loadStr();
    loadZak();
    loadKp();
  }

  @Override
  public boolean doSave() throws Exception
  {
    // Captures the three field texts through getTextTrimOrNull. Always returns true, so confirming
    // is never blocked by validation here.
    strSaved = jStr.getTextTrimOrNull();
    zakSaved = jZak.getTextTrimOrNull();
    kpSaved = jKp.getTextTrimOrNull();
    return true;
  }

  /**
   * Returns true only when the dialog is confirmed. On cancel or on any exception (which is shown)
   * it returns false and leaves all three references as they were.
   */
  public static boolean runModal(AtomicReference<String> str, AtomicReference<String> zak, AtomicReference<String> kp)
  {
    try
    {
      PanelSzk p = new PanelSzk();
      p.setData(str.get(), zak.get(), kp.get());
      if (!WindowDialog.runModal(p, 19))
      {
        return false;
      }

      str.set(p.strSaved);
      zak.set(p.zakSaved);
      kp.set(p.kpSaved);
      return true;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

}
