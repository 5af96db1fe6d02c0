package kasa.library.api;

/**
 * Filter zaznamov, moze aj zmenit hodnoty; false = zaznam sa vynecha.
 */
@FunctionalInterface
public interface ValuesAcceptor
{
  boolean accept(Values values) throws Exception;
}
