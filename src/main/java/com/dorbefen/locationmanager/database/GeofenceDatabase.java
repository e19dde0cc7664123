/*
 * Stores geofences in a SQLite database reached through LocationDatabaseHelper and reads them back
 * as GeofenceRecord objects. JSON input is checked by validate, turned into ContentValues that
 * include precomputed sines and cosines of latitude and longitude, and inserted either one at a
 * time or as a batch inside a transaction. Reads convert each row with cursorToGeofence. Every
 * public method first calls openDatabase, which reuses the cached open handle, and then works
 * inside a synchronized block on that handle, so operations sharing one handle run one after
 * another. getInstance keeps one shared instance built on the application context.
 */
package com.dorbefen.locationmanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.geofence.GeofenceRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceDatabase {
    /**
     * Error texts for validate, one for each required key plus one for the flag-key group; they
     * are decoded once, when the class loads.
     */
    private static String missingFirstKeyMessage  = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));
    private static String missingSecondKeyMessage = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));
    private static String missingThirdKeyMessage  = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));
    private static String missingFourthKeyMessage = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));
    private static String missingFlagKeysMessage = SqliteLocationStore.decodeString( StringDecoder.decodeString(""));

    /**
     * Cached handle returned by openDatabase; it stays null until an open succeeds.
     */
    private SQLiteDatabase database;
    private Context context;

    /**
     * Shared instance created lazily by getInstance; the public constructor can still build
     * separate instances, each with its own handle field.
     */
    private static GeofenceDatabase instance           = null;
    /**
     * Used only by queryNearby, to turn a radius in metres into an angle in radians.
     */
    private static long earthRadius = 6371L;

    /**
     * Opens the database eagerly, so a constructed instance already holds a handle whenever that
     * open succeeds.
     */
    public GeofenceDatabase(Context ctx) {
        super();
        this.context    = ctx;
        this.openDatabase();
    }

    public static GeofenceDatabase getInstance(
            Context context
    ) {
        if (instance == null) {
            // Keeping the application context rather than the caller's avoids holding an Activity
            // for the lifetime of the shared instance.
            instance = new GeofenceDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Builds one GeofenceRecord from the cursor's current row, so the caller must already have
     * moved the cursor onto a row. Columns are looked up by name on every call, so their position
     * in the table doesn't matter.
     */
    private GeofenceRecord cursorToGeofence(Cursor cursor) {
        // Flags are stored as integers; only the value 1 reads as true, so 0 or any other number
        // reads as false.
        boolean notifyOnEntry = (cursor.getInt(cursor.getColumnIndex(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))) == 1);
        boolean notifyOnExit  = (cursor.getInt(cursor.getColumnIndex(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))) == 1);
        boolean notifyOnDwell = (cursor.getInt(cursor.getColumnIndex(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))) == 1);
        // Argument order must match the GeofenceRecord constructor: a string, a long, two doubles,
        // the three flags, then an int.
        return new GeofenceRecord(
                cursor.getString(cursor.getColumnIndex(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))),
                cursor.getLong(cursor.getColumnIndex(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))),
                cursor.getDouble(cursor.getColumnIndex(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))),
                cursor.getDouble(cursor.getColumnIndex(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))),
                notifyOnEntry,
                notifyOnExit,
                notifyOnDwell,
                cursor.getInt(cursor.getColumnIndex(SqliteLocationStore.decodeString(StringDecoder.decodeString(""))))
        );
    }
    /**
     * Checks that the JSON holds the required keys.
     * @return true when all are present; a missing key throws instead.
     */
    private boolean validate(JSONObject data) throws GeofenceDatabaseException {
        // Each of these four keys is mandatory; the checks run in order, so only the first missing
        // key is reported.
        if (!data.has(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))) {
            throw new GeofenceDatabaseException(this, missingFirstKeyMessage);
        }
        if (!data.has(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))) {
            throw new GeofenceDatabaseException(this, missingSecondKeyMessage);
        }
        if (!data.has(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))) {
            throw new GeofenceDatabaseException(this, missingThirdKeyMessage);
        }
        if (!data.has(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))) {
            throw new GeofenceDatabaseException(this, missingFourthKeyMessage);
        }
        // The three flag keys form a group: the check fails only when all three are absent, so
        // data carrying just one of them passes.
        if (    !data.has(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))   &&
                !data.has(SqliteLocationStore.decodeString(StringDecoder.decodeString("")))   &&
                !data.has(SqliteLocationStore.decodeString(StringDecoder.decodeString(""))))    {

            throw new GeofenceDatabaseException(this, missingFlagKeysMessage);
        }
        return true;
    }

    /**
     * Validates first, so a bad object throws before any value is built; a GeofenceRecord is then
     * built from the JSON and its fields are copied into columns.
     */
    private ContentValues toContentValues(JSONObject data) throws GeofenceDatabaseException {
        this.validate(data);
        ContentValues contentValues = new ContentValues();

        GeofenceRecord geofence = new GeofenceRecord(data);

        contentValues.put(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), geofence.requestId);
        contentValues.put(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), geofence.radius);
        contentValues.put(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), geofence.latitude);
        // Besides the raw latitude and longitude, each row stores their sine and cosine, the same
        // terms queryNearby computes for its query point; for example, latitude 30 gives a sine of
        // 0.5 and a cosine of about 0.866.
        contentValues.put(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), Math.sin(this.toRadians(geofence.latitude)));
        contentValues.put(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), Math.cos(this.toRadians(geofence.latitude)));
        contentValues.put(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), geofence.longitude);
        contentValues.put(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), Math.sin(this.toRadians(geofence.longitude)));
        contentValues.put(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), Math.cos(this.toRadians(geofence.longitude)));
        contentValues.put(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), geofence.enterTransition);
        contentValues.put(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), geofence.exitTransition);
        contentValues.put(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), geofence.dwellTransition);
        contentValues.put(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), geofence.loiteringDelay);

        return contentValues;
    }

    /**
     * Degrees to radians: 180 gives π, 90 gives π/2, and negative inputs stay negative.
     */
    private static double toRadians(double input) {
        return (Math.PI * input) / 180;
    }

    /**
     * Returns the cached handle while it is open; otherwise it asks LocationDatabaseHelper for a
     * writable one. If opening fails, the error is logged and whatever the field held before is
     * returned, which may be null or a closed handle.
     */
    private SQLiteDatabase openDatabase() {
        if ((this.database != null) && (this.database.isOpen())) {
            return this.database;
        }
        try {
            this.database = LocationDatabaseHelper.getInstance(this.context).getWritableDatabase();
            TSLog.i(SqliteLocationStore.decodeString(StringDecoder.decodeString("")));
        } catch (SQLiteCantOpenDatabaseException e) {
            TSLog.e(SqliteLocationStore.decodeString(StringDecoder.decodeString("")));
            e.printStackTrace();
        }
        return this.database;
    }

    /**
     * The count is read from the first column of the first result row; moveToFirst must run before
     * getInt, because a new cursor sits before the first row.
     */
    public int count() {
        SQLiteDatabase db = this.openDatabase();
        String query = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));
        synchronized(db) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                // Closing in finally releases the cursor even when the read throws.
                if (cursor != null) { cursor.close(); }
            }
        }
    }

    /**
     * Inserts each element of the array in one transaction and returns how many rows were added.
     * An element that fails validation, JSON access or the insert is logged and skipped while the
     * loop carries on; for example, five elements with one bad one give 4.
     */
    public int insertAll(JSONArray array) {
        int inserted = 0;
        SQLiteDatabase db = this.openDatabase();
        synchronized(db) {
            db.beginTransaction();

            for (int i = 0; i < array.length(); i++) {
                try {
                    ContentValues values = this.toContentValues(array.getJSONObject(i));
                    long rowId = db.insertOrThrow(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), null, values);
                    // insertOrThrow reports failure by throwing, so a positive row id marks an
                    // insert that counts.
                    if (rowId > 0) {
                        TSLog.i(SqliteLocationStore.decodeString(StringDecoder.decodeString("")) + values.get(SqliteLocationStore.decodeString(StringDecoder.decodeString(""))));
                        inserted++;
                    }
                } catch (GeofenceDatabaseException | SQLiteException | JSONException e) {
                    TSLog.e(SqliteLocationStore.decodeString(StringDecoder.decodeString("")) + e.getMessage());
                }
            }
            // The transaction is marked successful unconditionally, so rows that did insert are
            // committed even when other elements were skipped.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return inserted;
    }

    /**
     * Returns up to limit geofences, matched against the point lat/lng and a radius in metres. The
     * point's sines and cosines and the cosine of the angular radius are computed here and spliced
     * into the query text as literals, followed by limit.
     */
    public List<GeofenceRecord> queryNearby(double radius, double lat, double lng, int limit) {
        List<GeofenceRecord> result = new ArrayList<GeofenceRecord>();
        SQLiteDatabase db = this.openDatabase();

        Double latSin = Math.sin(this.toRadians(lat));
        Double latCos = Math.cos(this.toRadians(lat));
        Double lngSin = Math.sin(this.toRadians(lng));
        Double lngCos = Math.cos(this.toRadians(lng));
        // Radius is divided by 1000 to match the earth radius, which is in km.
        Double radiusCos = Math.cos((radius / 1000) / earthRadius);
        String query = SqliteLocationStore.decodeString(StringDecoder.decodeString(""))
                + latSin + SqliteLocationStore.decodeString(StringDecoder.decodeString(""))
                + latCos + SqliteLocationStore.decodeString(StringDecoder.decodeString(""))
                + lngCos + SqliteLocationStore.decodeString(StringDecoder.decodeString(""))
                + lngSin + SqliteLocationStore.decodeString(StringDecoder.decodeString(""))
                + SqliteLocationStore.decodeString(StringDecoder.decodeString(""))
                + SqliteLocationStore.decodeString(StringDecoder.decodeString(""))
                + radiusCos + SqliteLocationStore.decodeString(StringDecoder.decodeString("")) + limit;

        synchronized(db) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                // Rows are taken in the order the query returns them, each converted by
                // cursorToGeofence.
                while (cursor.moveToNext()) {
                    result.add(this.cursorToGeofence(cursor));
                }
                return result;
            } finally {
                if (cursor != null) { cursor.close(); }
            }
        }
    }

    /**
     * Deletes the rows chosen by the where clause bound to identifier and returns true only when
     * exactly one row went. Zero rows and several rows log different warnings, and both return
     * false.
     */
    public boolean removeById(String identifier) {
        SQLiteDatabase db = this.openDatabase();
        synchronized (db) {
            int rows = db.delete(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), SqliteLocationStore.decodeString(StringDecoder.decodeString("")), new String[]{identifier});
            if (rows == 1) {
                TSLog.i(SqliteLocationStore.decodeString(StringDecoder.decodeString("")) + identifier);
            } else if (rows == 0) {
                TSLog.w(SqliteLocationStore.decodeString(StringDecoder.decodeString("")) + identifier);
            } else {
                TSLog.w(SqliteLocationStore.decodeString(StringDecoder.decodeString("")) + identifier);
            }
            return (rows == 1);
        }
    }

    /**
     * Passing no where clause deletes every row of the table; returns true whenever delete reports
     * a non-negative count, including zero for a table that was already empty.
     */
    public boolean deleteAll() {
        SQLiteDatabase db = this.openDatabase();
        synchronized (db) {
            int rows = db.delete(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), null, null);
            if (rows >= 0) {
                TSLog.i(SqliteLocationStore.decodeString(StringDecoder.decodeString("")));
            } else {
                TSLog.w(SqliteLocationStore.decodeString(StringDecoder.decodeString("")));
            }
            return (rows >= 0);
        }
    }

    /**
     * Reads the whole table with no selection, grouping or ordering, so rows come back in whatever
     * order SQLite returns them.
     */
    public List<GeofenceRecord> getAll() {
        List<GeofenceRecord> result = new ArrayList<GeofenceRecord>();
        SQLiteDatabase db = this.openDatabase();
        synchronized (db) {
            Cursor cursor = null;
            try {
                cursor = db.query(
                        false,
                        SqliteLocationStore.decodeString(StringDecoder.decodeString("")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
                while (cursor.moveToNext()) {
                    result.add(this.cursorToGeofence(cursor));
                }
                return result;
            } finally {
                if (cursor != null) { cursor.close(); }
            }
        }
    }

    /**
     * Validates and inserts one geofence, returning true when a positive row id comes back. A
     * validation failure is logged and leaves rowId at 0, so the result is false; an
     * SQLiteException from insertOrThrow is not caught here and reaches the caller.
     */
    public boolean insert(JSONObject data) {
        SQLiteDatabase db = this.openDatabase();
        long rowId = 0;
        synchronized (db) {
            try {
                ContentValues values = this.toContentValues(data);
                rowId = db.insertOrThrow(SqliteLocationStore.decodeString(StringDecoder.decodeString("")), null, values);
                TSLog.i(SqliteLocationStore.decodeString(StringDecoder.decodeString("")) + values.get(SqliteLocationStore.decodeString(StringDecoder.decodeString(""))));
            } catch (GeofenceDatabaseException e) {
                TSLog.e(SqliteLocationStore.decodeString(StringDecoder.decodeString("")) + e.getMessage());
            }
        }
        return (rowId > 0);
    }
}
