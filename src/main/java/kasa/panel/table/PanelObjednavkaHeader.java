/*
 * Four-line order header, one left-aligned label per row of a single-column grid; refreshHeader
 * fills the labels from an Objednavka and can be called again to update them.
 */
package kasa.panel.table;

import java.awt.GridLayout;

import javax.swing.JPanel;

import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.plugin.Objednavka;
import kasa.swing.component.TngLabel;

/**
 * Hlavička objednávky nad jej položkami.
 */
@SuppressWarnings("serial")
public class PanelObjednavkaHeader extends JPanel {

  private final TngLabel jDoklad = new TngLabel();
  private final TngLabel jOdberatel = new TngLabel();
  private final TngLabel jStav = new TngLabel();
  private final TngLabel jPoznamka = new TngLabel();

  public PanelObjednavkaHeader() {
    setLayout(new GridLayout(0, 1));
    setOpaque(false);
    for (TngLabel l : new TngLabel[]{jDoklad, jOdberatel, jStav, jPoznamka}) {
      l.setHorizontalAlignment(TngLabel.LEFT);
      add(l);
    }
  }

  public void refreshHeader(Objednavka o) {
    jDoklad.setText(Nat.x("Objednávka %1 zo dňa %2, suma %3", o.doklad, TngUtilities.dateToStr(o.datum), TngUtilities.price(o.suma)));
    String odb = TngUtilities.strExt(TngUtilities.strExt(o.firma, ".", o.pobocka), ", ", o.meno);
    jOdberatel.setText(Nat.x("Odberateľ: %1", TngUtilities.strExt(odb, ", ", o.telefon)));
    String stav = Nat.x("Stav: %1", Objednavka.getRsstavNazov(o.rsstav));
    if (o.vybavena) {
      stav = TngUtilities.strExt(stav, ", ", Nat.x("vybavená"));
    }
    // The store part is passed only when xp is set, otherwise null.
    jStav.setText(TngUtilities.strExt(stav, ", ", o.xp == null ? null : Nat.x("predajňa %1", o.xp)));
    jPoznamka.setText(o.poznamka == null ? "" : o.poznamka);
    // With no note the label is emptied and hidden; an empty but non-null note keeps it visible.
    jPoznamka.setVisible(o.poznamka != null);
  }
}
