package kasa.library;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Spustenie lokalneho programu a cakanie na jeho koniec; vystup (stdout aj stderr) sa uchova po riadkoch.
 */
public class CommandLine
{
    private final List<String> output = new ArrayList<>();

    /**
     * Spusti prikaz (program a argumenty oddelene medzerou) a caka najviac timeout.
     * Chyba, ak program nedobehne v case alebo skonci s nenulovym kodom.
     */
    public void runProcessAndWait(String command, long timeout, TimeUnit unit) throws Exception
    {
        output.clear();
        ProcessBuilder pb = new ProcessBuilder(command.trim().split("\\s+"));
        pb.redirectErrorStream(true);
        Process p = pb.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset())))
            {
                String line;
                while ((line = in.readLine()) != null)
                {
                    synchronized (output)
                    {
                        output.add(line);
                    }
                }
            }
            catch (Exception e)
            {
                // proces skoncil
            }
        }, "CommandLine output");
        reader.setDaemon(true);
        reader.start();
        if (!p.waitFor(timeout, unit))
        {
            p.destroyForcibly();
            throw new TngException(Nat.x("Program %1 neskončil v stanovenom čase", command));
        }
        reader.join(2000);
        if (p.exitValue() != 0)
            throw new TngException(Nat.x("Program %1 skončil s chybou %2", command, p.exitValue()), getOutputLinesAsText(24));
    }

    /** Poslednych maxLines riadkov vystupu ako text alebo null, ak nebol ziaden vystup. */
    public String getOutputLinesAsText(int maxLines)
    {
        synchronized (output)
        {
            if (output.isEmpty())
                return null;
            return String.join("\n", output.subList(Math.max(0, output.size() - maxLines), output.size()));
        }
    }
}
