package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {
    private static void transition(GeofenceService service, int transition) {
        service.onHandleIntent(new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition));
    }

    @Test
    public void enterAndDwellPutTheDeviceInsideAndExitOutside() {
        GeofenceService service = Robolectric.setupService(GeofenceService.class);
        transition(service, Geofence.GEOFENCE_TRANSITION_EXIT);
        assertFalse(GeofenceService.isInside());
        transition(service, Geofence.GEOFENCE_TRANSITION_ENTER);
        assertTrue(GeofenceService.isInside());
        transition(service, Geofence.GEOFENCE_TRANSITION_EXIT);
        transition(service, Geofence.GEOFENCE_TRANSITION_DWELL);
        assertTrue(GeofenceService.isInside());
        // an intent with no transition leaves the last state
        service.onHandleIntent(new Intent());
        assertTrue(GeofenceService.isInside());
    }
}
