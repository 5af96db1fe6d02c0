/*
 * Sales control column with a product code field, the document total, buttons for the main sale
 * functions and a more-functions chooser. initialize registers 47 numbered functions against a
 * ToolsPanelPredaj. Each function gets an optional window-wide key binding, an optional button and
 * an activity check combining KasaShare.fkeys with an optional supplier. Every action, whether
 * from key, button, chooser or the code field, goes through run, which shows errors and returns
 * focus to the code field. The hotkey and sample choosers are modal PanelVyber dialogs whose picks
 * go back to the sales panel.
 */
package kasa.panel.tools.predaj;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import kasa.Design;
import kasa.Hotkey;
import kasa.KasaShare;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.panel.tools.ToolsPanelMatrixGrid;
import kasa.panel.tools.ToolsPanelPredaj;
import kasa.plugin.Coop;
import kasa.plugin.Food;
import kasa.plugin.Nike;
import kasa.plugin.Ucet;
import kasa.swing.KeyListenerPressed;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWrapLayout;
import kasa.swing.button.ToolsButton3Lines;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;

/**
 * Ovládanie predaja: pole kódu tovaru, suma dokladu, tlačidlá a klávesy funkcií predaja.
 * Každá funkcia má číslo (KasaShare.fkeys: vypnuté funkcie sa neponúkajú), častejšie funkcie
 * majú tlačidlo, ostatné sú v okne Ďalšie funkcie; klávesy hore/dole v poli kódu menia vybraný riadok.
 */
@SuppressWarnings("serial")
public class PredajPanelControl extends JPanel {

    /** Funkcia predaja */
    private static final class Fn {
        /**
         * Function number, used for the fkeys permission check, the action map name and the
         * tooltips.
         */
        int number;
        String text;
        KeyStroke key;
        /**
         * Extra condition such as an open scale or an enabled plugin; null means only the fkeys
         * permission counts.
         */
        BooleanSupplier available;
        Runnable action;
        /**
         * Set only for functions registered with main true, so it stays null for the rest.
         */
        ToolsButtonDefault button;

        /**
         * Both checks are evaluated on every call, so key presses, button refreshes and the
         * chooser all see the state at that moment.
         */
        boolean isActive() {
            return KasaShare.fkeys.isAllowed(number) && (available == null || available.getAsBoolean());
        }
    }

    /**
     * Kept in registration order, which is also the order of the main buttons and of the chooser
     * entries.
     */
    private final List<Fn> functions = new ArrayList<>();
    private final TngTextField jKod = new TngTextField(40);
    private final TngLabel jSuma = new TngLabel();
    private final JPanel jButtons = new JPanel(new GridBagLayout());
    private final ToolsButtonDefault jMore = new ToolsButtonDefault();

    public PredajPanelControl() {
        setLayout(new GridBagLayout());
        setOpaque(false);
        jButtons.setOpaque(false);
        jKod.setColumns(14);
        jKod.enterNotTransferFocus();
        jKod.suppressActionOnLostFocus();
        jKod.setFont(jKod.getFont().deriveFont(Font.BOLD, jKod.getFont().getSize2D() * 1.4f));
        jSuma.changeFontRelative(Font.BOLD, 2.0f);
        jSuma.setText(TngUtilities.price(BigDecimal.ZERO));
        jMore.setText(Nat.x("Ďalšie funkcie"));
        // Ctrl+F opens the more-functions chooser.
        jMore.setHitKey(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
        jMore.addActionListener(e -> showMore());
        add(jKod, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 6));
        add(jSuma, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
        add(jButtons, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Only this row has vertical weight 1.0, so spare height falls to it and the rows above
        // stay packed at the top.
        add(jMore, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
    }

    public void initialize(ToolsPanelPredaj p) {
        // Clears previous functions and buttons before registering. Key bindings are stored under
        // the name "fn" plus the number, so registering a number again replaces its action.
        functions.clear();
        jButtons.removeAll();
        // One supplier shared by all four FOOD functions.
        BooleanSupplier food = Food::isEnabled;
        // Arguments are number, label, key code, modifiers, button flag, availability and action.
        // For example, function 2 binds Shift+F12 but has no button, so it is reached only by key
        // or through the chooser.
        fn(1, Nat.x("Uzavrieť doklad"), KeyEvent.VK_F12, 0, true, null, () -> p.actionSave(false));
        fn(2, Nat.x("Uzavrieť v hotovosti"), KeyEvent.VK_F12, InputEvent.SHIFT_DOWN_MASK, false, null, () -> p.actionSave(true));
        fn(3, Nat.x("Množstvo"), KeyEvent.VK_F8, 0, true, null, p::actionMnozstvo);
        fn(4, Nat.x("Zľava položky"), KeyEvent.VK_F9, 0, true, null, p::actionZlava);
        fn(5, Nat.x("Cena položky"), KeyEvent.VK_F10, 0, true, null, p::actionCena);
        fn(6, Nat.x("Zrušiť položku"), KeyEvent.VK_DELETE, InputEvent.ALT_DOWN_MASK, true, null, p::actionDeleteRow);
        fn(7, Nat.x("Cenník"), KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK, true, null, p::actionCennik);
        fn(8, Nat.x("Karta zákazníka"), KeyEvent.VK_K, InputEvent.ALT_DOWN_MASK, true, null, p::actionKarta);
        fn(9, Nat.x("Firma"), KeyEvent.VK_F, InputEvent.ALT_DOWN_MASK, true, null, p::actionFirma);
        fn(10, Nat.x("Zľava dokladu"), KeyEvent.VK_Z, InputEvent.ALT_DOWN_MASK, true, null, p::actionZlavaDoklad);
        fn(11, Nat.x("Medzisúčet"), KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK, true, null, p::actionMedzisucet);
        fn(12, Nat.x("Zrušiť doklad"), KeyEvent.VK_X, InputEvent.ALT_DOWN_MASK, true, null, p::actionClearVoucher);
        fn(13, Nat.x("Balenie"), KeyEvent.VK_B, InputEvent.ALT_DOWN_MASK, false, null, p::actionBalenie);
        fn(14, Nat.x("Váženie"), KeyEvent.VK_W, InputEvent.ALT_DOWN_MASK, false, KasaShare::isScaleOpened, p::actionScale);
        fn(15, Nat.x("Poznámka položky"), KeyEvent.VK_P, InputEvent.ALT_DOWN_MASK, false, null, p::actionPoznamkaPolozka);
        fn(16, Nat.x("Poznámka dokladu"), KeyEvent.VK_D, InputEvent.ALT_DOWN_MASK, false, null, p::actionPoznamkaDoklad);
        fn(17, Nat.x("Výrobné číslo"), KeyEvent.VK_V, InputEvent.ALT_DOWN_MASK, false, null, p::actionVyrcislo);
        fn(18, Nat.x("Záruka"), KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK, false, null, p::actionZaruka);
        fn(19, Nat.x("Stredisko, zákazka"), KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK, false, null, p::actionSzk);
        fn(20, Nat.x("Predavač"), KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK, false, null, p::actionPredavac);
        fn(21, Nat.x("Originálny doklad"), KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK, false, null, p::actionOrigDoklad);
        fn(22, Nat.x("Paragón"), KeyEvent.VK_G, InputEvent.ALT_DOWN_MASK, false, null, p::actionParagon);
        fn(23, Nat.x("Kupóny"), KeyEvent.VK_U, InputEvent.ALT_DOWN_MASK, false, null, p::actionKupony);
        fn(24, Nat.x("Pridať sadu"), KeyEvent.VK_A, InputEvent.ALT_DOWN_MASK, false, null, p::actionSadaPridaj);
        fn(25, Nat.x("Opraviť sadu"), KeyEvent.VK_Q, InputEvent.ALT_DOWN_MASK, false, null, p::actionSadaOprav);
        fn(26, Nat.x("Hromadný sken"), KeyEvent.VK_H, InputEvent.ALT_DOWN_MASK, false, null, p::actionHromadnySken);
        fn(27, Nat.x("Stav zásob"), KeyEvent.VK_I, InputEvent.ALT_DOWN_MASK, false, null, p::actionZasobyInfo);
        fn(28, Nat.x("Obrázok tovaru"), KeyEvent.VK_J, InputEvent.ALT_DOWN_MASK, false, null, p::actionItemPic);
        fn(29, Nat.x("Dokumenty tovaru"), KeyEvent.VK_L, InputEvent.ALT_DOWN_MASK, false, null, p::actionItemDoc);
        fn(30, Nat.x("Zrušiť zákazníka"), KeyEvent.VK_Y, InputEvent.ALT_DOWN_MASK, false, null, p::actionZrusZakaznik);
        // Key code 0 means no key binding. With main false, such functions are reachable only from
        // the more-functions chooser.
        fn(31, Nat.x("Zrušiť kartu Coop"), 0, 0, false, Coop::isCoopEnabled, p::actionZrusCoopCard);
        fn(32, Nat.x("Zrušiť kartu FOOD"), 0, 0, false, food, p::actionZrusFoodCard);
        fn(33, Nat.x("Doklad do predaja"), KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK, false, null, p::actionDokladLoad);
        fn(34, Nat.x("Uložiť na účet"), KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK, false, Ucet::isEnabled, p::actionUcetSave);
        fn(35, Nat.x("Načítať účet"), KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK, false, Ucet::isEnabled, p::actionUcetLoad);
        fn(36, Nat.x("Vrátenie PPG"), 0, 0, false, KasaShare::isApi, p::actionPpgVratenie);
        fn(37, Nat.x("Externý doklad"), KeyEvent.VK_4, InputEvent.CTRL_DOWN_MASK, false, null, p::actionExtdokLocalLoad);
        fn(38, Nat.x("Centrálny externý doklad"), KeyEvent.VK_5, InputEvent.CTRL_DOWN_MASK, false, KasaShare::isApi, p::actionExtdokCentralLoad);
        fn(39, Nat.x("Výhra žrebu Niké"), 0, 0, false, Nike::isEnabled, p::actionZreb);
        fn(40, Nat.x("Objednávky"), KeyEvent.VK_6, InputEvent.CTRL_DOWN_MASK, false, null, p::actionObjednavkaLoad);
        fn(41, Nat.x("Kredit FOOD"), 0, 0, false, food, p::actionFoodKredit);
        fn(42, Nat.x("Zablokovať kartu FOOD"), 0, 0, false, food, p::actionFoodZablokuj);
        fn(43, Nat.x("Jedálny lístok"), 0, 0, false, food, p::actionFoodMenu);
        fn(44, Nat.x("Kredit Talos"), 0, 0, false, KasaShare::isApi, p::actionTalosKredit);
        fn(45, Nat.x("RFID"), KeyEvent.VK_7, InputEvent.CTRL_DOWN_MASK, false, KasaShare::isRfidOpened, p::actionRfid);
        fn(46, Nat.x("Rozpoznanie tovaru"), KeyEvent.VK_8, InputEvent.CTRL_DOWN_MASK, false, KasaShare::isAiOpened, () -> p.actionAi(0));
        fn(47, Nat.x("Rýchle klávesy"), KeyEvent.VK_9, InputEvent.CTRL_DOWN_MASK, true, null, () -> hotkeyFromChooser(p));

        // Enter in the code field runs actionKod through run, so errors are shown and focus comes
        // back.
        jKod.addActionListener(e -> run(p::actionKod));
        jKod.addKeyListener(new KeyListenerPressed(e -> {
            // Only unmodified Up and Down move the selected row. Consuming the event keeps the
            // field from handling those keys as well.
            if (e.getModifiersEx() != 0) {
                return;
            }
            if (e.getKeyCode() == KeyEvent.VK_UP) {
                p.selectPrevRow();
                e.consume();
            } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                p.selectNextRow();
                e.consume();
            }
        }));
        // Hides the buttons of inactive functions right after registration.
        refreshButtons();
    }

    private void fn(int number, String text, int keyCode, int modifiers, boolean main, BooleanSupplier available, Runnable action) {
        Fn f = new Fn();
        f.number = number;
        f.text = text;
        // A zero key code leaves key null, which skips both the binding and the key text on the
        // button.
        f.key = keyCode == 0 ? null : KeyStroke.getKeyStroke(keyCode, modifiers);
        f.available = available;
        f.action = action;
        functions.add(f);
        if (f.key != null) {
            String name = "fn" + number;
            // WHEN_IN_FOCUSED_WINDOW makes the key work anywhere in the window, so the action
            // checks isShowing and isActive itself. An inactive function, or a hidden panel,
            // ignores the key.
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(f.key, name);
            getActionMap().put(name, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (isShowing() && f.isActive()) {
                        run(f.action);
                    }
                }
            });
        }
        if (main) {
            f.button = new ToolsButtonDefault();
            f.button.setText(text);
            f.button.setToolTipText(Nat.x("Funkcia %1", number));
            // Buttons are 1.5 times the default width; for example, a default width of 100 gives
            // 150.
            f.button.setPreferredSize(new Dimension(Design.getDefaultButtonWidth() * 3 / 2, Design.getDefaultButtonHeight()));
            if (f.key != null) {
                f.button.setHitKeyText(keyText(f.key));
            }
            f.button.addActionListener(e -> run(f.action));
            // The row is the current component count, so buttons stack top to bottom in
            // registration order.
            jButtons.add(f.button, new GridBagConstraints(0, jButtons.getComponentCount(), 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        }
    }

    private static String keyText(KeyStroke ks) {
        // The modifier text and the key name are joined with "+" only when there are modifiers, so
        // F12 alone gives just the key name.
        String mod = InputEvent.getModifiersExText(ks.getModifiers());
        return (mod.isEmpty() ? "" : mod + "+") + KeyEvent.getKeyText(ks.getKeyCode());
    }

    private void run(Runnable action) {
        // Catches Throwable so no failing action escapes the handler. Focus returns to the code
        // field whether the action succeeds or not.
        try {
            action.run();
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        } finally {
            focusKod();
        }
    }

    /**
     * Tlacidla len povolenych funkcii.
     */
    private void refreshButtons() {
        for (Fn f : functions) {
            if (f.button != null) {
                // Buttons are hidden rather than disabled, so a hidden main function takes no row
                // in the grid bag panel.
                f.button.setVisible(f.isActive());
            }
        }
    }

    private void showMore() {
        PanelVyber p = new PanelVyber(Nat.x("Ďalšie funkcie"));
        Fn[] chosen = new Fn[1];
        // Only active functions are offered, each with its number and key in the tooltip. Picking
        // one stores it and closes the dialog.
        for (Fn f : functions) {
            if (f.isActive()) {
                p.addChoice(f.text, null, Nat.x("Funkcia %1", f.number) + (f.key == null ? "" : ", " + keyText(f.key)), () -> {
                    chosen[0] = f;
                    p.dlgOkAction();
                });
            }
        }
        // The action runs only after the modal dialog has returned with confirmation and a picked
        // function; otherwise focus simply returns.
        if (WindowDialog.runModal(p, 32 + 64) && chosen[0] != null) {
            run(chosen[0].action);
        } else {
            focusKod();
        }
    }

    public void focusKod() {
        jKod.requestFocusInWindow();
    }

    public void clearKod() {
        jKod.setEmpty();
    }

    /**
     * @return zadany kod alebo null
     */
    public String getKodOrNull() {
        return jKod.getTextTrimOrNull();
    }

    public void showSuma(Voucher voucher, BigDecimal suma) {
        jSuma.setText(TngUtilities.price(suma));
        // A negative total, as when money is returned, is shown in COLOR_VRATIT. Buttons are
        // refreshed because function availability can change with the document.
        jSuma.setForeground(suma.signum() < 0 ? Design.COLOR_VRATIT : Design.COLOR_INFOBAR_TEXT);
        refreshButtons();
    }

    /**
     * Vyber rychleho klavesu v okne (menu sa otvori v okne), null = zrusene.
     *
     * @param menuKeys klavesy menu, null = najvyssia uroven
     */
    public Hotkey showHotkeyChooser(String menuKeys) {
        PanelVyber p = new PanelVyber(Nat.x("Rýchle klávesy"));
        Hotkey[] chosen = new Hotkey[1];
        // An anonymous class rather than a lambda lets accept call itself, to open a submenu or to
        // go back.
        Consumer<String> fill = new Consumer<String>() {
            @Override
            public void accept(String keys) {
                // Each level replaces all buttons. Hotkeys with errors are shown in red instead of
                // their own colour.
                p.clear();
                for (Hotkey h : KasaShare.hotkeys.getChildren(keys)) {
                    p.addChoice(h.getLabel(), h.hasErrors() ? Color.RED : h.getColor(), h.getKeys(), () -> {
                        // A menu entry refills the dialog with its children and leaves it open;
                        // any other entry is stored and closes the dialog.
                        if (h.isMenu()) {
                            accept(h.getKeys());
                        } else {
                            chosen[0] = h;
                            p.dlgOkAction();
                        }
                    }).setHitKey(h.getKeyCode(), h.getKeyModifier());
                }
                if (keys != null) {
                    // Back appears only below the top level and always returns to the top level,
                    // not one level up.
                    p.addChoice(Nat.x("Späť"), Color.LIGHT_GRAY, null, () -> accept(null));
                }
                // Revalidate and repaint are needed because the buttons are replaced while the
                // dialog may already be showing.
                p.refresh();
            }
        };
        fill.accept(menuKeys);
        // Cancelling returns null; confirming returns the picked hotkey.
        if (!WindowDialog.runModal(p, 32 + 64)) {
            return null;
        }
        return chosen[0];
    }

    /**
     * Vyber tovaru zo vzorkovnika rychleho klavesu, vrati kod alebo null.
     */
    public String showVzorkovnikChooser(Hotkey hotkey) {
        try {
            // Each sample is an array with the code at index 0 and the label at index 1. The label
            // becomes the button text, and the code is the tooltip and the returned value.
            List<String[]> vzorky = ToolsPanelMatrixGrid.loadVzorky(hotkey);
            if (vzorky.isEmpty()) {
                TngSwing.msgWarning(Nat.x("Vzorkovník %1 neobsahuje žiadne tovary", hotkey.getLabel()));
                return null;
            }
            PanelVyber p = new PanelVyber(hotkey.getLabel());
            String[] chosen = new String[1];
            for (String[] v : vzorky) {
                p.addChoice(v[1], hotkey.getColor(), v[0], () -> {
                    chosen[0] = v[0];
                    p.dlgOkAction();
                });
            }
            if (!WindowDialog.runModal(p, 32 + 64)) {
                return null;
            }
            return chosen[0];
        } catch (Throwable e) {
            // Load or dialog errors are shown and give null, the same result as cancelling.
            TngSwing.exceptionShow(e);
            return null;
        }
    }

    /**
     * Rychly klaves vybrany v okne: prikazy sa vykonaju v predaji, zo vzorkovnika sa vlozi tovar.
     */
    private void hotkeyFromChooser(ToolsPanelPredaj p) {
        Hotkey h = showHotkeyChooser(null);
        // A null hotkey means the chooser was cancelled, so nothing changes in the sale.
        if (h == null) {
            return;
        }
        // A sample-book hotkey inserts the chosen product code as a row; any other hotkey is
        // applied to the sale.
        if (h.isVzorkovnik()) {
            String kod = showVzorkovnikChooser(h);
            if (kod != null) {
                p.insertRow(kod);
            }
        } else {
            p.applyHotkey(h);
        }
    }

    /**
     * Okno s tlacidlami na vyber (funkcie, rychle klavesy, vzorky).
     */
    private static final class PanelVyber extends TngPanel {

        PanelVyber(String title) {
            setTitle(title);
            setLayout(new TngWrapLayout(FlowLayout.LEFT, 4, 4));
            // Preferred size is six default button widths plus 40, by two thirds of Design.height;
            // TngWrapLayout wraps the choices into rows.
            setPreferredSize(new Dimension(Design.getDefaultButtonWidth() * 6 + 40, Design.height * 2 / 3));
        }

        void clear() {
            removeAll();
        }

        ToolsButton3Lines addChoice(String text, Color color, String tooltip, Runnable action) {
            ToolsButton3Lines b = new ToolsButton3Lines();
            // Choice buttons are 1.5 times the default size in both dimensions.
            b.setPreferredSize(new Dimension(Design.getDefaultButtonWidth() * 3 / 2, Design.getDefaultButtonHeight() * 3 / 2));
            if (color != null) {
                b.setBackground(color);
            }
            b.setText(text);
            b.setToolTipText(tooltip);
            b.addActionListener(e -> action.run());
            add(b);
            // The button is returned so a caller can add a hit key, as the hotkey chooser does.
            return b;
        }

        void refresh() {
            revalidate();
            repaint();
        }
    }
}
