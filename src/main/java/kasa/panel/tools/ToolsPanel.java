/*
 * Base class for the main window's menu screens. A subclass builds its screen in its constructor
 * by calling addGroup, then addButton or addComponent, and overrides refresh, which runs every
 * time the panel is shown. Groups stack vertically in a GridBagLayout content panel docked at the
 * top, and each group is a bold title row above a wrapping row of buttons. addGroup must be called
 * first, because it creates both the content panel and the current button row that the other two
 * methods add to.
 */
package kasa.panel.tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;

import kasa.Design;
import kasa.swing.TngSwing;
import kasa.swing.TngWrapLayout;
import kasa.swing.button.ToolsButton3Lines;
import kasa.swing.component.TngLabel;

/**
 * Obrazovka hlavného okna (karta menu). Menu obrazovky sú skupiny tlačidiel s operáciami;
 * pri zobrazení sa volá refresh (povolenie tlačidiel podľa konfigurácie).
 */
@SuppressWarnings("serial")
public class ToolsPanel extends JPanel {

    private JPanel jContent;
    private JPanel jGroup;
    /**
     * Counts used layout slots, not only groups. A group takes GridBag rows groups*2 and
     * groups*2+1, and addComponent takes row groups*2 before incrementing. For example, after one
     * group (rows 0 and 1) a component lands on row 2, and the next group uses rows 4 and 5.
     */
    private int groups = 0;

    public ToolsPanel() {
        setOpaque(false);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Exceptions from a subclass's refresh are shown in a dialog instead of
                // propagating out of the listener.
                try {
                    refresh();
                } catch (Throwable ex) {
                    TngSwing.exceptionShow(ex);
                }
            }
        });
    }

    /**
     * Volane pri zobrazeni obrazovky.
     */
    protected void refresh() {
    }

    /**
     * Zacne novu skupinu tlacidiel s nadpisom.
     */
    protected void addGroup(String title) {
        // The content panel is created on the first group only. The panel switches to BorderLayout
        // and places it NORTH, so the groups keep their preferred height at the top instead of
        // stretching over the whole screen.
        if (jContent == null) {
            jContent = new JPanel(new GridBagLayout());
            jContent.setOpaque(false);
            setLayout(new BorderLayout());
            add(jContent, BorderLayout.NORTH);
        }
        TngLabel jTitle = new TngLabel();
        jTitle.setText(title);
        jTitle.setHorizontalAlignment(TngLabel.LEFT);
        jTitle.changeFontRelative(Font.BOLD, 1.2f);
        jGroup = new JPanel(new TngWrapLayout(FlowLayout.LEFT, 6, 6));
        jGroup.setOpaque(false);
        jContent.add(jTitle, new GridBagConstraints(0, groups * 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        jContent.add(jGroup, new GridBagConstraints(0, groups * 2 + 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 4), 0, 0));
        groups++;
    }

    /**
     * Prida komponent (napr. informacie) pod aktualnu skupinu.
     */
    protected void addComponent(Component c) {
        jContent.add(c, new GridBagConstraints(0, groups * 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        groups++;
    }

    /**
     * Prida tlacidlo operacie do aktualnej skupiny. Chyby operacie sa zobrazia.
     */
    protected ToolsButton3Lines addButton(String text, Runnable action) {
        ToolsButton3Lines b = new ToolsButton3Lines();
        // Buttons are 1.5 times the default size in both directions, and integer division
        // truncates; for example, a default width of 101 gives 151.
        b.setPreferredSize(new Dimension(Design.getDefaultButtonWidth() * 3 / 2, Design.getDefaultButtonHeight() * 3 / 2));
        b.setText(text);
        b.addActionListener(e -> {
            try {
                action.run();
            } catch (Throwable ex) {
                TngSwing.exceptionShow(ex);
            }
        });
        // The button goes into the row of the most recent addGroup; before any group exists,
        // jGroup is still null.
        jGroup.add(b);
        return b;
    }
}
