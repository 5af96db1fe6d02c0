/*
 * Holds one bonus record of type los, kupón, darček, online los, externý kupón, zľava or
 * percentuálna zľava, selected by the integer bonusType, and turns it into checks, user text and,
 * for a darček, a saved document. validate() picks a rule set through the is* predicates and
 * returns the first failing message, or null when every check passes. getInfo() and getTypeName()
 * build display text from the same public fields. createAndSaveDokladVydajDarceka() builds a
 * zero-priced voucher through createVoucherForDarcek(), which resolves goods through
 * createVoucherTovarForDarcek(), then saves it on KasaShare.connectionLocal.
 */
package kasa.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import kasa.Barcode;
import kasa.BarcodeItem;
import kasa.DocNumbering;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherTovar;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * CoopBonus - bonus/los/kupon/darcek, krajsi nazov je bonus
 */
public final class CoopBonus {

  public String bonusCode;
  public String gameCode; // kod hry
  /**
   * Compared against the TYPE_ constants; a value with no constant, such as 3, matches no
   * predicate, so validate() returns the unknown-type message.
   */
  public int bonusType;
  /**
   * The passing value depends on the type: 0 for darček and both los types, 1 for both kupón
   * types, and any value except 0 for the two zľava types.
   */
  public int bonusStatus;
  public String bonusName;
  public String goodsCode; // kod tovaru ak je znamy
  public Date validFrom;
  public Date validTo;
  /**
   * For a percentuálna zľava this is a percentage that must lie strictly between 0 and 100; for
   * the other types getInfo() prints it as a sum in EUR.
   */
  public BigDecimal amount; // suma ak je znama

  private static final int TYPE_LOS = 0;
  private static final int TYPE_KUPON = 1;
  private static final int TYPE_DARCEK = 2;
  private static final int TYPE_ONLINELOS = 4;
  private static final int TYPE_EXTERNYKUPON = 5;
  private static final int TYPE_ZLAVA = 6;
  private static final int TYPE_ZLAVAPERCENT = 7;

  /**
   * Vrati null ak je bonus platny, inak chybove hlasenie
   */
  public String validate() {
    // The time is read once, so every date check compares against the same instant; within each
    // branch status checks come first, then dates, then amount.
    long now = System.currentTimeMillis();
    if (isDarcek()) {
      if (bonusStatus == 42) return Nat.nox("Darček už bol odovzdaný");
      if (bonusStatus == 41) return Nat.nox("Darčekový kupón už exspiroval");
      if (bonusStatus == 40) return Nat.nox("Darčekový kupón je pre inú predajňu");
      if (bonusStatus == 2) return Nat.nox("Darček ešte nie je na predajni");
      if (bonusStatus != 0) return Nat.nox("Darček má neznámy status %1", bonusStatus);
      // A null bound means no limit, and the bounds are inclusive: a validTo equal to now still
      // passes.
      if (validFrom != null && validFrom.getTime() > now) return Nat.nox("Darček je platný až od %1", TngUtilities.dateOrDateTimeToStr(validFrom));
      if (validTo != null && validTo.getTime() < now) return Nat.nox("Darček je platný len do %1", TngUtilities.dateOrDateTimeToStr(validTo));
      if (bonusName != null && !isDarcek()) return bonusName;
      return null;
    }

    // Covers externý kupón too, since isKupon() accepts both kupón types.
    if (isKupon()) {
      if (bonusStatus == 0) return Nat.nox("Kupón už bol použitý");
      if (bonusStatus != 1) return Nat.nox("Kupón má neznámy status %1", bonusStatus);
      if (validFrom != null && validFrom.getTime() > now) return Nat.nox("Kupón je platný až od %1", TngUtilities.dateOrDateTimeToStr(validFrom));
      if (validTo != null && validTo.getTime() < now) return Nat.nox("Kupón je platný len do %1", TngUtilities.dateOrDateTimeToStr(validTo));
      if (amount == null) return Nat.nox("Nie je známa suma kupónu");
      if (amount.signum() <= 0) return Nat.nox("Suma kupónu nie je kladná");
      return null;
    }

    if (isLos() || isOnlineLos()) {
      if (bonusStatus != 0) return Nat.nox("Los má neznámy status %1", bonusStatus);
      if (validFrom != null && validFrom.getTime() > now) return Nat.nox("Los je platný až od %1", TngUtilities.dateOrDateTimeToStr(validFrom));
      if (validTo != null && validTo.getTime() < now) return Nat.nox("Los je platný len do %1", TngUtilities.dateOrDateTimeToStr(validTo));
      return null;
    }

    // Neither zľava branch returns on success; both fall through to the final return null, and any
    // status other than 0 is accepted here.
    if (isZlava()) {
      if (bonusStatus == 0) return Nat.nox("Zľava už bola použitá");
      if (validFrom != null && validFrom.getTime() > now) return Nat.nox("Zľava je platná až od %1", TngUtilities.dateOrDateTimeToStr(validFrom));
      if (validTo != null && validTo.getTime() < now) return Nat.nox("Zľava je platná len do %1", TngUtilities.dateOrDateTimeToStr(validTo));
      if (amount == null) return Nat.nox("Nie je známa suma zľavy");
      if (amount.signum() <= 0) return Nat.nox("Suma zľavy nie je kladná");
    } else
    if (isZlavapercent()) {
      if (bonusStatus == 0) return Nat.nox("Zľava už bola použitá");
      if (validFrom != null && validFrom.getTime() > now) return Nat.nox("Zľava je platná až od %1", TngUtilities.dateOrDateTimeToStr(validFrom));
      if (validTo != null && validTo.getTime() < now) return Nat.nox("Zľava je platná len do %1", TngUtilities.dateOrDateTimeToStr(validTo));
      if (amount == null) return Nat.nox("Nie je známe percento zľavy");
      // For example 99.5 passes, while 100 or 0 returns the range message.
      if (amount.signum() <= 0 || amount.compareTo(VoucherItem.BIG_100) >= 0) return Nat.nox("Percento zľavy nie je v rozsahu (0..100%)");
    } else
      return Nat.nox("Neznámy typ bonusu %1", bonusType);

    return null;
  }

  private static final String TYPE_NAME_LOS = Nat.nox("LOS");
  private static final String TYPE_NAME_KUPON = Nat.nox("KUPÓN");
  private static final String TYPE_NAME_DARCEK = Nat.nox("DARČEK");
  private static final String TYPE_NAME_ONLINELOS = Nat.nox("ONLINE LOS");
  private static final String TYPE_NAME_EXTERNYKUPON = Nat.nox("EXTERNÝ KUPÓN");
  private static final String TYPE_NAME_ZLAVA = Nat.nox("ZĽAVA");
  private static final String TYPE_NAME_ZLAVAPERCENT = Nat.nox("PERCENTUÁLNA ZĽAVA");

  /**
   * Returns the translated name; a type with no constant yields "?" plus the number, for example
   * "?3".
   */
  public String getTypeName() {
    if (bonusType == TYPE_LOS) return TYPE_NAME_LOS;
    if (bonusType == TYPE_KUPON) return TYPE_NAME_KUPON;
    if (bonusType == TYPE_DARCEK) return TYPE_NAME_DARCEK;
    if (bonusType == TYPE_ONLINELOS) return TYPE_NAME_ONLINELOS;
    if (bonusType == TYPE_EXTERNYKUPON) return TYPE_NAME_EXTERNYKUPON;
    if (bonusType == TYPE_ZLAVA) return TYPE_NAME_ZLAVA;
    if (bonusType == TYPE_ZLAVAPERCENT) return TYPE_NAME_ZLAVAPERCENT;
    return "?" + bonusType;
  }

  public boolean isDarcek() {
    return bonusType == TYPE_DARCEK;
  }

  public boolean isKupon() {
    return bonusType == TYPE_KUPON || bonusType == TYPE_EXTERNYKUPON;
  }

  /**
   * True for both kupón types and both zľava types, false for darček, los and online los.
   */
  public boolean isPlatbaOrZlava() {
    return isKupon() || isZlava() || isZlavapercent();
  }

  public boolean isLos() {
    return bonusType == TYPE_LOS;
  }

  public boolean isOnlineLos() {
    return bonusType == TYPE_ONLINELOS;
  }

  public boolean isZlava() {
    return bonusType == TYPE_ZLAVA;
  }

  public boolean isZlavapercent() {
    return bonusType == TYPE_ZLAVAPERCENT;
  }

  /**
   * The argument is compared with translated text, so it must be a value produced the same way,
   * such as an earlier getTypeName() result.
   */
  public static boolean isTypNameZlava(String bonusTypeName) {
    return TYPE_NAME_ZLAVA.equals(bonusTypeName);
  }

  public static boolean isTypNameZlavapercent(String bonusTypeName) {
    return TYPE_NAME_ZLAVAPERCENT.equals(bonusTypeName);
  }

  /**
   * Info pre uzivatela
   */
  public String getInfo() {
    // Lines are joined with '\n'; "Platí do" is always printed, showing "---" when validTo is
    // null, while "Platí od" appears only when validFrom is set.
    StringBuilder sb = new StringBuilder();
    sb.append(Nat.nox("Coop Bonus: %1", getTypeName()));
    sb.append('\n');
    sb.append(Nat.nox("Hra: %1", gameCode));
    if (validFrom != null) {
      sb.append('\n');
      sb.append(Nat.nox("Platí od: %1", dateOrNothing(validFrom)));
    }
    sb.append('\n');
    sb.append(Nat.nox("Platí do: %1", dateOrNothing(validTo)));
    if (amount != null) {
      sb.append('\n');
      if (isZlavapercent()) {
        sb.append(Nat.nox("Zľava: %1%", TngUtilities.numberToStringShrinkDecimals(amount, 0)));
      } else {
        sb.append(Nat.nox("Suma: %1 EUR", TngUtilities.price(amount)));
      }
    }
    if (goodsCode != null) {
      sb.append('\n');
      sb.append(Nat.nox("Kód tovaru: %1", goodsCode));
    }
    // The bonus name is added only for a darček.
    if (bonusName != null && isDarcek()) {
      sb.append('\n');
      sb.append(bonusName);
    }
    return sb.toString();
  }

  private String dateOrNothing(Date date) {
    if (date == null) return "---";
    return TngUtilities.dateOrDateTimeToStr(date);
  }

  /**
   * Returns true only after save and export both complete; returns false when the voucher could
   * not be built, since the error was already shown, or when the user declines a retry.
   */
  public boolean createAndSaveDokladVydajDarceka() {
    Voucher voucher = createVoucherForDarcek();
    if (voucher == null) return false; // chybove hlasenie uz bolo

    // Each attempt repeats the header setup and takes a new dodlist for the voucher type and
    // accounting date, so a retry does not reuse the values from the failed attempt.
    while (true) {
      try {
        TngConnection connection = KasaShare.connectionLocal;
        voucher.setNewHeaderBeforeSave(connection);
        voucher.dodlist = DocNumbering.nextDodlist(connection, voucher.typdokladu, voucher.getDateUct());
        voucher.vystup = "PRINTER";
        voucher.saveAndCommit(connection);
        voucher.exportAfterSave();
        return true;
      } catch (Throwable e) {
        Exception ee = new Exception(Nat.nox("Došlo k chybe pri ukladaní dokladu výdaja darčeka"), e);
        TngSwing.exceptionShow(ee);
        if (!TngSwing.msgAsk(Nat.nox("Doklad výdaja darčeka nebol uložený. Opakovať?"))) return false;
      }
    }
  }

  /**
   * Any failure is shown to the user and turned into a null result, which the caller treats as
   * already reported.
   */
  private Voucher createVoucherForDarcek() {
    try {
      Voucher voucher = new Voucher();
      voucher.typdokladu = 'B';

      VoucherTovar tovar = createVoucherTovarForDarcek();

      // One item with quantity one, in the voucher's price group.
      VoucherItem vi = new VoucherItem(tovar, BigDecimal.ONE, voucher.censkup);
      vi.vyrcislo = bonusCode;
      // The note joins goodsCode and bonusName with " - " and is cut to 250 characters.
      vi.poznamka = TngUtilities.strLeft(TngUtilities.strExt(goodsCode, " - ", bonusName), 250);
      // Uses the goods' own VAT rate when a goods record was loaded, otherwise the default gift
      // rate for the voucher's accounting date.
      BigDecimal sadzba = (tovar.exists ? tovar.sadzbaDph : VoucherItem.getSadzbaDarcekDefault(voucher.getDateUct()));
      vi.setCenaZavazna(KasaUtilities.SUMA_ZERO, KasaUtilities.SUMA_ZERO, sadzba);
      voucher.add(vi);

      // The gift is issued free, so both the item price and the voucher sum are zero.
      voucher.suma = KasaUtilities.SUMA_ZERO;
      return voucher;
    } catch (Throwable e) {
      Exception ee = new Exception(Nat.nox("Došlo k chybe pri vytváraní dokladu výdaja darčeka"), e);
      TngSwing.exceptionShow(ee);
    }
    return null;
  }

  private VoucherTovar createVoucherTovarForDarcek() throws Exception {
    TngConnection connection = KasaShare.connectionLocal;

    ArrayList<BarcodeItem> bis = new ArrayList<>();

    VoucherTovar tovar = new VoucherTovar();

    if (!TngUtilities.isEmpty(goodsCode)) {
      Barcode.findTovaryEan(connection, goodsCode, bis);
    }
    // Only an exact single barcode match is used; no match, several matches or an empty goodsCode
    // lead to the fallback below.
    if (bis.size() == 1) {
      BarcodeItem bi = bis.get(0);
      tovar.load(connection, bi.getTovar());
      if (tovar.exists) return tovar;
    }

    // Fallback goods: a cleared record whose kod is the first 20 characters of gameCode.
    tovar.clear();
    tovar.kod = TngUtilities.strLeft(gameCode, 20);
    return tovar;
  }

}
