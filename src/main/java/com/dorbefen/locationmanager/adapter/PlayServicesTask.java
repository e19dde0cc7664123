/*
 * Runs as a task that starts the location manager, or waits for a Play Services connected event
 * when no manager exists yet. In that case the task registers itself on the default event bus, and
 * the handler starts the manager.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

class PlayServicesTask implements Runnable {
    final BackgroundGeolocation geolocation;

    PlayServicesTask(BackgroundGeolocation geolocation) {
        this.geolocation = geolocation;
    }

    @Subscribe
    public void onPlayServicesConnect(GooglePlayServicesConnectedEvent event) {
        EventBus eventBus = EventBus.getDefault();
        // Unregistering first means a later connected event will not start the manager a second
        // time.
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        geolocation.locationManager.start();
    }

    @Override
    public void run() {
        if (geolocation.locationManager != null) {
            geolocation.locationManager.start();
        } else {
            EventBus.getDefault().register(this);
        }
    }
}
