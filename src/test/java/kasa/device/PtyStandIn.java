package kasa.device;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Zastupca seriového zariadenia zo stubs/ na jednom konci dvojice pseudoterminalov (socat), druhy koniec pre ovladac.
 */
final class PtyStandIn implements AutoCloseable
{
  /** Koniec dvojice pre ovladac (port v nastaveniach) */
  final String driverPort;
  private final Path dir;
  private final Process socat;
  private Process standIn;
  /**
   * Lines printed after the first one; the list is both the lock and the wait/notify object shared
   * with the drain thread.
   */
  private final List<String> output = new ArrayList<>();

  private PtyStandIn(Path dir, Process socat)
  {
    this.dir = dir;
    this.socat = socat;
    this.driverPort = dir.resolve("driver").toString();
  }

  /** Spusti socat a zastupcu javaFile na jeho konci (prvy argument), dalsie argumenty za nim; caka na prvy riadok */
  static PtyStandIn start(String javaFile, String... args) throws Exception
  {
    // Checked first so that a missing tool fails the test with an install hint instead of an
    // IOException from ProcessBuilder.
    if (!onPath("socat"))
      fail("socat is not installed: the serial stand-ins need it for a pseudo-terminal pair (apt-get install -y socat)");
    Path dir = Files.createTempDirectory("pty");
    // raw and echo=0 stop the line discipline from translating or echoing bytes; socat's own
    // output goes to socat.log, which is quoted if the pair never appears.
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("device"), "pty,raw,echo=0,link=" + dir.resolve("driver"))
      .redirectErrorStream(true).redirectOutput(dir.resolve("socat.log").toFile()).start();
    PtyStandIn p = new PtyStandIn(dir, socat);
    try {
      // Polls every 20 ms for at most 5 s; a socat that has died ends the wait at once.
      long end = System.currentTimeMillis() + 5000;
      while (!(Files.exists(dir.resolve("device")) && Files.exists(dir.resolve("driver")))) {
        if (!socat.isAlive() || System.currentTimeMillis() > end)
          fail("socat made no pseudo-terminal pair: " + Files.readString(dir.resolve("socat.log")));
        Thread.sleep(20);
      }
      List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), javaFile, dir.resolve("device").toString()));
      cmd.addAll(List.of(args));
      p.standIn = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      BufferedReader r = new BufferedReader(new InputStreamReader(p.standIn.getInputStream(), "UTF-8"));
      String first = r.readLine();
      if (first == null)
        fail(javaFile + " did not start");
      // Keeps reading so the child never blocks on a full pipe and so waiters see each new line.
      Thread drain = new Thread(() -> {
        try {
          String line;
          while ((line = r.readLine()) != null)
            synchronized (p.output) {
              p.output.add(line);
              p.output.notifyAll();
            }
        }
        catch (Exception e) {
          // koniec procesu
        }
      });
      drain.setDaemon(true);
      drain.start();
      return p;
    }
    catch (Throwable e) {
      // Any failure, including the AssertionFailedError thrown by fail, still stops the processes
      // and deletes the temp files before it is rethrown.
      p.close();
      throw e;
    }
  }

  private static boolean onPath(String program)
  {
    for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
      if (new File(d, program).canExecute())
        return true;
    return false;
  }

  /** Caka, kym zastupca vypise za sebou riadky lines; vrati, ci sa dockal */
  boolean awaitLines(long millis, String... lines) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    synchronized (output) {
      while (true) {
        // Looks for the lines as one contiguous run anywhere in output; for example a,b matches
        // x,a,b but not a,x,b. With no lines given it returns true at once.
        for (int i = 0; i + lines.length <= output.size(); i++)
          if (output.subList(i, i + lines.length).equals(List.of(lines)))
            return true;
        long left = end - System.currentTimeMillis();
        if (left <= 0)
          return false;
        // wait releases the monitor so the drain thread can append; the deadline is absolute, so
        // early wake-ups only shorten the remaining time.
        output.wait(left);
      }
    }
  }

  /** Caka, kym displej postupne ukaze obrazovky: riadok 1, riadok 2, riadok 1, ... (bez okrajovych medzier) */
  boolean awaitScreens(long millis, String... lines) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    synchronized (output) {
      while (true) {
        // Display frames are lines wrapped in |...|; the inner text of each is stripped and kept
        // in order.
        List<String> shown = new ArrayList<>();
        for (String o : output)
          if (o.length() > 1 && o.startsWith("|") && o.endsWith("|"))
            shown.add(o.substring(1, o.length() - 1).strip());
        int k = 0;
        // Frames are paired from even positions (0,1), (2,3), and so on, and k moves two lines on
        // each time a pair equals the next expected screen. Screens must therefore come in order,
        // but other screens may come between them: lines A,B,C,D against frames A,B,X,Y,C,D gives
        // k=2, then k=4.
        for (int i = 0; i + 1 < shown.size() && k < lines.length; i += 2)
          if (shown.get(i).equals(lines[k]) && shown.get(i + 1).equals(lines[k + 1]))
            k += 2;
        if (k == lines.length)
          return true;
        long left = end - System.currentTimeMillis();
        if (left <= 0)
          return false;
        output.wait(left);
      }
    }
  }

  /** Riadok na vstup zastupcu */
  void send(String line) throws Exception
  {
    standIn.getOutputStream().write((line + "\n").getBytes("UTF-8"));
    standIn.getOutputStream().flush();
  }

  String output()
  {
    synchronized (output) {
      return String.join("\n", output);
    }
  }

  @Override
  public void close() throws Exception
  {
    if (standIn != null) {
      standIn.destroy();
      standIn.waitFor();
    }
    socat.destroy();
    socat.waitFor();
    // Deletes the two links and the log, then the empty directory; deleteIfExists also copes with
    // links that socat never created.
    for (String f : new String[]{"device", "driver", "socat.log"})
      Files.deleteIfExists(dir.resolve(f));
    Files.deleteIfExists(dir);
  }
}
