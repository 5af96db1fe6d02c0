package kasa.device;

import kasa.library.Nat;

/**
 * Fiskalny modul Portos eKasa SK. Doklady tlaci ako text na vystup tlaciarne (port alebo subor),
 * registraciu dokladov (OKP, UID) ani PDF dokladov nepodporuje.
 */
public class FiskalPortos extends FiskalTraining
{
  public static final String NAME = Nat.nox("Portos eKasa SK");

  private String cashRegisterCode;

  @Override
  public String getName()
  {
    return NAME;
  }

  /** Kod pokladnice eKasa */
  public void setCashRegisterCode(String cashRegisterCode)
  {
    this.cashRegisterCode = cashRegisterCode;
  }

  public String getCashRegisterCode()
  {
    return cashRegisterCode;
  }

  /** PDF dokladu v Base64 */
  public String pdfLoadAsBase64(String id) throws Exception
  {
    notImplemented(Nat.x("PDF dokladu"));
    return null;
  }

  /** Nacita OKP a UID zaregistrovaneho dokladu */
  public void eetCheckerDocResult(String id, FiskalDocResult res) throws Exception
  {
    notImplemented(Nat.x("Načítanie stavu dokladu"));
  }
}
