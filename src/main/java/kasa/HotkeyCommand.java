/*
 * Holds one hotkey command row as a normalized command name and a value. For MN and ZLAVA the
 * value is parsed as a number up front, so a bad number fails while the row is loaded, not when
 * the key is pressed. Callers branch on the is* tests and read the matching get* value.
 */
package kasa;

import java.math.BigDecimal;

import kasa.library.Nat;

/**
 * Príkaz rýchleho klávesu (riadok tabuľky PCKASAHOTR): vloženie tovaru, množstvo, zľava,
 * spustenie programu, alebo vzorka vzorkovníka (kód tovaru alebo SQL filter tovarov).
 */
public class HotkeyCommand
{
  private static final String KOD = "KOD";
  private static final String MN = "MN";
  private static final String ZLAVA = "ZLAVA";
  private static final String PROGRAM = "PROGRAM";
  private static final String VZORKA_KOD = "VZORKA_KOD";
  private static final String VZORKA_FILTER = "VZORKA_FILTER";

  public final String prikaz;
  public final String hodnota;
  /**
   * Parsed value for MN and ZLAVA and null for every other command; getMn and getZlava both return
   * it.
   */
  private final BigDecimal number;


  public HotkeyCommand(String prikaz, String hodnota) throws Exception
  {
    // The command is trimmed and upper-cased, so "mn " matches MN; null becomes empty, which
    // matches none of the is* tests.
    this.prikaz = prikaz == null ? "" : prikaz.trim().toUpperCase();
    this.hodnota = hodnota == null ? "" : hodnota.trim();
    // An empty value is rejected for every command, including unknown ones.
    if (this.hodnota.isEmpty())
      throw new Exception(Nat.x("Príkaz %1 rýchleho klávesu nemá zadanú hodnotu", this.prikaz));
    if (isMn() || isZlava()) {
      try {
        // A comma is accepted as the decimal separator, so "1,5" becomes 1.5; text such as "abc"
        // throws with the command and the value in the message.
        number = new BigDecimal(this.hodnota.replace(',', '.'));
      } catch (NumberFormatException e) {
        throw new Exception(Nat.x("Príkaz %1 rýchleho klávesu má nesprávne číslo %2", this.prikaz, this.hodnota));
      }
    } else
      number = null;
  }

  public boolean isKod() { return KOD.equals(prikaz); }
  public boolean isMn() { return MN.equals(prikaz); }
  public boolean isZlava() { return ZLAVA.equals(prikaz); }
  public boolean isProgram() { return PROGRAM.equals(prikaz); }
  public boolean isVzorkaKod() { return VZORKA_KOD.equals(prikaz); }
  public boolean isVzorkaFilter() { return VZORKA_FILTER.equals(prikaz); }

  public String getKod() { return hodnota; }
  public BigDecimal getMn() { return number; }
  public BigDecimal getZlava() { return number; }
  public String getProgram() { return hodnota; }
  public String getVzorkaKod() { return hodnota; }
  public String getVzorkaFilter() { return hodnota; }

  @Override
  public String toString()
  {
    return prikaz + " " + hodnota;
  }

}
