package kasa.panel;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.device.FiskalDocResult;
import kasa.library.Nat;
import kasa.swing.TngSwing;

/**
 * Tlač uloženého dokladu vo fiškálnom module, ktorú po chybe možno zopakovať (OK dialógu)
 */
public final class TlacDokladu
{
  /** Vytlačenie dokladu, výsledok v docPrinted */
  public interface Fiskalize
  {
    void run() throws Exception;
  }


  private TlacDokladu ()
  {
  }


  /**
   * Ak doklad ešte nie je vytlačený, vytlačí ho a zapíše fiškálne údaje; potom doklad odovzdá na export.
   * @return výsledok doSave: false ak sa doklad nevytlačil a tlač sa má zopakovať
   */
  public static boolean fiskalizeAndExport (Voucher voucher, FiskalDocResult docPrinted, Fiskalize fiskalize) throws Exception
  {
    if (!docPrinted.fiskalized) {
      fiskalize.run();
      if (!docPrinted.fiskalized)
        return !TngSwing.msgAsk(Nat.x("Doklad nebol vytlačený. Želáte si tlač zopakovať?"));
      voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted);
    }
    voucher.exportAfterSave();
    return true;
  }

}
