/*
 * Stores waypoints in a SQLite table named waypoint through WaypointSQLHelper and maps its rows to
 * WaypointModel. open must run before any query, because it sets the db handle that every method
 * uses; close closes the helper. Writes store activate as 1 or 0 and datetime as yyyy-MM-dd
 * HH:mm:ss text, and cursorToWaypointModel turns both back into model values. The dump and load
 * methods copy rows between this database and the external one that the helper factory returns,
 * matching rows by name rather than by id.
 */
package com.bellerio.notnav;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WaypointDataSource {
    private static final String TAG = "waypoint_dao";
    private SQLiteDatabase db;
    private WaypointSQLHelper dbHelper;
    private Context mContext;
    /**
     * cursorToWaypointModel reads columns by position, so queries that use this projection depend
     * on this order.
     */
    private String[] allColumns = {
            "_id", "name",
            "latitude", "longitude",
            "activate", "datetime" };
    public static final int ORDER_DATE_ASC = 0;
    public static final int ORDER_DATE_DESC = 1;
    public static final int ORDER_NAME_ASC = 2;
    public static final int ORDER_NAME_DESC = 3;

    public WaypointDataSource(Context context) {
        mContext = context;
        dbHelper = new WaypointSQLHelper(context);
    }

    public WaypointDataSource(Context context, boolean isExternal) {
        mContext  = context;
        dbHelper = WaypointSQLHelper.factory(context, isExternal);
    }

    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void updateWaypoint(long cid, String name, double latitude, double longitude,
            boolean activate)  {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        // Stored as 1 or 0, because cursorToWaypointModel treats only 1 as true.
        int i = activate == true ? 1 : 0;
        values.put("activate", i);
        // The datetime column is not written, so an update keeps the waypoint's original date.
        db.update("waypoint", values, "_id"
                   + "=" + cid, null);
    }

    public WaypointModel insertWaypoint(String name, double latitude, double longitude,
            boolean activate) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        int i = activate == true ? 1 : 0;
        values.put("activate", i);
        values.put("datetime", getDateTime());
        // Reading the row back gives the caller the id the database assigned, together with the
        // stored datetime.
        long insertId = db.insert("waypoint", null, values);
        Cursor cursor = db.query("waypoint",
                allColumns, "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        WaypointModel newWaypoint = cursorToWaypointModel(cursor);
        cursor.close();
        return newWaypoint;
    }

  public void deleteWaypoint(WaypointModel waypoint) {
    long id = waypoint.id;
    db.delete("waypoint", "_id"
        + " = " + id, null);
  }

  public List<WaypointModel> getAllWaypoints() {
    return getAllWaypoints(ORDER_DATE_DESC);
  }

  public List<WaypointModel> getAllWaypoints(int order) {
    List<WaypointModel> waypoints = new ArrayList<WaypointModel>();
      String orderBy = null;
      // An order value outside the four constants leaves orderBy null, so no ORDER BY is applied.
      switch (order) {
          case ORDER_DATE_ASC:
              // Sorting the datetime text gives time order, because every field from year down to
              // second is zero-padded and ordered from largest to smallest unit.
              orderBy = "datetime ASC"; break;
          case ORDER_DATE_DESC:
              orderBy = "datetime DESC"; break;
          case ORDER_NAME_ASC:
              orderBy = "name ASC"; break;
          case ORDER_NAME_DESC:
              orderBy = "name DESC"; break;
      }
    Cursor cursor = db.query("waypoint",
        allColumns, null, null, null, null, orderBy);

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      WaypointModel waypoint = cursorToWaypointModel(cursor);
      waypoints.add(waypoint);
      cursor.moveToNext();
    }
    // Make sure to close the cursor
    cursor.close();
    return waypoints;
  }

    public WaypointModel getForCid(long cid) {
        Cursor cursor = db.query("waypoint",
                allColumns, "_id=?", new String[]{String.valueOf(cid)},
                null, null, null);
        // Expects a row with this id. If there is none, moveToFirst returns false and reading the
        // columns throws.
        cursor.moveToFirst();
        WaypointModel waypoint = cursorToWaypointModel(cursor);
        // Make sure to close the cursor
        cursor.close();
        return waypoint;
    }

    // Get the first matching name, regardless of case

    public WaypointModel getForName(String name) {
        WaypointModel waypoint = null;
        // COLLATE NOCASE makes the match ignore case for ASCII letters; when several rows match,
        // the first row returned is used.
        Cursor cursor = db.rawQuery("SELECT * FROM waypoint"
                + " where name"
                + "=? COLLATE NOCASE", new String[]{String.valueOf(name)});
        if (cursor.getCount() == 0) {
            cursor.close();
        } else {
            cursor.moveToFirst();
            waypoint = cursorToWaypointModel(cursor);
            // Make sure to close the cursor
            cursor.close();
        }
        return waypoint;
    }

  private WaypointModel cursorToWaypointModel(Cursor cursor) {
      WaypointModel waypoint = new WaypointModel();
      waypoint.id = cursor.getLong(0);
      waypoint.name = cursor.getString(1);
      waypoint.latitude = cursor.getDouble(2);
      waypoint.longitude = cursor.getDouble(3);
      int iActivate = cursor.getInt(4);
      waypoint.activate = iActivate == 1 ? true : false;
      // Parsing uses the same pattern as getDateTime. A null or unparseable value leaves dateTime
      // at the model's default and is only logged.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      String date = cursor.getString(5);
      if (date != null) {
          try {
              Date parsed = sdf.parse(date);
              waypoint.dateTime = parsed;
          } catch (ParseException e) {
              Log.e(TAG, "error parsing date " + date);
          }
      }
      return waypoint;
  }

    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String rv = dateFormat.format(date);
        Log.d(TAG, "Inserting with date: " + rv);
        return rv;
    }
    /*
        Methods for copying waypoints to and from the external database
     */

    // Copy all the internal waypoints to external
    public int dumpToExternal() {
        int rv = 0;
        WaypointSQLHelper extDbHelper = WaypointSQLHelper.factory(mContext, true);
        if (extDbHelper == null) {
            rv = -1; // no external DB
        } else {
            SQLiteDatabase extDb = extDbHelper.getWritableDatabase();
            // Clearing the external table first makes the dump a full replacement. Ids are not
            // copied, so the external database assigns new ones.
            extDb.execSQL("DELETE FROM waypoint");
            for (WaypointModel wp : getAllWaypoints()) {
                // Returns the number of internal rows copied, or -1 when the factory returns no
                // external helper.
                rv++;
                ContentValues values = new ContentValues();
                values.put("name", wp.name);
                values.put("latitude", wp.latitude);
                values.put("longitude", wp.longitude);
                values.put("activate", wp.activate);
                values.put("datetime", wp.dateTimeToString());
                extDb.insert("waypoint", null, values);
            }
            extDb.close();
        }
        return rv;
    }

    // Load all the external waypoints into internal
    // If merge is set, existing records with the same names are kept unchanged.
    // If not, they are overwritten.
    public int loadFromExternal(boolean merge) {
        int rv = 0;
        WaypointSQLHelper extDbHelper = WaypointSQLHelper.factory(mContext, true);
        if (extDbHelper == null) {
            rv = -1;
        } else {
            extDbHelper.getWritableDatabase();
            WaypointDataSource extDs = new WaypointDataSource(mContext, true);
            extDs.open();
            // Example: the external database holds Home and Work, and the internal one holds home.
            // With merge, home is kept and Work is inserted, returning 1. Without merge, home is
            // also updated to the external name, position and activate flag, returning 2.
            for (WaypointModel wpe : extDs.getAllWaypoints()) {
                WaypointModel wpi = this.getForName(wpe.name);
                if (wpi != null) {
                    if (!merge) {
                        this.updateWaypoint(wpi.id, wpe.name, wpe.latitude,
                                wpe.longitude, wpe.activate);
                        rv++;
                    }
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("name", wpe.name);
                values.put("latitude", wpe.latitude);
                values.put("longitude", wpe.longitude);
                values.put("activate", wpe.activate);
                values.put("datetime", wpe.dateTimeToString());
                // Inserted rows keep the external datetime text, while the updates above keep the
                // internal datetime.
                db.insert("waypoint", null, values);
                rv++;
            }
            extDs.close();
            extDbHelper.close();
        }
        return rv;
    }
}
