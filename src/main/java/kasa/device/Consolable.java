package kasa.device;

/**
 * Konzola, do ktorej zariadenie vypisuje priebeh operacie
 */
public interface Consolable
{
  void addText(String text);
}
