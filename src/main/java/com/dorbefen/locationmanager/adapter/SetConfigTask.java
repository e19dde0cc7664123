/*
 * Runnable that applies a JSON config through the service controller's setConfig; no callback is
 * held, so this task reports no result.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONObject;

class SetConfigTask implements Runnable {
    final JSONObject config;
    final BackgroundGeolocation geolocation;
    SetConfigTask(final BackgroundGeolocation geolocation, JSONObject config) {
        this.geolocation = geolocation;
        this.config = config;
    }
    public void run() {
        geolocation.serviceController.setConfig(config);
    }
}
