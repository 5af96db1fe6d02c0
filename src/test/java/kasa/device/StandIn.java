package kasa.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Zastupca zariadenia alebo sluzby zo stubs/ spusteny ako samostatny proces na volnom porte 127.0.0.1.
 */
public final class StandIn implements AutoCloseable
{
  public final Process process;
  public final int port;
  public final String firstLine;

  private StandIn(Process process, String firstLine)
  {
    this.process = process;
    this.firstLine = firstLine;
    // Takes the digits after the loopback host, so a line ending in ":41234" gives 41234; if the
    // pattern does not match, replaceAll leaves the line unchanged and parseInt throws.
    this.port = Integer.parseInt(firstLine.replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1"));
  }

  /** Spusti java subor stand-inu (port 0 = volny), ostatne argumenty za portom; classpath pre zavislosti */
  public static StandIn start(String classpath, String javaFile, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
    if (classpath != null)
      cmd.addAll(List.of("-cp", classpath));
    cmd.addAll(List.of(javaFile, "0"));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
    StringBuilder before = new StringBuilder();
    String line;
    while ((line = r.readLine()) != null && !line.contains(" listening on "))
      before.append(line).append('\n');
    // readLine returned null, so the process ended before listening; its earlier output becomes
    // the exception message.
    if (line == null) {
      p.destroy();
      throw new IllegalStateException(javaFile + ": " + before);
    }
    Thread drain = new Thread(() -> {
      try {
        while (r.readLine() != null) {
          // vystup zastupcu
        }
      }
      catch (Exception e) {
        // koniec procesu
      }
    });
    drain.setDaemon(true);
    drain.start();
    return new StandIn(p, line);
  }

  @Override
  public void close()
  {
    // Only requests termination and does not wait for the process to exit.
    process.destroy();
  }
}
