// Stand-in for Google Play Services' LocationServices (not served from a registry): the one
// GeofencingApi of this process. Only the members this library calls.
package com.google.android.gms.location;

public class LocationServices {
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
