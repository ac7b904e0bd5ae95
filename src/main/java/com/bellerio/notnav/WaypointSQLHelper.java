/*
 * Defines the waypoint table and opens it through SQLiteOpenHelper. The database lives either in
 * the app's private database area or as a file in a public external directory named notnav. The
 * factory methods choose the location. The helper then creates the table on first open, and
 * migrates the schema when the stored version is lower than DATABASE_VERSION.
 */
package com.bellerio.notnav;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class WaypointSQLHelper extends SQLiteOpenHelper {
    public static final String TAG = "notnav_waypoint_sql";
    public static final String TABLE_WAYPOINT = "waypoint";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_ACTIVATE = "activate";
    public static final String COLUMN_DATETIME = "datetime";

    /**
     * datetime is the only nullable column, which lets the version 2 to 3 upgrade add it to
     * existing rows that have no value for it.
     */
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_WAYPOINT + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_NAME + " text not null,"
                    + COLUMN_LATITUDE + " DOUBLE NOT NULL,"
                    + COLUMN_LONGITUDE + " DOUBLE NOT NULL,"
                    + COLUMN_ACTIVATE + " INTEGER NOT NULL,"
                    + COLUMN_DATETIME + " DATE);";

    public static final String DATABASE_NAME = "waypoints.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files; any step other than 2
     * to 3 drops every stored waypoint.
     */
    private static final int DATABASE_VERSION = 3;

    public static WaypointSQLHelper factory(Context context) {
        return factory(context, false);
    }

    /**
     * Returns null when external storage is not mounted or directory creation throws, so callers
     * asking for external must handle null.
     */
    public static WaypointSQLHelper factory(Context context, boolean external) {
        WaypointSQLHelper rv = null;
        if (external == false) {
            rv = new WaypointSQLHelper(context);
        } else  { // Get the external storage directory
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                Log.w(TAG, "External storage not available for waypoint database " + state);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory("notnav");
                try {
                    dir.mkdirs();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to mkdirs " + dir + " : " + e);
                    return rv;
                }
                File path = new File(dir, DATABASE_NAME);
                Log.d(TAG, "external db path: " + path);
                // Passing a full path as the name makes SQLiteOpenHelper use that file instead of
                // one in the app's database directory.
                rv = new WaypointSQLHelper(context, path.toString());
            }
        }
        return rv;
    }

    public WaypointSQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public WaypointSQLHelper(Context context, String db_path) {
        super(context, db_path, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called by SQLiteOpenHelper only when the database has no version yet, and also from
        // onUpgrade after the table is dropped.
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to newVersion + " + newVersion);
        // Only the 2 to 3 step keeps data, by adding the datetime column; an upgrade from 1 to 3,
        // for example, takes the else branch and recreates the table empty.
        if (oldVersion == 2 && newVersion == 3) {
            String q = "ALTER TABLE waypoint ADD datetime DATE";
            db.execSQL(q);
        } else {
            db.execSQL("DROP TABLE IF EXISTS waypoint");
            onCreate(db);
        }
    }

}
