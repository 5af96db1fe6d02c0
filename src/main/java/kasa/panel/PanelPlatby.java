/*
 * Collects and checks the payments for one sales document: payment-kind buttons add rows to a
 * table, the cash field takes tendered cash, and recalc derives the remainder, the cash rounding
 * and the change. All figures come from the payment list, sumaDokladu and the cash field, and are
 * rebuilt on each recalc. initialize must run first to set the cash limit and flags and to build
 * the buttons; setUhrada or an attached sum field then supplies the total. setPlatbyToVoucher
 * validates the result and writes it into the voucher. freezePlatby ends editing and realizes the
 * terminal session, while doCancel refuses to close while terminal-authorised or plugin-reserved
 * payments remain.
 */
package kasa.panel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import kasa.Design;
import kasa.DisplayUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PlatbaDef;
import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.VoucherPlatba;
import kasa.VoucherPlatbyUtils;
import kasa.Zakaznik;
import kasa.device.Readers;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngConversion;
import kasa.library.TngUtilities;
import kasa.panel.terminal.PanelPlatbaCardPay;
import kasa.panel.terminal.PanelPlatbaCardRefund;
import kasa.panel.terminal.PanelPlatbaMealPay;
import kasa.plugin.Coop;
import kasa.plugin.CoopDcardPay;
import kasa.plugin.Talos;
import kasa.swing.Icons;
import kasa.swing.KeyListenerPressed;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngButton;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextFieldBigDecimal;
import kasa.swing.table.TngTable;
import kasa.swing.table.TngTableModel;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerCena;

/**
 * Also a ReadersListener, so scanned barcodes arrive through codeReaded and can add plugin bonus
 * or gift-card payments without a button.
 */
public class PanelPlatby extends TngPanel implements ReadersListener
{
  /**
   * Column positions shared by the column array in initTableModel and by the row values filled in
   * getRowValues; both must use the same order.
   */
  private static final int  IDX_NAZOV = 0;
  private static final int  IDX_SUMA = 1;
  private static final int  IDX_CASHBACK = 2;
  private static final int  IDX_POZNAMKA = 3;

  private static final int  COLUMNS = 4;

  /**
   * Prefix of the optional icon resource per payment kind; createPlatbaButton appends the
   * ASCII-folded kind name and ".png".
   */
  private static final String  ICON_PREFIX = "button_pay_";

  private final GridBagLayout  gridBagLayout1 = new GridBagLayout();
  private final GridBagLayout  gridBagLayout2 = new GridBagLayout();
  private final FlowLayout  flowLayout = new FlowLayout(FlowLayout.LEFT,3,0);
  private final JPanel  jPanelPlatby = new JPanel();
  private final JPanel  jPanelDruhy = new JPanel();
  private final TngTable  jTable = new TngTable();
  private final TngButton  jEdit = new TngButton();
  private final TngButton  jDelete = new TngButton();
  private final TngLabel  jLabelZostatokPrecise = new TngLabel();
  private final TngLabel  jLabelPrijataHotovost = new TngLabel();
  private final TngLabel  jLabelRozdielHotovost = new TngLabel();
  private final TngLabel  jLabelZaokruhlenie = new TngLabel();
  private final TngTextFieldBigDecimal  jZaokruhlenie = new TngTextFieldBigDecimal();
  private final TngTextFieldBigDecimal  jZostatokPrecise = new TngTextFieldBigDecimal();
  private final TngTextFieldBigDecimal  jPrijataHotovost = new TngTextFieldBigDecimal();
  private final TngScrollPane  jScrollPaneTable = new TngScrollPane();
  private final TngScrollPane  jScrollPaneDruhy = new TngScrollPane();

  /**
   * Working payment list behind the table and every sum; it excludes the tendered cash, which
   * lives only in jPrijataHotovost until setPlatbyToVoucher adds it.
   */
  private final ArrayList<VoucherPlatba>  platbyInPanel = new ArrayList<>();

  private boolean  ifo = false;
  private boolean  avas = false;
  /**
   * Set by freezePlatby; once true, recalc and codeReaded do nothing and doCancel always allows
   * closing.
   */
  private boolean  freeze = false;

  private Zakaznik  zakaznik = null;
  private String  vs = null;

  /**
   * Document total; its sign selects paying (positive) or refunding (negative) in the limit
   * calculations and dialogs.
   */
  private BigDecimal  sumaDokladu = KasaUtilities.SUMA_ZERO;
  /**
   * Upper bound for the meal-ticket and meal-card kinds together; setUhrada resets it to the
   * document total.
   */
  private BigDecimal  stravneMax = KasaUtilities.SUMA_ZERO;
  private BigDecimal  limitHotovost;
  /**
   * Document total minus the table payments before cash rounding, kept by recalc for validation
   * and the barcode branches.
   */
  private BigDecimal  zostatokPrecise = KasaUtilities.SUMA_ZERO;
  /**
   * Difference between the rounded cash remainder and zostatokPrecise; it is added to the total in
   * recalc and verifyPlatby.
   */
  private BigDecimal  zaokruhlenieHotovost = KasaUtilities.SUMA_ZERO;
  private BigDecimal  prijataHotovost = KasaUtilities.SUMA_ZERO;
  private BigDecimal  vydanaHotovost = KasaUtilities.SUMA_ZERO;

  /**
   * Optional external total field; when set, actualizeUhrada copies its value into setUhrada
   * before each add, edit or delete.
   */
  private TngTextFieldBigDecimal  attachedFieldSuma = null;
  /**
   * Set by initializePanelDruhy only when that kind is among the loaded buttons; null makes
   * useBarcode reject the matching code type.
   */
  private PlatbaDef  coopBonusPlatbaDef;
  private PlatbaDef  coopDkartaPlatbaDef;

  private Voucher  voucher;

  /**
   * Build errors are shown to the user rather than thrown, so the panel can exist half-built if
   * jbInit fails.
   */
  public PanelPlatby()
  {
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Lays out the payment buttons across the top, the table with edit and delete beside it, then
   * the remainder, rounding and cash rows, with the large to-pay/to-return label spanning those
   * three rows on the right.
   */
  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    this.setTitle(Nat.x("Platby"));
    this.setSize(new Dimension(589, 333));
    jPanelPlatby.setLayout(gridBagLayout2);
    jPanelPlatby.setOpaque(false);
    jPanelDruhy.setLayout(flowLayout);
    jPanelDruhy.setOpaque(false);
    jLabelZostatokPrecise.setText(Nat.x("Zostatok"));
    jLabelZaokruhlenie.setText(Nat.nox("Zaokrúhlenie"));
    jLabelPrijataHotovost.setText(Nat.x("Prijatá hotovosť"));
    jLabelRozdielHotovost.setText(Nat.nox("DOPLATIŤ/VRÁTIŤ 99,99"));
    // The placeholder text only sizes the enlarged label; initialize blanks it and recalc
    // overwrites it.
    jLabelRozdielHotovost.changeFontRelative(Font.BOLD,2.9f);
    jZaokruhlenie.setReadOnly(true);
    jZaokruhlenie.setColumns(12);
    jZaokruhlenie.setMinDecimals(2);
    jZostatokPrecise.setReadOnly(true);
    jZostatokPrecise.setColumns(12);
    jZostatokPrecise.setMinDecimals(2);
    jPrijataHotovost.setFieldSize('+',11,2);
    jPrijataHotovost.setMinDecimals(2);
    jPrijataHotovost.setColumns(12);
    // Confirming the cash field recalculates the change immediately.
    jPrijataHotovost.addActionListener(e -> recalc());
    // Keys the cash field has not consumed are handed to the table, so the table can still react
    // while the field keeps focus.
    jPrijataHotovost.addKeyListener(new KeyListenerPressed(this::jPrijataHotovost_KeyPressed));
    jEdit.setText(Nat.x("Upraviť"));
    jEdit.setIcon(Icons.getIcon("edit.png"));
    jEdit.setHitKey(KeyEvent.VK_F7);
    jEdit.setHorizontalAlignment(SwingConstants.CENTER);
    jEdit.addActionListener(e -> jEdit_actionPerformed());
    jDelete.setText(Nat.x("Zmazať"));
    jDelete.setIcon(Icons.getIcon("delete.png"));
    jDelete.setHitKey(KeyEvent.VK_F8);
    jDelete.setHorizontalAlignment(SwingConstants.CENTER);
    jDelete.addActionListener(e -> jDelete_actionPerformed());
    jPanelPlatby.add(jScrollPaneDruhy,
      new GridBagConstraints(0,0,2,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    jPanelPlatby.add(jScrollPaneTable,
      new GridBagConstraints(0,1,1,2,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,6),0,0));
    jPanelPlatby.add(jEdit,
      new GridBagConstraints(1,1,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,3,0),0,0));
    jPanelPlatby.add(jDelete,
      new GridBagConstraints(1,2,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    this.add(jPanelPlatby,
      new GridBagConstraints(0,0,3,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,3,0),0,0));
    this.add(jLabelZostatokPrecise,
      new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(0,0,1,10),0,0));
    this.add(jZostatokPrecise,
      new GridBagConstraints(1,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,1,0),0,0));
    this.add(jLabelZaokruhlenie,
      new GridBagConstraints(0,2,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(0,0,1,10),0,0));
    this.add(jZaokruhlenie,
      new GridBagConstraints(1,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,1,0),0,0));
    this.add(jLabelPrijataHotovost,
      new GridBagConstraints(0,3,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,10),0,0));
    this.add(jPrijataHotovost,
      new GridBagConstraints(1,3,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
    this.add(jLabelRozdielHotovost,
      new GridBagConstraints(2,1,1,3,1.0,0.0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    jScrollPaneTable.setViewportView(jTable);
    jScrollPaneTable.setPreferredSize(new Dimension(200,200));
    jTable.setFocusable(false);
    jTable.setRowMarkable(false);
    jTable.setSettingName(this);
    jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    initTableModel();
    jScrollPaneDruhy.setViewportView(jPanelDruhy);
    jScrollPaneDruhy.setPreferredSize(new Dimension(200,80));
    jScrollPaneDruhy.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    jScrollPaneDruhy.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
    // Every viewport change resizes the button strip, so its height follows whether the horizontal
    // scrollbar is showing.
    jScrollPaneDruhy.getViewport().addChangeListener(e -> resizeScrollPaneDruhy());
  }

  private void jPrijataHotovost_KeyPressed(KeyEvent e)
  {
    if (!e.isConsumed())
      jTable.listenerKeyPressed(e);
  }

  /**
   * Revalidates after showing so the button strip height is applied, then reloads the table and
   * selects the first row.
   */
  @Override
  public void doAfterShow()
  {
    revalidate();
    jTable.refreshAndFirstRow();
  }

  /**
   * Builds the four-column model read directly from platbyInPanel; callers only need
   * refreshDataOnly or a refresh method after changing that list.
   */
  protected void initTableModel()
  {
    TngColumn[] c = new TngColumn[COLUMNS];
    c[IDX_NAZOV] = new TngColumn(Nat.x("Názov"),"nazov").setFixedWidth(220);
    c[IDX_SUMA] = new TngColumn(Nat.x("Suma"),"suma",new TngVisualizerCena()).setFixedWidth(110);
    c[IDX_CASHBACK] = new TngColumn(Nat.x("Cashback"),"cashback",new TngVisualizerCena()).setFixedWidth(110);
    c[IDX_POZNAMKA] = new TngColumn(Nat.x("Poznámka"),"poznamka");
    //
    if (!TerminalUtilities.canPayCard())
      c[IDX_CASHBACK].setHidden();
    //
    TngTableModel tm = new TngTableModel()
    {
      // Row count is simply the list size, so no copy of the data is kept in the model.
      @Override
      protected int prepareData() throws Exception
      {
        return platbyInPanel.size();
      }
      @Override
      protected void getRowValues(TngTableRow r)
      {
        // The cash-back amount is shown separately from the sum without cash back; its column is
        // hidden when TerminalUtilities.canPayCard is false.
        VoucherPlatba p = platbyInPanel.get(r.getInternalRow());
        r.values[IDX_NAZOV] = p.getName();
        r.values[IDX_SUMA] = p.getSumaWithoutCashback();
        r.values[IDX_CASHBACK] = p.cashback;
        r.values[IDX_POZNAMKA] = p.getDescriptionDisplay();
      }
    };
    tm.setColumns(c);
    jTable.setModel(tm);
	}

  // --- public ---

  public void freezePlatby()
  {
    // Order matters: the flag stops recalc first, then every editing control is disabled, and
    // finally the terminal session is realized because freezing means the payments are final.
    freeze = true;
    jPrijataHotovost.setReadOnly(true);
    jEdit.setEnabled(false);
    jDelete.setEnabled(false);
    jTable.setCellSelectionEnabled(false);
    jTable.clearSelection();
    DruhySetEnabled(false);
    closeTerminalSession(true);
  }

  /**
   * Enables or disables all payment-kind buttons together; setUhrada uses it to block adding
   * payments while the total is zero.
   */
  private void DruhySetEnabled(boolean enabled)
  {
    for (int i = 0; i < jPanelDruhy.getComponentCount(); i++)
      jPanelDruhy.getComponent(i).setEnabled(enabled);
  }

  /**
   * Must run before the panel is used: it stores the cash limit and flags, shows the rounding rows
   * only when needRoundHotovost says so, and reloads the buttons. Without avas, any terminal
   * session left open is aborted so the panel starts clean.
   */
  public void initialize(BigDecimal limitHotovost, boolean avas, boolean talos, boolean ifo)
  {
    this.limitHotovost = limitHotovost;
    this.avas = avas;
    this.ifo = ifo;
    //
    boolean rounding = KasaUtilities.needRoundHotovost(ifo);
    //
    visibleZaokruhlenieFields(rounding);
    initializePanelDruhy(talos);
    setOptimalHeight();
    jLabelRozdielHotovost.setText(" ");
    //
    if (! avas)
      TerminalUtilities.abortSession();
  }

  /**
   * With avas no terminal work happens at all. If nothing needs realizing the session is just
   * ended; otherwise realize=true confirms pending terminal operations (freezePlatby) and false
   * backs them out (doCancel).
   */
  private void closeTerminalSession(boolean realize)
  {
    if (avas)
      return;
    //
    if (! TerminalUtilities.needRealize())
    {
      TerminalUtilities.endSession();
      return;
    }
    //
    if (realize)
      TerminalUtilities.realize();
    else
      TerminalUtilities.unrealize();
  }

  @Override
  public boolean doCancel() throws Exception
  {
    // A frozen panel has already realized its session, so closing is always allowed.
    if (freeze)
      return true;
    //
    for (int i = 0; i < platbyInPanel.size(); i++)
    {
      VoucherPlatba vp = platbyInPanel.get(i);
      //
      if (vp.hasTerminalAuthCode())
      {
        // The first blocking row is selected so the user sees which payment must be deleted first.
        // Terminal-authorised rows and rows of the plugin card kinds all block closing; if none
        // block, the session is unrealized and closing is allowed.
        jTable.setRow(i);
        //
        if (vp.platbaDef.isStravnaKarta())
          TngSwing.msgWarning(Nat.x("Pred zrušením okna je potrebné zrušiť platbu stravnou kartou"));
        else
          TngSwing.msgWarning(Nat.x("Pred zrušením okna je potrebné zrušiť platbu bankovou kartou"));
        return false;
      }
      else
      if (vp.platbaDef.isCoopKartaZlava() ||
          vp.platbaDef.isCoopKartaPodiel())
      {
        jTable.setRow(i);
        TngSwing.msgWarning(Nat.x("Pred zrušením okna je potrebné zrušiť platbu Coop kartou"));
        return false;
      }
      else
      if (vp.platbaDef.isCoopDarcekovaKarta())
      {
        jTable.setRow(i);
        TngSwing.msgWarning(Nat.x("Pred zrušením okna je potrebné zrušiť platbu Coop darčekovou kartou"));
        return false;
      }
    }
    //
    closeTerminalSession(false);
    return true;
  }

  public void setVoucher(Voucher voucher)
  {
    this.voucher = voucher;
  }

  /**
   * Sets the total from outside or from actualizeUhrada and recalculates; a zero total disables
   * every payment button.
   */
  public void setUhrada(BigDecimal sumaDokladuNew)
  {
    sumaDokladu = sumaDokladuNew;
    // Resets the meal limit to the total, so setStravneMax must be called after this to take
    // effect.
    stravneMax = sumaDokladu;
    DruhySetEnabled(sumaDokladu.signum() != 0);
    //
    BigDecimal currentPrijate = jPrijataHotovost.getBigDecimal();
    //
    boolean prijateVisible = sumaDokladu.signum() > 0 || currentPrijate.signum() != 0;
    //
    jLabelPrijataHotovost.setVisible(prijateVisible);
    // The cash row stays visible when the total is positive or cash is already typed, so a
    // non-zero amount is never hidden. For a negative or zero total with an empty field it is
    // hidden.
    jPrijataHotovost.setVisible(prijateVisible);
    //
    recalc();
  }

  public void setZakaznik(Zakaznik zakaznik)
  {
    this.zakaznik = zakaznik;
  }

  public void setVs(String vs)
  {
    this.vs = vs;
  }

  public void setStravneMax(BigDecimal stravneMaxNew)
  {
    // A null argument restores the default of the full document total.
    stravneMax = stravneMaxNew == null ? sumaDokladu : stravneMaxNew;
  }

  /**
   * Read-only load of an existing voucher: the voucher's rounding is shown, the cash fields are
   * hidden and the buttons disabled.
   */
  public void setUhradaAndPlatbyByVoucher(Voucher voucher)
  {
    sumaDokladu = voucher.suma;
    stravneMax = sumaDokladu;
    zaokruhlenieHotovost = KasaUtilities.nullToZero(voucher.zaokruhlenie);
    // Cash figures are cleared to null rather than zero because nothing is tendered in this
    // read-only view.
    prijataHotovost = null;
    vydanaHotovost = null;
    zostatokPrecise = null;
    //
    jZaokruhlenie.setBigDecimal(voucher.zaokruhlenie);
    jPrijataHotovost.setBigDecimal(null);
    jZostatokPrecise.setBigDecimal(null);
    //
    visibleHotovostFields (false);
    visibleZaokruhlenieFields(voucher.zaokruhlenie != null);
    DruhySetEnabled(false);
    //
    List<VoucherPlatba> platbyInVoucher = voucher.platby;
    //
    for (int i = 0; i < platbyInVoucher.size(); i++)
    {
      VoucherPlatba p = platbyInVoucher.get(i);
      // Each voucher payment is appended through createCopy; platbyInPanel is not cleared first.
      platbyInPanel.add(p.createCopy());
    }
    //
    jTable.refreshAndLastRow();
    setOptimalHeight();
  }

  private void visibleHotovostFields (boolean visible)
  {
    jLabelZostatokPrecise.setVisible(visible);
    jZostatokPrecise.setVisible(visible);
    jLabelPrijataHotovost.setVisible(visible);
    jPrijataHotovost.setVisible(visible);
    jLabelRozdielHotovost.setVisible(visible);
  }

  private void visibleZaokruhlenieFields (boolean visible)
  {
    jLabelZaokruhlenie.setVisible(visible);
    jZaokruhlenie.setVisible(visible);
  }

  /**
   * Refreshes the figures (through setUhrada when a new total is given), then checks the tendered
   * cash and the absolute cash remainder against limitHotovost, showing the first error in the
   * cash field. On success the voucher's list is replaced by the table payments, plus tendered
   * cash as a positive cash payment and change as a negative one.
   */
  public boolean setPlatbyToVoucher(Voucher voucher, BigDecimal newUhrada)
  {
    // recalc must run before the checks below because they read prijataHotovost, vydanaHotovost
    // and zostatokPrecise, which only recalc sets.
    if (newUhrada == null)
      recalc();
    else
      setUhrada(newUhrada);
    //
    if (prijataHotovost.signum() < 0)
      return TngSwing.msgNovalid(Nat.x("Prijatá hotovosť musí byť kladná"),jPrijataHotovost);
    //
    if (KasaUtilities.isCzech() && TngUtilities.shrinkDecimals(prijataHotovost,0).scale() > 0)
      return TngSwing.msgNovalid(Nat.x("Prijatá hotovosť musí byť celé číslo"),jPrijataHotovost);
    //
    if (KasaUtilities.isAbsSumaAbove(zostatokPrecise,limitHotovost))
      return TngSwing.msgNovalid(Nat.x("Absolútna suma hotovosti %1 je vyššia ako limit %2",
        TngUtilities.price(zostatokPrecise),TngUtilities.price(limitHotovost)),jPrijataHotovost);
    //
    List<VoucherPlatba> platbyInVoucher = voucher.platby;
    //
    voucher.zaokruhlenie = KasaUtilities.zeroToNull(zaokruhlenieHotovost);
    //
    platbyInVoucher.clear();
    // The table payments go in first; cash received and change follow, so verifyPlatby sees the
    // complete list.
    platbyInVoucher.addAll(platbyInPanel);
    //
    if (prijataHotovost.signum() != 0)
      platbyInVoucher.add(VoucherPlatba.createHotovost(prijataHotovost));
    //
    if (vydanaHotovost.signum() != 0)
      platbyInVoucher.add(VoucherPlatba.createHotovost(vydanaHotovost.negate()));
    //
    if (platbyInVoucher.isEmpty())
    {
      // With no payment at all, a zero total is accepted as is. Otherwise, if config.povinnaPlatba
      // is off, the whole total is booked as one cash payment of the rounded total. Example: total
      // 10.03 and roundHotovost returning 10.05 gives a received-cash payment of 10.05 and voucher
      // rounding 0.02; a negative rounded total becomes a HOTOVOST_VYDANA payment.
      if (sumaDokladu.signum() == 0)
        return true;
      //
      if (KasaShare.config.povinnaPlatba)
        return TngSwing.msgNovalid(Nat.x("Nie je zadaná žiadna platba"),jPrijataHotovost);
      //
      BigDecimal h = KasaUtilities.roundHotovost(sumaDokladu,ifo);
      //
      PlatbaDef pd = h.signum() >= 0 ? PlatbaDef.HOTOVOST_PRIJATA : PlatbaDef.HOTOVOST_VYDANA;
      platbyInVoucher.add(new VoucherPlatba(pd,h));
      //
      BigDecimal z = h.subtract(sumaDokladu);
      voucher.zaokruhlenie = KasaUtilities.zeroToNull(z);
      return true;
    }
    //
		String e = verifyPlatby(platbyInVoucher);
    // A non-null message from verifyPlatby is shown on the cash field and blocks saving.
    if (e != null)
      return TngSwing.msgNovalid(e,jPrijataHotovost);
    else
      return true;
  }

  /**
   * Returns an error text or null. Non-cash payments are summed in order, and each one that leaves
   * the running remainder with a different sign from the rounded total (zero included) counts as
   * overflow; then cash is subtracted and the result must be exactly zero.
   */
  private String verifyPlatby(List<VoucherPlatba> platby)
	{
    // One overflow is tolerated, two are not. Example: total 20, card 20 then ticket 5: remainder
    // 0 after the card (overflow 1) and -5 after the ticket (overflow 2), so the extra-payments
    // message is returned.
    int overflow = 0;
		BigDecimal sumaHotovost = KasaUtilities.SUMA_ZERO;
		BigDecimal sumaBezhotovost = KasaUtilities.SUMA_ZERO;
    BigDecimal sumaDokladuWithZaokr = sumaDokladu.add(zaokruhlenieHotovost);
		// Starts at the rounded total so the result is still right when the list holds only cash
		// payments.
		BigDecimal zostatok = sumaDokladuWithZaokr;
		//
    for (int i = 0; i < platby.size(); i++)
		{
      VoucherPlatba p = platby.get(i);
			//
			if (p.isHotovost())
				sumaHotovost = sumaHotovost.add(p.suma);
			else
			{
				sumaBezhotovost = sumaBezhotovost.add(p.suma);
        // Recomputed from the running non-cash sum each time, so after the loop it holds the total
        // minus all non-cash payments.
        zostatok = sumaDokladuWithZaokr.subtract(sumaBezhotovost);
				if (zostatok.signum() != sumaDokladuWithZaokr.signum())
          overflow++;
			}
		}
		//
    if (overflow > 1)
      return Nat.x("Niektoré platby sú navyše");
    //
    zostatok = zostatok.subtract(sumaHotovost);
		//
		if (zostatok.signum() > 0)
      return Nat.x("Zostáva ešte doplatiť %1",TngUtilities.price(zostatok));
    //
		if (zostatok.signum() < 0)
      return Nat.x("Suma platieb je vyššia o %1",TngUtilities.price(zostatok));
    //
		return null;
  }

  // --- private ---

  private void initializePanelDruhy(boolean talos)
  {
    // Builds the buttons from the payment kinds that PlatbaDef.load returns for the selector
    // letters. B is always included; C, D and F are added without avas, and E is added only when
    // talos is also set.
    try
    {
      String vyber = Character.toString('B');
      if (! avas)
      {
        vyber += Character.toString('C');
        vyber += Character.toString('D');
        vyber += Character.toString('F');
        if (talos)
          vyber += Character.toString('E');
      }
      //
      jPanelDruhy.removeAll();
      // Plugin payment kinds are removed unless the plugin is enabled, talos is on and avas is
      // off.
      List<PlatbaDef> druhy = PlatbaDef.load(KasaShare.connectionLocal,vyber.toCharArray(),true);
      //
      if (! Coop.isCoopEnabled() || ! talos || avas)
        Coop.removePlatbyCoop(druhy);
      //
      coopBonusPlatbaDef = null;
      coopDkartaPlatbaDef = null;
      //
      for (int i = 0; i < druhy.size(); i++)
      {
        PlatbaDef platbaDef = druhy.get(i);
        //
        if (platbaDef.isCoopBonus())
          coopBonusPlatbaDef = platbaDef;
        if (platbaDef.isCoopDarcekovaKarta())
          coopDkartaPlatbaDef = platbaDef;
        //
        TngButton platbaButton = createPlatbaButton(platbaDef,(char) ('A' + i));
        // Buttons get accelerators A, B, C and so on in load order; addPlatbaAkcelerator skips any
        // past Z (the 27th button would get '[').
        jPanelDruhy.add(platbaButton);
      }
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
    //
    jPanelPlatby.setVisible(jPanelDruhy.getComponentCount() > 0);
  }

  /**
   * Sizes the button strip to its content height plus 6, plus the scrollbar height when the
   * scrollbar is visible. The width is only 30 because the grid bag constraint stretches the strip
   * horizontally.
   */
  private void resizeScrollPaneDruhy()
  {
    int scrollHeight = 0;
    //
    if (jScrollPaneDruhy.getHorizontalScrollBar().isVisible())
      scrollHeight = jScrollPaneDruhy.getHorizontalScrollBar().getHeight();
    //
    Dimension p = jPanelDruhy.getPreferredSize();
    Dimension d = new Dimension(30,p.height + scrollHeight + 6);
    //
    jScrollPaneDruhy.setMinimumSize(d);
    jScrollPaneDruhy.setPreferredSize(d);
  }

  private void addPlatbaAkcelerator(TngButton btn,char akcelerator)
  {
    // Only the letters A to Z become hit keys; anything else leaves the button without one.
    if (akcelerator < 'A' || akcelerator > 'Z')
      return;
    //
    btn.setHitKey(akcelerator);
  }

  /**
   * Each button opens showDialogPlatbaNew for its kind. If an icon named after the kind exists, it
   * replaces the text and border and is scaled to the design button height minus 4. Otherwise the
   * text button keeps its own width at that height.
   */
  private TngButton createPlatbaButton(PlatbaDef platbaDef,char akcelerator)
  {
    // The icon name is the kind name folded to ASCII, with spaces turned into underscores and
    // lowercased. An empty fold gives just the prefix plus ".png", which normally resolves to the
    // unknown icon.
    TngButton buttonPlatba = new TngButton();
    buttonPlatba.addActionListener(e -> showDialogPlatbaNew(platbaDef));
    buttonPlatba.setMargin(new Insets(0,0,0,0));
    buttonPlatba.setText(platbaDef.nazov);
    //
    addPlatbaAkcelerator(buttonPlatba,akcelerator);
    //
    String iconName = TngConversion.unicodeToAscii(platbaDef.nazov);
    if (! TngUtilities.isEmpty(iconName))
      iconName = iconName.replace(' ','_').toLowerCase();
    //
    ImageIcon icon = Icons.getIcon(ICON_PREFIX + iconName + ".png");
    // Defaults to the text width; it is replaced by the icon width when an icon is found.
    int w = buttonPlatba.getPreferredSize().width;
    int h = Design.getIconButtonDim().height;
    //
    if (! Icons.isUnknown(icon))
    {
      icon = TngSwing.imageResize(icon,new Dimension(h - 4,h - 4));
      w = icon.getIconWidth();
      buttonPlatba.setBorder(null);
      buttonPlatba.setText(null);
      buttonPlatba.setIcon(icon);
      buttonPlatba.setContentAreaFilled(false);
    }
    //
    Dimension d = new Dimension(w,h);
    buttonPlatba.setPreferredSize(d);
    buttonPlatba.setMinimumSize(d);
    //
    return buttonPlatba;
  }


  public void setFocusToPrijate()
  {
    jPrijataHotovost.requestFocusInWindow();
  }

  /**
   * Common tail of add, edit, delete and scan: recompute the figures, reload the table without
   * rebuilding columns, select the given row and return focus to the cash field. Appending callers
   * pass Integer.MAX_VALUE as the row.
   */
  private void refreshAndRecalc(int row)
  {
    recalc();
    jTable.refreshDataOnly();
    jTable.setRow(row);
    jPrijataHotovost.requestFocusInWindow();
  }

  /**
   * Derives all cash figures from the total, the table payments and the typed cash, updates the
   * fields, the to-pay/to-return label and the customer display, and does nothing once frozen.
   */
  private void recalc()
  {
    if (freeze)
      return;
    //
    zostatokPrecise = KasaUtilities.SUMA_ZERO;
    zaokruhlenieHotovost = KasaUtilities.SUMA_ZERO;
    vydanaHotovost = KasaUtilities.SUMA_ZERO;
    prijataHotovost = jPrijataHotovost.getBigDecimal();
    //
    BigDecimal sumaPlatby = KasaUtilities.SUMA_ZERO;
    //
    for (VoucherPlatba vp : platbyInPanel)
      sumaPlatby = sumaPlatby.add(vp.suma);
    //
    zostatokPrecise = sumaDokladu.subtract(sumaPlatby);
    // Remainder before rounding; it turns to the warning colour when its absolute value exceeds
    // limitHotovost.
    jZostatokPrecise.setBigDecimal(zostatokPrecise);
    //
    BigDecimal zostatokHotovost = KasaUtilities.roundHotovost(zostatokPrecise,ifo);
    // Only the cash part is rounded, so the rounding depends on what the non-cash payments leave.
    zaokruhlenieHotovost = zostatokHotovost.subtract(zostatokPrecise);
    jZaokruhlenie.setBigDecimal(zaokruhlenieHotovost);
    //
    if (KasaUtilities.isAbsSumaAbove(zostatokPrecise,limitHotovost))
      jZostatokPrecise.setForeground(Design.COLOR_WARNING);
    else
      jZostatokPrecise.setForeground(Color.BLACK);
    //
    BigDecimal uhradene = sumaPlatby.add(prijataHotovost);
    BigDecimal sumaDokladuWithZaokr = sumaDokladu.add(zaokruhlenieHotovost);
    // Positive means still to pay; zero or negative means change. Example: total 10.03, card 5.00,
    // remainder 5.03 rounded to 5.05 (rounding 0.02), cash 6.00: paid 11.00, difference -0.95, so
    // change 0.95.
    BigDecimal rozdiel = sumaDokladuWithZaokr.subtract(uhradene);
    //
    if (rozdiel.signum() > 0)
    {
      jLabelRozdielHotovost.setText(Nat.x("DOPLATIŤ") + "  " + TngUtilities.price(rozdiel));
      jLabelRozdielHotovost.setForeground(Design.COLOR_DOPLATIT);
    }
    else
    {
      // vydanaHotovost is set only in this branch and stays zero while money is still owed.
      vydanaHotovost = rozdiel.negate();
      jLabelRozdielHotovost.setText(Nat.x("VRÁTIŤ") + "  " + TngUtilities.price(vydanaHotovost));
      jLabelRozdielHotovost.setForeground(Design.COLOR_VRATIT);
    }
    //
    DisplayUtilities.monitorPlatby(sumaDokladu,platbyInPanel,prijataHotovost,rozdiel);
    displayZostatok(sumaDokladu,rozdiel);
  }

  /**
   * The left/right pair becomes the second display line; the amount is always shown positive, with
   * the label telling pay versus return.
   */
  private void displayZostatok(BigDecimal sumaDokladu,BigDecimal rozdiel)
  {
    String left,right;
    //
    if (rozdiel.signum() > 0)
    {
      left = Nat.x("Doplatiť");
      right = TngUtilities.price(rozdiel);
    }
    else
    {
      left = Nat.x("Vydať");
      right = TngUtilities.price(rozdiel.negate());
    }
    //
    DisplayUtilities.displayLines(Nat.x("Spolu"),TngUtilities.price(sumaDokladu),left,right);
  }

  /**
   * actualizeUhrada runs first so the limits use the current external total. Payments authorised
   * by the terminal, plugin card or bonus payments and scanned barcode payments cannot be edited;
   * any other row goes to the edit dialog and is refreshed only if the dialog confirms.
   */
  private void jEdit_actionPerformed()
  {
    actualizeUhrada();
    //
    int r = jTable.getSelectedRow();
    //
    if (r < 0)
      return;
    //
    VoucherPlatba vp = platbyInPanel.get(r);
    //
    if (vp.hasTerminalAuthCode())
    {
      TngSwing.msgWarning(Nat.x("Zrealizovanú platbu %1 nie je možné upraviť",vp.getName()));
      return;
    }
    //
    if (vp.platbaDef.isCoopKartaZlava() ||
        vp.platbaDef.isCoopKartaPodiel() ||
        vp.platbaDef.isCoopDarcekovaKarta())
    {
      TngSwing.msgWarning(Nat.x("Zrealizovanú platbu %1 nie je možné upraviť",vp.getName()));
      return;
    }
    else
    if (vp.platbaDef.isCoopBonus())
    {
      TngSwing.msgWarning(Nat.x("Coop Bonus nie je možné upraviť"));
      return;
    }
    else
    if (vp.hasBarcode())
    {
      TngSwing.msgWarning(Nat.x("Naskenovanú platbu %1 nie je možné upraviť",vp.getName()));
      return;
    }
    //
    if (! showDialogPlatba(vp,null))
      return;
    //
    refreshAndRecalc(r);
  }

  /**
   * Deleting an authorised or reserved payment first undoes it outside the panel; the row is
   * removed only if that step succeeds.
   */
  private void jDelete_actionPerformed()
  {
    actualizeUhrada();
    //
    int r = jTable.getSelectedRow();
    //
    if (r < 0)
      return;
    //
    VoucherPlatba vp = platbyInPanel.get(r);
    //
    if (vp.hasTerminalAuthCode())
    {
      // The terminal reversal follows the card kind; an authorised payment that is neither a bank
      // nor a meal card keeps reverted false and so is never removed.
      if (! TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť zrealizovanú platbu %1?",vp.getName())))
        return;
      //
      boolean reverted = false;
      //
      if (vp.platbaDef.isBankovaKarta())
        reverted = TerminalUtilities.revertCard(vp.getAuthCode(),vp.suma);
      else
      if (vp.platbaDef.isStravnaKarta())
        reverted = TerminalUtilities.revertMeal(vp.getAuthCode(),vp.suma);
      //
      if (! reverted)
        return;
    }
    else
    if (vp.platbaDef.isCoopKartaZlava() ||
        vp.platbaDef.isCoopKartaPodiel())
    {
      // Plugin card reservations are cancelled by auth code and the call waits for the result; on
      // failure the row stays.
      if (! Coop.cardReservationCancelWithWait(vp.getAuthCode()))
        return;
    }
    else
    if (vp.platbaDef.isCoopDarcekovaKarta())
    {
      if (! Coop.dcardReservationCancelWithWait(vp.getAuthCode()))
        return;
    }
    //
    platbyInPanel.remove(vp);
    // Reselects the same index, which now points at the row after the deleted one.
    refreshAndRecalc(r);
  }

  /**
   * Enforces at most one payment of each single-use card kind by selecting the existing row and
   * warning. The bonus and gift-card kinds are refused here because they come only from scans;
   * other kinds open the dialog.
   */
  private void showDialogPlatbaNew(PlatbaDef platbaDef)
  {
    actualizeUhrada();
    //
    if (platbaDef.isTalosKarta())
    {
      if (warningIfPlatbaExists(Talos.findFirstPlatbaTalos(platbyInPanel),
          Nat.x("Platba kartou Talos môže byť len jedna")))
        return;
    }
    else
    if (platbaDef.isCoopKartaZlava())
    {
      if (warningIfPlatbaExists(Coop.findFirstPlatbaKartaZlava(platbyInPanel),
          Nat.x("Platba Coop kartou zľava môže byť len jedna")))
        return;
    }
    else
    if (platbaDef.isCoopKartaPodiel())
    {
      if (warningIfPlatbaExists(Coop.findFirstPlatbaKartaPodiel(platbyInPanel),
          Nat.x("Platba Coop kartou podiely môže byť len jedna")))
        return;
    }
    else
    if (platbaDef.isCoopBonus())
    {
      TngSwing.msgWarning(Nat.x("Coop Bonus je možné pridať len naskenovaním QR kódu"));
      return;
    }
    else
    if (platbaDef.isCoopDarcekovaKarta())
    {
      TngSwing.msgWarning(Nat.x("Darčekovú kartu je možné pridať len naskenovaním QR kódu"));
      return;
    }
    //
    VoucherPlatba vp = new VoucherPlatba(platbaDef,null);
    // The insert dialog may return several payments in this list; if it returns none, the edited
    // vp itself is added.
    List<VoucherPlatba> platbyNew = new ArrayList<>();
    //
    if (! showDialogPlatba(vp,platbyNew))
      return;
    //
    if (platbyNew.isEmpty())
      platbyInPanel.add(vp);
    else
      platbyInPanel.addAll(platbyNew);
    //
    refreshAndRecalc(Integer.MAX_VALUE);
  }

  /**
   * Picks the dialog for the payment kind and passes it a limit from calcSumaLimit. A non-null
   * platbyNew means inserting, and a negative total means refunding. Returns the dialog's
   * confirmation.
   */
  private boolean showDialogPlatba(VoucherPlatba vp,List<VoucherPlatba> platbyNew)
  {
    boolean insertMode = platbyNew != null;
    boolean negative = sumaDokladu.signum() < 0;
    // By Java precedence this reads (customer present and Talos card in discount mode) or plugin
    // discount card or plugin share card; a Talos card on a refund never uses the discount limit.
    boolean limitAsZlava = zakaznik != null && vp.platbaDef.isTalosKarta() &&
      zakaznik.kartaTalosRezim == Zakaznik.TALOS_REZIM_ZLAVA ||
      vp.platbaDef.isCoopKartaZlava() ||
      vp.platbaDef.isCoopKartaPodiel();
    //
    if (vp.platbaDef.isTalosKarta() && negative)
      limitAsZlava = false;
    //
    BigDecimal sumaLimit = calcSumaLimit(vp,limitAsZlava);
    //
    if (insertMode && vp.platbaDef.ponukniSumu())
      vp.suma = sumaLimit;
    //
    if (vp.platbaDef.isBankovaKarta() && TerminalUtilities.canPayCard())
    {
      // Bank cards go to the terminal only when it can pay cards, with refund or pay chosen by the
      // total's sign; without a terminal they fall through to the generic insert or edit dialog.
      if (negative)
        return PanelPlatbaCardRefund.runModal(vp,sumaLimit,vs);
      else
        return PanelPlatbaCardPay.runModal(vp,sumaLimit,vs);
    }
    else
    if (vp.platbaDef.isStravnaKarta() && TerminalUtilities.canPayMeal())
    {
      return PanelPlatbaMealPay.runModal(vp,negative,sumaLimit,vs);
    }
    else
    if (vp.platbaDef.isTalosKarta())
    {
      // pri zľave je limit obmedzený sumou položiek so zľavou
      if (limitAsZlava)
      {
        // The discount limit is further capped by the value of discountable items, comparing
        // absolute values so it also works for refunds. Example: limit 50 and items 30 gives 30.
        BigDecimal sumaZlavPoloziek = VoucherPlatbyUtils.calcItemsForZlavaTalos(voucher);
        if (sumaZlavPoloziek.abs().compareTo(sumaLimit.abs()) < 0)
          sumaLimit = sumaZlavPoloziek;
      }
      return PanelPlatbaTalos.runModal(zakaznik,vp,negative,sumaLimit,insertMode);
    }
    else
    if (vp.platbaDef.isCoopKartaZlava())
    {
      // Same capping by the value of discountable items as for the Talos discount, using the
      // plugin's item calculation.
      BigDecimal sumaZlavPoloziek = VoucherPlatbyUtils.calcItemsForZlavaCoop(voucher);
      if (sumaZlavPoloziek.abs().compareTo(sumaLimit.abs()) < 0)
        sumaLimit = sumaZlavPoloziek;
      //
      return PanelPlatbaCoopKartaZlava.runModal(voucher.getCoopCard(),vp,negative,sumaLimit);
    }
    else
    if (vp.platbaDef.isCoopKartaPodiel())
    {
      BigDecimal sumaZlavPoloziek = VoucherPlatbyUtils.calcItemsForZlavaCoop(voucher);
      if (sumaZlavPoloziek.abs().compareTo(sumaLimit.abs()) < 0)
        sumaLimit = sumaZlavPoloziek;
      //
      return PanelPlatbaCoopKartaPodiel.runModal(voucher.getCoopCard(),vp,negative,sumaLimit);
    }
    else
    if (insertMode)
      return PanelPlatbaInsert.runModal(vp.platbaDef,negative,vp.suma,sumaLimit,platbyNew,platbyInPanel);
    else
      return PanelPlatbaEdit.runModal(vp,negative,sumaLimit);
  }

  // --- setFieldSuma ---

  // naviaže pole sumy, aby bol správny limit pre platby
  public void setFieldSuma(TngTextFieldBigDecimal fieldSuma)
  {
    // Requires a non-null field. The total is taken once now and again on each action of that
    // field, so limits and the remainder follow the edited total.
    attachedFieldSuma = fieldSuma;
    actualizeUhrada();
    attachedFieldSuma.addActionListener(e -> actualizeUhrada());
  }

  /**
   * Does nothing without an attached field; otherwise it goes through setUhrada, which also resets
   * the meal limit.
   */
  private void actualizeUhrada()
  {
    if (attachedFieldSuma != null)
    {
      BigDecimal suma = attachedFieldSuma.getBigDecimal();
      setUhrada(suma);
    }
  }

  // --- calcSumaLimit ---

  private BigDecimal calcSumaLimit(VoucherPlatba platba,boolean limitAsZlava)
  {
    // Takes the smallest limit by absolute value among the general limit, the discount limit (only
    // when limitAsZlava) and, for meal kinds, the meal limit. A meal limit of zero is ignored
    // rather than forcing zero.
    BigDecimal limitStravne = null;
    //
    if (platba.platbaDef.isStravnyListok() || platba.platbaDef.isStravnaKarta())
      limitStravne = calcStravneLimit(platba);
    //
    BigDecimal limitBase = calcAllLimit(platba);
    //
    if (limitAsZlava)
    {
      // Uses VoucherPlatbyUtils.calcLimitForZlava and keeps it only if it is smaller in absolute
      // value than the general limit.
      BigDecimal limitZlava = VoucherPlatbyUtils.calcLimitForZlava(sumaDokladu,platbyInPanel,platba);
      if (limitZlava.abs().compareTo(limitBase.abs()) < 0)
        limitBase = limitZlava;
    }
    //
    if (limitStravne == null || limitStravne.signum() == 0)
      return limitBase;
    //
    if (limitStravne.abs().compareTo(limitBase.abs()) < 0)
      limitBase = limitStravne;
    //
    return limitBase;
  }

  /**
   * Total minus the typed cash (only if positive) and every table payment except the one being
   * edited, so editing a row can reuse its own amount. Example: total 30, cash 10, other payments
   * 5 gives 15.
   */
  private BigDecimal calcAllLimit(VoucherPlatba platbaSkip)
  {
    // Clamped to zero when the result crosses sign, so an overpaid sale never offers a negative
    // amount and an over-refunded return never a positive one.
    boolean negative = sumaDokladu.signum() == -1;
    BigDecimal zaplatene = KasaUtilities.SUMA_ZERO;
    //
    // kladná prijatá hotovosť sa započíta do zaplatenej sumy
    BigDecimal prijataHotovost = jPrijataHotovost.getBigDecimal();
    //
    if (prijataHotovost.signum() > 0)
      zaplatene = prijataHotovost;
    //
    for (int i = 0; i < platbyInPanel.size(); i++)
    {
      VoucherPlatba vp = platbyInPanel.get(i);
			//
      if (vp != platbaSkip)
				zaplatene = zaplatene.add(vp.suma);
		}
		//
		BigDecimal limit = sumaDokladu.subtract(zaplatene);
		//
		// pri vrácaní musí byť limit záporný alebo nula
		// pri platení musí byť limit kladný alebo nula
		if ((negative && limit.signum() > 0) || (! negative && limit.signum() < 0))
			limit = KasaUtilities.SUMA_ZERO;
		//
		return limit;
	}

  /**
   * Same scheme as calcAllLimit, but it starts from stravneMax and counts only other meal-ticket
   * and meal-card payments; cash is ignored.
   */
  private BigDecimal calcStravneLimit(VoucherPlatba platbaSkip)
  {
    boolean negative = sumaDokladu.signum() == -1;
    BigDecimal zaplatene = KasaUtilities.SUMA_ZERO;
    //
    for (int i = 0; i < platbyInPanel.size(); i++)
    {
      VoucherPlatba vp = platbyInPanel.get(i);
      //
      if (vp != platbaSkip && (vp.platbaDef.isStravnyListok() || vp.platbaDef.isStravnaKarta()))
        zaplatene = zaplatene.add(vp.suma);
    }
    //
    BigDecimal limit = stravneMax.subtract(zaplatene);
    //
    // pri vrácaní musí byť limit záporný alebo nula
    // pri platení musí byť limit kladný alebo nula
    if ((negative && limit.signum() > 0) || (! negative && limit.signum() < 0))
      limit = KasaUtilities.SUMA_ZERO;
    //
    return limit;
  }

  /**
   * Given a row index from a finder (negative when nothing was found), selects that row and shows
   * the warning. Returns true when a duplicate exists, meaning the caller must stop.
   */
  private boolean warningIfPlatbaExists(int rowForPlatbaDruh,String warningText)
  {
    if (rowForPlatbaDruh < 0)
      return false;
    //
    jTable.setRow(rowForPlatbaDruh);
    TngSwing.msgWarning(warningText);
    //
    return true;
  }

  // --- reader ---

  @Override
	public void codeReaded(String code,boolean isBarcode)
	{
    // Reader events are ignored once frozen. Barcodes go to useBarcode; any other code is reported
    // as unused.
    if (freeze)
      return;
    //
    if (isBarcode)
			useBarcode(code);
    else
      Readers.showMsgUnusedCode(code);
	}

	/**
	 * Turns a scanned code into a plugin bonus or gift-card payment. Card codes and unknown codes
	 * only produce a warning. Any exception or error is shown to the user and false is returned.
	 */
	private boolean useBarcode(String barcode)
	{
    try
    {
      // Checks in order: server enabled, kind loaded, same code not already present, positive
      // total, something still to pay; each failure shows a warning and stops.
      if (Coop.isBonusCode(barcode))
      {
        if (! Coop.isBonusEnabled())
          return TngSwing.msgWarning(Nat.nox("Coop Bonus server nie je povolený"));
        //
        if (coopBonusPlatbaDef == null)
          return TngSwing.msgWarning(Nat.x("Druh platby Coop Bonus nie je povolený"));
        //
        if (warningIfPlatbaExists(Coop.findFirstPlatbaBonusCode(platbyInPanel,barcode),
            Nat.x("Tento Coop Bonus už je medzi platbami")))
          return false;
        //
        if (sumaDokladu.signum() < 1)
          return TngSwing.msgWarning(Nat.nox("Coop bonus môže byť použitý len v doklade s kladnou sumou"));
        //
        BigDecimal zostatok = zostatokPrecise;
        // Positive typed cash counts as already paid. Example: remainder 12 with 12 typed gives 0,
        // so the already-paid warning is shown.
        BigDecimal prijataHotovost = jPrijataHotovost.getBigDecimal();
        //
        if (prijataHotovost.signum() > 0)
          zostatok = zostatok.subtract(prijataHotovost);
        //
        if (zostatok.signum() < 1)
          return TngSwing.msgWarning(Nat.x("Nákup už je uhradený"));
        //
        if (! Coop.addPlatbaCoopBonusWithWait(platbyInPanel,coopBonusPlatbaDef,barcode,sumaDokladu,zostatok,voucher))
          return false;
        //
        refreshAndRecalc(Integer.MAX_VALUE);
        // addPlatbaCoopBonusWithWait receives platbyInPanel and adds the row itself; the panel
        // only refreshes.
        return true;
      }
      else
      if (Coop.isDcardCode(barcode))
      {
        // Same checks as the bonus branch. Then the card is queried, the dialog fills the new
        // payment capped by the remainder, and only a confirmed payment is added.
        if (! Coop.isBonusEnabled())
          return TngSwing.msgWarning(Nat.nox("Coop Bonus server nie je povolený"));
        //
        if (coopDkartaPlatbaDef == null)
          return TngSwing.msgWarning(Nat.x("Druh platby Coop darčeková karta nie je povolený"));
        //
        if (warningIfPlatbaExists(Coop.findFirstPlatbaDcardCode(platbyInPanel,barcode),
          Nat.x("Táto darčeková karta už je medzi platbami")))
          return false;
        //
        if (sumaDokladu.signum() < 1)
          return TngSwing.msgWarning(Nat.x("Darčeková karta môže byť použitá len v doklade s kladnou sumou"));
        //
        BigDecimal zostatok = zostatokPrecise;
        // Remainder is computed as in the bonus branch, with positive typed cash counted as paid.
        BigDecimal prijataHotovost = jPrijataHotovost.getBigDecimal();
        //
        if (prijataHotovost.signum() > 0)
          zostatok = zostatok.subtract(prijataHotovost);
        //
        if (zostatok.signum() < 1)
          return TngSwing.msgWarning(Nat.x("Nákup už je uhradený"));
        //
        CoopDcardPay dcardpay = Coop.dcardPayScannedWithWait(barcode);
        //
        if (dcardpay == null)
          return false;
        //
        VoucherPlatba vp = new VoucherPlatba(coopDkartaPlatbaDef,null);
        //
        if (! PanelPlatbaCoopDkarta.runModal(dcardpay,vp,zostatok))
          return false;
        //
        platbyInPanel.add(vp);
        //
        refreshAndRecalc(Integer.MAX_VALUE);
        // Appended at the end, like the other added rows.
        return true;
      }
      else
      if (Coop.isCardCode(barcode))
        return TngSwing.msgWarning(Nat.x("Coop kartu je potrebné naskenovať počas predaja"));
      else
        return TngSwing.msgWarning(Nat.x("Najprv je potrebné zvoliť druh platby a až potom naskenovať čiarový kód",barcode));
    }
    catch (Throwable e)
    {
      // Catches Throwable, so a failure while talking to the plugin never escapes the reader
      // callback.
      TngSwing.exceptionShow(e);
    }
    //
    return false;
	}
}
