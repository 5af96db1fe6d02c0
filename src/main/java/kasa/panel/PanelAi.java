/*
 * Dialog that lists the items proposed by the camera recognizer and returns the chosen code.
 * runModal checks that the recognizer is open, stores brand and runs recognize before showing the
 * dialog. recognize fills the list and kody together; doSave maps the selected row back to its
 * code.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

import kasa.KasaShare;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;

/**
 * Rozpoznanie tovaru kamerou (AI): výber z navrhnutých tovarov
 */
public class PanelAi extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jInfo = new TngLabel();
  private final TngScrollPane jScrollPane1 = new TngScrollPane();
  private final JList<String> jList = new JList<>();
  private final ToolsButtonDefault jBtnRecognize = new ToolsButtonDefault();

  /**
   * Codes parallel to the list rows: row i shows kody.get(i), so the two are always filled
   * together.
   */
  private final List<String> kody = new ArrayList<>();
  private int brand;
  private String kod;


  public PanelAi ()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Rozpoznanie tovaru"));
    jInfo.setText(Nat.x("Vyberte rozpoznaný tovar"));
    jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jScrollPane1.getViewport().add(jList, null);
    jScrollPane1.setPreferredSize(new Dimension(460, 200));
    jBtnRecognize.setText(Nat.x("Rozpoznať znova"));
    jBtnRecognize.setHitKey(KeyEvent.VK_F5);
    jBtnRecognize.addActionListener(e -> recognize());
    add(jInfo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    add(jScrollPane1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
    add(jBtnRecognize, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }


  /**
   * Rozpozná tovar kamerou a zobrazí navrhnuté tovary s názvami z cenníka
   */
  private void recognize ()
  {
    kody.clear();
    List<String> rows = new ArrayList<>();
    try {
      TngWaitCursor.setOn();
      for (String k : KasaShare.ai.recognize(brand)) {
        // Single quotes in the code are doubled for the SQL literal.
        Object nazov = KasaShare.connectionLocal.queryObject("SELECT nazov FROM tovary WHERE xx='" + k.replace("'", "''") + "'");
        if (nazov == null)
          continue; // tovar nie je v cenníku pokladnice
        kody.add(k);
        rows.add(k + "  " + nazov);
      }
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    } finally {
      TngWaitCursor.setOff();
    }
    jList.setListData(rows.toArray(new String[0]));
    // Preselects the first row, so an immediate confirm picks the top proposal.
    jList.setSelectedIndex(0);
    jInfo.setText(rows.isEmpty() ? Nat.x("Tovar nebol rozpoznaný") : Nat.x("Vyberte rozpoznaný tovar"));
  }


  @Override
  public boolean doSave () throws Exception
  {
    // The row index maps straight into kody, which recognize kept aligned with the list.
    int i = jList.getSelectedIndex();
    if (i < 0)
      return TngSwing.msgNovalid(Nat.x("Vyberte tovar"), jList);
    kod = kody.get(i);
    return true;
  }


  /**
   * Run as modal dialog, vráti kód vybraného tovaru alebo null
   */
  public static String runModal (int brand)
  {
    // Without an open recognizer the dialog is not shown, and the caller gets null.
    if (KasaShare.ai == null || !KasaShare.ai.isOpened()) {
      TngSwing.msgWarning(Nat.x("Rozpoznávanie tovaru nie je pripojené"));
      return null;
    }
    PanelAi p = new PanelAi();
    p.brand = brand;
    // Recognition runs once before the dialog opens; F5 repeats it inside the dialog.
    p.recognize();
    // A cancelled dialog gives null; otherwise kod holds what doSave stored.
    if (!WindowDialog.runModal(p, 83))
      return null;
    return p.kod;
  }

}
