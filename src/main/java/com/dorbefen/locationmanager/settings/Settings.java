package com.dorbefen.locationmanager.settings;

import com.android.volley.Request;
import com.dorbefen.locationmanager.TSLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration, in memory. {@link #values} holds the configured entries by name; a name that
 * is not there reads its default. JSON arrays and objects are held as their text.
 */
public class Settings {
    public static final Map<String, SettingValue> values = new ConcurrentHashMap<>();

    private static final Map<String, Object> defaults = new LinkedHashMap<>();
    private static final Set<String> changes = new LinkedHashSet<>();

    static {
        defaults.put("enabled", false);
        defaults.put("schedulerEnabled", false);
        defaults.put("isMoving", false);
        defaults.put("schedule", new JSONArray());
        defaults.put("url", JSONObject.NULL);
        defaults.put("method", "POST");
        defaults.put("params", new JSONObject());
        defaults.put("headers", new JSONObject());
        defaults.put("autoSync", true);
        defaults.put("autoSyncThreshold", 0);
        defaults.put("batchSync", false);
        defaults.put("maxBatchSize", -1);
        defaults.put("maxRecordsToPersist", -1);
        defaults.put("geofenceProximityRadius", 1000L);
        defaults.put("distanceFilter", 10f);
        defaults.put("locationUpdateInterval", 1000L);
    }

    private static SettingValue toSetting(String name, Object value) {
        if (value instanceof Boolean) {
            return new SettingValue(name, SettingValue.TYPE_BOOLEAN, (boolean) value);
        } else if (value instanceof Integer) {
            return new SettingValue(name, SettingValue.TYPE_INT, (int) value);
        } else if (value instanceof Long) {
            return new SettingValue(name, SettingValue.TYPE_LONG, (long) value);
        } else if (value instanceof Number) {
            return new SettingValue(name, SettingValue.TYPE_FLOAT, ((Number) value).floatValue());
        } else if (value == null || value == JSONObject.NULL) {
            return new SettingValue(name, SettingValue.TYPE_NONE);
        }
        return new SettingValue(name, SettingValue.TYPE_STRING, value.toString());
    }

    private static Object valueOf(SettingValue setting) {
        switch (setting.type) {
            case SettingValue.TYPE_BOOLEAN:
                return setting.getBooleanValue();
            case SettingValue.TYPE_INT:
                return setting.getIntValue();
            case SettingValue.TYPE_LONG:
                return setting.getLongValue();
            case SettingValue.TYPE_FLOAT:
                return setting.getFloatValue();
            case SettingValue.TYPE_STRING:
                return setting.getStringValue();
            default:
                return null;
        }
    }

    private static Object get(String name) {
        SettingValue setting = values.get(name);
        return valueOf(setting != null ? setting : toSetting(name, defaults.get(name)));
    }

    private static JSONArray getJSONArray(String name) {
        try {
            return new JSONArray((String) get(name));
        } catch (JSONException e) {
            throw new IllegalArgumentException(name + " is not a JSON array", e);
        }
    }

    private static JSONObject getJSONObject(String name) {
        try {
            return new JSONObject((String) get(name));
        } catch (JSONException e) {
            throw new IllegalArgumentException(name + " is not a JSON object", e);
        }
    }

    /** Replaces the configured entries with those of the given config. */
    public static synchronized void configure(JSONObject config) {
        values.clear();
        changes.clear();
        Iterator<String> names = config.keys();
        while (names.hasNext()) {
            String name = names.next();
            values.put(name, toSetting(name, config.opt(name)));
        }
    }

    /** Merges the given config into the configured entries and remembers which names changed. */
    public static synchronized void update(JSONObject config) {
        changes.clear();
        Iterator<String> names = config.keys();
        while (names.hasNext()) {
            String name = names.next();
            SettingValue setting = toSetting(name, config.opt(name));
            if (!String.valueOf(get(name)).equals(String.valueOf(valueOf(setting)))) {
                changes.add(name);
            }
            values.put(name, setting);
        }
    }

    /** Whether the last update changed the named setting. */
    public static synchronized boolean changed(String name) {
        return changes.contains(name);
    }

    /** Every setting, the defaults included. */
    public static synchronized JSONObject getState() {
        Set<String> names = new LinkedHashSet<>(defaults.keySet());
        names.addAll(values.keySet());
        JSONObject state = new JSONObject();
        try {
            for (String name : names) {
                Object def = defaults.get(name);
                if (def instanceof JSONArray) {
                    state.put(name, getJSONArray(name));
                } else if (def instanceof JSONObject) {
                    state.put(name, getJSONObject(name));
                } else {
                    Object value = get(name);
                    state.put(name, value != null ? value : JSONObject.NULL);
                }
            }
        } catch (JSONException e) {
            TSLog.e("Settings state: " + e.getMessage());
        }
        return state;
    }

    public static void print() {
        JSONObject state = getState();
        TSLog.box("Settings");
        Iterator<String> names = state.keys();
        while (names.hasNext()) {
            String name = names.next();
            TSLog.boxRow(name + ": " + state.opt(name));
        }
    }

    public static boolean getEnabled() {
        return (Boolean) get("enabled");
    }

    public static void setEnabled(boolean enabled) {
        values.put("enabled", toSetting("enabled", enabled));
    }

    public static boolean getSchedulerEnabled() {
        return (Boolean) get("schedulerEnabled");
    }

    public static void setSchedulerEnabled(boolean enabled) {
        values.put("schedulerEnabled", toSetting("schedulerEnabled", enabled));
    }

    public static void setIsMoving(boolean isMoving) {
        values.put("isMoving", toSetting("isMoving", isMoving));
    }

    public static JSONArray getSchedule() {
        return getJSONArray("schedule");
    }

    /** The upload url, or null when none is set. */
    public static String getUrl() {
        return (String) get("url");
    }

    /** Volley's Request.Method for the "method" setting: PUT or POST. */
    public static int getHttpMethod() {
        return "PUT".equalsIgnoreCase((String) get("method")) ? Request.Method.PUT : Request.Method.POST;
    }

    /** A fresh copy of the params sent with each upload. */
    public static JSONObject getParams() {
        return getJSONObject("params");
    }

    /** A fresh copy of the headers sent with each upload. */
    public static JSONObject getHeaders() {
        return getJSONObject("headers");
    }

    public static boolean getAutoSync() {
        return (Boolean) get("autoSync");
    }

    public static int getAutoSyncThreshold() {
        return ((Number) get("autoSyncThreshold")).intValue();
    }

    public static boolean getBatchSync() {
        return (Boolean) get("batchSync");
    }

    public static int getMaxBatchSize() {
        return ((Number) get("maxBatchSize")).intValue();
    }

    public static int getMaxRecordsToPersist() {
        return ((Number) get("maxRecordsToPersist")).intValue();
    }

    public static long getGeofenceProximityRadius() {
        return ((Number) get("geofenceProximityRadius")).longValue();
    }

    public static float getDistanceFilter() {
        return ((Number) get("distanceFilter")).floatValue();
    }

    public static long getLocationUpdateInterval() {
        return ((Number) get("locationUpdateInterval")).longValue();
    }
}
