/*
 * Dialog for an item note, on PanelTextBase with an editable combo box offering saved notes.
 * getValue returns the trimmed text or null when blank, and runModal delegates to the base edit
 * with the given mandatory text.
 */
package kasa.panel;

import java.util.concurrent.atomic.AtomicReference;

import kasa.KasaUtilities;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.component.TngComboBoxEditable;

/**
 * Zadanie: poznámka položky
 */
public class PanelPoznamkaPolozka extends PanelTextBase<TngComboBoxEditable<String>>
{

  public PanelPoznamkaPolozka ()
  {
    super(Nat.x("Poznámka položky"), Nat.x("Poznámka"), new TngComboBoxEditable<>());
    // Suggestions come from the same saved note list as the receipt note dialog.
    jText.initModel(KasaUtilities.loadPoznamky().toArray(new String[0]));
  }


  @Override
  String getValue ()
  {
    // Trimmed, so whitespace-only input yields null.
    return TngUtilities.emptyToNull(jText.getText().trim());
  }


  @Override
  void setValue (String text)
  {
    jText.setText(text);
  }


  /**
   * Run as modal dialog, nový text vráti v text
   */
  public static boolean runModal (AtomicReference<String> text, String mandatoryText)
  {
    return new PanelPoznamkaPolozka().edit(text, mandatoryText, null);
  }

}
