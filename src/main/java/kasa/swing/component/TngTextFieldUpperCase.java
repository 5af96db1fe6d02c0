/*
 * Length-limited text field that turns typed or pasted text into upper case with Locale.ROOT, so
 * the result does not depend on the default locale.
 */
package kasa.swing.component;

import java.util.Locale;

/**
 * Textové pole, ktoré zapisuje veľké písmená (kódy)
 */
@SuppressWarnings("serial")
public class TngTextFieldUpperCase extends TngTextField
{
  public TngTextFieldUpperCase(int maxLength)
  {
    super(maxLength);
  }

  @Override
  protected String transformInput(String text)
  {
    return text.toUpperCase(Locale.ROOT);
  }
}
