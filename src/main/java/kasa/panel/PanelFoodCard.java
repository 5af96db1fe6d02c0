/*
 * Identifies a FOOD card holder either from a card reader or, when allowed, by a typed personal
 * number. As a ReadersListener, codeReaded stores the read code and triggers the OK action, so
 * doSave runs with it. doSave then loads the card through FoodCard.load, using the Api from
 * KasaUtilities.getApiOrException, and keeps the result. runModal sets whether the manual field is
 * visible and returns the loaded card, or null on cancel or error.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import kasa.KasaUtilities;
import kasa.WindowDialog;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.library.api.Api;
import kasa.plugin.FoodCard;
import kasa.swing.Icons;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldUpperCase;

/**
 * Načítanie FOOD karty čítačkou, manažér môže stravníka nájsť aj podľa osobného čísla
 */
public class PanelFoodCard extends TngPanel implements ReadersListener
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jPicture = new TngLabel();
  private final TngLabel jInfo = new TngLabel();
  private final TngLabel jLabelOsc = new TngLabel();
  private final TngTextFieldUpperCase jOsc = new TngTextFieldUpperCase(20);

  /**
   * Passed to FoodCard.load together with the identifier.
   */
  private Date dateForLimits;
  /**
   * Set by the reader callback and consumed once by doSave.
   */
  private String kartaId;
  private FoodCard card;


  public PanelFoodCard ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("FOOD karta"));
    jPicture.setIcon(Icons.getIcon("card_read.png"));
    jInfo.setText(Nat.x("Priložte FOOD kartu k čítačke"));
    jLabelOsc.setText(Nat.x("Osobné číslo"));
    jOsc.setColumns(12);
    add(jPicture, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
    add(jInfo, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelOsc, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jOsc, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }


  @Override
  public void codeReaded (String code, boolean isBarcode)
  {
    // Reading a card confirms the dialog at once, and the code is used for that single save
    // attempt.
    kartaId = code;
    dlgOkAction();
  }


  @Override
  public boolean doSave () throws Exception
  {
    String id = kartaId;
    // Cleared straight away so that a failed lookup does not reuse the same card code on the next
    // confirm.
    kartaId = null;
    // A hidden field is ignored even if it contains text.
    String osc = jOsc.isVisible() ? jOsc.getTextTrimOrNull() : null;
    if (id == null && osc == null)
      return TngSwing.msgNovalid(jOsc.isVisible() ? Nat.x("Priložte kartu alebo zadajte osobné číslo") : Nat.x("Priložte kartu"), jOsc);
    try {
      TngWaitCursor.setOn();
      Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné načítať FOOD kartu"));
      // A read card takes precedence, and the personal number is sent only when no card code is
      // present. Example: with a card read and "123" typed, only the card id is sent.
      card = FoodCard.load(api, id, id == null ? osc : null, dateForLimits);
    }
    finally { TngWaitCursor.setOff(); }
    // The message names whichever identifier was used in the lookup.
    if (card == null)
      return TngSwing.msgNovalid(id != null ? Nat.x("FOOD karta %1 neexistuje", id) : Nat.x("Stravník s osobným číslom %1 neexistuje", osc), jOsc);
    return true;
  }


  /**
   * Run as modal dialog, vráti načítanú kartu alebo null
   */
  public static FoodCard runModal (Date dateForLimits, boolean canManualFind)
  {
    try {
      PanelFoodCard p = new PanelFoodCard();
      p.dateForLimits = dateForLimits;
      p.jLabelOsc.setVisible(canManualFind);
      p.jOsc.setVisible(canManualFind);
      // Size is computed here, after the visibility changes, because the constructor does not call
      // setOptimalSize.
      p.setOptimalSize();
      if (!WindowDialog.runModal(p, 19))
        return null;
      return p.card;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }

}
