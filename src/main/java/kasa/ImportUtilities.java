/*
 * Imports the zipped data update from update/data_pckasa.zip into the local database, either when
 * an idle check finds a newer file and the user agrees, or when the user runs the update by hand.
 * update() first reads this till's store row from PCKASALIST, then loads every table's JSON entry
 * into a temporary table, then syncs each real table from its temporary copy and commits per
 * table, and finally saves the store parameters and the file's timestamp. Store data must be
 * loaded before the temporary tables, because the record filters depend on it. The temporary
 * tables must be filled before syncing, because syncing reads the imported flag and the column
 * lists set during loading. The cached lastTimestamp and stopwatchImportData are shared by the
 * idle check, the manual command and the forced import.
 */
package kasa;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kasa.backwork.BackworkDownload;
import kasa.library.ColumnUtilities;
import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.Stopwatch;
import kasa.library.TngConnection;
import kasa.library.TngLogFile;
import kasa.library.TngPrmSql;
import kasa.library.TngPrmTree;
import kasa.library.TngSqlException;
import kasa.library.TngUtilities;
import kasa.library.XParameters;
import kasa.library.api.Api;
import kasa.library.api.ApiFiles;
import kasa.library.api.DataFile;
import kasa.library.api.JsonResultImport;
import kasa.library.api.JsonUtils;
import kasa.library.api.RecordProcess;
import kasa.library.api.Values;
import kasa.library.api.ValuesAcceptor;
import kasa.library.dm.Column;
import kasa.library.dm.SchemaAccessorSql;
import kasa.panel.PanelMsgDelay;
import kasa.swing.TngProgressable;
import kasa.swing.TngSwing;

public final class ImportUtilities {

  private ImportUtilities() {
  }

  /**
   * Limits idle notifications to one per 30 minutes via overMinutesAndStart; importDataForced
   * restarts it and importData unstarts it when a background download begins.
   */
  public static final Stopwatch stopwatchImportData = new Stopwatch();

  /**
   * Pri necinnosti kontroluje, ci nie je pripraveny novsi aktualizacny subor udajov,
   * a ak ano, ponukne pouzivatelovi spustenie aktualizacie.
   */
  public static void onIdleImportData() {
    // ak je nastaveny "Nikto", tak neupozornovat, ze je pripraveny novy subor na spracovanie
    if (KasaShare.getPokladnik().isNobody()) {
      return;
    }
    // A sale with rows in progress blocks the offer, so the data is never replaced under an open
    // receipt.
    if (Kasa.getPanelPredaj().hasRows()) {
      return;
    }

    File file = getFileForImportData();

    // ak neexistuje subor s datami, tak nenotifikovat, nebude co nahravat
    if (!file.isFile()) {
      return;
    }

    // ak subor s datami nie je novsi ako naposledy pouzity, tak nenotifikovat
    if (compareFileImportWithLast(file) <= 0) {
      return;
    }

    // v intervale 30 minut len jedna notifikacia pre nove pripraveny import datoveho suboru
    if (!stopwatchImportData.overMinutesAndStart(30)) {
      return;
    }

    String h = Nat.x("Je pripravený aktualizačný súbor údajov vytvorený %1.\n" +
                     "Želáte si spustiť aktualizáciu údajov?",
                     showFileTime(file));
    if (!PanelMsgDelay.runModalAsk(TngUtilities.applicationTitle, h, 180)) {
      return;
    }

    importDataForced(file);
  }

  /**
   * A relative path, resolved against the working directory; the idle check, the manual import and
   * the download check all use this same file.
   */
  public static File getFileForImportData() {
    return new File("update", "data_pckasa.zip");
  }

  /**
   * Cache of the stamp of the last imported file. Null means it has not been loaded from local
   * parameters yet, and an empty string means no import has been recorded.
   */
  private static String lastTimestamp = null;

  /**
   * Returns a positive value when the file is newer than the last import, when no import is
   * recorded, or when anything fails. This errs toward offering the import. The stamps are
   * fixed-width yyyy.MM.dd HH:mm:ss strings, so plain string comparison orders them
   * chronologically. For example, a file saved one second after the recorded stamp compares
   * greater and gives a positive result.
   */
  private static int compareFileImportWithLast(File file) {
    try {
      if (lastTimestamp == null) {
        lastTimestamp = TngPrmSql.load(KasaShare.connectionLocal, KEY_STAMP_PATH);
        if (lastTimestamp == null) {
          lastTimestamp = "";
        }
      }
      if ((lastTimestamp == null) || lastTimestamp.isEmpty()) {
        // No recorded stamp counts as newer, so a first run always offers the import.
        return 1;
      }
      String currentStamp = getTimestamp(file);
      return currentStamp.compareTo(lastTimestamp);
    }
    catch (Throwable e) {
      TngUtilities.exceptionLog(e);
      return 1;
    }
  }

  private static final String KEY_STAMP_PATH = "Kasa/UpdatedDataStamp";

  /**
   * Updates the in-memory cache before saving, so later comparisons use the new stamp even if
   * saving fails. Errors are only shown and not rethrown, because the tables have already been
   * committed by then.
   */
  private static void saveTimestampAndCommit(TngConnection connection, File file) {
    try {
      lastTimestamp = getTimestamp(file);
      TngPrmSql.save(connection, KEY_STAMP_PATH, lastTimestamp);
      connection.commit();
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * The fixed-width pattern is what makes the string comparison in compareFileImportWithLast
   * chronological.
   */
  private static final SimpleDateFormat fmtFileStamp = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

  private static String getTimestamp(File file) {
    return TngUtilities.dateTimeToStr(file.lastModified(), fmtFileStamp);
  }

  /**
   * Uses the default display format, for messages only; these strings are never compared.
   */
  private static String showFileTime(File file) {
    return TngUtilities.dateTimeToStr(file.lastModified());
  }

  /**
   * Returns true only when the caller should start a background download. That is the case when
   * the central file exists and there is no local copy, or when the central copy is newer and the
   * user agrees. When offline, the user is told only if a local file exists, since otherwise the
   * caller shows its own warning. A null DataFile means the central folder has no such file. Any
   * exception is shown and gives false.
   */
  private static boolean downloadNewerFile(Api api, String folder, File file) {
    try {
      if (api.isOffline()) {
        if (file.isFile()) {
          TngSwing.msgInfo(Nat.x(Nat.x("Teraz nie je možné overiť či na centrále nie je nový aktualizačný súbor") + ".\n" +
                                 Nat.x("Centrála nie je pripojená") + "."));
        }
        return false;
      }
      DataFile df = ApiFiles.loadFileData(api, folder, file.getName());
      if (df == null) {
        return false;
      }
      if (!file.isFile()) {
        return true;
      }
      // Both values are millisecond times; an equal or older central file means the local copy is
      // current.
      if (df.time <= file.lastModified()) {
        return false;
      }
      return TngSwing.msgAsk(Nat.x("Na centrále je nový aktualizačný súbor údajov vytvorený %1.\n" +
                                   "Želáte si stiahnuť nový aktualizačný súbor?",
                                   TngUtilities.dateTimeToStr(df.time)));
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(new Exception(Nat.x("Teraz nie je možné overiť či na centrále nie je nový aktualizačný súbor"), e));
      return false;
    }
  }

  /**
   * Podla nastavenia ponukne stiahnutie novsieho suboru z centraly, alebo po potvrdeni
   * pouzivatelom spusti aktualizaciu udajov z pripraveneho suboru.
   */
  public static boolean importData() {
    if (Kasa.getPanelPredaj().hasRows()) {
      return TngSwing.msgWarning(Nat.x("Aktualizovať údaje je možné až po ukončení rozpracovaného predaja"));
    }
    File file = getFileForImportData();
    // The central download is checked only in API mode with downloadUpdate enabled; otherwise the
    // local file must already exist.
    if (KasaShare.isApi() && KasaShare.config.downloadUpdate) {
      Api api = KasaShare.getApi();
      if (downloadNewerFile(api, "update_pckasa", file)) {
        if (file.isFile()) {
          // Caches the current local file's stamp without saving it. The idle check then treats
          // the old file as already used and waits for a newer file before notifying.
          lastTimestamp = getTimestamp(file);
        }
        BackworkDownload.wakeup(); // spustit stahovanie na pozadi
        stopwatchImportData.unstart();
        TngSwing.msgInfo(Nat.x("Aktualizačný súbor údajov sa začal sťahovať na pozadí, po stiahnutí súboru budete upozornený"));
        return false;
      }
      if (!file.isFile()) {
        return TngSwing.msgWarning(Nat.x("Aktualizačný súbor údajov ešte nebol stiahnutý z centrály"));
      }
    }
    else if (!file.isFile()) {
      return TngSwing.msgWarning(Nat.x("Neexistuje aktualizačný súbor údajov %1", file.getAbsolutePath()));
    }
    String h = "";
    // An older or identical file only adds a warning to the question; the user may still import
    // it.
    int c = compareFileImportWithLast(file);
    if (c < 0) {
      h = Nat.x("Aktualizačný súbor údajov je starší ako naposledy použitý") + ".\n";
    }
    if (c == 0) {
      h = Nat.x("Aktualizačný súbor údajov je rovnaký ako naposledy použitý") + ".\n";
    }
    if (!TngSwing.msgAsk(h + Nat.x("Želáte si aktualizovať údaje zo súboru vytvoreného %1?", showFileTime(file)))) {
      return false;
    }
    importDataForced(file);
    return true;
  }

  /**
   * Runs update in a worker window with progress. On success it records a SYNC message with level
   * 0, and on failure the exception text with level 2 before showing the error. configChanged runs
   * in the finally block whether the import succeeded or not, since some tables may already have
   * been committed by then.
   */
  private static void importDataForced(File file) {
    TngConnection connection = KasaShare.connectionLocal;
    try {
      // Restarting the stopwatch suppresses idle notifications for 30 minutes after an import.
      stopwatchImportData.start();
      WindowWorker.execute(Nat.x("Aktualizácia údajov"), (progress) -> update(connection, file, progress));
      MessageUtilities.saveAndCommit("SYNC", 0, Nat.x("Aktualizácia údajov"), Nat.x("Aktualizácia údajov zo súboru vytvoreného %1 prebehla úspešne", showFileTime(file)), true);
    }
    catch (Throwable e) {
      MessageUtilities.saveAndCommit("SYNC", 2, Nat.x("Aktualizácia údajov"), TngUtilities.exceptionText(e), true);
      TngSwing.exceptionShow(e);
    }
    finally {
      Kasa.getInstance().configChanged(true);
    }
  }

  /**
   * Drives the whole import under one progress bar and one import log. The progress maximum is one
   * step for the store plus two per table definition. For example, 10 definitions give 21 steps: 1
   * for the store, 10 for analysis and 10 for sync. Background downloading is paused for the whole
   * run and unpaused in finally. The rollback flag is set only after the store is loaded, because
   * nothing is written before that. Since syncTables commits after each table, a rollback undoes
   * only the table being synced when the failure happened. The exception is always rethrown to
   * importDataForced.
   */
  private static void update(TngConnection connection, File file, TngProgressable progress) throws Exception {
    ZipFile zip = null;
    boolean rollback = false;
    TngLogFile log = new TngLogFile();
    try {
      progress.start(Nat.x("Aktualizácia údajov"));
      BackworkDownload.pause();
      log.open("import");
      log.write(Nat.x("Aktualizácia údajov zo súboru %1 vytvoreného %2", file.getAbsolutePath(), showFileTime(file)));
      zip = new ZipFile(file);
      ImportTableDef[] defs = ImportTableDef.createTableDefs();
      progress.setMax(1 + (defs.length * 2));
      Transfer trans = new Transfer();
      trans.zip = zip;
      trans.connection = connection;
      trans.defs = defs;
      trans.progress = progress;
      trans.log = log;
      progress.setStatus(Nat.x("Načítanie predajne"));
      progress.setProgress(++trans.progressPosition);
      trans.predajna = loadPredajna(zip, log);
      rollback = true;
      importTmpTables(trans);
      // All ZIP reads are finished once the temporary tables are filled, so the archive is closed
      // before the longer sync phase.
      zip.close();
      zip = null;
      syncTables(trans);
      savePredajnaAndCommit(trans.predajna);
      saveTimestampAndCommit(connection, file);
      log.write(Nat.x("Aktualizácia prebehla úspešne"));
    }
    catch (Throwable e) {
      log.writeError(e);
      if (rollback) {
        connection.rollback();
      }
      throw e;
    }
    finally {
      log.close();
      TngUtilities.closeSafe(zip);
      BackworkDownload.unpause();
      progress.end();
    }
  }

  /**
   * Copies the loaded store record into the "Predajna" parameter subtree and saves it. infix is -1
   * when PCKASALIST had no value.
   */
  private static void savePredajnaAndCommit(Predajna predajna) throws Exception {
    TngPrmTree p = KasaShare.getSubParams("Predajna");
    p.setString("PredajnaKod", predajna.xp);
    p.setString("HlavnySklad", predajna.sklad);
    p.setString("VelkoSklad", predajna.vosklad);
    p.setInt("Infix", predajna.infix);
    p.setString("HotkeysSada", predajna.hotsada);
    p.setString("PatickaUctenky", predajna.paticka);
    p.setString("CfgSada", predajna.cfgsada);
    p.setString("Censkupiny", predajna.censkupiny);
    KasaShare.saveParams(p);
  }

  /**
   * Resets imported on every definition, so syncTables acts only on tables loaded in this run.
   * PCKASALIST is skipped because loadPredajna has already read it. TN_PRM is skipped when the
   * store has no configuration set, which leaves it unimported and therefore unsynced.
   */
  private static void importTmpTables(Transfer trans) throws Exception {
    for (int i = 0; i < trans.defs.length; i++) {
      ImportTableDef t = trans.defs[i];
      trans.progress.setStatus(Nat.x("Analýza tabuľky %1", t.table));
      trans.progress.setProgress(++trans.progressPosition);
      t.imported = false;
      if (t.isTable("PCKASALIST")) {
        // tato tabulka sa uz nahrala
      }
      else if (t.isTable("TN_PRM") && (trans.predajna.cfgsada == null)) {
        // neriesit tuto tabulku, ak nie je zadana konfiguracna sada
      }
      else {
        importToTmpTable(trans.connection, trans.zip, t, trans.predajna, trans.log);
      }
    }
  }

  /**
   * Tries the row-by-row join sync first. If that is refused and the table has a destination
   * filter, a full sync is not allowed, because it would truncate rows outside the filter; the
   * method throws instead. Each table is committed right after its sync.
   */
  private static void syncTables(Transfer trans) throws Exception {
    for (int i = 0; i < trans.defs.length; i++) {
      ImportTableDef t = trans.defs[i];
      trans.progress.setStatus(Nat.x("Synchronizácia tabuľky %1", t.table));
      trans.progress.setProgress(++trans.progressPosition);
      if (!t.imported) {
        // netreba synchronizovat, pomocna tabulka nebola naplnena
      }
      else {
        String filterDest = getFilterDest(t);
        if (!syncTableWithJoin(trans.connection, t, filterDest, trans.log)) {
          if (filterDest != null) {
            throw new Exception(Nat.nox("Nie je možné synchronizovať tabuľku %", t.table));
          }
          syncTableFull(trans.connection, t, trans.log);
        }
        trans.connection.commit();
      }
    }
  }

  /**
   * Returns the SQL condition that limits which local rows belong to the import, or null when the
   * whole table does. checkTableModified and both sync paths use it. TN_PRM covers only keys under
   * Kasa/Nastavenia/, and the two hotkey tables use their definition's own filter.
   */
  private static String getFilterDest(ImportTableDef t) {
    if (t.isTable("TN_PRM")) {
      return Filter.startsWith("xx", "Kasa/Nastavenia/");
    }
    if (t.isTable("PCKASAHOTH") || t.isTable("PCKASAHOTR")) { // pri hotkeys sa synchronizuju len zaznamy podla filtra tabulky
      return t.filter;
    }
    return null;
  }

  /**
   * Loads one table's JSON entry into its temporary table. A missing optional entry is logged and
   * skipped, while a missing required one throws inside getZipEntryForTableAndVerify. If the
   * header count and modification time match the local table, the method returns before imported
   * is set, so syncTables leaves the table alone. The parser must reach the closing END_OBJECT
   * after the rows. Any failure is wrapped with the entry name.
   */
  private static void importToTmpTable(TngConnection connection, ZipFile zip, ImportTableDef t, Predajna predajna, TngLogFile log) throws Exception {
    ZipEntry ze = getZipEntryForTableAndVerify(zip, t.table, !t.optional);
    if (ze == null) {
      log.write(Nat.x("Chýba súbor pre nepovinnú tabuľku %1", t.table));
      return;
    }
    InputStream is = null;
    JsonParser json = null;
    try {
      log.write(Nat.x("Analýza súboru %1", ze.getName()));
      is = zip.getInputStream(ze);
      json = new JsonFactory().createParser(is);
      ValuesAcceptor va = createRecordFilter(t, predajna);
      Values header = JsonResultImport.parseRowsetHeader(json);
      int records = header.getIntNotNull("count");
      Date modified = header.getDateTimeCanNull("modified");
      String modifiedInfo = modified == null ? "---" : TngUtilities.dateTimeToStr(modified);
      // Column resolution and the temporary table are skipped for unchanged tables, which saves
      // creating and filling them.
      if (!checkTableModified(connection, t, records, modified)) {
        log.write(Nat.x("- údaje nezmenené, posledná zmena: %1, počet záznamov: %2", modifiedInfo, records));
        return;
      }
      List<Column> colsJson = JsonResultImport.parseRowsetStructure(json);
      resolveColumns(connection, t, colsJson, log);
      createTemporaryTable(connection, t.tmptable, colsJson);
      if (records != 0) {
        importRows(connection, json, t.tmptable, colsJson, records, va);
      }
      JsonUtils.jsonNext(json, JsonToken.END_OBJECT);
      log.write(Nat.x("- údaje načítané, posledná zmena: %1, počet záznamov: %2", modifiedInfo, records));
      t.imported = true;
    }
    catch (Throwable e) {
      throw new Exception(Nat.x("Došlo k chybe pri analýze súboru %1", ze.getName()), e);
    }
    finally {
      TngUtilities.closeSafe(json);
      TngUtilities.closeSafe(is);
    }
  }

  /**
   * Returns true when the local rows, limited by getFilterDest, differ from the JSON header. JSON
   * rows without a modification time always count as changed. Different counts mean changed, and
   * two empty sides mean unchanged. Otherwise the newest local XUD, falling back to XID, must
   * equal the header time to the millisecond. For example, 120 JSON rows modified at T against 120
   * local rows whose latest change is T gives false.
   */
  private static boolean checkTableModified(TngConnection connection, ImportTableDef t, int count, Date modified) throws Exception {
    if ((count != 0) && (modified == null)) {
      return true;
    }
    PreparedStatement st = null;
    try {
      String filterDest = getFilterDest(t);
      String sql = "SELECT COUNT(*),MAX(NVL(xud,xid)) FROM " + t.table;
      if (filterDest != null) {
        sql += " WHERE " + filterDest;
      }
      st = connection.prepareStatement(sql);
      ResultSet rs = connection.executeQuery(st);
      rs.next();
      int c = rs.getInt(1);
      Date m = rs.getTimestamp(2);
      if (count != c) {
        return true;
      }
      if (count == 0) {
        return false;
      }
      if (m == null) {
        return true;
      }
      return modified.getTime() != m.getTime();
    }
    finally {
      connection.close(st);
    }
  }

  /**
   * Inserts every JSON row that the optional acceptor lets through; a null acceptor accepts every
   * row. The acceptor may also rewrite values, as the TN_PRM filter does with xx, before they are
   * bound. Parameters follow the JSON column order, and each column tag decides whether the value
   * is bound as a number, a timestamp or a string.
   */
  private static void importRows(TngConnection connection, JsonParser json, String table, List<Column> jsonColumns, int records, ValuesAcceptor va) throws Exception {
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("INSERT INTO " + table + "(" + ColumnUtilities.syntetizeColumns(jsonColumns) + ") VALUES(" + ColumnUtilities.marks(jsonColumns.size()) + ")");
      PreparedStatement stInLambda = st; // lambda potrebuje efektivne finalnu premennu
      ColumnTag[] cols = createColumnTags(jsonColumns);
      RecordProcess r = (count, row, values) -> {
        if ((va != null) && !va.accept(values)) {
          return;
        }
        for (int i = 0; i < cols.length; i++) {
          ColumnTag c = cols[i];
          if (c.isNumber) {
            stInLambda.setBigDecimal(i + 1, values.getNumberCanNull(c.name));
          }
          else if (c.isDate) {
            stInLambda.setTimestamp(i + 1, TngConnection.getSqlDateTime(values.getDateTimeCanNull(c.name)));
          }
          else {
            stInLambda.setString(i + 1, values.getStrCanNull(c.name));
          }
        }
        connection.executeUpdate(stInLambda);
      };
      JsonResultImport.parseRowsetRows(json, records, r);
    }
    finally {
      connection.close(st);
    }
  }

  /**
   * An existing temporary table is dropped and recreated, so its structure always matches the
   * current JSON columns, which can change between files.
   */
  private static void createTemporaryTable(TngConnection connection, String tmptable, List<Column> columns) throws Exception {
    if (SchemaAccessorSql.existsTable(connection, tmptable)) {
      connection.exec("TRUNCATE TABLE " + tmptable);
      connection.exec("DROP TABLE " + tmptable);
    }
    StringBuilder ddl = new StringBuilder();
    ddl.append("CREATE TABLE ");
    ddl.append(tmptable);
    ddl.append("(\n");
    for (int i = 0; i < columns.size(); i++) {
      Column c = columns.get(i);
      if (i > 0) {
        ddl.append(",\n");
      }
      SchemaAccessorSql.addColumnDDL(ddl, c);
    }
    ddl.append("\n)");
    connection.exec(ddl.toString());
  }

  /**
   * Replaces the whole table. Restructuring runs after the truncate, so ALTER TABLE works on an
   * empty table, and before the insert, so any newly added X columns already exist. Only the
   * transferred columns are copied from the temporary table.
   */
  private static void syncTableFull(TngConnection connection, ImportTableDef t, TngLogFile log) throws Exception {
    log.write(Nat.x("Plná synchronizácia tabuľky %1", t.table));
    connection.exec("TRUNCATE TABLE " + t.table);
    if (t.needRestructureXparameters()) {
      restructureXparameters(connection, t, log);
    }
    String cols = ColumnUtilities.syntetizeColumns(t.colsTransferred);
    connection.exec("INSERT INTO " + t.table + "(" + cols + ") SELECT " + cols + " FROM " + t.tmptable);
  }

  /**
   * Applies only the differences between the temporary table and the local rows, matched by the xx
   * key. It returns false to ask for a full sync when X columns must be restructured, when XX, XID
   * or XUD is missing from the transferred columns, or when an update hits a unique violation on
   * an unfiltered table. A filtered destination is wrapped as a subquery, so rows outside the
   * filter are neither compared nor deleted.
   */
  private static boolean syncTableWithJoin(TngConnection connection, ImportTableDef t, String filterDest, TngLogFile log) throws Exception {
    // ak treba zmenit strukturu X parametrov, tak sa neda pre synchronizaciu pouzit join
    if (t.needRestructureXparameters()) {
      return false;
    }
    // ak do synchronizacnej tabulky nepreneseme XX, tak sa neda pouzit join, je to na vyvolenie plnej synchronizacie 
    List<Column> cols = new ArrayList<>(t.colsTransferred);
    int iXX = ColumnUtilities.findColumnIndex(cols, "XX");
    // synchronizovat v jednom kroku pomoci join sa da len v pripade, ze su v tabulke xid a xud
    if ((iXX < 0) || (ColumnUtilities.findColumnIndex(cols, "XID") < 0) || (ColumnUtilities.findColumnIndex(cols, "XUD") < 0)) {
      return false;
    }
    // XX is removed from the column list because it is bound separately: first in the insert and
    // last in the update's WHERE clause.
    cols.remove(iXX);
    String dest = t.table;
    if ((filterDest != null) && !filterDest.isEmpty()) {
      dest = "(SELECT * FROM " + t.table + " WHERE " + filterDest + ")";
    }
    // The union of keys from both sides is left-joined to each side. A row is kept when it is
    // missing on one side or its XID or XUD differ. NVL2 turns dates into day offsets from
    // 2000-01-01, with 0 for null, so two nulls compare as equal. The ORDER BY sorts deletes
    // (local only, 1) first, then updates (2), then inserts (central only, 3), so removed rows are
    // gone before others are written. COUNT(*) OVER() repeats the total on every row, so the first
    // row already gives the number of changes for the log.
    String select = "SELECT COUNT(*) OVER()," +
                    "L.xx,C.xx," +
                    ColumnUtilities.syntetizeColumns("C.", cols) + // ak je null v C, tak to znamena vymazat z L
                    "\nFROM (SELECT xx FROM " + t.tmptable + " UNION SELECT xx FROM " + dest + " D) K LEFT JOIN " + t.tmptable + " C ON C.xx=K.xx\n" +
                    "LEFT JOIN " + dest + " L ON L.xx=K.xx\n" +
                    "WHERE L.xx IS NULL OR C.xx IS NULL OR " +
                    "NVL2(L.XID,L.XID-(DATE '2000-01-01'),0)<>NVL2(C.XID,C.XID-(DATE '2000-01-01'),0) OR " +
                    "NVL2(L.XUD,L.XUD-(DATE '2000-01-01'),0)<>NVL2(C.XUD,C.XUD-(DATE '2000-01-01'),0)\n" +
                    "ORDER BY NVL2(L.xx,NVL2(C.xx,2,1),3),L.xx,C.xx";
    Statement stSelect = null;
    PreparedStatement stInsert = null;
    PreparedStatement stUpdate = null;
    PreparedStatement stDelete = null;
    try {
      stSelect = connection.execStatement(select);
      ResultSet rs = stSelect.getResultSet();
      int count = 0;
      boolean readed = rs.next(); // metoda next vrati true, ak naozaj citala zaznam
      // The statements are prepared only when there is at least one difference.
      if (readed) {
        count = rs.getInt(1);
        String insert = "INSERT INTO " + t.table + "(xx," + ColumnUtilities.syntetizeColumns(cols) + ") VALUES(?," + ColumnUtilities.marks(cols.size()) + ")";
        String update = "UPDATE " + t.table + " SET " + ColumnUtilities.syntetizeColumnsForUpdate(cols) + " WHERE xx=?";
        String delete = "DELETE " + t.table + " WHERE xx=?";
        stInsert = connection.prepareStatement(insert);
        stUpdate = connection.prepareStatement(update);
        stDelete = connection.prepareStatement(delete);
      }
      log.write(Nat.x("Rýchla synchronizácia tabuľky %1, počet zmien: %2", t.table, count));
      while (readed) {
        // stlpce ResultSetu sa indexuju od 1, udaje z C zacinaju stlpcom 4
        String localXx = rs.getString(2);
        String centralXx = rs.getString(3);
        // Both keys are null only when an xx value is null, because a null key matches nothing in
        // either join.
        if ((localXx == null) && (centralXx == null)) {
          log.write(Nat.x("Vynechaný záznam, v lokálnej alebo centrálnej databáze má stĺpec XX hodnotu NULL"));
        }
        else if (localXx == null) {
          try {
            stInsert.setObject(1, centralXx);
            for (int i = 0; i < cols.size(); i++) {
              Object value = rs.getObject(i + 4);
              stInsert.setObject(i + 2, value);
            }
            connection.executeUpdate(stInsert);
            log.write(Nat.x("- pridaný záznam %1", centralXx));
          }
          catch (Throwable e) {
            throw new Exception(Nat.x("Chyba pridania záznamu %1 do tabuľky %2", centralXx, t.table), e);
          }
        }
        else if (centralXx == null) {
          try {
            stDelete.setString(1, localXx);
            connection.executeUpdate(stDelete);
            log.write(Nat.x("- zmazaný záznam %1", localXx));
          }
          catch (Throwable e) {
            throw new Exception(Nat.x("Chyba zmazania záznamu %1 v tabuľke %2", localXx, t.table), e);
          }
        }
        else {
          try {
            for (int i = 0; i < cols.size(); i++) {
              Object value = rs.getObject(i + 4);
              stUpdate.setObject(i + 1, value);
            }
            // The key is the parameter after all SET values. For example, with 3 columns,
            // parameters 1 to 3 are the values and parameter 4 is xx.
            stUpdate.setObject(cols.size() + 1, localXx);
            connection.executeUpdate(stUpdate);
            log.write(Nat.x("- aktualizovaný záznam %1", localXx));
          }
          catch (Throwable e) {
            // On an unfiltered table, a duplicate during an update falls back to a full sync,
            // which truncates the table first, so the partial changes do not matter. On a filtered
            // table no fallback is allowed, and the method throws.
            if ((filterDest == null) && (e instanceof TngSqlException) && ((TngSqlException) e).isUniqueViolation()) {
              log.write(Nat.x("- duplicita údajov pri aktualizácii záznamu %1, spustí sa plná synchronizácia", localXx));
              return false;
            }
            throw new Exception(Nat.x("Chyba aktualizácie záznamu %1 v tabuľke %2", centralXx, t.table), e);
          }
        }
        readed = rs.next(); // metoda next vrati true, ak naozaj citala zaznam
      }
      return true;
    }
    finally {
      connection.close(stSelect);
      connection.close(stInsert);
      connection.close(stUpdate);
      connection.close(stDelete);
    }
  }

  /**
   * Stores on the definition the column lists needed later: the transferred columns for both sync
   * paths, and the X columns to drop and add for restructuring.
   */
  private static void resolveColumns(TngConnection connection, ImportTableDef t, List<Column> colsJson, TngLogFile log) throws Exception {
    List<Column> colsTable = ColumnUtilities.getColumns(connection, t.table);
    t.colsTransferred = getTransferredColumns(colsTable, colsJson, log);
    t.colsNeedDrop = XParameters.getColsForDrop(colsTable, colsJson);
    t.colsNeedAdd = XParameters.getColsForAdd(colsTable, colsJson);
  }

  private static List<Column> getTransferredColumns(List<Column> colsTable, List<Column> colsJson, TngLogFile log) throws Exception {
    List<Column> cols = new ArrayList<>(colsJson.size());
    // iteracia ide po stlpcoch JSON, do synchronizacie sa pridaju
    // - vsetky stlpce X
    // - vsetky ne-X, ktore existuju v aktualnej tabulke (pri inom type alebo rozmere sa zapise upozornenie)
    // ignoruju sa
    // - vsetky ne-X ktore neexistuju v aktualnej tabulke
    for (int i = 0; i < colsJson.size(); i++) {
      Column colJson = colsJson.get(i);
      if (XParameters.isXparameter(colJson)) {
        cols.add(colJson);
      }
      else {
        Column colTable = ColumnUtilities.findColumn(colsTable, colJson.name);
        if (colTable == null) {
          log.write(Nat.x("- stĺpec v JSONe %1 sa ignoruje, je navyše", getColumnInfo(colJson)));
        }
        else if (!XParameters.isColumnDataEquals(colJson, colTable)) {
          log.write(Nat.x("- stĺpec v JSONe %1 má iný typ alebo rozmer, očakáva sa %2", getColumnInfo(colJson), getColumnInfo(colTable)));
          // A type or size mismatch is only logged; the column is still transferred with its JSON
          // definition.
          cols.add(colJson);
        }
        else {
          cols.add(colJson);
        }
      }
    }
    // iteracia ide po aktualnej tabulke, zapisu sa ne-X stlpce, ktore v JSONe chybaju
    for (int i = 0; i < colsTable.size(); i++) {
      Column colTable = colsTable.get(i);
      if (XParameters.isXparameter(colTable)) {
        continue;
      }
      Column colJson = ColumnUtilities.findColumn(colsJson, colTable.name);
      if (colJson == null) {
        log.write(Nat.x("- stĺpec %1 sa ignoruje, chýba v JSONe", getColumnInfo(colTable)));
      }
    }
    return cols;
  }

  /**
   * Renders a column as its DDL fragment, so the log shows name, type and size together.
   */
  private static String getColumnInfo(Column col) {
    StringBuilder h = new StringBuilder();
    SchemaAccessorSql.addColumnDDL(h, col);
    return h.toString();
  }

  /**
   * The entry name is the table name plus ".json", matched without regard to case. The CRC check
   * reads the whole entry once before parsing, so a damaged entry fails before any rows are
   * written.
   */
  private static ZipEntry getZipEntryForTableAndVerify(ZipFile zip, String table, boolean mustExists) throws Exception {
    String filename = table + ".json";
    ZipEntry ze = getZipEntryForFile(zip, filename);
    if (ze == null) {
      if (mustExists) {
        throw new Exception(Nat.x("Súbor %1 chýba v ZIP súbore %2", filename, zip.getName()));
      }
      return null;
    }
    verifyCrc(zip, ze);
    return ze;
  }

  /**
   * Linear scan over all entries; the first case-insensitive match wins.
   */
  private static ZipEntry getZipEntryForFile(ZipFile zip, String filename) throws Exception {
    Enumeration<? extends ZipEntry> zipEntries = zip.entries();
     while (zipEntries.hasMoreElements()) {
       ZipEntry ze = zipEntries.nextElement();
       if (ze.getName().equalsIgnoreCase(filename)) {
         return ze;
       }
     }
     return null;
  }

  private static void verifyCrc(ZipFile zip, ZipEntry ze) throws Exception {
    // ZipEntry reports -1 when no CRC is stored, and such an entry is rejected rather than left
    // unchecked.
    if (ze.getCrc() < 0) {
      throw new Exception(Nat.x("Nie je možné overiť CRC súboru %1, v ZIP súbore nie je CRC uložené", ze.getName()));
    }
    InputStream in = null;
    try {
      in = zip.getInputStream(ze);
      long crc = calcCrc(in);
      if (ze.getCrc() != crc) {
        throw new Exception(Nat.x("Súbor %1 je poškodený, nesedí CRC", ze.getName()));
      }
    }
    finally {
      TngUtilities.closeSafe(in);
    }
  }

  /**
   * Reads to end of stream in 1024-byte chunks and returns the CRC-32 of all the bytes.
   */
  private static long calcCrc(InputStream in) throws Exception {
    byte[] buf = new byte[1024];
    CRC32 crc32 = new CRC32();
    while (true) {
      int n = in.read(buf);
      if (n < 0) {
        break;
      }
      crc32.update(buf, 0, n);
    }
    return crc32.getValue();
  }

  /**
   * Drops obsolete X columns before adding new ones. A null SQL string means there is nothing to
   * do for that step.
   */
  private static void restructureXparameters(TngConnection connection, ImportTableDef t, TngLogFile log) throws Exception {
    String sqlAlterDrop = XParameters.getSqlAlterForDropColumns(t.table, t.colsNeedDrop);
    String sqlAlterAdd = XParameters.getSqlAlterForAddColumns(t.table, t.colsNeedAdd);
    if (sqlAlterDrop != null) {
      log.write(Nat.x("Mazanie X parametrov %1 v tabuľke %2", ColumnUtilities.getColumnsNames(t.colsNeedDrop), t.table));
      connection.exec(sqlAlterDrop);
    }
    if (sqlAlterAdd != null) {
      log.write(Nat.x("Pridanie X parametrov %1 do tabuľky %2", ColumnUtilities.getColumnsNames(t.colsNeedAdd), t.table));
      connection.exec(sqlAlterAdd);
    }
  }

  /**
   * Looks up this till's code from the configuration and fails the whole import when PCKASALIST
   * has no matching row, since the filters and saved parameters depend on it.
   */
  private static Predajna loadPredajna(ZipFile zip, TngLogFile log) throws Exception {
    String kasaKod = KasaShare.config.kasaKod;
    log.write(Nat.x("Hľadanie pokladnice %1 v aktualizačnom súbore v zozname pokladníc", kasaKod));
    Predajna predajna = loadPredajna(zip, kasaKod);
    if (predajna == null) {
      throw new Exception(Nat.x("V aktualizačnom súbore v zozname pokladníc neexistuje pokladnica %1", kasaKod));
    }
    log.write(Nat.x("Pobočka: %1, sklad: %2, veľkosklad: %3, infix: %4, konfigurácia: %5, cenové skupiny: %6, rýchle klávesy: %7",
                    predajna.xp, predajna.sklad, predajna.vosklad, predajna.infix, predajna.cfgsada, predajna.censkupiny, predajna.hotsada));
    return predajna;
  }

  /**
   * Parses every row of PCKASALIST. A row whose xx equals the till code fills the record; if
   * several rows match, the last one wins. kasa is set only on a match, so a null kasa means not
   * found and the method returns null. Parse errors are wrapped with the entry and archive names.
   */
  private static Predajna loadPredajna(ZipFile zip, String kasaKod) throws Exception {
    Predajna predajna = new Predajna();
    ZipEntry ze = getZipEntryForTableAndVerify(zip, "PCKASALIST", true);
    InputStream is = null;
    JsonParser json = null;
    try {
      is = zip.getInputStream(ze);
      json = new JsonFactory().createParser(is);
      int records = JsonResultImport.parseRowsetCount(json);
      JsonResultImport.parseRowsetStructure(json);
      if (records != 0) {
        RecordProcess r = (count, row, values) -> {
          String h = values.getStrNotNull("xx");
          if (kasaKod.equals(h)) {
            predajna.kasa = kasaKod;
            predajna.xp = values.getStrNotNull("xp");
            predajna.sklad = values.getStrNotNull("sklad");
            predajna.vosklad = values.getStrCanNull("vosklad"); // mozno je null
            predajna.infix = values.getInt("infix", -1); // ak chyba, tak -1
            predajna.cfgsada = values.getStrCanNull("cfgsada"); // mozno je null
            predajna.hotsada = values.getStrCanNull("hotsada"); // mozno je null
            predajna.censkupiny = values.getStrCanNull("censkupiny"); // mozno je null
            predajna.paticka = values.getStrCanNull("paticka"); // mozno je null
          }
        };
        JsonResultImport.parseRowsetRows(json, records, r);
      }
      JsonUtils.jsonNext(json, JsonToken.END_OBJECT);
      return predajna.kasa != null ? predajna : null;
    }
    catch (Throwable e) {
      throw new Exception(Nat.x("Došlo k chybe pri spracovaní JSON súboru %1 v ZIP súbore %2", ze.getName(), zip.getName()), e);
    }
    finally {
      TngUtilities.closeSafe(json);
      TngUtilities.closeSafe(is);
    }
  }

  // +++ ColumnTag

  public static ColumnTag[] createColumnTags(List<Column> columns) {
    ColumnTag[] cols = new ColumnTag[columns.size()];
    for (int i = 0; i < columns.size(); i++) {
      Column column = columns.get(i);
      ColumnTag c = new ColumnTag();
      c.name = column.name.toLowerCase();
      c.isNumber = column.type.equals("NUMBER");
      c.isDate = column.type.equals("DATE");
      cols[i] = c;
    }
    return cols;
  }

  /**
   * Per-column binding hint used by importRows, in the same order as the JSON columns.
   */
  public static class ColumnTag {
    public String name;
    public boolean isNumber;
    public boolean isDate;
  }

  // +++ predajna

  private static class Predajna {
    private String kasa;
    private String xp;
    private String sklad;
    private String vosklad;
    private int infix;
    private String cfgsada;
    private String hotsada;
    private String censkupiny;
    private String paticka;
  }

  /**
   * Carries the shared state through update's steps. progressPosition is incremented by the store
   * load and by every table step in both loops.
   */
  private static class Transfer {
    private ZipFile zip;
    private TngConnection connection;
    private Predajna predajna;
    private ImportTableDef[] defs;
    private TngProgressable progress;
    private int progressPosition;
    private TngLogFile log;
  }

  // +++ Filter

  private static ValuesAcceptor createRecordFilter(ImportTableDef t, Predajna predajna) throws Exception {
    if (t.isTable("TN_PRM")) {
      return createRecordFilterTnprm(predajna.cfgsada);
    }
    else if (t.isTable("TOVCENY")) {
      return createRecordFilterTovceny(predajna.censkupiny);
    }
    return null;
  }

  /**
   * Keeps only parameters under KasaManager/Sady/<cfgsada>/ and moves them under the local
   * Nastavenia path. The key is cut by the prefix length, and the local path is put in front of
   * the rest. For example, with set A, KasaManager/Sady/A/Tlac/X loses its 19-character prefix and
   * becomes the local path followed by Tlac/X.
   */
  private static ValuesAcceptor createRecordFilterTnprm(String cfgsada) throws Exception {
    TngPrmTree p = KasaShare.getSubParams("Nastavenia");
    String pathLocal = p.getPath(); 
    String pathSada = "KasaManager/Sady/" + cfgsada + "/";
    ValuesAcceptor rf = (values) -> {
      String path = values.getStrNotNull("xx");
      if (!path.startsWith(pathSada)) {
        return false;
      }
      path = TngUtilities.strCut(path, pathSada.length());
      path = pathLocal + path;
      values.setStr("xx", path);
      return true;
    };
    return rf;
  }

  /**
   * censkupiny is a comma-separated list of price groups. For example, "01,02" keeps only price
   * rows whose censkup is 01 or 02. A null token set returns no filter, so every price row is
   * imported.
   */
  public static ValuesAcceptor createRecordFilterTovceny(String censkupiny) throws Exception {
    Set<String> setCenskups = TngUtilities.strTokenizeToSet(censkupiny, ',');
    if (setCenskups == null) {
      return null;
    }
    ValuesAcceptor va = (values) -> {
      String censkup = values.getStrNotNull("censkup");
      return setCenskups.contains(censkup);
    };
    return va;
  }
}
