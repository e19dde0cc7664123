/*
 * Runnable that reads every geofence record from the geofence database singleton and returns them
 * to the callback as one JSON array.
 */
package com.dorbefen.locationmanager.adapter;

import java.util.List;

import org.json.JSONArray;

import com.dorbefen.locationmanager.database.GeofenceDatabase;
import com.dorbefen.locationmanager.geofence.GeofenceRecord;

class GeofenceListTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;
    public GeofenceListTask(final BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
    }
    public void run() {
        List<GeofenceRecord> geofenceRecords = GeofenceDatabase.getInstance(geolocation.context).getAll();
        JSONArray jsonArray = new JSONArray();
        // Each record is converted by its own toJson in the order getAll returned; an empty list
        // still reaches the callback, as an empty array through success.
        for (GeofenceRecord geofenceRecord : geofenceRecords) {
            jsonArray.put(geofenceRecord.toJson());
        }
        this.callback.success(jsonArray);
    }
}
