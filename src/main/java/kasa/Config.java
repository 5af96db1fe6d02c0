/*
 * Holds the cash register's settings as public fields that start from the defaults declared here,
 * plus a few database lookups that fill in shop details. loadDependency reads the central shop's
 * address and, when predajnaKod names another shop, that shop's address from the ADRESA table. The
 * same lookup also sets obchodnyRegister and predajnaTyp as a side effect. unsafeLoadOnStart
 * replaces kasaKod with a value from PanelConfigPredajna, and getKontrolaDni gives the day window
 * that the document checks use, never below one day.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.panel.config.PanelConfigPredajna;
import kasa.swing.TngSwing;

public class Config {
	/**
	 * Values for the krajina field, which defaults to KRAJINA_SR.
	 */
	public static final int KRAJINA_SR=0;
	public static final int KRAJINA_CR=1;
	
	/**
	 * Values for loginMode, whose default is LOGIN_MODE_NEVER.
	 */
	public static final int LOGIN_MODE_EVERY=0;
	public static final int LOGIN_MODE_FIRST=1;
	public static final int LOGIN_MODE_NEVER=2;

	/**
	 * Values for rychleKlavesyPozicia, whose default is RKLAVESY_POZICIA_TAB_POD.
	 */
	public static final int RKLAVESY_POZICIA_NEZOBRAZOVAT=0;
	public static final int RKLAVESY_POZICIA_TAB_POD=1;
	public static final int RKLAVESY_POZICIA_TAB_NALAVO=2;
	public static final int RKLAVESY_POZICIA_TAB_NAPRAVO=3;
	public static final int RKLAVESY_POZICIA_PODFKEYS=4;

	public static final int STAV_ZASOB_NONE=0;
	public static final int STAV_ZASOB_LOCAL=1;
	public static final int STAV_ZASOB_CENTRAL=2;
	
	public static final int ZACIATOK_PREDAJA_NONE=0;
	public static final int ZACIATOK_PREDAJA_KARTA=1;
	public static final int ZACIATOK_PREDAJA_FIRMA=2;
	
	public static final String KASA_KOD_DEFAULT="PCKASA";
	
	/**
	 * The shop code that loadPredajna always looks up as adresaCentrala, and the default of
	 * predajnaKod.
	 */
	public static final String PREDAJNA_KOD_CENTRALA="0";
	
	public static final String SKLAD_DEFAULT="SKL";
	public static final String CENSKUP_DEFAULT="CEN";
	/**
	 * The default of infix, -1.
	 */
	public static final int INFIX_NONE=-1;

	/**
	 * The limit fields start from this _SK set; two limits in the _CZ set are null, so copying
	 * that set into the fields leaves limitUctenkaHotovost and limitFakturaUhrada null.
	 */
	public static final BigDecimal DEF_LIMIT_UCTENKA_SK=new BigDecimal("1600.00");
	public static final BigDecimal DEF_LIMIT_UCTENKA_HOTOVOST_SK=new BigDecimal("1000.00");
	public static final BigDecimal DEF_LIMIT_FAKTURA_UHRADA_SK=new BigDecimal("5000.00");
	public static final BigDecimal DEF_MIN_DOPLATOK_TALOS_ZLAVA=new BigDecimal("1.00");
	
	public static final BigDecimal DEF_LIMIT_UCTENKA_CZ=new BigDecimal("10000.00");
	public static final BigDecimal DEF_LIMIT_UCTENKA_HOTOVOST_CZ=null;
	public static final BigDecimal DEF_LIMIT_FAKTURA_UHRADA_CZ=null;
	


	public int obchodnyDenZaciatok;
	public int kontrolaDni;
	public int logoutAuto;
	public int logoutAutoWarning=30;
	public int loginMode=Config.LOGIN_MODE_NEVER;
	public String sklad=SKLAD_DEFAULT;
	public String vosklad;
	public int infix=Config.INFIX_NONE;
	public String censkup=CENSKUP_DEFAULT;
	public String censkupMin;
	public boolean povolitPredajPodMinCenu;
	public String tovskupTopup;
	public String kasaKod=KASA_KOD_DEFAULT;
	/**
	 * While this stays at the central code, loadPredajna loads only adresaCentrala and leaves
	 * adresaPobocka null.
	 */
	public String predajnaKod=PREDAJNA_KOD_CENTRALA;
	public String predajnaTyp;
	public String hotkeysSada=null;
	public String patickaUctenky=null;
	public String obchodnyRegister;
	public Adresa adresaCentrala;
	public Adresa adresaPobocka;
	public int krajina=KRAJINA_SR;
	public int zlavnenaCenaDesatiny=2;
	public boolean povolitZmenitFlgDph;
	public BigDecimal limitUctenka=DEF_LIMIT_UCTENKA_SK;
	public BigDecimal limitUctenkaHotovost=DEF_LIMIT_UCTENKA_HOTOVOST_SK;
	public BigDecimal limitFakturaUhrada=DEF_LIMIT_FAKTURA_UHRADA_SK;
	public BigDecimal minDoplatokTalosZlava=DEF_MIN_DOPLATOK_TALOS_ZLAVA;
	public String servisneHeslo="SERVICE_PASSWORD_PLACEHOLDER";
	public boolean displejNazovPlu;
	public boolean displejFiremneCeny;
	public boolean zaokruhlenieNa5Centov;
	public boolean tlacDuplikatUhradyFa;
	public boolean tlacTerminalPotvrdenka;
	public int zaciatokPredaja=ZACIATOK_PREDAJA_NONE;
	public boolean rychleKlavesyPouzi;
	public boolean predajDoMinusu;
	public boolean predajPoZaruke;
	public boolean povinnaPoznamkaPriStorne;
	public boolean povinnaPoznamkaPriZlave;
	public boolean povinnaPlatba;
	public boolean povinneVyrcisloSady;
	public boolean touchPanel;
	public boolean cakajPoUctenke;
	public boolean zadatMnozstvo;
	public boolean pametatFilterCennika;
	public boolean predajPrilozenaKarta;
	public boolean predajExistujucaKarta;
	public boolean stavZasobVyrobky;
	public boolean vyplatitObalyInejPobocky;
	
	public boolean zakaznikEan;
	public int zakaznikEanPozicia;
	public int zakaznikEanDlzka;
	

	public int vzorkovnikRiadky;
	public int vzorkovnikStlpce;

	//source
	public String docPrinter;
	public String tlacDlReportFile;
	public String tlacDlVytlacky;
	
	
	public boolean funckeysOnLeftSide=true;
	public int rychleKlavesyPozicia=Config.RKLAVESY_POZICIA_TAB_POD;
	public int rychleKlavesyMax;
	public int stavZasob=STAV_ZASOB_NONE;
	public String tlacFaReportFile;
	public String tlacFaVytlacky;
	
	//config
	public boolean downloadItems;
	public boolean downloadUpdate;
	public boolean downloadCustom;
	
	
	
	/**
	 * Set predajnaKod before calling this, because the branch lookup uses its current value.
	 */
	public void loadDependency(TngConnection connection){
		loadPredajna(connection);
		
		
	}
	
	
	/**
	 * The four fields are cleared first because predajnaTyp and obchodnyRegister are only written
	 * when a row is found, so old values would otherwise survive a failed lookup. The central row
	 * is read first, so a branch row with those columns overwrites the central values.
	 */
	private void loadPredajna(TngConnection connection){
		predajnaTyp=null;
		obchodnyRegister=null;
		adresaCentrala=null;
		adresaPobocka=null;
		
		//centrala
		adresaCentrala=loadPredajnaAdresa(connection,PREDAJNA_KOD_CENTRALA);
		
		//pobocka
		if (!PREDAJNA_KOD_CENTRALA.equals(predajnaKod)){
			adresaPobocka=loadPredajnaAdresa(connection,predajnaKod);
		}
	}
	
	/**
	 * Never returns null: with no matching row, or after an error, the result keeps nazov1 set to
	 * the shop code and nazov2 set to "?". The loop body runs exactly once because it always ends
	 * at the break.
	 */
	private Adresa loadPredajnaAdresa(TngConnection connection,String predajnaKod){
		Adresa adresa=new Adresa();
		adresa.nazov1=predajnaKod;
		adresa.nazov2="?";
		
		PreparedStatement st=null;
		try{
			// The LEFT JOIN with NVL uses the country name from c_staty when A.stat matches a row
			// there, and the raw A.stat value otherwise. The columns are read back by position, 1
			// to 15, so their order in the SELECT must not change.
			String sql="SELECT A.nazov1,A.nazov2,A.ulica,A.mesto,A.psc,NVL(S.nazov,A.stat),A.telefon,A.fax,A.email,A.ico,A.icdph,A.dicdu,A.lieh_evc,A.register,A.typ FROM ADRESA A\n"
					+"LEFT JOIN c_staty S ON S.xx=A.stat\n"
					+"WHERE A.xx=?";
			for(st = connection.prepareStatement(sql);;){
				st.setString(1,predajnaKod);
				ResultSet rs=connection.executeQuery(st);
				if (rs.next()){
					adresa.nazov1=TngUtilities.emptyToNull(rs.getString(1));
					adresa.nazov2=TngUtilities.emptyToNull(rs.getString(2));
					adresa.ulica=TngUtilities.emptyToNull(rs.getString(3));
					adresa.mesto=TngUtilities.emptyToNull(rs.getString(4));
					adresa.psc=TngUtilities.emptyToNull(rs.getString(5));
					adresa.stat=TngUtilities.emptyToNull(rs.getString(6));
					adresa.telefon=TngUtilities.emptyToNull(rs.getString(7));
					adresa.fax=TngUtilities.emptyToNull(rs.getString(8));
					adresa.email=TngUtilities.emptyToNull(rs.getString(9));
					adresa.ico=TngUtilities.emptyToNull(rs.getString(10));
					adresa.icdphs=TngUtilities.emptyToNull(rs.getString(11));
					adresa.dicdu=TngUtilities.emptyToNull(rs.getString(12));
					adresa.liehEvc=TngUtilities.emptyToNull(rs.getString(13));
					// These two columns are stored on the Config instance rather than on the
					// returned Adresa.
					obchodnyRegister=TngUtilities.emptyToNull(rs.getString(14));
					predajnaTyp=TngUtilities.emptyToNull(rs.getString(15));
				}
				break;
			}
		}
		catch(Throwable e){
			TngSwing.exceptionShow(e);
		}
		finally{
			connection.close(st);
		}
		
		return adresa;
	}
	
	public void unsafeLoadOnStart(){
		kasaKod=PanelConfigPredajna.loadKasaKodDirect();
	}
	
	public int getKontrolaDni(){
		// A value below 1 falls back to 7 days: 0 or -3 gives 7, while 3 gives 3.
		return kontrolaDni<1?7:kontrolaDni;
	}
	
}
