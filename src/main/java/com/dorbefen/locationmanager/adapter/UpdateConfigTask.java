/*
 * Runs as a task that applies a new configuration and broadcasts a change event. It then reruns
 * reconfiguration, sync or geofence radius updates depending on the keys given or the settings
 * changed. It finishes by returning the resulting state to the callback and printing the settings.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class UpdateConfigTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject config;
    private TSCallback callback;

    public UpdateConfigTask(BackgroundGeolocation geolocation, JSONObject config, TSCallback callback) {
        this.geolocation = geolocation;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The settings are updated before any checks run, so the event and the checks below see
        // the new values.
        Settings.update(config);
        EventBus.getDefault().post(new ConfigChangeEvent());
        // Reconfiguration happens only when the supplied object itself holds this key, regardless
        // of whether its value differs.
        if (config.has(SetArrayTask.decrypt(FetchStateTask.decrypt("")))) {
            geolocation.reconfigure();
        }

        if (Settings.changed(SetArrayTask.decrypt(FetchStateTask.decrypt("")))) {
            if ((Settings.getUrl() != null) && Settings.getAutoSync() && geolocation.syncService.isNetworkAvailable()) {
                geolocation.syncService.startSync();
            }
        }
        if (Settings.changed(SetArrayTask.decrypt(FetchStateTask.decrypt("")))) {
            geolocation.geofenceManager.setRadius(Settings.getGeofenceProximityRadius());
        }

        // The callback receives the state only after all side effects above have been triggered.
        callback.success(Settings.getState());
        TSLog.box(SetArrayTask.decrypt(FetchStateTask.decrypt("")));
        Settings.print();
    }
}
