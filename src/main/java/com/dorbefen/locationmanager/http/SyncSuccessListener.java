/*
 * Volley success listener for a single-record upload: it holds the syncer and the sent record, and
 * any successful response marks the record uploaded so the chain continues.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.dorbefen.locationmanager.payload.TaskPayload;

import org.json.JSONObject;

class SyncSuccessListener implements Response.Listener<JSONObject> {
    final LocationSyncer owner;
    final TaskPayload record;

    SyncSuccessListener(LocationSyncer owner, TaskPayload record) {
        this.owner  = owner;
        this.record = record;
    }

    @Override
    public void onResponse(JSONObject response) {
        owner.updateRecord(true, record);
    }
}
