package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.JComponent;

import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.VoucherItem;
import kasa.swing.TngPanel;
import kasa.swing.component.TngLabel;

/**
 * Spoločný základ zmeny množstva položky: tovar, zadávané pole a text za ním; zmena na záporné množstvo je storno
 */
abstract class PanelMnozstvoBase<C extends JComponent> extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  final TngLabel jTovar = new TngLabel();
  private final TngLabel jLabelHodnota = new TngLabel();
  final C jHodnota;
  final TngLabel jMj = new TngLabel();

  VoucherItem vi;
  BigDecimal mnozstvo;


  PanelMnozstvoBase (String title, String label, C jHodnota)
  {
    this.jHodnota = jHodnota;
    setLayout(gridBagLayout1);
    setTitle(title);
    jLabelHodnota.setText(label);
  }


  /**
   * Rozloženie panelu, keď je zadávané pole nastavené
   */
  void jbInit ()
  {
    add(jTovar, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0
                                      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelHodnota, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                             ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jHodnota, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                                        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    add(jMj, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  /**
   * Zadané nové množstvo; null, ak nie je správne (chyba je už oznámená)
   */
  abstract BigDecimal readMnozstvo ();


  @Override
  public boolean doSave () throws Exception
  {
    BigDecimal mn = readMnozstvo();
    if (mn == null)
      return false;
    // zmena na záporné množstvo je storno
    if (mn.signum() < 0 && vi.mnozstvo.signum() > 0 && !KasaShare.getAccess(Pokladnik.PRAVO_STORNO))
      return false;
    mnozstvo = mn;
    return true;
  }

}
