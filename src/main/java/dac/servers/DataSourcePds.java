/*
 * Serves table-numbered requests from the data server against local file-backed Pds databases, and
 * brings those files up to the current format before use. open creates the Pds for a table number
 * and tableToDatabase maps the same numbers back to it, looking first in the report Rdb slots for
 * tables 22 to 121. processRequestExecute runs one operation while holding the monitor of that
 * Database object and tells the DataServer about inserts and deletes, while processMultiRequest
 * walks a table through a server session and applies a filter. upgradeDatabase first rewrites
 * files whose key header lacks the Pds signature, then rebuilds the key/data pair one version step
 * at a time, keeping each replaced pair under a KDconv name; for scheduled reports it may first
 * restore a larger version-2 backup. The demo prefix chosen at construction is added to every file
 * name the instance opens or checks.
 */
package dac.servers;

import dac.data.AIMSData;
import dac.data.AIMSHistoryData;
import dac.data.AIMSHistoryKey;
import dac.data.AIMSKey;
import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.BTree;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.Database;
import dac.data.DatabaseMethod;
import dac.data.FilterData;
import dac.data.FilterKey;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.Key;
import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.LayerHistoryData;
import dac.data.LayerHistoryKey;
import dac.data.LineData;
import dac.data.LineHistoryData;
import dac.data.LineHistoryKey;
import dac.data.LineKey;
import dac.data.LineRecipeData;
import dac.data.LineRecipeKey;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.Pds;
import dac.data.PdsHeader;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SchedReportData;
import dac.data.SchedReportKey;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.SupplierData;
import dac.data.SupplierKey;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.data.filters.ActivityFilter;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;
import dac.reports.Rdb;
import dac.reports.ReportHeader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * DataSource implementation for the file-based PDS (Persistent Data Store)
 * databases. Owns one {@link Pds} instance per logical table, plus the
 * report databases, and upgrades files of older versions by rewriting
 * them in place.
 */
public class DataSourcePds implements DataSource {

    // Filename constants for the PDS .key/.data files. The "demo" prefix is
    // prepended (see demoPrefix) when running against a demo database.
    private static final String BLENDER_FILENAME = "Blender";
    /**
     * No Pds is ever opened for Gateway; getDBName uses this name only for table 1, which
     * databaseConnected reports as connected without checking any file.
     */
    private static final String GATEWAY_FILENAME = "Gateway";
    private static final String GENERAL_MATERIAL_FILENAME = "GeneralMaterial";
    private static final String LINE_FILENAME = "Line";
    private static final String LINE_RECIPE_FILENAME = "LineRecipe";
    private static final String MATERIAL_USAGE_FILENAME = "MaterialUsage";
    private static final String RETRIEVAL_TIME_FILENAME = "RetrievalTime";
    private static final String WSB_RECIPE_FILENAME = "WSBRecipe";
    private static final String SETUP_FILENAME = "Setup";
    private static final String LANGUAGE_FILENAME = "Language";
    private static final String SECURITY_FILENAME = "Security";
    private static final String AIMS_FILENAME = "AIMS";
    private static final String SUPPLIER_FILENAME = "Supplier";
    private static final String AIMS_HISTORY_FILENAME = "AIMSHistory";
    private static final String ACTIVITY_FILENAME = "Activity";
    private static final String FILTER_FILENAME = "Filter";
    private static final String INVENTORY_FILENAME = "Inventory";
    private static final String LINE_HISTORY_FILENAME = "LineHistory";
    private static final String LAYER_HISTORY_FILENAME = "LayerHistory";
    private static final String SCHED_REPORT_FILENAME = "ScheduledReports";
    /**
     * Used only by getDBName for table 22; open() creates no Pds under this name.
     */
    private static final String SHADOW_BLENDER_FILENAME = "ShadowBlender";

    //
    // Data Members
    //
    private Database blender;
    /**
     * Each of these fields stays null until open() is called with its table number, and
     * tableToDatabase returns it as is, so a request for a table that was never opened gets the
     * unsupported code.
     */
    private Database generalMaterial;
    private Database line;
    private Database lineRecipe;
    private Database materialUsage;
    private Database retrievalTime;
    private Database wsbRecipe;
    private Database setup;
    private Database language;
    private Database security;
    private Database aims;
    private Database supplier;
    private Database aimsHistory;
    private Database activity;
    private Database filter;
    private Database inventory;
    private Database lineHistory;
    private Database layerHistory;
    private Database schedReports;

    /**
     * Indexed by table number minus 22, so slots 0 to 99 stand for tables 22 to 121; a slot is
     * used only when it is non-null and open.
     */
    private Rdb [] reportDB;
    /**
     * Its length, set in the constructor, fixes the size of reportDB and so the table range
     * searched for report databases.
     */
    private ReportHeader [] report;

    private String pdsDataHome; // unix standard is <pdsDataHome>/<pdsDB>
    /**
     * Stays empty unless demo is set, so demo and live files can sit in the same directory under
     * different names, e.g. demoLine.key next to Line.key.
     */
    private String demoPrefix = "";

    /**
     * Receives insert and delete notifications, handles session requests, and opens and closes the
     * sessions used by processMultiRequest.
     */
    private final DataServer dbServer;

    /**
     * No database is opened here; open() must be called for each table before tableToDatabase can
     * return anything but null for it.
     */
    DataSourcePds(DataServer dbServer, String path, boolean demo) {
        this.dbServer = dbServer;
        pdsDataHome = path;
        if (demo) {
            demoPrefix = "demo";
        }
        // 100 headers give report tables 22 to 121, and reportDB is sized to match.
        report = new ReportHeader[100];
        reportDB = new Rdb[report.length];
    }

    @Override
    public String getDescription() {
        return "LOCAL";
    }

    /**
     * Creates the Pds for one table and stores it in that table's field. Table numbers without a
     * case open nothing, and the method returns true in every case, so the result does not show
     * whether a Pds was created.
     */
    @Override
    public boolean open(int pdsDB) {
        switch (pdsDB) {
            case 0:
                // In demo mode table 0 opens demoBlender under pdsDataHome; otherwise it opens
                // Blender.
                blender = new Pds(pdsDataHome, demoPrefix + BLENDER_FILENAME,
                        BlenderKey.class, BlenderData.class);
                break;
            case 2:
                generalMaterial = new Pds(pdsDataHome, demoPrefix + GENERAL_MATERIAL_FILENAME,
                        GeneralMaterialKey.class, GeneralMaterialData.class);
                break;
            case 3:
                line = new Pds(pdsDataHome, demoPrefix + LINE_FILENAME,
                        LineKey.class, LineData.class);
                break;
            case 4:
                lineRecipe = new Pds(pdsDataHome, demoPrefix + LINE_RECIPE_FILENAME,
                        LineRecipeKey.class, LineRecipeData.class);
                break;
            case 5:
                materialUsage = new Pds(pdsDataHome, demoPrefix + MATERIAL_USAGE_FILENAME,
                        MaterialUsageKey.class, MaterialUsageData.class);
                break;
            case 6:
                retrievalTime = new Pds(pdsDataHome, demoPrefix + RETRIEVAL_TIME_FILENAME,
                        RetrievalTimeKey.class, RetrievalTimeData.class);
                break;
            case 8:
                wsbRecipe = new Pds(pdsDataHome, demoPrefix + WSB_RECIPE_FILENAME,
                        WSBRecipeKey.class, WSBRecipeData.class);
                break;
            case 7:
                setup = new Pds(pdsDataHome, demoPrefix + SETUP_FILENAME,
                        SetupKey.class, SetupData.class);
                break;
            case 9:
                language = new Pds(pdsDataHome, demoPrefix + LANGUAGE_FILENAME,
                        LanguageKey.class, LanguageData.class);
                break;
            case 10:
                security = new Pds(pdsDataHome, demoPrefix + SECURITY_FILENAME,
                        SecurityKey.class, SecurityData.class);
                break;
            case 11:
                aims = new Pds(pdsDataHome, demoPrefix + AIMS_FILENAME,
                        AIMSKey.class, AIMSData.class);
                break;
            case 12:
                supplier = new Pds(pdsDataHome, demoPrefix + SUPPLIER_FILENAME,
                        SupplierKey.class, SupplierData.class);
                break;
            case 13:
                aimsHistory = new Pds(pdsDataHome, demoPrefix + AIMS_HISTORY_FILENAME,
                        AIMSHistoryKey.class, AIMSHistoryData.class);
                break;
            case 14:
                activity = new Pds(pdsDataHome, demoPrefix + ACTIVITY_FILENAME,
                        ActivityKey.class, ActivityData.class);
                break;
            case 15:
                filter = new Pds(pdsDataHome, demoPrefix + FILTER_FILENAME,
                        FilterKey.class, FilterData.class);
                break;
            case 16:
                inventory = new Pds(pdsDataHome, demoPrefix + INVENTORY_FILENAME,
                        InventoryKey.class, InventoryData.class);
                break;
            case 17:
                lineHistory = new Pds(pdsDataHome, demoPrefix + LINE_HISTORY_FILENAME,
                        LineHistoryKey.class, LineHistoryData.class);
                break;
            case 18:
                layerHistory = new Pds(pdsDataHome, demoPrefix + LAYER_HISTORY_FILENAME,
                        LayerHistoryKey.class, LayerHistoryData.class);
                break;
            case 21:
                schedReports = new Pds(pdsDataHome, demoPrefix + SCHED_REPORT_FILENAME,
                        SchedReportKey.class, SchedReportData.class);
                break;
        }
        return true;
    }

    /**
     * Tables 22 to 121 are first looked up in reportDB, and every other number goes straight to
     * the switch, which returns the Pds field for its table or null.
     */
    private Database tableToDatabase(int table) {
        // shadow DB uses Rdb
        if (table >= 22 && table < 122) {
            // Table 25, for example, reads slot 3.
            Database db = reportDB[table - 22];
            // isOpen is checked first so open() runs only for a closed Rdb. If the slot is empty
            // or will not open, the switch below has no case for these numbers and returns null,
            // which the caller reports as unsupported.
            if (db != null && (db.isOpen() || db.open())) {
                return db;
            }
        }
        switch (table) {
            case 0:
                return blender;
            case 2:
                return generalMaterial;
            case 3:
                return line;
            case 4:
                return lineRecipe;
            case 5:
                return materialUsage;
            case 6:
                return retrievalTime;
            case 8:
                return wsbRecipe;
            case 7:
                return setup;
            case 9:
                return language;
            case 10:
                return security;
            case 11:
                return aims;
            case 12:
                return supplier;
            case 13:
                return aimsHistory;
            case 14:
                return activity;
            case 15:
                return filter;
            case 16:
                return inventory;
            case 17:
                return lineHistory;
            case 18:
                return layerHistory;
            case 21:
                return schedReports;
            default:
                return null;
        }
    }

    /**
     * Returns a status code: 0 for success, 1 for end of file, negative values for the errors
     * marked inline, and for GET_RECORD_COUNT the count itself. Requests made through this method
     * on one table are serialised by the monitor on its Database object, while different tables
     * run in parallel. Session clients hand the whole operation to the DataServer. Other clients
     * run it directly here.
     */
    @Override
    public int processRequestExecute(RemoteClientId clientId, int table,
            DatabaseMethod operation, Key key, Data data) {
        Database db;
        int result;
        long recNo;

        if (table == 381) {
            return -1; // DATABASE_NOT_SUPPORTED
        }

        db = tableToDatabase(table);
        if (db == null) {
            return -1; // DATABASE_NOT_SUPPORTED
        }

        // A SessionId client gets back the code from processSessionRequest unchanged, and this
        // path lies outside the IOException handling below.
        if (clientId instanceof SessionId) {
            final SessionId session = (SessionId) clientId;
            synchronized (db) {
                result = dbServer.processSessionRequest(session, db, operation,
                        key, data);
            }
            return result;
        }

        // Process request.
        try {
            // lock the whole database
            synchronized (db) {
                switch (operation) {
                    case ADD:
                        // insert returns the new record number, or -1 when the key is already
                        // present; only a successful insert is passed on to dbServer.insertRecord
                        // with that number.
                        recNo = db.insert(key, data);
                        if (recNo == -1) {
                            return -3; // RECORD_EXISTS
                        }
                        dbServer.insertRecord(recNo, table);
                        break;

                    case DELETE:
                        // The record number of the removed record is passed to
                        // dbServer.deleteRecord; a missing key yields -1 and no notification.
                        recNo = db.delete(key);
                        if (recNo == -1) {
                            return -4; // RECORD_DOES_NOT_EXIST
                        }
                        dbServer.deleteRecord(recNo, table);
                        break;

                    case FIRST:
                        // first works on the key and data objects passed in, and returns false for
                        // an empty database, which is reported as end of file.
                        if (!db.first(key, data)) {
                            return 1; // END_OF_FILE
                        }
                        break;

                    case GET:
                        // GET and UPDATE both go through find and differ only in its boolean flag,
                        // false here and true for UPDATE; both report a missing key as -4.
                        recNo = db.find(key, data, false);
                        if (recNo == -1) {
                            return -4; // RECORD_DOES_NOT_EXIST
                        }
                        break;

                    case GET_RECORD_COUNT:
                        // The count is returned in place of a status code, so the caller must know
                        // it asked for GET_RECORD_COUNT to read the value correctly.
                        return (int) db.getRecordCount();
                    // Stepping with NEXT is refused on this path; GET_NEXT is the stepping
                    // operation served here.
                    case NEXT: // not supported
                        return -2; // INVALID_OPERATION
                    case GET_NEXT:
                        // A -1 from getNext means there is no further record, and it is reported
                        // as end of file rather than as an error.
                        recNo = db.getNext(key, data);
                        if (recNo == -1) {
                            return 1; // END_OF_FILE
                        }
                        break;

                    case UPDATE:
                        recNo = db.find(key, data, true);
                        if (recNo == -1) {
                            return -4; // RECORD_DOES_NOT_EXIST
                        }
                        break;

                    case WRITE:
                        // overwrites duplicates; a grown record count means a new record was inserted
                        long countBefore = db.getRecordCount();
                        recNo = db.write(key, data);
                        if (recNo == -1) {
                            return -5; // ERROR_WRITING
                        }
                        // For example, a table holding 10 records that holds 11 after the write is
                        // reported to insertRecord with recNo; an overwrite leaves 10, and no
                        // notification is sent.
                        if (countBefore < db.getRecordCount()) {
                            dbServer.insertRecord(recNo, table);
                        }
                        break;

                    default:
                        return -2; // INVALID_OPERATION
                }
            }
        } catch (IOException e) {
            // Only IOExceptions raised on the direct path are caught here; each one is logged to
            // the debug stream and becomes -99.
            G2Server.debug.println("(DataServer:processRequest(int,int,Key,Data,boolean)):");
            e.printStackTrace(G2Server.debug);
            return -99; // UNKNOWN_EXCEPTION
        }
        return 0; // SUCCESS
    }

    /**
     * Opens a session, reads from the filter's key position with GET_NEXT, then steps with NEXT
     * until a request returns a non-zero status. GET_RECORD_COUNT counts matching records without
     * keeping them, and GET_MULTIPLE_RECORDS stores matches until maxRecords have been collected.
     * Any other operation sets qr.result to -2 and reads nothing. The session is closed before the
     * result is returned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <K extends Key, D extends Data> QueryResult<K, D> processMultiRequest(RemoteClientId clientId,
            int table, DatabaseMethod operation, GenericFilter<K, D> filter) {
        QueryResult<K, D> qr = new QueryResult<>(0);
        Key key = filter.getKey().copy();
        Data data = filter.getData().copy();
        // The limit applies only to GET_MULTIPLE_RECORDS; the counting loop runs to the end of the
        // table whatever the limit.
        int maxRecords = filter.getSize();
        int result;
        int count = 0;

        final SessionId session = dbServer.openSession(clientId, table);
        switch (operation) {
            case GET_RECORD_COUNT:
                result = dbServer.processRequest(session, table, DatabaseMethod.GET_NEXT, key, data, false);
                while (result == 0) {
                    // The raw GenericFilter cast lets satisfies accept the plain Key and Data
                    // variables the loop works with.
                    if (((GenericFilter) filter).satisfies(key, data)) {
                        count++;
                    }
                    result = dbServer.processRequest(session, table, DatabaseMethod.NEXT, key, data, false);
                }
                break;
            case GET_MULTIPLE_RECORDS:
                result = dbServer.processRequest(session, table, DatabaseMethod.GET_NEXT, key, data, false);
                while (result == 0 && count < maxRecords) {
                    if (((GenericFilter) filter).satisfies(key, data)) {
                        // The same key and data objects are passed to every following request, so
                        // each match is added through copy() and not as those objects themselves.
                        qr.add((K) key.copy(), (D) data.copy());
                        count++;
                    } else if (filter instanceof ActivityFilter
                            && key instanceof ActivityKey
                            && ((ActivityFilter) filter).isPastEnd((ActivityKey) key)) {
                        // For an ActivityFilter, a non-matching key that is past the filter's end
                        // stops the scan early; any other non-match simply moves on to the next
                        // record.
                        break;
                    }
                    result = dbServer.processRequest(session, table, DatabaseMethod.NEXT, key, data, false);
                }
                break;
            default:
                // The same invalid-operation code that processRequestExecute uses; count stays 0,
                // so noRecords is 0.
                qr.result = -2;
        }
        dbServer.closeSession(session);

        // noRecords holds the match count for both operations; for example, 3 matches out of 10
        // scanned gives 3, and qr holds 3 entries only for GET_MULTIPLE_RECORDS.
        qr.noRecords = count;
        return qr;
    }

    //
    // Upgrade-Related Methods
    //

    /**
     * Checks the pds database of the given table and validates if the user is
     * using the correct version of the key file. If the files need to be
     * upgraded, the upgrade is completed here and on return from this method,
     * all versions will be correct.
     */
    @Override
    public void upgradeDatabase(int table) {
        // Uses the demo-prefixed name, so in demo mode the demo files are upgraded and the live
        // files are left alone.
        upgradeDatabase(pdsDataHome, table, demoPrefix + getDBName(table));
    }

    @Override
    public boolean databaseConnected(int table) {
        // Shadow database is always being connected
        if (table == 1 || table == 22 || table == 19) {
            return true;
        }
        // Every other table counts as connected only when Pds.exists reports its demo-prefixed
        // name present under pdsDataHome.
        return Pds.exists(pdsDataHome, demoPrefix + getDBName(table));
    }

    /**
     * Covers the same table numbers as open(), plus 1 and 22, for which open() creates nothing;
     * any other number yields an empty name.
     */
    @Override
    public String getDBName(int table) {
        switch (table) {
            case 1:
                return GATEWAY_FILENAME;
            case 0:
                return BLENDER_FILENAME;
            case 2:
                return GENERAL_MATERIAL_FILENAME;
            case 3:
                return LINE_FILENAME;
            case 4:
                return LINE_RECIPE_FILENAME;
            case 5:
                return MATERIAL_USAGE_FILENAME;
            case 6:
                return RETRIEVAL_TIME_FILENAME;
            case 8:
                return WSB_RECIPE_FILENAME;
            case 7:
                return SETUP_FILENAME;
            case 9:
                return LANGUAGE_FILENAME;
            case 10:
                return SECURITY_FILENAME;
            case 11:
                return AIMS_FILENAME;
            case 12:
                return SUPPLIER_FILENAME;
            case 13:
                return AIMS_HISTORY_FILENAME;
            case 14:
                return ACTIVITY_FILENAME;
            case 15:
                return FILTER_FILENAME;
            case 16:
                return INVENTORY_FILENAME;
            case 17:
                return LINE_HISTORY_FILENAME;
            case 18:
                return LAYER_HISTORY_FILENAME;
            case 21:
                return SCHED_REPORT_FILENAME;
            case 22:
                return SHADOW_BLENDER_FILENAME;
            default:
                return "";
        }
    }

    @Override
    public void shutdown() {
        // Nothing to do here.
    }

    /**
     * Checks a pds file and validates if the user is using the correct key
     * version. If the file needs to be upgraded, the upgrade is completed here
     * and on return from this method, all versions will be correct.
     */
    static void upgradeDatabase(String pdsHome, int table, String fileName) {
        // Returns at once when Pds.exists does not find fileName under pdsHome, so no conversion,
        // restore or version step runs for that table.
        if (!Pds.exists(pdsHome, fileName)) {
            return;
        }

        try {
            // Class names come from the file name less its demo prefix, so "Blender" and
            // "demoBlender" give dac.data.BlenderKey and dac.data.BlenderData. A class that is not
            // a Key or Data makes asSubclass throw, and the upgrade ends in the catch below.
            String className = fileName.startsWith("demo") ? fileName.substring(4) : fileName;
            String keyClassName = "dac.data." + className + "Key";
            String dataClassName = "dac.data." + className + "Data";

            // ScheduledReports has a slightly different naming structure.
            if (table == 21) {
                // demoScheduledReports therefore still loads SchedReportKey and SchedReportData.
                keyClassName = "dac.data.SchedReportKey";
                dataClassName = "dac.data.SchedReportData";
            }

            Class<? extends Key> keyClass = Class.forName(keyClassName).asSubclass(Key.class);
            Class<? extends Data> dataClass = Class.forName(dataClassName).asSubclass(Data.class);

            // Signature conversion runs before any version check, so the header read below comes
            // from the file convertDatabase leaves under the live name.
            convertDatabase(pdsHome, fileName, keyClass, dataClass);
            if (table == 21) {
                // The restore runs before the version loop, so a restored version-2 backup is then
                // upgraded step by step like any other file. The backups it searches are the
                // KDconv pairs left by version steps in earlier upgrade runs.
                restoreTruncatedSchedReports(pdsHome, fileName);
            }

            // Read the pds database headers for the latest version of the key
            // and data files.
            byte[] buf = new byte[PdsHeader.SIZE];
            RandomAccessFile file = new RandomAccessFile(pdsHome + "/" + fileName + ".key", "r");
            file.read(buf);
            file.close();

            // Create a key and data for the given set of files.
            Key key = keyClass.getDeclaredConstructor().newInstance();
            // key and data act as the read cursor at the old version, while otherKey and otherData
            // carry each copied record at the new version, so reading and writing never share an
            // object.
            Key otherKey = keyClass.getDeclaredConstructor().newInstance();
            Data data = dataClass.getDeclaredConstructor().newInstance();
            Data otherData = dataClass.getDeclaredConstructor().newInstance();

            // Used to figure out whether or not we need to upgrade.
            int keyVersion = key.getVersion();
            int dataVersion = data.getVersion();
            // keyVersion and dataVersion are the versions a freshly built key and data report,
            // which are the targets; the header gives the versions the file is stored at.
            PdsHeader header = PdsHeader.create(buf);

            // General material databases whose current key and data versions are
            // both 3 get their header versions forced to 3.
            if (key instanceof GeneralMaterialKey
                    && keyVersion == 3 && dataVersion == 3) {
                header.setKeyVersion(keyVersion);
                header.setDataVersion(keyVersion);
            }

            // count names the backup pair and keeps its value from one version step to the next,
            // so later steps never reuse an earlier step's KDconv name.
            int count = 1;
            int toVersion;

            // Logged once before the loop, with the starting key version only.
            if (header.getKeyVersion() < keyVersion
                    || header.getDataVersion() < dataVersion) {
                G2Server.out.println("Updating " + fileName + " records from version " + header.getKeyVersion());
            }

            // Repeat the conversion if the pds database is more than just
            // a version behind.
            while (header.getKeyVersion() < keyVersion
                    || header.getDataVersion() < dataVersion) {

                // File objects to manipulate the active files.
                File toBeKey = new File(pdsHome, fileName + ".key");
                File toBeData = new File(pdsHome, fileName + ".data");

                // String used to generate the temporary file names.
                String temp = fileName + "KDconv";

                // Make sure the database is present.
                if (!toBeKey.exists() || !toBeData.exists()) {
                    G2Server.err.println(fileName + " record conversion failed!");
                    return;
                }

                // Temporary names for the old files.
                File oldKey = new File(pdsHome, temp + count + ".key");
                File oldData = new File(pdsHome, temp + count + ".data");

                // Move the active files to the temporary file names.  The
                // count is incremented until there is no collisions.
                // The counter is shared by all conversion steps and only grows, so each step's old
                // files get their own KDconv name. This method leaves those pairs on disk, and
                // restoreTruncatedSchedReports later searches them.
                while (oldKey.exists() || oldData.exists()) {
                    count++;
                    oldKey = new File(pdsHome, temp + count + ".key");
                    oldData = new File(pdsHome, temp + count + ".data");
                }
                if (!renamePair(toBeKey, toBeData, oldKey, oldData)) {
                    // Nothing stood in the way, so the rename itself failed; the pair stays whole
                    // under the live name.
                    G2Server.err.println(fileName + " record conversion failed!");
                    return;
                }

                // Each step moves key and data together to key version plus one; a file at key
                // version 5 with a target of 7 runs twice, 5 to 6 and then 6 to 7, and the header
                // is re-read after each step.
                int fromVersion = header.getKeyVersion();
                // Calculate the version just beyond the current version of the
                // pds database.  This is the version to convert TO on this
                // iteration.
                toVersion = header.getKeyVersion() + 1;

                G2Server.out.println("Converting to version "
                        + toVersion);

                // Set the versions in the keys/data caches to the lower version
                // so the Pds can traverse the file.
                key.setVersion(fromVersion);
                data.setVersion(fromVersion);

                // oldPds reads the renamed pair at fromVersion; newPds is given the live name, so
                // its inserts write the converted records where the next step, or the running
                // server, will look for them.
                Pds oldPds = new Pds(pdsHome, temp + count, keyClass, dataClass,
                        fromVersion, fromVersion);
                Pds newPds = new Pds(pdsHome, fileName, keyClass, dataClass,
                        toVersion, toVersion);

                // row counts the records copied so far and is passed to next(); every branch
                // increments it after each insert.
                int row = 0;
                // Cases fall through, so each version reaches the plain copy unless a
                // table-specific branch for that version matched. For example, a BlenderKey at
                // version 3 skips the Blender branch because fromVersion is not 4, and ends in the
                // plain copy under case 5.
                switch (fromVersion) {
                    case 2:
                        // AIMSHistory at version 2: the key takes the received date.
                        if (key instanceof AIMSHistoryKey) {
                            if (oldPds.first(key, data)) {
                                do {
                                    otherKey.copyFrom(key);
                                    otherKey.setVersion(toVersion);
                                    otherData.copyFrom(data);
                                    otherData.setVersion(toVersion);
                                    ((AIMSHistoryKey) otherKey).setDate(((AIMSHistoryData) otherData).getReceivedDate());
                                    newPds.insert(otherKey, otherData);
                                    ++row;
                                } while (oldPds.next(key, data, row));
                            }
                            break;
                        }
                    // Other databases intentionally fall through.
                    case 3:
                    case 4:
                        // Blender at version 4: the change tag totals are recomputed
                        // from the log tag totals.
                        if (key instanceof BlenderKey && fromVersion == 4) {
                            if (oldPds.first(key, data)) {
                                do {
                                    otherKey.copyFrom(key);
                                    otherKey.setVersion(toVersion);
                                    otherData.copyFrom(data);
                                    otherData.setVersion(toVersion);
                                    BlenderData bd = (BlenderData) otherData;
                                    // Tag slots 1 to 6 with a non-blank tag value, and material
                                    // slots 0 to 11 for which hasMatCode is true, get log total
                                    // minus current change total; a log total of 50 and a change
                                    // total of 20 store 30.
                                    for (int i = 1; i < 7; i++) {
                                        if (!bd.getTagValue(i).trim().equals("")) {
                                            for (int j = 0; j < 12; j++) {
                                                if (bd.hasMatCode(j)) {
                                                    bd.setChangeTagTotal(bd.getLogTagTotal(i, j) - bd.getChangeTagTotal(i, j), i, j);
                                                }
                                            }
                                        }
                                    }
                                    newPds.insert(otherKey, otherData);
                                    ++row;
                                } while (oldPds.next(key, data, row));
                            }
                            break;
                        }
                    // Other databases intentionally fall through.
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Plain copy: each record is re-versioned and inserted unchanged, except
                        // that a Security record whose trimmed user id is admin is given the
                        // privilege value below.
                        if (oldPds.first(key, data)) {
                            do {
                                otherKey.copyFrom(key);
                                otherKey.setVersion(toVersion);
                                otherData.copyFrom(data);
                                otherData.setVersion(toVersion);
                                if (key instanceof SecurityKey && data instanceof SecurityData
                                        && ((SecurityKey) key).getUserId().trim().equals("admin")) {
                                    // the admin user gets all privilege bits
                                    ((SecurityData) otherData).setPrivilege(144115188075855871L);
                                }
                                newPds.insert(otherKey, otherData);
                                ++row;
                            } while (oldPds.next(key, data, row));
                        }
                        break;
                    default:
                        G2Server.err.println("Key and Data versions are invalid.");
                }

                // Close the databases to release the file handles.
                oldPds.close();
                newPds.close();

                // Re-read the pds databases headers for the latest version of the
                // key and data files.
                file = new RandomAccessFile(pdsHome + "/" + fileName + ".key", "rw");
                file.seek(0);
                file.read(buf);
                // Refreshing the same header object in place lets the while condition see the
                // version this step produced.
                header.setBytes(buf);
                file.close();

                // Increment the counter so there is no file name collisions.
                count++;
            }
        } catch (Exception e) {
            // Any failure, including class lookup and reflection errors, ends the upgrade with the
            // files as they were when the exception was thrown, and is logged to the debug stream
            // only.
            G2Server.debug.println("(DataServer.upgradeDatabase)");
            e.printStackTrace(G2Server.debug);
        }
    }

    /**
     * Converts old BTree ("G2 1.0.5") database files to be used with the
     * current version of Pds.
     */
    private static void convertDatabase(String dir, String file,
            Class<? extends Key> keyClass, Class<? extends Data> dataClass)
            throws ReflectiveOperationException, IOException {

        byte[] buf = new byte[PdsHeader.SIZE];
        RandomAccessFile raf = new RandomAccessFile(dir + "/" + file + ".key", "r");
        raf.seek(0);
        raf.read(buf);
        raf.close();
        // The first 20 bytes of the key file, trimmed, form the format signature that is compared
        // with PdsHeader.SIGNATURE and BTree.SIGNATURE.
        String header = (new String(buf, 0, 20)).trim();
        int count = 1;
        String prefix = "";

        if (!header.equals(PdsHeader.SIGNATURE)) {
            G2Server.out.println("Converting " + file + " DB," + header + "," + PdsHeader.SIGNATURE);
        }
        // Each pass moves the live pair to fileOLD plus count and, when the signature is the BTree
        // one, rebuilds the pair under the live name; the loop ends once the live key file carries
        // the Pds signature.
        while (!header.equals(PdsHeader.SIGNATURE)) {
            File key = new File(dir, file + prefix + ".key");
            File data = new File(dir, file + prefix + ".data");
            File oldKey = new File(dir, file + "OLD" + count + ".key");
            File oldData = new File(dir, file + "OLD" + count + ".data");

            if (!key.exists() || !data.exists()) {
                G2Server.err.println(file + " database conversion failed.");
                break;
            }

            key.renameTo(oldKey);
            data.renameTo(oldData);

            if (header.equals(BTree.SIGNATURE)) {
                // The BTree reads the renamed OLD pair, and the new Pds is built under the live
                // name at the BTree's own key and data versions, so the version loop in
                // upgradeDatabase handles any later steps.
                BTree btree = new BTree(dir + "/" + file + "OLD" + count, keyClass, dataClass);
                btree.open();
                int keyversion = btree.getKeyVersion();
                int dataversion = btree.getDataVersion();
                Pds pds = new Pds(dir, file, keyClass, dataClass, keyversion, dataversion);
                pds.create(true);

                // k and d are set to the BTree versions so each record is read and written in that
                // layout.
                Key k = keyClass.getDeclaredConstructor().newInstance();
                k.setVersion(keyversion);
                Data d = dataClass.getDeclaredConstructor().newInstance();
                d.setVersion(dataversion);

                // first and next fill k and d in place, and each record is inserted exactly as
                // read.
                if (btree.first(k, d)) {
                    pds.insert(k, d);

                    while (btree.next(k, d)) {
                        pds.insert(k, d);
                    }
                }

                btree.close();
                pds.close();
            }

            prefix = file + Integer.toString(count);
            count++;
            // The header is re-read from the live key file this pass wrote, which ends the loop
            // once that file has the Pds signature.
            RandomAccessFile f = new RandomAccessFile(dir + "/" + file + ".key", "r");
            f.read(buf);
            f.close();
            header = (new String(buf, 0, 20)).trim();
        }
    }

    /*
     * Replaces a live ScheduledReports database (data version 3 or later) with
     * the version-2 KDconv backup that holds the most records, when that backup
     * has more records than the live database.
     *
     * The live database is replaced only if the backup contains the report
     * identifiers of the live database in the same leading positions. The live
     * database is moved aside to a ".partial" pair and is never deleted.
     */
    private static void restoreTruncatedSchedReports(String dir, String db) {
        try {
            File keyFile = new File(dir, db + ".key");
            File dataFile = new File(dir, db + ".data");

            // A null header means the key file is shorter than a header; a data version below 3
            // means the live file has not yet gone past version 2. Either way nothing is restored.
            PdsHeader header = readPdsHeader(keyFile);
            if (header == null || header.getDataVersion() < 3) {
                return;
            }

            // backup[0] is the key file and backup[1] its data file.
            File[] backup = largestVersion2Backup(dir, db);
            if (backup == null) {
                return;
            }
            PdsHeader backupHeader = readPdsHeader(backup[0]);
            // Only a strictly larger backup goes on: with 40 live records, a backup of 40 leaves
            // the live file alone, while a backup of 55 proceeds.
            if (backupHeader == null || backupHeader.getRecordCount() <= header.getRecordCount()) {
                return;
            }

            List<String> ids = scheduledReportIds(dir, db, header.getKeyVersion(), header.getDataVersion());
            String bkName = backup[0].getName();
            // bkPrefix is the backup's key file name without .key, such as
            // ScheduledReportsKDconv2, which is the name Pds expects.
            String bkPrefix = bkName.substring(0, bkName.length() - ".key".length());
            List<String> backupIds = scheduledReportIds(dir, bkPrefix, backupHeader.getKeyVersion(),
                    backupHeader.getDataVersion());
            // Each id list must have exactly its header's record count, and the live ids must be
            // the backup's first ids in the same order; live A,B against backup A,B,C restores,
            // while live A,X does not.
            if (ids.size() != header.getRecordCount()
                    || backupIds.size() != backupHeader.getRecordCount()
                    || !isLeadingPrefix(ids, backupIds)) {
                G2Server.out.println(db + " backup has more reports, but the live database was changed; leaving it in place.");
                return;
            }

            // A free .partial name is picked so that earlier set-aside pairs are never
            // overwritten.
            File[] partial = unusedPartialPair(dir, db);
            // On failure renamePair has either moved nothing or tried to move the key file back,
            // so the live pair stays under its own name.
            if (!renamePair(keyFile, dataFile, partial[0], partial[1])) {
                G2Server.out.println(db + " restore could not move the current database aside.");
                return;
            }

            try {
                // The backup is copied rather than moved, so the KDconv pair stays on disk and can
                // be chosen again later.
                copyPair(backup[0], backup[1], keyFile, dataFile);
            } catch (IOException e) {
                // copyPair removes its own half-written key; these deletes clear whatever is left
                // under the live name, so the set-aside pair can be renamed back onto it.
                new File(dir, db + ".key").delete();
                new File(dir, db + ".data").delete();
                renamePair(partial[0], partial[1], keyFile, dataFile);
                G2Server.out.println(db + " restore failed: " + e.getMessage());
                return;
            }

            G2Server.out.println("Restoring " + backupHeader.getRecordCount() + " " + db
                    + " reports from " + bkPrefix + ".");
        } catch (Exception e) {
            // Any other exception is reported on the normal output stream, not the error stream,
            // and ends the restore.
            G2Server.out.println(db + " backup was not restored: " + e.getMessage());
        }
    }

    /**
     * Finds the KDconv backup key/data pair at data version 2 with the most
     * records.
     */
    private static File[] largestVersion2Backup(String dir, String db) throws IOException {
        // listFiles gives null when dir is not a directory or cannot be read, and that case is
        // treated as having no backup.
        File folder = new File(dir);
        File[] children = folder.listFiles();
        if (children == null) {
            return null;
        }
        String prefix = db + "KDconv";
        File bestKey = null;
        File bestData = null;
        long bestCount = -1;
        for (File child : children) {
            String name = child.getName();
            // Only key files whose names start with the database's KDconv prefix are considered;
            // each is then paired with the data file of the same name.
            if (!name.startsWith(prefix) || !name.endsWith(".key")) {
                continue;
            }
            String kdPrefix = name.substring(0, name.length() - ".key".length());
            File data = new File(folder, kdPrefix + ".data");
            // A key file without a matching data file is skipped.
            if (!data.isFile()) {
                continue;
            }
            PdsHeader header = readPdsHeader(child);
            // The strict comparison keeps the first pair met on a tie, and listFiles gives no
            // particular order; starting bestCount at -1 lets a backup with zero records qualify.
            if (header != null && header.getDataVersion() == 2 && header.getRecordCount() > bestCount) {
                bestCount = header.getRecordCount();
                bestKey = child;
                bestData = data;
            }
        }
        if (bestKey == null) {
            return null;
        }
        return new File[] {bestKey, bestData};
    }

    /**
     * Reads every record's report id in Pds traversal order, the order isLeadingPrefix compares,
     * opening the files at the versions given so both the live layout and the version-2 layout can
     * be read. The Pds is closed in finally, so the files are released before any rename.
     */
    private static List<String> scheduledReportIds(String dir, String prefix,
            int keyVersion, int dataVersion) {
        List<String> ids = new ArrayList<>();
        Pds pds = new Pds(dir, prefix, SchedReportKey.class, SchedReportData.class, keyVersion,
                dataVersion);
        try {
            SchedReportKey key = new SchedReportKey();
            SchedReportData data = new SchedReportData();
            // row is passed to next() the same way as in the upgrade copy loops.
            long row = 0;
            if (pds.first(key, data)) {
                do {
                    ids.add(key.getReportId());
                    row++;
                } while (pds.next(key, data, row));
            }
        } finally {
            pds.close();
        }
        return ids;
    }

    /**
     * Returns true when the entries of prefix are the first entries of full,
     * in the same order.
     */
    private static boolean isLeadingPrefix(List<String> prefix, List<String> full) {
        // A prefix longer than the full list cannot match; an empty prefix matches any list.
        if (prefix.size() > full.size()) {
            return false;
        }
        for (int i = 0; i < prefix.size(); i++) {
            String a = prefix.get(i);
            String b = full.get(i);
            // Two nulls count as equal, while a null against a non-null value does not.
            if (a == null ? b != null : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries db.partial, then db.partial2, db.partial3 and onward, until neither the key nor the
     * data name exists.
     */
    private static File[] unusedPartialPair(String dir, String db) {
        File key = new File(dir, db + ".partial.key");
        File data = new File(dir, db + ".partial.data");
        // Numbering starts at 2 because the first candidate carries no number.
        int n = 2;
        while (key.exists() || data.exists()) {
            key = new File(dir, db + ".partial" + n + ".key");
            data = new File(dir, db + ".partial" + n + ".data");
            n++;
        }
        return new File[] {key, data};
    }

    /**
     * Moves the key file first, then the data file; if the data rename fails, the key is moved
     * back and false is returned, so callers see both files moved or, as far as that undo rename
     * succeeds, neither.
     */
    private static boolean renamePair(File fromKey, File fromData, File toKey, File toData) {
        if (!fromKey.renameTo(toKey)) {
            return false;
        }
        if (!fromData.renameTo(toData)) {
            toKey.renameTo(fromKey);
            return false;
        }
        return true;
    }

    /**
     * Files.copy without options throws FileAlreadyExistsException when the target exists, so the
     * live names must be free, as they are once renamePair has moved the live pair aside.
     */
    private static void copyPair(File backupKey, File backupData, File liveKey, File liveData)
            throws IOException {
        // If the data copy fails, the key already copied is deleted before the exception is
        // rethrown, so no lone live key file is left behind.
        Files.copy(backupKey.toPath(), liveKey.toPath());
        try {
            Files.copy(backupData.toPath(), liveData.toPath());
        } catch (IOException e) {
            liveKey.delete();
            throw e;
        }
    }

    /**
     * Returns null when a single read yields fewer than PdsHeader.SIZE bytes, as for a file
     * shorter than a header; callers treat null as a header they cannot use.
     */
    private static PdsHeader readPdsHeader(File file) throws IOException {
        byte[] buf = new byte[PdsHeader.SIZE];
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            if (raf.read(buf) != buf.length) {
                return null;
            }
        } finally {
            raf.close();
        }
        return PdsHeader.create(buf);
    }
}
