/*
 * Shows an item's picture, looked up by item code in a local folder and, if it is missing there,
 * downloaded from the same-named folder through the central API. runModal first runs findPicture
 * under a wait cursor. It then either reports that no picture exists or opens a modal dialog with
 * the image. Any error on this path is shown to the user rather than thrown.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import kasa.KasaShare;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.api.Api;
import kasa.library.api.ApiFiles;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngPicture;

/**
 * Obrázok položky zo zložky obrazky (&lt;kód&gt;.jpg alebo .png); chýbajúci sa stiahne z rovnomennej zložky centrály
 */
public class PanelPicture extends TngPanel
{
  private static final String FOLDER = "obrazky";
  /**
   * The order matters: .jpg is preferred over .png both locally and on the server.
   */
  private static final String[] EXTENSIONS = {".jpg", ".png"};

  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngPicture jPicture = new TngPicture();


  public PanelPicture ()
  {
    setLayout(gridBagLayout1);
    jPicture.setGrow(false);
    jPicture.setHorizontalAlignment(SwingConstants.CENTER);
    jPicture.setVerticalAlignment(SwingConstants.CENTER);
    jPicture.setPreferredSize(new Dimension(640, 480));
    add(jPicture, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }


  /**
   * Súbor s obrázkom tovaru, null ak obrázok nie je ani na centrále
   */
  private static File findPicture (String kod) throws Exception
  {
    for (String ext : EXTENSIONS) {
      // A relative path, resolved against the working directory of the process.
      File file = new File(FOLDER, kod + ext);
      if (file.isFile())
        return file;
    }
    Api api = KasaShare.getApi();
    // With no API or in offline mode only local files count, and the server is not contacted.
    if (api == null || api.isOffline())
      return null;
    for (String ext : EXTENSIONS) {
      // The data load serves as an existence check; null means this extension is not on the
      // server, so the next one is tried.
      if (ApiFiles.loadFileData(api, FOLDER, kod + ext) == null)
        continue;
      File file = new File(FOLDER, kod + ext);
      // Creates the local folder on the first download.
      file.getParentFile().mkdirs();
      ApiFiles.download(api, FOLDER, kod + ext, file);
      return file;
    }
    return null;
  }



  /**
   * Run as modal dialog
   */
  public static void runModal (String kod, String nazov)
  {
    try {
      File file;
      try {
        // Lookup may involve network calls; the finally block restores the cursor even when it
        // throws.
        TngWaitCursor.setOn();
        file = findPicture(kod);
      }
      finally { TngWaitCursor.setOff(); }
      if (file == null) {
        TngSwing.msgInfo(Nat.x("Položka %1 nemá priradený obrázok", kod + " " + nazov));
        return;
      }
      PanelPicture p = new PanelPicture();
      p.setTitle(kod + " " + nazov);
      p.jPicture.setImage(new ImageIcon(file.getAbsolutePath()));
      p.setOptimalSize();
      WindowDialog.runModal(p, 96);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

}
