/*
 * Finds receipts in pckasadokh from the last getKontrolaDni days that have a bkp but no fik,
 * reports them, and resends them through the current Fiskal module. odoslanieNeodoslanychDokladov
 * checks first and, if anything is pending, runs registerDoklady in a WindowWorker task.
 * registerDoklady calls the module-specific registerDoklad for each row and writes each returned
 * fik back with its own commit. Afterwards the check runs again and shows what is still unsent.
 * stopwatchVerified is restarted by every check that is not limited to earlier days.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kasa.backwork.BackworkExportDoc;
import kasa.device.Fiskal;
import kasa.device.FiskalDocResult;
import kasa.device.FiskalEtrzby;
import kasa.device.FiskalPortos;
import kasa.device.FiskalPro;
import kasa.device.FiskalVat;
import kasa.library.Nat;
import kasa.library.Stopwatch;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.plugin.Etrzby;
import kasa.swing.TngProgressable;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;

public final class EetUtilities {
	private EetUtilities(){
	}
	
	/**
	 * Restarted by every call to checkNeodoslaneDoklady with toYesterday false.
	 */
	public static final Stopwatch stopwatchVerified=new Stopwatch();
	
	
	private static CheckResult checkNeodoslaneDokladyWithWaitCursor(){
		try {
			TngWaitCursor.setOn();
			
			return checkNeodoslaneDoklady(false);
		}
		finally{
			TngWaitCursor.setOff();
		}
	}
	
	
	/**
	 * Returns null when nothing is pending; otherwise returns a CheckResult holding a message, or
	 * the error if the query failed. The window starts kontrolaDni days before the current
	 * accounting date: a date of the 10th with 7 days gives datum >= the 3rd. toYesterday adds
	 * datum < that date, which leaves out the current day.
	 */
	public static CheckResult checkNeodoslaneDoklady(boolean toYesterday){
		if (!toYesterday){
			stopwatchVerified.start();
		}
		
		TngConnection connection=KasaShare.connectionLocal;
		
		PreparedStatement st=null;
		try{
			int kontrolaDni=KasaShare.config.getKontrolaDni();
			Date dateUct=KasaUtilities.calcDateUctAcutal();
			
			Date dateKontrola=TngUtilities.dateAddDays(dateUct,-kontrolaDni);
			
			String sql=
				"SELECT COUNT(*),MIN(H.datum),MIN(H.xid),SUM(H.suma) FROM pckasadokh H"
				+" WHERE H.datum>=? AND H.bkp IS NOT NULL AND H.fik IS NULL"
			;
			if (toYesterday){
				sql=sql+" AND datum<?";
			}
			
			for(st = connection.prepareStatement(sql);;){
				st.setDate(1,TngConnection.getSqlDateOnly(dateKontrola));
				if (toYesterday){
					st.setDate(2,TngConnection.getSqlDateOnly(dateUct));
				}
				
				ResultSet rs=connection.executeQuery(st);
				// COUNT(*) without GROUP BY always yields exactly one row, so the result of next()
				// is not checked.
				rs.next();
				
				int count=rs.getInt(1);
				if (count==0){
					return null;
				}
				
				Date minDateUct=rs.getTimestamp(2);
				// MIN(H.xid) is read as a timestamp, and the same column becomes timeSaved in
				// registerDoklady.
				Date minTimeReal=rs.getTimestamp(3);
				BigDecimal sum=rs.getBigDecimal(4);

				String x=KasaUtilities.infoDokladDelay(minTimeReal);
				String h=Nat.x("Neodoslané doklady od %1, počet %2 v sume %3",
						TngUtilities.dateToStr(dateKontrola),
						count,
						TngUtilities.numberToString(sum,2)
						);
				h=h+", "+x;
				
				return new CheckResult(h,minTimeReal,minDateUct);
			}
		}
		catch(Throwable e){
			return new CheckResult(Nat.x("Chyba pri zisťovaní neodoslaných dokladov"),e);
		}
		finally{
			connection.close(st);
		}
	}
	
	/**
	 * Sends only after the check finds pending documents; otherwise it just tells the user that
	 * the documents are sent.
	 */
	public static void odoslanieNeodoslanychDokladov(){
		if (checkNeodoslaneDokladyWithWaitCursor()==null){
			TngSwing.msgInfo(Nat.x("Doklady sú odoslané"));
		}
		else{
			registerDocsWithoutCheck();
		}
	}
	
	public static void checkUnregisteredAfterRegisterAndShow(){
		CheckResult r=checkNeodoslaneDokladyWithWaitCursor();
		if (r==null){
			TngSwing.msgInfo(Nat.x("Doklady boli úspešne odoslané"));
		}
		else{
			r.show();
		}
	}
	
	private static void registerDocsWithoutCheck(){
		// When the Etrzby plugin reports that registration is off, nothing is sent and the
		// follow-up check is skipped.
		if (Etrzby.isEtrzby() && Etrzby.isRegistraciaOff()){
			TngSwing.msgInfo(Nat.x("Odosielanie dokladov je dočasne vypnuté"));
			return;
		}
		
		try{
			Fiskal fiskal=KasaShare.fiskal;
			WindowWorker.TaskProgressable r=progress->{
				try{
					// join and unjoin use the same tag, and unjoin sits in finally so it runs even
					// when sending throws.
					fiskal.join("REGISTRATION_DOCS");
					registerDoklady(fiskal,progress);
				}
				finally{
					fiskal.unjoin("REGISTRATION_DOCS");
				}
			};
			
			WindowWorker.execute(Nat.x("Odoslanie neodoslaných dokladov"),r);
		}
		catch(Throwable e){
			TngSwing.exceptionShow(e);
		}
		
		// Runs after the worker call, and also after an error there, followed by a fresh check
		// whose result is shown.
		BackworkExportDoc.wakeup();
		
		checkUnregisteredAfterRegisterAndShow();
	}
	
	/**
	 * Uses the same date window as the check but never the toYesterday limit, and goes from the
	 * newest document to the oldest.
	 */
	private static void registerDoklady(Fiskal fiskal,TngProgressable progress) throws Exception{
		TngConnection connection=KasaShare.connectionLocal;
		
		PreparedStatement st=null;
		PreparedStatement stUpdateFik=null;
		try{
			progress.start(Nat.x("Odoslanie neodoslaných dokladov"));
			
			startRegister(fiskal);
		
			stUpdateFik=connection.prepareStatement("UPDATE pckasadokh SET fik=?,xuo=?,xud=SYSDATE WHERE xx=?");
			
			int kontrolaDni=KasaShare.config.getKontrolaDni();
			Date dateUct=KasaUtilities.calcDateUctAcutal();
			Date dateKontrola=TngUtilities.dateAddDays(dateUct,-kontrolaDni);
			
			for(st = connection.prepareStatement(
				"SELECT count(*) over(),H.xx,H.bkp,H.flgstav,H.kasa,H.xid,H.cdok,H.suma,H.zaokr FROM pckasadokh H"
				+" WHERE H.datum>=? and H.bkp IS NOT NULL AND H.fik IS NULL ORDER BY H.datum desc,H.cdok desc")
			;;){
				st.setDate(1,TngConnection.getSqlDateOnly(dateKontrola));
				
				ResultSet rs=connection.executeQuery(st);
				// A single doc and a single res are reused for all rows, and eetInitResponse
				// resets res before each document.
				DocDataForEetSend doc=new DocDataForEetSend();
				FiskalDocResult res=new FiskalDocResult();
				
				int done=0;
				while (rs.next()){
					if (done==0){
						progress.setMax(rs.getInt(1));
					}

					doc.xx=rs.getString(2);
					doc.bkp=rs.getString(3);
					// 'E' is the fallback character passed to strFirstChar.
					doc.flgstav=TngUtilities.strFirstChar(rs.getString(4),'E');
					doc.kasa=rs.getString(5);
					doc.timeSaved=rs.getTimestamp(6);
					doc.cdok=rs.getInt(7);
					doc.suma=rs.getBigDecimal(8);
					doc.zaokr=rs.getBigDecimal(9);
					
					
					FiskalUtilities.eetInitResponse(res);
					
					registerDoklad(fiskal,doc,connection,res);
					
					FiskalUtilities.eetResultShowErrors(res);
					
					String fik=FiskalUtilities.getResultFik(res);
					
					// Each fik is committed on its own, so documents that were already registered
					// stay saved if a later one fails or the user stops.
					if (fik!=null){
						stUpdateFik.setString(1,fik);
						// A document flagged FLGSTAV_EXPORTED is marked XUO_FIK_NEED_EXPORT; every
						// other document is marked XUO_FIK_EXPORTED.
						stUpdateFik.setString(2,(doc.flgstav==Voucher.FLGSTAV_EXPORTED)?Voucher.XUO_FIK_NEED_EXPORT:Voucher.XUO_FIK_EXPORTED);
						stUpdateFik.setString(3,doc.xx);
						connection.executeUpdate(stUpdateFik);
						connection.commit();
					}
					
					// Only an exception asks the user whether to stop; an eet_error alone moves on
					// to the next document. After a stop, progress.end still runs.
					if (res.eet_exception!=null){
						if (TngSwing.msgAsk(Nat.x("Želáte si prerušiť odosielanie dokladov?"))){
							break;
						}
					}
					
					done++;
					progress.setProgress(done);
				}
			
				progress.end();
				break;
			}
		}
		finally{
			connection.close(stUpdateFik);
			connection.close(st);
		}
	}
	
	/**
	 * Only FiskalPro needs its checker started; a failure here is only logged and sending still
	 * goes ahead.
	 */
	private static void startRegister(Fiskal fiskal){
		try{
			if (fiskal instanceof FiskalPro){
				FiskalPro fiskalpro=(FiskalPro)fiskal;
				fiskalpro.eetCheckerStart();
			}
		}
		catch(Throwable e){
			TngUtilities.exceptionLog(e);
		}
	}
	
	/**
	 * An unsupported module sets eet_exception, so each of its documents leads to the stop prompt.
	 */
	private static void registerDoklad(Fiskal fiskal,DocDataForEetSend doc,TngConnection connection,FiskalDocResult res){
		if (fiskal instanceof FiskalPortos){
			FiskalPortos portos=(FiskalPortos)fiskal;
			registerDokladPortos(portos,doc,res);
		}
		else if (fiskal instanceof FiskalPro){
			FiskalPro fiskalpro=(FiskalPro)fiskal;
			registerDokladFiskalPro(fiskalpro,doc,res);
		}
		else if (fiskal instanceof FiskalEtrzby){
			FiskalEtrzby etrzby=(FiskalEtrzby)fiskal;
			registerDokladEtrzby(etrzby,doc,connection,res);
		}
		else{
			res.eet_exception=new Exception(Nat.x("Fiškálny modul %1 nepodporuje operáciu %2",fiskal.getName(),Nat.x("Odoslanie neodoslaných dokladov")));
		}
	}
	
	/**
	 * Asks the module for its stored result for doc.xx and flags an error when the bkp it returns
	 * differs from the stored one.
	 */
	private static void registerDokladPortos(FiskalPortos portos,DocDataForEetSend doc,FiskalDocResult res){
		try{
			portos.eetCheckerDocResult(doc.xx,res);
			
			if (!doc.bkp.equals(res.bkp)){
				res.eet_error=Nat.x("Nesúhlasí OKP");
			}
		}
		catch(Throwable e){
			TngUtilities.exceptionLog(e);
			res.eet_exception=e;
		}
	}
	
	private static void registerDokladFiskalPro(FiskalPro fiskalpro,DocDataForEetSend doc,FiskalDocResult res){
		try{
			fiskalpro.eetCheckerDocResult(doc.xx,res);
			
			if (!doc.bkp.equals(res.bkp)){
				res.eet_error=Nat.x("Nesúhlasí OKP");
			}
		}
		catch(Throwable e){
			TngUtilities.exceptionLog(e);
			res.eet_exception=e;
		}
	}

	/**
	 * Rebuilds the registration from the stored VAT lines and amounts, and sends it only when the
	 * recomputed bkp matches the stored one.
	 */
	private static void registerDokladEtrzby(FiskalEtrzby etrzby,DocDataForEetSend doc,TngConnection connection,FiskalDocResult res){
		try{
			List<FiskalVat> vats=new ArrayList<>();
			Voucher.loadVats(connection,doc.xx,vats);
			
			res.canExists=true;
			res.id=doc.xx;
			res.vats=vats;
				
			etrzby.eetRegisterInit(doc.kasa,doc.timeSaved,doc.cdok,doc.calcSumaAndZaokr(),res);
			
			if (!doc.bkp.equals(res.bkp)){
				res.eet_error=Nat.x("Nesúhlasí OKP");
			}
			else{
				etrzby.eetRegisterSend(res);
			}
		}
		catch(Throwable e){
			TngUtilities.exceptionLog(e);
			res.eet_exception=e;
		}
	}

	
	
	
	
	
	public static class DocDataForEetSend{
		public String xx;
		public String bkp;
		public char flgstav;
		public String kasa;
		public Date timeSaved;
		public int cdok;
		public BigDecimal suma;
		public BigDecimal zaokr;
		
		/**
		 * Adds zaokr to suma only when it is present and nonzero: 99.97 with 0.03 gives 100.00,
		 * while a null zaokr returns suma as it is.
		 */
		public BigDecimal calcSumaAndZaokr(){
			BigDecimal sumaZaokr=suma;
			if (zaokr!=null && zaokr.signum()!=0){
				sumaZaokr=sumaZaokr.add(zaokr);
			}
			return sumaZaokr;
		}
	}
}
