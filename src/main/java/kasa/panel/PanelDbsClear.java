/*
 * Deletes old data up to a date the user enters, once the user has confirmed and entered the
 * service password. doSave checks that the date is filled in. It then calls checkBeforeRemove,
 * which counts matching rows in the local database and asks for confirmation. Only after that does
 * it ask for the password and pass the date to Archiver.dbsRemoveData. runModal builds the panel
 * and shows it in a modal dialog.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import kasa.Archiver;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.WindowDialog;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldDate;

/**
 * Výmaz zastaraných údajov do zadaného dátumu
 */
public class PanelDbsClear extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelDateTo = new TngLabel();
  private final TngTextFieldDate jDateTo = new TngTextFieldDate();


  public PanelDbsClear () throws Exception
  {
    jbInit();
  }


  private void jbInit () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Vymazanie starých údajov"));
    jLabelDateTo.setText(Nat.x("Vymazať údaje do"));

    add(jLabelDateTo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jDateTo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                       ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    setOptimalSize();
  }


  @Override
  public boolean doSave () throws Exception
  {
    // An empty date stops the save, and whatever msgNovalid returns becomes the result of doSave.
    if (jDateTo.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Zadajte dátum po ktorý si želáte vymazať údaje"), jDateTo);

    Date dateTo = jDateTo.getDate();
    // The counts and confirmations come before the password prompt, so nobody is asked for the
    // password when there is nothing to delete or the user declines.
    if (!checkBeforeRemove(dateTo))
      return false;

    if (!KasaUtilities.verifyServicePassword())
      return false;

    Archiver.dbsRemoveData(dateTo);
    return true;
  }


  /**
   * Kontrola legálnosti vymazania
   */
  private boolean checkBeforeRemove (Date dateTo) throws Exception
  {
    try {
      // The finally block turns the wait cursor off on every exit path, including when a query
      // throws.
      TngWaitCursor.setOn();

      TngConnection connection = KasaShare.connectionLocal;

      // Counts headers dated up to dateTo whose flgstav is 'E'; the warning below reports these as
      // documents not yet exported to the central office.
      int neexportovane = connection.queryInt("SELECT COUNT(*) FROM pckasadokh WHERE flgstav='E' AND " + Filter.dateTo("datum",dateTo));
      String naozaj = Nat.x("Naozaj si želáte vymazať údaje?");
      if (neexportovane>0  &&  !TngSwing.msgAsk(Nat.x("Niektoré doklady ešte neboli exportované na centrálu, počet: %1.", neexportovane)+"\n"+naozaj))
        return false;

      int doklady = connection.queryInt("SELECT COUNT(*) FROM pckasadokh WHERE "+Filter.dateTo("datum",dateTo));
      // The log time cas is truncated before the date filter, so only its day part is compared
      // with dateTo.
      int spravy = connection.queryInt("SELECT COUNT(*) FROM pckasalog WHERE "+Filter.dateTo("TRUNC(cas)",dateTo));

      // When neither documents nor messages fall in the range, the user is told so and deletion
      // does not start.
      if (doklady==0 && spravy==0) {
        TngSwing.msgInfo(Nat.x("Po zadaný dátum neexistuje žiaden doklad ani správa, netreba nič vymazať"));
        return false;
      }

      if (TngSwing.msgAsk(Nat.x("Vymaže sa %1 dokladov a %2 správ. Pred vymazaním sa urobí záloha vymazávaných údajov.", doklady, spravy)+"\n"+naozaj))
        return true;

      return false;
    }
    finally { TngWaitCursor.setOff(); }
  }


  /**
   * Run as modal dialog
   */
  public static void runModal ()
  {
    try {
      PanelDbsClear p = new PanelDbsClear();
      WindowDialog.runModal(p, 3);
    } catch (Throwable e) {
      // Any Throwable, including one from the constructor, is shown to the user instead of being
      // passed to the caller.
      TngSwing.exceptionShow(e);
    }
  }



}
