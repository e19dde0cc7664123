/*
 * Manages the app's SQLite database through a single shared SQLiteOpenHelper at schema version 2.
 * The Android framework calls onCreate on first open and onUpgrade or onDowngrade when the stored
 * version differs. Each SQL string and name is resolved through the two decode helpers.
 */
package com.dorbefen.locationmanager.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {

    public static final String PRIMARY_SQL = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));

    public static final String SECONDARY_SQL = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));

    private static final String SETUP_SQL = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));

    private static final String AUXILIARY_SQL = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));

    private static final String MAINTENANCE_SQL = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));
    private static final String RESET_SQL = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));
    private static final String CLEANUP_SQL = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));

    private static final String MIGRATION_SQL = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));
    private static final String REVISION_SQL = SqliteLocationStore.decodeString(StringDecoder.decodeString(""));

    /**
     * Raising this makes the framework call onUpgrade with the new value as newVersion, and that
     * switch only handles 2.
     */
    private static final int DATABASE_VERSION = 2;

    private static LocationDatabaseHelper instance = null;
    private LocationDatabaseHelper(Context context) {
        // A null factory selects the default cursor factory.
        super(context, SqliteLocationStore.decodeString(StringDecoder.decodeString("")), null, DATABASE_VERSION);
    }

    // Lazily creates the shared helper bound to the application context.
    public static LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Later calls ignore their context argument and return this first instance.
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs two statements in order, then logs two messages.
        db.execSQL(SqliteLocationStore.decodeString(StringDecoder.decodeString("")));
        db.execSQL(SqliteLocationStore.decodeString(StringDecoder.decodeString("")));
        TSLog.d(SqliteLocationStore.decodeString(StringDecoder.decodeString("")));
        TSLog.d(SqliteLocationStore.decodeString(StringDecoder.decodeString("")));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keyed on the stored version: a stored version 2 opened by code expecting a lower one
        // runs the case-2 statement, while any other stored version goes straight to onCreate.
        switch(oldVersion) {
            case 2:
                db.execSQL(SqliteLocationStore.decodeString(StringDecoder.decodeString("")));
                break;
        }
        // Reruns the creation statements after any version-specific step.
        this.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keyed on the target version, so upgrading 1 to 2 runs this statement and onCreate is not
        // called.
        switch(newVersion) {
        case 2:
            db.execSQL(SqliteLocationStore.decodeString(StringDecoder.decodeString("")));
            break;
        }
    }
}
