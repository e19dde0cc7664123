/*
 * Checked exception thrown when GeofenceDatabase validation fails, keeping the message and the
 * database instance that raised it.
 */
package com.dorbefen.locationmanager.database;

public class GeofenceDatabaseException extends Exception {
    final GeofenceDatabase database;

    public GeofenceDatabaseException(GeofenceDatabase database, String message) {
        super(message);
        this.database = database;
    }
}
