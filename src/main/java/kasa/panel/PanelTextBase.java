/*
 * Shared dialog for entering one text value, with an optional info line above it and an optional
 * rule that the value must not be empty. Subclasses supply the input component and the
 * getValue/setValue pair. edit() sets up the info line, loads the current text and shows the modal
 * dialog. It writes the result back into the AtomicReference only when the dialog was confirmed.
 * doSave blocks confirmation while a mandatory message is set and getValue returns null.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import kasa.WindowDialog;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;

/**
 * Spoločný základ zadania jedného textu s informačným riadkom; text môže byť povinný
 */
abstract class PanelTextBase<C extends JComponent> extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jInfo = new TngLabel();
  private final TngLabel jLabelText = new TngLabel();
  /**
   * Package-visible so that subclasses can configure the component, for example its column count.
   */
  final C jText;

  /**
   * Message shown when the value is missing; null means the value is optional.
   */
  private String mandatoryText;


  PanelTextBase (String title, String label, C jText)
  {
    this.jText = jText;
    setLayout(gridBagLayout1);
    setTitle(title);
    jLabelText.setText(label);
    add(jInfo, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    add(jLabelText, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jText, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }


  /**
   * Zadaný text bez medzier na okrajoch, prázdny ako null
   */
  abstract String getValue ();


  abstract void setValue (String text);


  @Override
  public boolean doSave () throws Exception
  {
    if (mandatoryText != null && getValue() == null)
      return TngSwing.msgNovalid(mandatoryText, jText);
    return true;
  }


  /**
   * Otvorí dialóg; nad poľom je info, inak mandatoryText; nový text vráti v text
   */
  boolean edit (AtomicReference<String> text, String mandatoryText, String info)
  {
    this.mandatoryText = mandatoryText;
    // The info text takes precedence. With no info the mandatory message itself is shown, and with
    // neither the info label is hidden.
    String h = info != null ? info : mandatoryText;
    jInfo.setText(h == null ? "" : h);
    jInfo.setVisible(h != null);
    setValue(text.get());
    setOptimalSize();
    if (!WindowDialog.runModal(this, 19))
      return false;
    // On cancel the method returns before this line, so the reference keeps the caller's original
    // text.
    text.set(getValue());
    return true;
  }

}
