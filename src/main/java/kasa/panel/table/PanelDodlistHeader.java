/*
 * Header above a delivery note's lines. refreshHeader fills three labels from a Dodlist: number,
 * date and sums with currency; customer; and note. Each label takes one row of the single-column
 * grid.
 */
package kasa.panel.table;

import java.awt.GridLayout;

import javax.swing.JPanel;

import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.plugin.Dodlist;
import kasa.swing.component.TngLabel;

/**
 * Hlavička dodacieho listu nad jeho položkami.
 */
@SuppressWarnings("serial")
public class PanelDodlistHeader extends JPanel {

  private final TngLabel jDoklad = new TngLabel();
  private final TngLabel jFirma = new TngLabel();
  private final TngLabel jPoznamka = new TngLabel();

  public PanelDodlistHeader() {
    setLayout(new GridLayout(0, 1));
    setOpaque(false);
    for (TngLabel l : new TngLabel[]{jDoklad, jFirma, jPoznamka}) {
      l.setHorizontalAlignment(TngLabel.LEFT);
      add(l);
    }
  }

  public void refreshHeader(Dodlist dl) {
    jDoklad.setText(Nat.x("Dodací list %1 zo dňa %2, suma bez DPH %3, s DPH %4 %5", dl.doklad, TngUtilities.dateToStr(dl.datum),
        TngUtilities.price(dl.sumabd), TngUtilities.price(dl.sumasd), TngUtilities.nullToEmpty(dl.mena)));
    jFirma.setText(Nat.x("Odberateľ: %1", dl.getFirmaInfoLazySafe()));
    jPoznamka.setText(dl.poznamka == null ? "" : dl.poznamka);
    // The note label is hidden when there is no note; the other labels stay shown, with a missing
    // currency printed as empty.
    jPoznamka.setVisible(dl.poznamka != null);
  }
}
