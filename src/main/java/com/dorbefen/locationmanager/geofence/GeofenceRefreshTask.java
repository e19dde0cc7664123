/*
 * Debounce task that GeofenceManager.scheduleRefresh posts to its Handler; running it calls
 * refreshNow on the owning manager.
 */
package com.dorbefen.locationmanager.geofence;

/** Runnable for GeofenceManager#refreshNow(). */
class GeofenceRefreshTask implements Runnable {
    final GeofenceManager manager;
    GeofenceRefreshTask(GeofenceManager manager) { this.manager = manager; }
    @Override public void run() {
        manager.refreshNow();
    }
}
