/*
 * Single-line text field whose document filter sends every insert, replace and remove through one
 * check: the inserted text first goes through transformInput, then the whole resulting text must
 * fit maxLength and pass acceptText, or the edit is dropped with a beep. A focus listener records
 * the text when focus arrives. On a permanent focus loss with changed text, the field fires its
 * action as if Enter were pressed. postActionEvent updates that record and moves focus on, except
 * when focusLost called it. Subclasses hook in by overriding transformInput, acceptText and
 * focusLost.
 */
package kasa.swing.component;

import java.awt.GraphicsEnvironment;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Textové pole: obmedzená dĺžka, Enter s akciou presunie kurzor na ďalšie pole,
 * pri opustení zmeneného poľa sa vyvolá akcia (ako pri Enter).
 */
@SuppressWarnings("serial")
public class TngTextField extends JTextField
{
  private final int maxLength;
  private boolean actionOnLostFocus = true;
  private boolean enterTransferFocus = true;
  /**
   * Set only while focusLost posts the action, so postActionEvent does not move focus again while
   * focus is already leaving.
   */
  private boolean inFocusLost = false;
  private boolean unfiltered = false;
  /**
   * Text at the last focus gain or action; null before the first focus gain, which focusLost
   * treats as an empty text.
   */
  private String textOnFocus;

  public TngTextField()
  {
    this(0);
  }

  /** @param maxLength najväčší počet znakov, 0 = bez obmedzenia */
  public TngTextField(int maxLength)
  {
    this.maxLength = maxLength;
    ((AbstractDocument) getDocument()).setDocumentFilter(new Filter());
    addFocusListener(new FocusAdapter()
    {
      @Override
      public void focusGained(FocusEvent e)
      {
        textOnFocus = getText();
      }

      @Override
      public void focusLost(FocusEvent e)
      {
        // Temporary losses, such as another window taking focus, are ignored, so switching windows
        // does not fire the action.
        if (!e.isTemporary())
          TngTextField.this.focusLost();
      }
    });
  }

  /** Opustenie poľa: úprava zápisu a akcia, ak sa text zmenil */
  protected void focusLost()
  {
    // Example: entered with "12" and left with "12" gives no action; left with "13" fires it once.
    // A read-only field never fires here.
    if (!actionOnLostFocus || getText().equals(textOnFocus == null ? "" : textOnFocus) || !isEditable())
      return;
    inFocusLost = true;
    try {
      postActionEvent();
    } finally {
      inFocusLost = false;
    }
  }

  @Override
  public void postActionEvent()
  {
    // Recorded before the listeners run, so leaving the field right after Enter does not fire the
    // action a second time for the same text.
    textOnFocus = getText();
    super.postActionEvent();
    if (!inFocusLost && enterTransferFocus)
      transferFocus();
  }

  /** Opustenie poľa nevyvolá akciu (napr. pole pre čiarový kód) */
  public void suppressActionOnLostFocus()
  {
    actionOnLostFocus = false;
  }

  /** Enter vyvolá akciu, ale kurzor zostane v poli */
  public void enterNotTransferFocus()
  {
    enterTransferFocus = false;
  }

  public void setReadOnly(boolean readOnly)
  {
    setEditable(!readOnly);
    setFocusable(!readOnly);
  }

  public boolean isEmpty()
  {
    return getText().trim().isEmpty();
  }

  public void setEmpty()
  {
    setText("");
  }

  public String getTextTrimOrNull()
  {
    String h = getText().trim();
    return h.isEmpty() ? null : h;
  }

  /** Nastavenie textu programom, bez kontroly zápisu */
  protected void setTextUnfiltered(String text)
  {
    // While this flag is set, the filter passes text straight through, skipping transformInput,
    // the length limit and acceptText; the finally resets it even if setText throws.
    unfiltered = true;
    try {
      setText(text);
    } finally {
      unfiltered = false;
    }
  }

  /** Úprava vkladaného textu (napr. veľké písmená) */
  protected String transformInput(String text)
  {
    return text;
  }

  /** Je nový celý text poľa prípustný? */
  protected boolean acceptText(String text)
  {
    return true;
  }

  private class Filter extends DocumentFilter
  {
    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
    {
      // Inserts and removes become replace calls, so one path checks every edit.
      replace(fb, offset, 0, string, attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
    {
      if (unfiltered) {
        fb.replace(offset, length, text, attrs);
        return;
      }
      // A null text counts as a plain deletion; only the inserted part is transformed, not the
      // text already in the document.
      text = text == null ? "" : transformInput(text);
      String old = fb.getDocument().getText(0, fb.getDocument().getLength());
      String result = old.substring(0, offset) + text + old.substring(offset + length);
      // Length is checked on the whole would-be text, and an edit that does not make it longer
      // passes even over the limit (e.g. deleting from text set unfiltered). Example with
      // maxLength 5: "abcd" plus "ef" gives 6 characters and is rejected.
      if ((maxLength > 0 && result.length() > maxLength && result.length() > old.length()) || !acceptText(result)) {
        // A rejected deletion makes no beep, and nothing beeps when running headless.
        if (!text.isEmpty() && !GraphicsEnvironment.isHeadless())
          getToolkit().beep();
        return;
      }
      fb.replace(offset, length, text, attrs);
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
    {
      replace(fb, offset, length, "", null);
    }
  }
}
