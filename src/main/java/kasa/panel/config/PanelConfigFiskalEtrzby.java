/*
 * Settings for a fiscal module that prints through PanelConfigPrinter and sends sales through an
 * Eet client. initializeFiskal builds the Eet object and the printer from a saved tree, with the
 * Eet constants as fallbacks. copyParamsToHotovostCz moves the shared settings into the other
 * module's tree and saves it. The switch checkbox is outside the item table, so its value lives
 * only while the dialog is open.
 */
package kasa.panel.config;

import kasa.KasaShare;
import kasa.device.Eet;
import kasa.device.FiskalEtrzby;
import kasa.library.Nat;
import kasa.library.TngPrmTree;
import kasa.swing.component.TngCheckBox;

/**
 * Nastavenie fiškálneho modulu Etržby ČR: tlačiareň a odosielanie tržieb do EET.
 * Voľba prepnutia na Hotovosť ČR sa neukladá, vykoná ju konfigurácia zariadení.
 */
public class PanelConfigFiskalEtrzby extends PanelConfigPrinter
{
  /**
   * These defaults match the fallbacks in initializeFiskal, so a never-saved tree shows the same
   * values in the dialog as the module gets at runtime.
   */
  private static final String[][] ITEMS_EET = {
      ITEM_DODAVATEL, ITEM_MAIL,
      {"EetUrl", "S", Eet.DEF_URL, Nat.x("Adresa služby EET")},
      {"EetCakanie", "I", Integer.toString(Eet.DEF_CAKANIE_SEKUNDY), Nat.x("Čakanie na odpoveď (sekundy)")},
      {"EetCertifikat", "S", Eet.DEF_CERTIFIKAT, Nat.x("Certifikát (súbor .p12 v priečinku etrzby, bez prípony)")},
      {"EetHeslo", "P", Eet.DEF_HESLO, Nat.x("Heslo certifikátu")},
      {"EetDic", "S", Eet.DEF_ICDPH, Nat.x("DIČ poplatníka")},
      {"EetDicPoverujici", "S", "", Nat.x("DIČ poverujúceho poplatníka")},
      {"EetProvozovna", "I", Integer.toString(Eet.DEF_PROVOZOVNA), Nat.x("Označenie prevádzky")},
      {"EetOnline", "B", "1", Nat.x("Bežný režim (inak zjednodušený)")},
  };

  private final TngCheckBox jSwitchToHotovostCz = new TngCheckBox();


  public PanelConfigFiskalEtrzby()
  {
    // DEF_OUTPUT is the same default output that the HotovostCz dialog uses.
    super(Nat.x("Fiškálny modul %1", FiskalEtrzby.NAME), PanelConfigFiskalHotovostCz.DEF_OUTPUT, ITEMS_EET);
    addRow(Nat.x("Prepnúť na %1 (bez EET)", "Hotovosť ČR"), jSwitchToHotovostCz);
    setOptimalSize();
  }


  /** Používateľ si zvolil prechod na fiškálny modul Hotovosť ČR */
  public boolean isSwitchToHotovostCz()
  {
    return jSwitchToHotovostCz.isSelected();
  }


  /** Nastaví fiškálny modul podľa p */
  public static void initializeFiskal(FiskalEtrzby fiskal, TngPrmTree p) throws Exception
  {
    Eet eet = new Eet();
    eet.setUrl(p.getString("EetUrl", Eet.DEF_URL));
    // The wait is stored in seconds and converted to milliseconds, e.g. 5 becomes 5000.
    eet.setTimeoutConnection(p.getInt("EetCakanie", Eet.DEF_CAKANIE_SEKUNDY) * 1000);
    eet.setDic_popl(p.getString("EetDic", Eet.DEF_ICDPH));
    String poverujici = p.getString("EetDicPoverujici");
    // A missing or empty delegating tax ID is passed to Eet as null.
    eet.setDic_poverujiciho(poverujici == null || poverujici.isEmpty() ? null : poverujici);
    eet.setId_provoz(p.getInt("EetProvozovna", Eet.DEF_PROVOZOVNA));
    eet.setRezimOnline(p.getBoolean("EetOnline", true));
    fiskal.setEet(eet);
    fiskal.setPrinter(createPrinter(p, PanelConfigFiskalHotovostCz.DEF_OUTPUT));
    fiskal.setAccessorSmtpServer(KasaShare::getSmtpServer);
    fiskal.setDodavatel(p.getString("Dodavatel", FiskalEtrzby.DEF_DODAVATEL));
    fiskal.setMailPossibility(p.getBoolean("Mail", FiskalEtrzby.DEF_MAIL_POSSIBILITY));
    // The certificate is set last, with its password decrypted through Items against the table
    // default.
    eet.setCertificate(p.getString("EetCertifikat", Eet.DEF_CERTIFIKAT)
        , new PanelConfigBase.Items(p, ITEMS_EET).password("EetHeslo"));
  }


  /** Tlačiareň, dodávateľa a mail z nastavenia Etržby prenesie do nastavenia Hotovosť ČR a uloží ho */
  public static void copyParamsToHotovostCz(TngPrmTree paramsEtrzby, TngPrmTree paramsHotovost) throws Exception
  {
    // Besides the printer parameters, only the Dodavatel and Mail keys are copied, and then the
    // target tree is saved.
    copyPrinterParams(paramsEtrzby, paramsHotovost, ITEM_DODAVATEL[0], ITEM_MAIL[0]);
    KasaShare.saveParams(paramsHotovost);
  }
}
