/*
 * Base for TCP payment terminal panels. createItems builds the field list from a default host, a
 * default port and flag bits. Static helpers read host, port and logging back for each subclass's
 * createTerminal. HANDLER is one callback object given to the terminals: it shows errors and
 * questions in Swing dialogs, prints terminal slips on the open fiscal module and saves terminal
 * documents.
 */
package kasa.panel.config;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.TerminalUtilities;
import kasa.device.Fiskal;
import kasa.device.TerminalDocument;
import kasa.device.TerminalHandler;
import kasa.library.Nat;
import kasa.library.TngPrmTree;
import kasa.library.TngUtilities;
import kasa.swing.TngMsgException;
import kasa.swing.TngSwing;

/**
 * Spoločné nastavenie platobných terminálov pripojených cez TCP: adresa, port, prípadne identifikátory, logovanie.
 * Terminál dostane obsluhu {@link #HANDLER}.
 */
abstract class PanelConfigTerminal extends PanelConfigBase
{
  /** Terminál má identifikátor aplikácie a terminálu */
  static final int IDS = 1;
  /** Terminál má kód AXAPAY (UniKasa) */
  static final int AXAPAY = 2;

  /**
   * Name under which the handler joins the fiscal module for the span of each print.
   */
  private static final String JOIN_NAME = "TERMINAL";


  protected PanelConfigTerminal(String name, String defHost, int defPort, int flags)
  {
    super(Nat.x("Platobný terminál %1", name), createItems(defHost, defPort, flags));
    setOptimalSize();
  }


  private static String[][] createItems(String defHost, int defPort, int flags)
  {
    List<String[]> items = new ArrayList<>();
    items.add(new String[]{"Host", "S", defHost, Nat.x("Adresa terminálu")});
    items.add(new String[]{"Port", "I", Integer.toString(defPort), Nat.x("Port")});
    // The flags combine by bit. IDS | AXAPAY adds both identifier fields and the AXAPAY code,
    // while 0 gives only host, port and logging.
    if ((flags & IDS) != 0) {
      items.add(new String[]{"IdAplikacie", "S", "", Nat.x("Identifikátor aplikácie")});
      items.add(new String[]{"IdTerminalu", "S", "", Nat.x("Identifikátor terminálu")});
    }
    if ((flags & AXAPAY) != 0)
      items.add(new String[]{"AxapayKod", "S", "", Nat.x("Kód AXAPAY (UniKasa)")});
    items.add(new String[]{"Logovanie", "B", "1", Nat.x("Zapisovať komunikáciu do logu")});
    return items.toArray(new String[0][]);
  }


  /** Adresa terminálu, ak nie je zadaná tak def; bez adresy chyba */
  static String getHost(TngPrmTree p, String def) throws TngMsgException
  {
    String host = TngUtilities.emptyToNull(p.getString("Host"));
    // An empty host falls back to def; the subclasses pass null, so an empty host throws.
    if (host == null)
      host = def;
    if (host == null)
      throw new TngMsgException(Nat.x("Nie je zadaná adresa platobného terminálu"));
    return host;
  }

  static int getPort(TngPrmTree p, int def)
  {
    int port = p.getInt("Port", def);
    // A zero or negative port also falls back to def.
    return port > 0 ? port : def;
  }

  static boolean isLogging(TngPrmTree p)
  {
    return p.getBoolean("Logovanie", true);
  }


  /**
   * Obsluha terminálu programom: chyby a otázky obsluhe, tlač potvrdeniek na tlačiarni fiškálneho modulu,
   * uloženie potvrdeniek do databázy.
   */
  static final TerminalHandler HANDLER = new TerminalHandler()
  {
    @Override
    public void doError(Throwable e)
    {
      TngSwing.exceptionShow(e);
    }

    @Override
    public void doError(String error)
    {
      TngSwing.msgError(error);
    }

    @Override
    public char doAsk(String question, String[] options, String keys, long timeEnds) throws Exception
    {
      // The one-element array lets the lambda report the chosen index; -1 means nothing was
      // chosen.
      int[] choice = {-1};
      Runnable ask = () -> {
        JOptionPane pane = new JOptionPane(question, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION
            , null, options, options[0]);
        JDialog dlg = pane.createDialog(null, Nat.x("Platobný terminál"));
        // The timer closes the dialog when timeEnds passes. The delay is at least 1 ms, because a
        // deadline already past would give zero or a negative delay.
        Timer timer = new Timer((int)Math.max(1, timeEnds - System.currentTimeMillis()), e -> dlg.dispose());
        timer.setRepeats(false);
        timer.start();
        // setVisible blocks on the modal dialog until the user answers or the timer disposes it.
        dlg.setVisible(true);
        timer.stop();
        dlg.dispose();
        for (int i = 0; i < options.length; i++)
          if (options[i].equals(pane.getValue()))
            choice[0] = i;
      };
      // The dialog must run on the event dispatch thread; invokeAndWait blocks the caller until
      // the answer is known.
      if (SwingUtilities.isEventDispatchThread())
        ask.run();
      else
        SwingUtilities.invokeAndWait(ask);
      // The chosen index picks the character at the same position in keys. A timeout, a closed
      // dialog or an index past the end of keys returns char 0. With options Yes and No, keys "AN"
      // and No chosen, the result is 'N'.
      return choice[0] < 0 || choice[0] >= keys.length() ? 0 : keys.charAt(choice[0]);
    }

    @Override
    public String doPrint(String document, boolean feed)
    {
      try {
        // Asking for a feed passes flag 4 to printText; otherwise the flag is 0.
        print(document, feed ? 4 : 0);
        return null;
      } catch (Throwable e) {
        TngUtilities.exceptionLog(e);
        // Errors are logged and returned as text instead of thrown; a null result means the slip
        // was printed.
        return e.getMessage() == null ? e.toString() : e.getMessage();
      }
    }

    @Override
    public void doPrintImmediate(String document, long timeEnds) throws Exception
    {
      print(document, 4);
    }

    @Override
    public boolean noPrintPay()
    {
      return !KasaShare.config.tlacTerminalPotvrdenka;
    }

    @Override
    public void saveDocument(TerminalDocument document) throws Exception
    {
      TerminalUtilities.saveDocumentAndCommit(document);
    }

    private void print(String text, int flags) throws Exception
    {
      Fiskal fiskal = KasaShare.fiskal;
      if (fiskal == null || !fiskal.isOpened())
        throw new Exception(Nat.x("Fiškálny modul nie je otvorený"));
      // The print is bracketed by join, and finally unjoins even when printing fails.
      fiskal.join(JOIN_NAME);
      try {
        fiskal.printText(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(), text, flags);
      } finally {
        fiskal.unjoin(JOIN_NAME);
      }
    }
  };

}
