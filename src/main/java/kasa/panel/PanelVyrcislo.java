/*
 * Edits an item's serial number through the shared single-text dialog, using an upper-case field
 * and trimming the entry so that blank input becomes null.
 */
package kasa.panel;

import java.util.concurrent.atomic.AtomicReference;

import kasa.library.Nat;
import kasa.swing.component.TngTextFieldUpperCase;

/**
 * Zadanie: výrobné číslo položky
 */
public class PanelVyrcislo extends PanelTextBase<TngTextFieldUpperCase>
{

  public PanelVyrcislo ()
  {
    super(Nat.x("Výrobné číslo"), Nat.x("Výrobné číslo"), new TngTextFieldUpperCase(30));
    jText.setColumns(30);
  }


  @Override
  String getValue ()
  {
    return jText.getTextTrimOrNull();
  }


  @Override
  void setValue (String text)
  {
    jText.setText(text);
  }


  /**
   * Run as modal dialog, nový text vráti v text
   */
  public static boolean runModal (AtomicReference<String> text, boolean povinne, String info)
  {
    // A non-null message makes the entry mandatory. When povinne is false, an empty entry is
    // accepted and returned as null.
    String mandatoryText = povinne ? Nat.x("Položka vyžaduje zadanie výrobného čísla") : null;
    return new PanelVyrcislo().edit(text, mandatoryText, info);
  }

}
