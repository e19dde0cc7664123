package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.TSLog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions that Play Services sends to GeofenceManager's PendingIntent
 * and remembers whether the last one put the device inside a geofence or outside.
 */
public class GeofenceService extends IntentService {
    private static volatile boolean inside = false;

    public GeofenceService() {
        super("GeofenceService");
    }

    public static boolean isInside() {
        return inside;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int transition = GeofencingEvent.fromIntent(intent).getGeofenceTransition();
        TSLog.i("Geofence transition: " + transition);
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                inside = true;
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                inside = false;
                break;
        }
    }
}
