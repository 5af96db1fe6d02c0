package kasa.library.api;

/**
 * Spracovanie jedneho zaznamu vysledku (count - pocet zaznamov, row - poradie zaznamu od 1).
 */
@FunctionalInterface
public interface RecordProcess
{
  void process(int count, int row, Values values) throws Exception;
}
