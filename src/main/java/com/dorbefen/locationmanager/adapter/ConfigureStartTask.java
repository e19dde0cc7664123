/*
 * Runnable that, when run, forwards the stored JSON config and callback to the request handler's
 * configureAndStart; until then it only holds references and does no work.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONObject;

class ConfigureStartTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject config;
    private TSCallback callback;
    public ConfigureStartTask(final BackgroundGeolocation geolocation, JSONObject config, TSCallback callback) {
        this.geolocation = geolocation;
        this.config = config;
        this.callback = callback;
    }
    @Override
    public void run() {
        geolocation.requestHandler.configureAndStart(config, callback);
    }
}
