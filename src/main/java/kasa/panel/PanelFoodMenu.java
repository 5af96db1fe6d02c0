/*
 * Shows a modal choice of food: the meal services running now appear as a one-line strip of
 * buttons, and picking one lists its menu rows as toggle buttons grouped by pxCode. runModal
 * builds the panel, and initializeAndCheck loads the meals and selects the one flagged actual. The
 * dialog then runs, and on save doSave gathers the codes of the selected rows into tovary, which
 * runModal returns. The meal list and the last row list are kept in static fields, so they are
 * reused across dialog openings.
 */
package kasa.panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import kasa.Design;
import kasa.KasaUtilities;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.Stopwatch;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.library.api.DataMeal;
import kasa.library.api.DataMenuRow;
import kasa.plugin.Food;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWrapLayout;
import kasa.swing.button.ToolsButton3Lines;
import kasa.swing.component.TngButton;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;

/**
 * Jedalny listok.
 */
public class PanelFoodMenu extends TngPanel {

  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final GridBagLayout gridBagLayout2 = new GridBagLayout();
  /**
   * Centered flow with a 3 px gap and no vertical gap keeps all meal buttons on one line; the
   * vertical scrollbar is disabled, so the strip only scrolls sideways.
   */
  private final FlowLayout flowLayout = new FlowLayout(FlowLayout.CENTER, 3, 0);
  private final TngScrollPane jScrollPanelMeals = new TngScrollPane();
  private final JPanel jPanelMeals = new JPanel();
  private final TngLabel jNotice = new TngLabel();
  private final TngScrollPane jScrollPanelRows = new TngScrollPane();
  private final JPanel jPanelRows = new JPanel();

  public PanelFoodMenu() throws Exception {
    jbInit();
  }

  private void jbInit() throws Exception {
    setSize(new Dimension(835, 300));
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Jedálny lístok"));
    jPanelMeals.setLayout(flowLayout);
    jPanelMeals.setOpaque(false);
    jPanelRows.setLayout(gridBagLayout2);
    jPanelRows.setOpaque(false);

    jNotice.changeFontRelative(Font.BOLD | Font.ITALIC, 1.2f);
    jNotice.setHorizontalAlignment(SwingConstants.CENTER);
    jNotice.setForeground(Color.GRAY);
    jScrollPanelMeals.setViewportView(jPanelMeals);
    jScrollPanelMeals.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    jScrollPanelMeals.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
    // The viewport changes when the horizontal scrollbar appears or disappears, and the strip's
    // height must then grow or shrink to fit it.
    jScrollPanelMeals.getViewport().addChangeListener((e) -> {
      resizeScrollPanelMeals();
    });

    jScrollPanelRows.setViewportView(jPanelRows);
    jScrollPanelRows.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    // Grid rows: 0 is the meal strip, 1 is the notice and 2 is the rows area; only row 2 has
    // weighty 1.0, so it takes all the spare height.
    add(jScrollPanelMeals, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    add(jNotice, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
            GridBagConstraints.HORIZONTAL, new Insets(8, 0, 2, 0), 0, 0));
    add(jScrollPanelRows, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Height is the buttons' preferred height plus the scrollbar height when it is visible plus 6;
   * for example 50 + 12 + 6 = 68. The width of 30 is only a floor, because the grid cell fills
   * horizontally.
   */
  private void resizeScrollPanelMeals() {
    int scrollHeight = 0;
    if (jScrollPanelMeals.getHorizontalScrollBar().isVisible()) {
      scrollHeight = jScrollPanelMeals.getHorizontalScrollBar().getHeight();
    }
    Dimension p = jPanelMeals.getPreferredSize();
    Dimension d = new Dimension(30, p.height + scrollHeight + 6);
    jScrollPanelMeals.setMinimumSize(d);
    jScrollPanelMeals.setPreferredSize(d);
  }

  /**
   * loadMeals must run first, because initializePanelMeals reads actualMeals. Only the first meal
   * with actual set is selected, with initialize true so cached rows may be reused; if none is
   * flagged, the rows area stays empty until a click.
   */
  private void initialize() throws Exception {
    loadMeals();
    initializePanelMeals();
    DataMeal mealActual = null;
    for (int i = 0; i < actualMeals.size(); i++) {
      DataMeal m = actualMeals.get(i);
      if (m.actual) {
        mealActual = m;
        break;
      }
    }
    if (mealActual != null) {
      selectMeal(mealActual, true);
    }
  }

  /**
   * Static, so the one-minute cache of meals outlives a single panel and is shared by every
   * opening of the dialog.
   */
  private static final Stopwatch stopwatchLoad = new Stopwatch();
  private static List<DataMeal> actualMeals;

  /**
   * Returns at once if meals are already loaded and the stopwatch shows under one minute;
   * otherwise the stopwatch restarts and the list is fetched again.
   */
  private void loadMeals() throws Exception {
    try {
      if (actualMeals != null) {
        if (stopwatchLoad.getMinutes() < 1) {
          return;
        }
      }
      stopwatchLoad.start();
      Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné načítať výdaje jedla"));
      actualMeals = Food.loadMealsActual(api);
      // New meal objects never match the cached rows, because those are matched by reference, so
      // the cache is dropped.
      lastMealWithRows = null;
    } catch (Throwable e) {
      // With no earlier list there is nothing to show, so the error propagates; with a stale list
      // the error is only shown and the old meals stay in use.
      if (actualMeals == null) {
        throw e;
      } else {
        TngSwing.exceptionShow(e);
      }
    }
  }

  /**
   * Returns null after showing the error; selectMeal treats null as not loaded and may fall back
   * to the cached rows.
   */
  private List<DataMenuRow> loadRows(DataMeal meal) {
    try {
      Api api = KasaUtilities.getApiOrException(Nat.x("Teraz nie je možné načítať jedálny lístok"));
      return Food.loadMenuRows(api, meal);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }

  private void initializePanelMeals() {
    jPanelMeals.removeAll();
    for (int i = 0; i < actualMeals.size(); i++) {
      TngButton mealButton = createMealButton(actualMeals.get(i), i);
      jPanelMeals.add(mealButton);
    }
  }

  /**
   * The first eight meals get hit keys 'a' to 'h' (index 0 gives 'a', 7 gives 'h'). Width comes
   * from the HTML text, height from the design's icon button, and pinning preferred, minimum and
   * maximum sizes keeps every button at that size.
   */
  private TngButton createMealButton(DataMeal meal, int hitkeyIndex) {
    TngButton button = new TngButton();
    button.userObject = meal;
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setBackground(COLOR_MEAL_UNSELECTED);
    button.setText(Nat.nox("<html><b>%1</b><br>%2 - %3</html>",
            meal.getNameOrCode(),
            TngUtilities.minutyToStr(meal.minutesStart),
            TngUtilities.minutyToStr(meal.minutesEnd)));
    if (hitkeyIndex < 8) {
      button.setHitKey('a' + hitkeyIndex);
    }
    int w = button.getPreferredSize().width;
    int h = Design.getIconButtonDim().height;
    Dimension d = new Dimension(w, h);
    button.setPreferredSize(d);
    button.setMinimumSize(d);
    button.setMaximumSize(d);
    button.addActionListener((e) -> {
      selectMeal(meal, false);
    });
    return button;
  }
  private static final Color COLOR_MEAL_SELECTED = new Color(190, 240, 140);
  /**
   * A null background makes an unselected meal button use its default look.
   */
  private static final Color COLOR_MEAL_UNSELECTED = null;

  private static final Color COLOR_ROW_SELECTED = Design.COLOR_BUTTON_SELECTED;
  private static final Color COLOR_ROW_UNSELECTED = new Color(251, 251, 146);

  /**
   * Holds the rows last fetched for one meal. It is reused only when the same DataMeal object is
   * selected again.
   */
  private static MealWithRows lastMealWithRows;

  private static class MealWithRows {

    private final DataMeal meal;
    private final List<DataMenuRow> rows;

    private MealWithRows(DataMeal meal, List<DataMenuRow> rows) {
      this.meal = meal;
      this.rows = rows;
    }
  }

  private void selectRow(JPanel panelFoods, DataMenuRow r) {
    selectButtonRow(panelFoods, r, COLOR_ROW_SELECTED, COLOR_ROW_UNSELECTED);
  }

  /**
   * Acts as a toggle within one panel: clicking the selected button clears it, and clicking
   * another selects it and clears the rest. Because each pxCode group has its own panel, each
   * group holds at most one selected row.
   */
  private void selectButtonRow(JPanel panel, DataMenuRow row, Color colorSelected, Color colorUnselected) {
    Component[] components = panel.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof TngButton) {
        TngButton button = (TngButton) components[i];
        boolean selected = button.userObject == row;
        if (selected && button.isSelected()) {
          selected = false;
        }
        Color color = selected ? colorSelected : colorUnselected;
        button.setBackground(color);
        button.setSelected(selected);
      }
    }
  }

  /**
   * Unlike rows, meals do not toggle: exactly the button holding this meal ends up selected, even
   * when it is clicked again.
   */
  private void selectButtonMeal(JPanel panel, DataMeal meal, Color colorSelected, Color colorUnselected) {
    Component[] components = panel.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof TngButton) {
        TngButton button = (TngButton) components[i];
        boolean selected = button.userObject == meal;
        Color color = selected ? colorSelected : colorUnselected;
        button.setBackground(color);
        button.setSelected(selected);
      }
    }
  }

  /**
   * foodPanels is cleared first, so switching meals discards all row selections and doSave sees
   * only the current meal's rows.
   */
  private void selectMeal(DataMeal meal, boolean initialize) {
    foodPanels.clear();
    jPanelRows.removeAll();
    selectButtonMeal(jPanelMeals, meal, COLOR_MEAL_SELECTED, COLOR_MEAL_UNSELECTED);
    String h = null;
    if (!TngUtilities.isEmpty(meal.notice)) {
      h = Nat.nox("<html>%1</html>", meal.notice.replace("\n", " "));
    }
    jNotice.setText(h);
    // Trace: on initial selection of the cached meal, the rows come from the cache with no API
    // call. Otherwise rows are loaded and cached only on initial selection or when refreshing the
    // cached meal; a click on another meal never replaces the cache. If loading that cached meal
    // fails, its cached rows are shown instead.
    boolean canUseLast = lastMealWithRows != null && lastMealWithRows.meal == meal;
    List<DataMenuRow> rows = null;
    if (initialize && canUseLast) {
      rows = lastMealWithRows.rows;
    }
    if (rows == null) {
      rows = loadRows(meal);
      if (rows != null && (initialize || canUseLast)) {
        lastMealWithRows = new MealWithRows(meal, rows);
      }
    }
    if (rows == null && canUseLast) {
      rows = lastMealWithRows.rows;
    }
    showRows(rows);
  }

  /**
   * A new group, made of a label and a wrap panel, starts whenever pxCode differs from the
   * previous row's, so rows are expected to be ordered by pxCode. "??" is the starting value that
   * forces a group for the first row.
   */
  private void showRows(List<DataMenuRow> rows) {
    try {
      foodPanels.clear();
      jPanelRows.removeAll();
      if (rows == null || rows.isEmpty()) {
        return;
      }
      int pxCounter = 0;
      String px = "??";
      JPanel panelFoods = null;
      for (int i = 0; i < rows.size(); i++) {
        // Only a group that starts at the final row gets a zero bottom inset; the others are
        // separated by 8 px.
        boolean last = rows.size() == (i + 1);
        DataMenuRow r = rows.get(i);
        if (!px.equals(r.pxCode)) {
          TngLabel label = createLabelPx(r.getPxNameOrCode());
          panelFoods = createPanelFoods();
          foodPanels.add(panelFoods);
          jPanelRows.add(label, new GridBagConstraints(0, pxCounter++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                  GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 0), 0, 0));
          jPanelRows.add(panelFoods, new GridBagConstraints(0, pxCounter++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                  GridBagConstraints.HORIZONTAL, new Insets(0, 0, last ? 0 : 8, 0), 0, 0));
          px = r.pxCode;
        }
        TngButton button = createRowButton(panelFoods, r, i);
        panelFoods.add(button);
      }
      //na dno vyplnovacie policko
      jPanelRows.add(new TngLabel(), new GridBagConstraints(0, pxCounter, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
              GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    } catch (Throwable e) {
      // Errors are only shown; finally still revalidates, so whatever was added before the failure
      // is laid out and painted.
      TngSwing.exceptionShow(e);
    } finally {
      jPanelRows.revalidate();
      jPanelRows.repaint();
    }
  }

  private JPanel createPanelFoods() {
    JPanel panel = new JPanel();
    panel.setLayout(new TngWrapLayout(FlowLayout.LEFT, 3, 3));
    panel.setOpaque(false);
    return panel;
  }

  private TngLabel createLabelPx(String pxName) {
    TngLabel jLabelPx = new TngLabel();
    jLabelPx.setText(pxName);
    jLabelPx.changeFontRelative(Font.BOLD, 1.2f);
    jLabelPx.setHorizontalAlignment(SwingConstants.LEFT);
    return jLabelPx;
  }

  /**
   * The hit key index runs across all groups, so the first 25 rows get 'A' to 'Y' (0 gives 'A', 24
   * gives 'Y'). A row with no code is disabled and can't be selected.
   */
  private TngButton createRowButton(JPanel panelFoods, DataMenuRow r, int hitkeyIndex) {
    ToolsButton3Lines button = new ToolsButton3Lines();
    button.userObject = r;
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setBackground(COLOR_ROW_UNSELECTED);
    // Row buttons are twice the default button width and fixed in size, so the wrap layout places
    // them in an even grid.
    Dimension d = new Dimension(Design.getDefaultButtonWidth() * 2, Design.getDefaultButtonHeight());
    button.setSize(d);
    button.setPreferredSize(d);
    button.setMinimumSize(d);
    button.setMaximumSize(d);
    button.setText(r.name);
    if (hitkeyIndex < 25) {
      button.setHitKey('A' + hitkeyIndex);
    }
    if (r.code == null) {
      button.setEnabled(false);
    }
    button.addActionListener((e) -> {
      selectRow(panelFoods, r);
    });
    return button;
  }

  /**
   * Vrati data
   */
  private ArrayList<String> tovary;

  /**
   * Fills tovary from every group panel of the current meal. With no selection it returns the
   * result of the novalid message instead of true.
   */
  @Override
  public boolean doSave() throws Exception {
    tovary = new ArrayList<>();
    for (int i = 0; i < foodPanels.size(); i++) {
      JPanel panel = foodPanels.get(i);
      addSelectedTovary(panel, tovary);
    }
    if (tovary.isEmpty()) {
      return TngSwing.msgNovalid(Nat.x("Nie je zvolené žiadne jedlo"));
    }
    return true;
  }

  private void addSelectedTovary(JPanel panel, ArrayList<String> selected) {
    Component[] components = panel.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof TngButton) {
        TngButton button = (TngButton) components[i];
        if (button.isSelected() && (button.userObject instanceof DataMenuRow)) {
          DataMenuRow r = (DataMenuRow) button.userObject;
          if (r.code != null) {
            selected.add(r.code);
          }
        }
      }
    }
  }

  /**
   * One wrap panel per pxCode group of the meal shown, in display order; doSave reads it and
   * selectMeal and showRows clear it.
   */
  private final ArrayList<JPanel> foodPanels = new ArrayList<>();

  /**
   * An empty meal list shows an info message and returns false, so runModal skips the dialog.
   */
  private boolean initializeAndCheck() throws Exception {
    initialize();
    if (actualMeals.isEmpty()) {
      TngSwing.msgInfo(Nat.x("V jedálni %1 teraz neprebieha žiaden výdaj jedla", Food.jedalen));
      return false;
    }
    return true;
  }
  
  /**
   * Volanie zo sveta
   * @return vrati kody zvolenych jedal alebo null ak okno cancel
   */
  public static ArrayList<String> runModal() {
    // Returns null when the menu is not available, when loading fails, when no meal is running or
    // when the dialog is cancelled; otherwise it returns the codes collected by doSave.
    if (!Food.canMenu()) {
      return null;
    }
    try {
      PanelFoodMenu p = new PanelFoodMenu();
      if (!p.initializeAndCheck()) {
        return null;
      }
      if (!WindowDialog.runModal(p, KeyEvent.VK_C)) {
        return null;
      } else {
        return p.tovary;
      }
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
    }
  }
}
