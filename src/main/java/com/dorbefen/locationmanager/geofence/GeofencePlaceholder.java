package com.dorbefen.locationmanager.geofence;

class GeofencePlaceholder {}
