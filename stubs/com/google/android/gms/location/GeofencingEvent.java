// Stand-in for Google Play Services' GeofencingEvent (not served from a registry): reads the
// transition that an intent sent to the geofence PendingIntent carries. Only the members this
// library calls.
package com.google.android.gms.location;

import android.content.Intent;

public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.GEOFENCE_TRANSITION";

    private final int transition;

    private GeofencingEvent(int transition) {
        this.transition = transition;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1));
    }

    public int getGeofenceTransition() {
        return transition;
    }
}
