/*
 * Main program settings. A tabbed form is built from a long item table, plus six receipt-print
 * controls that VoucherPrint stores in the Uctenka subtree instead of as items. The dialog edits
 * KasaShare.PARAMS_SETTINGS, and after a successful save Kasa is told the configuration changed.
 * apply is the runtime side: it reads the shop tree with PanelConfigPredajna's table and this tree
 * with this table. It then writes the values into KasaShare.config, the shared VoucherPrint, the
 * SMTP server holder and static fields of plugin classes.
 */
package kasa.panel.config;

import kasa.Config;
import kasa.Kasa;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.VoucherPrint;
import kasa.library.Nat;
import kasa.library.TngPrmTree;
import kasa.library.TngSmtpServer;
import kasa.plugin.Camarero;
import kasa.plugin.Coop;
import kasa.plugin.Food;
import kasa.plugin.Nike;
import kasa.plugin.PpgVratenie;
import kasa.plugin.Ucet;
import kasa.swing.component.TngCheckBox;
import kasa.swing.component.TngComboBox;

/**
 * Nastavenie programu (Kasa/Nastavenia): predaj, pokladník, limity, zobrazenie, tlač, centrála a služby, moduly.
 */
public class PanelConfigKasa extends PanelConfigBase
{
  /**
   * Each T row opens a new tab that holds the rows after it. C defaults are choice indices, e.g.
   * LoginMode "2" selects the third choice, "Nikdy". The choice order therefore fixes the integer
   * values that apply copies into Config and plugin fields.
   */
  private static final String[][] ITEMS = {
      {"T", "T", "", Nat.x("Predaj")},
      {"ObchodnyDenZaciatok", "I", "0", Nat.x("Posun začiatku obchodného dňa (minúty)")},
      {"ZaciatokPredaja", "C", "0", Nat.x("Začiatok predaja") + "|" + Nat.x("Bez výberu") + "|" + Nat.x("Karta zákazníka") + "|" + Nat.x("Firma")},
      {"ZadatMnozstvo", "B", "0", Nat.x("Zadávať množstvo pred tovarom")},
      {"PredajDoMinusu", "B", "0", Nat.x("Povoliť predaj do mínusu")},
      {"PredajPoZaruke", "B", "0", Nat.x("Povoliť predaj po záruke")},
      {"PovolitPredajPodMinCenu", "B", "0", Nat.x("Povoliť predaj pod minimálnu cenu")},
      {"PovolitZmenitFlgDph", "B", "0", Nat.x("Povoliť zmenu sadzby DPH")},
      {"PovinnaPoznamkaPriStorne", "B", "0", Nat.x("Povinná poznámka pri storne")},
      {"PovinnaPoznamkaPriZlave", "B", "0", Nat.x("Povinná poznámka pri zľave")},
      {"PovinnaPlatba", "B", "0", Nat.x("Povinné zadanie platby")},
      {"PovinneVyrcisloSady", "B", "0", Nat.x("Povinné výrobné čísla sady")},
      {"CakajPoUctenke", "B", "0", Nat.x("Čakať po vytlačení účtenky")},
      {"PametatFilterCennika", "B", "0", Nat.x("Pamätať filter cenníka")},
      {"PredajPrilozenaKarta", "B", "0", Nat.x("Predaj len na priloženú kartu")},
      {"PredajExistujucaKarta", "B", "0", Nat.x("Predaj len na existujúcu kartu")},
      {"VyplatitObalyInejPobocky", "B", "0", Nat.x("Vyplatiť obaly inej pobočky")},
      {"ZaokruhlenieNa5Centov", "B", "0", Nat.x("Zaokrúhlenie hotovosti na 5 centov")},
      {"ZlavnenaCenaDesatiny", "I", "2", Nat.x("Desatinné miesta zľavnenej ceny")},
      {"StavZasob", "C", "0", Nat.x("Stav zásob") + "|" + Nat.x("Nezobrazovať") + "|" + Nat.x("Lokálny") + "|" + Nat.x("Z centrály")},
      {"StavZasobVyrobky", "B", "0", Nat.x("Stav zásob aj pre výrobky")},
      {"T", "T", "", Nat.x("Pokladník")},
      {"LoginMode", "C", "2", Nat.x("Prihlásenie pokladníka") + "|" + Nat.x("Pri každom doklade") + "|" + Nat.x("Pri prvom doklade") + "|" + Nat.x("Nikdy")},
      {"LogoutAuto", "I", "0", Nat.x("Automatické odhlásenie po nečinnosti (sekundy, 0 = nie)")},
      {"LogoutAutoWarning", "I", "30", Nat.x("Upozornenie pred odhlásením (sekundy)")},
      {"KontrolaDni", "I", "7", Nat.x("Kontrola neodoslaných dokladov (dni)")},
      {"ServisneHeslo", "P", "", Nat.x("Servisné heslo (prázdne = predvolené)")},
      {"T", "T", "", Nat.x("Limity")},
      {"LimitUctenka", "N", "", Nat.x("Limit účtenky (prázdne = podľa krajiny)")},
      {"LimitUctenkaHotovost", "N", "", Nat.x("Limit hotovosti na účtenke (prázdne = podľa krajiny)")},
      {"LimitFakturaUhrada", "N", "", Nat.x("Limit úhrady faktúry (prázdne = podľa krajiny)")},
      {"MinDoplatokTalosZlava", "N", Config.DEF_MIN_DOPLATOK_TALOS_ZLAVA.toPlainString(), Nat.x("Minimálny doplatok pri zľave Talos")},
      {"T", "T", "", Nat.x("Zobrazenie")},
      {"FunckeysOnLeftSide", "B", "1", Nat.x("Funkčné klávesy na ľavej strane")},
      {"FunkcieVypnute", "S", "", Nat.x("Vypnuté funkcie (čísla oddelené čiarkou)")},
      {"RychleKlavesyPouzi", "B", "0", Nat.x("Používať rýchle klávesy")},
      {"RychleKlavesyPozicia", "C", "1", Nat.x("Rýchle klávesy") + "|" + Nat.x("Nezobrazovať") + "|" + Nat.x("Záložka pod predajom") + "|" + Nat.x("Záložka naľavo") + "|" + Nat.x("Záložka napravo") + "|" + Nat.x("Pod funkčnými klávesmi")},
      {"RychleKlavesyMax", "I", "0", Nat.x("Najviac rýchlych kláves (0 = bez obmedzenia)")},
      {"VzorkovnikRiadky", "I", "0", Nat.x("Vzorkovník: riadky")},
      {"VzorkovnikStlpce", "I", "0", Nat.x("Vzorkovník: stĺpce")},
      {"DisplejFiremneCeny", "B", "0", Nat.x("Zobraziť firemné ceny na displeji")},
      {"ZakaznikEan", "B", "0", Nat.x("Karta zákazníka v EAN kóde")},
      {"ZakaznikEanPozicia", "I", "0", Nat.x("Pozícia karty v EAN kóde")},
      {"ZakaznikEanDlzka", "I", "0", Nat.x("Dĺžka karty v EAN kóde")},
      {"T", "T", "", Nat.x("Centrála a služby")},
      {"DownloadItems", "B", "0", Nat.x("Sťahovať tovary z centrály")},
      {"DownloadUpdate", "B", "0", Nat.x("Sťahovať aktualizačný súbor údajov")},
      {"DownloadCustom", "B", "0", Nat.x("Sťahovať súbory prispôsobenia")},
      {"SmtpHost", "S", "", Nat.x("Mailový server (prázdne = neposielať)")},
      {"SmtpPort", "I", "25", Nat.x("Port mailového servera")},
      {"SmtpUser", "S", "", Nat.x("Používateľ mailového servera")},
      {"SmtpHeslo", "P", "", Nat.x("Heslo mailového servera")},
      {"SmtpFrom", "S", "", Nat.x("Adresa odosielateľa")},
      {"SmtpStarttls", "B", "0", Nat.x("Šifrovanie STARTTLS")},
      {"CoopServerUrl", "S", "", Nat.x("Adresa služby Coop Bonus (prázdne = predvolená)")},
      {"NikeServerUrl", "S", "", Nat.x("Adresa služby Niké (prázdne = predvolená)")},
      {"UctyPocet", "I", "20", Nat.x("Počet otvorených účtov")},
      {"UctyStlpce", "I", "5", Nat.x("Stĺpce tlačidiel otvorených účtov")},
      {"PpgDf", "S", "FAV", Nat.x("Druh faktúry pre vrátenie PPG")},
      {"PpgMaxDni", "I", "30", Nat.x("Vrátenie PPG najviac dní od vystavenia")},
      {"T", "T", "", Nat.x("Moduly")},
      {"Coop", "B", "0", Nat.x("Coop: zapnutý")},
      {"CoopBonus", "B", "0", Nat.x("Coop: bonus")},
      {"CoopSpravy", "B", "0", Nat.x("Coop: správy")},
      {"CoopMenejChyb", "B", "0", Nat.x("Coop: menej hlásení chýb")},
      {"CoopTest", "B", "0", Nat.x("Coop: testovací režim")},
      {"CoopLog", "B", "0", Nat.x("Coop: záznam komunikácie")},
      {"Nike", "B", "0", Nat.x("Žreby Niké: zapnuté")},
      {"NikeOrganizacia", "S", "", Nat.x("Žreby Niké: organizácia")},
      {"NikeKluc", "P", "", Nat.x("Žreby Niké: autorizačný kľúč")},
      {"NikeLimit", "N", Nike.DEF_LIMIT.toPlainString(), Nat.x("Žreby Niké: najvyššia výhra (prázdne = bez obmedzenia)")},
      {"NikeTest", "B", "0", Nat.x("Žreby Niké: testovací režim")},
      {"NikeLog", "B", "0", Nat.x("Žreby Niké: záznam komunikácie")},
      {"Food", "B", "0", Nat.x("FOOD: zapnutý")},
      {"FoodKreditPredaj", "C", "0", Nat.x("FOOD: dobitie kreditu") + "|" + Nat.x("Vklad") + "|" + Nat.x("Účtenka")},
      {"FoodKreditNazov", "S", Food.KREDIT_NAZOV_DEF, Nat.x("FOOD: názov dobitia kreditu")},
      {"FoodKreditCenaJedn", "N", "", Nat.x("FOOD: cena jednotky kreditu")},
      {"FoodKreditSadzbaDph", "N", "", Nat.x("FOOD: sadzba DPH kreditu")},
      {"FoodKosik", "C", "0", Nat.x("FOOD: košíkový predaj") + "|" + Nat.x("Nie") + "|" + Nat.x("Výdaj na kartu") + "|" + Nat.x("Zúčtovanie na kartu") + "|" + Nat.x("Výdaj na štítok")},
      {"FoodDisplejKarta", "C", "0", Nat.x("FOOD: karta na displeji") + "|" + Nat.x("Nezobrazovať") + "|" + Nat.x("Stav") + "|" + Nat.x("Stav a meno")},
      {"FoodTlacKarta", "C", "0", Nat.x("FOOD: karta na účtenke") + "|" + Nat.x("Osobný účet") + "|" + Nat.x("Meno") + "|" + Nat.x("Osobný účet a meno")},
      {"FoodVytlackyDebet", "I", "0", Nat.x("FOOD: výtlačky pri debete")},
      {"FoodJedalen", "S", "", Nat.x("FOOD: jedáleň")},
      {"Ucty", "B", "0", Nat.x("Otvorené účty: zapnuté")},
      {"Camarero", "B", "0", Nat.x("Camarero: zapnuté")},
      {"CamareroAdresar", "S", Camarero.DEF_DIR, Nat.x("Camarero: adresár")},
      {"T", "T", "", Nat.x("Tlač")},
      {"TlacTerminalPotvrdenka", "B", "1", Nat.x("Tlačiť potvrdenku platobného terminálu")},
      {"TlacDuplikatUhradyFa", "B", "0", Nat.x("Tlačiť duplikát úhrady faktúry")},
      {"TlacFaReportFile", "S", "", Nat.x("Zostava faktúry")},
      {"TlacFaVytlacky", "S", "", Nat.x("Výtlačky faktúry")},
      {"TlacDlReportFile", "S", "", Nat.x("Zostava dodacieho listu")},
      {"TlacDlVytlacky", "S", "", Nat.x("Výtlačky dodacieho listu")},
  };

  /**
   * Holds receipt options between setData and save. It is loaded from and saved to the Uctenka
   * subtree and is separate from KasaShare.voucherPrint, which apply fills.
   */
  private final VoucherPrint voucherPrint = new VoucherPrint();
  /**
   * These controls are not table items, so the base class neither loads nor saves them; setData
   * and save handle them here.
   */
  private final TngCheckBox jTlacZlavaZakaznik = new TngCheckBox();
  private final TngCheckBox jTlacZlavaSuma = new TngCheckBox();
  private final TngCheckBox jTlacPoznamka = new TngCheckBox();
  private final TngCheckBox jTlacLenZlavnenaCena = new TngCheckBox();
  private final TngCheckBox jTlacNazovPlu = new TngCheckBox();
  private final TngComboBox<String> jTlacZakaznik = new TngComboBox<>();


  public PanelConfigKasa()
  {
    super(Nat.x("Nastavenie programu"), ITEMS);
    jbInit();
  }


  private void jbInit()
  {
    // The selected index is stored as tlacZakaznik, so the order of these four texts fixes the
    // meaning of saved values.
    jTlacZakaznik.initModel(new String[]{Nat.x("Netlačiť"), Nat.x("Karta"), Nat.x("Karta a adresa")
        , Nat.x("Adresa len pre EVČ liehu")});
    // Added after the table, so these rows land in the last tab, Tlač, whose row panel is still
    // the base class's current target.
    addRow(Nat.x("Účtenka: zákazník"), jTlacZakaznik);
    addRow(Nat.x("Účtenka: zľava zákazníka"), jTlacZlavaZakaznik);
    addRow(Nat.x("Účtenka: suma zľavy"), jTlacZlavaSuma);
    addRow(Nat.x("Účtenka: poznámka"), jTlacPoznamka);
    addRow(Nat.x("Účtenka: len zľavnená cena"), jTlacLenZlavnenaCena);
    addRow(Nat.x("Účtenka: názov PLU"), jTlacNazovPlu);
    setOptimalSize();
  }


  @Override
  public void setData(TngPrmTree p)
  {
    // The base call loads the table fields and records p for doSave; the receipt options then come
    // from p's Uctenka subtree.
    super.setData(p);
    voucherPrint.loadFromParams(p.getSubParams("Uctenka"));
    jTlacZakaznik.setSelectedIndex(voucherPrint.tlacZakaznik, 2);
    jTlacZlavaZakaznik.setSelected(voucherPrint.tlacZlavaZakaznik);
    jTlacZlavaSuma.setSelected(voucherPrint.tlacZlavaSuma);
    jTlacPoznamka.setSelected(voucherPrint.tlacPoznamka);
    jTlacLenZlavnenaCena.setSelected(voucherPrint.tlacLenZlavnenaCena);
    jTlacNazovPlu.setSelected(voucherPrint.tlacNazovPlu);
  }


  @Override
  protected boolean save(TngPrmTree p) throws Exception
  {
    // A failed base validation returns before the receipt options are touched. They are then
    // written into p's own Uctenka subtree, so doSave persists them together with the rest of
    // params.
    if (!super.save(p))
      return false;
    voucherPrint.tlacZakaznik = jTlacZakaznik.getSelectedIndex();
    voucherPrint.tlacZlavaZakaznik = jTlacZlavaZakaznik.isSelected();
    voucherPrint.tlacZlavaSuma = jTlacZlavaSuma.isSelected();
    voucherPrint.tlacPoznamka = jTlacPoznamka.isSelected();
    voucherPrint.tlacLenZlavnenaCena = jTlacLenZlavnenaCena.isSelected();
    voucherPrint.tlacNazovPlu = jTlacNazovPlu.isSelected();
    voucherPrint.saveToParams(p.getSubParams("Uctenka"));
    return true;
  }


  @Override
  public boolean doSave() throws Exception
  {
    // The service password guards the save, and configChanged runs only after the parameters were
    // stored.
    if (!KasaUtilities.verifyServicePassword() || !super.doSave())
      return false;
    Kasa.getInstance().configChanged(false);
    return true;
  }


  /**
   * Prenesie nastavenie predajne a programu do {@link KasaShare#config} a súvisiacich častí programu
   */
  public static void apply(TngPrmTree paramsPredajna, TngPrmTree paramsSettings)
  {
    // Writes directly into the shared Config object, so code reading KasaShare.config sees the new
    // values at once.
    Config c = KasaShare.config;
    // Shop values use PanelConfigPredajna's table for defaults, and settings values use this
    // class's ITEMS; a key missing from the matching table throws.
    Items p = new Items(paramsPredajna, PanelConfigPredajna.ITEMS);
    // Text values pass through Items.s, so a blank entry with a blank default becomes null in
    // Config.
    c.kasaKod = p.s("KasaKod");
    c.predajnaKod = p.s("PredajnaKod");
    c.krajina = p.i("Krajina");
    c.sklad = p.s("HlavnySklad");
    c.vosklad = p.s("VelkoSklad");
    c.censkup = p.s("Censkup");
    c.censkupMin = p.s("CenskupMin");
    c.tovskupTopup = p.s("TovskupTopup");
    c.hotkeysSada = p.s("HotkeysSada");

    Items s = new Items(paramsSettings, ITEMS);
    // Each boolean and integer falls back to its table default when never saved, e.g. an unsaved
    // LogoutAutoWarning gives 30.
    c.obchodnyDenZaciatok = s.i("ObchodnyDenZaciatok");
    c.zaciatokPredaja = s.i("ZaciatokPredaja");
    c.zadatMnozstvo = s.b("ZadatMnozstvo");
    c.predajDoMinusu = s.b("PredajDoMinusu");
    c.predajPoZaruke = s.b("PredajPoZaruke");
    c.povolitPredajPodMinCenu = s.b("PovolitPredajPodMinCenu");
    c.povolitZmenitFlgDph = s.b("PovolitZmenitFlgDph");
    c.povinnaPoznamkaPriStorne = s.b("PovinnaPoznamkaPriStorne");
    c.povinnaPoznamkaPriZlave = s.b("PovinnaPoznamkaPriZlave");
    c.povinnaPlatba = s.b("PovinnaPlatba");
    c.povinneVyrcisloSady = s.b("PovinneVyrcisloSady");
    c.cakajPoUctenke = s.b("CakajPoUctenke");
    c.pametatFilterCennika = s.b("PametatFilterCennika");
    c.predajPrilozenaKarta = s.b("PredajPrilozenaKarta");
    c.predajExistujucaKarta = s.b("PredajExistujucaKarta");
    c.vyplatitObalyInejPobocky = s.b("VyplatitObalyInejPobocky");
    c.zaokruhlenieNa5Centov = s.b("ZaokruhlenieNa5Centov");
    c.zlavnenaCenaDesatiny = s.i("ZlavnenaCenaDesatiny");
    c.stavZasob = s.i("StavZasob");
    c.stavZasobVyrobky = s.b("StavZasobVyrobky");
    c.loginMode = s.i("LoginMode");
    c.logoutAuto = s.i("LogoutAuto");
    c.logoutAutoWarning = s.i("LogoutAutoWarning");
    c.kontrolaDni = s.i("KontrolaDni");
    String heslo = s.password("ServisneHeslo");
    // An empty stored password keeps the default from a freshly constructed Config, so clearing
    // the field restores that built-in password.
    c.servisneHeslo = heslo.isEmpty() ? new Config().servisneHeslo : heslo;

    // Krajina is read before the limits because it chooses their fallbacks: KRAJINA_CR selects the
    // _CZ constants and any other value the _SK ones. A blank limit then yields the country
    // default, e.g. an empty LimitUctenka in a Czech shop gives DEF_LIMIT_UCTENKA_CZ.
    boolean cz = c.krajina == Config.KRAJINA_CR;
    c.limitUctenka = s.n("LimitUctenka", cz ? Config.DEF_LIMIT_UCTENKA_CZ : Config.DEF_LIMIT_UCTENKA_SK);
    c.limitUctenkaHotovost = s.n("LimitUctenkaHotovost", cz ? Config.DEF_LIMIT_UCTENKA_HOTOVOST_CZ : Config.DEF_LIMIT_UCTENKA_HOTOVOST_SK);
    c.limitFakturaUhrada = s.n("LimitFakturaUhrada", cz ? Config.DEF_LIMIT_FAKTURA_UHRADA_CZ : Config.DEF_LIMIT_FAKTURA_UHRADA_SK);
    // A blank value falls back to the same constant that is the table default.
    c.minDoplatokTalosZlava = s.n("MinDoplatokTalosZlava", Config.DEF_MIN_DOPLATOK_TALOS_ZLAVA);

    c.funckeysOnLeftSide = s.b("FunckeysOnLeftSide");
    c.rychleKlavesyPouzi = s.b("RychleKlavesyPouzi");
    c.rychleKlavesyPozicia = s.i("RychleKlavesyPozicia");
    c.rychleKlavesyMax = s.i("RychleKlavesyMax");
    c.vzorkovnikRiadky = s.i("VzorkovnikRiadky");
    c.vzorkovnikStlpce = s.i("VzorkovnikStlpce");
    c.displejFiremneCeny = s.b("DisplejFiremneCeny");
    c.zakaznikEan = s.b("ZakaznikEan");
    c.zakaznikEanPozicia = s.i("ZakaznikEanPozicia");
    c.zakaznikEanDlzka = s.i("ZakaznikEanDlzka");

    // The receipt footer comes from the shop tree, not from the settings tree.
    c.patickaUctenky = p.s("PatickaUctenky");
    c.tlacTerminalPotvrdenka = s.b("TlacTerminalPotvrdenka");
    c.tlacDuplikatUhradyFa = s.b("TlacDuplikatUhradyFa");
    c.tlacFaReportFile = s.s("TlacFaReportFile");
    c.tlacFaVytlacky = s.s("TlacFaVytlacky");
    c.tlacDlReportFile = s.s("TlacDlReportFile");
    c.tlacDlVytlacky = s.s("TlacDlVytlacky");
    // The shared VoucherPrint is loaded from the same Uctenka subtree the dialog writes.
    KasaShare.voucherPrint.loadFromParams(paramsSettings.getSubParams("Uctenka"));

    c.downloadItems = s.b("DownloadItems");
    c.downloadUpdate = s.b("DownloadUpdate");
    c.downloadCustom = s.b("DownloadCustom");
    // KasaShare gets null when no SMTP host is set; the fiscal modules read this holder through
    // KasaShare.getSmtpServer.
    KasaShare.setSmtpServer(createSmtpServer(s));
    // Blank service URLs become null here.
    Coop.serverUrl = s.s("CoopServerUrl");
    Nike.serverUrl = s.s("NikeServerUrl");
    // Room size and button columns for open accounts fall back to 20 and 5.
    Ucet.room.pocet = s.i("UctyPocet");
    Ucet.room.stlpce = s.i("UctyStlpce");
    PpgVratenie.configDf = s.s("PpgDf");
    PpgVratenie.configMaxDays = s.i("PpgMaxDni");

    // Module switches are static plugin fields, so they change only when apply runs.
    Coop.coopEnabled = s.b("Coop");
    Coop.bonusEnabled = s.b("CoopBonus");
    Coop.messagesEnabled = s.b("CoopSpravy");
    Coop.errosReduced = s.b("CoopMenejChyb");
    Coop.testMode = s.b("CoopTest");
    Coop.logEnabled = s.b("CoopLog");
    Nike.enabled = s.b("Nike");
    Nike.organization = s.s("NikeOrganizacia");
    Nike.key = s.password("NikeKluc");
    // A key never saved keeps the plugin's DEF_LIMIT. Once saved, a blank value gives null and a
    // number is parsed.
    Nike.limit = paramsSettings.containsKey("NikeLimit") ? s.n("NikeLimit", null) : Nike.DEF_LIMIT; // emptied = no limit
    Nike.testMode = s.b("NikeTest");
    Nike.logEnabled = s.b("NikeLog");
    Food.enabled = s.b("Food");
    Food.kreditPredaj = s.i("FoodKreditPredaj");
    Food.kreditNazov = s.s("FoodKreditNazov");
    // With null as fallback, blank food-credit price and VAT rate stay null.
    Food.kreditCenaJedn = s.n("FoodKreditCenaJedn", null);
    Food.kreditSadzbaDph = s.n("FoodKreditSadzbaDph", null);
    // Combo indices, e.g. FoodKosik 2 is the third choice, "Zúčtovanie na kartu".
    Food.kosikMode = s.i("FoodKosik");
    Food.displejKarta = s.i("FoodDisplejKarta");
    Food.tlacKarta = s.i("FoodTlacKarta");
    Food.vytlackyDebet = s.i("FoodVytlackyDebet");
    Food.jedalen = s.s("FoodJedalen");
    Ucet.enabled = s.b("Ucty");
    Camarero.enabled = s.b("Camarero");
    Camarero.camareroDir = s.s("CamareroAdresar");
  }


  /** Mailový server, null ak nie je zadaný */
  private static TngSmtpServer createSmtpServer(Items s)
  {
    // A blank host returns null before any other SMTP field is read.
    if (s.s("SmtpHost") == null)
      return null;
    TngSmtpServer smtp = new TngSmtpServer();
    smtp.host = s.s("SmtpHost");
    smtp.port = s.i("SmtpPort");
    smtp.user = s.s("SmtpUser");
    // The password is decrypted against the table default, as all password items are.
    smtp.password = s.password("SmtpHeslo");
    smtp.from = s.s("SmtpFrom");
    smtp.starttls = s.b("SmtpStarttls");
    return smtp;
  }


  public static void runModal()
  {
    // Opens on the settings subtree with flag value 3 | 64, which is passed unchanged to
    // WindowDialog.
    runModal(PanelConfigKasa::new, KasaShare.PARAMS_SETTINGS, 3 | 64);
  }
}
