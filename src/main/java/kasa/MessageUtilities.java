/*
 * Stores program messages in PCKASALOG and reads them back for display. saveAndCommit inserts and
 * commits one message, then flags the main window and wakes the export job where needed.
 * loadMessages formats the newest entries, setReaded clears the unread state and hasUnreaded feeds
 * the messages indicator. A row is unread while precitane is null.
 */
package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import kasa.backwork.BackworkExportLog;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;

/**
 * Správy programu uložené v lokálnej databáze (tabuľka PCKASALOG).
 * Úroveň: 0 informácia, 1 upozornenie, 2 chyba.
 */
public final class MessageUtilities
{
  /**
   * Limit on lines returned by loadMessages; older messages beyond it are not read.
   */
  private static final int MAX_LOADED = 1000;

  private MessageUtilities()
  {
  }


  /**
   * Uloží správu a potvrdí transakciu. Chyba sa len zapíše do logu.
   * @param export true: správa sa odošle na centrálu
   */
  public static void saveAndCommit(String kod, int uroven, String nazov, String text, boolean export)
  {
    saveAndCommit(KasaShare.connectionLocal, kod, uroven, nazov, text, export);
  }


  /** To isté v danom spojení (práce na pozadí majú vlastné spojenie) */
  static void saveAndCommit(TngConnection connection, String kod, int uroven, String nazov, String text, boolean export)
  {
    // Without a live connection the message is dropped silently.
    if (connection == null || !connection.isConnected())
      return;
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("INSERT INTO pckasalog(xx,cas,kod,uroven,nazov,text,kasa,pokladnik,exportovane) VALUES(?,SYSDATE,?,?,?,?,?,?,?)");
      st.setString(1, TngConnection.getNewXx());
      st.setString(2, kod);
      st.setInt(3, uroven);
      // Name and text are cut to 250 and 4000 characters before the insert.
      st.setString(4, TngUtilities.strTruncate(nazov, 250));
      st.setString(5, TngUtilities.strTruncate(text, 4000));
      st.setString(6, KasaShare.config.kasaKod);
      st.setString(7, KasaShare.getPokladnik().login);
      // Messages meant for export get a null flag; all others are stored with 'L'.
      st.setString(8, export ? null : "L");
      connection.executeUpdate(st);
      connection.commit();
    } catch (Throwable e) {
      // On failure the insert is rolled back and the method returns, so neither the status flag
      // nor the export wakeup happens.
      connection.rollback();
      TngUtilities.exceptionLog(e);
      return;
    } finally {
      connection.close(st);
    }
    // Only warnings and errors light the messages status, and the update is posted to the Swing
    // event thread because this may run on a background connection.
    if (uroven > 0 && Kasa.getInstance() != null)
      SwingUtilities.invokeLater(() -> Kasa.getInstance().setMessagesStatus(true));
    if (export)
      BackworkExportLog.wakeup();
  }


  /** Posledné správy (najnovšie prvé), jeden riadok na správu */
  public static List<String> loadMessages() throws Exception
  {
    TngConnection connection = KasaShare.connectionLocal;
    List<String> lines = new ArrayList<>();
    String[] urovne = {Nat.x("Info"), Nat.x("Upozornenie"), Nat.x("Chyba")};
    Statement st = null;
    try {
      st = connection.execStatement("SELECT cas,uroven,nazov,text,precitane FROM pckasalog ORDER BY cas DESC");
      ResultSet rs = st.getResultSet();
      // Testing the size after each rs.next() stops the loop once MAX_LOADED lines are collected.
      while (rs.next() && lines.size() < MAX_LOADED) {
        // The level is clamped to 0..2, so a stored 5 shows as Chyba and -1 as Info.
        int uroven = Math.max(0, Math.min(2, rs.getInt(2)));
        String text = TngUtilities.emptyToNull(rs.getString(4));
        // Unread rows get a leading "* ", and newlines in the text become spaces so that each
        // message stays on one line.
        lines.add((rs.getString(5) == null ? "* " : "  ") + TngUtilities.dateTimeToStr(rs.getTimestamp(1))
            + "  " + urovne[uroven] + ": " + rs.getString(3) + (text == null ? "" : " - " + text.replace('\n', ' ')));
      }
    } finally {
      connection.close(st);
    }
    return lines;
  }


  /** Označí všetky správy ako prečítané */
  public static void setReaded() throws Exception
  {
    TngConnection connection = KasaShare.connectionLocal;
    // Only unread rows change, and the status indicator is cleared after the commit.
    connection.exec("UPDATE pckasalog SET precitane='A' WHERE precitane IS NULL");
    connection.commit();
    if (Kasa.getInstance() != null)
      Kasa.getInstance().setMessagesStatus(false);
  }


  /** Či existuje neprečítané upozornenie alebo chyba */
  public static boolean hasUnreaded()
  {
    TngConnection connection = KasaShare.connectionLocal;
    if (connection == null || !connection.isConnected())
      return false;
    try {
      // Informational messages (level 0) never count; a query error is logged and reported as
      // nothing unread.
      return connection.queryInt("SELECT COUNT(*) FROM pckasalog WHERE precitane IS NULL AND uroven>0") > 0;
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
      return false;
    }
  }

}
