/*
 * Updates the running program from the central server. The panel shows local and central versions,
 * and saving it (or runModal with automatic) calls update. update downloads the jar of the same
 * name into a temporary file beside the running one, checks it, moves it over the running jar, and
 * then a restart follows. update needs an Api connection and a program started from a jar file,
 * and throws a TngMsgException otherwise.
 */
package kasa.panel.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import kasa.AppInfo;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.WindowDialog;
import kasa.WindowWorker;
import kasa.backwork.BackworkApi;
import kasa.library.Nat;
import kasa.library.api.Api;
import kasa.library.api.ApiFiles;
import kasa.library.api.DataFile;
import kasa.library.dm.Version;
import kasa.swing.TngMsgException;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;

/**
 * Aktualizácia programu z centrály: súbor programu (jar s rovnakým menom) sa stiahne z priečinka
 * update_pckasa, nahradí spustený program a program sa reštartuje.
 */
public class PanelConfigUpdate extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelProgram = new TngLabel();
  private final TngLabel jLabelCentrala = new TngLabel();
  private final TngLabel jProgram = new TngLabel();
  private final TngLabel jCentrala = new TngLabel();


  public PanelConfigUpdate()
  {
    try {
      jbInit();
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }


  private void jbInit() throws Exception
  {
    setTitle(Nat.x("Aktualizácia programu"));
    setLayout(gridBagLayout1);
    jLabelProgram.setText(Nat.x("Verzia programu"));
    jLabelCentrala.setText(Nat.x("Verzia centrály"));
    Version centrala = BackworkApi.getVersionCentrala();
    jProgram.setText(String.valueOf(AppInfo.VERSION));
    jCentrala.setText(centrala == null ? Nat.x("nezistená") : centrala.toString());
    add(jLabelProgram, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jLabelCentrala, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jProgram, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jCentrala, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    setOptimalSize();
  }


  @Override
  public boolean doSave() throws Exception
  {
    // The message and restart come only after update returns normally; an exception from update
    // leaves doSave, so there is no restart.
    update();
    TngSwing.msgInfo(Nat.x("Program bol aktualizovaný, bude reštartovaný"));
    KasaUtilities.restart();
    return true;
  }


  /** Stiahne program z centrály a nahradí ním spustený súbor programu */
  private static void update() throws Exception
  {
    String operation = Nat.x("Aktualizáciu programu nie je možné vykonať");
    Api api = KasaUtilities.getApiOrException(operation);
    // Location of the code source holding this class, converted through a URI so escaped path
    // characters are decoded; it is a directory when classes run unpacked.
    File jar = new File(PanelConfigUpdate.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    if (!jar.isFile())
      throw new TngMsgException(operation + ".\n" + Nat.x("Program nie je spustený zo súboru jar"));
    WindowWorker.execute(Nat.x("Aktualizácia programu"), () -> {
      // loadFileData serves as an existence check: null means the update folder has no file of
      // this name.
      DataFile df = ApiFiles.loadFileData(api, KasaShare.API_FOLDER_UPDATE, jar.getName());
      if (df == null)
        throw new TngMsgException(Nat.x("Na centrále nie je súbor programu %1", jar.getName()));
      // The temporary file sits in the jar's own directory, so the running jar is untouched until
      // the download is complete and checked.
      File tmp = new File(jar.getParentFile(), jar.getName() + ".tmp");
      ApiFiles.download(api, KasaShare.API_FOLDER_UPDATE, jar.getName(), tmp);
      // Opening a non-zip download as ZipFile fails, and a zip without kasa/Kasa.class is refused;
      // either failure deletes the temporary file and rethrows.
      try (ZipFile zip = new ZipFile(tmp)) {
        if (zip.getEntry("kasa/Kasa.class") == null)
          throw new TngMsgException(Nat.x("Stiahnutý súbor %1 nie je program", jar.getName()));
      } catch (Throwable e) {
        tmp.delete();
        throw e;
      }
      // REPLACE_EXISTING overwrites the running jar; the restart that follows loads the new file.
      Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    });
  }


  /**
   * Ponúkne aktualizáciu programu; ak automatic, aktualizuje bez otázky
   */
  public static void runModal(boolean automatic)
  {
    try {
      // Interactive path: the dialog's doSave performs update and restart, so nothing more happens
      // here.
      if (!automatic) {
        WindowDialog.runModal(new PanelConfigUpdate(), 3);
        return;
      }
      // Automatic path skips dialog and info message; any failure ends in exceptionShow without a
      // restart.
      update();
      KasaUtilities.restart();
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }
}
