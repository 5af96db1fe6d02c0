/*
 * Contract for a payment terminal driver. The can methods report which optional operations an
 * implementation offers. Service and payment operations report their outcome by filling the passed
 * result object and write progress to the console instead of throwing, while open and
 * saveDocumentsAvas may throw.
 */
package kasa.device;

import java.math.BigDecimal;

/**
 * Platobny terminal
 */
public interface Terminal
{
  String getName();

  void open() throws Exception;

  boolean isOpened();

  void close();

  String getInfo();

  // Podporovane operacie
  boolean canLinkAC();

  boolean canLinkAVAS();

  boolean canCashback();

  boolean canRefundSolo();

  boolean canPayMeal();

  boolean canUnikasa();

  boolean canTopUp();

  boolean canTopUpSolo();

  boolean canLastTransaction();

  boolean canActualize();

  // Servisne operacie
  void testLinkAC(TerminalResultCmd res, Consolable console);

  void testLinkAVAS(TerminalResultCmd res, Consolable console);

  void actualize(TerminalResultCmd res, Consolable console);

  void lastTransaction(TerminalResultCmd res, Consolable console);

  void reportDX(TerminalResultCmd res, Consolable console);

  void reportDZ(TerminalResultCmd res, Consolable console);

  // Platby
  void cardPay(BigDecimal payWithCashback, BigDecimal cashback, String vs, TerminalResultPay res, Consolable console);

  void cardRefund(BigDecimal amount, String vs, TerminalResultPay res, Consolable console);

  /**
   * Refund without a voucher number, the operation that canRefundSolo reports as available.
   */
  void cardRefundSolo(BigDecimal amount, TerminalResultPay res, Consolable console);

  /**
   * Reverses a card payment by its authorization code and amount; only success and info come back,
   * in a plain command result.
   */
  void cardRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console);

  void mealPay(BigDecimal amount, String vs, TerminalResultPay res, Consolable console);

  void mealRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console);

  void unikasaReserve(String barcode, TerminalResultUnikasa res, Consolable console);

  void topUpReserve(String barcode, TerminalResultTopUp res, Consolable console);

  void topUpRevert(String barcode, String authCode, TerminalResultCmd res, Consolable console);

  void topUpSolo(String provider, BigDecimal amount, TerminalResultTopUp res, Consolable console);

  // Relacia s rezervovanymi operaciami (potvrdenie az po ulozeni dokladu)
  boolean needRealize();

  void realize(TerminalResultCmd res, Consolable console);

  /**
   * Takes only the console, so it has no result object to report success through.
   */
  void unrealize(Consolable console);

  void endSession();

  void abortSession();

  void saveDocumentsAvas() throws Exception;
}
