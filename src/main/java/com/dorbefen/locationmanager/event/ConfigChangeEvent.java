package com.dorbefen.locationmanager.event;

/** Posted on the EventBus after the configuration was updated. */
public class ConfigChangeEvent {
}
