package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.database.SqliteLocationStore;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.LocationSyncer;
import com.dorbefen.locationmanager.scheduler.ScheduleService;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's entry: each public call runs its task on one background thread and answers
 * through its callback.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks {
    static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static BackgroundGeolocation instance = null;
    static SqliteLocationStore dao = null;
    static ToneGenerator toneGenerator = null;

    final Context context;
    final ServiceController serviceController;
    final RequestHandler requestHandler;
    final GoogleApiClient playServicesClient;
    final GeofenceManager geofenceManager;
    final LocationSyncer syncService;
    volatile LocationTracker locationManager = null;

    private BackgroundGeolocation(Context context) {
        this.context = context;
        serviceController = new ServiceController(this);
        requestHandler = new RequestHandler(this);
        playServicesClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).build();
        geofenceManager = GeofenceManager.getInstance(context, playServicesClient);
        syncService = LocationSyncer.getInstance(context);
        playServicesClient.connect();
    }

    /** The one instance; the intent is the one that started the calling service, if any. */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized SqliteLocationStore getLocationDAO(Context context) {
        if (dao == null) {
            dao = new SqliteLocationStore(context.getApplicationContext());
        }
        return dao;
    }

    static ToneGenerator getToneGenerator() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        return toneGenerator;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        locationManager = new LocationTracker(this);
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    String fetchState() {
        return Settings.getState().toString();
    }

    /** Starts tracking: enabled, geofences monitored, the tracking service started. */
    public void start(TSCallback callback) {
        Settings.setEnabled(true);
        geofenceManager.start();
        context.startService(new Intent(context, BackgroundGeolocationService.class));
        callback.success(Settings.getState());
    }

    /** Starts a sync when a url is set and the network is there. */
    void sync() {
        if (Settings.getUrl() != null && syncService.isNetworkAvailable()) {
            syncService.startSync();
        }
    }

    /** Re-requests location updates with the current settings while tracking. */
    void reconfigure() {
        if (locationManager != null && BackgroundGeolocationService.isRunning()) {
            locationManager.start();
        }
    }

    /** Runs the location manager once Play Services is connected; BackgroundGeolocationService calls it as it starts. */
    public void startLocationUpdates() {
        executor.execute(new PlayServicesTask(this));
    }

    /** BackgroundGeolocationService calls it as it is destroyed. */
    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.stop();
        }
    }

    public void configure(JSONObject config, TSCallback callback) {
        executor.execute(new ConfigureCallbackTask(this, config, callback));
    }

    public void configureAndStart(JSONObject config, TSCallback callback) {
        executor.execute(new ConfigureStartTask(this, config, callback));
    }

    public void setConfig(JSONObject config, TSCallback callback) {
        executor.execute(new UpdateConfigTask(this, config, callback));
    }

    public void setConfig(JSONObject config) {
        executor.execute(new SetConfigTask(this, config));
    }

    public void stop() {
        executor.execute(new StopServiceTask(this));
    }

    public void getState(TSCallback callback) {
        executor.execute(new FetchStateTask(this, callback));
    }

    public void getLocations(TSCallback callback) {
        executor.execute(new LocationListTask(this, callback));
    }

    public void getCount(TSCallback callback) {
        executor.execute(new CountLocationsTask(this, callback));
    }

    public void clearDatabase(TSCallback callback) {
        executor.execute(new ClearLocationsTask(this, callback));
    }

    public void insertLocation(JSONObject data, String callbackFn, TSCallback callback) {
        executor.execute(new InsertLocationTask(this, data, callbackFn, callback));
    }

    public void sync(TSCallback callback) {
        executor.execute(() -> syncService.startSync(callback));
    }

    public void addGeofence(JSONObject geofence, TSCallback callback) {
        executor.execute(() -> geofenceManager.addGeofence(geofence, callback));
    }

    public void addGeofences(JSONArray geofences, TSCallback callback) {
        executor.execute(new SetArrayTask(this, geofences, callback));
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        executor.execute(new ForwardDataTask(this, identifier, callback));
    }

    public void removeGeofences(JSONArray identifiers, TSCallback callback) {
        executor.execute(new ForwardDataTask(this, identifiers, callback));
    }

    public void getGeofences(TSCallback callback) {
        executor.execute(new GeofenceListTask(this, callback));
    }

    public void addCallback(String name, TSCallback callback) {
        executor.execute(() -> geofenceManager.addCallback(name, callback));
    }

    public static void playSound(int tone) {
        executor.execute(new ToneTask(tone));
    }

    public void startSchedule() {
        executor.execute(() -> {
            Settings.setSchedulerEnabled(true);
            context.startService(new Intent(context, ScheduleService.class));
        });
    }

    public void stopSchedule() {
        executor.execute(() -> {
            Settings.setSchedulerEnabled(false);
            context.stopService(new Intent(context, ScheduleService.class));
        });
    }
}
