/*
 * Runs as a task that saves one location record, capped by the persist limit, and on success may
 * trigger an automatic sync.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;

class InsertLocationTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject data;
    private String callbackFn;
    private TSCallback callback;

    public InsertLocationTask(BackgroundGeolocation geolocation, JSONObject data, String callbackFn, TSCallback callback) {
        this.geolocation = geolocation;
        this.data = data;
        this.callbackFn = callbackFn;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (BackgroundGeolocation.getLocationDAO(geolocation.context).insert(data, Settings.getMaxRecordsToPersist())) {
            // The caller is told of success before any sync starts, so a sync does not delay the
            // callback.
            callback.success(callbackFn);
            if ((Settings.getUrl() != null) && Settings.getAutoSync()) {
                if (geolocation.syncService.isNetworkAvailable()) {
                    // The threshold delays sync until enough records are stored. With a threshold
                    // of 5, a count of 3 returns early and a count of 5 syncs, while a threshold
                    // of 0 syncs after every insert.
                    Integer syncThreshold = Settings.getAutoSyncThreshold();
                    if ((syncThreshold > 0) && (BackgroundGeolocation.dao.count() < syncThreshold)) {
                        return;
                    }
                    geolocation.syncService.startSync();
                }
            }
        } else {
            callback.error(SetArrayTask.decrypt(FetchStateTask.decrypt("")));
        }
    }
}
