package com.dorbefen.locationmanager.geofence;

class StringCrypt {
    static String run(String s) {
        return s;
    }
}
