package com.dorbefen.locationmanager.http;

import com.android.volley.toolbox.HurlStack;

/**
 * The HttpStack of a LocationSyncer's request queue.
 */
class SyncHttpStack extends HurlStack {
    final LocationSyncer owner;

    SyncHttpStack(LocationSyncer owner) {
        this.owner = owner;
    }
}
