/*
 * Applies a JSON config to Settings, then either starts tracking or reports the current state,
 * waiting for Play Services when needed. run configures Settings and, if the client is already
 * connected, decides at once; otherwise it registers this task on the default EventBus. The
 * connection event then enters the same startIfEnabled path, which unregisters first so a later
 * event cannot repeat the start.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

class PlayServicesStartTask implements Runnable {

    final BackgroundGeolocation geolocation;
    private JSONObject config;
    private TSCallback callback;

    public PlayServicesStartTask(final BackgroundGeolocation geolocation, JSONObject config, TSCallback callback) {
        this.geolocation = geolocation;
        this.config = config;
        this.callback = callback;
    }

    /**
     * Ends in exactly one callback path: geolocation.start receives the callback when start is
     * true, otherwise the callback gets Settings.getState through success.
     */
    private void startIfEnabled() {
        // Unregister listening for playServicesConnected
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }

        Boolean start = false;
        // The key looked up in Settings.values is computed at run time by the two decrypt calls
        // rather than written out.
        if (Settings.values.containsKey(SetArrayTask.decrypt(FetchStateTask.decrypt("")))) {
            // Start only if enabled and schedulerEnabled are both true
            start = Settings.getEnabled() && Settings.getSchedulerEnabled();
        } else {
            // Otherwise disable the scheduler and start only if enabled is true
            Settings.setSchedulerEnabled(false);
            start = Settings.getEnabled();
        }
        if (start) {
            geolocation.start(this.callback);
        } else {
            this.callback.success(Settings.getState());
        }
    }

    @Subscribe
    public void onPlayServicesConnect(GooglePlayServicesConnectedEvent ev) {
        startIfEnabled();
    }

    @Override
    public void run() {
        // Settings are configured before the connection check so that startIfEnabled, whether
        // called now or from the event, reads the new values.
        Settings.configure(config);

        if (geolocation.playServicesClient.isConnected()) {
            startIfEnabled();
        } else {
            // The bus keeps this task instance reachable until onPlayServicesConnect runs and
            // unregisters it.
            EventBus.getDefault().register(this);
        }
    }
}
