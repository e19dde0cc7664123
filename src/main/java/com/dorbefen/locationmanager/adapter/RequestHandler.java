package com.dorbefen.locationmanager.adapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries out the requests of BackgroundGeolocation that start tracking or add geofences.
 */
class RequestHandler {
    final BackgroundGeolocation geolocation;

    RequestHandler(BackgroundGeolocation geolocation) {
        this.geolocation = geolocation;
    }

    void configureAndStart(JSONObject config, TSCallback callback) {
        new PlayServicesStartTask(geolocation, config, callback).run();
    }

    void handleArray(JSONArray array, TSCallback callback) {
        geolocation.geofenceManager.addGeofences(array, callback);
    }
}
