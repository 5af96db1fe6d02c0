/*
 * Runs the full-screen main window of a point-of-sale program. main takes the screen size, lets
 * WIDTH, HEIGHT and DELAY arguments override it, builds the frame, migrates data, optionally waits
 * through a delayed-start dialog and then shows the window. A header holds an info row (clock,
 * status indicators, cashier name) and a row of menu buttons; a button either switches a card in
 * the desktop panel or runs an action. After the first show, a one-second Swing timer refreshes
 * the clock and indicators, drives automatic logout and, once the user has been idle for 8
 * seconds, runs one of five idle jobs in rotation. The cashier kept in KasaShare decides which
 * buttons are enabled, and a static instance gives other code access to the window and its sales
 * panel.
 */
package kasa;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import kasa.akcie.AkcieNCache;
import kasa.backwork.BackworkOrders;
import kasa.backwork.Backworks;
import kasa.library.Nat;
import kasa.library.TngActivity;
import kasa.library.TngUtilities;
import kasa.panel.PanelBackworks;
import kasa.panel.PanelHeader;
import kasa.panel.PanelLogin;
import kasa.panel.PanelMessageViewer;
import kasa.panel.PanelMsgDelay;
import kasa.panel.table.PanelCennikSelect;
import kasa.panel.tools.ToolsPanelNastavenia;
import kasa.panel.tools.ToolsPanelOPrograme;
import kasa.panel.tools.ToolsPanelPayTerminal;
import kasa.panel.tools.ToolsPanelPokladna;
import kasa.panel.tools.ToolsPanelPredaj;
import kasa.panel.tools.ToolsPanelPrehlady;
import kasa.plugin.Food;
import kasa.swing.Glass;
import kasa.swing.Icons;
import kasa.swing.MouseListenerClickSingle;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.button.ToolsButtonMenu;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngPicture;
import kasa.swing.status.StatusBullet;
import kasa.swing.status.StatusDelay;

public class Kasa extends JFrame {

	private final PanelHeader jPanelHeader = new PanelHeader();
	/**
	 * Bullet whose colour timerTick sets from the background works state each second.
	 */
	private final StatusBullet jStatusBackworks = new StatusBullet();
	/**
	 * Shows progress toward automatic logout; autoLogout fills it during the warning period.
	 */
	private final StatusDelay jStatusLogout = new StatusDelay();

	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	private final GridBagLayout gridBagLayout2 = new GridBagLayout();
	private final GridBagLayout gridBagLayout3 = new GridBagLayout();
	private final GridBagLayout gridBagLayout4 = new GridBagLayout();
	private final CardLayout cardLayout1 = new CardLayout();
	private final JPanel jPanelMain = new JPanel();
	private final JPanel jPanelTools = new JPanel();
	private final JPanel jPanelInfo = new JPanel();
	private final JPanel jPanelDesktop = new JPanel();

	private final ToolsButtonMenu jPredaj = new ToolsButtonMenu();
	private final ToolsButtonMenu jKontrola = new ToolsButtonMenu();
	private final ToolsButtonMenu jPokladna = new ToolsButtonMenu();
	private final ToolsButtonMenu jPrehlady = new ToolsButtonMenu();
	private final ToolsButtonMenu jPayTerminal = new ToolsButtonMenu();
	private final ToolsButtonMenu jLogin = new ToolsButtonMenu();
	private final ToolsButtonMenu jNastavenie = new ToolsButtonMenu();
	private final ToolsButtonMenu jPomoc = new ToolsButtonMenu();
	private final ToolsButtonMenu jKoniec = new ToolsButtonMenu();

	private final TngPicture jLogo = new TngPicture();
	private final TngLabel jDatumCas = new TngLabel();
	private final TngLabel jStatusMessages = new TngLabel();
	private final TngLabel jStatusOrders = new TngLabel();
	private final TngLabel jPokladnik = new TngLabel();

	private final ToolsPanelPredaj jPanelPredaj = new ToolsPanelPredaj();
	private final ToolsPanelPokladna jPanelPokladna = new ToolsPanelPokladna();
	private final ToolsPanelPrehlady jPanelPehlady = new ToolsPanelPrehlady();
	private final ToolsPanelPayTerminal jPanelTerminal = new ToolsPanelPayTerminal();
	private final ToolsPanelNastavenia jPanelNastavenie = new ToolsPanelNastavenia();
	private final ToolsPanelOPrograme jPanelPomoc = new ToolsPanelOPrograme();

	/**
	 * Created without a listener, so no tick happens until afterShow attaches timerTick and starts
	 * it.
	 */
	private final Timer mainTimer = new Timer(1000, null);
	/**
	 * selectButton walks this list to keep exactly one button highlighted, so every header button
	 * must be added here.
	 */
	private final ArrayList<ToolsButtonMenu> menuButtons = new ArrayList<ToolsButtonMenu>();

	public static void main(String[] args) {
		try {
			// Default size, which getCommandArguments may override with WIDTH and HEIGHT.
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			Design.width = screen.width;
			Design.height = screen.height;
			TngUtilities.applicationTitle = "PC Kasa";
			TngUtilities.applicationFull = AppInfo.APPLICATION_FULL;
			TngUtilities.applicationIcon = Icons.getIcon("tangram.png").getImage();
			TngUtilities.applicationArgs = args;

			// A false result stops startup before any window is built.
			if (!getCommandArguments()) {
				return;
			}
			// These run before the constructor because jbInit reads Design.width, Design.height
			// and Design.isScreenSmall.
			TngSwing.initialize();
			Design.changeVariantSize();
			kasaInstance = new Kasa();
			TngSwing.mainWindow = kasaInstance;
			TngSwing.windowCenter(kasaInstance);

			// Migration runs before the delay dialog; if the user declines the delayed start, the
			// program exits without showing the window.
			Archiver.migrate();
			if (!startDelayInfo(startDelay)) {
				System.exit(0);
			}
			kasaInstance.setVisible(true);
		} catch (Throwable e) {
			TngSwing.msgErrorSys(e);
			// Exits explicitly because a live Swing thread would otherwise keep the JVM running
			// after the error dialog.
			System.exit(0); //stop Swing tread
		}
	}
	/**
	 * -1 means no delayed start; getCommandArguments replaces it with the DELAY argument.
	 */
	private static int startDelay = -1;

	private static boolean getCommandArguments() {
		// Each value falls back to its current one, so with no WIDTH argument the screen width is
		// kept.
		Design.width = TngUtilities.getArgumentInteger("WIDTH", Design.width);
		Design.height = TngUtilities.getArgumentInteger("HEIGHT", Design.height);
		startDelay = TngUtilities.getArgumentInteger("DELAY", -1);
		return true;
	}

	/**
	 * A delay of zero or less skips the dialog and continues; otherwise the modal countdown's
	 * answer decides whether startup continues.
	 */
	private static boolean startDelayInfo(int startDelay) {
		if (startDelay <= 0) {
			return true;
		}
		return PanelMsgDelay.runModalAsk(TngUtilities.applicationTitle, Nat.x("Odložený štart programu"), startDelay);
	}

	public Kasa() throws Exception {
		jbInit();
	}

	/**
	 * Toggles the Glass pane installed in jbInit.
	 */
	public void setGlassPaneVisible(boolean visible) {
		Component glass = getGlassPane();
		glass.setVisible(visible);
	}

	/**
	 * Builds an undecorated window of fixed size, wires listeners, buttons and layouts, and ends
	 * with beforeShow so the window first appears on the help card with tools disabled.
	 */
	private void jbInit() throws Exception {
		setTitle(AppInfo.APPLICATION_VERSION);
		this.setIconImage(TngUtilities.applicationIcon);
		this.setUndecorated(true);   //Fullscreen
		this.setResizable(false);    //Fullscreen
		this.setSize(Design.width, Design.height);   //Fullscreen
		// Closing is routed to windowClosing and exitWithAskes, which may refuse to quit.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setGlassPane(new Glass());

		// The first show event triggers afterShow, which starts the timer and the login.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				this_componentShown();
			}
		});
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				this_windowClosing();
			}
			@Override
			public void windowActivated(WindowEvent e) {
				this_windowActivated(e);
			}
		});

		jPanelMain.setLayout(gridBagLayout1);
		jPanelMain.setBackground(Color.WHITE);
		jPanelHeader.setLayout(gridBagLayout4);
		jPanelTools.setLayout(gridBagLayout2);
		jPanelTools.setOpaque(false);
		jPanelInfo.setLayout(gridBagLayout3);
		jPanelInfo.setOpaque(false);
		jPanelDesktop.setLayout(cardLayout1);
		jPanelDesktop.setOpaque(false);

		// F4 opens Pokladna while Alt+F4 is bound to Koniec; only the modifier tells them apart.
		jPredaj.setHitKey(KeyEvent.VK_F2);
		jKontrola.setHitKey(KeyEvent.VK_F6);
		jPokladna.setHitKey(KeyEvent.VK_F4);
		jPrehlady.setHitKey(KeyEvent.VK_F3);
		jPayTerminal.setHitKey(KeyEvent.VK_F5);
		jLogin.setHitKey(KeyEvent.VK_F11);
		jNastavenie.setHitKey(KeyEvent.VK_F7);
		jPomoc.setHitKey(KeyEvent.VK_F1);
		jKoniec.setHitKey(KeyEvent.VK_F4, KeyEvent.ALT_MASK);

		jLogin.setText(Nat.x("Prihlásenie"));
		jLogin.addActionListener(e -> jLogin_actionPerformed());
		jLogin.setIcon(Icons.getIcon("icon_odhlasenie.png"));
		jPredaj.setText(Nat.x("Predaj"));
		jPredaj.addActionListener(e -> jPredaj_actionPerformed());
		jPredaj.setIcon(Icons.getIcon("icon_predaj.png"));
		jPrehlady.setText(Nat.x("Prehľady"));
		jPrehlady.addActionListener(e -> jPrehlady_actionPerformed());
		jPrehlady.setIcon(Icons.getIcon("icon_prehlady.png"));
		jPayTerminal.setText(Nat.x("Terminál"));
		jPayTerminal.addActionListener(e -> jTerminal_actionPerformed());
		jPayTerminal.setIcon(Icons.getIcon("icon_terminal.png"));
		jKontrola.setText(Nat.x("Kontrola ceny"));
		jKontrola.addActionListener(e -> jKontrola_actionPerformed());
		jKontrola.setIcon(Icons.getIcon("icon_kontrola_ceny.png"));
		jPokladna.setText(Nat.x("Pokladňa"));
		jPokladna.addActionListener(e -> jPokladna_actionPerformed());
		jPokladna.setIcon(Icons.getIcon("icon_pokladna.png"));
		jNastavenie.setText(Nat.x("Nastavenie"));
		jNastavenie.addActionListener(e -> jNastavenie_actionPerformed());
		jNastavenie.setIcon(Icons.getIcon("icon_nastavenie.png"));
		jKoniec.setText(Nat.x("Koniec"));
		jKoniec.addActionListener(e -> jKoniec_actionPerformed());
		jKoniec.setIcon(Icons.getIcon("icon_koniec.png"));
		jPomoc.setText(Nat.x("Pomoc"));
		jPomoc.addActionListener(e -> jPomoc_actionPerformed());
		jPomoc.setIcon(Icons.getIcon("icon_pomoc.png"));

		// Single clicks on the status indicators open their dialogs or the sales card.
		jStatusBackworks.addMouseListener(new MouseListenerClickSingle(this::jStatusBackworks_clicked));
	jStatusMessages.addMouseListener(new MouseListenerClickSingle(this::jStatusMessage_clicked));
		jStatusOrders.addMouseListener(new MouseListenerClickSingle(this::jStatusOrders_clicked));

		jLogo.setGrow(false);
		jLogo.setHorizontalAlignment(SwingConstants.LEFT);
		jLogo.setVerticalAlignment(SwingConstants.CENTER);
		jLogo.setImage(Icons.getIcon("logo_screen.png"));
		// The logo is hidden on small screens to leave width for the info row and buttons.
		if (Design.isScreenSmall()) {
			jLogo.setVisible(false);
		}

		jDatumCas.setText(Design.actualDayAndTime(new Date()));
		jDatumCas.changeFontAbsolute(Font.BOLD, 16);
		jDatumCas.setForeground(Design.COLOR_INFOBAR_TEXT);
		jDatumCas.setHorizontalAlignment(SwingConstants.LEFT);

		// Starts with the no-messages icon; setMessagesStatus changes it after the config is
		// loaded.
		jStatusMessages.setIcon(iconBarMessagesNone);

		// Stays hidden until setOrdersStatus finds feature 40 allowed.
		jStatusOrders.setVisible(false);
		jStatusOrders.setText(null);
		jStatusOrders.changeFontAbsolute(Font.BOLD, 16);
		jStatusOrders.setForeground(Design.COLOR_INFOBAR_TEXT);
		jStatusOrders.setHorizontalAlignment(SwingConstants.LEFT);
		jStatusOrders.setIconTextGap(0);

		jPokladnik.setText(Design.pokladnikNone());
		jPokladnik.changeFontAbsolute(Font.BOLD, 16);
		jPokladnik.setForeground(Design.COLOR_INFOBAR_TEXT);

		jStatusBackworks.setColor(Design.COLOR_BACKWORKS_UNKNOWN);
		jStatusLogout.setColor(Design.COLOR_LOGOUT);

		menuButtons.add(jPredaj);
		menuButtons.add(jKontrola);
		menuButtons.add(jPokladna);
		menuButtons.add(jPrehlady);
		menuButtons.add(jPayTerminal);
		menuButtons.add(jPomoc);
		menuButtons.add(jLogin);
		menuButtons.add(jNastavenie);
		menuButtons.add(jKoniec);

		// A null card name marks a button that runs an action without switching cards;
		// activateCard then only highlights it.
		jPredaj.setCardName("PREDAJ");
		jPokladna.setCardName("POKLADNA");
		jPrehlady.setCardName("PREHLADY");
		jPayTerminal.setCardName("TERMINAL");
		jNastavenie.setCardName("NASTAVENIE");
		jPomoc.setCardName("POMOC");
		jKontrola.setCardName(null);
		jLogin.setCardName(null);
		jKoniec.setCardName(null);

		// Cards are keyed by the same names as the buttons, so a button's name must match its card
		// here.
		jPanelDesktop.add(jPanelPomoc, jPomoc.getCardName());
		jPanelDesktop.add(jPanelPredaj, jPredaj.getCardName());
		jPanelDesktop.add(jPanelPokladna, jPokladna.getCardName());
		jPanelDesktop.add(jPanelPehlady, jPrehlady.getCardName());
		jPanelDesktop.add(jPanelTerminal, jPayTerminal.getCardName());
		jPanelDesktop.add(jPanelNastavenie, jNastavenie.getCardName());

		// Info row columns 0 to 5; only the cashier label has weight 1.0, so it takes all spare
		// width.
		jPanelInfo.add(jDatumCas, new GridBagConstraints(0, 0, 1, 1, 0, 0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		jPanelInfo.add(jStatusBackworks, new GridBagConstraints(1, 0, 1, 1, 0, 0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 14, 0, 0), 6, 6));
		jPanelInfo.add(jStatusMessages, new GridBagConstraints(2, 0, 1, 1, 0, 0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 14, 0, 0), 0, 0));
		jPanelInfo.add(jStatusOrders, new GridBagConstraints(3, 0, 1, 1, 0, 0,
		GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 14, 0, 0), 0, 0));
		jPanelInfo.add(jStatusLogout, new GridBagConstraints(4, 0, 1, 1, 0, 0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 14, 0, 0), 6, 6));
		jPanelInfo.add(jPokladnik, new GridBagConstraints(5, 0, 1, 1, 1.0, 0,
		GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 14, 0, 0), 0, 0));

		// Every button has weight 1.0 and shares the width equally; the last one has no right gap.
		jPanelTools.add(jPredaj, new GridBagConstraints(0, 0, 1, 1, 1.0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 2), 0, 0));
		jPanelTools.add(jKontrola, new GridBagConstraints(1, 0, 1, 1, 1.0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 2), 0, 0));
		jPanelTools.add(jPokladna, new GridBagConstraints(2, 0, 1, 1, 1.0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 2), 0, 0));
		jPanelTools.add(jPrehlady, new GridBagConstraints(3, 0, 1, 1, 1.0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 2), 0, 0));
		jPanelTools.add(jPayTerminal, new GridBagConstraints(4, 0, 1, 1, 1.0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 2), 0, 0));
		jPanelTools.add(jPomoc, new GridBagConstraints(5, 0, 1, 1, 1.0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 2), 0, 0));
		jPanelTools.add(jNastavenie, new GridBagConstraints(6, 0, 1, 1, 1.0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 2), 0, 0));
		jPanelTools.add(jLogin, new GridBagConstraints(7, 0, 1, 1, 1.0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 2), 0, 0));
		jPanelTools.add(jKoniec, new GridBagConstraints(8, 0, 1, 1, 1.0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// The logo spans both rows on the left, with the info row above the button row to its
		// right.
		jPanelHeader.add(jLogo, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 10), 0, 0));
		jPanelHeader.add(jPanelInfo, new GridBagConstraints(1, 0, 1, 1, 0, 0,
		GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 6), 0, 0));
		jPanelHeader.add(jPanelTools, new GridBagConstraints(1, 1, 1, 1, 0, 0,
		GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

		// The header keeps its height and the desktop takes the remaining space in both
		// directions.
		jPanelMain.add(jPanelHeader, new GridBagConstraints(0, 0, 1, 1, 1.0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanelMain.add(jPanelDesktop, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		this.add(jPanelMain);

		beforeShow();
	}

	private void this_componentShown() {
		afterShow();
	}

	/**
	 * Leaves Nastavenie, Pomoc and Koniec usable before anyone logs in, because
	 * setToolsMenuEnabled does not touch them.
	 */
	private void beforeShow() {
		jPokladnik.setText(" ");
		activateCard(jPomoc);
		setToolsMenuEnabled(false);
	}

	/**
	 * Runs once the window is visible, so dialogs from loading or login have a parent on screen;
	 * any failure is shown, and the finally block always clears the wait cursor.
	 */
	private void afterShow() {
		try {
			TngWaitCursor.setOn();
			// The listener is attached here rather than in the constructor, so ticks begin only
			// after the window is shown.
			mainTimer.addActionListener(e1 -> timerTick());
			mainTimer.start();

			if (Nat.getError() != null) {
				TngSwing.exceptionShow(Nat.getError());
			}
			jPanelPredaj.initialize();
	jPanelPredaj.jPredajLayout.loadMeasures(jPanelPredaj);
			TngActivity.open();

			// Loads shared state before login, which needs the local connection and the config.
			KasaShare.loadAll();

			login();
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		} finally {
			TngWaitCursor.setOff();
		}
	}

	/**
	 * Reloads the config and refreshes every part that depends on it: price cache, sales panel,
	 * messages icon, order polling and button visibility. Prehlady and Kontrola are hidden when
	 * Food.isKosikVydajAny is true, and Terminal appears only when KasaShare.terminal is set.
	 */
	public void configChanged(boolean reloadParams) {
		KasaShare.loadOnlyConfig(reloadParams);
		KasaUtilities.checkConfig();

		AkcieNCache.unload();
		Rvms.load();
		jPanelPredaj.configChanged();
		setMessagesStatus(MessageUtilities.hasUnreaded());
		repauseBackworkOrders();

		boolean visible = !Food.isKosikVydajAny();
		jPrehlady.setVisible(visible);
		jKontrola.setVisible(visible);

		jPayTerminal.setVisible(KasaShare.terminal != null);

		jLogin.setEnabled(canLoginOrLogout());
	}
	/**
	 * One Date is reused on every tick instead of a new one each second.
	 */
	private final Date fastDate = new Date();

	/**
	 * Runs every second on the Swing thread. Without a loaded config it only updates the clock and
	 * greys the bullet. Otherwise it also updates the indicators and auto logout, and queues an
	 * idle job once at least 8 seconds have passed since the last activity: 5 seconds returns
	 * early, while 8 queues idleWork. An exception stops the timer, so the same error dialog does
	 * not come back every second.
	 */
	private void timerTick() {
		//Swing Thread
		try {
			fastDate.setTime(System.currentTimeMillis());
			jDatumCas.setText(Design.actualDayAndTime(fastDate));
			if (!KasaShare.isConfigLoaded()) {
				jStatusBackworks.setColor(Design.COLOR_BACKWORKS_UNKNOWN);
				return;
			}

			boolean error = Backworks.getInstance().isErrorRunningWorks();
			jStatusBackworks.setColor(error ? Design.COLOR_BACKWORKS_ERROR : Design.COLOR_BACKWORKS_OK);

			setOrdersStatus();
			autoLogout();
			if (TngActivity.secondsFromLast() < 8) {
				return;
			}
			// Queued so the idle job runs after the current timer event has finished.
			SwingUtilities.invokeLater(this::idleWork);
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
			mainTimer.stop();
		}
	}

	/**
	 * Guards against re-entry, for example when a job opens a modal dialog whose event loop lets
	 * another tick queue idleWork.
	 */
	private boolean inIdleWork = false;
	/**
	 * Index from 0 to 4 of the idle job that runs next.
	 */
	private int onIdleWork = 0;

	/**
	 * Runs one job per call and then advances the index; after index 4 the index becomes 5 and
	 * wraps to 0. A job that throws skips the increment, so the same job runs again on the next
	 * idle call.
	 */
	private void idleWork() {
		//Swing Thread
		if (inIdleWork) {
			return;
		}
		// Idle jobs wait while a worker window is active.
		if (WindowWorker.isAnyActive()) {
			return;
		}
		try {
			inIdleWork = true;
			if (onIdleWork == 0) {
				AppealUtilities.onIdleAppealAndShow();
			} else if (onIdleWork == 1) {
				UpdateUtilities.onIdleUpdateByCentralaAndRestart();
			} else if (onIdleWork == 2) {
				ImportUtilities.onIdleImportData();
			} else if (onIdleWork == 3) {
				KasaUtilities.onIdleActualizeTime();
			} else if (onIdleWork == 4) {
				KasaUtilities.onIdleDeleteOldLogs();
			}

			onIdleWork++;
			if (onIdleWork > 4) {
				onIdleWork = 0;
			}
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		} finally {
			inIdleWork = false;
		}
	}

	/**
	 * Auto logout applies only when logoutAuto is positive, no dialog or worker window is active,
	 * some cashier is logged in and the current sale has no rows.
	 */
	private boolean canAutoLogout() {    //var vyvolaný priamo na Swing vlákne
		if (KasaShare.config.logoutAuto <= 0) {
			return false;
		}
		if (WindowDialog.isAnyActive()) {
			return false;
		}
		if (WindowWorker.isAnyActive()) {
			return false;
		}
		if (!KasaShare.getPokladnik().isSomebody()) {
			return false;
		}
		if (jPanelPredaj.hasRows()) {
			return false;
		}
		return true;
	}

	/**
	 * Compares idle seconds x with logoutAuto. Past the limit it queues a relogin; within the last
	 * logoutAutoWarning seconds it shows progress. For example, with logoutAuto 120 and warning 30
	 * the threshold is 90, so x = 105 gives (105 - 90) / 30 = 0.5. If warning is at least
	 * logoutAuto, the threshold is 0 or less and no progress is shown.
	 */
	private void autoLogout() {
		if (!canAutoLogout()) {
			jStatusLogout.setProgressNone();
			return;
		}
		int x = TngActivity.secondsFromLast();
		if (x > KasaShare.config.logoutAuto) {
			// Resets activity so the following ticks do not queue another relogin while this one
			// is pending.
			TngActivity.reset();
			Runnable r = () -> {
				// Checked again when the runnable runs, because a sale or dialog may have started
				// in between.
				if (canAutoLogout()) {
					relogin();
				}
			};
			SwingUtilities.invokeLater(r);
			return;
		}
		int threshold = KasaShare.config.logoutAuto - KasaShare.config.logoutAutoWarning;
		if (threshold > 0 && x > threshold) {
			jStatusLogout.setProgress((float) (x - threshold) / KasaShare.config.logoutAutoWarning);
		} else {
			jStatusLogout.setProgressNone();
		}
	}

	private void this_windowClosing() {
		exitWithAskes();
	}

	/**
	 * Remembers the active card and highlights Koniec, which has no card. An open sale blocks
	 * exit. With a live local connection the PRAVO_KONIEC right must be granted. If the user
	 * declines, the sales card or the previous card comes back.
	 */
	private void exitWithAskes() {
		ToolsButtonMenu oldMenu = menuActive;
		activateCard(jKoniec);

		if (jPanelPredaj.hasRows()) {
			TngSwing.msgWarning(Nat.x("Ukončiť prácu s programom je možné až po ukončení rozpracovaného predaja"));
			activateCard(jPredaj);
			return;
		}
		if (KasaShare.connectionLocal.isConnected() && !KasaShare.getAccess(Pokladnik.PRAVO_KONIEC)) {
			return;
		}

		String h = Nat.x("Naozaj si želáte ukončiť prácu s programom?");
		if (jPanelPredaj.hasRows()) {
			h = Nat.x("Rozpracovaný predaj ešte nebol ukončený.") + "\n" + h;
		}
		if (!TngSwing.msgAsk(h)) {
			if (jPanelPredaj.hasRows()) {
				activateCard(jPredaj);
			} else {
				activateCard(oldMenu);
			}
			return;
		}
		// Stops the timer and closes activity and shared resources before the JVM exits.
		closeAllBeforeExit();
		System.exit(0);
	}

	public void closeAllBeforeExit() {
		mainTimer.stop();
		TngActivity.close();
		KasaShare.closeAllBeforeExit();
	}

	/**
	 * In LOGIN_MODE_NEVER an anonymous cashier is kept; otherwise the cashier becomes nobody, the
	 * help card is shown and the login button is highlighted.
	 */
	public void logout() {
		if (KasaShare.config.loginMode == Config.LOGIN_MODE_NEVER && KasaShare.getPokladnik().isAnybody()) {
			return;
		}
		KasaShare.setPokladnik(Pokladnik.None());
		activateCard(jPomoc);
		selectButton(jLogin);
		logginChanged();
	}

	/**
	 * Always logs out first. Without a local connection it stays on the help card. A login mode
	 * other than NEVER asks through a modal dialog, where null means cancelled and the user stays
	 * logged out. NEVER sets an anonymous cashier. A cashier with the PRAVO_PREDAJ right lands on
	 * the sales card with a new voucher.
	 */
	public void login() {
		logout();
		if (!KasaShare.connectionLocal.isConnected()) {
			activateCard(jPomoc);
			return;
		}

		if (KasaShare.config.loginMode != Config.LOGIN_MODE_NEVER) {
			try {
				Pokladnik p = PanelLogin.runModal();
				if (p == null) {
					activateCard(jPomoc);
					return;
				}
				KasaShare.setPokladnik(p);
			} catch (Throwable e) {
				TngSwing.exceptionShow(e);
				activateCard(jPomoc);
				return;
			}
		} else {
			KasaShare.setPokladnik(Pokladnik.Anybody());
		}

		logginChanged();
		if (KasaShare.hasAccess(Pokladnik.PRAVO_PREDAJ)) {
			activateCard(jPredaj);
			jPanelPredaj.voucherNew();
		} else {
			activateCard(jPomoc);
		}
	}

	/**
	 * An anonymous cashier shows no name. Nobody disables the tools and labels the button as
	 * login. The final lines then narrow jLogin and jPredaj by connection and rights, overriding
	 * setToolsMenuEnabled(true).
	 */
	private void logginChanged() {
		Pokladnik p = KasaShare.getPokladnik();
		jPokladnik.setText( p.isAnybody() ? null : p.getNameOrLogin());
		if (p.isNobody()) {
			jLogin.setText(Nat.x("Prihlásenie"));
			setToolsMenuEnabled(false);
		} else {
			jLogin.setText(Nat.x("Odhlásenie"));
			setToolsMenuEnabled(true);
		}
		jLogin.setEnabled(canLoginOrLogout());
		jPredaj.setEnabled(KasaShare.hasAccess(Pokladnik.PRAVO_PREDAJ));
	}

	/**
	 * No connection blocks both actions; with nobody logged in, login is always possible.
	 */
	private boolean canLoginOrLogout() {
		if (!KasaShare.connectionLocal.isConnected()) {
			return false;
		}
		if (KasaShare.getPokladnik().isNobody()) {
			return true;
		}
		return !KasaShare.getPokladnik().isAnybody() || KasaShare.config.loginMode != Config.LOGIN_MODE_NEVER;  //V režime 2 sa anonymný pokladník nedá odhlásiť.
	}

	/**
	 * Used by the login button and by auto logout; an unfinished sale blocks the switch and brings
	 * the sales card back.
	 */
	public void relogin() {
		selectButton(jLogin);
		if (jPanelPredaj.hasRows()) {
			TngSwing.msgWarning(Nat.x("Nie je možné odhlásiť pokladníka, rozpracovaný predaj ešte nebol ukončený"));
			activateCard(jPredaj);
			return;
		}
		login();
	}

	/**
	 * Kontrola has no card, so the card that was active before is restored after the modal price
	 * check closes.
	 */
	private void jKontrola_actionPerformed() {
		ToolsButtonMenu oldMenu = menuActive;
		activateCard(jKontrola);

		PanelCennikSelect.runModal(KasaShare.connectionLocal, Nat.x("Kontrola cien tovarov a služieb"), false, true, true,
		KasaShare.config.censkup, KasaUtilities.calcDateUctAcutal(), null, null, null, null, null, null, false);

		activateCard(oldMenu);
	}

	private void jLogin_actionPerformed() {
		relogin();
	}

	private void jKoniec_actionPerformed() {
		exitWithAskes();
	}

	private void jPredaj_actionPerformed() {
		activateCard(jPredaj);
	}

	private void jPokladna_actionPerformed() {
		activateCard(jPokladna);
	}

	private void jPrehlady_actionPerformed() {
		activateCard(jPrehlady);
	}

	private void jTerminal_actionPerformed() {
		activateCard(jPayTerminal);
	}

	private void jNastavenie_actionPerformed() {
		activateCard(jNastavenie);
	}

	private void jPomoc_actionPerformed() {
		activateCard(jPomoc);
	}

	private ToolsButtonMenu menuActive;

	/**
	 * Always moves the highlight, but switches the card and menuActive only for buttons with a
	 * card name, so menuActive always refers to a button that owns a card.
	 */
	private void activateCard(ToolsButtonMenu menu) {
		selectButton(menu);
		if (menu.getCardName() != null) {
			cardLayout1.show(jPanelDesktop, menu.getCardName());
			menuActive = menu;
		}
	}

	/**
	 * Selects only the given button; a button outside menuButtons leaves every button deselected.
	 */
	private void selectButton(ToolsButtonMenu menu) {
		for (int i = 0; i < menuButtons.size(); i++) {
			ToolsButtonMenu m = menuButtons.get(i);
			m.setSelected(m == menu);
		}
	}

	/**
	 * Pomoc, Nastavenie and Koniec are not listed and stay enabled whichever way this is called.
	 */
	private void setToolsMenuEnabled(boolean b) {
		jPredaj.setEnabled(b);
		jPokladna.setEnabled(b);
		jPrehlady.setEnabled(b);
		jPayTerminal.setEnabled(b);
		jKontrola.setEnabled(b);
		jLogin.setEnabled(b);
	}

	//EVENTS

	private void this_windowActivated(WindowEvent event) {
		// A null opposite window means activation came from outside this program's windows;
		// returning from the program's own dialogs is ignored. The sales panel is notified only
		// while its card is selected.
		TngWaitCursor.windowActivated(this);
		if (event.getOppositeWindow() != null) {
			return;
		}
		if (!jPredaj.isSelected()) {
			return;
		}
		try {
			jPanelPredaj.windowActivated();
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		}
	}

	private void jStatusBackworks_clicked() {
		PanelBackworks.runModal();
	}
	/**
	 * Message icons load with the class; the order icons load lazily in setOrdersStatus.
	 */
	private static final Icon iconBarMessagesHas = Icons.getIcon("bar_messages_has.png");
	private static final Icon iconBarMessagesNone = Icons.getIcon("bar_messages_none.png");
	private static Icon iconBarOrdersHas;
	private static Icon iconBarOrdersNone;

	/**
	 * The icon is replaced only when a different one is needed.
	 */
	public void setMessagesStatus(boolean hasUnreaded) {
		Icon icon = hasUnreaded ? iconBarMessagesHas : iconBarMessagesNone;
		if (jStatusMessages.getIcon() != icon) {
			jStatusMessages.setIcon(icon);
		}
	}

	private void jStatusMessage_clicked() {
		PanelMessageViewer.runModal();
	}

	/**
	 * -1 forces the first setOrdersStatus call to draw the label.
	 */
	private int lastOrdersCount = -1;

	/**
	 * Shown only while feature 40 is allowed. The count from BackworkOrders is drawn only when it
	 * changes: Integer.MIN_VALUE gives "?", 150 gives "99+", and 0 gives "0" in light grey with
	 * the empty icon.
	 */
	private void setOrdersStatus() {
		if (KasaShare.fkeys.isAllowed(40)) {
			jStatusOrders.setVisible(true);
			int count = BackworkOrders.getCount();
			if (count == lastOrdersCount) {
				return;           //počet sa nezmenil
			}
			String h;
			if (count == Integer.MIN_VALUE) {
				h = "?";
			} else if (count > 99) {
				h = "99+";
			} else {
				h = Integer.toString(count);
			}

			if (iconBarOrdersHas == null) {   //Lazyload
				iconBarOrdersHas = Icons.getIcon("bar_orders_has.png");
				iconBarOrdersNone = Icons.getIcon("bar_orders_none.png");
			}
			Icon icon = count > 0 ? iconBarOrdersHas : iconBarOrdersNone;
			if (jStatusOrders.getIcon() != icon) {
				jStatusOrders.setIcon(icon);
			}

			jStatusOrders.setText(h);
			jStatusOrders.setForeground(count > 0 ? Design.COLOR_ORDERS_COUNT : Color.LIGHT_GRAY);
			lastOrdersCount = count;

		} else {
			jStatusOrders.setVisible(false);
		}
	}

	/**
	 * Feature 40 controls both the orders label and whether background order polling runs.
	 */
	private void repauseBackworkOrders() {
		if (KasaShare.fkeys.isAllowed(40)) {
			BackworkOrders.unpause();
		} else {
			BackworkOrders.pause();
		}
	}

	/**
	 * A cashier with the PRAVO_PREDAJ right gets the sales card with an order loaded; anyone else
	 * gets the background works dialog.
	 */
	private void jStatusOrders_clicked() {
		if (KasaShare.hasAccess(Pokladnik.PRAVO_PREDAJ)) {
			activateCard(jPredaj);
			kasaInstance.jPanelPredaj.actionObjednavkaLoad();
		} else {
			jStatusBackworks_clicked();
		}
	}

	/**
	 * Stays null until main builds the window, so the static getters below need main to have run
	 * first.
	 */
	private static Kasa kasaInstance = null;

	public static ToolsPanelPredaj getPanelPredaj() {
		return kasaInstance.jPanelPredaj;
	}

	public static boolean isPredajActive() {
		return kasaInstance.jPredaj.isSelected();
	}

	public static Kasa getInstance() {
		return kasaInstance;
	}

}
