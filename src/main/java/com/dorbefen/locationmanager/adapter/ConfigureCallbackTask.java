/*
 * Runnable that defers a configure call: when run, it hands the stored JSON config and callback to
 * the geolocation instance's service controller, and does not call the callback itself.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONObject;

class ConfigureCallbackTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;
    private JSONObject config;
    public ConfigureCallbackTask(final BackgroundGeolocation geolocation, JSONObject config, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
        this.config = config;
    }
    public void run() {
        geolocation.serviceController.configure(config, callback);
    }
}
