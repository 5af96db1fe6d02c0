/*
 * Settles an invoice. It shows the invoice, customer and amount read-only and takes the payments
 * through PanelPlatby. On confirmation it saves the document locally and sends it to the fiscal
 * module. doSave works in two stages tracked by saved: the first successful call stores the
 * payments, marks the document as an invoice settlement with printer output, saves and commits it,
 * and freezes the payments. Later calls go straight to fiscalization, so a failed print can be
 * retried without saving the document twice. doCancel uses the same flag to warn about a saved but
 * unprinted document.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.DisplayUtilities;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.Zakaznik;
import kasa.device.FiskalDocInvoice;
import kasa.device.FiskalDocResult;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Zaplatenie úhrady faktúry: platby, uloženie dokladu a jeho tlač vo fiškálnom module
 */
public class PanelUhradaFakturyUloz extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelFaktura = new TngLabel();
  private final TngTextField jFaktura = new TngTextField();
  private final TngLabel jLabelFirma = new TngLabel();
  private final TngTextField jFirma = new TngTextField();
  private final TngLabel jLabelSuma = new TngLabel();
  private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private final PanelPlatby panelPlatby = new PanelPlatby();

  /**
   * Kept across doSave calls, so a retry after a failed print reuses the same result object.
   */
  private final FiskalDocResult docPrinted = new FiskalDocResult();
  private Voucher voucher;
  private boolean mandatory;
  /**
   * Set once the document is committed and never cleared afterwards; runModalNew returns it.
   */
  private boolean saved;


  public PanelUhradaFakturyUloz () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Úhrada faktúry"));
    setSize(new Dimension(741, 400));
    jLabelFaktura.setText(Nat.x("Faktúra"));
    jLabelFirma.setText(Nat.x("Firma"));
    jLabelSuma.setText(Nat.x("Suma"));
    jFaktura.setReadOnly(true);
    jFirma.setReadOnly(true);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    jSuma.setReadOnly(true);
    add(jLabelFaktura, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jFaktura, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    add(jLabelFirma, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jFirma, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    add(jLabelSuma, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(panelPlatby, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
    // The payment panel is set up once here; setData later fills in the voucher, customer, VS and
    // amount.
    panelPlatby.initialize(KasaShare.config.limitFakturaUhrada, false, false, false);
  }


  private void setData (Voucher voucher, boolean mandatory)
  {
    this.voucher = voucher;
    this.mandatory = mandatory;
    Zakaznik z = voucher.getZakaznik();
    jFaktura.setText(TngUtilities.strExt(voucher.faktura, ", ", voucher.faktvs == null ? null : Nat.x("VS %1", voucher.faktvs)));
    jFirma.setText(z == null ? "" : z.firma.toString());
    jSuma.setBigDecimal(voucher.suma);
    panelPlatby.setVoucher(voucher);
    panelPlatby.setZakaznik(z);
    panelPlatby.setVs(voucher.faktvs);
    panelPlatby.setUhrada(voucher.suma);
    setOptimalHeight();
  }


  @Override
  public boolean doCancel () throws Exception
  {
    // After saving, cancelling only needs confirmation to leave without printing;
    // panelPlatby.doCancel is not reached on this path.
    if (saved)
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
    // When the invoice was already issued, cancelling has to be confirmed; declining keeps the
    // dialog open.
    if (mandatory && !TngSwing.msgAsk(Nat.x("Faktúra bola vystavená, ale nebola uhradená. Naozaj si želáte zrušiť úhradu?")))
      return false;
    return panelPlatby.doCancel();
  }


  @Override
  public boolean doSave () throws Exception
  {
    if (!saved) {
      // If the payments are not accepted for voucher.suma, nothing is saved and the dialog stays
      // open.
      if (!panelPlatby.setPlatbyToVoucher(voucher, voucher.suma))
        return false;
      voucher.typdokladu = Voucher.TYP_UHRADA_FA;
      voucher.vystup = Voucher.VYSTUP_PRINTER;
      voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
      voucher.saveAndCommit(KasaShare.connectionLocal);
      saved = true;
      panelPlatby.freezePlatby();
    }

    // The lambda builds the fiscal invoice from the saved document. Its header has the invoice
    // number on the first line and the company name on the second.
    return TlacDokladu.fiskalizeAndExport(voucher, docPrinted, () -> {
      String header = Nat.x("Úhrada faktúry %1", voucher.faktura) + "\n" + jFirma.getText();
      FiskalDocInvoice doc = new FiskalDocInvoice(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(), voucher.getVoucherMail(),
                                                  voucher.xx, voucher.getTimeSaved(), voucher.cdok, voucher.faktura,
                                                  voucher.suma, voucher.zaokruhlenie, voucher.paragonCislo, voucher.paragonDatum,
                                                  header, voucher.createFiskalPays());
      FiskalUtilities.fiskalizeInvoice(doc, docPrinted);
    });
  }


  /**
   * Run as modal dialog; mandatory: faktúra už bola vystavená, zrušenie úhrady treba potvrdiť
   * @return true ak bola úhrada uložená
   */
  public static boolean runModalNew (Voucher voucher, boolean mandatory)
  {
    try {
      PanelUhradaFakturyUloz p = new PanelUhradaFakturyUloz();
      p.setData(voucher, mandatory);
      WindowDialog.runModal(p, 19);
      // The result of runModal is ignored. The return value depends only on whether the document
      // was saved, so a print abandoned after saving still gives true.
      return p.saved;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    } finally {
      // Runs on every exit path, including after an exception.
      DisplayUtilities.idle();
    }
  }

}
