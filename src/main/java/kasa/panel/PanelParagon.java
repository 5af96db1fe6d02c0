/*
 * Dialog for the number, date and time of a paragon, which is a receipt written by hand while the
 * register is down. runModal binds a voucher through setData, which pre-fills the fields if the
 * voucher already is a paragon. doSave then validates the input and writes it back into that
 * voucher.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;

import kasa.Voucher;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldInteger;

/**
 * Číslo a dátum paragónu (ručne vystaveného dokladu pri výpadku pokladnice)
 */
public class PanelParagon extends TngPanel
{
  /**
   * The same pattern formats the existing date in setData and parses input in parseDatum, so a
   * shown value always parses back.
   */
  private static final String FMT = "dd.MM.yyyy HH:mm";

  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelCislo = new TngLabel();
  private final TngTextFieldInteger jCislo = new TngTextFieldInteger();
  private final TngLabel jLabelDatum = new TngLabel();
  private final TngTextField jDatum = new TngTextField(16);

  /**
   * Set only by setData; doSave writes the result into it, so setData must run before the dialog
   * is shown.
   */
  private Voucher voucher;


  public PanelParagon ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Paragón"));
    jLabelCislo.setText(Nat.x("Číslo paragónu"));
    jLabelDatum.setText(Nat.x("Dátum a čas (%1)", Nat.nox("dd.mm.rrrr hh:mm")));
    jCislo.setColumns(10);
    jDatum.setColumns(16);
    add(jLabelCislo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jCislo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelDatum, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jDatum, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  private void setData (Voucher voucher)
  {
    this.voucher = voucher;
    // For a voucher that is not a paragon both fields stay empty, and saving them empty leaves it
    // without a paragon.
    if (voucher.isParagon()) {
      jCislo.setInteger(voucher.paragonCislo);
      jDatum.setText(new SimpleDateFormat(FMT).format(voucher.paragonDatum));
    }
  }


  @Override
  public boolean doSave () throws Exception
  {
    int cislo = jCislo.getInteger();
    String datum = jDatum.getTextTrimOrNull();
    // A zero number together with no date clears the paragon instead of being rejected.
    if (cislo == 0 && datum == null) {
      // zrušenie paragónu
      voucher.paragonCislo = 0;
      voucher.paragonDatum = null;
      return true;
    }
    // Catches a date given with no number (0) as well as a negative number.
    if (cislo <= 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte číslo paragónu"), jCislo);
    Date d = parseDatum(datum);
    if (d == null)
      return TngSwing.msgNovalid(Nat.x("Zadajte dátum a čas paragónu v tvare %1", Nat.nox("dd.mm.rrrr hh:mm")), jDatum);
    // Compared with the current time, so a paragon dated even one minute ahead is refused.
    if (d.after(new Date()))
      return TngSwing.msgNovalid(Nat.x("Dátum paragónu nemôže byť v budúcnosti"), jDatum);
    voucher.paragonCislo = cislo;
    voucher.paragonDatum = d;
    return true;
  }


  /**
   * Dátum a čas v tvare dd.MM.yyyy HH:mm, null ak nie je platný
   */
  static Date parseDatum (String text)
  {
    if (text == null)
      return null;
    SimpleDateFormat fmt = new SimpleDateFormat(FMT);
    // Non-lenient parsing rejects impossible values such as 31.02 or hour 25 instead of rolling
    // them into the next month or day.
    fmt.setLenient(false);
    try {
      return fmt.parse(text);
    } catch (Exception e) {
      // Any parse failure is turned into null, which doSave reports as a wrong format.
      return null;
    }
  }


  /**
   * Run as modal dialog, true ak sa paragón zmenil
   */
  public static boolean runModal (Voucher voucher)
  {
    PanelParagon p = new PanelParagon();
    p.setData(voucher);
    return WindowDialog.runModal(p, 19);
  }

}
