/*
 * Runs a task on its own thread while an application-modal progress dialog with a status label and
 * bar blocks the event dispatch thread until the task ends, then rethrows the task's failure to
 * the caller. Off the event thread or when headless, the task runs inline on the caller's thread
 * with a progress sink that ignores every call. The dialog is itself the TngProgressable handed to
 * the task; its methods run on the task thread and push each UI change to the event thread with
 * invokeLater. A static counter of running tasks backs isAnyActive.
 */
package kasa;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import kasa.swing.TngProgressable;
import kasa.swing.TngSwing;

/**
 * Okno priebehu: úloha beží na samostatnom vlákne, volajúci čaká kým neskončí.
 * Chyba úlohy sa prenesie volajúcemu.
 */
public class WindowWorker extends JDialog implements TngProgressable
{
  /** Úloha bez hlásenia priebehu */
  public interface Task
  {
    void run() throws Exception;
  }

  /** Úloha, ktorá hlási priebeh */
  public interface TaskProgressable
  {
    void run(TngProgressable progress) throws Exception;
  }

  private static final AtomicInteger active = new AtomicInteger();

  /**
   * Package-visible so WindowWorkerConsole can put its console into the centre area.
   */
  final JPanel jPanel = new JPanel(new BorderLayout(0, 8));
  private final JLabel jStatus = new JLabel(" ");
  private final JProgressBar jProgress = new JProgressBar();
  /**
   * Written on the task thread and read on the event thread in runInWindow, hence volatile.
   */
  private volatile boolean done = false;
  /**
   * Touched only inside invokeLater blocks, so only on the event thread; 0 or less means no known
   * maximum.
   */
  private int max = 0;


  WindowWorker(String title)
  {
    super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), title, ModalityType.APPLICATION_MODAL);
    // The close box does nothing, so the dialog can't be dismissed while the task runs; only the
    // worker thread's queued dispose ends it.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    jProgress.setIndeterminate(true);
    // A fixed preferred width lets pack size the dialog regardless of the initial blank status
    // text.
    jStatus.setPreferredSize(new Dimension(420, 20));
    jPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    jPanel.add(jStatus, BorderLayout.NORTH);
    jPanel.add(jProgress, BorderLayout.SOUTH);
    getContentPane().add(jPanel);
  }


  /** Či práve beží nejaká úloha */
  public static boolean isAnyActive()
  {
    return active.get() > 0;
  }


  public static void execute(String title, Task task) throws Exception
  {
    // A plain Task is adapted by ignoring the progress argument.
    execute(title, progress -> task.run());
  }


  public static void execute(String title, TaskProgressable task) throws Exception
  {
    // A blocking modal dialog is only possible on the event thread and no window can be shown when
    // headless, so in both cases the task runs directly.
    if (!SwingUtilities.isEventDispatchThread() || GraphicsEnvironment.isHeadless()) {
      runInline(task::run, new WindowlessProgress());
      return;
    }
    // The dialog itself is passed as the task's progress sink.
    runInWindow(new WindowWorker(title), w -> task.run(w));
  }


  /** Vykoná úlohu, prípadnú chybu zobrazí */
  public static void executeSafe(String title, TaskProgressable task)
  {
    // Catching Throwable means Errors are shown too instead of propagating.
    try {
      execute(title, task);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }


  /**
   * Generic in the sink type so the console variant can reuse it with a Consolable.
   */
  static <W> void runInline(TaskOf<W> task, W w) throws Exception
  {
    active.incrementAndGet();
    try {
      task.run(w);
    } finally {
      active.decrementAndGet();
    }
  }


  interface TaskOf<W>
  {
    void run(W window) throws Exception;
  }


  /** Spustí úlohu na vlákne a modálne zobrazí okno, kým úloha neskončí */
  static void runInWindow(WindowWorker window, TaskOf<WindowWorker> task) throws Exception
  {
    // One-element array because the lambda can't assign a local; thread.join below makes the write
    // visible here.
    final Throwable[] error = new Throwable[1];
    active.incrementAndGet();
    try {
      Thread thread = new Thread(() -> {
        try {
          task.run(window);
        } catch (Throwable e) {
          error[0] = e;
        } finally {
          // done is set before dispose is queued; the dispose runs on the event thread and ends
          // the modal setVisible call.
          window.done = true;
          SwingUtilities.invokeLater(window::dispose);
        }
      }, "Worker " + window.getTitle());
      window.pack();
      window.setLocationRelativeTo(window.getOwner());
      thread.start();
      // If the task already finished, showing is skipped; otherwise setVisible blocks while the
      // event loop keeps applying the queued progress updates.
      if (!window.done)
        window.setVisible(true);   // modálne: čaká, kým vlákno okno nezavrie
      thread.join();
    } finally {
      active.decrementAndGet();
    }
    // Exceptions and Errors are rethrown as their own types, so callers see the task's original
    // failure.
    if (error[0] instanceof Exception)
      throw (Exception)error[0];
    if (error[0] instanceof Error)
      throw (Error)error[0];
  }


  // TngProgressable: volané z vlákna úlohy

  @Override
  public void start(String status)
  {
    setStatus(status);
  }

  @Override
  public void setMax(int max)
  {
    // max of 0 or less makes the bar indeterminate with maximum 0; e.g. setMax(50) shows 0 of 50.
    SwingUtilities.invokeLater(() -> {
      this.max = max;
      jProgress.setIndeterminate(max <= 0);
      jProgress.setMaximum(Math.max(max, 0));
      jProgress.setValue(0);
    });
  }

  @Override
  public void setProgress(int position)
  {
    SwingUtilities.invokeLater(() -> {
      // invokeLater keeps call order, so a preceding setMax is already applied; without a positive
      // max the call is ignored, and values are clamped, e.g. max 50 and position 70 shows 50.
      if (max > 0)
        jProgress.setValue(Math.min(position, max));
    });
  }

  @Override
  public void setStatus(String status)
  {
    // A single space keeps the label's height when the status is null or empty.
    SwingUtilities.invokeLater(() -> jStatus.setText(status == null || status.isEmpty() ? " " : status));
  }

  @Override
  public void end()
  {
    // Returns the bar to indeterminate and blanks the label, the same look as before setMax.
    SwingUtilities.invokeLater(() -> {
      jProgress.setIndeterminate(true);
      jStatus.setText(" ");
    });
  }


  /** Priebeh úlohy spustenej mimo Swing vlákna: nikam sa nehlási */
  static class WindowlessProgress implements TngProgressable
  {
    /**
     * Every method ignores its argument.
     */
    public void start(String status) {}
    public void setMax(int max) {}
    public void setProgress(int position) {}
    public void setStatus(String status) {}
    public void end() {}
  }

}
