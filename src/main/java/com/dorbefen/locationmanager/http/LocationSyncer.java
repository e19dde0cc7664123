/*
 * Uploads stored location records from the SQLite store to the HTTP endpoint in Settings, either
 * one record per request or in batches. startSync picks the mode and sends the first request. Each
 * success listener calls updateRecord or updateRecords, which delete the uploaded rows and only
 * then send the next request, so uploads go out one after another. When the store has nothing
 * left, finishSync passes every record uploaded in this run to the callback. The syncing flag,
 * pendingRecords and the callback are the state shared along this chain.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.payload.TaskPayload;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.database.SqliteLocationStore;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSyncer {
    private static final String logTag = HttpResponse.decryptString(HttpErrorListener.decryptString(""));

    private Context context;
    private RequestQueue requestQueue;

    /**
     * Records confirmed uploaded in the current run; filled by the update handlers, read by
     * finishSync, and emptied there or in handleError.
     */
    private List pendingRecords = new ArrayList();
    /**
     * True from startSync until finishSync or handleError; while it is true, further startSync
     * calls do nothing.
     */
    private Boolean syncing = false;
    private static LocationSyncer instance = null;

    /**
     * One-shot result callback: finishSync or handleError calls it once and then sets it to null.
     */
    private TSCallback callback;

    public LocationSyncer(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(this.context, new SyncHttpStack(this));
    }

    /**
     * Builds the request for one record by adding its JSON to the params object from Settings and
     * using the configured method, URL and headers; both listeners carry the record so its result
     * can be applied, and the result stays null if the put throws.
     */
    private HttpJsonRequest buildRecordRequest(TaskPayload record) {
        TSLog.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")) + record.token);

        HttpJsonRequest postRequest = null;
        JSONObject json;
        try {
            json = Settings.getParams();
            json.put(HttpResponse.decryptString(HttpErrorListener.decryptString("")), record.json);

            postRequest = new HttpJsonRequest(Settings.getHttpMethod(), Settings.getUrl(), json, Settings.getHeaders(), new SyncSuccessListener(this, record), new SyncErrorListener(this, record));
            postRequest.setTag(this);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return postRequest;
    }
    /**
     * Like buildRecordRequest, but every record's JSON goes into one JSONArray, so a batch of N
     * records becomes a single request whose listeners hold the whole list.
     */
    private HttpJsonRequest buildBatchRequest(List records) {
        TSLog.boxRow(HttpResponse.decryptString(HttpErrorListener.decryptString("")));

        JSONArray jsonData = new JSONArray();

        Iterator<TaskPayload> it = records.iterator();
        while (it.hasNext()) {
            TaskPayload thisRecord = it.next();
            jsonData.put(thisRecord.json);
        }

        HttpJsonRequest postRequest = null;
        JSONObject json;
        try {
            json = Settings.getParams();
            json.put(HttpResponse.decryptString(HttpErrorListener.decryptString("")), jsonData);
            postRequest = new HttpJsonRequest(Settings.getHttpMethod(), Settings.getUrl(), json, Settings.getHeaders(), new BatchSuccessListener(this, records),  new HttpErrorListener(this, records));
            postRequest.setTag(this);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return postRequest;
    }

    /**
     * Lazily creates the shared syncer with the application context, so the singleton holds no
     * Activity; later calls ignore their context argument.
     */
    public static LocationSyncer getInstance(Context context) {
        if (instance == null) {
            instance = new LocationSyncer(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Ends the run on failure: clears the flag and drops pendingRecords, so records already
     * uploaded in this run reach no callback.
     */
    void handleError(VolleyError error) {
        syncing = false;
        pendingRecords.clear();

        String msg = error.getMessage();
        int statusCode = 0;
        byte[] data = null;

        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            data = error.networkResponse.data;
        }

        // Status 0 and null data are used when the error carries no HTTP response.
        HttpResponse response = new HttpResponse(statusCode, data);

        // Grab response text from body.
        if (msg == null) {
            // With no error message, the body text is used, cut to its first 500 characters; a
            // 1200-character body yields characters 0 to 499.
            msg = response.responseText;

            if (msg.length() > 500) {
                msg = msg.substring(0, 500);
            }
        }
        // The response is posted on the default EventBus whether or not a callback is set.
        EventBus.getDefault().post(response);

        if (callback != null) {
            callback.error(msg);
            callback = null;
        }
        Log.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")), HttpResponse.decryptString(HttpErrorListener.decryptString("")));
        Log.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")), HttpResponse.decryptString(HttpErrorListener.decryptString("")) + statusCode);
        Log.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")), HttpResponse.decryptString(HttpErrorListener.decryptString("")) + msg);
        Log.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")), HttpResponse.decryptString(HttpErrorListener.decryptString("")) + error.toString());
        Log.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")), HttpResponse.decryptString(HttpErrorListener.decryptString("")));
    }

    /**
     * Result handler for a single record: on success remove the record from SQLite
     * and send the next one, otherwise release it.
     * @param record
     */
    void updateRecord(Boolean success, TaskPayload record){
        // Success records the upload, deletes the row and fetches the next record, continuing the
        // chain until the store returns null; failure only releases the row's lock.
        SqliteLocationStore dao = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            pendingRecords.add(record);
            dao.delete(record);
            sendNextRecord();
        } else {
            // Unlock SQLite record
            dao.release(record);
        }
    }
    /**
     * Result handler for a batch: on success remove the batch of records from SQLite
     * and send the next batch, otherwise release them.
     * @param records
     */
    void updateRecords(Boolean success, List records) {
        SqliteLocationStore dao = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            // Every record in the batch joins pendingRecords, then the whole list is deleted in
            // one call before the next batch is requested.
            Iterator<TaskPayload> it = records.iterator();

            while (it.hasNext()) {
                TaskPayload record = it.next();
                pendingRecords.add(record);
            }
            dao.deleteAll(records);
            this.sendNextBatch();
        } else {
            // Unlock SQLite records
            dao.releaseAll(records);
        }
    }

    private void sendNextRecord() {
        // A null from the store means nothing is left to send, so the run finishes.
        TaskPayload record = BackgroundGeolocation.getLocationDAO(context).next();
        if (record != null) {
            HttpJsonRequest request = this.buildRecordRequest(record);
            requestQueue.add(request);
        } else {
            finishSync();
        }
    }

    private void sendNextBatch() {
        // At most Settings.getMaxBatchSize() records per request; with 100 records waiting and a
        // max of 40, successful requests carry 40, 40 and 20 before an empty list ends the run.
        List records = BackgroundGeolocation.getLocationDAO(context).getBatch(Settings.getMaxBatchSize());
        if (records.size() > 0) {
            HttpJsonRequest request = this.buildBatchRequest(records);
            requestQueue.add(request);
        } else {
            finishSync();
        }
    }

    // Construct an array of all successfully uploaded locations to return to callback.
    private void finishSync() {
        // Gathers the JSON of each uploaded record; if nothing was uploaded, the callback gets an
        // empty array.
        JSONArray uploaded = new JSONArray();
        Iterator<TaskPayload> it = pendingRecords.iterator();
        while(it.hasNext()) {
            TaskPayload record = it.next();
            uploaded.put(record.json);
        }
        // Flag and list are reset before the callback runs.
        syncing = false;
        pendingRecords.clear();
        if (callback != null) {
            callback.success(uploaded);
            callback = null;
        }
    }

    public void startSync() {
        // A call during a running sync only logs and returns; the running chain continues
        // unchanged.
        if (syncing) {
            TSLog.log(HttpResponse.decryptString(HttpErrorListener.decryptString("")));
            return;
        }
        syncing = true;

        // The batch setting is read at each start and fixes per-record or batch chaining for the
        // whole run.
        if (Settings.getBatchSync()) {
            this.sendNextBatch();
        } else {
            this.sendNextRecord();
        }
    }

    public void startSync(TSCallback callback) {
        // The callback is stored before the syncing check, so a call made during a run replaces
        // the callback that will receive that run's result.
        this.callback = callback;
        this.startSync();
    }

    public boolean isSyncing() {
        return syncing;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(HttpResponse.decryptString(HttpErrorListener.decryptString("")));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only if an active network exists and reports it is connected; with no active
        // network it is false.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }
}
