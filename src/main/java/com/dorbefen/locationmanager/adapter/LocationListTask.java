/*
 * Runnable that loads all stored payloads through the location DAO and hands the callback a JSON
 * array built from them.
 */
package com.dorbefen.locationmanager.adapter;

import java.util.List;

import org.json.JSONArray;

import com.dorbefen.locationmanager.payload.TaskPayload;

class LocationListTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;
    public LocationListTask(final BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
    }
    public void run() {
        List<TaskPayload> rows = BackgroundGeolocation.getLocationDAO(geolocation.context).getAll();
        JSONArray data = new JSONArray();
        // Only each payload's json field goes into the array, in DAO order; with no rows the
        // callback still gets success with an empty array.
        for (TaskPayload row : rows) {
            data.put(row.json);
        }
        this.callback.success(data);
    }
}
