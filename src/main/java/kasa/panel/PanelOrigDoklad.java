/*
 * Dialog for entering the identifier of the original receipt when goods are returned. It is built
 * on PanelTextBase with a text field, so the base class handles the dialog through getValue and
 * setValue. Because it is also a ReadersListener, a scanned receipt barcode can fill the field
 * instead of typing.
 */
package kasa.panel;

import java.util.concurrent.atomic.AtomicReference;

import kasa.BarcodeEkasa;
import kasa.device.Readers;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.swing.component.TngTextField;

/**
 * Zadanie: identifikátor originálneho dokladu pri vrátení tovaru
 */
public class PanelOrigDoklad extends PanelTextBase<TngTextField> implements ReadersListener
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


  @Override
  public void codeReaded (String code, boolean isBarcode)
  {
    if (isBarcode) {
      BarcodeEkasa be = BarcodeEkasa.createFromBarcode(code);
      if (be != null) {
        // An online receipt is identified by its uid and an offline one by its okp. A null from
        // createFromBarcode means the barcode was not a receipt code, and it falls through to the
        // message below.
        jText.setText(be.isOnline() ? be.uid : be.okp);
        return;
      }
    }
    // Reached for non-barcode reader input and for barcodes that did not parse as a receipt.
    Readers.showMsgUnusedCode(code);
  }


  /**
   * Run as modal dialog, nový text vráti v text
   */
  public static boolean runModal (AtomicReference<String> text, String mandatoryText)
  {
    return new PanelOrigDoklad().edit(text, mandatoryText, null);
  }

}
