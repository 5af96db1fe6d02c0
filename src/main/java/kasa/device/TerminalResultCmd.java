package kasa.device;

/**
 * Vysledok operacie platobneho terminalu
 */
public class TerminalResultCmd
{
  public boolean success;
  public String info; // Doplnujuca informacia pre obsluhu

  public void clear()
  {
    success = false;
    info = null;
  }
}
