/*
 * Runnable that asks the location DAO for the number of stored records and passes that count
 * straight to the callback's success method.
 */
package com.dorbefen.locationmanager.adapter;

class CountLocationsTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;
    public CountLocationsTask(final BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
    }
    public void run() {
        this.callback.success(BackgroundGeolocation.getLocationDAO(geolocation.context).count());
    }
}
