/*
 * Loads hotkey sets from the header and command tables and checks the menu tree built from them.
 * It also checks that a keypress on the button grid opens a submenu, and that quantity commands
 * reject text that is not a number. Each hotkey's key string places it in the tree: a key is a
 * child of the key one character shorter.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kasa.library.TngConnection;
import kasa.panel.tools.ToolsPanelMatrixGrid;
import kasa.swing.button.ToolsButton3Lines;

class HotkeysTest
{
  @Test
  void loadSadaBuildsMenusAndCommands(@TempDir Path dir) throws Exception
  {
    TngConnection c = VoucherCenaTest.openDb(dir);
    c.exec("INSERT INTO pckasahoth(xx,sada,klavesy,nazov,typ,farba) VALUES('H1','S1','A','Nápoje','M',NULL)");
    c.exec("INSERT INTO pckasahoth(xx,sada,klavesy,nazov,typ,farba) VALUES('H2','S1','AB','Pivo 2x','P',255)");
    // This row belongs to another set and must be ignored when set S1 is loaded.
    c.exec("INSERT INTO pckasahoth(xx,sada,klavesy,nazov,typ,farba) VALUES('H3','S2','C','Iná sada','M',NULL)");
    // Commands are inserted in reverse, so the checks below prove they are ordered by xn, not by
    // insertion; "2,5" also shows that a decimal comma is accepted.
    c.exec("INSERT INTO pckasahotr(xx,xh,sada,xn,prikaz,hodnota) VALUES('R2','H2','S1',2,'MN','2,5')");
    c.exec("INSERT INTO pckasahotr(xx,xh,sada,xn,prikaz,hodnota) VALUES('R1','H2','S1',1,'KOD','PIVO')");
    c.commit();

    Hotkeys hotkeys = new Hotkeys();
    hotkeys.loadSada(c, "S1");
    List<Hotkey> roots = hotkeys.getChildren(null);
    // Only "A" is top level: "AB" hangs under it and the S2 row is skipped.
    assertEquals(1, roots.size());
    assertTrue(roots.get(0).isMenu());
    Hotkey pivo = hotkeys.getChildren("A").get(0);
    assertEquals("PIVO", pivo.commands.get(0).getKod());
    assertEquals(new BigDecimal("2.5"), pivo.commands.get(1).getMn());
    assertTrue(pivo.hasErrors()); // tovar PIVO nie je v tabuľke tovarov
    c.close();
  }

  @Test
  void gridKeyOpensMenu(@TempDir Path dir) throws Exception
  {
    TngConnection c = VoucherCenaTest.openDb(dir);
    c.exec("INSERT INTO pckasahoth(xx,sada,klavesy,nazov,typ,farba) VALUES('H1','S1','A','Nápoje','M',NULL)");
    c.exec("INSERT INTO pckasahoth(xx,sada,klavesy,nazov,typ,farba) VALUES('H2','S1','AB','Pivo','P',NULL)");
    c.commit();
    // The grid reads the shared KasaShare.hotkeys, so the set is loaded there rather than into a
    // local instance.
    KasaShare.hotkeys.loadSada(c, "S1");

    ToolsPanelMatrixGrid grid = new ToolsPanelMatrixGrid();
    grid.initialize(null, 2, 2, new Dimension(100, 50));
    // Runs the action bound to the A key in the grid's input map, as a keypress would; opening
    // menu A puts its child on the first button.
    grid.getActionMap().get(grid.getInputMap().get(KeyStroke.getKeyStroke('A', 0))).actionPerformed(null);
    assertTrue(((ToolsButton3Lines) grid.getComponent(0)).getText().contains("Pivo"));
    c.close();
  }

  @Test
  void quantityMustBeNumber()
  {
    // The quantity value is validated when the command is built, so a word fails at construction.
    assertThrows(Exception.class, () -> new HotkeyCommand("MN", "dva"));
  }
}
