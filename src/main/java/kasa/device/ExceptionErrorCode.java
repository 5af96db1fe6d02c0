/*
 * Exception that carries a device's numeric error code beside its message, read back with
 * getErrorCode.
 */
package kasa.device;

/**
 * Chyba zariadenia s jeho chybovym kodom
 */
public class ExceptionErrorCode extends Exception
{
  private final int errorCode;

  public ExceptionErrorCode(String message, int errorCode)
  {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return errorCode;
  }
}
