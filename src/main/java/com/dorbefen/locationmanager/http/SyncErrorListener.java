/*
 * Volley error listener for a single-record upload: it first lets the syncer end the run and
 * report the error, then has the record's SQLite lock released.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.payload.TaskPayload;

class SyncErrorListener implements Response.ErrorListener {
    final LocationSyncer owner;
    final TaskPayload record;

    SyncErrorListener(LocationSyncer owner, TaskPayload record) {
        this.owner  = owner;
        this.record = record;
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        owner.handleError(error);
        owner.updateRecord(false, record);
    }
}
