/*
 * Runnable that asks the geolocation instance's service controller to stop its service when run,
 * reporting nothing back.
 */
package com.dorbefen.locationmanager.adapter;

class StopServiceTask implements Runnable {
    final BackgroundGeolocation geolocation;
    StopServiceTask(final BackgroundGeolocation geolocation) {
        this.geolocation = geolocation;
    }
    public void run() {
        geolocation.serviceController.stopService();
    }
}
