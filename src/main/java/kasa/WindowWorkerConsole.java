/*
 * Runs a task like WindowWorker but hands it a console: a read-only, word-wrapping text area in
 * the centre of the progress dialog, to which the task appends lines from its own thread. Off the
 * event thread or when headless the task runs inline and everything it writes is discarded.
 */
package kasa;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import kasa.device.Consolable;

/**
 * Okno priebehu s konzolou, do ktorej úloha (napr. platobný terminál) vypisuje správy.
 */
public class WindowWorkerConsole implements Consolable
{
  /** Úloha vypisujúca do konzoly */
  public interface TaskConsole
  {
    void run(Consolable console) throws Exception;
  }

  private final JTextArea jText = new JTextArea();


  private WindowWorkerConsole(WindowWorker window)
  {
    jText.setEditable(false);
    jText.setLineWrap(true);
    jText.setWrapStyleWord(true);
    JScrollPane jScroll = new JScrollPane(jText);
    jScroll.setPreferredSize(new Dimension(420, 160));
    // Added before runInWindow packs the dialog, so the 420x160 console is included in its size.
    window.jPanel.add(jScroll, BorderLayout.CENTER);
  }


  public static void execute(String title, TaskConsole task) throws Exception
  {
    if (!SwingUtilities.isEventDispatchThread() || GraphicsEnvironment.isHeadless()) {
      WindowWorker.runInline(task::run, (Consolable)text -> {});
      return;
    }
    WindowWorker window = new WindowWorker(title);
    WindowWorkerConsole console = new WindowWorkerConsole(window);
    // The task receives the console rather than the dialog, so it reports through text only.
    WindowWorker.runInWindow(window, w -> task.run(console));
  }


  /** Pridá riadok do konzoly (volané z vlákna úlohy) */
  @Override
  public void addText(String text)
  {
    SwingUtilities.invokeLater(() -> {
      // A newline separates lines, so the first line gets none; moving the caret to the end
      // scrolls to the newest text.
      if (jText.getDocument().getLength() > 0)
        jText.append("\n");
      jText.append(text);
      jText.setCaretPosition(jText.getDocument().getLength());
    });
  }

}
