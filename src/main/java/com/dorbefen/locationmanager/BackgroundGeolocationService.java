package com.dorbefen.locationmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

/**
 * The tracking service: while it runs, the library receives locations.
 */
public class BackgroundGeolocationService extends Service {
    private static BackgroundGeolocationService instance = null;

    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TSLog.box("BackgroundGeolocationService started");
        instance = this;
        BackgroundGeolocation.getInstance(getApplicationContext(), intent).startLocationUpdates();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        TSLog.box("BackgroundGeolocationService destroyed");
        instance = null;
        BackgroundGeolocation.getInstance(getApplicationContext(), null).stopLocationUpdates();
    }
}
