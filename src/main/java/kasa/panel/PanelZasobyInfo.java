/*
 * Shows the stock levels of one item in a modal dialog, one read-only row per value. setData picks
 * the source. When ZasobyInfo is enabled, it loads the configured stock list for the item code;
 * otherwise it shows a single stock value looked up by code and category. addRow places each label
 * and value in the next grid row below the item header. runModal loads the data under a wait
 * cursor before showing the dialog, and it shows any failure instead of throwing.
 */
package kasa.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.List;

import kasa.KasaShare;
import kasa.StavyUtilities;
import kasa.WindowDialog;
import kasa.ZasobyInfo;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Stavy zásob tovaru na skladoch
 */
public class PanelZasobyInfo extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jTovar = new TngLabel();


  public PanelZasobyInfo () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Stav zásob"));
    add(jTovar, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
                                      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
  }


  private void setData (String kod, String nazov, char kategoria) throws Exception
  {
    jTovar.setText(kod + "  " + nazov);
    // Row 0 holds the item header, so value rows start at 1.
    int row = 1;
    if (ZasobyInfo.isEnabled()) {
      ZasobyInfo info = new ZasobyInfo();
      info.loadFromParams(KasaShare.getSubParams(KasaShare.PARAMS_ZASOBY_INFO));
      List<ZasobyInfo.Stock> stocks = info.loadVisibleValues(kod);
      // All rows share one precision: three decimals if any stock has decimals, otherwise whole
      // numbers.
      int decimals = info.hasAnyDecimals(stocks) ? 3 : 0;
      for (ZasobyInfo.Stock stock : stocks)
        addRow(row++, stock.label, stock.value, decimals);
    } else {
      addRow(row, Nat.x("Stav na sklade"), StavyUtilities.findStavWithRetry(kod, kategoria), 3);
    }
    setOptimalSize();
  }


  private void addRow (int row, String label, BigDecimal value, int decimals)
  {
    TngLabel jLabel = new TngLabel();
    TngTextFieldBigDecimal jValue = new TngTextFieldBigDecimal();
    jLabel.setText(label);
    jValue.setColumns(10);
    jValue.setMinDecimals(decimals);
    jValue.setReadOnly(true);
    // A missing value is shown as a question mark rather than zero, so an unknown stock is not
    // mistaken for an empty one.
    if (value == null)
      jValue.setText("?");
    else
      jValue.setBigDecimal(value);
    add(jLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0
                                      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jValue, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0
                                      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
  }



  /**
   * Run as modal dialog
   */
  public static void runModal (String kod, String nazov, char kategoria)
  {
    try {
      PanelZasobyInfo p = new PanelZasobyInfo();
      try {
        TngWaitCursor.setOn();
        p.setData(kod, nazov, kategoria);
      }
      finally { TngWaitCursor.setOff(); }
      WindowDialog.runModal(p, 32);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

}
