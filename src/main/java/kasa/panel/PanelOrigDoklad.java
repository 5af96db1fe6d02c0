package kasa.panel;

import java.util.concurrent.atomic.AtomicReference;

import kasa.library.Nat;
import kasa.swing.component.TngTextField;

/**
 * Zadanie: identifikátor originálneho dokladu pri vrátení tovaru
 */
public class PanelOrigDoklad extends PanelTextBase<TngTextField>
{

  public PanelOrigDoklad ()
  {
    super(Nat.x("Originálny doklad"), Nat.x("Originálny doklad"), new TngTextField(50));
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
  public static boolean runModal (AtomicReference<String> text, String mandatoryText)
  {
    return new PanelOrigDoklad().edit(text, mandatoryText, null);
  }

}
