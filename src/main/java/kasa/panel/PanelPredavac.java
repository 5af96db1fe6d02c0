/*
 * Collects a salesperson code and the scope of the change for a document item. setData fills the
 * upper-case text field and builds the scope combo box. doSave copies the trimmed text and the
 * selected index into fields, and the getters read them afterwards. Before a successful doSave the
 * getters return null and 0. Index 2 is offered only when setData was told the document has items
 * without a salesperson, so getChangeMode can return 2 only in that case.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.component.TngComboBox;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldUpperCase;

/**
 * Predavač položky; zmena pre položku, všetky položky alebo položky bez predavača
 */
public class PanelPredavac extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelPredavac = new TngLabel();
  private final TngTextFieldUpperCase jPredavac = new TngTextFieldUpperCase(20);
  private final TngLabel jLabelZmena = new TngLabel();
  private final TngComboBox<String> jZmena = new TngComboBox<>();

  /**
   * Value of getTextTrimOrNull taken in doSave; it stays null until doSave runs.
   */
  private String predavac;
  /**
   * Selected combo index taken in doSave; 0 until then.
   */
  private int changeMode;


  public PanelPredavac ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Predavač"));
    jLabelPredavac.setText(Nat.x("Predavač"));
    jLabelZmena.setText(Nat.x("Zmeniť"));
    jPredavac.setColumns(14);
    add(jLabelPredavac, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jPredavac, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelZmena, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jZmena, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }


  /**
   * @param existsEmpty doklad má položky bez predavača
   */
  public void setData (String predavac, boolean existsEmpty)
  {
    jPredavac.setText(predavac);
    if (existsEmpty)
      jZmena.initModel(new String[]{Nat.x("Len zvolenej položke"), Nat.x("Všetkým položkám"), Nat.x("Položkám bez predavača")});
    else
      jZmena.initModel(new String[]{Nat.x("Len zvolenej položke"), Nat.x("Všetkým položkám")});
    // Resets the scope to the first entry (only the selected item) each time data is set, so an
    // earlier choice never carries over.
    jZmena.setSelectedIndex(0);
    setOptimalSize();
  }


  @Override
  public boolean doSave () throws Exception
  {
    predavac = jPredavac.getTextTrimOrNull();
    changeMode = jZmena.getSelectedIndex();
    return true;
  }


  public String getPredavac ()
  {
    return predavac;
  }


  /**
   * 0 zvolená položka, 1 všetky položky, 2 položky bez predavača
   */
  public int getChangeMode ()
  {
    return changeMode;
  }

}
