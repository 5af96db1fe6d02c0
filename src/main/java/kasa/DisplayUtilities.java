/*
 * Sends sale state to the customer as two-line pole display text and as a text view on the
 * secondary monitor. displayItem and displayZakaznik end in displayLines, while monitorVoucher and
 * monitorPlatby end in showMonitorText. Display errors are logged, monitor errors are shown
 * through TngSwing, and the monitor text area is created once and reused.
 */
package kasa;

import java.awt.Color;
import java.awt.Font;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

import kasa.device.Display;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Zobrazenie pre zákazníka: dvojriadkový zákaznícky displej a prídavný monitor.
 * Chyby zariadení sa len zapíšu do logu, predaj nesmú zastaviť.
 */
public class DisplayUtilities
{
  /**
   * Created on the first showMonitorText call and reused afterwards.
   */
  private static JTextArea monitorText;

  /** Texty nečinnosti na displeji a obrázky na monitore. */
  public static void idle()
  {
    try
    {
      // A display failure is only logged, so the monitor idle screen below still runs.
      if (KasaShare.customerDisplay != null) KasaShare.customerDisplay.idle();
    }
    catch (Throwable e)
    {
      TngUtilities.exceptionLog(e);
    }
    // This call sits outside the try, so its exceptions reach the caller.
    if (KasaShare.secondaryMonitor != null) KasaShare.secondaryMonitor.showIdle();
  }

  /** Dva riadky displeja, každý z ľavej a pravej časti. */
  public static void displayLines(String left1, String right1, String left2, String right2)
  {
    Display d = KasaShare.customerDisplay;
    if (d == null) return;
    try
    {
      int w = d.getWidth();
      // Each line is the left text and the right text joined by strStretchCutLeft with space fill
      // to the display width.
      d.displayLines(TngUtilities.strStretchCutLeft(left1, " ", right1, w), TngUtilities.strStretchCutLeft(left2, " ", right2, w));
    }
    catch (Throwable e)
    {
      TngUtilities.exceptionLog(e);
    }
  }

  /** Práve vložená alebo zmenená položka; bez cien pre firemných zákazníkov, ak sa nemajú ukazovať. */
  public static void displayItem(VoucherItem vi, boolean nonePrices)
  {
    String nazov = vi.getNazov(KasaShare.config.displejNazovPlu);
    if (nonePrices)
    {
      // Without prices, the second line shows only the quantity with its unit.
      displayLines(nazov, null, vi.getMnozstvoWithMj(), null);
      return;
    }
    // The second line puts quantity times unit price on the left and the line sum on the right.
    String mn = TngUtilities.numberToString(vi.mnozstvo) + " x " + TngUtilities.price(vi.cena);
    displayLines(nazov, null, mn, TngUtilities.price(vi.suma));
  }

  /** Zákazník alebo karta dokladu. */
  public static void displayZakaznik(Voucher voucher)
  {
    String info = null;
    // Priority is food card, then coop card, then customer. A company customer shows the firm
    // name; any other customer shows the card holder and card code.
    if (voucher.getFoodCard() != null) info = voucher.getFoodCard().getOscAndMeno();
    else if (voucher.getCoopCard() != null) info = TngUtilities.strExt(voucher.getCoopCard().meno, " ", voucher.getCoopCard().kartaKod);
    else if (voucher.getZakaznik() != null)
    {
      Zakaznik z = voucher.getZakaznik();
      info = z.isFirma() ? z.firma.getName() : TngUtilities.strExt(z.kartaMeno, " ", z.kartaKod);
    }
    if (info == null)
    {
      // With no customer info, a cleared voucher returns the display to idle; otherwise it shows
      // the voucher total.
      if (voucher.isClearHeavy()) idle();
      else displayLines(Nat.x("Spolu"), TngUtilities.price(voucher.calcSuma()), null, null);
      return;
    }
    displayLines(Nat.x("Zákazník"), null, info, null);
  }

  /** Položky dokladu a súčet na prídavnom monitore. */
  public static void monitorVoucher(Voucher voucher)
  {
    // Does nothing when there is no monitor or it is not opened.
    if (KasaShare.secondaryMonitor == null || !KasaShare.secondaryMonitor.isOpened()) return;
    StringBuilder h = new StringBuilder();
    List<VoucherItem> items = voucher.getItemsForPrint();
    for (VoucherItem vi : items)
    {
      // Each item takes two 40-column lines: the name with the line sum on the right, then the
      // indented quantity times price.
      h.append(TngUtilities.strStretchCutLeft(vi.getNazov(KasaShare.config.displejNazovPlu), " ", TngUtilities.price(vi.suma), 40)).append('\n');
      h.append("  ").append(vi.getMnozstvoWithMj()).append(" x ").append(TngUtilities.price(vi.cena)).append('\n');
    }
    // Extra discounts follow the items, each with its discount amount.
    for (VoucherExtraZlava z : voucher.extraZlavy)
    {
      h.append(TngUtilities.strStretchCutLeft(z.nazov, " ", TngUtilities.price(z.sumaZlava), 40)).append('\n');
    }
    h.append(TngUtilities.strRepeat('=', 40)).append('\n');
    h.append(TngUtilities.strStretchCutLeft(Nat.x("SPOLU"), " ", TngUtilities.price(voucher.calcSuma()), 40));
    showMonitorText(h.toString());
  }

  /** Platby, prijatá hotovosť a zostatok na prídavnom monitore. */
  public static void monitorPlatby(BigDecimal sumaDokladu, List<VoucherPlatba> platby, BigDecimal prijataHotovost, BigDecimal rozdiel)
  {
    if (KasaShare.secondaryMonitor == null || !KasaShare.secondaryMonitor.isOpened()) return;
    StringBuilder h = new StringBuilder();
    h.append(TngUtilities.strStretchCutLeft(Nat.x("SPOLU"), " ", TngUtilities.price(sumaDokladu), 40)).append("\n\n");
    for (VoucherPlatba vp : platby)
    {
      h.append(TngUtilities.strStretchCutLeft(vp.getName(), " ", TngUtilities.price(vp.suma), 40)).append('\n');
    }
    // The cash line appears only when cash is non-null and non-zero.
    if (prijataHotovost != null && prijataHotovost.signum() != 0)
      h.append(TngUtilities.strStretchCutLeft(Nat.x("Hotovosť"), " ", TngUtilities.price(prijataHotovost), 40)).append('\n');
    if (rozdiel != null)
    {
      // A positive difference means the customer still owes (DOPLATIŤ); zero or negative means
      // change is due (VRÁTIŤ). The amount is shown as an absolute value, so -3.20 prints as
      // VRÁTIŤ 3.20.
      String label = rozdiel.signum() > 0 ? Nat.x("DOPLATIŤ") : Nat.x("VRÁTIŤ");
      h.append('\n').append(TngUtilities.strStretchCutLeft(label, " ", TngUtilities.price(rozdiel.abs()), 40));
    }
    showMonitorText(h.toString());
  }

  private static void showMonitorText(String text)
  {
    try
    {
      if (monitorText == null)
      {
        monitorText = new JTextArea();
        monitorText.setEditable(false);
        monitorText.setBackground(Color.WHITE);
        monitorText.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
      }
      float scale = KasaShare.secondaryMonitor.getScale();
      // The font is rebuilt on every call at 24 times the monitor scale, so a scale of 1.5 gives
      // size 36.
      monitorText.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.round(24 * scale)));
      monitorText.setText(text);
      KasaShare.secondaryMonitor.showComponent(monitorText);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }
}
