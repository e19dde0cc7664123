package com.dorbefen.locationmanager.event;

/** Posted on the EventBus once the Play Services client is connected. */
public class GooglePlayServicesConnectedEvent {
}
