/*
 * Shows a text rendering of an invoice (Faktura) and, when confirmed, prints it with the requested
 * number of copies. runModal builds the text with createText under a wait cursor, puts it into a
 * read-only monospaced area and runs the dialog. doSave checks the copy count and passes that same
 * text to FiskalUtilities.printText. Errors while building the text or running the dialog are
 * shown, not thrown.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.Firma;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.WindowDialog;
import kasa.device.FiskalVat;
import kasa.library.DokladBuilder;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.plugin.Faktura;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextArea;
import kasa.swing.component.TngTextFieldInteger;

/**
 * Zobrazenie faktúry z centrály s rozpisom DPH a jej tlač na tlačiarni pokladnice
 */
public class PanelFakturaPrint extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngScrollPane jScrollPane1 = new TngScrollPane();
  private final TngTextArea jText = new TngTextArea();
  private final TngLabel jLabelVytlacky = new TngLabel();
  private final TngTextFieldInteger jVytlacky = new TngTextFieldInteger();


  public PanelFakturaPrint ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Faktúra"));
    jText.setReadOnly(true);
    // A monospaced font keeps the columns built by DokladBuilder aligned on screen.
    jText.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    jScrollPane1.getViewport().add(jText, null);
    jScrollPane1.setPreferredSize(new Dimension(420, 360));
    jLabelVytlacky.setText(Nat.x("Počet vytlačkov"));
    jVytlacky.setFieldSize('+', 2);
    jVytlacky.setColumns(4);
    // Defaults to one copy.
    jVytlacky.setInteger(1);
    add(jScrollPane1, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
    add(jLabelVytlacky, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jVytlacky, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  /**
   * Text faktúry: hlavička, odberateľ, rozpis DPH a suma
   */
  private static String createText (Api api, Faktura fa) throws Exception
  {
    DokladBuilder doklad = new DokladBuilder();
    doklad.initializeWidthByFiskal();
    doklad.addCenter(Nat.x("FAKTÚRA %1", fa.faktura));
    doklad.addSeparator();
    Firma firma = new Firma();
    // Uses the loaded Firma's text when fa.firma is set and found locally. Otherwise it falls back
    // to the raw fa.firma value.
    if (fa.firma != null && firma.load(KasaShare.connectionLocal, fa.firma))
      doklad.addText(Nat.x("Odberateľ: %1", firma.toString()));
    else
      doklad.addText(Nat.x("Odberateľ: %1", fa.firma));
    doklad.addDuo(Nat.x("Dátum"), TngUtilities.dateToStr(fa.datum));
    doklad.addDuo(Nat.x("Variabilný symbol"), fa.vs);
    // The specific symbol and account lines are left out when null; the date and variable symbol
    // lines are always added.
    if (fa.ss != null)
      doklad.addDuo(Nat.x("Špecifický symbol"), fa.ss);
    if (fa.ucet != null)
      doklad.addDuo(Nat.x("Účet"), fa.ucet);
    doklad.addSeparator();
    // One block per VAT rate returned by Faktura.loadVatsFromFavrozuct for the invoice's xx, each
    // showing its base and tax.
    for (FiskalVat vat : Faktura.loadVatsFromFavrozuct(api, fa.xx)) {
      doklad.addLeft(Nat.x("DPH %1 %", TngUtilities.numberToString(vat.sadzba)));
      doklad.addDuo(Nat.x("  základ"), vat.bdph);
      doklad.addDuo(Nat.x("  daň"), vat.dan);
    }
    doklad.addSeparator();
    // nullToEmpty keeps the total label well formed when the currency is missing.
    doklad.addDuo(Nat.x("Spolu %1", TngUtilities.nullToEmpty(fa.mena)), fa.suma);
    if (fa.zostatok != null)
      doklad.addDuo(Nat.x("Zostáva uhradiť"), fa.zostatok);
    return doklad.toString();
  }


  @Override
  public boolean doSave () throws Exception
  {
    int vytlacky = jVytlacky.getInteger();
    // Zero or negative copy counts are rejected before anything is printed.
    if (vytlacky < 1)
      return TngSwing.msgNovalid(Nat.x("Zadajte počet vytlačkov"), jVytlacky);
    // Prints the area's text, which is exactly what createText produced because the area is
    // read-only. The print result becomes the save result.
    return FiskalUtilities.printText(jText.getText(), vytlacky, Nat.x("Faktúra nebola vytlačená"));
  }


  /**
   * Run as modal dialog
   */
  public static void runModal (Api api, Faktura fa)
  {
    try {
      PanelFakturaPrint p = new PanelFakturaPrint();
      // Replaces the generic title set in the constructor with one carrying the invoice number.
      p.setTitle(Nat.x("Faktúra %1", fa.faktura));
      try {
        // The finally block turns the wait cursor off even if createText throws.
        TngWaitCursor.setOn();
        p.jText.setText(createText(api, fa));
        // Moves the caret to the start so the preview opens at the top of the invoice.
        p.jText.setCaretPosition(0);
      }
      finally { TngWaitCursor.setOff(); }
      WindowDialog.runModal(p, 256 + 64 + 2 + 1);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

}
