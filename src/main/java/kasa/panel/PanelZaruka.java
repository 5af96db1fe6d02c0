/*
 * Edits a warranty end date. setData shows the date as text, and doSave turns the field back into
 * zaruka. getZaruka returns that value afterwards; it is null when the field was left empty or
 * when doSave has not run.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldDate;

/**
 * Dátum záruky položky (prázdny = bez záruky)
 */
public class PanelZaruka extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelZaruka = new TngLabel();
  private final TngTextFieldDate jZaruka = new TngTextFieldDate();

  private Date zaruka;


  public PanelZaruka ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Záruka"));
    jLabelZaruka.setText(Nat.x("Záruka do"));
    add(jLabelZaruka, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jZaruka, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  public void setData (Date zaruka)
  {
    // Null is shown as an empty field, which matches doSave turning an empty field back into null.
    jZaruka.setText(zaruka == null ? "" : TngUtilities.dateToStr(zaruka));
  }


  @Override
  public boolean doSave () throws Exception
  {
    // Emptiness is tested first, so a blank entry gives null without parsing a date.
    zaruka = jZaruka.isEmpty() ? null : jZaruka.getDate();
    return true;
  }


  public Date getZaruka ()
  {
    return zaruka;
  }

}
