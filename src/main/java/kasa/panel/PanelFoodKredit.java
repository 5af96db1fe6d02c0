/*
 * Tops up the credit of a debit food card, or returns part of it when the amount is negative, and
 * fiscalizes the operation. runModalNew starts with a fresh voucher for the card, and
 * runModalDodatocne reopens a voucher that is already stored. setData sets up the fields from the
 * voucher. doSave then validates the input, stores the voucher once, calls Food.doKredit, prints a
 * fiscal document and exports the voucher. The fields saved, dodatocne, modified and docPrinted
 * are shared across these steps. They keep a repeated Save from storing or fiscalizing the voucher
 * twice. Scanning an eKasa QR code fills in the original document.
 */
package kasa.panel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import kasa.BarcodeEkasa;
import kasa.DisplayUtilities;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.device.FiskalDocResult;
import kasa.device.FiskalDocVoucher;
import kasa.device.FiskalItem;
import kasa.device.FiskalPay;
import kasa.device.ReadersListener;
import kasa.library.DokladBuilder;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.plugin.Food;
import kasa.plugin.FoodCard;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;
import kasa.swing.component.TngTextFieldInteger;

/**
 * Dobitie kreditu karty
 */
public class PanelFoodKredit extends TngPanel implements ReadersListener
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final GridBagLayout gridBagLayout2 = new GridBagLayout();

  private final JPanel jPanelPocetAndSuma = new JPanel();
  private final TngLabel jLabelPocet = new TngLabel();
  private final TngLabel jLabelSuma = new TngLabel();
  private final TngLabel jLabelOsc = new TngLabel();
  private final TngLabel jLabelStredisko = new TngLabel();
  private final TngLabel jLabeZostatok = new TngLabel();
  private final TngLabel jLabelOrigdok = new TngLabel();
  private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private final TngTextFieldInteger jPocet = new TngTextFieldInteger();
  private final TngTextField jOrigdok = new TngTextField(44);
  private final TngTextField jMeno = new TngTextField();
  private final TngTextField jStredisko = new TngTextField();
  private final TngTextFieldBigDecimal jZostatok = new TngTextFieldBigDecimal();

  private final PanelPlatby panelPlatby = new PanelPlatby();

  /**
   * Unit price of credit, taken from Food.kreditCenaJedn through zeroToNull. While it is non-null,
   * the user enters a unit count and the amount is computed from it.
   */
  private BigDecimal cenaJedn;
  private Voucher voucher;
  private boolean saved;  // ci uz bol zaznam ulozeny
  private boolean modified;  // ci sa zmenil - urobila sa transakcia, tlaca sa porukpka alebo uz bol vytlaceny
  /**
   * True when the panel was opened on a voucher that was already stored. doSave then skips
   * validation and saving and goes straight to the transaction and printing.
   */
  private boolean dodatocne;


  private PanelFoodKredit () throws Exception
  {
    jbInit();
  }


  private void jbInit () throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Dobitie kreditu"));

    jPanelPocetAndSuma.setOpaque(false);
    jPanelPocetAndSuma.setLayout(gridBagLayout2);
    jLabelPocet.setText(Nat.x("Počet jednotiek"));
    jLabelSuma.setText(Nat.x("Suma"));
    jLabelOsc.setText(Nat.x("Meno"));
    jLabelStredisko.setText(Nat.x("Organizácia"));
    jLabeZostatok.setText(Nat.x("Zostatok"));
    jLabelOrigdok.setText(Nat.x("Originálny doklad"));

    jPanelPocetAndSuma.add(jLabelPocet, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    jPanelPocetAndSuma.add(jPocet, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 0, 0));
    jPanelPocetAndSuma.add(jLabelSuma, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    jPanelPocetAndSuma.add(jSuma, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    add(jPanelPocetAndSuma, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
    add(jLabelOrigdok, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jOrigdok, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelOsc, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jMeno, new GridBagConstraints(1, 2, 3, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelStredisko, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jStredisko, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabeZostatok, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 1, 10), 0, 0));
    add(jZostatok, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));

    add(panelPlatby, new GridBagConstraints(0, 4, 4, 1, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 0));

    // Pressing the action key in the count field recomputes the amount straight away.
    jPocet.addActionListener(e -> calcSumaFromPocet());

    jMeno.setReadOnly(true);
    jMeno.setColumns(55);
    jStredisko.setReadOnly(true);
    jZostatok.setReadOnly(true);
    jZostatok.setColumns(12);
    jZostatok.setMinDecimals(2);
    jPocet.setFieldSize('±',3);
    jPocet.setColumns(4);
    jSuma.setFieldSize('±',11,2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    panelPlatby.initialize(KasaShare.config.limitUctenkaHotovost, false, false, true);
    // Links the amount field to the payments panel.
    panelPlatby.setFieldSuma(jSuma);
  }


  @Override
  public void codeReaded (String code, boolean isBarcode)
  {
    // Only a barcode that BarcodeEkasa can parse is accepted. An online receipt gives its uid, any
    // other gives its okp. All other input, including non-barcode reads, only shows a warning.
    if (isBarcode) {
      BarcodeEkasa be = BarcodeEkasa.createFromBarcode(code);
      if (be != null) {
        jOrigdok.setText(be.isOnline()?be.uid: be.okp);
        return;
      }
    }
    TngSwing.msgWarning(Nat.x("V tomto okne je možné použiť len QR kód eKasa"));
  }


  /**
   * Vypocitaj sumu z poctu
   */
  private void calcSumaFromPocet ()
  {
    // Does nothing without a unit price. Example: unit price 5.00 and count 3 give 15.00, which is
    // rounded by sumaDecimals and also set as the amount due in the payments panel.
    if (cenaJedn != null) {
      int pocet = jPocet.getInteger();
      BigDecimal suma = cenaJedn.multiply( new BigDecimal(pocet) );
      suma = KasaUtilities.sumaDecimals(suma);
      jSuma.setBigDecimal(suma);
      panelPlatby.setUhrada(suma);
    }
  }


  /**
   * Result of fiscal printing, shared between setData and print. Once fiskalized is set, print
   * does not fiscalize again.
   */
  private final FiskalDocResult docPrinted = new FiskalDocResult();

  private void setData ( Voucher voucher )
  {
    cenaJedn = KasaUtilities.zeroToNull(Food.kreditCenaJedn);
    this.voucher = voucher;
    modified = false;
    // A voucher with a nonzero cdok is already stored, so it opens in the "additionally on
    // document" mode.
    saved = voucher.cdok != 0;
    dodatocne = saved;

    visiblePocetSuma();
    if (saved) {  // rezim "Dodatocne na doklade"
      setTitle(Voucher.DODATOCNE_OPERATION_NAME);
      resolveCenaJednByVoucher();
      jOrigdok.setText(voucher.poznamka);
      jSuma.setBigDecimal(voucher.suma);
      panelPlatby.setUhradaAndPlatbyByVoucher(voucher);
      afterSaved();
      docPrinted.canExists = true;  // v rezime dodatocne na doklade sa vzdy da zistovat z eKasy ci bola uctenka vytlacena
    }
    showCard();
    visibleOrigdok();
    setOptimalHeight();
  }


  /**
   * Zisti, ci dobitie na doklade je vyjadrene ako mnozstvo alebo len suma
   */
  private void resolveCenaJednByVoucher ()
  {
    if (cenaJedn != null) {
      // suma dobitia musi odpovedat niekolkonasobku ceny jednotky, inak sa berie ako jedna jednotka
      BigDecimal pocet = voucher.suma.divide(Food.kreditCenaJedn, 4, RoundingMode.HALF_UP);
      if (KasaUtilities.isInteger(pocet))
        jPocet.setInteger(pocet.intValue());
      else {
        jPocet.setInteger(1);
        cenaJedn = voucher.suma;
      }
    }
  }


  private void showCard ()
  {
    FoodCard card = voucher.getFoodCard();
    jMeno.setText( card.getOscAndMeno() );
    jStredisko.setText( card.getStredisko() );
    // The balance shown is card.stav.limitAmountMonth, which doSave also uses as the limit for a
    // return.
    jZostatok.setBigDecimal( card.stav.limitAmountMonth );
  }


  /**
   * Nastav viditelnost a enabled pre pocet/sumy kreditu (ak sa predava ako kredit)
   */
  private void visiblePocetSuma ()
  {
    boolean hasPocet = cenaJedn != null;
    jLabelPocet.setVisible(hasPocet);
    jPocet.setVisible(hasPocet);
    jSuma.setReadOnly(hasPocet);  // ak sa zadava pocet, suma sa len vypocita
  }


  /**
   * Mame k dispozicii origdok? ak ano, zobraz ho
   */
  private void visibleOrigdok ()
  {
    // Shown when the fiscal device requires an original document or one is already present, for
    // example from the voucher note or a scan.
    boolean visible = needStornoOrigdok()  ||  !jOrigdok.isEmpty();
    jLabelOrigdok.setVisible(visible);
    jOrigdok.setVisible(visible);
  }


  // --------------------------------------------------------------------------


  @Override
  public boolean doCancel () throws Exception
  {
    // Asks only when the voucher was saved in this panel but a later step such as the transaction
    // or printing did not complete. A voucher opened as already stored closes without asking.
    if (saved  &&  !dodatocne)
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol odoslaný alebo vytlačený. Naozaj si želáte pokračovať bez odoslania alebo vytlačenia?"));
    else
      return true;
  }


  @Override
  public boolean doSave () throws Exception
  {
    if (!dodatocne) {
      // Recomputes first, so a count typed without pressing the action key still applies.
      calcSumaFromPocet();

      String origdok = jOrigdok.getTextTrimOrNull();
      BigDecimal suma = jSuma.getBigDecimal();
      Component focusSumaOrPocet = cenaJedn != null ? jPocet : jSuma;
      if (suma.signum() == 0) {
        if (cenaJedn != null)
          return TngSwing.msgNovalid(Nat.x("Zadajte počet jednotiek pre dobitie kreditu"), jPocet);
        else
          return TngSwing.msgNovalid(Nat.x("Zadajte sumu"), jSuma);
      }

      // A negative amount is a return. It may not exceed the balance: with a balance of 10.00, an
      // amount of -12.00 fails because 10 < 12. It also needs the storno right.
      if (suma.signum() < 0) {
        FoodCard foodCard = voucher.getFoodCard();
        BigDecimal zostatok = foodCard.stav.limitAmountMonth;
        if (zostatok.compareTo(suma.negate()) < 0)
          return TngSwing.msgNovalid(Nat.x("Suma vrátenia je väčšia ako zostatok na účte"), focusSumaOrPocet);
        if (!KasaShare.getAccess(Pokladnik.PRAVO_STORNO))
          return false;  // ma dostatocne opravnenie k stornu
      }

      if (!panelPlatby.setPlatbyToVoucher(voucher, suma))
        return false;

      // The original document is required only when credit is sold as a voucher, the amount is
      // negative and the fiscal device asks for it.
      if (Food.kreditPredaj == 1  &&  suma.signum() < 0  &&  needStornoOrigdok()  &&  origdok==null)
        return TngSwing.msgNovalid(Nat.x("Zadajte originálny doklad"), jOrigdok);

      voucher.typdokladu = 'G';
      voucher.poznamka = origdok;
      voucher.suma = suma;
      // Storing comes before the transaction and printing. save and print each return early once
      // done, so pressing Save again after a later failure does not store or fiscalize the voucher
      // a second time.
      save();
    }
    transact();
    print();
    voucher.exportAfterSave();
    return true;
  }


  /**
   * Uloz do databazy
   */
  private void save () throws Exception
  {
    if (saved)
      return;

    // The new header is set up before saveAndCommit writes the voucher to the local database.
    voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
    voucher.vystup = "PRINTER";
    voucher.saveAndCommit(KasaShare.connectionLocal);
    saved = true;
    afterSaved();
  }


  private void afterSaved ()
  {
    // After saving, the inputs are frozen so that what is printed matches the stored voucher.
    jPocet.setReadOnly(true);
    jSuma.setReadOnly(true);
    jOrigdok.setReadOnly(true);
    panelPlatby.freezePlatby();
  }


  /**
   * Vytlacenie listka
   */
  private void print () throws Exception
  {
    if (docPrinted.fiskalized)
      return;  // uz bol vytlaceny

    // When kreditPredaj is 1, a fiscal voucher with an item line is printed; for any other value,
    // a cash-in/out document is printed.
    if (Food.kreditPredaj != 1)
      printAsCashInOut();
    else
      printAsVoucher();

    // If fiscalization did not succeed, no fiscal data is stored and modified stays as it was.
    if (!docPrinted.fiskalized)
      return;

    voucher.vystup = "PRINTER";
    voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted);
    modified = true;
  }


  /**
   * Tlačiť ako samostatný CashInOut doklad
   */
  private void printAsCashInOut () throws Exception
  {
    String info = createInfoCashInOut();
    FiskalUtilities.fiskalizeCashInOut(voucher, info, docPrinted);
  }


  /**
   * Tlačiť ako uctovny doklad
   */
  private void printAsVoucher () throws Exception
  {
    boolean hasPocet = cenaJedn != null;
    // With a unit price of 5.00 and a count of 3, the item is 3 pieces at 5.00 with a total of
    // voucher.suma, 15.00. Without a unit price, it is 1 piece priced at the whole amount.
    BigDecimal mnozstvo = hasPocet ? new BigDecimal( jPocet.getInteger() ) : BigDecimal.ONE;
    BigDecimal cena = hasPocet ? cenaJedn : voucher.suma;
    String origdok = voucher.poznamka;

    List<FiskalItem> items = new ArrayList<>(4);
    // The original document number from the voucher note travels with the item.
    items.add(new FiskalItem(Food.kreditNazov, Nat.x("ks"), mnozstvo, '\0', origdok,
                              cena,cena,voucher.suma, null, Food.kreditSadzbaDph, 'A'));

    // vytlac dokument
    String header = createInfoVoucher();
    List<FiskalPay> pays = voucher.createFiskalPays();
    String recipients = null;  // kupujuci, odberatelia
    String kassa = KasaShare.config.kasaKod;  // oznacenie pokladne
    String cashier = FiskalUtilities.getFiskalCashier();  // meno pokladnika
    Date created = voucher.getTimeSaved();
    FiskalDocVoucher doc = new FiskalDocVoucher(kassa, cashier, recipients, voucher.xx, created, voucher.cdok,
                                                voucher.suma, voucher.zaokruhlenie, 0, null,
                                                header, null, items, pays);

    FiskalUtilities.fiskalizeVoucher(doc, docPrinted, false);
  }


  /**
   * Tlac pre akvoucher
   */
  private String createInfoVoucher ()
  {
    FoodCard card = voucher.getFoodCard();
    DokladBuilder doklad = new DokladBuilder();
    doklad.initializeWidthByFiskal();
    doklad.addCenter(Nat.x("KARTA"));
    doklad.addLeft( Food.getCardOscOrName(card) );
    doklad.addLeft( Food.getTransactionInfo(voucher) );
    doklad.addLeft( getNewZostatokInfo(card) );
    return doklad.toString();
  }


  /**
   * Tlac pre Vkladny/Vyberajuci kredit
   */
  private String createInfoCashInOut ()
  {
    // Prints the same lines as createInfoVoucher, then a separator and the payment info. In the
    // voucher path the payments go to FiskalDocVoucher as pays instead.
    FoodCard card = voucher.getFoodCard();
    DokladBuilder doklad = new DokladBuilder();
    doklad.initializeWidthByFiskal();
    doklad.addCenter(Nat.x("KARTA"));
    doklad.addLeft( Food.getCardOscOrName(card) );
    doklad.addLeft( Food.getTransactionInfo(voucher) );
    doklad.addLeft( getNewZostatokInfo(card) );
    doklad.addSeparator();
    voucher.addPlatbyInfo(doklad);
    return doklad.toString();
  }


  private String getNewZostatokInfo ( FoodCard card )
  {
    // The new balance is the current balance plus the voucher amount: 10.00 + 15.00 = 25.00, or
    // 10.00 - 4.00 = 6.00 for a return. For a non-debit card or an unknown balance, "?" is
    // printed.
    if (card.isDebet()  &&  card.stav.limitAmountMonth!=null) {
      BigDecimal zostatok = card.stav.limitAmountMonth.add(voucher.suma);
      return Nat.x("Nový zostatok: %1", TngUtilities.price(zostatok));
    } else
      return Nat.x("Nový zostatok: %1","?");
  }


  private void transact () throws Exception
  {
    // modified is set only when Food.doKredit reports true.
    if (Food.doKredit(voucher))
      modified = true;
  }


  private static boolean needStornoOrigdok ()
  {
    if (Food.kreditPredaj != 1)
      return false;  // origdok sa vyzaduje len pri predaji ako voucher
    return KasaShare.fiskal.needItemStornoOrigdok();
  }



  // --------------------------------------------------------------------------


  private static boolean isPossible ( FoodCard card )
  {
    if (card==null)
      return TngSwing.msgWarning(Nat.x("Načítajte čipovú kartu na ktorú si želáte dobiť kredit"));
    if (!card.isDebet())
      return TngSwing.msgWarning(Nat.x("Typ čipovej karty %1 nie je možné dobiť", card.getTypNazov()));
    if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ))
      return false;
    return true;
  }


  /**
   * Run as modal dialog
   */
  public static boolean runModalNew ( FoodCard card, Date dateUct )
  {
    try {
      if (!isPossible(card))
        return false;

      PanelFoodKredit p = new PanelFoodKredit();
      Voucher voucher = Voucher.createVoucherForFoodCredit(card, dateUct);
      p.setData(voucher);
      WindowDialog.runModal(p, 19);
      // The caller learns whether the new voucher was stored.
      return p.saved;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    } finally {
      // The customer display is returned to idle on every exit path.
      DisplayUtilities.idle();
    }
  }


  /**
   * Spusti ako dodatocnu transakciu na existujucom doklade
   */
  public static boolean runModalDodatocne ( Voucher voucher )
  {
    try {
      if (!isPossible(voucher.getFoodCard()))
        return false;

      PanelFoodKredit p = new PanelFoodKredit();
      p.setData(voucher);
      WindowDialog.runModal(p, 3);
      // The voucher was already stored in this mode, so the result reports whether a transaction
      // or fiscal print happened.
      return p.modified;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    } finally {
      DisplayUtilities.idle();
    }
  }



}
