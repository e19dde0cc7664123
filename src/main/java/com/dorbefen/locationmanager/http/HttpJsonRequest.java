/*
 * Sends a JSON request through Volley with caller-supplied headers and a 20-second timeout, then
 * turns each raw reply into either a JSON success or a VolleyError. parseNetworkResponse first
 * wraps the status and body in an HttpResponse and posts it on the default EventBus. Subscribers
 * therefore see every reply, failed ones included, before the listener or error listener runs.
 * Status 200, 201, 204 and 401 take the success path, where a body that is empty or not valid JSON
 * yields an empty JSONObject rather than an error.
 */
package com.dorbefen.locationmanager.http;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbefen.locationmanager.TSLog;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpJsonRequest extends JsonObjectRequest {
    /**
     * Computed once, at class initialization, by passing a literal through both decryptString
     * helpers.
     */
    private static final String logTag = HttpResponse.decryptString(HttpErrorListener.decryptString(""));
    private JSONObject headers;

    public HttpJsonRequest(int method, String url, JSONObject request, JSONObject headers, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, request, listener, errorListener);
        // Each attempt times out after 20,000 ms; the retry count and backoff multiplier stay at
        // Volley's defaults.
        setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging by URL lets the request queue's cancelAll(tag) drop every pending request sent
        // to that URL.
        setTag(url);
        this.headers = headers;
    }
    @Override
    public Map getHeaders() {
        Map params = new HashMap();
        // headers must not be null, since keys() is called on it directly.
        Iterator<String> keys = headers.keys();
        // A JSONException ends the copy early, so any headers already read are still returned.
        try {
            while( keys.hasNext() ) {
                String key = keys.next();
                if (key != null) {
                    params.put(key, headers.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        TSLog.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")) + response.statusCode);

        HttpResponse res = new HttpResponse(response.statusCode, response.data);
        EventBus.getDefault().post(res);

        Response volleyResponse;
        // A 401 reaches the success listener with its body parsed as JSON; the status itself is
        // visible only through the HttpResponse posted above.
        if (res.isSuccessful() || response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            JSONObject json = new JSONObject();

            if (res.responseText != null && res.responseText.length() > 0) {
                try {
                    json = new JSONObject(res.responseText);
                } catch (JSONException e) {
                    TSLog.w(HttpResponse.decryptString(HttpErrorListener.decryptString("")));
                }
            }
            volleyResponse = Response.success(json, HttpHeaderParser.parseCacheHeaders(response));

        } else {

            if (res.responseText != null) {
                TSLog.e(HttpResponse.decryptString(HttpErrorListener.decryptString("")));
                Log.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")), res.responseText);
                // The error message ends with the numeric status code.
                volleyResponse = Response.error(new VolleyError(HttpResponse.decryptString(HttpErrorListener.decryptString("")) + response.statusCode));
            } else {
                volleyResponse = Response.error(new VolleyError(HttpResponse.decryptString(HttpErrorListener.decryptString(""))));
            }
        }
        return volleyResponse;
    }
}
