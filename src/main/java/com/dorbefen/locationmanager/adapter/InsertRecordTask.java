/*
 * Runs as a task that saves a record without a callback, asks the geolocation object to sync when
 * auto-sync is on, and logs a warning when the insert fails.
 */
package com.dorbefen.locationmanager.adapter;

import android.util.Log;

import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;

class InsertRecordTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject data;

    public InsertRecordTask(BackgroundGeolocation geolocation, JSONObject data) {
        this.geolocation = geolocation;
        this.data = data;
    }

    @Override
    public void run() {
        if (BackgroundGeolocation.getLocationDAO(geolocation.context).insert(data, Settings.getMaxRecordsToPersist())) {
            if (Settings.getAutoSync()) {
                // Unlike InsertLocationTask, this task checks neither URL, network nor threshold
                // before calling sync.
                geolocation.sync();
            }
        } else {
            Log.w(SetArrayTask.decrypt(FetchStateTask.decrypt("")), SetArrayTask.decrypt(FetchStateTask.decrypt("")) + data);
        }
    }
}
