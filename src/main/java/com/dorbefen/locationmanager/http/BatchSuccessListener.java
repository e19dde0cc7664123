/*
 * Volley success listener for a batch upload: it holds the syncer and the list of records it sent,
 * and reports that whole list as uploaded.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;

import java.util.List;

import org.json.JSONObject;

class BatchSuccessListener implements Response.Listener<JSONObject> {
    final LocationSyncer owner;
    final List records;

    BatchSuccessListener(LocationSyncer owner, List records) {
        this.owner  = owner;
        this.records = records;
    }

    @Override
    public void onResponse(JSONObject response) {
        owner.updateRecords(true, records);
    }
}
