/*
 * Shows a modal panel that asks for authorization when the logged-in cashier lacks a named right.
 * runModal stores the right, fills the read-only explanation text and hands the panel to
 * WindowDialog. The right can be granted by a scanned card through codeReaded or by a typed
 * cashier code and password checked in doSave. doSave returns true when the chosen cashier holds
 * the right, or when the service password is entered for the end-of-application right.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.WindowDialog;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngPasswordField;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextArea;
import kasa.swing.component.TngTextFieldUpperCase;

public class PanelPravo extends TngPanel implements ReadersListener
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelKod = new TngLabel();
  private final TngLabel jLabelHeslo = new TngLabel();
  private final TngTextFieldUpperCase jKod = new TngTextFieldUpperCase(8);
  private final TngPasswordField jHeslo = new TngPasswordField();
  private final TngScrollPane jScrollPane1 = new TngScrollPane();
  private final TngTextArea jText = new TngTextArea();

  /*----------- public part --------*/

  public PanelPravo()
  {
    // Errors while building the layout are shown to the user instead of being thrown, so the
    // constructor always returns a panel.
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    this.setTitle(Nat.x("Nepovolená operácia"));
    jLabelKod.setText(Nat.x("Kód pokladníka"));
    jLabelHeslo.setText(Nat.x("Heslo pokladníka"));
    jScrollPane1.getViewport().add(jText, null);
    // Row 0 spans both columns and takes all extra space. Rows 1 and 2 each pair a right-aligned
    // label with a field that stretches only horizontally.
    this.add(jScrollPane1,
        new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0)
    );
    this.add(jLabelKod,
        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jKod,
        new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.add(jLabelHeslo,
        new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jHeslo,
        new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jText.setReadOnly(true);
    jText.setWrapStyleWord(true);
    jText.setLineWrap(true);
    jText.setMinimumSize(new Dimension(300, 60));
    jText.setPreferredSize(new Dimension(430, 100));
    this.setOptimalSize();
  }

  private Pokladnik selectedPokladnik;

  /**
   * The scanned code is looked up as a card, and isBarcode is not used. A match is kept in
   * selectedPokladnik, where doSave uses it instead of the typed code and password. An unknown
   * card only shows a warning.
   */
  public void codeReaded(String code, boolean isBarcode)
  {
    try
    {
      selectedPokladnik = Pokladnik.findByKarta(KasaShare.connectionLocal, code);
      if (selectedPokladnik == null)
        TngSwing.msgWarning(Nat.x("Naskenovaná karta nie je pridelená žiadnemu pokladníkovi"));
      else
        dlgOkAction();
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Holds the required right, set by setData before the dialog is shown. doSave compares it with
   * PRAVO_KONIEC by reference, not with equals.
   */
  private String pravo;

  public boolean doSave() throws Exception
  {
    try
    {
      // The password is checked before the code, so the service password can succeed while the
      // code field is still empty.
      if (selectedPokladnik == null)
      {
        String heslo = jHeslo.getPass();
        if (heslo == null || heslo.isEmpty())
          return TngSwing.msgNovalid(Nat.x("Zadajte prihlasovacie heslo"), jHeslo);

        // the service password alone is enough to allow ending the application
        if (pravo == Pokladnik.PRAVO_KONIEC && KasaShare.config.servisneHeslo.equals(heslo))
          return true;

        String kod = jKod.getText();
        if (kod == null || kod.isEmpty())
          return TngSwing.msgNovalid(Nat.x("Zadajte kód pokladníka"), jKod);
        // Each failed check returns the result of msgNovalid, with focus moved to the field that
        // caused it where one is passed.
        selectedPokladnik = Pokladnik.findByKod(KasaShare.connectionLocal, kod);
        if (selectedPokladnik == null)
          return TngSwing.msgNovalid(Nat.x("Pokladník so zadaným prihlasovacím kódom neexistuje"), jKod);

        if (!selectedPokladnik.heslo.equals(heslo))
          return TngSwing.msgNovalid(Nat.x("Heslo nie je správne"));
      }
      if (selectedPokladnik.hasAccess(pravo))
        return true;

      // If the cashier who authorized is the one already logged in, the message says that cashier
      // still lacks the right. Otherwise the message names the other cashier's login.
      if (selectedPokladnik.login.equals(KasaShare.getPokladnik().login))
        return TngSwing.msgNovalid(Nat.x("Prihlásený pokladník stále nemá pridelené požadované právo"), jKod);

      return TngSwing.msgNovalid(Nat.x("Ani pokladník %1 nemá pridelené požadované právo", selectedPokladnik.login), jHeslo);
    }
    finally
    {
      // a scanned card applies to a single attempt only
      selectedPokladnik = null;
    }
  }

  private void setData(String pravo)
  {
    this.pravo = pravo;
    // %1 is replaced by the name of the required right.
    String h = Nat.x(
        "Nemáte pridelené právo '%1'." +
            "\n\nZadajte kód a heslo pokladníka, ktorý má toto právo pridelené," +
            "\nalebo použite prihlasovaciu kartu." +
            "",
        pravo
    );

    jText.setText(h);
  }

  public static boolean runModal(String pravo)
  {
    PanelPravo p = new PanelPravo();
    p.setData(pravo);
    // The result of WindowDialog.runModal is returned unchanged to the caller.
    return WindowDialog.runModal(p, 19);
  }

}
