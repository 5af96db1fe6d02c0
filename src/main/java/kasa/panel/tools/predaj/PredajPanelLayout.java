/*
 * Decides where and in what size the quick-key grid appears on the sale screen. loadMeasures
 * stores the sale panel, the default button size and the control panel's preferred width, then
 * calls configChanged. configChanged maps the configured position to one of three grids and
 * computes rows and columns from the screen size and the configured maximum. It initializes the
 * chosen grid with them and the other grids with zero size, then revalidates the panel. Before
 * loadMeasures has run, configChanged does nothing.
 */
package kasa.panel.tools.predaj;

import java.awt.Dimension;

import kasa.Config;
import kasa.Design;
import kasa.KasaShare;
import kasa.panel.tools.ToolsPanelMatrixGrid;
import kasa.panel.tools.ToolsPanelPredaj;

/**
 * Rozloženie obrazovky predaja: podľa rozmerov obrazovky a konfigurácie určí, v ktorej mriežke
 * (pod tabuľkou, naľavo, napravo, pri funkčných klávesoch) a v akom rozmere sa zobrazia rýchle klávesy.
 */
public class PredajPanelLayout {

    /** Priestor hlavicky okna a informacneho riadku */
    private static final int HEADER_HEIGHT = 160;
    private static final int GAP = 3;

    private ToolsPanelPredaj predaj;
    private Dimension buttonSize;
    private int controlWidth;

    /**
     * Zisti rozmery tlacidiel a obrazovky a rozlozi rychle klavesy.
     */
    public void loadMeasures(ToolsPanelPredaj predaj) {
        this.predaj = predaj;
        buttonSize = new Dimension(Design.getDefaultButtonWidth(), Design.getDefaultButtonHeight());
        controlWidth = predaj.jPanelControl.getPreferredSize().width;
        configChanged();
    }

    /**
     * Pri zmene konfiguracie znovu rozlozi rychle klavesy.
     */
    public void configChanged() {
        if (predaj == null) {
            return;
        }
        Config c = KasaShare.config;
        boolean left = c.funckeysOnLeftSide;
        // Turning quick keys off is treated as the do-not-show position, which matches no branch
        // and leaves grid null, so all grids get zero size.
        int pozicia = c.rychleKlavesyPouzi ? c.rychleKlavesyPozicia : Config.RKLAVESY_POZICIA_NEZOBRAZOVAT;

        ToolsPanelMatrixGrid grid = null;
        // Side grids stack keys in two columns; the grid under the table is laid out in two rows
        // instead.
        boolean vertical = true;
        if (pozicia == Config.RKLAVESY_POZICIA_TAB_POD) {
            grid = predaj.jPanelHotkeysUnder;
            vertical = false;
        } else if (pozicia == Config.RKLAVESY_POZICIA_TAB_NALAVO) {
            // With function keys on the left, the sides are swapped: left of the table uses the
            // right grid, while under the function keys uses the left grid.
            grid = left ? predaj.jPanelHotkeysRight : predaj.jPanelHotkeysLeft;
        } else if (pozicia == Config.RKLAVESY_POZICIA_TAB_NAPRAVO) {
            if (left) { // napravo od tabulky nie je miesto, klavesy su pod nou
                grid = predaj.jPanelHotkeysUnder;
                vertical = false;
            } else {
                grid = predaj.jPanelHotkeysRight;
            }
        } else if (pozicia == Config.RKLAVESY_POZICIA_PODFKEYS) {
            grid = left ? predaj.jPanelHotkeysLeft : predaj.jPanelHotkeysRight;
        }

        int rows = 0;
        int columns = 0;
        if (grid != null) {
            if (vertical) {
                columns = 2;
                // Rows that fit below the header, e.g. height 1000 and button height 50 give (1000
                // - 160) / 53 = 15 rows; never fewer than 1.
                rows = Math.max(1, (Design.height - HEADER_HEIGHT) / (buttonSize.height + GAP));
            } else {
                rows = 2;
                columns = Math.max(1, (Design.width - controlWidth - 2 * GAP) / (buttonSize.width + GAP));
            }
            if (c.rychleKlavesyMax > 0) {
                if (vertical) {
                    // The maximum key count is turned into rows by ceiling division, e.g. 25 keys
                    // in 2 columns give (25 + 1) / 2 = 13, and the smaller of that and the screen
                    // fit is kept.
                    rows = Math.max(1, Math.min(rows, (c.rychleKlavesyMax + columns - 1) / columns));
                } else {
                    columns = Math.max(1, Math.min(columns, (c.rychleKlavesyMax + rows - 1) / rows));
                }
            }
        }
        // Every grid is initialized on each call, so a grid used before a configuration change is
        // emptied with zero rows and columns.
        ToolsPanelMatrixGrid[] grids = {predaj.jPanelHotkeysLeft, predaj.jPanelHotkeysRight, predaj.jPanelHotkeysUnder};
        for (ToolsPanelMatrixGrid g : grids) {
            if (g == grid) {
                g.initialize(predaj, rows, columns, buttonSize);
            } else {
                g.initialize(predaj, 0, 0, buttonSize);
            }
        }
        predaj.revalidate();
    }
}
