/*
 * Stores download records in a local SQLite table and maps them to and from ContentRecord objects.
 * The constructor runs first. It opens dlc.db read-only, and when the stored schema version is 1
 * it copies the file to a backup, rewrites the readable rows into a version-2 table in dlcbak.db,
 * and renames that over dlc.db. Afterwards it opens the database through DlcOpenHelper and purges
 * rows with status 1 or 4. Later queries and updates all go through the shared database field and
 * convert times between seconds in the table and milliseconds in records. Most of them catch
 * SQLite errors and return an empty list, null or nothing instead.
 */
package app.dlc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.zennolor.avc.diga.main.MOJApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import app.ui.AppUtils;
import app.log.Logger;

/**
 * A single instance holds one open handle in database, and every public method reads or writes
 * through it. Column names live in the KEY_ constants, which also build the DlcOpenHelper schema.
 */
public class DlcDatabase {
    /**
     * Log tag passed to Logger by dumpEntries.
     */
    private static final String TAG = "b";
    /**
     * Passed to the open helper, and also written into the converted backup file and into each row
     * that insertEntry stores, while converted version-1 rows carry 1.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "dlc.db";
    private static final String TABLE_DLCS = "dlctable";
    private static final String KEY_ID = "_id";
    private static final String KEY_DLCSTATUS = "dlcStatus";
    private static final String KEY_ENCKEY = "encKey";
    private static final String KEY_DISKID = "diskId";
    private static final String KEY_DISKTYPE = "diskType";
    private static final String KEY_CONTENTID = "contentId";
    private static final String KEY_NETWORKID = "networkId";
    private static final String KEY_TSID = "tsId";
    private static final String KEY_SERVICEID = "serviceId";
    private static final String KEY_DISPLAY_ID = "deviceId16";
    private static final String KEY_TITLE = "title";
    private static final String KEY_START_TIME = "startTime";
    private static final String KEY_END_TIME = "endTime";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_SERVICE_NAME = "serviceName";
    private static final String KEY_QUALITY = "quality";
    private static final String KEY_WAL_RESUME_POINT = "walResumePoint";
    private static final String KEY_UPDATE_WAL_RESUME_POINT = "updateWalResumePoint";
    private static final String KEY_RESUME_POINT = "resumePoint";
    private static final String KEY_LAST_PLAY_TIME = "lastPlayTime";
    private static final String KEY_VERSION = "version";
    /**
     * Used for the database path lookups and for the setModeSingle and setModeNormal calls made on
     * the conversion paths.
     */
    private MOJApplication application;
    /**
     * Set by the open-helper step of the constructor and replaced by recreateDatabase; the
     * conversion paths that clear hasErrorInstram leave it unset.
     */
    private SQLiteDatabase database;

    public DlcDatabase(MOJApplication application) {

        this.application = application;
        // dlc.db is the live file; dlcbak.db is only the target of the version-1 conversion and is
        // renamed over dlc.db once that conversion finishes.
        String dbPath = application.getApplicationContext().getDatabasePath("dlc.db").getAbsolutePath();
        String bakDbPath = this.application.getApplicationContext().getDatabasePath("dlcbak.db").getAbsolutePath();
        // stays true when the database has to be opened through the open helper afterwards
        boolean hasErrorInstram = true;
        // Read-only handle used to inspect the existing file's version and, during conversion, to
        // read old rows; the finally block closes it if a failure leaves it open.
        SQLiteDatabase dbInstream = null;

        try {

            // Flag 1 is SQLiteDatabase.OPEN_READONLY. On a fresh install the file does not exist,
            // so openDatabase throws, the outer catch swallows it, and hasErrorInstram stays true
            // so the open helper creates the table.
            dbInstream = SQLiteDatabase.openDatabase(dbPath, null, 1);
            int db_ver = dbInstream.getVersion();
            // Only a version-1 file is converted; any other version, including 2, goes straight to
            // the open helper with hasErrorInstram still true.
            if (db_ver == 1) {
                dbInstream.close();
                dbInstream = null;
                // Any existing dlcbak.db is deleted so openOrCreateDatabase below starts from an
                // empty file rather than adding to old rows.
                File bakDbFile = new File(bakDbPath);
                if (bakDbFile.exists()) {
                    bakDbFile.delete();
                }

                // The flag now carries the copy result. True means dlc_v1.db was written. False
                // means there was too little space or the copy threw; conversion is then skipped,
                // and so is the open helper step at the end.
                hasErrorInstram = copyDatabase(db_ver, dbPath);
                if (hasErrorInstram) {
                    SQLiteDatabase bakDbAvailable = null;
                    SQLiteCursor sqLiteCursor = null;
                    try {
                        dbInstream = SQLiteDatabase.openDatabase(dbPath, null, 1);
                        bakDbAvailable = SQLiteDatabase.openOrCreateDatabase(bakDbPath, null);
                        // The target gets version 2 and the same schema as CREATE_DLC_TABLE, so
                        // once it replaces dlc.db the helper sees its own version and neither
                        // onCreate nor onUpgrade runs.
                        bakDbAvailable.setVersion(DATABASE_VERSION);
                        bakDbAvailable.execSQL("CREATE TABLE IF NOT EXISTS dlctable ( _id INTEGER PRIMARY KEY AUTOINCREMENT, dlcStatus INTEGER, encKey TEXT NOT NULL UNIQUE, diskId TEXT DEFAULT NULL, diskType INTEGER DEFAULT NULL, contentId TEXT DEFAULT NULL, networkId INTEGER DEFAULT NULL, tsId INTEGER DEFAULT NULL, serviceId INTEGER DEFAULT NULL, deviceId16 TEXT NOT NULL,title TEXT DEFAULT '',startTime INTEGER NOT NULL, endTime INTEGER NOT NULL, duration INTEGER NOT NULL, serviceName TEXT DEFAULT '',quality TEXT NOT NULL,walResumePoint INTEGER,updateWalResumePoint INTEGER,resumePoint INTEGER, lastPlayTime INTEGER, version INTEGER );");

                        // Every old row is read. A row whose conversion throws, for example on an
                        // encKey with too few dash-separated parts, is dropped by the inner catch
                        // and the loop moves on.
                        sqLiteCursor = (SQLiteCursor) dbInstream.rawQuery("SELECT * FROM dlctable", null);
                        if (sqLiteCursor.moveToFirst()) {
                            do {
                                try {
                                    // The old _id is copied into the new row, so each converted
                                    // record keeps its id.
                                    long nId = (long) sqLiteCursor.getInt(sqLiteCursor.getColumnIndex("_id"));
                                    int dlcStatus = sqLiteCursor.getInt(sqLiteCursor.getColumnIndex("dlcStatus"));
                                    // The version-1 table keeps the key in a column named
                                    // contentKey; it becomes encKey and is also split below.
                                    String oldEncKey = sqLiteCursor.getString(sqLiteCursor.getColumnIndex("contentKey"));
                                    String deviceid16Str = sqLiteCursor.getString(sqLiteCursor.getColumnIndex("deviceId16"));
                                    String titleStr = sqLiteCursor.getString(sqLiteCursor.getColumnIndex("title"));
                                    String startTimeStr = sqLiteCursor.getString(sqLiteCursor.getColumnIndex("startTime"));
                                    int duration = sqLiteCursor.getInt(sqLiteCursor.getColumnIndex("duration"));
                                    String servicenameStr = sqLiteCursor.getString(sqLiteCursor.getColumnIndex("serviceName"));
                                    String qualityStr = sqLiteCursor.getString(sqLiteCursor.getColumnIndex("quality"));
                                    // Version-1 resume points are in milliseconds and the new
                                    // table stores seconds, so 90500 becomes 90 with the remainder
                                    // truncated.
                                    long walPont = sqLiteCursor.getLong(sqLiteCursor.getColumnIndex("walResumePoint"));
                                    int walResumePoint = (int) (walPont / 1000L);
                                    String updateWalResumePointStr = sqLiteCursor.getString(sqLiteCursor.getColumnIndex("updateWalResumePoint"));
                                    long resumePointL = sqLiteCursor.getLong(sqLiteCursor.getColumnIndex("resumePoint"));
                                    int resumePoint = (int) (resumePointL / 1000L);
                                    String lastPlayTimeStr = sqLiteCursor.getString(sqLiteCursor.getColumnIndex("lastPlayTime"));
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("_id", nId);
                                    contentValues.put("dlcStatus", dlcStatus);
                                    contentValues.put("encKey", oldEncKey);
                                    // The key is split on dashes, and its third and fourth parts
                                    // become diskId and contentId; with fewer than four parts the
                                    // array access throws and the row is skipped. diskType and the
                                    // three tuning ids have no version-1 source and are stored as
                                    // NULL, which readEntry reports as -1.
                                    String[] strArray = oldEncKey.split("-");
                                    contentValues.put("diskId", strArray[2]);
                                    contentValues.putNull("diskType");
                                    contentValues.put("contentId", strArray[3]);
                                    contentValues.putNull("networkId");
                                    contentValues.putNull("tsId");
                                    contentValues.putNull("serviceId");
                                    contentValues.put("deviceId16", deviceid16Str);
                                    contentValues.put("title", titleStr);
                                    // AppUtils.parseTokyoTime yields milliseconds, cut to whole
                                    // seconds here. A parse failure is not caught locally, so it
                                    // reaches the row-level catch and the row is dropped.
                                    long startTimeL = AppUtils.parseTokyoTime(startTimeStr);
                                    int startTime = (int) (startTimeL / 1000L);
                                    contentValues.put("startTime", Integer.valueOf(startTime));
                                    // endTime is derived as start plus duration in the same unit:
                                    // a start of 1000000 with a duration of 3600 stores endTime
                                    // 1003600.
                                    contentValues.put("endTime", startTime + duration);
                                    contentValues.put("duration", duration);
                                    contentValues.put("serviceName", servicenameStr);
                                    contentValues.put("quality", qualityStr);
                                    contentValues.put("walResumePoint", Integer.valueOf(walResumePoint));
                                    // Unlike startTime, a missing or unparseable value here does
                                    // not drop the row; it falls back to 0.
                                    long updateWalResumePointLTmp;
                                    try {
                                        updateWalResumePointLTmp = AppUtils.parseTokyoTime(updateWalResumePointStr);
                                    } catch (Exception e) {
                                        updateWalResumePointLTmp = 0L;
                                    }

                                    // Zero and negative results, including the fallback, are
                                    // stored as 0; a parsed 1700000000500 ms becomes 1700000000.
                                    int updateWalResumePoint =
                                            updateWalResumePointLTmp > 0L ? (int) (updateWalResumePointLTmp / 1000) : 0;
                                    contentValues.put("updateWalResumePoint", Integer.valueOf(updateWalResumePoint));
                                    contentValues.put("resumePoint", Integer.valueOf(resumePoint));
                                    long lastPlayTimeLTmp;
                                    try {
                                        lastPlayTimeLTmp = AppUtils.parseTokyoTime(lastPlayTimeStr);
                                    } catch (Exception e) {
                                        lastPlayTimeLTmp = 0L;
                                    }

                                    int lastPlayTime = lastPlayTimeLTmp > 0L ? (int) (lastPlayTimeLTmp / 1000) : 0;
                                    contentValues.put("lastPlayTime", Integer.valueOf(lastPlayTime));
                                    // Converted rows are marked version 1, while rows written by
                                    // insertEntry carry DATABASE_VERSION.
                                    contentValues.put("version", Integer.valueOf(1));
                                    // SQLiteDatabase.insert returns -1 instead of throwing on a
                                    // constraint failure such as a null or duplicate encKey, so
                                    // such a row is absent from the new file with no error raised.
                                    bakDbAvailable.insert("dlctable", null, contentValues);
                                } catch (Exception ignored) {
                                }
                            } while (sqLiteCursor.moveToNext());
                        }

                        // All three handles are closed before the rename, so no connection from
                        // this class is open on either file when dlcbak.db replaces dlc.db.
                        sqLiteCursor.close();
                        dbInstream.close();
                        dbInstream = null;
                        bakDbAvailable.close();
                        if (hasErrorInstram) {
                            File bakDbFileTmp = new File(bakDbPath);
                            // The converted dlcbak.db takes the place of dlc.db, and the
                            // open-helper step below then opens it.
                            bakDbFileTmp.renameTo(new File(dbPath));
                        } else {
                            this.application.setModeSingle();
                        }
                    } catch (Exception e) {
                        // Any failure while building the converted file clears the flag, so the
                        // constructor skips the open helper. Each handle is checked separately
                        // because any of them may still be null, depending on where the failure
                        // happened.
                        hasErrorInstram = false;
                        if (sqLiteCursor != null) {
                            sqLiteCursor.close();
                        }
                        if (dbInstream != null) {
                            dbInstream.close();
                            dbInstream = null;
                        }
                        if (bakDbAvailable != null) {
                            bakDbAvailable.close();
                        }
                        this.application.setModeSingle();
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {

            // Closes the read-only handle when the version was not 1 or when an exception left it
            // open.
            if (dbInstream != null) {
                dbInstream.close();
            }
        }

        // Reached with true on a fresh install, for any version other than 1, and after a finished
        // conversion.
        if (hasErrorInstram) {
            // create open helper
            DlcOpenHelper helper = new DlcOpenHelper(this.application.getApplicationContext());

            // getWritableDatabase runs onCreate when dlc.db is new, creating the empty table.
            database = helper.getWritableDatabase();
            // Each construction purges rows whose status is 1 or 4, so rows with those statuses
            // never carry over into a new DlcDatabase instance.
            database.delete(TABLE_DLCS, KEY_DLCSTATUS + "=? OR " + KEY_DLCSTATUS + "=?",
                    new String[]{String.valueOf(1), String.valueOf(4)});

            // debug
            this.dumpEntries();
        }

    }

    /**
     * Copies the file at path byte for byte to dlc_v<version>.db in the databases directory, e.g.
     * dlc_v1.db for version 1, first deleting any copy already under that name. Returns true only
     * when the copy ran without an exception; a space shortfall returns false after setModeNormal,
     * and a copy error returns false after setModeSingle.
     */
    private boolean copyDatabase(int dbVersion, String path) {
        final String backup_db_name = String.format("dlc_v%d.db", dbVersion);
        final String back_db_path = this.application.getApplicationContext().getDatabasePath(backup_db_name).getAbsolutePath();

        File f_bak = new File(back_db_path);
        if (f_bak.exists()) {
            f_bak.delete();
        }

        // check internal memory
        long storageSize = Environment.getDataDirectory().getUsableSpace();
        // The copy is tried only when usable space on the data partition exceeds three times the
        // file size: a 10 MB database needs more than 30 MB free.
        if (new File(path).length() * 3 < storageSize) {
            // copy
            boolean copySuccess = true;

            // Declared outside the try so the finally block can close whichever channels were
            // opened.
            FileChannel src = null, dst = null;
            try {
                FileInputStream from = new FileInputStream(path);
                src = from.getChannel();

                FileOutputStream to = new FileOutputStream(back_db_path);
                dst = to.getChannel();

                src.transferTo(0, src.size(), dst);
            } catch (Exception e) {
                this.application.setModeSingle();
                copySuccess = false;
            } finally {

                // Each channel is closed in its own try, so a failure closing one still lets the
                // other close.
                try {
                    if (src != null) {
                        src.close();
                    }
                } catch (Exception inner_e2) {
                }

                try {
                    if (dst != null) {
                        dst.close();
                    }
                } catch (Exception inner_e3) {
                }
            }


            // False here means the copy threw and setModeSingle has already been called.
            return copySuccess;

        } else {
            this.application.setModeNormal();
            return false;
        }
    }


    /**
     * Widens the upper bound of range queries by 30 in the unit stored in the table: an endTime of
     * 2000 matches rows ending at up to 2030.
     */
    private int shiftForward(int endTime) {
        return endTime + 30;
    }

    /**
     * Lower-bound counterpart: a startTime of 1000 matches rows starting at 970 or later.
     */
    private int shiftBack(int startTime) {
        return startTime - 30;
    }

    /**
     * Builds a ContentRecord from the cursor's current row; the caller must position the cursor
     * first. The table holds times and resume points in seconds, and each is multiplied by 1000
     * here, so a stored startTime of 1700 becomes 1700000. Exceptions, such as from a cursor not
     * on a row, reach the caller.
     */
    private ContentRecord readEntry(Cursor cursor) {

        ContentRecord dlcContent = new ContentRecord();

        int dummyicol = 0;

        try {

            dummyicol = cursor.getColumnIndex(KEY_ID);
            dlcContent.id = cursor.getInt(dummyicol);

            dummyicol = cursor.getColumnIndex(KEY_DLCSTATUS);
            dlcContent.status = cursor.getInt(dummyicol);

            dummyicol = cursor.getColumnIndex(KEY_DISKID);
            dlcContent.diskId = cursor.getString(dummyicol);

            dummyicol = cursor.getColumnIndex(KEY_CONTENTID);
            dlcContent.contentId = cursor.getString(dummyicol);

            dummyicol = cursor.getColumnIndex(KEY_DISKTYPE);
            // isNull is checked so a NULL column maps to -1 rather than to whatever getInt yields
            // for NULL; insertEntry does the reverse and stores negative values as NULL.
            dlcContent.diskType = (!cursor.isNull(dummyicol)) ? cursor.getInt(dummyicol) : -1;

            dummyicol = cursor.getColumnIndex(KEY_NETWORKID);
            dlcContent.networkId = (!cursor.isNull(dummyicol)) ? cursor.getInt(dummyicol) : -1;

            dummyicol = cursor.getColumnIndex(KEY_TSID);
            dlcContent.tsId = (!cursor.isNull(dummyicol)) ? cursor.getInt(dummyicol) : -1;

            dummyicol = cursor.getColumnIndex(KEY_SERVICEID);
            dlcContent.serviceId = (!cursor.isNull(dummyicol)) ? cursor.getInt(dummyicol) : -1;

            dummyicol = cursor.getColumnIndex(KEY_DISPLAY_ID);
            dlcContent.deviceId = cursor.getString(dummyicol);

            dummyicol = cursor.getColumnIndex(KEY_TITLE);
            dlcContent.title = cursor.getString(dummyicol);

            dummyicol = cursor.getColumnIndex(KEY_START_TIME);
            dlcContent.startMillis = cursor.getInt(dummyicol);
            dlcContent.startMillis = dlcContent.startMillis * 1000;

            dummyicol = cursor.getColumnIndex(KEY_END_TIME);
            dlcContent.endMillis = cursor.getInt(dummyicol);
            dlcContent.endMillis = dlcContent.endMillis * 1000;

            dummyicol = cursor.getColumnIndex(KEY_DURATION);
            dlcContent.duration = cursor.getInt(dummyicol);

            dummyicol = cursor.getColumnIndex(KEY_SERVICE_NAME);
            dlcContent.serviceName = cursor.getString(dummyicol);

            dummyicol = cursor.getColumnIndex(KEY_QUALITY);
            dlcContent.quality = cursor.getString(dummyicol);

            dummyicol = cursor.getColumnIndex(KEY_WAL_RESUME_POINT);
            dlcContent.walResumePoint = cursor.getInt(dummyicol);
            dlcContent.walResumePoint = dlcContent.walResumePoint * 1000;

            dummyicol = cursor.getColumnIndex(KEY_UPDATE_WAL_RESUME_POINT);
            dlcContent.updateWalResumePoint = cursor.getInt(dummyicol);
            // The 1000L factor makes the product long, so a seconds value such as 1700000000
            // scales to 1700000000000 without int overflow.
            dlcContent.updateWalResumePoint = dlcContent.updateWalResumePoint * 1000L;

            dummyicol = cursor.getColumnIndex(KEY_RESUME_POINT);
            dlcContent.resumePoint = cursor.getInt(dummyicol);
            dlcContent.resumePoint = dlcContent.resumePoint * 1000;

            dummyicol = cursor.getColumnIndex(KEY_LAST_PLAY_TIME);
            dlcContent.lastPlayTime = cursor.getInt(dummyicol);
            dlcContent.lastPlayTime = dlcContent.lastPlayTime * 1000L;

            dummyicol = cursor.getColumnIndex(KEY_ENCKEY);
            dlcContent.encKey = cursor.getString(dummyicol);

            dummyicol = cursor.getColumnIndex(KEY_VERSION);
            dlcContent.version = cursor.getInt(dummyicol);

        } catch (Exception e) {
            throw e;
        }
        return dlcContent;
    }

    /**
     * Deletes the row with this id whatever its status; a missing id or any SQLite error leaves
     * the table unchanged and is not reported.
     */
    public void deleteById(int id) {
        try {
            database.delete(TABLE_DLCS, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        } catch (Exception e2) {

        }
    }

    /**
     * Deletes the row only when its status is 4; any other status, or an unknown id, deletes
     * nothing.
     */
    public void deleteFinishedById(int dlcId) {
        try {
            database.delete(TABLE_DLCS, KEY_ID + " = ? AND " + KEY_DLCSTATUS + "=?",
                    new String[]{String.valueOf(dlcId), String.valueOf(4)});
        } catch (Exception e) {

        }
    }

    /**
     * Formats rows as '|'-joined strings prefixed with "TEST" and logs each through Logger; a row
     * that fails to read is skipped without a log line.
     */
    public void dumpEntries() {
        ContentRecord dlcContentLog;
        SQLiteCursor cursor = null;

        try {

            cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable", null);

            do {

                try {
                    dlcContentLog = readEntry(cursor);
                    String tmpstr = "TEST " + dlcContentLog.id + ":" + dlcContentLog.status + "|" + dlcContentLog.diskId + "|" + dlcContentLog.contentId + "|" +
                            dlcContentLog.networkId + ":" + dlcContentLog.tsId + "|" + dlcContentLog.serviceId + "|" + dlcContentLog.deviceId + "|" +
                            dlcContentLog.title + "|" + dlcContentLog.startMillis + "|" + dlcContentLog.endMillis + "|" + dlcContentLog.duration + "|" +
                            dlcContentLog.serviceName + "|" + dlcContentLog.quality + "|" + dlcContentLog.walResumePoint + "|" +
                            dlcContentLog.updateWalResumePoint + "|" + dlcContentLog.resumePoint + "|" + dlcContentLog.lastPlayTime + "|" + dlcContentLog.version;
                    Logger.log(TAG, tmpstr);
                } catch (Exception e) {
                }


            } while (cursor.moveToNext());


        } catch (Exception e) {

        }

        if (cursor != null) {
            cursor.close();
        }

    }


    /**
     * Returns the earliest-starting match from listByQualityInRange. It returns null both when
     * nothing matches and when the query failed, since that method gives null on error and an
     * empty list on no match.
     */
    public ContentRecord findByQualityInRange(String deviceId, int networkId, int tsId,
                                         int serviceId, String quality, int startTime, int endTime, int status, boolean hasContentId) {
        ArrayList<ContentRecord> list = listByQualityInRange(deviceId, networkId, tsId, serviceId, quality, startTime, endTime, status, hasContentId);

        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * Same first-or-null pattern over listByContentAndQuality, whose query has no ORDER BY, so
     * with several matches the chosen row is whichever SQLite returns first.
     */
    public ContentRecord findByContentAndQuality(String deviceId, String contentId, String diskId, int startTime, String quality, int status) {
        ArrayList<ContentRecord> list = listByContentAndQuality(deviceId, contentId, diskId, startTime, quality, status);
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * Lists rows with status 2, 1 or 4, ordered by startTime for sortby "date" or by title for
     * "title". Any order other than "asc" sorts descending. An unrecognised sortby returns null,
     * but a null argument returns an empty list, because the NullPointerException from equals is
     * caught below.
     */
    public ArrayList<ContentRecord> listSorted(String sortby, String order) {
        ArrayList<ContentRecord> contentRecordArrayList = new ArrayList<>();
        SQLiteCursor cursor = null;

        try {

            if (sortby.equals("date")) {
                // if date
                if (order.equals("asc")) {
                    // ascending
                    cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE (" + KEY_DLCSTATUS + " = ? OR " + KEY_DLCSTATUS + " = ? OR " + KEY_DLCSTATUS + " = ?" + ") ORDER BY " + KEY_START_TIME + " ASC",
                            new String[]{String.valueOf(2), String.valueOf(1), String.valueOf(4)});
                } else {
                    // descending
                    cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE (" + KEY_DLCSTATUS + " = ? OR " + KEY_DLCSTATUS + " = ? OR " + KEY_DLCSTATUS + " = ?" + ") ORDER BY " + KEY_START_TIME + " DESC",
                            new String[]{String.valueOf(2), String.valueOf(1), String.valueOf(4)});
                }
            } else if (sortby.equals("title")) {
                // if title
                if (order.equals("asc")) {
                    // ascending
                    cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE (" + KEY_DLCSTATUS + " = ? OR " + KEY_DLCSTATUS + " = ? OR " + KEY_DLCSTATUS + " = ?" + ") ORDER BY " + KEY_TITLE + " ASC",
                            new String[]{String.valueOf(2), String.valueOf(1), String.valueOf(4)});
                } else {
                    // descending
                    cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE (" + KEY_DLCSTATUS + " = ? OR " + KEY_DLCSTATUS + " = ? OR " + KEY_DLCSTATUS + " = ?" + ") ORDER BY " + KEY_TITLE + " DESC",
                            new String[]{String.valueOf(2), String.valueOf(1), String.valueOf(4)});
                }
            } else {
                return null;
            }
            // Each row read is guarded on its own, so a bad row is skipped and the list can be
            // shorter than the row count.
            if (cursor.moveToFirst()) {
                do {
                    try {
                        contentRecordArrayList.add(readEntry(cursor));
                    } catch (Exception e) {
                    }
                } while (cursor.moveToNext());
            }

            // release
        } catch (Exception e3) {

        }

        if (cursor != null) {
            cursor.close();
        }

        return contentRecordArrayList;
    }

    /**
     * Rows for one deviceId whose status is 1 or 4, with no declared order; a query failure yields
     * whatever rows were gathered before it.
     */
    public ArrayList<ContentRecord> listByDevice(String deviceId) {
        ArrayList<ContentRecord> contentRecordArrayList = new ArrayList<>();
        SQLiteCursor cursor = null;

        try {

            cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE " + KEY_DISPLAY_ID + " = ? AND (" +
                            KEY_DLCSTATUS + " = ? OR " + KEY_DLCSTATUS + " = ?" + ")",
                    new String[]{deviceId, String.valueOf(1), String.valueOf(4)});

            if (cursor.moveToFirst()) {

                do {
                    try {

                        contentRecordArrayList.add(readEntry(cursor));

                    } catch (Exception e) {
                    }
                } while (cursor.moveToNext());


            }


        } catch (Exception e) {
        }

        if (cursor != null) {
            cursor.close();
        }
        return contentRecordArrayList;
    }

    /**
     * Rows with a non-NULL lastPlayTime, most recent first. A status of 0 means any status; any
     * other value filters on that exact status.
     */
    public ArrayList<ContentRecord> listRecentlyPlayed(int status) {
        ArrayList<ContentRecord> contentRecordArrayList = new ArrayList<>();
        SQLiteCursor cursor = null;

        try {

            // get by status
            cursor = (SQLiteCursor) (status == 0 ?
                    database.rawQuery("SELECT * FROM dlctable WHERE " +
                                    KEY_LAST_PLAY_TIME + " IS NOT NULL ORDER BY " +
                                    KEY_LAST_PLAY_TIME + " DESC",
                            null) :
                    database.rawQuery("SELECT * FROM dlctable WHERE " +
                                    KEY_LAST_PLAY_TIME + " IS NOT NULL AND " + KEY_DLCSTATUS + " = ? ORDER BY " +
                                    KEY_LAST_PLAY_TIME + " DESC",
                            new String[]{String.valueOf(status)}));

            if (cursor.moveToFirst()) {
                do {
                    try {
                        contentRecordArrayList.add(readEntry(cursor));

                    } catch (Exception e) {
                    }
                } while (cursor.moveToNext());

            }


        } catch (Exception e) {

        }

        // release
        if (cursor != null) {
            cursor.close();

        }
        return contentRecordArrayList;
    }

    /**
     * Rows for deviceId, filtered by exact status unless status is 0, which accepts all; no ORDER
     * BY is given, so order is SQLite's.
     */
    public ArrayList<ContentRecord> listByDeviceAndStatus(String deviceId, int status) {
        ArrayList<ContentRecord> contentRecordArrayList = new ArrayList<>();
        SQLiteCursor cursor = null;

        try {

            // get by status
            cursor = (SQLiteCursor) (status == 0 ?
                    database.rawQuery("SELECT * FROM dlctable WHERE " +
                            KEY_DISPLAY_ID + " = ?",
                            new String[]{deviceId}) :
                    database.rawQuery("SELECT * FROM dlctable WHERE " +
                                    KEY_DISPLAY_ID + " = ? AND " + KEY_DLCSTATUS + " = ?",
                            new String[]{deviceId, String.valueOf(status)}));

            if (cursor.moveToFirst()) {

                do {
                    try {

                        contentRecordArrayList.add(readEntry(cursor));

                    } catch (Exception e) {
                    }
                } while (cursor.moveToNext());


            }


        } catch (Exception e) {
        }

        if (cursor != null) {
            cursor.close();
        }
        return contentRecordArrayList;
    }


    /**
     * Fetches one row by id; status 0 accepts any status, and another value requires that exact
     * status. Returns null both when no row matches and when the query or readEntry throws an
     * Exception, closing the cursor before each return.
     */
    public ContentRecord getByIdAndStatus(int id, int status) {

        SQLiteCursor cursor = null;
        try {

            // get by status
            cursor = (SQLiteCursor) (status == 0 ? database.rawQuery("SELECT * FROM dlctable WHERE " +
                            KEY_ID + " = ?",
                    new String[]{String.valueOf(id)}) :
                    database.rawQuery("SELECT * FROM dlctable WHERE " +
                                    KEY_ID + " = ?  AND " + KEY_DLCSTATUS + " = ?",
                            new String[]{String.valueOf(id), String.valueOf(status)}));

            // move to first
            if (cursor.moveToFirst()) {
                // read content entry
                ContentRecord row = readEntry(cursor);

                cursor.close();

                return row;
            }

            // close
            cursor.close();

        } catch (Exception e) {
            // null on error
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        // no item
        return null;
    }

    /**
     * Writes a record and returns it as read back from the table, so the caller gets the stored
     * form: the assigned id, and times truncated to whole seconds, e.g. startMillis 1500999 comes
     * back as 1500000. Returns null when the insert fails, including a duplicate or null encKey
     * under the UNIQUE and NOT NULL constraints, or when the read-back fails.
     */
    public ContentRecord insertEntry(ContentRecord contentRecord) {


        try {

            ContentValues values = new ContentValues();
            // An id of 0 or below leaves _id out so AUTOINCREMENT assigns one; a positive id is
            // written as given and fails the insert if that id already exists.
            if (contentRecord.id > 0) {
                values.put(KEY_ID, contentRecord.id);
            }
            values.put(KEY_DLCSTATUS, contentRecord.status);
            values.put(KEY_DISKID, contentRecord.diskId);
            // Negative values for these optional ids are stored as SQL NULL, and readEntry maps
            // NULL back to -1, so -1 survives a round trip.
            values.put(KEY_DISKTYPE, (contentRecord.diskType >= 0) ? contentRecord.diskType : null);
            values.put(KEY_CONTENTID, contentRecord.contentId);
            values.put(KEY_NETWORKID, (contentRecord.networkId >= 0) ? contentRecord.networkId : null);
            values.put(KEY_TSID, (contentRecord.tsId >= 0) ? contentRecord.tsId : null);
            values.put(KEY_SERVICEID, (contentRecord.serviceId >= 0) ? contentRecord.serviceId : null);
            values.put(KEY_DISPLAY_ID, contentRecord.deviceId);
            values.put(KEY_QUALITY, contentRecord.quality);
            values.put(KEY_ENCKEY, contentRecord.encKey);
            values.put(KEY_TITLE, contentRecord.title);
            // Times and resume points are in milliseconds on the record and in seconds in the
            // table; integer division drops the remainder.
            values.put(KEY_START_TIME, contentRecord.startMillis / 1000L);
            values.put(KEY_END_TIME, contentRecord.endMillis / 1000L);
            values.put(KEY_DURATION, contentRecord.duration);
            values.put(KEY_SERVICE_NAME, contentRecord.serviceName);
            values.put(KEY_WAL_RESUME_POINT, contentRecord.walResumePoint / 1000);
            values.put(KEY_UPDATE_WAL_RESUME_POINT, contentRecord.updateWalResumePoint / 1000L);
            values.put(KEY_RESUME_POINT, contentRecord.resumePoint / 1000);
            values.put(KEY_LAST_PLAY_TIME, contentRecord.lastPlayTime / 1000L);
            // New rows are stamped with DATABASE_VERSION, 2, while rows from the version-1
            // conversion carry 1.
            values.put(KEY_VERSION, DATABASE_VERSION);

            long rowId = database.insert(TABLE_DLCS, null, values);

            if (rowId < 0) {
                return null;
            }

            // For a table with an INTEGER PRIMARY KEY, the row id returned by insert is the _id
            // value, so it can read the row back; status 0 here means any status.
            contentRecord = getByIdAndStatus((int) rowId, 0);

            return contentRecord;

        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Closes the current handle, deletes dlc.db and reopens it through the helper, whose onCreate
     * builds an empty table. The status purge and dump done in the constructor are not repeated
     * here.
     */
    public void recreateDatabase() {

        if (database != null) {
            database.close();
        }
        this.application.getApplicationContext().deleteDatabase("dlc.db");

        DlcOpenHelper helper = new DlcOpenHelper(this.application.getApplicationContext());
        database = helper.getWritableDatabase();

    }

    /**
     * Finds rows on one device and network, ts and service id triple whose stored span lies inside
     * startTime..endTime in seconds, widened by 30 on each side. For 1000..2000 a row must start
     * at 970 or later and end at 2030 or earlier. Results come in ascending start order. Returns
     * null on an Exception; other Throwables are rethrown after the cursor is closed.
     */
    public ArrayList<ContentRecord> listInRange(String deviceId, int networkId, int tsId, int serviceId, int startTime, int endTime, int status, boolean hasContentId) {
        ArrayList<ContentRecord> contentRecordArrayList = new ArrayList<>();
        SQLiteCursor cursor = null;

        try {

            // With status 0 there is no status filter, and rows sharing a start time are ordered
            // by status priority 2, 1, 4, 3, then 0.
            if (status == 0) {

                // get by status
                // with hasContentId the content id is not filtered at all
                String contentIdQuery = hasContentId ? "" : " AND " + KEY_CONTENTID + " IS NULL";
                // A status outside those five matches no WHEN, so the CASE yields NULL, which
                // SQLite sorts ahead of every number in ascending order.
                String statusPriorityQuery = ", CASE " + KEY_DLCSTATUS + " WHEN 2 THEN 1 WHEN 1 THEN 2 WHEN 4 THEN 3 WHEN 3 THEN 4 WHEN 0 THEN 5 END";

                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE " +
                                KEY_DISPLAY_ID + " = ?" + contentIdQuery + " AND " + KEY_NETWORKID + " = ? AND " +
                                KEY_TSID + " = ? AND " + KEY_SERVICEID + " = ? AND " + KEY_START_TIME + " >= ? AND " + KEY_END_TIME + " <= ?" +
                                " ORDER BY " + KEY_START_TIME + " ASC" + statusPriorityQuery,
                        new String[]{deviceId, String.valueOf(networkId),
                                String.valueOf(tsId), String.valueOf(serviceId), String.valueOf(shiftBack(startTime)), String.valueOf(shiftForward(endTime))});

            } else {

                // with hasContentId the content id is not filtered at all
                String contentIdQuery = hasContentId ? "" : " AND " + KEY_CONTENTID + " IS NULL";
                // get by status
                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE " +
                                KEY_DISPLAY_ID + " = ?" + contentIdQuery + " AND " + KEY_NETWORKID + " = ? AND " +
                                KEY_TSID + " = ? AND " + KEY_SERVICEID + " = ? AND " + KEY_START_TIME + " >= ? AND " + KEY_END_TIME + " <= ? AND " +
                                KEY_DLCSTATUS + " = ?" + " ORDER BY " + KEY_START_TIME + " ASC",
                        new String[]{deviceId, String.valueOf(networkId),
                                String.valueOf(tsId), String.valueOf(serviceId), String.valueOf(shiftBack(startTime)), String.valueOf(shiftForward(endTime)), String.valueOf(status)});

            }


            // move cursor to first result
            if (cursor.moveToFirst()) {
                // loop through results
                do {
                    // read connetnt entry
                    ContentRecord row = readEntry(cursor);

                    // readEntry is not guarded per row here, so one bad row aborts the whole query
                    // and the method returns null rather than a partial list.
                    contentRecordArrayList.add(row);


                }
                // loop
                while (cursor.moveToNext());


            }
            // catch
        } catch (Exception e) {

            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            throw e;
        }

        // close
        cursor.close();

        // all
        return contentRecordArrayList;
    }

    /**
     * Same range, tolerance and contentId rules as listInRange, plus an exact quality match; with
     * status 0 the results are ordered only by start time, with no status priority.
     */
    public ArrayList<ContentRecord> listByQualityInRange(String deviceId, int networkId, int tsId, int serviceId, String quality, int startTime, int endTime, int status, boolean hasContentId) {
        ArrayList<ContentRecord> contentRecordArrayList = new ArrayList<>();
        SQLiteCursor cursor = null;

        try {

            if (status == 0) {

                // get by status
                // with hasContentId the content id is not filtered at all
                String contentIdQuery = hasContentId ? "" : " AND " + KEY_CONTENTID + " IS NULL";
                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE " +
                                KEY_DISPLAY_ID + " = ?" + contentIdQuery + " AND " + KEY_NETWORKID + " = ? AND " +
                                KEY_TSID + " = ? AND " + KEY_SERVICEID + " = ? AND " + KEY_QUALITY + " = ? AND " +
                                KEY_START_TIME + " >= ? AND " + KEY_END_TIME + " <= ?" + " ORDER BY " + KEY_START_TIME + " ASC",
                        new String[]{deviceId, String.valueOf(networkId),
                                String.valueOf(tsId), String.valueOf(serviceId), quality, String.valueOf(shiftBack(startTime)), String.valueOf(shiftForward(endTime))});

            } else {

                // get by status
                // with hasContentId the content id is not filtered at all
                String contentIdQuery = hasContentId ? "" : " AND " + KEY_CONTENTID + " IS NULL";
                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE " +
                                KEY_DISPLAY_ID + " = ?" + contentIdQuery + " AND " + KEY_NETWORKID + " = ? AND " +
                                KEY_TSID + " = ? AND " + KEY_SERVICEID + " = ? AND " + KEY_QUALITY + " = ? AND " +
                                KEY_START_TIME + " >= ? AND " + KEY_END_TIME + " <= ? AND " +
                                KEY_DLCSTATUS + " = ?" + " ORDER BY " + KEY_START_TIME + " ASC",
                        new String[]{deviceId, String.valueOf(networkId),
                                String.valueOf(tsId), String.valueOf(serviceId), quality, String.valueOf(shiftBack(startTime)), String.valueOf(shiftForward(endTime)), String.valueOf(status)});

            }


            // move cursor to first result
            if (cursor.moveToFirst()) {
                // loop through results
                do {
                    // read connetnt entry
                    ContentRecord row = readEntry(cursor);

                    contentRecordArrayList.add(row);


                }
                // loop
                while (cursor.moveToNext());


            }
            // catch
        } catch (Exception e) {

            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            throw e;
        }

        // close
        cursor.close();

        // all
        return contentRecordArrayList;
    }

    /**
     * Matches rows by device, contentId, diskId and an exact startTime in seconds, with no
     * tolerance window. With status 0 the rows come back in status priority order 2, 1, 4, 3, 0,
     * since all matches share one start time. With another status, no ORDER BY is given.
     */
    public ArrayList<ContentRecord> listByContentAndStart(String deviceId, String contentId, String diskId, int startTime, int status) {
        ArrayList<ContentRecord> contentRecordArrayList = new ArrayList<>();
        SQLiteCursor cursor = null;

        try {

            if (status == 0) {

                // get by status
                String statusPriorityQuery = " ORDER BY CASE " + KEY_DLCSTATUS + " WHEN 2 THEN 1 WHEN 1 THEN 2 WHEN 4 THEN 3 WHEN 3 THEN 4 WHEN 0 THEN 5 END";

                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE " +
                                KEY_DISPLAY_ID + " = ? AND " + KEY_CONTENTID + " = ? AND " +
                                KEY_START_TIME + " = ? AND " + KEY_DISKID + " = ?" + statusPriorityQuery,
                        new String[]{deviceId, contentId, String.valueOf(startTime), diskId});

            } else {

                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE " +
                                KEY_DISPLAY_ID + " = ? AND " + KEY_CONTENTID + " = ? AND " +
                                KEY_START_TIME + " = ? AND " + KEY_DISKID + " = ? AND " + KEY_DLCSTATUS + " = ?",
                        new String[]{deviceId, contentId, String.valueOf(startTime), diskId, String.valueOf(status)});

            }


            // move cursor to first result
            if (cursor.moveToFirst()) {
                // loop through results
                do {
                    // read connetnt entry
                    ContentRecord row = readEntry(cursor);

                    contentRecordArrayList.add(row);


                }
                // loop
                while (cursor.moveToNext());


            }
            // catch
        } catch (Exception e) {

            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            throw e;
        }

        // close
        cursor.close();

        // all
        return contentRecordArrayList;
    }

    /**
     * Exact match on device, contentId, diskId, startTime in seconds and quality, plus status
     * unless it is 0. A null argument makes SQLite argument binding throw, and the catch turns
     * that into a null result.
     */
    public ArrayList<ContentRecord> listByContentAndQuality(String deviceId, String contentId, String diskId, int startTime, String quality, int status) {
        ArrayList<ContentRecord> contentRecordArrayList = new ArrayList<>();
        SQLiteCursor cursor = null;

        try {


            // get by status
            cursor = (SQLiteCursor) (status == 0 ?
                    database.rawQuery("SELECT * FROM dlctable WHERE " +
                                    KEY_DISPLAY_ID + " = ? AND " + KEY_CONTENTID + " = ? AND " + KEY_DISKID + " = ? AND " +
                                    KEY_START_TIME + " = ? AND " + KEY_QUALITY + " = ?",
                            new String[]{deviceId, contentId, diskId, String.valueOf(startTime), quality}) :
                    database.rawQuery("SELECT * FROM dlctable WHERE " +
                                    KEY_DISPLAY_ID + " = ? AND " + KEY_CONTENTID + " = ? AND " + KEY_DISKID + " = ? AND " +
                                    KEY_START_TIME + " = ? AND " + KEY_QUALITY + " = ? AND " + KEY_DLCSTATUS + " = ?",
                            new String[]{deviceId, contentId, diskId, String.valueOf(startTime), quality, String.valueOf(status)}));


            // move cursor to first result
            if (cursor.moveToFirst()) {
                // loop through results
                do {
                    // read connetnt entry
                    ContentRecord row = readEntry(cursor);

                    contentRecordArrayList.add(row);


                }
                // loop
                while (cursor.moveToNext());


            }
            // catch
        } catch (Exception e) {

            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            throw e;
        }

        // close
        cursor.close();

        // all
        return contentRecordArrayList;
    }


    /**
     * Sets the status of one row; an unknown id updates nothing and errors are discarded. Setting
     * 1 or 4 means the row is deleted the next time the constructor runs.
     */
    public void updateStatus(int id, int status) {

        try {

            ContentValues values = new ContentValues();
            values.put(KEY_DLCSTATUS, status);

            database.update(TABLE_DLCS, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});

        } catch (Exception e) {

        }
    }

    /**
     * lastPlayTime arrives in milliseconds and is stored in seconds, so 1700000000999 becomes
     * 1700000000, the value listRecentlyPlayed orders on.
     */
    public void updateLastPlayTime(int id, long lastPlayTime) {

        try {

            ContentValues values = new ContentValues();
            values.put(KEY_LAST_PLAY_TIME, (lastPlayTime / 1000L));

            database.update(TABLE_DLCS, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});

        } catch (Exception e) {

        }
    }

    /**
     * Only non-null encKey and quality overwrite their columns; the other columns are always
     * written. startTime and endTime go in unchanged, so they must already be in the table's
     * seconds, whereas resumePoint arrives in milliseconds and is divided by 1000.
     */
    public void updateDownloadInfo(int id, String encKey, String quality, int startTime, int endTime, int duration, int resumePoint) {

        try {

            ContentValues values = new ContentValues();
            // A new encKey must stay unique across rows; a conflict makes update throw, the catch
            // discards it, and no column of the row changes.
            if (encKey != null) {
                values.put(KEY_ENCKEY, encKey);
            }
            if (quality != null) {
                values.put(KEY_QUALITY, quality);
            }
            values.put(KEY_DURATION, duration);
            values.put(KEY_START_TIME, startTime);
            values.put(KEY_END_TIME, endTime);
            values.put(KEY_DURATION, duration);
            values.put(KEY_RESUME_POINT, resumePoint / 1000);

            database.update(TABLE_DLCS, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});

        } catch (Exception e) {

        }
    }

    /**
     * Sets or clears contentId; a NULL contentId makes the row eligible for the range queries
     * called with hasContentId false, which match only NULL.
     */
    public void updateExtraInfo(int id, String contentId) {

        try {

            ContentValues values = new ContentValues();
            if (contentId != null) {
                values.put(KEY_CONTENTID, contentId);
            } else {
                values.putNull(KEY_CONTENTID);
            }

            database.update(TABLE_DLCS, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});

        } catch (Exception e) {

        }
    }

    /**
     * Stores the millisecond resumePoint as seconds: 90500 becomes 90, and readEntry later returns
     * 90000.
     */
    public void updateResumePoint(int id, int resumePoint) {

        try {

            ContentValues values = new ContentValues();
            values.put(KEY_RESUME_POINT, resumePoint / 1000);

            database.update(TABLE_DLCS, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});

        } catch (Exception e) {

        }
    }

    /**
     * Both values arrive in milliseconds and are stored in seconds; the long timestamp is divided
     * with 1000L so it is reduced before it reaches the column.
     */
    public void updateWalResumePoint(int id, int walResumePoint, long updateWalResumePoint) {

        try {

            ContentValues values = new ContentValues();
            values.put(KEY_WAL_RESUME_POINT, walResumePoint / 1000);
            values.put(KEY_UPDATE_WAL_RESUME_POINT, updateWalResumePoint / 1000L);

            database.update(TABLE_DLCS, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});

        } catch (Exception e) {

        }
    }

    // persistence
    private static class DlcOpenHelper extends SQLiteOpenHelper {
        // data structure
        private static final String CREATE_DLC_TABLE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_DLCS + " ( " + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_DLCSTATUS
                + " INTEGER, " + KEY_ENCKEY + " TEXT NOT NULL UNIQUE, " + KEY_DISKID
                + " TEXT DEFAULT NULL, " + KEY_DISKTYPE + " INTEGER DEFAULT NULL, " + KEY_CONTENTID
                + " TEXT DEFAULT NULL, " + KEY_NETWORKID + " INTEGER DEFAULT NULL, " + KEY_TSID
                + " INTEGER DEFAULT NULL, " + KEY_SERVICEID + " INTEGER DEFAULT NULL, " + KEY_DISPLAY_ID
                + " TEXT NOT NULL," + KEY_TITLE + " TEXT DEFAULT '',"
                + KEY_START_TIME + " INTEGER NOT NULL, " + KEY_END_TIME + " INTEGER NOT NULL, " + KEY_DURATION
                + " INTEGER NOT NULL, " + KEY_SERVICE_NAME + " TEXT DEFAULT '',"
                + KEY_QUALITY + " TEXT NOT NULL," + KEY_WAL_RESUME_POINT
                + " INTEGER," + KEY_UPDATE_WAL_RESUME_POINT + " INTEGER," + KEY_RESUME_POINT + " INTEGER, "
                + KEY_LAST_PLAY_TIME + " INTEGER, " + KEY_VERSION + " INTEGER );";

        /**
         * Opens dlc.db at version 2; SQLiteOpenHelper calls onCreate only when the file has no
         * version yet, as on a fresh install or after recreateDatabase.
         */
        public DlcOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * IF NOT EXISTS makes this a no-op on a file that already has the table; the schema
         * matches the one the version-1 conversion writes.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DLC_TABLE);
        }

        /**
         * A version-1 file is converted by the DlcDatabase constructor before the helper opens it,
         * and the converted file already carries version 2, so that path needs no upgrade step
         * here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
