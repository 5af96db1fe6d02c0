/*
 * Lists the files stored for an item in the subfolder of dokumenty named by the item code, and
 * lets the user open, print or mail the selected one. findDocuments gathers the files sorted by
 * path, optionally keeping only names starting with "pokyny", compared case-insensitively. The two
 * static entry points collect the files and return early when none are found. Otherwise they fill
 * the panel through setData and run it modally. The files list and the JList rows share indexes,
 * and getSelected maps a row back to its File for every button action.
 */
package kasa.panel;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;

/**
 * Dokumenty položky zo zložky dokumenty/&lt;kód tovaru&gt;; bezpečnostné pokyny sú súbory začínajúce na "pokyny"
 */
public class PanelDocuments extends TngPanel
{
  /**
   * A relative path, so java.io.File resolves it against the process working directory.
   */
  static final File FOLDER = new File("dokumenty");
  private static final String PREFIX_POKYNY = "pokyny";

  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jInfo = new TngLabel();
  private final TngScrollPane jScrollPane1 = new TngScrollPane();
  private final JList<String> jList = new JList<>();
  private final ToolsButtonDefault jBtnOpen = new ToolsButtonDefault();
  private final ToolsButtonDefault jBtnPrint = new ToolsButtonDefault();
  private final ToolsButtonDefault jBtnMail = new ToolsButtonDefault();

  /**
   * Parallel to the JList rows: row i shows files.get(i).
   */
  private final List<File> files = new ArrayList<>();
  /**
   * Recipient handed unchanged to KasaUtilities.sendMail.
   */
  private String mail;


  public PanelDocuments ()
  {
    setLayout(gridBagLayout1);
    jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jScrollPane1.getViewport().add(jList, null);
    jScrollPane1.setPreferredSize(new Dimension(480, 200));
    jBtnOpen.setText(Nat.x("Zobraziť"));
    jBtnOpen.setHitKey(KeyEvent.VK_F5);
    jBtnOpen.addActionListener(e -> open());
    jBtnPrint.setText(Nat.x("Tlačiť"));
    jBtnPrint.setHitKey(KeyEvent.VK_F6);
    // Printing sends the file straight to KasaUtilities.desktopPrintFile; with no row selected,
    // only the warning from getSelected appears.
    jBtnPrint.addActionListener(e -> {
      File f = getSelected();
      if (f != null)
        KasaUtilities.desktopPrintFile(f);
    });
    jBtnMail.setText(Nat.x("Poslať mailom"));
    jBtnMail.setHitKey(KeyEvent.VK_F7);
    jBtnMail.addActionListener(e -> mail());
    add(jInfo, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    add(jScrollPane1, new GridBagConstraints(0, 1, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
    add(jBtnOpen, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
    add(jBtnPrint, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
    add(jBtnMail, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }


  /**
   * Súbory dokumentov tovaru, len bezpečnostné pokyny ak pokyny=true
   */
  static List<File> findDocuments (String kod, boolean pokyny)
  {
    List<File> found = new ArrayList<>();
    // Filtering with File::isFile skips subfolders. listFiles returns null when the folder is
    // missing or unreadable, and that case yields an empty list.
    File[] all = new File(FOLDER, kod).listFiles(File::isFile);
    if (all == null)
      return found;
    // File sorting compares path names, so the files appear in name order within the item folder.
    Arrays.sort(all);
    for (File f : all)
      if (!pokyny || f.getName().toLowerCase().startsWith(PREFIX_POKYNY))
        found.add(f);
    return found;
  }


  private void setData (String title, String info, List<File> files, String mail)
  {
    setTitle(title);
    jInfo.setText(info);
    // Appends to the final list. Each panel gets setData exactly once from either entry point, so
    // rows and files stay aligned.
    this.files.addAll(files);
    this.mail = mail;
    String[] names = new String[files.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = files.get(i).getParentFile().getName() + " / " + files.get(i).getName();
    jList.setListData(names);
    // Both callers return before this point when the list is empty, so preselecting row 0 always
    // hits a real file.
    jList.setSelectedIndex(0);
    setOptimalSize();
  }


  private File getSelected ()
  {
    int i = jList.getSelectedIndex();
    // Shared guard for all three actions: it warns and returns null rather than throwing when
    // nothing is selected.
    if (i < 0) {
      TngSwing.msgWarning(Nat.x("Vyberte dokument"));
      return null;
    }
    return files.get(i);
  }


  private void open ()
  {
    File f = getSelected();
    if (f == null)
      return;
    try {
      // Opens the file with the platform's default application for its type. Any failure is
      // wrapped with the absolute path and shown instead of propagating.
      Desktop.getDesktop().open(f);
    } catch (Throwable e) {
      TngSwing.exceptionShow(new Exception(Nat.x("Nie je možné zobraziť súbor %1", f.getAbsolutePath()), e));
    }
  }


  private void mail ()
  {
    File f = getSelected();
    if (f == null)
      return;
    // sendMail takes a list of attachments; only the selected file goes into it.
    List<File> list = new ArrayList<>();
    list.add(f);
    KasaUtilities.sendMail(Nat.x("Poslať dokument mailom"), mail, f.getName(), Nat.x("V prílohe zasielame dokument %1.", f.getName()), list);
  }



  /**
   * Dokumenty položky
   */
  public static void runModalShowDocuments (String kod, String nazov, String mail)
  {
    List<File> files = findDocuments(kod, false);
    // With no documents, an info message is shown instead of the dialog.
    if (files.isEmpty()) {
      TngSwing.msgInfo(Nat.x("Položka %1 nemá priradené dokumenty", kod + " " + nazov));
      return;
    }
    PanelDocuments p = new PanelDocuments();
    p.setData(Nat.x("Dokumenty položky"), kod + " " + nazov, files, mail);
    WindowDialog.runModal(p, 96);
  }


  /**
   * Bezpečnostné pokyny k predaným položkám dokladu; print=true ich bez zobrazenia rovno vytlačí
   */
  public static void runModalShowSafetyInstructions (Voucher voucher, boolean print)
  {
    List<File> files = new ArrayList<>();
    List<String> kody = new ArrayList<>();
    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      // Only allowed lines with a positive mnozstvo count. The kody list ensures each item code is
      // searched once, even when it appears on several lines.
      if (vi.isAllowed() && vi.mnozstvo.signum() > 0 && !kody.contains(vi.tovar.kod)) {
        kody.add(vi.tovar.kod);
        files.addAll(findDocuments(vi.tovar.kod, true));
      }
    }
    // Nothing is shown or printed when none of the counted items has instruction files.
    if (files.isEmpty())
      return;
    // In print mode each file goes to desktopPrintFile in collection order, and no dialog appears.
    if (print) {
      for (File f : files)
        KasaUtilities.desktopPrintFile(f);
      return;
    }
    PanelDocuments p = new PanelDocuments();
    p.setData(Nat.x("Bezpečnostné pokyny"), Nat.x("Predané položky majú bezpečnostné pokyny, odovzdajte ich zákazníkovi"), files, voucher.getZakaznikMail());
    WindowDialog.runModal(p, 96);
  }

}
