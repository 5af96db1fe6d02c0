/*
 * Loads one hotkey set from the local database into a flat list of Hotkey objects with their
 * commands attached. It then answers menu queries by key prefix. getChildren returns nothing until
 * loadSada has filled the list, and both methods synchronize on the instance, so a reload is never
 * seen half done.
 */
package kasa;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Sada rýchlych klávesov z lokálnej databázy (PCKASAHOTH hlavičky, PCKASAHOTR príkazy).
 * Kláves s viacznakovou skratkou je vnorený v menu so skratkou bez posledného znaku.
 */
public class Hotkeys
{
  private final List<Hotkey> hotkeys = new ArrayList<>();


  /** Načíta sadu rýchlych klávesov, chyby zobrazí */
  public synchronized void loadSada(TngConnection connection, String sada)
  {
    // Clearing first means an empty sada or any load failure leaves no hotkeys, not the previous
    // set.
    hotkeys.clear();
    if (TngUtilities.isEmpty(sada))
      return;
    PreparedStatement st = null;
    try {
      Map<String, Hotkey> byXx = new HashMap<>();
      st = connection.prepareStatement("SELECT xx,klavesy,nazov,typ,farba FROM pckasahoth WHERE sada=? ORDER BY klavesy");
      st.setString(1, sada);
      ResultSet rs = connection.executeQuery(st);
      while (rs.next()) {
        String typ = rs.getString(4);
        Object farba = rs.getObject(5);
        Hotkey h = new Hotkey(rs.getString(2), rs.getString(3), typ == null || typ.isEmpty() ? ' ' : typ.charAt(0),
            farba == null ? null : new Color(((Number)farba).intValue()));
        hotkeys.add(h);
        // Headers are indexed by xx so that command rows, which name their header through xh, can
        // be attached in the second query.
        byXx.put(rs.getString(1), h);
      }
      connection.close(st);
      st = connection.prepareStatement("SELECT xh,prikaz,hodnota FROM pckasahotr WHERE sada=? ORDER BY xh,xn");
      st.setString(1, sada);
      rs = connection.executeQuery(st);
      while (rs.next()) {
        Hotkey h = byXx.get(rs.getString(1));
        // Command rows whose header is missing are skipped, and ORDER BY xh,xn hands each key's
        // commands over in xn order.
        if (h != null)
          h.addItem(new HotkeyCommand(rs.getString(2), rs.getString(3)));
      }
      // check runs only after all commands are attached; a failure there, or a bad HotkeyCommand
      // value, discards the whole set.
      for (Hotkey h : hotkeys)
        h.check(connection);
    } catch (Throwable e) {
      hotkeys.clear();
      TngSwing.exceptionShow(new Exception(Nat.x("Chyba pri načítaní sady rýchlych klávesov %1", sada), e));
    } finally {
      connection.close(st);
    }
  }


  /** Klávesy priamo v menu s danou skratkou; pre null klávesy najvyššej úrovne */
  public synchronized List<Hotkey> getChildren(String keysMenu)
  {
    List<Hotkey> list = new ArrayList<>();
    for (Hotkey h : hotkeys) {
      String k = h.getKeys();
      // A child's keys are exactly one character longer than the menu's and start with them: menu
      // "1" has children "12" and "13" but not "123".
      if (keysMenu == null ? h.isRoot() : k.length() == keysMenu.length() + 1 && k.startsWith(keysMenu))
        list.add(h);
    }
    return list;
  }

}
