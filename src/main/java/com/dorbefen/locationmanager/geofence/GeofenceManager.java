/*
 * Keeps the geofences registered with Google Play Services limited to the stored records nearest
 * the device. Location updates arrive through onLocationChanged, which decides whether to call
 * updateGeofences. That method queries the database around the location, compares the result with
 * registeredIds, removes stale registrations, adds new ones with a PendingIntent to
 * GeofenceService, and reports the additions and removals as JSON to the registered callbacks.
 * Database edits call scheduleRefresh, which uses a Handler and GeofenceRefreshTask to debounce
 * them into refreshNow; refreshNow re-counts the stored records and repeats the update from
 * lastLocation. Nothing is registered until start has been called, and stop drops the
 * registrations and the last location.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.database.GeofenceDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager {
    /**
     * Created lazily by getInstance. reset sets it back to null, so the next getInstance call
     * builds a new manager.
     */
    static private GeofenceManager instance = null;
    static private String logTag = StringCrypt.run(GeofenceRecord.decodeString(""));
    /**
     * Upper limit on how many records one nearby query may return, and so on how many geofences
     * are registered at once.
     */
    static private int maxGeofences = 100;
    /**
     * Starting value for radius. Its unit is whatever GeofenceDatabase.queryNearby expects.
     */
    static private long defaultRadius = 1000;

    /**
     * Kept so that stopMonitoring can remove every geofence that was added through it in one call.
     */
    private PendingIntent pendingIntent;

    private Context context;
    private GoogleApiClient apiClient;

    Handler handler;
    /**
     * Minimum gap between throttled updates. It is compared against the fix times of Location
     * objects, not against the wall clock.
     */
    long updateIntervalMs;
    private long refreshDelayMs; // debounce rapid re-registration
    /**
     * Created lazily by scheduleRefresh and set to null by refreshNow.
     */
    private Runnable refreshTask;

    private boolean started;
    /**
     * The inside flag from the previous onLocationChanged call, kept so a change can be detected.
     */
    private boolean inside;
    private double radius;
    private List<String> registeredIds; // tracks IDs currently registered with Google Play Services

    private Location lastLocation;
    private Long lastLocationTime; // time of the location last passed to updateGeofences
    private String lastId;
    private int activeCount;         // number of geofences in the database

    private ArrayList<String> ids = new ArrayList<>();
    private List<TSCallback> callbacks = new ArrayList<>(); // geofence-change callbacks

    public GeofenceManager(Context context, GoogleApiClient googleApiClient) {
        this.context = context;
        this.apiClient = googleApiClient;
        handler = new Handler();
        updateIntervalMs = 30000; // 30s throttle on repeated updates
        refreshDelayMs = 250;     // coalesce rapid geofence registration changes
        radius = defaultRadius;
        inside = false;
        started = false;
        // Read once here. Later inserts and deletes only update it through refreshNow.
        activeCount = GeofenceDatabase.getInstance(context).count();
        registeredIds = new ArrayList<>();
    }

    public static GeofenceManager getInstance(Context context, GoogleApiClient googleApiClient) {
        if (instance == null) {
            // The application context is used, so the singleton holds no Activity. Once an
            // instance exists, the arguments of later calls are ignored.
            instance = new GeofenceManager(context.getApplicationContext(), googleApiClient);
        }
        return instance;
    }

    private void updateGeofences(Location location) {
        if (!started) {
            TSLog.w(StringCrypt.run(GeofenceRecord.decodeString("")));
            return;
        }
        if (location == null) {
            TSLog.w(StringCrypt.run(GeofenceRecord.decodeString("")));
            return;
        }
        // Recorded before the query, so the 30-second throttle counts from this update even when
        // nothing changes.
        lastLocationTime = location.getTime();

        GeofenceDatabase db = GeofenceDatabase.getInstance(context);
        List<GeofenceRecord> toRegister = db.queryNearby(radius, location.getLatitude(), location.getLongitude(), maxGeofences);
        List<String> toRemove = new ArrayList<>();
        HashMap<String, GeofenceRecord> desiredMap = new HashMap<>();

        TSLog.box(StringCrypt.run(GeofenceRecord.decodeString("")));
        TSLog.boxRow(StringCrypt.run(GeofenceRecord.decodeString(""))+radius+StringCrypt.run(GeofenceRecord.decodeString(""))+toRegister.size()+StringCrypt.run(GeofenceRecord.decodeString(""))+activeCount);

        for (GeofenceRecord record : toRegister) {
            // Keyed by requestId. If two records share an id, the later one wins.
            desiredMap.put(record.requestId, record);
        }

        // Diff desiredMap vs registeredIds to determine additions / removals
        List<GeofenceRecord> added = new ArrayList<>();
        // Example: registered {A,B} and nearby {B,C}. A is removed, B is taken out of toRegister
        // because it is already registered, and only C is added.
        for (String id : registeredIds) {
            if (!desiredMap.containsKey(id)) {
                toRemove.add(id);
            } else {
                // This works because desiredMap holds the same record objects that are in
                // toRegister.
                toRegister.remove(desiredMap.get(id));
                TSLog.boxRow(StringCrypt.run(GeofenceRecord.decodeString(""))+id);
            }
        }

        if (toRemove.size() > 0) {
            LocationServices.GeofencingApi.removeGeofences(apiClient, toRemove);
            for (String id : toRemove) {
                TSLog.boxRow(StringCrypt.run(GeofenceRecord.decodeString(""))+id+StringCrypt.run(GeofenceRecord.decodeString("")));
                // Keeps registeredIds matching what Play Services was asked to hold, since every
                // later comparison depends on it.
                registeredIds.remove(id);
            }
        }

        if (toRegister.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // With INITIAL_TRIGGER_ENTER, a geofence the device is already inside fires an enter
            // event as soon as it is added.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            for (GeofenceRecord record : toRegister) {
                added.add(record);
                // Added before the request is sent, so the catch block below can take them back
                // out.
                registeredIds.add(record.requestId);
                TSLog.boxRow(StringCrypt.run(GeofenceRecord.decodeString(""))+record.requestId);
                builder.addGeofence(record.getGeofence());
            }

            GeofencingRequest request = builder.build();

            // Create PendingIntent for GeofenceService.
            Intent intent = new Intent(context, GeofenceService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent every time, so
            // removing by this intent covers all earlier additions.
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                LocationServices.GeofencingApi.addGeofences(apiClient, request, pendingIntent);
            } catch (SecurityException e) {
                // Play Services throws SecurityException when location permission is missing.
                TSLog.e(StringCrypt.run(GeofenceRecord.decodeString(""))+e.getMessage());
                // Not registered: leave them out, so the next update tries them again.
                for (GeofenceRecord record : toRegister) {
                    registeredIds.remove(record.requestId);
                }
                added.clear();
            }
        }

        // Notify callbacks when something changed, or when no geofences are stored
        if ((toRemove.size() + added.size() != 0 || activeCount <= 0) && callbacks.size() > 0) {
            // Build add + remove
            JSONArray addArray = new JSONArray();
            JSONArray delArray = new JSONArray();
            // When activeCount is zero, callbacks get a report even if both arrays are empty, so
            // listeners learn that no geofences are stored.
            JSONObject resp = new JSONObject();
            try {
                // Remove
                for (String id : toRemove) {
                    delArray.put(id);
                }
                // Add
                for (GeofenceRecord record : added) {
                    addArray.put(record.toJson());
                }
                // The first key carries additions as full record JSON and the second carries
                // removals as bare ids.
                resp.put(StringCrypt.run(GeofenceRecord.decodeString("")), addArray);
                resp.put(StringCrypt.run(GeofenceRecord.decodeString("")), delArray);

                for (TSCallback callback : callbacks) {
                    // Every callback receives the same JSONObject instance.
                    callback.success(resp);
                }
            } catch (JSONException e) {
                // If building the JSON fails, no callback is notified for this update, even though
                // the Play Services changes have already been made.
                TSLog.e(StringCrypt.run(GeofenceRecord.decodeString(""))+e.getMessage());
            }
        }
    }

    /**
     * registeredIds is cleared in every case, so after a restart the next update treats all nearby
     * geofences as new. Play Services removal only happens when a PendingIntent exists and the
     * client is connected.
     */
    private void stopMonitoring() {
        registeredIds.clear();
        if (pendingIntent != null && apiClient != null && apiClient.isConnected()) {
            TSLog.i(StringCrypt.run(GeofenceRecord.decodeString("")));
            LocationServices.GeofencingApi.removeGeofences(apiClient, pendingIntent);
            pendingIntent = null;
        }
    }

    /**
     * Debounces database edits. Example: three edits 100 ms apart cancel each other's posts, so a
     * single refresh runs 250 ms after the last edit.
     */
    private void scheduleRefresh() {
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        } else {
            refreshTask = new GeofenceRefreshTask(this);
        }
        handler.postDelayed(refreshTask, refreshDelayMs);
    }

    // Package-private — called by the debounce Runnable.
    final void refreshNow() {
        // Cancels a pending post if this is called directly, and clears the task so the next
        // scheduleRefresh creates a new one.
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
        }
        // Re-counting here lets onLocationChanged's activeCount == 0 check see inserts and
        // deletions.
        activeCount = GeofenceDatabase.getInstance(context).count();
        // With no known location there is nothing to query around, so the update waits for
        // onLocationChanged.
        if (started && lastLocation != null) {
            updateGeofences(lastLocation);
        }
    }

    public void start() {
        started = true;
        // Clear registeredIds so the next updateGeofences sees every nearby geofence
        // as an addition and registers it.
        registeredIds.clear();
    }

    /**
     * Set the query radius and re-query nearby geofences from the last location.
     */
    public void setRadius(long radius) {
        this.radius = radius;
        // If start has not been called, updateGeofences only logs and returns.
        if (lastLocation != null) updateGeofences(lastLocation);
    }

    /**
     *  Called when a new location arrives.
     *  If the [location, inside] parameters are different, or it's been a while since the
     *  last update, we run #updateGeofences, which dynamically restarts monitoring with the
     *  nearest geofences.
     */
    public void onLocationChanged(Location location, boolean inside) {
        // The location is still stored, so a later refreshNow or setRadius can query around it.
        if (!started || activeCount == 0) {
            lastLocation = location;
            return;
        }
        // Determine whether or not we should update geofences if we're _already_ inside a geofence.
        // We only want to run updateGeofences periodically here (ie: every 30s) otherwise we'll be
        // calling this method on every single location update.

        boolean insideChanged = (inside != this.inside); // changed event ?
        // Example: last update at fix time 10,000 ms and a new fix at 40,000 ms gives 30,000 ≥
        // 30,000, so the time has elapsed.
        boolean timeElapsed = (lastLocationTime == null || location.getTime() - lastLocationTime >= updateIntervalMs);

        this.inside = inside;

        // Has the "insideness" changed?  We only care if we're inside (or throttle-time elapsed)
        if (inside && (insideChanged || timeElapsed)) {
            updateGeofences(location);

        // Or, have we just acquired our first location?
        } else if (lastLocation == null) {
            updateGeofences(location);
        }

        lastLocation = location;
    }

    public void addCallback(String name, TSCallback callback) {
        // Only one event name is accepted. Callbacks under any other name are dropped without an
        // error.
        if (name.equalsIgnoreCase(StringCrypt.run(GeofenceRecord.decodeString("")))) {
            callbacks.add(callback);
        }
    }

    public void addGeofences(JSONArray data, TSCallback callback) {
        GeofenceDatabase db = GeofenceDatabase.getInstance(context);
        int numInserted = db.insertAll(data);
        // The refresh is scheduled whatever the insert count. The callback result depends only on
        // whether at least one row was inserted.
        scheduleRefresh();
        if (numInserted > 0) {
            callback.success(true);
        } else {
            callback.error(StringCrypt.run(GeofenceRecord.decodeString("")));
        }
    }
    public void addGeofence(JSONObject data, TSCallback callback) {
        GeofenceDatabase db = GeofenceDatabase.getInstance(context);
        scheduleRefresh();
        // Stays "" if the id key is missing or not a string; the insert is still attempted.
        String requestId = "";
        try {
            requestId = data.getString(StringCrypt.run(GeofenceRecord.decodeString("")));
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
        }
        boolean success = db.insert(data);
        if (success) {
            callback.success(requestId);
        } else {
            callback.error(StringCrypt.run(GeofenceRecord.decodeString(""))+requestId);
        }
    }

    /**
     * Stop monitoring geofences and forget the last location.
     */
    public void stop() {
        started = false;
        lastLocation = null;
        lastLocationTime = null;
        stopMonitoring();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        GeofenceDatabase db = GeofenceDatabase.getInstance(context);
        if (db.removeById(identifier)) {
            callback.success(identifier);
        } else {
            callback.error(StringCrypt.run(GeofenceRecord.decodeString(""))+identifier+StringCrypt.run(GeofenceRecord.decodeString("")));
        }
        // Runs whether or not the removal succeeded.
        scheduleRefresh();
    }

    /**
     * Remove the given geofences from the database; an empty array removes all of them.
     */
    public void removeGeofences(JSONArray identifiers, TSCallback callback) {
        GeofenceDatabase db = GeofenceDatabase.getInstance(context);
        if (identifiers.length() == 0) {
            // An empty array means delete every stored geofence.
            db.deleteAll();
            callback.success(true);
        } else {
            try {
                for (int i=0;i<identifiers.length();i++) {
                    // If reading an entry throws, the loop stops and earlier removals stay in
                    // effect; a refresh is still scheduled below.
                    db.removeById(identifiers.getString(i));
                }
                callback.success(true);
            } catch (Exception e) {
                TSLog.e(StringCrypt.run(GeofenceRecord.decodeString(""))+e.getMessage());
                callback.error(e.getMessage());
                e.printStackTrace();
            }
        }
        scheduleRefresh();
    }

    public String joinIds() {
        String out = "";
        for (String id : ids) {
            out += id + StringCrypt.run(GeofenceRecord.decodeString(""));
        }
        return out;
    }

    public void reset() {
        // stop runs first, so the Play Services removal can use apiClient before it is set to
        // null.
        stop();
        apiClient = null;
        instance = null;
    }
}
