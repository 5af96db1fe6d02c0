/*
 * Shows rotating pictures on the customer monitor while it is idle. A 300 ms Swing timer runs only
 * while the panel is visible and calls timerTick. After each 15-second frame, timerTick moves to
 * the next idle_screen*.png in CUSTOM_DIR and reloads the image only when its name, size or
 * modification time changed. With no matching file it shows "idle_screen.png" through Icons.
 */
package kasa.panel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.Timer;

import kasa.device.SecondaryMonitor;
import kasa.library.TngUtilities;
import kasa.swing.Icons;
import kasa.swing.TngSwing;
import kasa.swing.component.TngPicture;

/**
 * Panel pre idle na zakaznickom monitore.
 */
public class PanelMonitorIdle extends TngPicture {

  /**
   * Polls every 300 ms; the 15-second frame length is checked separately against fileShowed.
   */
  private final Timer timer = new Timer(300, null);

  private String fileName;
  private long fileLength;
  private long fileLastModified;
  /**
   * System.nanoTime of the last shown frame; 0 means the next tick shows a picture at once.
   */
  private long fileShowed;
  // za kolko milisek sa meni obrazky
  private static final int FRAME_MILLIS = 15 * 1000;

  public PanelMonitorIdle(SecondaryMonitor monitor) throws Exception {
  }

  public void showIdle() {
    // The first picture is forced at once; the listener then drives later ticks whenever
    // setVisible(true) has started the timer.
    timerTick(true);
    timer.addActionListener((e) -> timerTick(false));
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    if (visible) {
      timer.start();
    } else {
      timer.stop();
    }
  }

  private void timerTick(boolean forced) {
    try {
      if (forced) {
        fileShowed = 0;
      }
      if (fileShowed != 0) {
        // Nanoseconds are converted to milliseconds; for example 16,000,000,000 ns gives 16000 ms,
        // which is not under 15000, so the picture advances.
        long diff = (System.nanoTime() - fileShowed) / 1000000;
        if (diff < FRAME_MILLIS) {
          return;
        }
      }
      File fileNew = findNextFile("idle_screen", fileName);
      String name = "idle_screen.png";
      long length = 0;
      long lastModified = 0;
      if (fileNew != null) {
        name = fileNew.getName();
        length = fileNew.length();
        lastModified = fileNew.lastModified();
      }
      // Comparing size and modification time as well reloads a file replaced under the same name;
      // getIconNoCached avoids showing a stale cached image.
      if ((!name.equals(fileName))
              || (length != fileLength) || (lastModified != fileLastModified)) {
        fileName = name;
        fileLength = length;
        fileLastModified = lastModified;
        ImageIcon image = Icons.getIconNoCached(name);
        setImage(image);
      }
      fileShowed=System.nanoTime();
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Files are sorted by natural File order and the one after the current name is returned,
   * wrapping to the first. For a, b, c: current b gives c, current c gives a, and an unknown name
   * gives a. The prefix is matched against the lowercased name, so it must be lowercase.
   */
  private File findNextFile(String lowerPrefix, String fileCurrent) {
    FilenameFilter filter = (File dir, String name) -> {
      name = name.toLowerCase();
      return name.length() > 10 && name.startsWith(lowerPrefix) && name.endsWith(".png");
    };
    File[] files = TngUtilities.CUSTOM_DIR.listFiles(filter);
    if (files == null || files.length == 0) {
      return null;
    }
    if (files.length == 1) {
      return files[0];
    }
    Arrays.sort(files);
    int x = -1;
    for (int i = 0; i < files.length; i++) {
      if (files[i].getName().equals(fileCurrent)) {
        x = i;
        break;
      }
    }
    if (x < 0) {
      return files[0];
    }
    x++;
    if (x >= files.length) {
      return files[0];
    }
    return files[x];
  }
}
