/*
 * Runnable that empties the stored location records through the location DAO for the geolocation
 * instance's context, then passes true to the callback's success method.
 */
package com.dorbefen.locationmanager.adapter;

class ClearLocationsTask implements Runnable {

    final BackgroundGeolocation geolocation;
    TSCallback callback;

    public ClearLocationsTask(final BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
    }

    public void run() {
        BackgroundGeolocation.getLocationDAO(geolocation.context).clear();
        this.callback.success(true);
    }
}
