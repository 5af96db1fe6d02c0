package kasa.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import kasa.library.Nat;
import kasa.library.TngExceptionAbort;
import kasa.library.TngUtilities;

/**
 * Spoločné funkcie Swing: hlásenia používateľovi, zobrazenie chyby, centrovanie okien
 */
public final class TngSwing
{
  /** Hlavné okno programu, rodič hlásení ak nie je aktívne iné okno */
  public static JFrame mainWindow;

  private TngSwing()
  {
  }


  /**
   * Nastavenie vzhľadu a slovenských textov štandardných dialógov, volá sa pred vytvorením prvého okna
   */
  public static void initialize()
  {
    UIManager.put("swing.boldMetal", Boolean.FALSE);
    try {
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    } catch (Exception e) {
      TngUtilities.exceptionLog(e);
    }
    UIManager.put("OptionPane.yesButtonText", Nat.x("Áno"));
    UIManager.put("OptionPane.noButtonText", Nat.x("Nie"));
    UIManager.put("OptionPane.okButtonText", Nat.x("OK"));
    UIManager.put("OptionPane.cancelButtonText", Nat.x("Zrušiť"));
    ToolTipManager.sharedInstance().setInitialDelay(500);
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> exceptionShow(e));
  }


  /** Okno, nad ktorým sa zobrazí hlásenie */
  private static Component parent()
  {
    Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    return w != null ? w : mainWindow;
  }

  private static String title()
  {
    return TngUtilities.applicationTitle == null ? "" : TngUtilities.applicationTitle;
  }

  /** Zobrazenie hlásenia vo vlákne Swing, volajúci čaká na zatvorenie */
  private static int show(String text, int messageType, int optionType)
  {
    return show(title(), text, messageType, optionType);
  }

  private static int show(String title, String text, int messageType, int optionType)
  {
    if (GraphicsEnvironment.isHeadless()) {
      System.err.println(text);
      return JOptionPane.NO_OPTION;
    }
    int[] result = {JOptionPane.CLOSED_OPTION};
    Runnable r = () -> {
      TngWaitCursor.suspend(true);
      try {
        if (optionType == JOptionPane.DEFAULT_OPTION)
          JOptionPane.showMessageDialog(parent(), text, title, messageType);
        else
          result[0] = JOptionPane.showConfirmDialog(parent(), text, title, optionType, messageType);
      } finally {
        TngWaitCursor.suspend(false);
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(r);
      } catch (Exception e) {
        TngUtilities.exceptionLog(e);
      }
    }
    return result[0];
  }


  public static void msgInfo(String text)
  {
    show(text, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
  }

  /** Informácia s vlastným titulkom (napr. výstup programu) */
  public static void msgInfo(String title, String text)
  {
    show(title, text, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
  }

  /** Upozornenie, vracia vždy false (pre "return msgWarning(...)") */
  public static boolean msgWarning(String text)
  {
    show(text, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION);
    return false;
  }

  /** Chyba, vracia vždy false (pre "return msgError(...)") */
  public static boolean msgError(String text)
  {
    show(text, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
    return false;
  }

  /** Otázka Áno/Nie, vracia true pri Áno */
  public static boolean msgAsk(String text)
  {
    return show(text, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
  }


  /** Nesprávne zadaný údaj: upozorní, vracia false (pre "return msgNovalid(...)") */
  public static boolean msgNovalid(String text)
  {
    return msgNovalid(text, null);
  }

  /** Nesprávne zadaný údaj: upozorní a presunie kurzor do poľa focus */
  public static boolean msgNovalid(String text, Component focus)
  {
    msgWarning(text);
    if (focus != null)
      SwingUtilities.invokeLater(focus::requestFocusInWindow);
    return false;
  }

  /**
   * Zobrazenie chyby: TngMsgException ako upozornenie, prerušenie používateľom sa nezobrazí,
   * ostatné sa zapíšu do logu a zobrazia s možnosťou podrobností
   */
  public static void exceptionShow(Throwable e)
  {
    if (e == null || e instanceof TngExceptionAbort)
      return;
    if (!(e instanceof TngMsgException))
      TngUtilities.exceptionLog(e);
    if (GraphicsEnvironment.isHeadless()) {
      System.err.println(TngUtilities.exceptionTextExtend(e));
      return;
    }
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> exceptionDialog(e));
      return;
    }
    exceptionDialog(e);
  }

  private static void exceptionDialog(Throwable e)
  {
    if (e instanceof TngMsgException) {
      msgWarning(e.getMessage());
      return;
    }
    Object[] options = {Nat.x("OK"), Nat.x("Podrobnosti")};
    TngWaitCursor.suspend(true);
    try {
      int i = JOptionPane.showOptionDialog(parent(), TngUtilities.exceptionTextExtend(e), title(), JOptionPane.DEFAULT_OPTION,
                                           JOptionPane.ERROR_MESSAGE, null, options, options[0]);
      if (i == 1)
        textShow(Nat.x("Podrobnosti chyby"), TngUtilities.exceptionDetails(e), 800, 500, false);
    } finally {
      TngWaitCursor.suspend(false);
    }
  }


  /** Chyba pri štarte, keď ešte nemusí byť k dispozícii ani okno */
  public static void msgErrorSys(Throwable e)
  {
    TngUtilities.exceptionLog(e);
    String text = TngUtilities.exceptionTextExtend(e);
    System.err.println(text);
    if (!GraphicsEnvironment.isHeadless())
      JOptionPane.showMessageDialog(null, text, title(), JOptionPane.ERROR_MESSAGE);
  }


  /**
   * Zobrazenie dlhšieho textu v modálnom okne so scrollovaním
   * @param wrap zalamovať riadky
   */
  public static void textShow(String title, String text, int width, int height, boolean wrap)
  {
    if (GraphicsEnvironment.isHeadless()) {
      System.err.println(text);
      return;
    }
    JTextArea area = new JTextArea(text);
    area.setEditable(false);
    area.setLineWrap(wrap);
    area.setWrapStyleWord(wrap);
    area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
    area.setCaretPosition(0);
    JScrollPane scroll = new JScrollPane(area);
    scroll.setPreferredSize(new Dimension(width, height));
    JOptionPane pane = new JOptionPane(scroll, JOptionPane.PLAIN_MESSAGE);
    JDialog dlg = pane.createDialog(parent(), title);
    dlg.setResizable(true);
    dlg.setVisible(true);
    dlg.dispose();
  }


  /** Vycentrovanie okna na obrazovke */
  public static void windowCenter(Window window)
  {
    Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    Dimension d = window.getSize();
    d.width = Math.min(d.width, screen.width);
    d.height = Math.min(d.height, screen.height);
    window.setLocation(screen.x + (screen.width - d.width) / 2, screen.y + (screen.height - d.height) / 2);
  }


  /** Zmenšenie/zväčšenie obrázka do zadaného rozmeru so zachovaním pomeru strán */
  public static ImageIcon imageResize(ImageIcon icon, Dimension size)
  {
    int w = icon.getIconWidth();
    int h = icon.getIconHeight();
    if (w <= 0 || h <= 0)
      return icon;
    double scale = Math.min((double) size.width / w, (double) size.height / h);
    int nw = Math.max(1, (int) Math.round(w * scale));
    int nh = Math.max(1, (int) Math.round(h * scale));
    return new ImageIcon(icon.getImage().getScaledInstance(nw, nh, Image.SCALE_SMOOTH));
  }
}
