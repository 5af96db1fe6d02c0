package kasa.device;

import java.util.ArrayList;
import java.util.List;

/**
 * Vysledok fiskalizacie dokladu
 */
public class FiskalDocResult
{
  public String id;
  public boolean fiskalized;
  public boolean canExists; // Doklad mohol vzniknut vo fiskalnom module (aj pri chybe)
  public int docNumber;
  public List<FiskalVat> vats = new ArrayList<FiskalVat>();
  public String bkp; // BKP (CZ) alebo OKP (SK)
  public String fik; // FIK (CZ) alebo UID (SK)
  public String warning;
  public String eet_pkp;
  public String eet_error;
  public String eet_warning;
  public Throwable eet_exception;
}
