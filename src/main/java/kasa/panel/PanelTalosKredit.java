/*
 * Drives a dialog for a Talos credit cash-in or cash-out document. A new document gets its card
 * from the reader: codeReaded, then loadCard, then showZakaznik, which also fetches the card's
 * Talos balance. doSave then validates the sum, fills the voucher, stores it, fiscalizes and
 * prints it, and exports it. runModalDodatocne reopens an already stored voucher only to print it
 * later; inputs are locked and saving is skipped. The flags saved, dodatocne and modified,
 * together with docPrinted, decide which of these steps still run on each confirm or cancel.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.JPanel;

import kasa.DisplayUtilities;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.Zakaznik;
import kasa.device.FiskalDocResult;
import kasa.device.ReadersListener;
import kasa.library.DokladBuilder;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.plugin.Talos;
import kasa.swing.Icons;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;

public class PanelTalosKredit extends TngPanel implements ReadersListener
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final GridBagLayout gridBagLayout2 = new GridBagLayout();
  private final JPanel jPanelCard = new JPanel();
  private final TngLabel jPicture = new TngLabel();
  private final TngLabel jLabelBody = new TngLabel();
  private final TngLabel jLabelSuma = new TngLabel();

  private final TngTextField jCardInfo = new TngTextField();
  private final TngTextFieldBigDecimal jZostatok = new TngTextFieldBigDecimal();
  private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

  private final PanelPlatby panelPlatby = new PanelPlatby();

  private Voucher voucher;
  private Zakaznik zakaznik;
  private boolean saved;  // doklad bol ulozeny
  private boolean modified; // doklad bol vytlaceny
  /**
   * True when the panel was opened for an already stored voucher. In that mode doSave skips
   * validation and saving, and doCancel skips the unprinted-document question.
   */
  private boolean dodatocne;
  /**
   * Balance returned by Talos for the loaded card. It is null when no card is loaded, and the
   * negative-sum check is skipped while it is null.
   */
  private BigDecimal talosZostatok;

  public PanelTalosKredit()  throws Exception
  {
    jbInit();
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Talos kredit"));
    setSize(new Dimension(741, 400));

    jPanelCard.setOpaque(false);
    jPanelCard.setLayout(gridBagLayout2);
    jPicture.setIcon(Icons.getIcon("card_read.png"));
    jLabelBody.setText(Nat.x("Zostatok"));
    jLabelSuma.setText(Nat.x("Suma"));

    jPanelCard.add(jCardInfo,    new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    jPanelCard.add(jLabelBody,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    jPanelCard.add(jZostatok,    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
    jPanelCard.add(jLabelSuma,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    jPanelCard.add(jSuma,    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    add(jPicture,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
    add(jPanelCard,  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    add(panelPlatby,  new GridBagConstraints(0, 4, 5, 1, 1.0, 1.0
            , GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

    jCardInfo.setReadOnly(true);
    jZostatok.setMinDecimals(2);
    jZostatok.setColumns(12);
    jZostatok.setReadOnly(true);

    jSuma.setFieldSize('±', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);

    panelPlatby.initialize(null, false, true, true);
    panelPlatby.setFieldSuma(jSuma);

    setOptimalHeight();
  }

  /**
   * Shared by print and setData. Its fiskalized flag makes print run at most once per dialog, even
   * if doSave is confirmed again after a failure.
   */
  private final FiskalDocResult docPrinted = new FiskalDocResult();

  private void setData(Voucher voucher)
  {
    this.voucher = voucher;
    this.modified = false;
    // A voucher with cdok 0 is treated as new. Any other value switches to later-print mode, which
    // restores the customer, sum and payments and locks the inputs at once.
    this.saved = voucher.cdok != 0;
    this.dodatocne = saved;
    if (saved)
    {
      this.setTitle(Voucher.DODATOCNE_OPERATION_NAME);
      zakaznik = voucher.getZakaznik();
      jSuma.setBigDecimal(voucher.suma);
      panelPlatby.setUhradaAndPlatbyByVoucher(voucher);
      afterSaved();
      docPrinted.canExists = true;
    }

    showZakaznik();
    setOptimalHeight();
  }

  @Override
  public boolean doCancel() throws Exception
  {
    // Asks only when the voucher was stored during this dialog, for example when saving succeeded
    // but fiscalization did not. Otherwise cancelling is allowed without a question.
    if (saved && !dodatocne)
    {
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
    }

    return true;
  }

  @Override
  public boolean doSave() throws Exception
  {
    if (!dodatocne)
    {
      if (zakaznik == null)
      {
        return TngSwing.msgNovalid(Nat.x("Načítajte platobnú kartu Talos"), jSuma);
      }

      // kontroly a naplnenie dokladu
      BigDecimal suma = jSuma.getBigDecimal();
      if (suma.signum() == 0)
      {
        return TngSwing.msgNovalid(Nat.x("Zadajte sumu"), jSuma);
      }

      // A reversal may not exceed the known balance. With a balance of 20.00, a sum of -25.00
      // negates to 25.00 and is rejected, while -15.00 passes. Positive sums are not checked here.
      if (talosZostatok != null && suma.signum() < 0)
      {
        if (talosZostatok.compareTo(suma.negate()) < 0)
        {
          return TngSwing.msgNovalid(Nat.x("Suma storna je väčšia ako zostatok na účte"), jSuma);
        }
      }

      // platby
      if (!panelPlatby.setPlatbyToVoucher(voucher, suma))
      {
        return false;
      }

      // A negative sum makes a 'D' document and a positive sum a 'C' document. A zero sum was
      // already rejected above.
      voucher.typdokladu = suma.signum() < 0 ? 'D' : 'C';
      voucher.suma = suma;
      voucher.setZakaznik(zakaznik);
      voucher.poznamka = Nat.x("Talos kredit");

      save();
    }

    // Runs in both modes. If fiscalization does not complete, print just returns, so doSave still
    // returns true and the export still runs.
    print();
    voucher.exportAfterSave();

    return true;
  }

  private void save() throws Exception
  {
    // Prevents a second store when doSave is confirmed again after a failed print.
    if (saved)
    {
      return;
    }

    voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
    voucher.vystup = "PRINTER";
    voucher.saveAndCommit(KasaShare.connectionLocal);
    saved = true;

    afterSaved();
  }

  /**
   * Locks the card picture, the sum and the payments, so inputs cannot change once the voucher is
   * stored.
   */
  private void afterSaved()
  {
    // zamknutie
    jPicture.setEnabled(false);
    jSuma.setReadOnly(true);
    panelPlatby.freezePlatby();
  }

  private void print() throws Exception
  {
    if (docPrinted.fiskalized)
    {
      return;
    }

    String info = createInfo();
    FiskalUtilities.fiskalizeCashInOut(voucher, info, docPrinted);
    // When fiscalization fails, the fiscal data is not stored and modified stays false, so
    // runModalDodatocne reports that nothing was printed.
    if (!docPrinted.fiskalized)
    {
      return;
    }

    voucher.vystup = "PRINTER";
    voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted);

    modified = true;
  }

  private String createInfo()
  {
    BigDecimal zostatok = talosZostatok;
    // For a new document the balance was read before this document existed, so the sum is added: a
    // balance of 20.00 with a sum of 5.00 prints 25.00, and with -5.00 prints 15.00. In
    // later-print mode the balance read in setData is printed as it is.
    if (!dodatocne && zostatok != null)
    {
      zostatok = zostatok.add(voucher.suma); // znamy zostatok este bez tohto dokladu, tak doplname
    }

    String z = voucher.getZakaznikKarta();
    // Each "; " separator in the card text becomes a line break on the printed document.
    z = z.replace("; ", "\n");

    DokladBuilder doklad = new DokladBuilder();
    doklad.initializeWidthByFiskal();
    doklad.addCenter(Nat.x("TALOS KREDIT"));
    doklad.addText(z);
    doklad.addLeft(Nat.x("Zostatok: %1", zostatok == null ? "?" : TngUtilities.numberToString(zostatok)));
    doklad.addSeparator();
    voucher.addPlatbyInfo(doklad);

    return doklad.toString();
  }

  //
  //  Snimac
  //
  @Override
  public void codeReaded(String code, boolean isBarcode)
  {
    // A null result means the code was rejected, and no card is loaded.
    code = KasaUtilities.resolveCardCodeOrMsg(code, isBarcode);
    if (code == null)
    {
      return;
    }

    loadCard(code);
  }

  private void loadCard(String card)
  {
    // The previous card and balance are cleared first, so a rejected card, a non-Talos card or a
    // failed load leaves no stale customer behind.
    zakaznik = null;
    talosZostatok = null;
    showZakaznik();

    Zakaznik z;
    try
    {
      z = new Zakaznik();
      z.load(KasaShare.connectionLocal, card);
      if (!z.kartaCheckForUse(null))
      {
        return;
      }

      if (z.kartaTalosRezim == Zakaznik.TALOS_REZIM_NONE)
      {
        TngSwing.msgWarning(Nat.x("Karta %1 nie je karta Talos", card));
        return;
      }

      zakaznik = z;
      showZakaznik();
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private void showZakaznik()
  {
    // Resets the balance and fields on every call. Talos is queried again each time a customer is
    // present.
    talosZostatok = null;
    jCardInfo.setEmpty();
    jZostatok.setEmpty();

    if (zakaznik == null)
    {
      return;
    }

    jCardInfo.setText(zakaznik.toString());

    // zostatok
    talosZostatok = Talos.getZostatok(zakaznik.kartaKod);
    jZostatok.setBigDecimal(talosZostatok);
  }

  //
  // vstup do dialogu
  //
  private static boolean isPossible()
  {
    // Both entry points require the sale right.
    return KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ);
  }

  public static boolean runModalNew()
  {
    try
    {
      if (!isPossible())
      {
        return false;
      }

      // vytvor dialog
      PanelTalosKredit p = new PanelTalosKredit();
      p.setData(new Voucher());
      WindowDialog.runModal(p, 19);
      // Returns whether the voucher was stored, whatever the dialog result, so this is true even
      // when printing failed after saving. idle in the finally block runs on every exit path.
      return p.saved;
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
    finally
    {
      DisplayUtilities.idle();
    }
  }

  public static boolean runModalDodatocne(Voucher voucher)
  {
    try
    {
      if (!isPossible())
      {
        return false;
      }

      // Vouchers whose payment count is other than one are refused before any panel is built.
      if (voucher.platby.size() != 1)
      {
        return TngSwing.msgError(Nat.x("Talos kredit môže mať len jednu platbu"));
      }

      // vytvor dialog
      PanelTalosKredit p = new PanelTalosKredit();
      p.setData(voucher);
      WindowDialog.runModal(p, 3);
      // Reports only printing done in this dialog, not the earlier save.
      return p.modified; // true len ak bol doklad vytlaceny
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
    finally
    {
      DisplayUtilities.idle();
    }
  }

}
