package kasa.device;

import java.util.List;

/**
 * Rozpoznavanie tovaru kamerou
 */
public abstract class Ai
{
  public abstract String getName();

  public abstract void open() throws Exception;

  public abstract boolean isOpened();

  public abstract void close();

  /** Rozpozna tovar pred kamerou; vrati kody tovarov od najpravdepodobnejsieho */
  public abstract List<String> recognize(int brand) throws Exception;
}
