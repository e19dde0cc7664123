package com.dorbefen.locationmanager.adapter;

import org.json.JSONArray;

class ForwardDataTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private String item;
    private JSONArray items;
    private TSCallback callback;

    public ForwardDataTask(BackgroundGeolocation _gl, String data, TSCallback callback) {
        geolocation = _gl;
        item  = data;
        this.callback = callback;
    }

    public ForwardDataTask(BackgroundGeolocation _gl, JSONArray data, TSCallback callback) {
        geolocation = _gl;
        this.callback = callback;
        items = data;
    }

    @Override
    public void run() {
        if (item != null) {
            geolocation.geofenceManager.removeGeofence(item, callback);
        } else {
            geolocation.geofenceManager.removeGeofences(items, callback);
        }
    }
}
