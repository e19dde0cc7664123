/*
 * Runs as a task that removes geofences through the geofence manager and passes the callback on.
 * The first constructor targets one geofence by identifier and the second targets an array of
 * identifiers.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONArray;

class ForwardDataTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private String identifier;
    private JSONArray identifiers;
    private TSCallback callback;

    public ForwardDataTask(BackgroundGeolocation geolocation, String identifier, TSCallback callback) {
        this.geolocation = geolocation;
        this.identifier = identifier;
        this.callback = callback;
    }

    public ForwardDataTask(BackgroundGeolocation geolocation, JSONArray identifiers, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
        this.identifiers = identifiers;
    }

    @Override
    public void run() {
        // A non-null identifier takes precedence. Otherwise the array is used, even when it was
        // never set.
        if (identifier != null) {
            geolocation.geofenceManager.removeGeofence(identifier, callback);
        } else {
            geolocation.geofenceManager.removeGeofences(identifiers, callback);
        }
    }
}
