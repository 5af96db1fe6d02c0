/*
 * Shows pending appeal messages from the local pckasalog table to the cashier, one dialog each,
 * and marks each one read after it is shown. All pending rows are read and the statement closed
 * before any dialog opens. Rows are then updated one at a time with a commit each, and the main
 * window's unread-messages status is refreshed at the end.
 */
package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Výzvy z centrály pre pokladníka (príkaz SPRAVA, uložené medzi správami s kódom VYZVA);
 * zobrazia sa pri nečinnosti, keď je prihlásený pokladník a nie je rozpracovaný predaj.
 */
public final class AppealUtilities
{
  /**
   * The message code under which appeals are stored and queried in pckasalog.
   */
  public static final String KOD_VYZVA = "VYZVA";


  private AppealUtilities()
  {
  }


  public static void onIdleAppealAndShow()
  {
    TngConnection connection = KasaShare.connectionLocal;
    // Does nothing while the local database is disconnected, nobody is logged in, or the sale
    // panel has rows, so no dialog interrupts a sale.
    if (!connection.isConnected() || KasaShare.getPokladnik().isNobody() || Kasa.getPanelPredaj().hasRows())
      return;
    List<String[]> appeals = new ArrayList<>();
    Statement st = null;
    try {
      // Orders by cas so the oldest appeal is shown first; only rows with precitane still NULL are
      // pending.
      st = connection.execStatement("SELECT xx,nazov,text FROM pckasalog WHERE kod='" + KOD_VYZVA + "' AND precitane IS NULL ORDER BY cas");
      ResultSet rs = st.getResultSet();
      while (rs.next())
        appeals.add(new String[] {rs.getString(1), rs.getString(2), TngUtilities.emptyToNull(rs.getString(3))});
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
      // On a read failure the error is only logged; nothing is shown or marked.
      return;
    } finally {
      connection.close(st);
    }
    for (String[] a : appeals) {
      TngSwing.msgInfo(a[2] == null ? a[1] : a[1] + "\n\n" + a[2]);
      // An appeal is marked read only after its dialog returns. A failed update shows an error,
      // but the loop still goes on to the next appeal.
      setReaded(connection, a[0]);
    }
    if (!appeals.isEmpty())
      Kasa.getInstance().setMessagesStatus(MessageUtilities.hasUnreaded());
  }


  /**
   * Commits each row on its own, so appeals already shown stay marked even if a later update
   * fails.
   */
  private static void setReaded(TngConnection connection, String xx)
  {
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("UPDATE pckasalog SET precitane='A' WHERE xx=?");
      st.setString(1, xx);
      connection.executeUpdate(st);
      connection.commit();
    } catch (Throwable e) {
      TngSwing.exceptionShow(new Exception(Nat.x("Chyba pri označení výzvy ako prečítanej"), e));
    } finally {
      connection.close(st);
    }
  }

}
