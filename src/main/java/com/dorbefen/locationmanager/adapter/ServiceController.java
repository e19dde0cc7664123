package com.dorbefen.locationmanager.adapter;

import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;

/**
 * Applies the configuration and stops tracking for BackgroundGeolocation.
 */
class ServiceController {
    final BackgroundGeolocation geolocation;

    ServiceController(BackgroundGeolocation geolocation) {
        this.geolocation = geolocation;
    }

    void configure(JSONObject config, TSCallback callback) {
        Settings.configure(config);
        callback.success(Settings.getState());
    }

    void setConfig(JSONObject config) {
        Settings.update(config);
    }

    void stopService() {
        Settings.setEnabled(false);
        geolocation.geofenceManager.stop();
        geolocation.context.stopService(new Intent(geolocation.context, BackgroundGeolocationService.class));
    }
}
