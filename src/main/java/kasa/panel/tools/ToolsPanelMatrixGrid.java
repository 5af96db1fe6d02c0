/*
 * Shows a rows x columns grid of buttons for the sale hotkeys in KasaShare.hotkeys, and rebuilds
 * the grid in place as the user navigates. initialize stores the owning sale panel and the grid
 * size, then showMenu builds the top level. A menu key opens its sublevel. A sample-book key loads
 * goods from the local database and pages them. Any other key is applied to the sale. After a key
 * is applied or a good is inserted, the grid returns to the top level. Every view ends with fill,
 * which pads the grid with empty cells so GridLayout keeps its full shape.
 */
package kasa.panel.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import kasa.Hotkey;
import kasa.KasaShare;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.swing.TngSwing;
import kasa.swing.button.ToolsButton3Lines;

/**
 * Mriežka rýchlych klávesov predaja (KasaShare.hotkeys). Menu zobrazí svoje klávesy, vzorkovník
 * tovary (výber vloží tovar), kláves s príkazmi vykoná príkazy v predaji.
 */
@SuppressWarnings("serial")
public class ToolsPanelMatrixGrid extends JPanel {

    private static final Color COLOR_BACK = Color.LIGHT_GRAY;

    private ToolsPanelPredaj predaj;
    private int rows;
    private int columns;
    private Dimension buttonSize;

    /** vzorkovnik: kody a nazvy tovarov, zobrazena strana */
    private Hotkey vzorkovnik;
    /**
     * Goods of the open sample book as {code, button label}. vzorkyPage is the zero-based page
     * shown when the goods do not fit on one screen.
     */
    private final List<String[]> vzorky = new ArrayList<>();
    private int vzorkyPage;

    public ToolsPanelMatrixGrid() {
        setOpaque(false);
        setVisible(false);
    }

    /**
     * Nastavi rozmery mriezky; rows alebo columns 0 = mriezka sa nezobrazuje.
     */
    public void initialize(ToolsPanelPredaj predaj, int rows, int columns, Dimension buttonSize) {
        this.predaj = predaj;
        this.rows = rows;
        this.columns = columns;
        this.buttonSize = buttonSize;
        // A zero in either dimension hides the grid; showMenu then returns without building
        // anything.
        setVisible(rows > 0 && columns > 0);
        showMenu(null);
    }

    /**
     * Total number of cells; for example, 3 rows by 4 columns gives 12.
     */
    private int capacity() {
        return rows * columns;
    }

    /**
     * Zobrazi klavesy menu (null = najvyssia uroven).
     */
    public void showMenu(String keys) {
        // Cleared before the visibility check, so any return to a menu drops the open sample book
        // even when the grid is hidden.
        vzorkovnik = null;
        if (!isVisible()) {
            return;
        }
        List<Hotkey> list = KasaShare.hotkeys.getChildren(keys);
        removeAll();
        // Keystrokes of the previous level are unbound together with its buttons, so old shortcuts
        // no longer map to an action.
        getInputMap().clear();
        setLayout(new GridLayout(rows, columns, 3, 3));
        // Sublevels reserve the last cell for the Back button. In a 3x4 grid the top level shows
        // up to 12 keys and a submenu up to 11; any further children are not shown.
        int max = keys == null ? capacity() : capacity() - 1;
        for (int i = 0; i < list.size() && i < max; i++) {
            Hotkey h = list.get(i);
            ToolsButton3Lines b = createButton(h.getLabel(), h.hasErrors() ? Color.RED : h.getColor());
            b.setHitKeyText(h.getKeys());
            b.addActionListener(e -> hotkeyPressed(h));
            // The keystroke maps to the key string, and the action map turns that string into a
            // button click, so the shortcut runs the same listener as the mouse.
            getInputMap().put(KeyStroke.getKeyStroke(h.getKeyCode(), h.getKeyModifier()), h.getKeys());
            getActionMap().put(h.getKeys(), new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    b.doClick();
                }
            });
        }
        if (keys != null) {
            addBack();
        }
        fill();
    }

    private void hotkeyPressed(Hotkey h) {
        try {
            if (h.isMenu()) {
                showMenu(h.getKeys());
            } else if (h.isVzorkovnik()) {
                showVzorkovnik(h);
            } else {
                // A plain key is applied to the sale and the grid returns to the top level.
                predaj.applyHotkey(h);
                showMenu(null);
            }
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

    private void showVzorkovnik(Hotkey h) throws Exception {
        vzorky.clear();
        vzorky.addAll(loadVzorky(h));
        // An empty sample book only shows a warning and leaves the current menu on screen.
        if (vzorky.isEmpty()) {
            TngSwing.msgWarning(Nat.x("Vzorkovník %1 neobsahuje žiadne tovary", h.getLabel()));
            return;
        }
        vzorkovnik = h;
        vzorkyPage = 0;
        showVzorky();
    }

    /**
     * Tovary vzorkovnika v jeho poradi: {kod, nazov na tlacidle}.
     */
    public static List<String[]> loadVzorky(Hotkey h) throws Exception {
        // The hotkey supplies the goods codes in its own order. The query fetches the matching
        // goods, taking nazovplu or, when that is null, nazov as the label. The nested loop below
        // restores the hotkey's order.
        TngConnection connection = KasaShare.connectionLocal;
        List<String> items = new ArrayList<>();
        h.getVzorkovnikItems(connection, items);
        List<String[]> vzorky = new ArrayList<>();
        String filter = Filter.in("xx", items);
        // When Filter.in yields null, the query is skipped and an empty list is returned.
        if (filter == null) {
            return vzorky;
        }
        List<String[]> loaded = new ArrayList<>();
        Statement st = null;
        try {
            st = connection.execStatement("SELECT xx,NVL(nazovplu,nazov) FROM tovary WHERE " + filter);
            ResultSet rs = st.getResultSet();
            while (rs.next()) {
                loaded.add(new String[]{rs.getString(1), rs.getString(2)});
            }
        } finally {
            // The statement is closed even if reading the result set throws.
            connection.close(st);
        }
        // Orders the result by the hotkey's codes; for example, codes [B, A] with loaded rows [A,
        // B] give [B, A]. Codes missing from tovary are dropped, and a code listed twice is added
        // twice.
        for (String kod : items) {
            for (String[] v : loaded) {
                if (v[0].equals(kod)) {
                    vzorky.add(v);
                }
            }
        }
        return vzorky;
    }

    private void showVzorky() {
        removeAll();
        getInputMap().clear();
        setLayout(new GridLayout(rows, columns, 3, 3));
        // When paging, two cells are reserved for Next and Back. For example, a 3x4 grid holding
        // 20 goods shows 10 per page: items 0 to 9 on page 0 and 10 to 19 on page 1. Without
        // paging, all goods fit beside Back (at most 11 here). Math.max keeps perPage at least 1.
        int perPage = Math.max(1, capacity() - 2);
        boolean paging = vzorky.size() > capacity() - 1;
        int from = paging ? vzorkyPage * perPage : 0;
        int to = paging ? Math.min(vzorky.size(), from + perPage) : vzorky.size();
        for (int i = from; i < to; i++) {
            String[] v = vzorky.get(i);
            ToolsButton3Lines b = createButton(v[1], vzorkovnik.getColor());
            b.addActionListener(e -> {
                // Inserting a good closes the sample book and returns to the top menu.
                predaj.insertRow(v[0]);
                showMenu(null);
            });
        }
        if (paging) {
            ToolsButton3Lines b = createButton(Nat.x("Ďalšie"), COLOR_BACK);
            b.addActionListener(e -> {
                // Moves to the next page, wrapping to the first when the next page would start at
                // or past the end. With 20 goods and 10 per page, page 1 wraps to 0 because
                // (1+1)*10 >= 20.
                vzorkyPage = (vzorkyPage + 1) * perPage >= vzorky.size() ? 0 : vzorkyPage + 1;
                showVzorky();
            });
        }
        addBack();
        fill();
    }

    private void addBack() {
        ToolsButton3Lines b = createButton(Nat.x("Späť"), COLOR_BACK);
        b.addActionListener(e -> showMenu(null));
    }

    /**
     * The button is added to the grid at once, so call order sets its cell position.
     */
    private ToolsButton3Lines createButton(String text, Color color) {
        ToolsButton3Lines b = new ToolsButton3Lines();
        b.setPreferredSize(buttonSize);
        b.setBackground(color);
        b.setText(text);
        add(b);
        return b;
    }

    private void fill() {
        // Pads with transparent panels up to rows*columns, so buttons keep the same cell size
        // whatever their count. Nothing is added when the view already fills the grid.
        while (getComponentCount() < capacity()) {
            JPanel p = new JPanel();
            p.setOpaque(false);
            add(p);
        }
        revalidate();
        repaint();
    }
}
