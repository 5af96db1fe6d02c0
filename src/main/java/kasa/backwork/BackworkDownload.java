/*
 * Background job that, when downloading is enabled in the configuration and the central server is
 * reachable, compares the server's update data file with the local one by modification time and
 * downloads it only if the server copy is newer. The download goes to a .tmp sibling and replaces
 * the import file only if the job wasn't paused or stopped meanwhile. pause and unpause toggle
 * that needStop check and hold back the scheduled runs.
 */
package kasa.backwork;

import java.io.File;

import kasa.ImportUtilities;
import kasa.KasaShare;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.api.Api;
import kasa.library.api.ApiFiles;
import kasa.library.api.DataFile;

/**
 * Sťahuje z centrály novší aktualizačný súbor údajov; spracuje ho ImportUtilities.
 */
public final class BackworkDownload implements Backwork {

  /**
   * Repeats every 60 minutes and runs only while the central server is online.
   */
  private static final BackworkStatus status = new BackworkStatus(Nat.x("Sťahovanie aktualizačného súboru údajov"), 60, true);

  public static void wakeup() {
    status.wakeup();
  }

  public static void pause() {
    status.pause();
  }

  public static void unpause() {
    status.unpause();
  }

  protected BackworkDownload() {
  }

  @Override
  public void work(Api api, TngConnection connection) throws InterruptedException {
    if (!KasaShare.config.downloadUpdate) {
      status.endSuccess(Nat.x("Sťahovanie nie je v konfigurácii povolené"));
      return;
    }
    // start returns false with no API configured or when offline, leaving a status message.
    if (!status.start(api)) return;
    try {
      File file = ImportUtilities.getFileForImportData();
      DataFile df = ApiFiles.loadFileData(api, KasaShare.API_FOLDER_UPDATE, file.getName());
      if (df == null) {
        status.endSuccess(Nat.x("Na centrále nie je aktualizačný súbor údajov"));
        return;
      }
      // Equal times count as current because a finished download stamps the local file with the
      // server's time.
      if (file.isFile() && df.time <= file.lastModified()) {
        status.endSuccess(Nat.x("Aktualizačný súbor údajov je aktuálny"));
        return;
      }
      status.setInfo(Nat.x("Sťahuje sa súbor %1", file.getName()));
      File dir = file.getAbsoluteFile().getParentFile();
      // The mkdirs result is ignored; a missing directory makes the download fail instead.
      dir.mkdirs();
      File tmp = new File(dir, file.getName() + ".tmp");
      ApiFiles.download(api, KasaShare.API_FOLDER_UPDATE, file.getName(), tmp);
      // needStop is true when the job is paused or the program is stopping; the temporary file is
      // then deleted.
      if (status.needStop()) { // pocas stahovania zacala aktualizacia udajov
        tmp.delete();
        status.endSuccess(Nat.x("Sťahovanie prerušené"));
        return;
      }
      // Stamping with the server time makes the next comparison report the file as current.
      tmp.setLastModified(df.time);
      // The old file is deleted first because renameTo doesn't reliably replace an existing
      // target.
      if (file.exists() && !file.delete()) throw new Exception(Nat.x("Nie je možné prepísať súbor %1", file.getAbsolutePath()));
      if (!tmp.renameTo(file)) throw new Exception(Nat.x("Nie je možné premenovať súbor %1", tmp.getAbsolutePath()));
      status.endSuccess(Nat.x("Stiahnutý aktualizačný súbor údajov"));
    } catch (Throwable e) {
      status.endWithError(api, e);
    }
  }

  @Override
  public void restart() {
    status.restart();
  }

  @Override
  public BackworkStatus getStatus() {
    return status;
  }

}
