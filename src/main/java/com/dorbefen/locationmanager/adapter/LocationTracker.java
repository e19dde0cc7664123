package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.geofence.GeofenceService;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the platform's location updates while tracking: records each location and hands it
 * to the GeofenceManager.
 */
class LocationTracker implements LocationListener {
    final BackgroundGeolocation geolocation;
    private final LocationManager platform;

    LocationTracker(BackgroundGeolocation geolocation) {
        this.geolocation = geolocation;
        this.platform = (LocationManager) geolocation.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Requests location updates with the current settings; a second call replaces the request. */
    void start() {
        platform.requestLocationUpdates(LocationManager.GPS_PROVIDER, Settings.getLocationUpdateInterval(),
                Settings.getDistanceFilter(), this, Looper.getMainLooper());
    }

    void stop() {
        platform.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        JSONObject data = new JSONObject();
        JSONObject coords = new JSONObject();
        try {
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            data.put("uuid", UUID.randomUUID().toString());
            data.put("timestamp", location.getTime());
            data.put("coords", coords);
        } catch (JSONException e) {
            TSLog.e("Location not recorded: " + e.getMessage());
            return;
        }
        BackgroundGeolocation.executor.execute(new InsertRecordTask(geolocation, data));
        geolocation.geofenceManager.onLocationChanged(location, GeofenceService.isInside());
    }
}
