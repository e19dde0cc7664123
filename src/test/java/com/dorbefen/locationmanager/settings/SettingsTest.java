package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void configureReplacesTheConfiguredEntries() throws Exception {
        Settings.configure(new JSONObject("{\"url\": \"http://localhost/locations\", \"batchSync\": true}"));
        assertEquals("http://localhost/locations", Settings.getUrl());
        assertTrue(Settings.getBatchSync());

        Settings.configure(new JSONObject("{\"maxBatchSize\": 50}"));
        assertNull(Settings.getUrl());
        assertFalse(Settings.getBatchSync());
        assertEquals(50, Settings.getMaxBatchSize());
        assertFalse(Settings.values.containsKey("url"));
    }

    @Test
    public void updateMergesAndTellsWhichNamesChanged() throws Exception {
        Settings.configure(new JSONObject("{\"url\": \"http://localhost/a\", \"autoSyncThreshold\": 5}"));

        Settings.update(new JSONObject("{\"autoSyncThreshold\": 5, \"geofenceProximityRadius\": 2000}"));
        assertEquals("http://localhost/a", Settings.getUrl());
        assertEquals(2000L, Settings.getGeofenceProximityRadius());
        assertTrue(Settings.changed("geofenceProximityRadius"));
        assertFalse(Settings.changed("autoSyncThreshold"));
        assertFalse(Settings.changed("url"));

        // an update equal to a default changes nothing; only the last update counts
        Settings.update(new JSONObject("{\"batchSync\": false}"));
        assertFalse(Settings.changed("batchSync"));
        assertFalse(Settings.changed("geofenceProximityRadius"));
    }

    @Test
    public void stateHoldsDefaultsConfiguredEntriesAndJson() throws Exception {
        Settings.configure(new JSONObject("{\"distanceFilter\": 50, \"extra\": \"kept\", "
                + "\"schedule\": [\"1-7 09:00-17:00\"], \"params\": {\"device\": \"a\"}}"));

        JSONObject state = Settings.getState();
        assertFalse(state.getBoolean("enabled"));
        assertEquals(1000L, state.getLong("geofenceProximityRadius"));
        assertTrue(state.isNull("url"));
        assertEquals("POST", state.getString("method"));
        assertEquals(50, state.getInt("distanceFilter"));
        assertEquals("kept", state.getString("extra"));
        assertEquals("1-7 09:00-17:00", state.getJSONArray("schedule").getString(0));
        assertEquals(0, state.getJSONObject("headers").length());

        JSONArray schedule = Settings.getSchedule();
        assertEquals(1, schedule.length());
        // each call hands out a fresh copy that the caller may add to
        Settings.getParams().put("location", "x");
        assertEquals(1, Settings.getParams().length());
        assertEquals("a", Settings.getParams().getString("device"));

        Settings.setEnabled(true);
        assertTrue(Settings.getState().getBoolean("enabled"));
    }

    @Test
    public void httpMethodIsPutOnlyWhenAskedFor() throws Exception {
        Settings.configure(new JSONObject());
        assertEquals(Request.Method.POST, Settings.getHttpMethod());
        Settings.configure(new JSONObject("{\"method\": \"put\"}"));
        assertEquals(Request.Method.PUT, Settings.getHttpMethod());
    }
}
