/*
 * Stores camera channel records in one SQLite table keyed by UID and channel, through a shared
 * open helper that Initial builds. Initial must run first, because Get, GetAll, Save and Remove,
 * and the private Query, all go through _Helper; MainActivity calls it first in onCreate. Reads go
 * through Query, which turns each row into a DeviceInfo ordered by uid and then channel. Writes
 * use insert-with-replace, so one call covers both adding and updating. Failures are logged
 * through Tools and become an empty list, false or no effect instead of an exception.
 */
package com.torsavio.partial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavio.cloud.Tools;

import java.util.ArrayList;

/**
 * The stored cameras, one row per camera channel, in SQLite.
 */
public class DatabaseManager {
    private static final String DB_NAME = "cameras.db";
    private static final String TABLE = "device";

    public static class SystemInfo {
        public boolean _IsDebuggerMode = false;
    }

    public static SystemInfo _SystemInfo = new SystemInfo();

    /**
     * Null until Initial runs. Every read and write dereferences it inside a try, so a call made
     * earlier only logs an exception.
     */
    private static SQLiteOpenHelper _Helper = null;

    public static void Initial(Context ctx) {
        try {
            // The application context keeps the helper from holding the calling activity. The
            // version is 1 and onUpgrade is empty, so raising the version would leave an existing
            // table unchanged.
            _Helper = new SQLiteOpenHelper(ctx.getApplicationContext(), DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // The composite primary key (uid, channel) lets Save replace an existing row
                    // instead of adding a second one. The user, password and the two integer
                    // columns allow null.
                    db.execSQL("CREATE TABLE " + TABLE + " (uid TEXT NOT NULL, channel INTEGER NOT NULL, user TEXT, password TEXT, "
                            + "tpns_interval INTEGER, video_quality INTEGER, PRIMARY KEY (uid, channel))");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * The stored camera channel, or null when there is none.
     */
    public static DeviceInfo Get(String uid, int channel) {
        // The channel is bound as text; the INTEGER affinity of the column makes SQLite compare it
        // as a number.
        ArrayList<DeviceInfo> list = Query("uid = ? AND channel = ?", new String[] { uid, String.valueOf(channel) });
        // The key makes at most one row match. An empty list gives null, and so does a failed
        // query, which also returns an empty list.
        return list.size() > 0 ? list.get(0) : null;
    }

    public static ArrayList<DeviceInfo> GetAll() {
        // Null selection and arguments return every row.
        return Query(null, null);
    }

    /**
     * Adds the camera channel, or updates it when it is stored already.
     */
    public static boolean Save(DeviceInfo dev) {
        try {
            ContentValues values = new ContentValues();
            values.put("uid", dev.UID);
            values.put("channel", dev.ChannelIndex);
            values.put("user", dev.User);
            values.put("password", dev.Password);
            values.put("tpns_interval", dev.TpnsInterval);
            values.put("video_quality", dev.VideoQuality);
            // CONFLICT_REPLACE drops the row with the same uid and channel and inserts this one.
            // insertWithOnConflict returns -1 on error, so >= 0 means stored. Only these six
            // columns are kept; the model, IP, gateway and netmask fields come back from Query as
            // DeviceInfo defaults.
            return _Helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return false;
    }

    /**
     * Removes every channel of the camera.
     */
    public static void Remove(String uid) {
        try {
            // Matches on uid alone, so every channel of that camera is deleted. An unknown uid
            // deletes nothing.
            _Helper.getWritableDatabase().delete(TABLE, "uid = ?", new String[] { uid });
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    private static ArrayList<DeviceInfo> Query(String where, String[] args) {
        ArrayList<DeviceInfo> result = new ArrayList<DeviceInfo>();

        // Try-with-resources closes the cursor even when a column lookup throws. Ordering by uid
        // and channel keeps the list stable for MainActivity.RefreshList, which compares rows
        // position by position.
        try (Cursor c = _Helper.getReadableDatabase().query(TABLE, null, where, args, null, null, "uid, channel")) {
            while (c.moveToNext()) {
                DeviceInfo dev = new DeviceInfo();
                // getColumnIndexOrThrow throws on a missing column. The catch then returns the
                // rows already read.
                dev.UID = c.getString(c.getColumnIndexOrThrow("uid"));
                dev.ChannelIndex = c.getInt(c.getColumnIndexOrThrow("channel"));
                dev.User = c.getString(c.getColumnIndexOrThrow("user"));
                dev.Password = c.getString(c.getColumnIndexOrThrow("password"));
                dev.TpnsInterval = c.getInt(c.getColumnIndexOrThrow("tpns_interval"));
                dev.VideoQuality = c.getInt(c.getColumnIndexOrThrow("video_quality"));
                result.add(dev);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return result;
    }
}
